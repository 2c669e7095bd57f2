/*
 * Wraps each aggregate value from a list response in a VehicleAggregate. Each one is tagged with
 * the vehicle id, measure and scope key given at construction, so DataCallback can store it under
 * those keys.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.Aggregate;
import io.moj.mobile.android.motion.data.model.Scope;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;

public class AggregateDataPersistingCallback extends DataCallback<ListResponse<Aggregate>, ListResponse<VehicleAggregate>> {

    /**
     * The vehicle id, measure and scope are copied onto every transformed aggregate.
     */
    private String vehicleId;
    private String measure;
    private Scope scope;

    public AggregateDataPersistingCallback(String vehicleId, String measure, Scope scope) {
        // With no wrapped callback, the data is only persisted and nobody is notified.
        this(vehicleId, measure, scope, null);
    }

    public AggregateDataPersistingCallback(String vehicleId, String measure, Scope scope, Callback<ListResponse<Aggregate>> wrapped) {
        super(wrapped);
        this.vehicleId = vehicleId;
        this.measure = measure;
        this.scope = scope;
    }

    @Override
    public ListResponse<VehicleAggregate> onTransform(ListResponse<Aggregate> data) {
        ListResponse<VehicleAggregate> transformedResponse = new ListResponse<>();
        // A null or empty list yields a response with no data set, never null.
        if (data != null && data.getData() != null && !data.getData().isEmpty()) {
            List<Aggregate> listData = data.getData();
            List<VehicleAggregate> transformedData = new ArrayList<>(listData.size());

            for (int i = 0; i < listData.size(); i++) {
                // A null scope becomes a null key instead of throwing. Items keep their input
                // order.
                transformedData.add(new VehicleAggregate(vehicleId, measure, scope == null ? null : scope.getKey(), listData.get(i)));
            }

            transformedResponse.setData(transformedData);
        }
        return transformedResponse;
    }
}
