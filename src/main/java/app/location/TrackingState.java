/*
 * Holds the shared tracking state: contacts, settings, counters, timers and the altitude window.
 * getInstance gives out one instance per process, and the location callback reads and writes its
 * public fields directly and uses its formatting methods. Building it also writes localized
 * compass letters into the shared CoordinateFormatter. Only getInstance is synchronized.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.media.Ringtone;

import com.telnodor.locationsender.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingState {

    /**
     * This field is created by getInstance, and the Context from that first call is kept for the
     * life of the instance.
     */
    public static TrackingState instance;

    public String contact1Phone;
    public String contact2Phone;
    public String contact3Phone;

    public boolean sendToContact1;
    public boolean sendToContact2;
    public boolean sendToContact3;
    public boolean movementCheckEnabled;

    public Context context;
    public CoordinateFormatter coordinateFormatter;

    public Location previousLocation;
    /**
     * This list is a sliding window of the most recent altitudes, capped by addElevation.
     */
    public List<Double> elevations;
    public int alertCountLimit;
    public boolean periodicEnabled;
    public int messageInterval;

    public int positionsSent = 0;
    public int alertsSent = 0;
    public int longPressCount = 0;
    public int stoppedSeconds = 0;
    public int checkCount = 0;
    public int counter = 0;
    public boolean alarmSounding = false;

    public boolean alertSent;
    public boolean started;
    /**
     * This is the start time in milliseconds that formatSpeed divides by. It starts at 0 and moves
     * only forward, in whole periods, through extendSubscription.
     */
    public long subscriptionMillis;
    public boolean subscriptionStarted = false;
    public double totalDistance;
    /**
     * A value of 0 means no average has been taken yet.
     */
    public double lastElevation;
    public double totalAscent;
    public double totalDescent;
    public int elevationSampleCount;
    public long lastMoveTime;
    public long lastStopTime;
    public Location lastLocation;
    public Ringtone ringtone;
    public long currentTime;
    public long segmentStartTime;

    public TrackingState(Context context) {
        subscriptionMillis = 0;
        totalDistance = 0;
        elevationSampleCount = 0;
        elevations = new ArrayList<>();
        totalAscent = 0;
        totalDescent = 0;
        alertSent = false;
        started = false;

        // The formatter is shared, so the direction letters written below change it for every
        // user.
        if (CoordinateFormatter.instance == null) {
            CoordinateFormatter.instance = new CoordinateFormatter();
        }
        this.coordinateFormatter = CoordinateFormatter.instance;
        this.context = context;
        coordinateFormatter.north = this.context.getResources().getString(R.string.common_north);
        coordinateFormatter.south = this.context.getResources().getString(R.string.common_south);
        coordinateFormatter.east = this.context.getResources().getString(R.string.common_est);
        coordinateFormatter.west = this.context.getResources().getString(R.string.common_west);
    }

    public String formatLocation(Location location) {
        double latitude = location.getLatitude();
        // The absolute value is split into degrees, minutes and seconds, and the hemisphere letter
        // comes from the sign. For example, -33.5 gives " 33°30'0.0\" S", with the degrees padded
        // to three characters.
        String[] latitudeParts = CoordinateFormatter.formatCoordinate(Math.abs(latitude), true).split(":");
        String latitudeText = latitudeParts[0] + "\u00b0" + latitudeParts[1] + "'" + latitudeParts[2] + "\""
                + " " + (latitude < 0.0 ? coordinateFormatter.south : coordinateFormatter.north);

        double longitude = location.getLongitude();
        String[] longitudeParts = CoordinateFormatter.formatCoordinate(Math.abs(longitude), true).split(":");
        String longitudeText = longitudeParts[0] + "\u00b0" + longitudeParts[1] + "'" + longitudeParts[2] + "\""
                + " " + (longitude < 0.0 ? coordinateFormatter.west : coordinateFormatter.east);

        // Locale.US keeps '.' as the decimal mark in the signed six-decimal coordinates of the map
        // query link.
        return String.format(Locale.US, "%s/%s\n%s%1.6f,%1.6f\n",
                latitudeText,
                longitudeText,
                "https://maps.google.com/?q=",
                location.getLatitude(),
                location.getLongitude()
        );
    }

    /**
     * The average is metres per millisecond times 1000 times 3.6, giving km/h. For example, 1800 m
     * over 600000 ms gives "10.80".
     */
    public String formatSpeed() {
        // m/ms -> km/h
        return String.format(Locale.US, "%1.2f",
                totalDistance / (System.currentTimeMillis() - this.subscriptionMillis) * 1000.0 * 3.6);
    }

    /**
     * Clearing the alarm restarts the stop timers at the last fix time, so the count toward an
     * alarm starts again from zero.
     */
    public void setAlarmSounding(boolean alarmSounding) {
        this.alarmSounding = alarmSounding;
        if (!this.alarmSounding) {
            this.stoppedSeconds = 0;
            this.checkCount = 0;
            this.lastStopTime = this.lastMoveTime = this.currentTime;
        }
    }

    public static synchronized TrackingState getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingState(context);
        }
        return instance;
    }

    /**
     * The oldest altitude is dropped once the window passes nbElevationInList. The sample counter
     * always increases, and the callback uses it to decide when to average.
     */
    public void addElevation(double altitude) {
        this.elevations.add(altitude);
        if (this.elevations.size() > context.getResources().getInteger(R.integer.nbElevationInList)) {
            this.elevations.remove(0);
        }
        elevationSampleCount++;
    }

    /**
     * Values are rounded to whole metres, for example "+12/-8".
     */
    public String formatAscentDescent() {
        return String.format(Locale.US, "+%1.0f/-%1.0f",
                totalAscent,
                totalDescent);
    }

    /**
     * Only counters and totals are cleared. The timers, started, the altitude window,
     * lastElevation and subscriptionMillis keep their values.
     */
    public void reset() {
        positionsSent = 0;
        alertsSent = 0;
        stoppedSeconds = 0;
        alarmSounding = false;
        totalDistance = 0;
        totalAscent = totalDescent = 0;
        elevationSampleCount = 0;
    }

    /**
     * Shifts the reference start time forward by one subscription period.
     */
    public void extendSubscription() {
        // The period resource is in seconds and is converted to milliseconds here.
        subscriptionMillis += context.getResources().getInteger(R.integer.subscriptionPeriod) * 1000;
    }

}
