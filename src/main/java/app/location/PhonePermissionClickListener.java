package app.location;

import android.Manifest;
import android.content.DialogInterface;

import com.telnodor.locationsender.MainActivity;

import androidx.core.app.ActivityCompat;

public class PhonePermissionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public PhonePermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Request code 300 tells this phone-state request apart from the SMS (200) and location
        // (100) requests when results come back.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                300);
    }
}
