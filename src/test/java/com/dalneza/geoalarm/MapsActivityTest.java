/*
 * Drives MapsActivity under Robolectric through its dialogs and map gestures. It checks the files
 * the activity keeps in the app's files directory and the ProximityService starts it makes. The
 * static helpers launch the activity, reach the newest AlertDialog, press buttons while draining
 * the main looper, and read private fields by reflection; ProximityServiceTest reuses them.
 * tutorial.txt decides whether the tutorial opens, and config.txt holds saved alarms as four lines
 * each: name, radius, latitude, longitude.
 */
package com.dalneza.geoalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MapsActivity as the launcher does, or with the given intent. */
    static MapsActivity launch(Intent... intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        Intent start = intent.length > 0 ? intent[0]
                : app().getPackageManager().getLaunchIntentForPackage("com.dalneza.geoalarm");
        return Robolectric.buildActivity(MapsActivity.class, start).setup().get();
    }

    static AlertDialog dialog() {
        // This is the most recent dialog from any activity, so after several launches it is the
        // newest one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static View dialogView() {
        return shadowOf(dialog()).getView();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Runs the work that the click posted, such as opening the next dialog, before the test
        // looks again.
        ShadowLooper.idleMainLooper();
    }

    static void write(String file, String text) throws Exception {
        Files.writeString(new File(app().getFilesDir(), file).toPath(), text);
    }

    static List<String> read(String file) throws Exception {
        return Files.readAllLines(new File(app().getFilesDir(), file).toPath());
    }

    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /** The marker, circle centre and camera target on the activity's map. */
    static LatLng[] shownAt(MapsActivity activity) {
        Object map = field(activity, "mMap");
        List<Object> markers = field(map, "markers");
        List<Object> circles = field(map, "circles");
        // Exactly one marker must be on the map, so each new alarm has to replace the previous
        // one; only the first circle is read.
        assertEquals(1, markers.size());
        return new LatLng[] {field(markers.get(0), "position"), field(circles.get(0), "center"),
                field(field(map, "camera"), "target")};
    }

    static void assertAlarmAt(MapsActivity activity, double radius, double latitude, double longitude) {
        // Takes and removes the next recorded service start, so an earlier start that was never
        // consumed would be read here instead.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(ProximityService.class.getName(), service.getComponent().getClassName());
        // Extras default to -1 and are compared with delta 0, so a missing value or a slightly
        // different one fails.
        assertEquals(radius, service.getDoubleExtra("radius", -1), 0);
        assertEquals(latitude, service.getDoubleExtra("latitud", -1), 0);
        assertEquals(longitude, service.getDoubleExtra("longitud", -1), 0);
        // The marker, the circle centre and the camera target must all sit exactly on the alarm's
        // point.
        for (LatLng shown : shownAt(activity)) {
            assertEquals(latitude, shown.latitude, 0);
            assertEquals(longitude, shown.longitude, 0);
        }
    }

    @Test
    public void tutorialShowsSixStepsAndCanBeTurnedOff() throws Exception {
        // The test starts with no tutorial.txt, so the first launch shows the tutorial.
        launch();
        clickThroughTutorial(AlertDialog.BUTTON_POSITIVE);
        // Finishing with the positive button records that the tutorial should open again, so the
        // second launch repeats it.
        assertEquals(Arrays.asList("DO OPEN"), read("tutorial.txt"));
        assertEquals("Seleccione alarma", title());

        launch();
        clickThroughTutorial(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("DO NOT OPEN"), read("tutorial.txt"));
        assertEquals("Seleccione alarma", title());

        // After the negative button, the third launch skips the tutorial and goes straight to the
        // alarm list.
        launch();
        assertEquals("Seleccione alarma", title());
    }

    private void clickThroughTutorial(int lastButton) {
        int[] steps = {R.drawable.boton_activar_gps, R.drawable.boton_ubicacion_actual, R.drawable.deslice,
                R.drawable.mantenga_presionado, R.drawable.setear_distancia, R.drawable.todo_listo};
        // Steps 0 to 4 advance with the positive button; only step 5 shows the negative button,
        // and that step ends with lastButton.
        for (int step = 0; step < steps.length; step++) {
            assertEquals("Tutorial", title());
            ImageView image = (ImageView) dialogView();
            assertEquals(steps[step], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(step == 5, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            click(step < 5 ? AlertDialog.BUTTON_POSITIVE : lastButton);
        }
    }

    @Test
    public void gpsOffOpensSettingsAndRelaunchesOnceItIsOn() throws Exception {
        // Skips the tutorial, so the test only has to follow the activities that get started.
        write("tutorial.txt", "DO NOT OPEN");
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        Thread.sleep(200);
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent relaunch = null;
        // Polls up to 100 times at 50 ms, about five seconds in all, because the relaunch arrives
        // while this thread only sleeps.
        for (int i = 0; i < 100 && relaunch == null; i++) {
            Thread.sleep(50);
            relaunch = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals(MapsActivity.class.getName(), relaunch.getComponent().getClassName());
        // "asincrono" goes straight to the alarm list, even where the tutorial would show.
        new File(app().getFilesDir(), "tutorial.txt").delete();
        launch(relaunch);
        assertEquals("Seleccione alarma", title());
    }

    /** Long-presses the map at x, y and types the name, if any, into "Distancia de alarma". */
    private static NumberPicker longPress(MapsActivity activity, float x, float y, String name) {
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // Down and up share one downTime. Idling one second between them lets the gesture
        // detector's long-press timeout fire on the main looper.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Distancia de alarma", title());
        LinearLayout layout = (LinearLayout) dialogView();
        EditText nombre = (EditText) layout.getChildAt(0);
        // The name field starts with the text "Nombre..." itself, not as a hint, so an untouched
        // field keeps that text.
        assertEquals("Nombre...", nombre.getText().toString());
        if (name != null) nombre.setText(name);
        return (NumberPicker) layout.getChildAt(1);
    }

    @Test
    public void longPressSetsAlarmThereAndSavesNamedOnes() throws Exception {
        write("tutorial.txt", "DO NOT OPEN");
        // With one saved alarm, the launch opens the list; the neutral button closes it without
        // starting a service.
        write("config.txt", "Casa\n300.0\n1.0\n2.0");
        MapsActivity activity = launch();
        click(AlertDialog.BUTTON_NEUTRAL);

        NumberPicker picker = longPress(activity, 40, 60, "Norte");
        assertEquals(0, picker.getMinValue());
        assertEquals(1000, picker.getMaxValue());
        assertEquals(500, picker.getValue());
        // This is the listener the activity set; the test calls it directly with old and new
        // values.
        NumberPicker.OnValueChangeListener stepper = field(picker, "mOnValueChangeListener");
        // A wrap past either end keeps the value the wheel wrapped to.
        picker.setValue(0);
        stepper.onValueChange(picker, 1000, 0);
        assertEquals(0, picker.getValue());
        picker.setValue(1000);
        stepper.onValueChange(picker, 0, 1000);
        assertEquals(1000, picker.getValue());
        // The old values 500, 550 and 600 fit a picker moving in steps of 50, so up, up and down
        // from 500 must end at 550.
        stepper.onValueChange(picker, 500, 501);
        stepper.onValueChange(picker, 550, 551);
        stepper.onValueChange(picker, 600, 599);
        assertEquals(550, picker.getValue());
        // In this dialog the neutral button sets the alarm, and since a name was typed it also
        // saves it.
        click(AlertDialog.BUTTON_NEUTRAL);
        LatLng norte = shownAt(activity)[0];
        assertAlarmAt(activity, 550, norte.latitude, norte.longitude);

        // Not named: it starts at its own point but is not saved.
        longPress(activity, 250, 400, null);
        click(AlertDialog.BUTTON_NEUTRAL);
        LatLng unnamed = shownAt(activity)[0];
        assertAlarmAt(activity, 500, unnamed.latitude, unnamed.longitude);
        assertNotEquals(norte.latitude, unnamed.latitude, 1e-6);
        assertNotEquals(norte.longitude, unnamed.longitude, 1e-6);

        // A distance typed into the picker is kept as typed.
        EditText typed = field(longPress(activity, 100, 300, "Sur"), "mInputText");
        // The typing goes into the picker's own private text field, not through the wheel.
        typed.requestFocus();
        typed.setText("300");
        click(AlertDialog.BUTTON_NEUTRAL);
        LatLng sur = shownAt(activity)[0];
        // The unnamed alarm is absent. Named alarms are appended after the existing four lines,
        // with the radius written as a double and the coordinates as Java prints doubles.
        assertEquals(Arrays.asList("Casa", "300.0", "1.0", "2.0",
                "Norte", "550.0", "" + norte.latitude, "" + norte.longitude,
                "Sur", "300.0", "" + sur.latitude, "" + sur.longitude), read("config.txt"));
    }

    @Test
    public void savedAlarmIsChosenFromTheList() throws Exception {
        write("tutorial.txt", "DO NOT OPEN");
        write("config.txt", "Casa\n300.0\n1.0\n2.0\nTrabajo\n700.0\n3.0\n4.0");
        MapsActivity activity = launch();
        assertEquals("Seleccione alarma", title());
        ListView list = (ListView) dialogView();
        // The eight lines make two entries, one per four lines, listed by name in file order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Trabajo", list.getAdapter().getItem(1));
        // Clicking the second entry starts the service with Trabajo's radius and point, then
        // closes the list.
        list.performItemClick(null, 1, 1);
        assertAlarmAt(activity, 700, 3, 4);
        assertFalse(dialog().isShowing());

        launch();
        // The neutral button closes the list with no alarm. The earlier start was already consumed
        // above, so no start remains.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void myLocationNeedsThePermission() throws Exception {
        write("tutorial.txt", "DO NOT OPEN");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity activity = launch();
        // When the permission is denied, the activity shows a "Security" toast and keeps running.
        assertEquals("Security", ShadowToast.getTextOfLatestToast());
        click(AlertDialog.BUTTON_NEUTRAL);
        // A long press still opens the distance dialog without the permission.
        longPress(activity, 10, 10, null);
    }
}
