// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps.model;

/**
 * A panorama found at a position; links lead to the neighbouring panoramas.
 */
public class StreetViewPanoramaLocation {
    public final Object[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(Object[] links, LatLng position) {
        this.links = links;
        this.position = position;
    }
}
