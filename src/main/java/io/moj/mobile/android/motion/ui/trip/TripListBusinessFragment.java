/*
 * A TripListFragment variant limited to completed trips tagged business. The local cursor
 * selection matches Tags with LIKE, and the base SDK Query adds a Tags contains 'business' filter.
 * It also shows an empty-state container with a dollar icon and a business-specific title.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.GenericCursorLoader;

public class TripListBusinessFragment extends TripListFragment {

    private View emptyContainer;

    public static TripListBusinessFragment newInstance(String vehicleId) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_KEY_VEHICLE_ID", vehicleId);

        TripListBusinessFragment fragment = new TripListBusinessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initEmptyContainer(View root) {
        // setEmptyContainerVisibility dereferences this field, so initEmptyContainer must run
        // before it.
        emptyContainer = root.findViewById(R.id.container_empty);

        // The dollar icon is made visible here, so the shared empty layout shows it only for this
        // variant.
        root.findViewById(R.id.img_dollar).setVisibility(View.VISIBLE);
        ((TextView) root.findViewById(R.id.txt_mark_as_business_title)).setText(getString(R.string.trip_history_business_empty_title));
    }

    @Override
    protected void setEmptyContainerVisibility(int visibility) {
        emptyContainer.setVisibility(visibility);
    }

    @Override
    public GenericCursorLoader onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(getContext(), Trip.class)
                .withSelection("VehicleId = ? AND Completed = ? AND Tags LIKE '%business%'", vehicleId, String.valueOf(true))
                .withDescending("EndTimestamp");
    }

    @Override
    protected Query getBaseQuery() {
        // Keeps the same ORDER_BY as the all-trips variant and adds only the business tag filter.
        return new Query()
                .orderBy(ORDER_BY)
                .filter("Tags contains 'business'");
    }
}
