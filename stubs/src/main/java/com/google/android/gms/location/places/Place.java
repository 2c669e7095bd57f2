// Stand-in for the legacy Places API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

public interface Place extends Freezable<Place> {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
