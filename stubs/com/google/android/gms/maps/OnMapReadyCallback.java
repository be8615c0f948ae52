// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
