/*
 * Fills in street addresses for a trip's start and end locations through the geocoder helper,
 * editing the trip in place and returning the same object.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.data.helper.GeocoderHelper;

public class TripDataTransformer extends DataMassager<Trip> {
    private GeocoderHelper geocoderHelper;
    /**
     * Passed unchanged to every populateAddress call; what it does is decided by GeocoderHelper.
     */
    private boolean forceGeocoder;

    public TripDataTransformer(GeocoderHelper helper, boolean forceGeocoder) {
        this.forceGeocoder = forceGeocoder;
        this.geocoderHelper = helper;
    }

    @Override
    public Trip transform(@NonNull Trip data) {
        // A trip may lack either endpoint; each missing one is skipped rather than handed to the
        // helper.
        if (data.getStartLocation() != null) {
            geocoderHelper.populateAddress(data.getStartLocation(), forceGeocoder);
        }

        if (data.getEndLocation() != null) {
            geocoderHelper.populateAddress(data.getEndLocation(), forceGeocoder);
        }

        return data;
    }
}
