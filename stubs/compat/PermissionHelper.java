// Stand-in for AndroidX's ActivityCompat permission request: hands on to the activity's own.
package compat;

import android.app.Activity;

public final class PermissionHelper {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
