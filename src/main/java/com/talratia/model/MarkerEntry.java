package com.talratia.model;

/**
 * Holds marker together with the StoreMarker info it belongs to. Both are fixed at construction.
 */
public class MarkerEntry {
    public final com.google.android.gms.maps.model.Marker marker;
    public final StoreMarker info;

    public MarkerEntry(com.google.android.gms.maps.model.Marker marker, StoreMarker storeMarker) {
        this.marker = marker;
        this.info = storeMarker;
    }
}
