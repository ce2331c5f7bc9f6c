// Stand-in for Play services' location callback (Google Play services on a phone).
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Abstract here, unlike Play services' empty default.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
