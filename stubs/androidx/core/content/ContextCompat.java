// Stand-in for AndroidX Core's ContextCompat (an AAR Maven cannot put on the class path): the
// permission check hands on to the context's own.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
