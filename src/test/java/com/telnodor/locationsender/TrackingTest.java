/*
 * Drives tracking end to end through the activity's start, stop, pause and alarm buttons and
 * locations fed through fix. After each step it checks the SMS shadow, the activity's counters and
 * the shared TrackingState. Time is never waited for. stayStill rewinds the recorded move and stop
 * times and then feeds the same position, so the next location sees that many seconds without
 * movement.
 */
package com.telnodor.locationsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.location.TrackingState;

public class TrackingTest extends LaunchedApp {

    /**
     * A base position; 0.001 degree of latitude is about 111 m, so the LAT + 0.002 steps below are
     * about 222 m.
     */
    static final double LAT = 45.5, LON = -73.25;

    TrackingState tracker;

    /** Launches with a contact, a 1 min period and an alert at 2 min, and waits for a fix. */
    private void launchReady() {
        launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        tracker = activity.tracker;
        activity.numTel1Text.setText("555 0101");
        // Progress 0 on both bars gives a 1 min period and a 2 min alert delay, as the departure
        // text confirms.
        activity.periodicSeekBar.setProgress(0);
        activity.movementTimeSeekBar.setProgress(0);
        // Counts from locationsToSkip down to 0, feeding one more location than are skipped: with
        // 2 skipped that makes three, and the last one is kept.
        for (int skipped = service.locationsToSkip; skipped >= 0; skipped--) {
            fix(LAT, LON, 100, 0);
        }
    }

    /** Starts tracking; the next fix sets the reference points. */
    private void startTracking() {
        launchReady();
        activity.startButton.performClick();
        // This first location after start becomes the reference for later movement.
        fix(LAT, LON, 100, 0);
    }

    /** Lets the seconds pass, then gives a fix where the last one was. */
    private void stayStill(int seconds) {
        // Both times move back by the same amount, so still time and stop time grow together.
        tracker.lastMoveTime -= seconds * 1000L;
        tracker.lastStopTime -= seconds * 1000L;
        // The previous position again means no movement, so only the rewound clock counts.
        fix(tracker.previousLocation.getLatitude(), tracker.previousLocation.getLongitude(), 100, 0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void startSendsTheDepartureAndLocksSettings() {
        launchReady();
        assertTrue(activity.startButton.isEnabled());
        assertEquals("Start", text(activity.startButton));

        activity.startButton.performClick();
        // Starting texts the departure at once, with the period and alert delay taken from the
        // seek bars.
        assertTrue(lastSms(), lastSms().startsWith("Departure at "));
        assertTrue(lastSms(), lastSms().contains("every 1 min. You will get an alert after 2 min without movement."));
        assertEquals("Stop", text(activity.startButton));
        assertEquals(Color.RED, ((ColorDrawable) activity.startButton.getBackground()).getColor());
        assertFalse(activity.periodicSwitch.isEnabled());
        assertFalse(activity.numTel1Text.isEnabled());
        assertEquals(View.VISIBLE, activity.pauseButton.getVisibility());
        assertTrue(tracker.subscriptionStarted);
    }

    @Test
    public void startNeedsGpsAndANumber() {
        launchReady();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the latest dialog's confirm button opens the location settings for a
        // result and tracking stays off, while its cancel quits.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.ensureGpsEnabled();
        activity.startButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(tracker.subscriptionStarted);
        assertTrue(exits(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Returning from the settings with GPS on clears that obstacle; an empty number then
        // blocks the start with a toast.
        shadowOf(activity).receiveResult(new android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_OK, null);
        activity.numTel1Text.setText("");
        activity.startButton.performClick();
        assertEquals(app.getString(R.string.emptyNumTel), ShadowToast.getTextOfLatestToast());
        assertFalse(tracker.subscriptionStarted);
    }

    @Test
    public void eachFixSendsPositionsAlarmsAndAlerts() {
        startTracking();
        // Moving the segment start back a minute makes one 1 min period due, so the next location
        // sends a periodic text with no distance yet.
        tracker.segmentStartTime -= 60_000;
        fix(LAT, LON, 100, 0);
        assertTrue(lastSms(), lastSms().contains(": 0.00 km, "));
        assertEquals("1", text(activity.periodicSendCountText));

        // After 61 s still the alarm sounds and the immobility count rises; 60 s more makes 121 s,
        // past the 2 min delay, and the alert text goes out.
        stayStill(61);
        assertTrue(tracker.alarmSounding);
        assertEquals(View.VISIBLE, activity.stopAlarmButton.getVisibility());
        assertEquals("1", text(activity.immobilityCountText));

        stayStill(60);
        assertTrue(lastSms(), lastSms().startsWith("ALERT "));
        assertEquals("1", text(activity.alertSendCountText));

        // A 0.002° move at 2 m/s silences the alarm and adds about 222 m, shown as 0.22 km.
        fix(LAT + 0.002, LON, 100, 2);
        assertFalse(tracker.alarmSounding);
        assertEquals(View.GONE, activity.stopAlarmButton.getVisibility());
        assertEquals("0.22", text(activity.totalDistanceText));
    }

    @Test
    public void stopSendsTheArrivalAndUnlocks() {
        startTracking();
        fix(LAT + 0.002, LON, 100, 2);
        stayStill(61);
        // Stopping texts the arrival with the distance so far and the last position: 0.002° is 7.2
        // seconds of arc, so 45.502 reads 45°30'7.2" N.
        activity.startButton.performClick();

        assertTrue(lastSms(), lastSms().startsWith("Arrival at "));
        assertTrue(lastSms(), lastSms().contains(": 0.22 km, "));
        assertTrue(lastSms(), lastSms().contains("Position:  45\u00b030'7.2\" N"));
        assertFalse(tracker.alarmSounding);
        assertEquals(View.GONE, activity.stopAlarmButton.getVisibility());
        assertTrue(activity.periodicSwitch.isEnabled());
        assertEquals("Start", text(activity.startButton));
        assertFalse(tracker.subscriptionStarted);
    }

    @Test
    public void stopAlarmSilencesAndPauseHoldsTheAlert() {
        startTracking();
        stayStill(61);
        assertTrue(tracker.alarmSounding);
        activity.stopAlarmButton.performClick();
        assertFalse(tracker.alarmSounding);
        assertEquals(View.GONE, activity.stopAlarmButton.getVisibility());

        // Pausing holds alerts: 200 s still afterwards sends nothing and sounds no alarm, and a
        // second press resumes.
        activity.pauseButton.performClick();
        assertEquals(app.getString(R.string.pauseAutoStartMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("Alert paused", text(activity.pauseButton));
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        stayStill(200);
        assertNull(lastSms());
        assertFalse(tracker.alarmSounding);
        activity.pauseButton.performClick();
        assertEquals("Pause alert", text(activity.pauseButton));
    }

    @Test
    public void skippedFixesAreDropped() {
        launch(Manifest.permission.ACCESS_FINE_LOCATION);
        // One location fewer than in launchReady: all of these are skipped, so tracking has not
        // started and there is no previous position.
        for (int skipped = service.locationsToSkip; skipped > 0; skipped--) {
            fix(LAT, LON, 100, 0);
        }
        assertFalse(activity.tracker.started);
        assertNull(activity.tracker.previousLocation);
        assertFalse(activity.startButton.isEnabled());
        // The next location is the first kept one; it starts tracking and enables the start
        // button.
        fix(LAT, LON, 100, 0);
        assertTrue(activity.tracker.started);
        assertTrue(activity.startButton.isEnabled());
    }

    @Test
    public void onlyMovesBeyondMinDistanceCount() {
        startTracking();
        Location anchor = tracker.lastLocation;
        // 0.0003° is about 33 m, too short to count, so the anchor stays the same object.
        fix(LAT + 0.0003, LON, 100, 0);
        assertSame(anchor, tracker.lastLocation);
        // Drift adds up against the anchor: 0.0006 degrees is about 67 m.
        fix(LAT + 0.0006, LON, 100, 0);
        assertEquals(LAT + 0.0006, tracker.lastLocation.getLatitude(), 1e-9);
    }

    @Test
    public void slowFixesAreLeftOutOfTheDistance() {
        startTracking();
        // At 0.1 m/s the 222 m step is not summed; the next step at 2 m/s adds a single 0.002° leg
        // of 222.4 m, so only that leg counts.
        fix(LAT + 0.002, LON, 100, 0.1f);
        assertEquals(0, tracker.totalDistance, 0);
        fix(LAT + 0.004, LON, 100, 2);
        assertEquals(222.4, tracker.totalDistance, 1);
    }

    @Test
    public void elevationIsAveragedOverTheWindow() {
        startTracking();
        double[] altitudes = {100, 110, 100};
        for (double altitude : altitudes) {
            // Five equal readings in a row bring the average exactly to each level; going from 100
            // to 110 and back gives 10 m up and 10 m down.
            for (int i = 0; i < 5; i++) {
                fix(LAT, LON, altitude, 0);
            }
            assertEquals(altitude, tracker.lastElevation, 1e-9);
        }
        assertEquals("+10/-10", tracker.formatAscentDescent());
    }
}
