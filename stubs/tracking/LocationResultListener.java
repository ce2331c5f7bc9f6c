// Stand-in for Play services' location callback (Google Play services on a phone), under the
// name the app extends.
package tracking;

import com.google.android.gms.location.LocationResult;

public abstract class LocationResultListener {
    public abstract void onLocationResult(LocationResult locationResult);
}
