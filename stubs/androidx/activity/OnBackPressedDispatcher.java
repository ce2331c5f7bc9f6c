// Stand-in for AndroidX Activity's back dispatcher (an AAR Maven cannot put on the class path):
// it holds no callbacks, so onBackPressed() runs the fallback its activity gives.
package androidx.activity;

public final class OnBackPressedDispatcher {

    private final Runnable fallbackOnBackPressed;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    public void onBackPressed() {
        fallbackOnBackPressed.run();
    }
}
