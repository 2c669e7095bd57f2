/*
 * Maps the amenity key strings found in parking data to the string resources used to display them.
 */
package io.moj.mobile.android.motion.data.model.parking;

import android.text.TextUtils;

import io.moj.mobile.android.motion.R;

public enum ParkingAmenity {
    OVERNIGHT_PARKING("OvernightParking", R.string.parking_amenity_overnight),
    PARKING_24_7("24/7Parking", R.string.parking_amenity_24_7_parking),
    RESERVABLE("Reservable", R.string.parking_amenity_reservable),
    ATTENDED_PARKING("AttendedParking", R.string.parking_amenity_attended_parking);

    private int stringResId;
    private String key;

    ParkingAmenity(String key, int stringResId) {
        this.key = key;
        this.stringResId = stringResId;
    }

    public int getStringResId() {
        return stringResId;
    }

    /**
     * Case-sensitive exact match against each constant's key. An unknown or null key returns null,
     * so callers must handle null.
     */
    public static ParkingAmenity fromKey(String key) {
        for (ParkingAmenity amenity : values()) {
            if (TextUtils.equals(key, amenity.key)) return amenity;
        }
        return null;
    }
}
