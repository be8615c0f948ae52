// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: how an image laid on the
// ground is made (width and height in meters). Image and anchor are not kept: nothing is drawn.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    LatLng position;
    float width;
    float height;
    float zIndex;

    /**
     * The image is dropped in this stub, while Play services keeps it and needs one to add an
     * overlay.
     */
    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.position = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
