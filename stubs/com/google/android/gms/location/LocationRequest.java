// Stand-in for Play services' location request (Google Play services on a phone), with the
// members the app uses under their shrunk names: r(long) the interval, s(int) the priority.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Milliseconds between fixes. */
    public long interval;
    public int priority = PRIORITY_HIGH_ACCURACY;

    /** Flags and fastest interval that the app sets; the client reads none of them. */
    public boolean r;
    public boolean m;
    public long l;

    public LocationRequest r(long millis) {
        t(millis);
        interval = millis;
        return this;
    }

    /** Checks an interval. */
    public static void t(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("negative interval: " + millis);
        }
    }

    public LocationRequest s(int priority) {
        this.priority = priority;
        return this;
    }
}
