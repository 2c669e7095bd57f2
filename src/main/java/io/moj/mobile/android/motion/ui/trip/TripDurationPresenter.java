/*
 * Turns a trip length in milliseconds into a number text and a unit text on two TextViews. It
 * picks hours and minutes, rounded minutes, or seconds from a Joda Period split. Totals that round
 * to 60 minutes are shown as one hour.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.content.Context;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

import org.joda.time.Duration;
import org.joda.time.Period;

public class TripDurationPresenter {
    private TextView durationTextView;
    private TextView durationUnitTextView;

    public TripDurationPresenter(TextView durationTextView, TextView durationUnitTextView) {
        this.durationTextView = durationTextView;
        this.durationUnitTextView = durationUnitTextView;
    }

    public void setDuration(long milliseconds) {
        Duration duration = new Duration(milliseconds);

        // Duration.toPeriod fills only the precise time fields, so days stay zero and hours can
        // pass 23: 25 hours gives hours 25.
        Period period = duration.toPeriod();
        long hours = period.getHours();
        long minutes = period.getMinutes();
        long seconds = period.getSeconds();

        String durationText;
        String durationUnit;
        if (hours > 0) {
            durationText = getContext().getString(R.string.trip_duration_hour_min_format, hours, minutes);
            durationUnit = getContext().getString(R.string.trip_duration_hour_min_unit);
        } else if (Math.round(minutes + (seconds / 60f)) == 60) {  // show one hour instead of 60 minutes
            durationText = getContext().getString(R.string.trip_duration_hour_min_format, 1, 0);
            durationUnit = getContext().getString(R.string.trip_duration_hour_min_unit);
        } else if (minutes > 0) {
            // Seconds are folded in and rounded half up: 5 min 30 s gives 5.5, shown as 6 minutes.
            minutes = Math.round(minutes + (seconds / 60f));
            durationText = getContext().getString(R.string.trip_duration_min_format, minutes);
            durationUnit = getContext().getString(R.string.trip_duration_min_unit);
        } else {
            // Reached only when minutes is 0, so 45 s stays 45 s rather than rounding to a minute,
            // and leftover milliseconds are dropped (999 ms shows 0 s).
            durationText = getContext().getString(R.string.trip_duration_sec_format, seconds);
            durationUnit = getContext().getString(R.string.trip_duration_sec_unit);
        }

        this.durationTextView.setText(durationText);
        this.durationUnitTextView.setText(durationUnit);
    }

    private Context getContext() {
        return durationTextView.getContext();
    }
}
