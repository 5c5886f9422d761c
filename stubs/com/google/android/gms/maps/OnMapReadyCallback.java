// Stand-in for Google's maps library, which no registry here serves: only what MapsActivity calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
