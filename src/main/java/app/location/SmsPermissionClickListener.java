package app.location;

import android.Manifest;
import android.content.DialogInterface;

import com.telnodor.locationsender.MainActivity;

import androidx.core.app.ActivityCompat;

public class SmsPermissionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public SmsPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Request code 200 tells this SMS request apart from the location (100) and phone-state
        // (300) requests when results come back.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.SEND_SMS},
                200);
    }
}
