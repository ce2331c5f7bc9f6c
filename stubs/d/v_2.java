// Stand-in for AppCompat's window action bar, under the shrunk name the app casts to. Field e
// is the bar whose title the app sets: here Android's own action bar.
package d;

import android.app.ActionBar;

public class v_2 extends a_2 {

    public final ActionBar e;

    public v_2(ActionBar e) {
        this.e = e;
    }
}
