// Stand-in for AndroidX Core's ActivityCompat (an AAR Maven cannot put on the class path): the
// permission request hands on to the activity's own.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Skips ActivityCompat's branch for releases before API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
