/*
 * Dialog button handler that asks the system for fine location permission for the main activity,
 * using request code 100 so the activity's permission result can be told apart from the SMS (200)
 * and phone (300) requests.
 */
package app.location;

import android.Manifest;
import android.content.DialogInterface;

import com.telnodor.locationsender.MainActivity;

import androidx.core.app.ActivityCompat;

public class LocationPermissionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public LocationPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                100);
    }
}
