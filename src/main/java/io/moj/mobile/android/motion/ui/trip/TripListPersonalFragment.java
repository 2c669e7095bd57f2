/*
 * Lists a vehicle's personal trips, meaning completed trips whose tags do not contain "business",
 * through the base paging fragment. It reuses a shared empty-state layout with the dollar image
 * hidden and a personal title. newInstance stores the vehicle id under the base class's argument
 * key.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.GenericCursorLoader;

public class TripListPersonalFragment extends TripListFragment {

	private View emptyContainer;

	public static TripListPersonalFragment newInstance(String vehicleId) {
		Bundle b = new Bundle();
		b.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);

		TripListPersonalFragment f = new TripListPersonalFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	protected void initEmptyContainer(View root) {
		// Get container
		emptyContainer = root.findViewById(R.id.container_empty);

		// Hide dollar sign
		root.findViewById(R.id.img_dollar).setVisibility(View.INVISIBLE);

		// Set empty state title
		((TextView) root.findViewById(R.id.txt_mark_as_business_title))
				.setText(getString(R.string.trip_history_personal_empty_title));
	}

	@Override
	protected void setEmptyContainerVisibility(int visibility) {
		emptyContainer.setVisibility(visibility);
	}

	@Override
	public GenericCursorLoader onCreateLoader(int id, Bundle args) {
		// Both placeholders are bound in order: the vehicle id, then "true". The LIKE pattern
		// excludes any trip whose tag text contains "business" anywhere. Rows are sorted newest
		// end first, as the base class expects.
		return new GenericCursorLoader(getContext(), Trip.class)
				.withSelection(
						"VehicleId = ? AND Completed = ? AND Tags NOT LIKE '%business%'",
						vehicleId, String.valueOf(true))
				.withDescending("EndTimestamp");
	}

	@Override
	protected Query getBaseQuery() {
		// The server query only sets ordering and applies no tag filter.
		return new Query()
				.orderBy(ORDER_BY);
	}
}
