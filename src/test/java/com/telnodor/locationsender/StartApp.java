/*
 * Starts the app as a device would and records what it shows. Once the activity and its service
 * are up and the main looper has run for 100 ms, it prints the title and every visible text in the
 * window and in each dialog still showing. It then renders the window into a PNG.
 */
package com.telnodor.locationsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part (launches the activity and creates the service it started),
 * prints what the screen shows and saves target/screen.png. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Native graphics mode makes drawing produce real pixels, so the saved image matches the
     * screen.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The activity only asked for the service; creating it here does the system's part, so the
        // foreground notification and location request exist.
        Robolectric.buildService(MyLocationService.class, serviceIntent).create().startCommand(0, 1);
        // 100 ms of main-looper time lets posted work such as dialogs settle before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Title: " + activity.getActionBar().getTitle());
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only those still showing are printed.
            if (dialog.isShowing()) {
                print(dialog.getWindow().getDecorView());
            }
        }

        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out window; createBitmap rejects a zero width or height, so this
        // relies on setup having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under target; the stream is closed even if compressing fails, and PNG ignores
        // the quality value.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so returning here skips its children as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with non-empty text print, one line each with their simple class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
