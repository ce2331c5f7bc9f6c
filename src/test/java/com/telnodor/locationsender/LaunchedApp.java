/*
 * Base for the app tests. launch clears the shared TrackingState and grants the given permissions.
 * It then builds the activity through its full lifecycle and creates and starts the service from
 * the intent the activity started, as the host would. fix feeds one location and runs the main
 * looper so the service's callbacks finish before assertions. lastSms reads the SMS shadow and
 * exits traps System.exit.
 */
package com.telnodor.locationsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import app.location.TrackingState;

/**
 * Launches the app as its host does (the activity, then the service it started) and feeds it
 * fixes through the LocationManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    MyLocationService service;
    private long elapsedNanos;

    MainActivity launch(String... permissions) {
        // Clearing the singleton makes getInstance build new state, so nothing carries over from
        // an earlier test.
        TrackingState.instance = null;
        // Permissions are granted before the activity exists so that its onCreate already sees
        // them.
        shadowOf(app).grantPermissions(permissions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(MyLocationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        return activity;
    }

    /** Feeds one fix, a few seconds after the last one. */
    void fix(double latitude, double longitude, double altitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Each location comes 4 s of elapsed time after the previous one (4 s, 8 s, ... per test),
        // so they are strictly ordered.
        elapsedNanos += 4_000_000_000L;
        location.setElapsedRealtimeNanos(elapsedNanos);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Updates are delivered through the main looper, so idling runs them now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when nothing has been sent since launch or the last clear.
     */
    static String lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null ? null
                : shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    /** Runs the action and tells whether it called System.exit, which is trapped. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException tagged "exit"; checkPermission
        // allows everything else, including putting back the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            // Idling inside the try also catches an exit that the action only posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (RuntimeException e) {
            // The exception may arrive wrapped, so the whole cause chain is searched for the tag.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if ("exit".equals(t.getMessage())) {
                    return true;
                }
            }
            // Any other failure is rethrown rather than read as an exit.
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
