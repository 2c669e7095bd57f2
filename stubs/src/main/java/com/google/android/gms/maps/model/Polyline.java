// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline's state. The map that adds it subclasses it to take part in removal.
 */
public class Polyline {
    private final List<LatLng> points;
    private float zIndex;

    protected Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
    }
}
