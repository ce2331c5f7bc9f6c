// Stand-in for AppCompat's action bar (an AAR Maven cannot put on the class path): the title
// goes to the activity's own Android action bar.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
