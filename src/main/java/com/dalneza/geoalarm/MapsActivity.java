/*
 * Lets the user place proximity alarms on a Google map, save them by name, restart them later, and
 * hand each active one to ProximityService. onCreate reads tutorial.txt, then either walks the
 * tutorial dialogs or goes straight to createAll, which checks GPS and, depending on the launch
 * intent's extras, offers to stop the alarm or lists saved alarms. onMapReady runs separately once
 * the map loads: it restores an alarm passed in the intent and installs the long-press handler
 * that creates new ones. The alarm's position and radius live in shared fields that startAlarm and
 * onDestroy read, and saved alarms live in config.txt as four lines each.
 */
package com.dalneza.geoalarm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, so startAlarm and anything calling it need the map to have
     * loaded first.
     */
    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Options of the last alarm marker placed; non-null means this instance has drawn an alarm,
     * which lets the long-press handler clear the map first.
     */
    private MarkerOptions parada;
    /**
     * Radius in metres of the current alarm; zero also means no alarm was set, which onDestroy
     * checks before restarting the service.
     */
    double distance=0;
    /**
     * Centre of the current alarm; startAlarm reads these, so callers set them before calling it.
     */
    double longitude; double latitude;
    /**
     * Current tutorial step, from 0 up to 6; showTutorial moves on to createAll once it passes the
     * last image at 5.
     */
    int index = 0;
    /**
     * Set from tutorial.txt, or by the tutorial's opt-out button, to skip the tutorial on later
     * launches.
     */
    boolean notOpen=false;
    /**
     * Six steps: showTutorial gives indices 0 to 4 a single button and index 5 the final
     * two-button dialog.
     */
    int[] tutorialImages = {R.drawable.boton_activar_gps, R.drawable.boton_ubicacion_actual,
            R.drawable.deslice, R.drawable.mantenga_presionado, R.drawable.setear_distancia, R.drawable.todo_listo};
    /**
     * Flat copy of config.txt, one entry per line, so record k starts at index 4k.
     */
    ArrayList<String> paradaList = new ArrayList<String>();



    /**
     * The order matters: readTutorialFile must run before notOpen is tested, while the map loads
     * asynchronously in parallel with either branch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        readTutorialFile();
        if(getIntent().hasExtra("latitud")){
            Log.e("++++++Latitud", "true");
        }
        if(getIntent().getBooleanExtra("stop", false)){
            Log.e("++++++stop", "true");
        }
        if(notOpen)Log.e("++++++notOpen", "true");

        // notOpen is only meaningful here because readTutorialFile has already run; any of these
        // extras means the app was relaunched for a purpose, so the tutorial is skipped.
        if(notOpen || getIntent().hasExtra("latitud") || getIntent().getBooleanExtra("stop", false) || getIntent().getBooleanExtra("asincrono", false)){
            createAll();
        } else {
            showTutorial();
        }
    }

    /**
     * Runs after the tutorial or in its place, and has three cases by launch extra: "stop" shows a
     * dialog that ends the alarm, no "latitud" shows the saved-alarm list, and "latitud" present
     * leaves the work to onMapReady.
     */
    public void createAll(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        final AlertDialog alertDialog = new AlertDialog.Builder(MapsActivity.this).create();

        final boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With GPS off the settings screen is opened, but the dialogs below are still built and
        // shown behind it.
        if (gps_enabled==false){
            Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(viewIntent);
            // Polls the GPS provider in the background until it reports enabled, then launches the
            // app again with "asincrono" so that onCreate skips the tutorial; any exception is
            // dropped, so the relaunch silently does not happen.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        // Wait until GPS is turned on, then relaunch the app
                        boolean gps_enabled = false;
                        do{
                            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } while(!gps_enabled);
                        Intent startApp = getPackageManager().getLaunchIntentForPackage("com.dalneza.geoalarm");
                        startApp.putExtra("asincrono", true);
                        startActivity(startApp);
                    }catch(Exception e){

                    }
                    return null;

                }
            }.execute();

        }

        if(getIntent().getBooleanExtra("stop", false)){

            alertDialog.setTitle("Alerta de proximidad");
            ImageView iv= new ImageView(getApplicationContext());
            iv.setImageResource(R.drawable.icon);
            alertDialog.setView(iv);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Desactivar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the service, cancels notification 419 and ends the whole process with
                    // System.exit, so the dismiss after it does not take effect.
                    stopService(new Intent(MapsActivity.this, ProximityService.class));
                    NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nMgr.cancel(419);
                    System.exit(0);
                    dialog.dismiss();

                }
            });
            alertDialog.show();

        }else if(!getIntent().hasExtra("latitud")) {
            // paradaList is empty at this point on a fresh activity, so readFromFile fills it from
            // scratch instead of appending duplicates.
            alertDialog.setTitle("Seleccione alarma");
            readFromFile();
            ListView paradasList = new ListView(getApplicationContext());
            final ArrayList<String> nombres = new ArrayList<String>();

            // Each saved alarm takes four lines: name, distance, latitude, longitude
            for (int i = 0; i < paradaList.size(); i = i + 4) {
                nombres.add(paradaList.get(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, nombres);
            paradasList.setAdapter(adapter);
            paradasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // restartAlarm looks the name up in paradaList and draws on mMap, so a tap
                    // before the map has loaded has no map to draw on.
                    restartAlarm(nombres.get(position));
                    alertDialog.dismiss();
                }

            });

            alertDialog.setView(paradasList);
            // Only closes the dialog; a new alarm is then made by long-pressing the map.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Agregar nueva", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            alertDialog.show();
        }
    }

    /**
     * Each button press advances index and calls this method again, so the tutorial is a chain of
     * dialogs rather than a loop.
     */
    public void showTutorial(){
        try{
            // Covers indices 0 to 4 of the six images, each with one button that just moves on.
            if(index<tutorialImages.length-1 ){
                AlertDialog alertDialogTut= new AlertDialog.Builder(this).create();
                alertDialogTut.setTitle("Tutorial");
                ImageView iv= new ImageView(getApplicationContext());
                iv.setImageResource(tutorialImages[index]);
                alertDialogTut.setView(iv);
                alertDialogTut.setButton(AlertDialog.BUTTON_POSITIVE, "Entendido", new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        index++;
                        showTutorial();

                    }

                });
                alertDialogTut.show();
            }else if (index==5){
                AlertDialog alertDialogTut= new AlertDialog.Builder(this).create();
                alertDialogTut.setTitle("Tutorial");
                ImageView iv= new ImageView(getApplicationContext());
                iv.setImageResource(tutorialImages[index]);
                alertDialogTut.setView(iv);
                alertDialogTut.setButton(AlertDialog.BUTTON_POSITIVE, "Entendido", new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        writeTutorialFile("DO OPEN");
                        index++;
                        showTutorial();

                    }

                });
                alertDialogTut.setButton(AlertDialog.BUTTON_NEGATIVE, "No volver a mostrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notOpen=true;
                        writeTutorialFile("DO NOT OPEN");
                        index++;
                        showTutorial();

                    }
                });
                alertDialogTut.show();
            }else{
                // Reached once index is 6, after either button on the final dialog.
                createAll();
            }
        }catch (OutOfMemoryError o){
            // If an image cannot be loaded, that step is skipped and the tutorial is marked never
            // to open again, so it does not fail at the same point on the next launch.
            notOpen=true;
            writeTutorialFile("DO NOT OPEN");
            index++;
            showTutorial();
        }
    }

    /**
     * When launched with "stop", the service is stopped on every resume, including the first one
     * right after onCreate.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(getIntent().getBooleanExtra("stop", false))
            stopService(new Intent(this, ProximityService.class));
    }

    /**
     * Called once the map has loaded, independently of the tutorial or dialogs that createAll may
     * already be showing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        if(getIntent().hasExtra("longitud")){
            // 500 is only the fallback if an extra is missing; the values normally come from
            // whichever intent launched the activity with these extras.
            longitude = getIntent().getDoubleExtra("longitud", 500);
            latitude = getIntent().getDoubleExtra("latitud", 500);
            distance = getIntent().getDoubleExtra("distance", 500);
            startAlarm("alarma");
            // Restores the alarm from the intent and asks whether to end it; "SI" stops the
            // service and exits, while "NO" leaves the alarm running.
            final AlertDialog alertDialog= new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alarma activa");
            TextView tv=new TextView(getApplicationContext());
            tv.setText("¿Desea desactivar la alarma?");
            tv.setTextColor(Color.parseColor("#000080"));
            alertDialog.setView(tv);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SI", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    stopService(new Intent(MapsActivity.this, ProximityService.class));
                    NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nMgr.cancel(419);
                    System.exit(0);
                    dialog.dismiss();

                }

            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            alertDialog.show();

        }
        // The Maps API throws SecurityException here when location permission has not been
        // granted, so the blue-dot layer is skipped and a toast is shown instead.
        try {
            mMap.setMyLocationEnabled(true);
        }
        catch(SecurityException se){
            Toast.makeText(getApplicationContext(), "Security", Toast.LENGTH_SHORT).show();
        }

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                // clear removes every marker and circle, including any saved alarm restarted
                // earlier, so only one alarm is drawn at a time.
                if(parada != null) mMap.clear();
                final AlertDialog alertDialog= new AlertDialog.Builder(MapsActivity.this, AlertDialog.THEME_HOLO_DARK).create();
                LinearLayout ly= new LinearLayout(getApplicationContext());
                ly.setOrientation(LinearLayout.VERTICAL);
                final EditText nombre= new EditText(getApplicationContext());
                // Placeholder text; a tap wipes it, and the OK handler treats it, like an empty
                // name, as meaning do not save.
                nombre.setText("Nombre...");
                nombre.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        nombre.setText("");                        }
                });
                final NumberPicker distancePicker = new NumberPicker(getApplicationContext());
                distancePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        // A scroll by one steps the picker in increments of 50; a typed value
                        // or a wrap past either end is kept as it is
                        if(Math.abs(newVal - oldVal) == 1) numberPicker.setValue(newVal < oldVal ? oldVal - 50 : oldVal + 50);
                    }
                });
                // Range 0 to 1000 metres, starting at 500; the step listener above turns single
                // scrolls into steps of 50, e.g. 500 to 550.
                distancePicker.setMaxValue(1000);
                distancePicker.setMinValue(0);
                distancePicker.setValue(500);
                ly.addView(nombre);
                ly.addView(distancePicker);
                alertDialog.setTitle("Distancia de alarma");
                alertDialog.setView(ly);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus makes the picker commit a value still being typed in its
                        // text field before getValue reads it.
                        distancePicker.clearFocus();
                        String name = nombre.getText().toString();
                        distance = distancePicker.getValue();
                        longitude = latLng.longitude;
                        latitude = latLng.latitude;
                        startAlarm(name);
                        if(!name.equals("Nombre...") && !name.equals("")) {
                            // Rewrites config.txt as the whole of paradaList plus the new record,
                            // because MODE_PRIVATE replaces the file. The last record has no
                            // trailing newline, which readLine still returns. distance is a
                            // double, so it is stored as text such as "500.0" and read back with
                            // Double.parseDouble. paradaList is read again first, so that it holds
                            // the alarms saved since the list was shown, or when it never was.
                            paradaList.clear();
                            readFromFile();
                            StringBuilder builder = new StringBuilder();
                            for (String a : paradaList) {
                                builder.append(a + "\n");
                            }
                            builder.append(name + "\n");
                            builder.append(distance + "\n" + latitude + "\n" + longitude);
                            writeToFile(builder.toString());
                        }
                        dialog.dismiss();

                    }
                });
                alertDialog.show();

            }
        });

    }

    /**
     * With records "Casa", "500.0", "-34.6", "-58.4" at indices 0 to 3, name "Casa" gives startix
     * 0 and reads the three numbers after it; indexOf returns the first matching line, so with
     * duplicate names the earliest record is used.
     */
    public void restartAlarm(String name){

        int startix= paradaList.indexOf(name);

        distance = Double.parseDouble(paradaList.get(startix +1));
        latitude = Double.parseDouble(paradaList.get(startix +2));
        longitude = Double.parseDouble(paradaList.get(startix +3));
        startAlarm(name);

    }

    /**
     * Draws a marker and a red circle of radius distance metres at (latitude, longitude), zooms
     * there at level 15, and starts ProximityService with the same three values as extras.
     */
    public void startAlarm(String name){

        LatLng paradaPos= new LatLng(latitude, longitude);
        parada= new MarkerOptions();
        parada.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        parada.position(paradaPos);
        parada.title(name);
        mMap.addMarker(parada);
        mMap.addCircle(new CircleOptions()
                .center(paradaPos)
                .radius(distance)
                .strokeColor(Color.RED)
                .fillColor(Color.TRANSPARENT));
        Intent proximityIntent= new Intent(getApplicationContext(), ProximityService.class);
        proximityIntent.putExtra("radius", distance);
        proximityIntent.putExtra("latitud", latitude);
        proximityIntent.putExtra("longitud", longitude);
        CameraUpdate center=
                CameraUpdateFactory.newLatLngZoom(paradaPos, 15);

        mMap.animateCamera(center);
        // If the service is already running, startService delivers this intent to it again instead
        // of creating a second instance.
        startService(proximityIntent);

    }

    /**
     * MODE_PRIVATE truncates config.txt, so data must hold every record; an IOException is dropped
     * and the file may be left unwritten.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getApplicationContext().openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {

        }

    }

    /**
     * Writes the single flag line that readTutorialFile checks on the next launch; write failures
     * are dropped.
     */
    private void writeTutorialFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getApplicationContext().openFileOutput("tutorial.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {

        }

    }

    /**
     * Appends each line of config.txt to paradaList without clearing it first, so callers clear
     * the list beforehand when a full reread is wanted; a missing file is caught and leaves the
     * list unchanged.
     */
    private void readFromFile() {

        try {
            InputStream inputStream = openFileInput("config.txt");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    // A line equal to "DO NOT OPEN" sets the tutorial flag and is not added, so it
                    // cannot shift the four-line records.
                    if(stringBuilder.toString().equals("DO NOT OPEN")){
                        notOpen=true;
                    }else{
                        paradaList.add(stringBuilder.toString());
                    }
                    stringBuilder.setLength(0);
                }
                inputStream.close();
            }
        }
        catch (Exception e) {

        }

    }

    /**
     * If tutorial.txt does not exist the exception is caught and notOpen stays false, so the
     * tutorial runs on a first launch.
     */
    private void readTutorialFile() {

        try {
            InputStream inputStream = openFileInput("tutorial.txt");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Each line overwrites notOpen, so only the last line decides; the file is
                // normally the one line that writeTutorialFile wrote.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    if(stringBuilder.toString().equals("DO NOT OPEN")){
                        notOpen=true;
                    }else{
                        notOpen = false;
                    }
                    stringBuilder.setLength(0);
                }
                inputStream.close();
            }
        }
        catch (Exception e) {

        }

    }

    /**
     * If this instance set an alarm, the service is sent its radius and centre again as the
     * activity is destroyed; an alarm with radius 0 is not resent.
     */
    @Override
    public void onDestroy(){
        if(distance!=0) {
            Intent proximityIntent = new Intent(getApplicationContext(), ProximityService.class);
            proximityIntent.putExtra("radius", distance);
            proximityIntent.putExtra("latitud", latitude);
            proximityIntent.putExtra("longitud", longitude);
            startService(proximityIntent);
        }
        super.onDestroy();
    }

}
