/*
 * Watches GPS fixes in a started service and compares each one with the target point and radius
 * read from the start intent. onStartCommand stores the target, registers for updates and posts a
 * quiet notification. Once a fix falls inside the radius, onLocationChanged opens MapsActivity
 * with "stop" and reposts the notification so that it rings. Both notifications share one id, so
 * each replaces the last.
 */
package com.dalneza.geoalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Watches the GPS position and rings when it comes within "radius" metres of the stop at
 * "latitud", "longitud". Its notification 419 stays until MapsActivity cancels it.
 */
public class ProximityService extends Service implements LocationListener {

    private LocationManager locationManager;
    /**
     * A missing extra reads as 0.
     */
    private double radius, latitude, longitude;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start replaces the target.
        radius = intent.getDoubleExtra("radius", 0);
        latitude = intent.getDoubleExtra("latitud", 0);
        longitude = intent.getDoubleExtra("longitud", 0);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        notifyAlarm("Alarma activa", false);
        // If the process is killed, the system redelivers this same intent, which restores the
        // target.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        // The test is inclusive and in metres. With radius 200 at -34.6, -58.4, a fix at -34.6015
        // is about 167 m away and rings. Every fix inside the radius repeats both steps below.
        if (results[0] <= radius) {
            // The activity started with "stop" stops this service when it resumes.
            Intent stopIntent = new Intent(this, MapsActivity.class);
            stopIntent.putExtra("stop", true);
            // A service has no task of its own, so this flag is required to start an activity from
            // it.
            stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(stopIntent);
            notifyAlarm("Llegando a la parada", true);
        }
    }

    private void notifyAlarm(String text, boolean ring) {
        // Tapping the notification shows the alarm on the map again.
        Intent mapIntent = new Intent(this, MapsActivity.class);
        mapIntent.putExtra("latitud", latitude);
        mapIntent.putExtra("longitud", longitude);
        mapIntent.putExtra("distance", radius);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent, whose extras are
        // refreshed to the latest target on each call.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("GeoAlarm")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (ring) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        Notification notification = builder.getNotification();
        // The flag is set on the built notification; it makes the sound repeat until the
        // notification is cancelled or opened.
        if (ring) notification.flags |= Notification.FLAG_INSISTENT;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(419, notification);
    }

    @Override
    public void onDestroy() {
        // Notification 419 is left posted, and keeps ringing if it already was.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; it offers no binding.
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
