/*
 * Trip tag constants with the string key used inside a trip's tag array. The Trip overload also
 * accepts a null trip.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.Trip;

public enum TripTag {
    BUSINESS("business");

    private final String key;

    TripTag(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns false for a null array. The match is exact and case-sensitive, so "Business" is not
     * tagged. A null element in the array throws, because equals is called on it.
     */
    public boolean isTagged(String[] tags) {
        if (tags != null) {
            for (String tag : tags) {
                if (tag.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTagged(Trip trip) {
        return trip != null && isTagged(trip.getTags());
    }
}
