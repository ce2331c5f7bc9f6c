/*
 * Main screen of a location sender that texts up to three chosen phone contacts. It keeps contact
 * and option settings in SharedPreferences, starts a location service at launch, and turns a
 * tracking session on or off from the start button, sending departure and arrival SMS built from a
 * TrackingState instance. Check and SOS taps queue a flag in pendingSends and request a
 * high-accuracy fix through the fused location client; its callback stops updates and texts every
 * queued message. While a session runs, setControlsEnabled locks the period, movement and contact
 * widgets. A broadcast from the service, received only between onResume and onPause, refreshes the
 * counters through refreshDisplay, and an APP_STARTED flag, set at launch and cleared in
 * shutdownService, lets the next launch detect a run that ended without going through it.
 */
package com.telnodor.locationsender;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.location.LocationPermissionClickListener;
import app.location.PhonePermissionClickListener;
import app.location.SmsPermissionClickListener;
import app.location.TrackEntryHelper;
import app.location.TrackingState;
import sms.SmsSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements View.OnClickListener so the check and SOS buttons share the onClick switch near the
 * end; every other control gets an anonymous listener in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // periodicSeekBar progress is used as an index into periods, so the order in which entries
        // reach the list is the order of steps on the bar; the minutes of the selected entry
        // become tracker.messageInterval when a session starts.
        TrackEntryHelper.addEntry(this, "1 min", 1, periods);
        TrackEntryHelper.addEntry(this, "2 min", 2, periods);
        TrackEntryHelper.addEntry(this, "3 min", 3, periods);
        TrackEntryHelper.addEntry(this, "4 min", 4, periods);
        TrackEntryHelper.addEntry(this, "5 min", 5, periods);
        TrackEntryHelper.addEntry(this, "7 min", 7, periods);
        TrackEntryHelper.addEntry(this, "10 min", 10, periods);
        TrackEntryHelper.addEntry(this, "15 min", 15, periods);
        TrackEntryHelper.addEntry(this, "20 min", 20, periods);
        TrackEntryHelper.addEntry(this, "25 min", 25, periods);
        TrackEntryHelper.addEntry(this, "30 min", 30, periods);
        TrackEntryHelper.addEntry(this, "35 min", 35, periods);
        TrackEntryHelper.addEntry(this, "40 min", 40, periods);
        TrackEntryHelper.addEntry(this, "45 min", 45, periods);
        TrackEntryHelper.addEntry(this, "1 h", 60, periods);
        TrackEntryHelper.addEntry(this, "1 h 15 min", 75, periods);
        TrackEntryHelper.addEntry(this, "1 h 30 min", 90, periods);
        TrackEntryHelper.addEntry(this, "1 h 45 min", 105, periods);
        TrackEntryHelper.addEntry(this, "2 h", 120, periods);
        TrackEntryHelper.addEntry(this, "2 h 30 min", 150, periods);
        TrackEntryHelper.addEntry(this, "3 h ", 180, periods);
        TrackEntryHelper.addEntry(this, "4 h ", 240, periods);
        TrackEntryHelper.addEntry(this, "5 h ", 300, periods);
        TrackEntryHelper.addEntry(this, "6 h ", 360, periods);
        TrackEntryHelper.addEntry(this, "9 h ", 540, periods);
        TrackEntryHelper.addEntry(this, "12 h ", 720, periods);
        TrackEntryHelper.addEntry(this, "18 h ", 1080, periods);
        TrackEntryHelper.addEntry(this, "24 h ", 1440, periods);
        TrackEntryHelper.addEntry(this, "36 h ", 2160, periods);
        // The last entry is built directly with the Period constructor; 48 * 60 gives 2880
        // minutes.
        periods.add(new Period("48 h ", 48 * 60));

        // The title joins the app name and a fixed version through "%s : V%s", giving "<app name>
        // : V2.8.1".
        String title = String.format("%s : V%s", getResources().getString(R.string.app_name), "2.8.1");
        getSupportActionBar().setTitle(title);
        // tracker holds the session flags, settings and counters that refreshDisplay shows and
        // that the start, pause and stop-alarm handlers change; it is fetched before any listener
        // that reads it is installed.
        tracker = TrackingState.getInstance(this);

        checkButton = (Button) findViewById(R.id.checkButton);
        sosButton = (Button) findViewById(R.id.sosButton);
        pauseButton = (Button) findViewById(R.id.pauseButton);
        startButton = (Button) findViewById(R.id.startButton);

        stopAlarmButton = (Button) findViewById(R.id.stopAlarm);

        contact1PickButton = (ImageButton) findViewById(R.id.button1);
        contact1Text = (TextView) findViewById(R.id.contact1);
        numTel1Text = (TextView) findViewById(R.id.numTel1);
        contact1Switch = (Switch) findViewById(R.id.switch1);

        contact2PickButton = (ImageButton) findViewById(R.id.button2);
        contact2Text = (TextView) findViewById(R.id.contact2);
        numTel2Text = (TextView) findViewById(R.id.numTel2);
        contact2Switch = (Switch) findViewById(R.id.switch2);

        contact3PickButton = (ImageButton) findViewById(R.id.button3);
        contact3Text = (TextView) findViewById(R.id.contact3);
        numTel3Text = (TextView) findViewById(R.id.numTel3);
        contact3Switch = (Switch) findViewById(R.id.switch3);

        startEndSmsSwitch = (Switch) findViewById(R.id.startEndSMSSwitch);

        periodicLayout = (LinearLayout) findViewById(R.id.periodicLayout);
        periodicSwitch = (Switch) findViewById(R.id.periodicSwitch);
        periodicSeekBar = (SeekBar) findViewById(R.id.periodicSeekBar);
        periodicText = (TextView) findViewById(R.id.periodicText);

        totalDistanceText = (TextView) findViewById(R.id.totalDistance);
        averageText = (TextView) findViewById(R.id.average);
        elevationText = (TextView) findViewById(R.id.elevation);
        immobilityCountText = (TextView) findViewById(R.id.immobilityCount);
        periodicSendCountText = (TextView) findViewById(R.id.periodicSendCount);
        alertSendCountText = (TextView) findViewById(R.id.alertSendCount);
        shareButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        // Green marks the idle state of the start button; the handler switches it to red while a
        // session runs and back to green on stop.
        startButton.setBackgroundColor(Color.GREEN);
        // The private "Settings" file holds every key read below; saveContacts, saveBoolean and
        // the seek bar listeners write them back.
        preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        contact1Text.setText(preferences.getString("CONTACT1", ""));
        contact2Text.setText(preferences.getString("CONTACT2", ""));
        contact3Text.setText(preferences.getString("CONTACT3", ""));
        numTel1Text.setText(preferences.getString("NUM_TEL1", ""));
        numTel2Text.setText(preferences.getString("NUM_TEL2", ""));
        numTel3Text.setText(preferences.getString("NUM_TEL3", ""));
        // A switch with no saved value starts enabled, so a fresh install sends to every slot that
        // has a number.
        contact1Switch.setChecked(preferences.getBoolean("SWITCH1", true));
        contact2Switch.setChecked(preferences.getBoolean("SWITCH2", true));
        contact3Switch.setChecked(preferences.getBoolean("SWITCH3", true));
        periodicSwitch.setChecked(preferences.getBoolean("PERIODIC_SWITCH", true));
        // Visibility follows the switch here at startup and again in the listener on every change,
        // so the section is hidden whenever periodic sending is off.
        periodicLayout.setVisibility(periodicSwitch.isChecked() ? View.VISIBLE : View.GONE);
        periodicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                periodicLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                saveBoolean(MainActivity.this, "PERIODIC_SWITCH", isChecked);
            }
        });

        checkButton.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        // The fused client and the request built below are used only by sendAlertWithLocation for
        // check and SOS messages.
        fusedLocationClient = new FusedLocationProviderClient(this);

        locationRequest = new LocationRequest();
        // The request asks for a high-accuracy fix every 3000 ms, but the callback removes itself
        // on its first result, so each request in practice delivers one fix.
        locationRequest.setWaitForAccurateLocation(true);

        locationRequest.setInterval(3000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Removing the callback first makes the request one-shot; the next check or SOS
                // tap issues a new request.
                fusedLocationClient.removeLocationUpdates(locationCallback);
                Log.d("fffff", "Position recue");
                // The time is formatted as HH:mm in the default locale, for example 14:05, and
                // fills the first placeholder of the SMS template.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                String timeString = df.format(c.getTime());
                String smsText;
                // Its result is ignored here: only its toast shows when no enabled contact has a
                // number, and sendToContacts then sends nothing because it applies the same rule.
                hasContactNumber();
                // Each entry picks its template, in tap order: true sends the SOS text, false sends
                // the check text. The request is shared, so this one fix answers every queued tap.
                while (!pendingSends.isEmpty()) {
                    if (pendingSends.get(0)) {
                        // Both templates take the time first and the formatted last location of
                        // this result second.
                        smsText = String.format(getResources().getString(R.string.message_sosSMSText), timeString, tracker.formatLocation(locationResult.getLastLocation()));
                    } else {
                        smsText = String.format(getResources().getString(R.string.message_checkSMSText), timeString, tracker.formatLocation(locationResult.getLastLocation()));
                    }
                    sendToContacts(MainActivity.this, smsText);
                    pendingSends.remove(0);
                }
            }
        };
        // The switch value is cached in startEndSmsEnabled so the start handler can check it; the
        // listener keeps the field and the stored key in step.
        startEndSmsEnabled = preferences.getBoolean("START_END_SMS_SWITCH", true);
        startEndSmsSwitch.setChecked(startEndSmsEnabled);
        startEndSmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startEndSmsEnabled = isChecked;
                saveBoolean(MainActivity.this, "START_END_SMS_SWITCH", isChecked);
            }
        });
        // setMax runs before setProgress so the stored index is not clamped to the default
        // maximum; progress then ranges from 0 to periods.size() - 1, and SeekBar clamps a stored
        // index beyond that to the last entry.
        periodicSeekBar.setMax(periods.size() - 1);
        periodicSeekBar.setProgress(preferences.getInt("PERIODIC_INDEX", getResources().getInteger(R.integer.defaultPeriod)));
        periodicText.setText(periods.get(periodicSeekBar.getProgress()).label);
        periodicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change, including every step of a drag, updates the label and
                // commits the index synchronously.
                periodicText.setText(periods.get(progress).label);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("PERIODIC_INDEX", progress);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pauseButton.setBackgroundColor(Color.GREEN);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips tracker.alertSent; refreshPauseButton shows the paused label when
                // it is true, and the toast appears only when pausing.
                tracker.alertSent = !tracker.alertSent;
                refreshPauseButton();
                if (tracker.alertSent) {
                    Toast.makeText(MainActivity.this, R.string.pauseAutoStartMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String smsText;
                // Starting or stopping a session always clears the pause flag first.
                tracker.alertSent = false;
                refreshPauseButton();
                // Contacts are saved before any check, so the stored values and the tracker copies
                // match the screen even when the start is refused.
                saveContacts();
                // With GPS off, only ensureGpsEnabled runs: the session is unchanged and
                // refreshDisplay is skipped, so the user taps again once location is on.
                if (!gpsEnabled) {
                    ensureGpsEnabled();
                } else {
                    String timeString;
                    SimpleDateFormat df;
                    // With no enabled number, hasContactNumber shows its toast and the session is
                    // unchanged, but refreshDisplay still runs.
                    if (hasContactNumber()) {
                        // This branch tests the value from before the tap; the flag is flipped
                        // only after both branches.
                        if (!tracker.subscriptionStarted) {
                            tracker.reset();
                            startButton.setText(getResources().getString(R.string.stopWatch));
                            startButton.setBackgroundColor(Color.RED);
                            setControlsEnabled(MainActivity.this, false);
                            if ("Android SDK built for x86".equals(Build.MODEL)) {
                                // On that emulator model the session start is set 3,000,000 ms (50
                                // minutes) before now; on any other device it is the current time.
                                tracker.subscriptionMillis = System.currentTimeMillis() - 3000000L;
                            } else {
                                tracker.subscriptionMillis = System.currentTimeMillis();
                            }
                            // The period, movement and alert settings are copied into tracker when
                            // the session starts, and setControlsEnabled has already locked their
                            // widgets, so they hold until stop.
                            tracker.periodicEnabled = periodicSwitch.isChecked();
                            tracker.messageInterval = periods.get(periodicSeekBar.getProgress()).minutes;
                            // movementSwitch and movementTimeSeekBar are assigned later in
                            // onCreate; this handler runs only on a click, after onCreate has
                            // returned, so both are set by then.
                            tracker.movementCheckEnabled = movementSwitch.isChecked();
                            // The limit adds the minMovementPeriod offset to the raw progress; for
                            // example, progress 10 with an offset of 5 gives 15, the same number
                            // movementTimeText shows.
                            tracker.alertCountLimit = movementTimeSeekBar.getProgress() + getResources().getInteger(R.integer.minMovementPeriod);
                            tracker.started = false;
                            Calendar c = Calendar.getInstance();
                            df = new SimpleDateFormat("HH:mm");
                            timeString = df.format(c.getTime());
                            // The departure SMS is built only once tracker has a location; without
                            // one, the session still starts but nothing is sent.
                            if (tracker.lastLocation != null) {
                                smsText = "";

                                if (periodicSwitch.isChecked()) {
                                    // The announcement starts as the periodic text, has the
                                    // movement text appended, and becomes the first argument of
                                    // the departure template; with both switches off an empty
                                    // string is passed.
                                    smsText = String.format(getResources().getString(R.string.periodicMessageAnnouncement), tracker.messageInterval);
                                }
                                if (movementSwitch.isChecked()) {
                                    smsText += String.format(getResources().getString(R.string.message_alertMessageAnnouncement), tracker.alertCountLimit);
                                }
                                smsText = String.format(getResources().getString(R.string.message_departure),
                                        smsText, timeString, tracker.formatLocation(tracker.previousLocation));
                                // The start/end switch gates only the sending; the session starts
                                // either way.
                                if (startEndSmsEnabled) {
                                    sendToContacts(MainActivity.this, smsText);
                                }
                            }
                        } else {
                            startButton.setText(getResources().getString(R.string.startWatch));
                            startButton.setBackgroundColor(Color.GREEN);
                            setControlsEnabled(MainActivity.this, true);
                            // Stopping also silences any ringing alarm and hides the stop-alarm
                            // button.
                            if (tracker.ringtone != null) {
                                tracker.ringtone.stop();
                            }
                            tracker.setAlarmSounding(false);
                            stopAlarmButton.setVisibility(View.GONE);

                            Calendar c = Calendar.getInstance();
                            df = new SimpleDateFormat("HH:mm");
                            timeString = df.format(c.getTime());
                            if (tracker.lastLocation != null) {
                                smsText = getResources().getString(R.string.message_arrival);
                                smsText = String.format(smsText,
                                        timeString,
                                        String.format(Locale.US, "%1.2f", tracker.totalDistance / 1000.0),
                                        tracker.formatSpeed(),
                                        tracker.formatAscentDescent(),
                                        tracker.formatLocation(tracker.previousLocation));
                                if (startEndSmsEnabled) {
                                    sendToContacts(MainActivity.this, smsText);
                                }
                            }
                        }
                        // The flip after the branches is what starts or ends the session; the
                        // pause button is visible only while one runs.
                        tracker.subscriptionStarted = !tracker.subscriptionStarted;
                        pauseButton.setVisibility(tracker.subscriptionStarted ? View.VISIBLE : View.GONE);
                    }
                    // Redraws the counters, which tracker.reset() may just have changed, and the
                    // pause button state.
                    refreshDisplay();
                }
            }
        });

        // The phone-state permission is checked first; PhonePermissionClickListener makes the
        // request, either from the dialog's OK button or called directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Before API 23 there is no rationale check, so the explanation is always shown
            if (Build.VERSION.SDK_INT < 23 || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                new AlertDialog.Builder(this)
                        .setMessage(String.format("%s %s",
                                getApplicationContext().getResources().getString(R.string.app_name),
                                getApplicationContext().getResources().getString(R.string.requestPhonePermission)))
                        .setCancelable(false).setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                        new PhonePermissionClickListener(this))
                        .create().show();

            } else {
                // No explanation is due yet, as on a first launch: ask at once.
                new PhonePermissionClickListener(this).onClick(null, 0);
            }
        }
        // The SMS dialog appears whenever the permission is missing, with no rationale check, and
        // OK hands control to SmsPermissionClickListener.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(String.format("%s %s",
                            getApplicationContext().getResources().getString(R.string.app_name),
                            getApplicationContext().getResources().getString(R.string.requestSMSPermission)))
                    .setCancelable(false).setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                    new SmsPermissionClickListener(this))
                    .create().show();
        }
        // The location dialog appears only when neither fine nor coarse location is granted;
        // either one is enough, as in sendAlertWithLocation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            new android.app.AlertDialog.Builder(this)
                    .setMessage(String.format("%s %s",
                            getApplicationContext().getResources().getString(R.string.app_name),
                            getApplicationContext().getResources().getString(R.string.requestLocationPermission)))

                    .setCancelable(false)

                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                            new LocationPermissionClickListener(this))

                    .create().show();
        }

        movementLayout = (LinearLayout) findViewById(R.id.movementLayout);
        movementSwitch = (Switch) findViewById(R.id.movementSwitch);
        movementTimeSeekBar = (SeekBar) findViewById(R.id.movementTimeSeekBar);
        movementTimeText = (TextView) findViewById(R.id.movementTimeText);
        // The switch label is filled from the distanceMini resource.
        movementSwitch.setText(String.format(getResources().getString(R.string.movementSend),
                getResources().getInteger(R.integer.distanceMini)));
        // ALERT_VALUE stores the raw progress; the text and tracker.alertCountLimit add the
        // minMovementPeriod offset to it.
        movementTimeSeekBar.setProgress(preferences.getInt("ALERT_VALUE", getResources().getInteger(R.integer.defaultMovementPeriod)));
        movementTimeText.setText(movementTimeSeekBar.getProgress() + getResources().getInteger(R.integer.minMovementPeriod) + "min");
        movementSwitch.setChecked(preferences.getBoolean("ALERT_SWITCH", true));
        movementLayout.setVisibility(movementSwitch.isChecked() ? View.VISIBLE : View.GONE);
        movementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                movementLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                saveBoolean(MainActivity.this,"ALERT_SWITCH", isChecked);
            }
        });

        // Request codes 1, 2 and 3 name the contact slot that onActivityResult fills; the phone_v2
        // directory type makes the picker return a single phone row, which holds the NUMBER and
        // DISPLAY_NAME columns queried there.
        contact1PickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent, 1);
            }
        });

        contact2PickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent, 2);
            }
        });

        contact3PickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent, 3);
            }
        });

        movementTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The same offset as the initial text is applied, so the label matches what
                // tracker.alertCountLimit will be at the next start.
                movementTimeText.setText("" + (progress + getResources().getInteger(R.integer.minMovementPeriod)) + "min");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("ALERT_VALUE", progress);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        stopAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ringtone is null when no alarm has played, so it is checked before stop().
                if (tracker.ringtone != null) {
                    tracker.ringtone.stop();
                }
                tracker.setAlarmSounding(false);
                refreshDisplay();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system chooser with a plain-text share message and subject from
                // resources.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getResources().getString(R.string.shareText));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.shareSubject));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,
                        getResources().getString(R.string.shareQuestion)));
            }
        });

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // gpsEnabled is read once here; the start handler trusts it, and only ensureGpsEnabled
        // refreshes it.
        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        PowerManager pwm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isOptimized = false;
        boolean isPowerSaveMode = false;
        // isPowerSaveMode exists from API 21 and isIgnoringBatteryOptimizations from API 23, hence
        // the nested version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPowerSaveMode = pwm.isPowerSaveMode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // isOptimized is true when the app is exempt from battery optimizations; on API 21
                // and 22 it stays false.
                isOptimized = pwm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
            }
            // The warning shows when power saving is on and the app is not exempt, so on API 21
            // and 22 it shows whenever power saving is on.
            if (isPowerSaveMode && !isOptimized) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.potentialIssueTitle)
                        .setMessage(R.string.potentialIssueMessage)
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok, null)
                        .show();
            }
        }
        Log.d("ddddd", "isPowerSaveMode: " + isPowerSaveMode + ", isOptimized: " + isOptimized);
        // Repeated long presses on the distance label reveal the elevation section
        findViewById(R.id.totalDistanceText).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The fourth long press and every later one reveal the elevation section;
                // returning false leaves the event unconsumed.
                tracker.longPressCount++;
                if (tracker.longPressCount > 3) {
                    findViewById(R.id.elevationLayout).setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // The service is started on every onCreate, and serviceIntent is kept so shutdownService
        // can stop the same service.
        serviceIntent = new Intent(getApplicationContext(), MyLocationService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O, startForegroundService is needed to start a service while the app
            // may be in the background.
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // A stored true means the previous run set the flag but never reached shutdownService,
        // which clears it.
        if (preferences.getBoolean("APP_STARTED",false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_abnormalExitTitle)
                    .setMessage(R.string.common_abnormalExitText)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        // The flag is set after the check, so this launch counts as running until shutdownService
        // clears it.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("APP_STARTED", true);
        editor.commit();
    }

    /**
     * View fields are bound in onCreate and are public because the static helpers reach them
     * through a parent reference.
     */
    public Button checkButton;
    public Button sosButton;
    public Button pauseButton;
    public ImageButton contact1PickButton;
    public ImageButton contact2PickButton;
    public ImageButton contact3PickButton;
    public Button startButton;
    public Button stopAlarmButton;
    public FloatingActionButton shareButton;
    public TextView contact1Text;
    public TextView contact2Text;
    public TextView contact3Text;
    public TextView numTel1Text;
    public TextView numTel2Text;
    public TextView numTel3Text;
    public Switch contact1Switch;
    public Switch contact2Switch;
    public Switch contact3Switch;
    public Switch periodicSwitch;
    public Switch movementSwitch;
    public Switch startEndSmsSwitch;
    public LinearLayout periodicLayout;
    public LinearLayout movementLayout;
    public SeekBar periodicSeekBar;
    public SeekBar movementTimeSeekBar;
    public TextView periodicText;
    public TextView movementTimeText;
    public TextView totalDistanceText;
    public TextView averageText;
    public TextView elevationText;
    public TextView immobilityCountText;
    public TextView periodicSendCountText;
    public TextView alertSendCountText;
    public SharedPreferences preferences;
    public static final int zero = 0x0;

    /**
     * One step of the period seek bar: the text shown to the user and its length in minutes.
     */
    public class Period {
        public String label;
        public int minutes;

        public Period(String label, int minutes) {
            this.label = label;
            this.minutes = minutes;
        }
    }

    /**
     * Filled in onCreate; the position of an entry is the seek bar progress that selects it.
     */
    public ArrayList<Period> periods = new ArrayList<Period>();

    public boolean gpsEnabled = false;
    /**
     * Stays false until the first service broadcast arrives; statusReceiver then enables the start
     * button once.
     */
    public boolean startEnabled = false;
    /**
     * Mirrors startEndSmsSwitch; when false, neither the departure nor the arrival SMS is sent.
     */
    public boolean startEndSmsEnabled;
    public Intent serviceIntent;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationCallback locationCallback;


    public LocationRequest locationRequest;
    /**
     * FIFO of requested one-shot sends: each check or SOS tap appends one entry (true for SOS,
     * false for check), and each location callback consumes every entry, head first, so entries
     * must be queued before the location request is made.
     */
    public ArrayList<Boolean> pendingSends = new ArrayList<Boolean>();


    /**
     * Session state shared by the handlers above; refreshDisplay reads its counters and alarm
     * flag.
     */
    public TrackingState tracker;

    /**
     * Called with false when a session starts and true when it stops; the pick buttons, the
     * start/end SMS switch and the check and SOS buttons are not touched and stay usable during a
     * session.
     */
    public static void setControlsEnabled(MainActivity parent, boolean enabled) {
        parent.periodicSwitch.setEnabled(enabled);
        parent.periodicSeekBar.setEnabled(enabled);
        parent.periodicText.setEnabled(enabled);
        parent.movementSwitch.setEnabled(enabled);
        parent.movementTimeSeekBar.setEnabled(enabled);
        parent.movementTimeText.setEnabled(enabled);
        parent.contact1Text.setEnabled(enabled);
        parent.contact2Text.setEnabled(enabled);
        parent.contact3Text.setEnabled(enabled);
        parent.numTel1Text.setEnabled(enabled);
        parent.numTel2Text.setEnabled(enabled);
        parent.numTel3Text.setEnabled(enabled);
        parent.contact1Switch.setEnabled(enabled);
        parent.contact2Switch.setEnabled(enabled);
        parent.contact3Switch.setEnabled(enabled);
    }

    //region sendTo
    public static void saveBoolean(MainActivity parent, String key, boolean value) {
        // commit() writes synchronously, so the value is stored before the listener that called
        // this returns.
        SharedPreferences.Editor editor = parent.preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Each slot is tested on its own: a number is texted only when its field is non-empty and its
     * switch is on, so the same number in two slots gets the text twice, and nothing is sent when
     * no slot qualifies.
     */
    public static void sendToContacts(MainActivity parent, String smsText) {
        if (!parent.numTel1Text.getText().toString().equals("")
                && parent.contact1Switch.isChecked()) {
            SmsSender.send(parent.getApplicationContext(),
                    parent.numTel1Text.getText().toString(), smsText);
        }
        if (!parent.numTel2Text.getText().toString().equals("") && parent.contact2Switch.isChecked()) {
            SmsSender.send(parent.getApplicationContext(),
                    parent.numTel2Text.getText().toString(), smsText);
        }
        if (!parent.numTel3Text.getText().toString().equals("") && parent.contact3Switch.isChecked()) {
            SmsSender.send(parent.getApplicationContext(),
                    parent.numTel3Text.getText().toString(), smsText);
        }
    }

    //endregion
    public final void saveContacts() {
        // Each value gets its own editor and synchronous commit, nine writes in all, then the
        // numbers and switch states are also copied into tracker.
        String value = contact1Text.getText().toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CONTACT1", value);
        editor.commit();
        value = contact2Text.getText().toString();
        editor = preferences.edit();
        editor.putString("CONTACT2", value);
        editor.commit();
        value = contact3Text.getText().toString();
        editor = preferences.edit();
        editor.putString("CONTACT3", value);
        editor.commit();
        value = numTel1Text.getText().toString();
        editor = preferences.edit();
        editor.putString("NUM_TEL1", value);
        editor.commit();
        value = numTel2Text.getText().toString();
        editor = preferences.edit();
        editor.putString("NUM_TEL2", value);
        editor.commit();
        value = numTel3Text.getText().toString();
        editor = preferences.edit();
        editor.putString("NUM_TEL3", value);
        editor.commit();
        // The tracker copies come from the screen, so they match what was just stored.
        tracker.contact1Phone = numTel1Text.getText().toString();
        tracker.contact2Phone = numTel2Text.getText().toString();
        tracker.contact3Phone = numTel3Text.getText().toString();

        boolean isChecked = contact1Switch.isChecked();
        editor = preferences.edit();
        editor.putBoolean("SWITCH1", isChecked);
        editor.commit();
        isChecked = contact2Switch.isChecked();
        editor = preferences.edit();
        editor.putBoolean("SWITCH2", isChecked);
        editor.commit();
        isChecked = contact3Switch.isChecked();
        editor = preferences.edit();
        editor.putBoolean("SWITCH3", isChecked);
        editor.commit();
        tracker.sendToContact1 = contact1Switch.isChecked();
        tracker.sendToContact2 = contact2Switch.isChecked();
        tracker.sendToContact3 = contact3Switch.isChecked();
    }


    /**
     * Reacts only to the "MyLocationServiceNotification" action, which onResume also uses as the
     * registration filter.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("MyLocationServiceNotification".equals(action)) {
                refreshDisplay();
                Log.d("fffff", String.format("nbLocation : %d, nbAlert : %d",
                        tracker.positionsSent,
                        tracker.alertsSent));
                // The first broadcast enables the start button and sets its label; later ones only
                // refresh the display.
                if (!startEnabled) {
                    startEnabled = true;
                    startButton.setEnabled(true);
                    startButton.setText(R.string.startWatch);
                }
            }

        }
    };

    /**
     * Rewrites every counter from tracker and shows the stop-alarm button only while
     * tracker.alarmSounding is true.
     */
    public final void refreshDisplay() {
        totalDistanceText.setText(String.format(Locale.US, "%1.2f", tracker.totalDistance / 1000.0));
        elevationText.setText(tracker.formatAscentDescent());
        averageText.setText(tracker.formatSpeed());
        // Seconds are turned into whole minutes by integer division, so 119 s shows "1".
        immobilityCountText.setText(String.format(Locale.US, "%d", tracker.stoppedSeconds / 60));
        periodicSendCountText.setText(String.format(Locale.US, "%d", tracker.positionsSent));
        alertSendCountText.setText(String.format(Locale.US, "%d", tracker.alertsSent));
        stopAlarmButton.setVisibility(tracker.alarmSounding ? View.VISIBLE : View.GONE);
        refreshPauseButton();
    }

    /**
     * Saves contacts, clears APP_STARTED so the next launch shows no abnormal-exit dialog, then
     * stops the service when it was started.
     */
    public void shutdownService() {
        saveContacts();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("APP_STARTED", false);
        editor.commit();
        if (null != serviceIntent) {
            stopService(serviceIntent);
        }
    }

    /**
     * true shows the paused label on an orange-tinted background; false shows the start-pause
     * label on green.
     */
    public final void refreshPauseButton() {
        pauseButton.setText(tracker.alertSent ? R.string.paused : R.string.startPause);
        pauseButton.setBackgroundColor(tracker.alertSent ? 0xFFFF7F00 : Color.GREEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 to 3 come from the contact pickers and 100 from the location settings screen
        // opened by ensureGpsEnabled.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // data is null when the picker was cancelled; the slot then keeps its previous
                // contact.
                if (null != data) {
                    Uri uri = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    // The returned URI names one phone row, so the first row holds the number and
                    // name.
                    cursor.moveToFirst();
                    int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String number = cursor.getString(numberColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    cursor.close();
                    switch (requestCode) {
                        case 1:
                            contact1Text.setText(name);
                            numTel1Text.setText(number);
                            // Picking a contact turns its slot's switch on, even when the user had
                            // turned it off.
                            contact1Switch.setChecked(true);
                            break;
                        case 2:
                            contact2Text.setText(name);
                            numTel2Text.setText(number);
                            contact2Switch.setChecked(true);
                            break;

                        case 3:
                            contact3Text.setText(name);
                            numTel3Text.setText(number);
                            contact3Switch.setChecked(true);
                            break;
                    }
                    // The pick is saved at once, so it survives even if the app stops before a
                    // session starts.
                    saveContacts();
                }
                break;
            case 100:
                // Returning from settings checks again, so the dialog comes back until GPS is on
                // or the user declines.
                ensureGpsEnabled();
                break;
        }
    }


    /**
     * Reads the GPS provider state again and, when it is off, offers the location settings or an
     * exit.
     */
    public final void ensureGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            new AlertDialog.Builder(this).setMessage(R.string.localisationNotEnabled)
                    .setPositiveButton(R.string.yes, new
                            DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining ends the app: the service is stopped, every activity of the task
                    // finishes, and the process exits.
                    shutdownService();
                    finishAffinity();
                    System.exit(0);
                }
            }).show();
        } else {
            gpsEnabled = true;
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder adb;
        // Outside a session, Back asks for confirmation and quits only after shutdownService;
        // during a session it only tells the user to stop first.
        if (!tracker.subscriptionStarted) {
            adb = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getApplicationContext().getResources().getString(R.string.wantToQuit))
                    .setCancelable(false).setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            shutdownService();
                            getOnBackPressedDispatcher().onBackPressed();
                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.no), null);
        } else {
            adb = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getApplicationContext().getResources().getString(R.string.stopWatchFirst))
                    .setCancelable(true)
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), null);
        }
        adb.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkButton:
                // The check entry is queued before the request so the callback finds it when the
                // fix arrives.
                pendingSends.add(new Boolean(false));
                Toast.makeText(this, R.string.forcedSMSAlert, Toast.LENGTH_LONG).show();
                sendAlertWithLocation();
                break;
            case R.id.sosButton:
                // SOS asks for confirmation first; its entry is queued and the fix requested only
                // after "yes".
                new AlertDialog.Builder(this)
                        .setMessage(String.format("%s", getResources().getString(R.string.sendSOSConfirmation)))
                        .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pendingSends.add(new Boolean(true));
                        Toast.makeText(MainActivity.this, R.string.forcedSMSAlert, Toast.LENGTH_LONG).show();
                        sendAlertWithLocation();
                    }
                })
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
        }
    }

    /**
     * Uses the same slot rule as sendToContacts and shows the empty-number toast only when it
     * returns false.
     */
    public boolean hasContactNumber() {
        if ((!numTel1Text.getText().toString().equals("") && contact1Switch.isChecked())
                || (!numTel2Text.getText().toString().equals("") && contact2Switch.isChecked())
                || (!numTel3Text.getText().toString().equals("") && contact3Switch.isChecked())) {
            return true;
        }
        Toast.makeText(this, R.string.emptyNumTel, Toast.LENGTH_SHORT).show();
        return false;
    }

    public final void sendAlertWithLocation() {
        // The toast shows before any fix or SMS, even when the method returns early for lack of
        // permission.
        Toast.makeText(this, R.string.SMSSent, Toast.LENGTH_LONG).show();
        // Without any location permission no request is made; queued entries remain in
        // pendingSends and go out with the next fix that a later tap obtains.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Looper.myLooper() is the main looper when called from these click handlers, so the
        // callback runs on the UI thread that also touches pendingSends and the views.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(id, permissions, grantResults);
        // For codes 100 and 200, a denial or an empty result array exits the process; for 300 a
        // denial lets the app go on.
        switch (id) {
            case 100:
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                System.exit(0);
                break;
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so broadcasts reach the
        // activity only while it is in the foreground.
        unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(statusReceiver, new IntentFilter("MyLocationServiceNotification"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on start shows counters that changed while the receiver was unregistered.
        refreshDisplay();
    }

    @Override
    public void onDestroy() {
        // Only a finishing destroy stops the service and the process; a destroy for a
        // configuration change leaves the service running.
        if (isFinishing()) {
            shutdownService();
            System.exit(0);
        }
        super.onDestroy();

    }
}
