// Stand-in for Google's maps library, which no registry here serves: only what MapsActivity calls.
// It keeps the markers and circles it is given and turns a long press on the map's view into
// the LatLng under the finger, by a linear projection around the camera's target and zoom.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2);

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION");
        }
    }

    public void setOnMapLongClickListener(final OnMapLongClickListener listener) {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The world is 256 pixels wide at zoom 0 and doubles with each zoom level.
                double degrees = 360 / (256 * Math.pow(2, camera.zoom));
                LatLng target = camera.target;
                listener.onMapLongClick(new LatLng(
                        target.latitude - (e.getY() - view.getHeight() / 2f) * degrees * Math.cos(Math.toRadians(target.latitude)),
                        target.longitude + (e.getX() - view.getWidth() / 2f) * degrees));
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
