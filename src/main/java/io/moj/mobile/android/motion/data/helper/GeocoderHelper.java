/*
 * Fills in a Location's address by reverse geocoding its latitude and longitude with the Android
 * Geocoder. The Geocoder is created lazily on first use with the device's current configuration
 * locale.
 */
package io.moj.mobile.android.motion.data.helper;

import android.content.Context;
import android.location.Geocoder;
import android.text.TextUtils;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.values.Address;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.util.LocationUtils;

import java.io.IOException;
import java.util.List;

/**
 * {@code GeocoderHelper}: this class will perform reverse geocoding for {@code Location} objects
 * it receives through
 * {@link #populateAddress(Location, boolean)}
 */
public class GeocoderHelper {
    private static final String TAG = GeocoderHelper.class.getSimpleName();

    private Context context;
    private Geocoder geocoder;

    public GeocoderHelper(Context context) {
        this.context = context;
    }

    public void populateAddress(Location location, boolean invalidate) {
        Address address = location.getAddress();
        // Skips the lookup when an address with a non-empty formatted string is already present,
        // unless invalidate forces a refresh.
        if (invalidate || address == null || TextUtils.isEmpty(address.getFormattedAddress())) {
            if (geocoder == null) {
                initGeocoder();
            }

            try {
                // Asks for at most one result; a null or empty list leaves the location untouched.
                List<android.location.Address> geoResults = geocoder.getFromLocation(
                        location.getLat().doubleValue(), location.getLng().doubleValue(), 1);
                if (geoResults != null && geoResults.size() > 0) {
                    android.location.Address geoAddress = geoResults.get(0);

                    // Merges the first geocoder result into the existing address through
                    // LocationUtils, then stores the result back on the location.
                    address = LocationUtils.fillAddress(address, geoAddress);

                    location.setAddress(address);
                }
            } catch (IOException | IllegalArgumentException e) {
                // Geocoder I/O failures and IllegalArgumentException are only logged, so the
                // location keeps whatever address it had.
                Log.e(TAG, "IOException thrown when reverse geocoding.", e);
            }
        }
    }

    /**
     * Synchronized, with a second null check inside, so concurrent first calls create only one
     * Geocoder.
     */
    private synchronized void initGeocoder() {
        if (geocoder == null) {
            geocoder = new Geocoder(context, context.getResources().getConfiguration().locale);
        }
    }
}
