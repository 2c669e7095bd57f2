// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
