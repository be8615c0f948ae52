// Stand-in for the Google Maps SDK (play-services-maps), a map renderer: a line on the map. It
// sits in its map's line list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<Polyline> map;

    /** Made by GoogleMap.addPolyline, which passes its line list. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.points = options.points;
        this.width = options.width;
        this.color = options.color;
        this.map = map;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
