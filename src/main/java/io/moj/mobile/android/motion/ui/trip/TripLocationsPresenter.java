/*
 * Fills a trip row's start and end times and addresses, and reports taps on the row. setTrip hides
 * the root for a null trip. For a completed trip with an end time it shows both times, adding the
 * date when start and end fall on different days. Otherwise it shows only the start time and an
 * in-progress label in place of the end address. Taps go to a listener set with
 * setOnClickListener.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import org.joda.time.DateTime;

public class TripLocationsPresenter implements View.OnClickListener {

	public interface OnClickListener {
		void onTripLocationsClicked(Trip trip);
	}

	private static final int TIME_FORMATTER = DateUtils.FORMAT_SHOW_TIME;
	/**
	 * Used when a trip ends on another day, so each time carries its date.
	 */
	private static final int TIME_DATE_FORMATTER = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;

	private View root;
	private TextView startAddressTextView;
	private TextView startTimeTextView;
	private TextView endAddressTextView;
	private TextView endTimeTextView;

	private OnClickListener listener;
	private Trip trip;

	public TripLocationsPresenter(View root) {
		this.root = root;

		startAddressTextView = ((TextView) this.root.findViewById(R.id.txt_start_address));
		startTimeTextView = ((TextView) this.root.findViewById(R.id.txt_start_time));
		endAddressTextView = ((TextView) this.root.findViewById(R.id.txt_end_address));
		endTimeTextView = ((TextView) this.root.findViewById(R.id.txt_end_time));
		// The presenter handles its own root's clicks, and onClick checks that the id matches.
		this.root.setOnClickListener(this);
	}

	public void setTrip(Trip trip) {
		this.trip = trip;

		if (trip == null) {
			root.setVisibility(View.GONE);
		} else {
			root.setVisibility(View.VISIBLE);

			if (trip.getEndTimestamp() != null && SanityUtils.isTrue(trip.getCompleted())) {
				// Check if days are different
				DateTime start = new DateTime(trip.getStartTimestamp());
				DateTime end = new DateTime(trip.getEndTimestamp());
				// Only the day-of-year number is compared, not the year. Example: start 23:40 on
				// day 100, end 00:20 on day 101, so both times show their dates.
				if (start.getDayOfYear() == end.getDayOfYear()) {
					startTimeTextView.setText(DateUtils.formatDateTime(root.getContext(), trip.getStartTimestamp(), TIME_FORMATTER));
					endTimeTextView.setText(DateUtils.formatDateTime(root.getContext(), trip.getEndTimestamp(), TIME_FORMATTER));
				} else {
					startTimeTextView.setText(DateUtils.formatDateTime(root.getContext(), trip.getStartTimestamp(), TIME_DATE_FORMATTER));
					endTimeTextView.setText(DateUtils.formatDateTime(root.getContext(), trip.getEndTimestamp(), TIME_DATE_FORMATTER));
				}
				endTimeTextView.setVisibility(View.VISIBLE);
			} else {
				// Without a completed flag and end time, only the start time is shown, and the end
				// time view is hidden.
				startTimeTextView.setText(DateUtils.formatDateTime(root.getContext(), trip.getStartTimestamp(), TIME_FORMATTER));
				endTimeTextView.setVisibility(View.GONE);
			}

			String startAddress = LocationUtils.formatAddress(trip.getStartLocation());
			// An empty or null formatted address falls back to the unknown-address string.
			if (TextUtils.isEmpty(startAddress)) {
				startAddress = root.getContext().getString(R.string.trip_details_unknown_address);
			}
			startAddressTextView.setText(startAddress);

			// Setup end address
			String endAddress;
			// The end address is shown only for completed trips; this check ignores whether an end
			// time exists.
			if (SanityUtils.isTrue(trip.getCompleted())) {
				endAddress = LocationUtils.formatAddress(trip.getEndLocation());
				if (TextUtils.isEmpty(endAddress)) {
					endAddress = root.getContext().getString(R.string.trip_details_unknown_address);
				}
			} else {
				endAddress = root.getContext().getString(R.string.home_map_trip_in_progress);
			}
			endAddressTextView.setText(endAddress);
		}
	}

	@Override
	public void onClick(View view) {
		// The last trip passed to setTrip is forwarded, and it may be null.
		if (view.getId() == root.getId() && listener != null) {listener.onTripLocationsClicked(trip);}
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}
}
