/*
 * Runs ProximityService through Robolectric controllers, feeding it simulated GPS fixes and
 * reading its notification 419 and the activities it starts. Each test starts the service directly
 * with a radius and a point. It then follows the handoff to MapsActivity: the "stop" launch after
 * an arrival, the notification's saved content intent, and the service restart the activity makes.
 * The MapsActivityTest helpers launch activities and check alarms.
 */
package com.dalneza.geoalarm;

import static com.dalneza.geoalarm.MapsActivityTest.app;
import static com.dalneza.geoalarm.MapsActivityTest.assertAlarmAt;
import static com.dalneza.geoalarm.MapsActivityTest.click;
import static com.dalneza.geoalarm.MapsActivityTest.dialog;
import static com.dalneza.geoalarm.MapsActivityTest.dialogView;
import static com.dalneza.geoalarm.MapsActivityTest.launch;
import static com.dalneza.geoalarm.MapsActivityTest.title;
import static com.dalneza.geoalarm.MapsActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {

    private ShadowLocationManager locationManager;

    @Before
    public void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow is kept so tests can push fixes and inspect the registered listeners.
        locationManager = shadowOf(app().getSystemService(LocationManager.class));
    }

    private static ServiceController<ProximityService> start(double radius, double latitude, double longitude) {
        Intent intent = new Intent(app(), ProximityService.class);
        intent.putExtra("radius", radius);
        intent.putExtra("latitud", latitude);
        intent.putExtra("longitud", longitude);
        // create() and then startCommand(0, 1) make one start that is not recorded as a started
        // service, so later recorded starts come from the activity.
        return Robolectric.buildService(ProximityService.class, intent).create().startCommand(0, 1);
    }

    private static Notification alarmNotification() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(419);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        // Two seconds of idling lets the delivery run and moves the clock past the service's 1000
        // ms interval before the next fix.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void alarmRingsOnArrival() {
        ServiceController<ProximityService> service = start(200, -34.6, -58.4);
        // 0.1 degrees of latitude is about 11 km, far outside 200 m, so no activity starts and the
        // notification stays quiet.
        fix(-34.7, -58.4);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, alarmNotification().flags & Notification.FLAG_INSISTENT);

        // 0.0015 degrees of latitude is about 167 m, which is inside the radius.
        fix(-34.6015, -58.4);
        Intent stop = shadowOf(app()).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("stop", false));
        assertTrue((stop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((alarmNotification().flags & Notification.FLAG_INSISTENT) != 0);

        // The "stop" launch shows the proximity dialog and asks the system to stop the service.
        launch(stop);
        assertEquals("Alerta de proximidad", title());
        assertEquals(ProximityService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes its listener, while the notification keeps ringing.
        service.destroy();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        assertTrue((alarmNotification().flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void notificationShowsTheAlarmAgain() {
        start(300, 10, 20);
        Notification notification = alarmNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The saved intent carries the target, so launching it restores the alarm and restarts the
        // service with 300 m at 10, 20.
        MapsActivity activity = launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertAlarmAt(activity, 300, 10, 20);
        assertEquals("Alarma activa", title());
        assertEquals("¿Desea desactivar la alarma?", ((TextView) dialogView()).getText().toString());
        // The negative button keeps the alarm: the dialog closes and no stop is requested.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void alarmOutlivesTheScreen() throws Exception {
        start(300, 10, 20);
        ActivityController<MapsActivity> withAlarm = Robolectric.buildActivity(MapsActivity.class,
                shadowOf(alarmNotification().contentIntent).getSavedIntent()).setup();
        shadowOf(app()).getNextStartedService(); // the start made by onMapReady
        // Destroying a screen that shows an alarm starts the service again with the same target,
        // which the next line checks.
        withAlarm.destroy();
        assertAlarmAt(withAlarm.get(), 300, 10, 20);

        write("tutorial.txt", "DO NOT OPEN");
        // When no alarm is shown, creating and destroying the activity starts no service.
        Robolectric.buildActivity(MapsActivity.class).setup().destroy();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
