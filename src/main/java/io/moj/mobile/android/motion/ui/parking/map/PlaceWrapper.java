package io.moj.mobile.android.motion.ui.parking.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.location.places.Place;

/**
 * A searched place as kept in the search history (stored as JSON): its address, split into the
 * street part before the first comma and the rest, and its location. Places with the same full
 * address are equal.
 */
class PlaceWrapper {
    private static final String SEPARATOR = ",";

    private String fullAddress;
    private LatLng location;

    PlaceWrapper(Place place) {
        this.fullAddress = place.getAddress() == null ? "" : place.getAddress().toString();
        this.location = place.getLatLng();
    }

    String getFullAddress() {
        return fullAddress;
    }

    LatLng getLocation() {
        return location;
    }

    String getStreetAddress() {
        int index = fullAddress.indexOf(SEPARATOR);
        return index < 0 ? fullAddress : fullAddress.substring(0, index).trim();
    }

    String getStateAddress() {
        int index = fullAddress.indexOf(SEPARATOR);
        return index < 0 ? "" : fullAddress.substring(index + 1).trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaceWrapper && fullAddress.equals(((PlaceWrapper) o).fullAddress);
    }

    @Override
    public int hashCode() {
        return fullAddress.hashCode();
    }
}
