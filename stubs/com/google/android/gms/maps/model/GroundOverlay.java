// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: an image laid on the map.
// It sits in its map's overlay list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final LatLng position;
    private final float width;
    private final float height;
    private final float zIndex;
    private final List<GroundOverlay> map;

    /** Made by GoogleMap.addGroundOverlay, which passes its overlay list. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.position = options.position;
        this.width = options.width;
        this.height = options.height;
        this.zIndex = options.zIndex;
        this.map = map;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getZIndex() {
        return zIndex;
    }
}
