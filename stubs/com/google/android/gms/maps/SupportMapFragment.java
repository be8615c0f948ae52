// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: the fragment that holds
// a map. It renders nothing; its GoogleMap keeps what is added to it in lists.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** The callback runs later on the main thread, as the real map's does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
