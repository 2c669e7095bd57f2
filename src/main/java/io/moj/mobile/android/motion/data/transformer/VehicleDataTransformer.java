/*
 * Fills in the street address of a vehicle's location through the geocoder helper, editing the
 * vehicle in place; a vehicle with no location passes through unchanged.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.data.helper.GeocoderHelper;

public class VehicleDataTransformer extends DataMassager<Vehicle> {
    private GeocoderHelper geocoderHelper;
    /**
     * Forwarded unchanged to populateAddress; its meaning is decided by GeocoderHelper.
     */
    private boolean forceGeocoder;

    public VehicleDataTransformer(GeocoderHelper helper, boolean forceGeocoder) {
        this.forceGeocoder = forceGeocoder;
        this.geocoderHelper = helper;
    }

    @Override
    public Vehicle transform(@NonNull Vehicle data) {
        if (data.getLocation() != null) {
            geocoderHelper.populateAddress(data.getLocation(), forceGeocoder);
        }
        return data;
    }
}
