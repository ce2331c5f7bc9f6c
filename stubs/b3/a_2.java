// Stand-in for Play services' fused location client (Google Play services on a phone), under the
// shrunk name the app calls. It hands on to Android's LocationManager: c() asks the GPS provider
// for fixes at the request's interval and gives each to the callback; b() removes them. A second
// request with the same callback replaces the first.
package b3;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;
import java.util.Map;

import tracking.LocationResultListener;

public class a_2 {

    private final LocationManager manager;
    private final Map<LocationResultListener, LocationListener> listeners = new HashMap<>();

    public a_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void c(LocationRequest request, final LocationResultListener callback, Looper looper) {
        b(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener, looper);
    }

    public void b(LocationResultListener callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
