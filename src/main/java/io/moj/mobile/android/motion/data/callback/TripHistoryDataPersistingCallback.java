/*
 * Turns a list of trip measures into a list of VehicleTripState, tagging each with the trip and
 * vehicle ids given at construction and dropping measures whose states share an id.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.VehicleMeasure;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.mobile.android.motion.data.model.VehicleTripState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Callback;

public class TripHistoryDataPersistingCallback extends DataCallback<ListResponse<VehicleMeasure>, ListResponse<VehicleTripState>> {
    private String tripId;
    private String vehicleId;

    public TripHistoryDataPersistingCallback(String tripId, String vehicleId) {
        this(tripId, vehicleId, null);
    }

    public TripHistoryDataPersistingCallback(String tripId, String vehicleId, Callback<ListResponse<VehicleMeasure>> wrapped) {
        super(wrapped);

        this.tripId = tripId;
        this.vehicleId = vehicleId;
    }

    @Override
    public ListResponse<VehicleTripState> onTransform(ListResponse<VehicleMeasure> data) {
        ListResponse<VehicleTripState> transformedData = new ListResponse<>();

        // A null response, a null list or an empty list all yield a new ListResponse whose data is
        // never set.
        if (data != null && data.getData() != null && !data.getData().isEmpty()) {
            final List<VehicleMeasure> listData = data.getData();

            // The capacity hint of half the list size is only a start; the map grows if more
            // distinct ids arrive.
            Map<String, VehicleTripState> deduped = new LinkedHashMap<>(listData.size() / 2);

            for (int i = 0; i < listData.size(); i++) {
                final VehicleMeasure measure = listData.get(i);

                // A LinkedHashMap keeps first-seen order while a repeated id replaces the value:
                // measures whose states have ids A, B, A give two states in order A, B, with A
                // built from the later measure.
                final VehicleTripState state = new VehicleTripState(measure);
                state.setTripId(this.tripId);
                state.setVehicleId(this.vehicleId);

                // Use a hash to remove dupes
                deduped.put(state.getId(), state);
            }

            // The values are copied into a new ArrayList in that first-seen order.
            transformedData.setData(new ArrayList<>(deduped.values()));
        }

        return transformedData;
    }
}
