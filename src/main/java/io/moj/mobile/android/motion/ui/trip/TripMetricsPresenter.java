/*
 * Fills a trip's distance, duration and fuel-efficiency columns and reports taps with the current
 * trip. The constructor finds every view once and hands the duration and efficiency views to their
 * own sub-presenters. setTrip hides the root for null, and otherwise refreshes each column. A
 * column with no value is hidden, and the efficiency column is hidden as well when the build
 * flavour lacks the efficiency dial.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TripUtils;

public class TripMetricsPresenter implements View.OnClickListener {

	public interface OnClickListener {
		void onTripMetricsClicked(Trip trip);
	}

	// locals
	private OnClickListener listener;
	private TripDurationPresenter durationPresenter;
	private TripFuelEfficiencyPresenter mpgPresenter;
	private View root, distanceContainer, durationContainer, mpgContainer;
	private TextView distanceTextView, distanceUnitTextView;
	/**
	 * Used for distance conversion and to pick the distance unit label.
	 */
	private UnitConversionManager unitManager;
	private Trip trip;

	public TripMetricsPresenter(View root, UnitConversionManager unitManager) {
		this.root = root;
		this.root.setOnClickListener(this);
		this.unitManager = unitManager;

		// find views
		mpgContainer = root.findViewById(R.id.container_mpg);
		TextView mpgTextView = ((TextView) root.findViewById(R.id.txt_mpg));
		TextView mpgUnitTextView = ((TextView) root.findViewById(R.id.txt_mpg_label));
		distanceContainer = root.findViewById(R.id.container_distance);
		distanceTextView = ((TextView) root.findViewById(R.id.txt_distance));
		distanceUnitTextView = ((TextView) root.findViewById(R.id.txt_distance_label));
		durationContainer = root.findViewById(R.id.container_time);
		TextView durationTextView = ((TextView) root.findViewById(R.id.txt_time));
		TextView durationUnitTextView = ((TextView) root.findViewById(R.id.txt_time_label));

		// init presenters
		durationPresenter = new TripDurationPresenter(durationTextView, durationUnitTextView);
		mpgPresenter = new TripFuelEfficiencyPresenter(mpgTextView, mpgUnitTextView);
	}

	@Override
	public void onClick(View view) {
		// Clicks are forwarded only after a non-null trip has been set and a listener is
		// registered.
		if (view.getId() == root.getId() && listener != null && trip != null) {listener.onTripMetricsClicked(trip);}
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		if (trip == null) {
			root.setVisibility(View.GONE);
		} else {
			root.setVisibility(View.VISIBLE);
			updateDistance(trip);
			updateDuration(trip);
			updateAverageStats(trip);
		}
	}

	// class implementation

	private void updateDistance(Trip trip) {
		// The distance comes from TripUtils in the unit manager's current unit.
		float distance = TripUtils.getDistance(trip, unitManager);

		// Exactly 0 hides the column; any nonzero value is shown.
		if (distance == 0f) {
			// no distance, so hide the whole column
			distanceContainer.setVisibility(View.GONE);
		} else {
			distanceContainer.setVisibility(View.VISIBLE);
			// The value is passed to roundForSignificance with 3 before display.
			distanceTextView.setText(ContentUtils.roundForSignificance(distance, 3));
			// Miles use the R.string.miles resource, and any other unit takes its label from
			// ContentUtils.
			distanceUnitTextView.setText(unitManager.getDistanceUnit() == DistanceUnit.MILES
					? R.string.miles
					: ContentUtils.getLabel(unitManager.getDistanceUnit()));
		}
	}

	private void updateDuration(Trip trip) {
		Long milliseconds = trip.getDuration();

		// The null check comes first so the Long is never unboxed when null; 0 ms also hides the
		// column.
		if (milliseconds == null || milliseconds == 0) {
			durationContainer.setVisibility(View.GONE);
		} else {
			durationContainer.setVisibility(View.VISIBLE);
			durationPresenter.setDuration(milliseconds);
		}
	}

	private void updateAverageStats(Trip trip) {
		// Both conditions are needed: the flavour must allow the dial and the trip must have an
		// efficiency value.
		if(App.getFlavourManager().isFuelEfficiencyDialAvailable() && !SanityUtils.isNull(trip.getFuelEfficiency())) {
			mpgContainer.setVisibility(View.VISIBLE);
			// The app-wide UnitConversionManager is passed here, not the instance given to the
			// constructor.
			mpgPresenter.setFuelEfficiency(trip.getFuelEfficiency(), App.getUnitConversionManager());
		} else {
			mpgContainer.setVisibility(View.GONE);
		}
	}

	// Listener

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}
}
