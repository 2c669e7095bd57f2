/*
 * Formats a date into a title and writes it to a TextView through a format string resource. The
 * year appears only for dates in an earlier calendar year than the moment the presenter was built.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.text.format.DateUtils;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import org.joda.time.DateTime;

public class TripTitlePresenter {

	// locals
	private TextView titleTextView;
	/**
	 * Captured once at construction, so the year rule uses that year even if the presenter
	 * outlives it.
	 */
	private DateTime now;
	private int textFormatResId;

	private static final int DATE_FORMAT_NO_YEAR = DateUtils.FORMAT_ABBREV_WEEKDAY |
			DateUtils.FORMAT_SHOW_WEEKDAY |
			DateUtils.FORMAT_SHOW_DATE;
	private static final int DATE_FORMAT_WITH_YEAR = DateUtils.FORMAT_ABBREV_WEEKDAY |
			DateUtils.FORMAT_SHOW_WEEKDAY |
			DateUtils.FORMAT_SHOW_YEAR |
			DateUtils.FORMAT_SHOW_DATE;

	public TripTitlePresenter(TextView titleTextView) {
		this(titleTextView, R.string.trip_date_format);
	}

	public TripTitlePresenter(TextView titleTextView, int textFormatResId) {
		this.titleTextView = titleTextView;
		now = DateTime.now();
		this.textFormatResId = textFormatResId;
	}

	public void setDate(long milliseconds) {setDate(new DateTime(milliseconds));}

	public void setDate(DateTime datetime) {
		long ms = datetime.getMillis();
		// Example: a date whose year is below now's year gets the year added; any date in the same
		// or a later year omits it.
		int format = datetime.getYear() < now.getYear() ? DATE_FORMAT_WITH_YEAR : DATE_FORMAT_NO_YEAR;
		String formattedDate = DateUtils.formatDateTime(titleTextView.getContext(), ms, format);

		setTitle(formattedDate);
	}

	public void setTitle(String title) {
		// The title is inserted as the format argument of the resource, which defaults to
		// R.string.trip_date_format.
		titleTextView.setText(titleTextView.getContext()
				.getString(textFormatResId, title));
	}
}
