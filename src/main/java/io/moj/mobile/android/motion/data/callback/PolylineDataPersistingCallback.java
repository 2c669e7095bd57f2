/*
 * Tags a polyline from the server with the trip id it was requested for, so DataCallback can
 * persist it as a TripPolyline.
 */
package io.moj.mobile.android.motion.data.callback;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.values.Polyline;
import io.moj.mobile.android.motion.data.model.TripPolyline;

import retrofit2.Callback;

public class PolylineDataPersistingCallback extends DataCallback<Polyline, TripPolyline> {

    private String tripId;

    public PolylineDataPersistingCallback(@NonNull String tripId) {
        // With no wrapped callback, the polyline is only stored.
        this(tripId, null);
    }

    public PolylineDataPersistingCallback(@NonNull String tripId, Callback<Polyline> wrapped) {
        super(wrapped);
        this.tripId = tripId;
    }

    @Override
    public TripPolyline onTransform(Polyline data) {
        // Never returns null, so storing is always attempted after a successful response.
        return new TripPolyline(tripId, data);
    }
}
