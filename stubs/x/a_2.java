// Stand-in for AndroidX's ContextCompat, under the shrunk name the app calls; no served package
// holds it. a() hands on to the context's own permission check.
package x;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
