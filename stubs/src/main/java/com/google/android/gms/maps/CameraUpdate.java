// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change, applied by the map to its current camera and size.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, Projection projection);
}
