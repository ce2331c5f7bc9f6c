/*
 * Processes each location batch for the tracking service, reading and writing the service's fields
 * and its shared TrackingState directly. The first accepted fix only anchors the reference point
 * and timers. Later fixes send timed position messages, sound an alarm and then send a check
 * message after a lack of movement, update ascent and descent from averaged altitudes, and add up
 * distance. Every accepted fix ends with a broadcast so listeners can refresh.
 */
package app.location;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.telnodor.locationsender.MyLocationService;
import com.telnodor.locationsender.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocationUpdateCallback extends LocationCallback {

    public final MyLocationService service;

    public LocationUpdateCallback(MyLocationService service) {
        this.service = service;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // A null result changes no state and sends no broadcast.
        if (locationResult == null) {
            return;
        }

        // While the skip count is above zero, each result only lowers it by one and is otherwise
        // ignored, so a count of 3 drops the next three batches.
        if (service.locationsToSkip != 0) {
            service.locationsToSkip--;
            return;
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String timeString = sdf.format(cal.getTime());
        // This timestamp is the "now" for every elapsed-time test below and for setAlarmSounding.
        service.locationHelper.currentTime = System.currentTimeMillis();

        // started is false only until the first accepted fix, because it is set at the end of
        // every call that reaches here.
        if (service.locationHelper.started) {

            // While subscriptionStarted is false, each fix only moves the subscription start
            // forward one period, and none of the tracking work below runs.
            if (!service.locationHelper.subscriptionStarted) {
                service.locationHelper.extendSubscription();
            } else {
                service.trackedFixCount++;
                service.locationHelper.checkCount++;
                if (service.locationHelper.periodicEnabled) {
                    // Seconds since the current segment began. If minuteDuration were 60 and
                    // messageInterval 15, the threshold would be 900, and a fix at t = 905 would
                    // send a message.
                    float t = (service.locationHelper.currentTime - service.locationHelper.segmentStartTime) / 1000f;
                    int interval = service.getResources().getInteger(R.integer.minuteDuration) * service.locationHelper.messageInterval;
                    if (t >= interval) {
                        // The next segment starts at this fix's time, not at the exact boundary,
                        // so late fixes push later messages back.
                        service.locationHelper.segmentStartTime = service.locationHelper.currentTime;
                        service.locationHelper.positionsSent++;
                        // Fills the message with the time, the distance in km to two decimals, the
                        // average speed, the ascent and descent, and the location text.
                        String message = String.format(service.getResources().getString(R.string.message_currentLocation),
                                timeString,
                                String.format(Locale.US, "%1.2f", service.locationHelper.totalDistance / 1000.0),
                                service.locationHelper.formatSpeed(),
                                service.locationHelper.formatAscentDescent(),
                                service.locationHelper.formatLocation(locationResult.getLastLocation())
                        );
                        // Each of the three contact slots passes its own enable flag and phone
                        // number.
                        service.notifyAndVibrate(service.locationHelper.sendToContact1, service.locationHelper.contact1Phone, message);
                        service.notifyAndVibrate(service.locationHelper.sendToContact2, service.locationHelper.contact2Phone, message);
                        service.notifyAndVibrate(service.locationHelper.sendToContact3, service.locationHelper.contact3Phone, message);
                    }
                }

                if (service.locationHelper.movementCheckEnabled) {
                    // Measured from the last point where movement was recognized, not from the
                    // previous fix, so slow creeping adds up until it passes minDistance.
                    float d = service.locationHelper.lastLocation.distanceTo(locationResult.getLastLocation());
                    if (d > service.minDistance) {
                        // Movement moves the anchor, restarts the stop timers, clears alertSent so
                        // a later stop can alert again, and stops any alarm that is playing.
                        service.locationHelper.lastLocation = locationResult.getLastLocation();
                        service.locationHelper.checkCount = 0;
                        service.locationHelper.stoppedSeconds = 0;
                        service.locationHelper.lastStopTime = service.locationHelper.lastMoveTime = service.locationHelper.currentTime;
                        service.locationHelper.alertSent = false;
                        if (service.locationHelper.alarmSounding) {
                            if (service.locationHelper.ringtone != null) {
                                service.locationHelper.ringtone.stop();
                            }
                            service.locationHelper.setAlarmSounding(false);
                        }
                    } else if (!service.locationHelper.alertSent) {
                        // Both elapsed times are in whole seconds, truncated.
                        service.secondsSinceMove = (int) ((service.locationHelper.currentTime - service.locationHelper.lastMoveTime) / 1000f);
                        service.locationHelper.stoppedSeconds = (int) ((service.locationHelper.currentTime - service.locationHelper.lastStopTime) / 1000f);
                        // With alertCountLimit 5 and a 60-second minuteDuration, the alarm starts
                        // at 240 s without movement and the check message goes out at 300 s.
                        int interval = service.getResources().getInteger(R.integer.minuteDuration) * service.locationHelper.alertCountLimit;
                        if (service.secondsSinceMove >= interval) {
                            Log.d("ffff", "Alert Sent");
                            service.locationHelper.alertsSent++;
                            String message = String.format(service.getResources().getString(R.string.message_check), timeString, service.locationHelper.formatLocation(locationResult.getLastLocation()));
                            service.notifyAndVibrate(service.locationHelper.sendToContact1, service.locationHelper.contact1Phone, message);
                            service.notifyAndVibrate(service.locationHelper.sendToContact2, service.locationHelper.contact2Phone, message);
                            service.notifyAndVibrate(service.locationHelper.sendToContact3, service.locationHelper.contact3Phone, message);
                            service.locationHelper.checkCount = 0;
                            // Setting lastMoveTime to now restarts the wait, so another check
                            // message needs a full further interval without movement.
                            service.locationHelper.lastMoveTime = service.locationHelper.currentTime;
                        } else {
                            // The alarm threshold is one minute shorter. If alertCountLimit is 1,
                            // it is 0, so the first fix without movement starts the alarm.
                            interval = service.getResources().getInteger(R.integer.minuteDuration) * (service.locationHelper.alertCountLimit - 1);
                            if (service.secondsSinceMove >= interval) {
                                Log.d("ffff", "Sound Alarm");
                                // This guard keeps the ringtone from being restarted on every fix
                                // while it is already playing.
                                if (!service.locationHelper.alarmSounding) {
                                    service.locationHelper.setAlarmSounding(true);
                                    // Play the default alarm sound one step before the alert is sent
                                    try {
                                        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                        service.locationHelper.ringtone = RingtoneManager.getRingtone(service.getApplicationContext(), alarmUri);
                                        // On API 21 and later the alarm usage is set through
                                        // AudioAttributes, and older versions use the alarm
                                        // stream, so the sound plays as an alarm.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            service.locationHelper.ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                                    .setUsage(AudioAttributes.USAGE_ALARM).build());
                                        } else {
                                            service.locationHelper.ringtone.setStreamType(AudioManager.STREAM_ALARM);
                                        }
                                        service.locationHelper.ringtone.play();
                                    } catch (Exception e) {
                                        // alarmSounding is already true here, so a failed start is
                                        // not retried until movement or setAlarmSounding(false)
                                        // clears it.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // addElevation increments the counter in both branches, so with nbElevationStep 10
                // the average is taken on every 11th fix. It covers the most recent
                // nbElevationInList altitudes.
                if (service.locationHelper.elevationSampleCount == service.getResources().getInteger(R.integer.nbElevationStep)) {
                    service.locationHelper.addElevation(locationResult.getLastLocation().getAltitude());
                    if (service.locationHelper.elevations.size() >= service.getResources().getInteger(R.integer.nbElevationInList)) {
                        double total = 0;
                        for (int i = 0; i < service.locationHelper.elevations.size(); i++) {
                            total += service.locationHelper.elevations.get(i);
                        }
                        total /= service.locationHelper.elevations.size();
                        // A lastElevation of 0 means there is no baseline yet, so the first
                        // average only sets the baseline.
                        if (service.locationHelper.lastElevation != 0) {
                            if (service.locationHelper.lastElevation < total) {
                                service.locationHelper.totalAscent += total - service.locationHelper.lastElevation;
                            } else {
                                service.locationHelper.totalDescent += service.locationHelper.lastElevation - total;
                            }
                        }
                        service.locationHelper.lastElevation = total;
                    }
                    service.locationHelper.elevationSampleCount = 0;
                } else {
                    service.locationHelper.addElevation(locationResult.getLastLocation().getAltitude());
                }

                // Below 0.5 km/h (in m/s) the distance is not counted
                if (locationResult.getLastLocation().getSpeed() < 0.1388889F) {
                    // The distance for this fix is dropped, and the start time that formatSpeed
                    // divides by moves one period later.
                    service.locationHelper.extendSubscription();
                } else {
                    // This is the distance to the immediately preceding fix, which was stored at
                    // the end of the previous call.
                    service.locationHelper.totalDistance += locationResult.getLastLocation().distanceTo(service.locationHelper.previousLocation);
                }
            }
        } else {
            // On the first fix, the anchor and all timers start here, so later elapsed times count
            // from this fix.
            service.locationHelper.lastLocation = locationResult.getLastLocation();
            service.locationHelper.segmentStartTime = service.locationHelper.currentTime;
            service.locationHelper.lastMoveTime = service.locationHelper.currentTime;
            service.locationHelper.lastStopTime = service.locationHelper.currentTime;
            service.locationHelper.extendSubscription();
        }
        service.locationHelper.started = true;

        // This is updated only after the distance step has used the old value.
        service.locationHelper.previousLocation = locationResult.getLastLocation();

        // The broadcast carries only its action and no extras.
        Intent resultIntent = new Intent("MyLocationServiceNotification");
        service.sendBroadcast(resultIntent);
    }
}
