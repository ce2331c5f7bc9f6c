// Stand-in for Play services' location request (Google Play services on a phone). The client
// reads the interval alone; the other settings are kept as given.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    /** Milliseconds between fixes. */
    private long interval;
    private long fastestInterval;
    private boolean waitForAccurateLocation;

    public LocationRequest setInterval(long millis) {
        checkInterval(millis);
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        checkInterval(millis);
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setWaitForAccurateLocation(boolean waitForAccurateLocation) {
        this.waitForAccurateLocation = waitForAccurateLocation;
        return this;
    }

    /**
     * Interval stays 0 until set, so GPS is asked for fixes as often as it gives them; Play
     * services defaults to one hour.
     */
    public long getInterval() {
        return interval;
    }

    private static void checkInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("negative interval: " + millis);
        }
    }
}
