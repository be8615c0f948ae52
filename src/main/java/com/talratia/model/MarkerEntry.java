/*
 * Pairs a Google Maps Marker with the StoreMarker data describing it; both references are fixed at
 * construction.
 */
package com.talratia.model;

import com.google.android.gms.maps.model.Marker;

public class MarkerEntry {
    public final Marker marker;
    public final StoreMarker info;

    public MarkerEntry(Marker marker, StoreMarker storeMarker) {
        this.marker = marker;
        this.info = storeMarker;
    }
}
