/*
 * Covers the activity on its own. It checks restoring and saving settings in the "Settings"
 * preferences, the permission requests of a first launch, filling a contact slot from the picker,
 * the seek bars and switches, sharing, the hidden elevation section, quitting and the debug dump.
 * Preferences are written before launch to stand for an earlier run. They are read back after each
 * action to prove it was saved at once.
 */
package com.telnodor.locationsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.loader.OwnerScopedManager;

public class MainActivityTest extends LaunchedApp {

    /**
     * The same preferences file the activity reads and writes, so tests can seed it and check it.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads an alert dialog's body text through the platform message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchRestoresSettingsAndWarns() {
        // APP_STARTED left true stands for a run that never quit; SWITCH2 and PERIODIC_SWITCH off
        // must show as an unchecked switch and a hidden section.
        settings().edit().putString("CONTACT1", "Ann").putString("NUM_TEL1", "555 0101")
                .putBoolean("SWITCH2", false).putBoolean("PERIODIC_SWITCH", false)
                .putInt("ALERT_VALUE", 5).putBoolean("APP_STARTED", true).commit();
        // Power-save mode adds a warning dialog, one of the two counted below.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);

        assertEquals("Location Sender : V2.8.1", activity.getActionBar().getTitle());
        assertEquals("Ann", activity.contact1Text.getText().toString());
        assertEquals("555 0101", activity.numTel1Text.getText().toString());
        assertFalse(activity.contact2Switch.isChecked());
        // SWITCH3 was never stored, so that slot's switch defaults to on.
        assertTrue(activity.contact3Switch.isChecked());
        assertEquals(View.GONE, activity.periodicLayout.getVisibility());
        // Stored alert value 5 shows as 7 minutes, two more than the progress, as progress 8
        // showing 10min agrees below.
        assertEquals("7min", activity.movementTimeText.getText().toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The abnormal-exit notice is shown last, over the power-save warning.
        assertEquals(app.getString(R.string.common_abnormalExitText), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Launch sets the flag again, so the next launch would report an abnormal exit unless
        // quitting clears it.
        assertTrue(settings().getBoolean("APP_STARTED", false));
    }

    @Test
    public void firstLaunchAsksForPermissions() {
        // With a rationale due for the phone permission an extra explanation dialog shows, making
        // three.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        launch();

        assertEquals(3, ShadowDialog.getShownDialogs().size());
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(location).endsWith(app.getString(R.string.requestLocationPermission)));
        // Confirming the location explanation requests the permission with code 100.
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Without location there is no tracking, so pause is hidden and start disabled.
        assertEquals(View.GONE, activity.pauseButton.getVisibility());
        assertFalse(activity.startButton.isEnabled());
    }

    @Test
    public void firstLaunchAsksForThePhonePermissionAtOnce() {
        // With no rationale due, the phone permission is requested at once with code 300, and only
        // two dialogs show.
        launch();
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pickedContactFillsItsSlot() {
        launch();
        activity.contact2Switch.setChecked(false);
        // Each slot's button starts a pick for a phone number, answered through the activity
        // result.
        activity.findViewById(R.id.button2).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("vnd.android.cursor.dir/phone_v2", pick.getType());

        Uri uri = Uri.parse("content://com.android.contacts/data/7");
        // Stub cursor: NUMBER maps to column 0 and any other column to 1, so the activity reads
        // "555 0102" as the number and "Bob" as the name; close does nothing so the activity may
        // call it.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return ContactsContract.CommonDataKinds.Phone.NUMBER.equals(column) ? 0 : 1;
            }

            @Override
            public String getString(int index) {
                return index == 0 ? "555 0102" : "Bob";
            }

            @Override
            public void close() {
            }
        });
        // A good pick fills the slot, turns its switch back on and saves name, number and switch.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals("Bob", activity.contact2Text.getText().toString());
        assertEquals("555 0102", activity.numTel2Text.getText().toString());
        assertTrue(activity.contact2Switch.isChecked());
        assertEquals("Bob", settings().getString("CONTACT2", null));
        assertEquals("555 0102", settings().getString("NUM_TEL2", null));
        assertTrue(settings().getBoolean("SWITCH2", false));

        // A cancelled pick changes nothing.
        activity.contact3Switch.setChecked(false);
        activity.findViewById(R.id.button3).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", activity.contact3Text.getText().toString());
        assertFalse(activity.contact3Switch.isChecked());
        assertTrue(settings().getBoolean("SWITCH3", false));
    }

    @Test
    public void periodicSettingIsShownAndSaved() {
        // Index 99 stands for a stored value out of range.
        settings().edit().putInt("PERIODIC_INDEX", 99).commit();
        launch();
        // A stored index beyond the 30 periods is clamped to the last one.
        assertEquals(29, activity.periodicSeekBar.getProgress());
        assertEquals("48 h ", activity.periodicText.getText().toString());

        // Moving the bar updates the label and saves the index at once; progress 4 reads "5 min".
        activity.periodicSeekBar.setProgress(4);
        assertEquals("5 min", activity.periodicText.getText().toString());
        assertEquals(4, settings().getInt("PERIODIC_INDEX", -1));
        // Turning the switch off hides the period controls and saves false.
        activity.periodicSwitch.setChecked(false);
        assertEquals(View.GONE, activity.periodicLayout.getVisibility());
        assertFalse(settings().getBoolean("PERIODIC_SWITCH", true));
    }

    @Test
    public void alertAndStartEndSettingsAreSaved() {
        launch();
        // The switch label quotes the movement threshold in metres.
        assertEquals("Alert when not moving more than 50 m", activity.movementSwitch.getText().toString());
        activity.movementTimeSeekBar.setProgress(8);
        // Progress 8 reads 10 minutes, two more than the progress, and is saved as the raw
        // progress.
        assertEquals("10min", activity.movementTimeText.getText().toString());
        assertEquals(8, settings().getInt("ALERT_VALUE", -1));
        activity.movementSwitch.setChecked(false);
        assertEquals(View.GONE, activity.movementLayout.getVisibility());
        assertFalse(settings().getBoolean("ALERT_SWITCH", true));
        activity.startEndSmsSwitch.setChecked(false);
        assertFalse(settings().getBoolean("START_END_SMS_SWITCH", true));
    }

    @Test
    public void shareOpensAChooser() {
        launch();
        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT, holding the share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.shareText), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fourLongPressesShowElevation() {
        launch();
        View label = activity.findViewById(R.id.totalDistanceText);
        View section = activity.findViewById(R.id.elevationLayout);
        // Three long presses leave the section hidden and the fourth reveals it, so the count of
        // presses matters.
        for (int i = 0; i < 3; i++) {
            label.performLongClick();
        }
        assertEquals(View.GONE, section.getVisibility());
        label.performLongClick();
        assertEquals(View.VISIBLE, section.getVisibility());
    }

    @Test
    public void backQuitsCleanlyOnlyWhenNotTracking() {
        launch();
        activity.numTel1Text.setText("555 0101");
        // Setting the flag directly stands for active tracking without feeding locations; back
        // then only warns to stop first.
        activity.tracker.subscriptionStarted = true;
        activity.onBackPressed();
        assertEquals(app.getString(R.string.stopWatchFirst), message(ShadowAlertDialog.getLatestAlertDialog()));

        activity.tracker.subscriptionStarted = false;
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wantToQuit), message(quit));
        // Confirming quits through System.exit, trapped by exits; before that the number is saved,
        // APP_STARTED cleared and the service stopped.
        assertTrue(exits(() -> quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals("555 0101", settings().getString("NUM_TEL1", null));
        assertFalse(settings().getBoolean("APP_STARTED", true));
        assertEquals(MyLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsQuitButPhone() {
        launch();
        int[] refused = {android.content.pm.PackageManager.PERMISSION_DENIED};
        // A refused phone permission is tolerated, while a refused SMS permission quits.
        assertFalse(exits(() -> activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.READ_PHONE_STATE}, refused)));
        assertTrue(exits(() -> activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.SEND_SMS}, refused)));
        // An empty result for code 100, as when the request is interrupted, counts as a refusal
        // and quits too.
        assertTrue(exits(() -> activity.onRequestPermissionsResult(100, new String[0], new int[0])));
    }

    @Test
    public void managerDumpsItsOwner() {
        launch();
        OwnerScopedManager manager = OwnerScopedManager.forOwner(activity);
        StringWriter out = new StringWriter();
        manager.dump("  ", null, new PrintWriter(out, true), new String[0]);
        assertTrue(out.toString().startsWith("  OwnerScopedManager{"));
        assertTrue(out.toString().contains(activity.toString()));
        // Each forOwner call yields a new manager rather than a cached one.
        assertNotSame(manager, OwnerScopedManager.forOwner(activity));
    }
}
