// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps.model;

/**
 * A circle's state. The map that adds it subclasses it to take part in removal.
 */
public class Circle {
    private final LatLng center;
    private final double radius;

    protected Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
    }
}
