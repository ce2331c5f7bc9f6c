// Stand-in for AppCompat's activity (an AAR Maven cannot put on the class path). It is a plain
// Android activity: getSupportActionBar() gives its action bar, its back dispatcher finishes it,
// and, as the activity it stands in for, it owns a lifecycle (k_2) and a store (c0_2).
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.c0_2;
import androidx.lifecycle.k_2;

public class AppCompatActivity extends Activity implements k_2, c0_2 {

    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(this::finish);

    private final ViewModelStore store = new ViewModelStore();

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public ViewModelStore i() {
        return store;
    }
}
