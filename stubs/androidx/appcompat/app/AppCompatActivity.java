// Stand-in for AppCompat's activity (an AAR Maven cannot put on the class path). It is a plain
// Android activity: getSupportActionBar() gives its action bar, its back dispatcher finishes it,
// and, as the activity it stands in for, it owns a lifecycle and a view-model store (AndroidX's
// own). Nothing in the app observes the lifecycle, so it is not moved through the activity's
// states.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class AppCompatActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(this::finish);

    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);

    /**
     * New per instance and never cleared; AndroidX keeps the store over configuration changes.
     */
    private final ViewModelStore store = new ViewModelStore();

    public ActionBar getSupportActionBar() {
        // Never null, unlike AppCompat's when there is no action bar.
        return new ActionBar(getActionBar());
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return store;
    }
}
