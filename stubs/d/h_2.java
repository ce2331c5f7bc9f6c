// Stand-in for AppCompat's activity, under the shrunk name the app extends; no served package
// holds it. It is a plain Android activity: s() gives its action bar, o does the default back
// action, and, as the activity it stands in for, it owns a lifecycle (k_2) and a store (c0_2).
package d;

import android.app.Activity;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.c0_2;
import androidx.lifecycle.k_2;

public class h_2 extends Activity implements k_2, c0_2 {

    public final OnBackPressedDispatcher o = new OnBackPressedDispatcher();

    private final ViewModelStore store = new ViewModelStore();

    public a_2 s() {
        return new v_2(getActionBar());
    }

    @Override
    public ViewModelStore i() {
        return store;
    }

    public class OnBackPressedDispatcher {
        public void b() {
            finish();
        }
    }
}
