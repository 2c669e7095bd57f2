/*
 * Turns one fetched VehicleMeasure into a VehicleTripState. When the trip id or vehicle id is
 * missing, it first looks for an already stored state with the measure's id and returns that as
 * is; otherwise it builds a new state from the measure.
 */
package io.moj.mobile.android.motion.data.callback;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.model.VehicleTripState;

import retrofit2.Callback;

public class VehicleTripStateDataPersistingCallback extends DataCallback<VehicleMeasure, VehicleTripState> {
    private String tripId;
    private String vehicleId;

    public VehicleTripStateDataPersistingCallback(@Nullable String tripId, @Nullable String vehicleId) {
        this(tripId, vehicleId, null);
    }

    public VehicleTripStateDataPersistingCallback(@Nullable String tripId, @Nullable String vehicleId, Callback<VehicleMeasure> wrapped) {
        super(wrapped);

        this.tripId = tripId;
        this.vehicleId = vehicleId;
    }

    @Override
    public VehicleTripState onTransform(VehicleMeasure measure) {
        VehicleTripState transformedData;

        // TextUtils.isEmpty treats null and empty alike, so either id being null or empty triggers
        // the lookup.
        if (TextUtils.isEmpty(tripId) || TextUtils.isEmpty(vehicleId)) {
            final String measureId = measure.getId();

            // The query goes through the app-wide data manager and context and matches the Id
            // column against the measure's id.
            transformedData = App.getDataManager()
                    .withContext(App.getContext())
                    .query(ContentUri.forEntity(VehicleTripState.class), VehicleTripState.class)
                    .withSelection(Selection.equals("Id"), measureId)
                    .get();

            if (transformedData != null) {
                return transformedData;
            }
        }

        // Reached when both ids are present, or when the lookup found nothing; in the second case
        // the new state still receives the missing or empty ids.
        transformedData = new VehicleTripState(measure);
        transformedData.setTripId(tripId);
        transformedData.setVehicleId(vehicleId);

        return transformedData;
    }
}
