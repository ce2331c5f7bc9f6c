// Stand-in for Play services' location result (Google Play services on a phone): one fix.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }

    /**
     * Lacks Play services' getLocations() list.
     */
    public Location getLastLocation() {
        return location;
    }
}
