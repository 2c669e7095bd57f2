/*
 * A TripListFragment variant that lists every completed trip of the vehicle, with the most recent
 * end time first. Its empty-state hooks do nothing, so no empty view is shown. getBaseQuery
 * supplies an SDK Query that is only ordered and has no filter.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.os.Bundle;
import android.view.View;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.data.loader.GenericCursorLoader;

public class TripListAllFragment extends TripListFragment {

    public static TripListAllFragment newInstance(String vehicleId) {
        Bundle args = new Bundle();
        // The same literal key is used by TripListBusinessFragment.
        args.putString("BUNDLE_KEY_VEHICLE_ID", vehicleId);

        TripListAllFragment fragment = new TripListAllFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initEmptyContainer(View root) {
        // no-op
    }

    @Override
    protected void setEmptyContainerVisibility(int visibility) {
        // no-op
    }

    @Override
    public GenericCursorLoader onCreateLoader(int id, Bundle args) {
        // Completed is compared with String.valueOf(true), that is the text "true", bound as a
        // selection argument together with the vehicle id.
        return new GenericCursorLoader(getContext(), Trip.class)
                .withSelection("VehicleId = ? AND Completed = ? ", vehicleId, String.valueOf(true))
                .withDescending("EndTimestamp");
    }

    @Override
    protected Query getBaseQuery() {
        // No filter, unlike the business variant, so only ORDER_BY shapes this query.
        return new Query()
                .orderBy(ORDER_BY);
    }
}
