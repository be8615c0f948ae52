// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: an image for a marker or
// overlay. It only holds the bitmap or resource id it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap it was made from, or null for a resource image. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource id it was made from, or 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
