/*
 * Runs a foreground location service. On creation it reads the shared TrackingState and the
 * movement threshold, posts the notification a foreground service needs, and subscribes a
 * LocationUpdateCallback to high-accuracy updates. The callback is given this service, and its
 * updates arrive on the main looper. Each update therefore runs on the same thread as the activity
 * that works on the same TrackingState. Updates stop only in onDestroy. notifyAndVibrate sends one
 * text and buzzes the phone.
 */
package com.telnodor.locationsender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import app.location.LocationUpdateCallback;
import app.location.TrackingState;
import sms.SmsSender;

/**
 * Runs in the foreground and hands each fix to a LocationUpdateCallback, which works on the
 * TrackingState shared with the activity.
 */
public class MyLocationService extends Service {

    /**
     * Obtained through TrackingState.getInstance, so the service and the activity share one
     * instance; the tests null it between launches to start fresh.
     */
    public TrackingState locationHelper;
    /** Metres a fix must move away from the last move to count as movement. */
    public int minDistance;
    /** Fixes dropped when updates begin, while the position settles. */
    public int locationsToSkip = 2;
    public int trackedFixCount = 0;
    public int secondsSinceMove = 0;

    public FusedLocationProviderClient fusedLocationClient;
    public LocationUpdateCallback locationCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        locationHelper = TrackingState.getInstance(this);
        minDistance = getResources().getInteger(R.integer.distanceMini);

        Notification.Builder builder = new Notification.Builder(this);
        // Android O and later show a notification only through a channel; low importance keeps it
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("location",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "location");
        }
        // Id 1 is nonzero, as startForeground requires; the notification stays up while the
        // service runs.
        startForeground(1, builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build());

        LocationRequest locationRequest = new LocationRequest();
        // The resource is read as seconds and multiplied by 1000L into the milliseconds
        // setInterval takes, so a 60 s period becomes 60000 ms in long arithmetic.
        locationRequest.setInterval(getResources().getInteger(R.integer.subscriptionPeriod) * 1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocationClient = new FusedLocationProviderClient(this);
        // The callback gets this service, so it can reach the public fields above and
        // notifyAndVibrate.
        locationCallback = new LocationUpdateCallback(this);
        try {
            // Passing the main looper runs every callback on the UI thread, which is the thread
            // the activity uses for the shared state.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Location is not granted yet: the activity asks for it, and this service gets no
            // fixes until it is started again.
            Log.d("fffff", "No location permission", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so a null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the client would keep calling the callback, which holds this destroyed
        // service.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null makes the service unbindable; it only runs as a started service.
        return null;
    }

    /**
     * Texts the message to the number and vibrates, when the slot is on and has a number.
     */
    public void notifyAndVibrate(boolean send, String phone, String message) {
        // A switched-off slot, or a null or empty number, sends nothing and does not vibrate.
        if (send && phone != null && !phone.isEmpty()) {
            SmsSender.send(this, phone, message);
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
    }
}
