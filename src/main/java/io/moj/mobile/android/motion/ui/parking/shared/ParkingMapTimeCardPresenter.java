/*
 * Formats a parking time card: a start-to-end range and a days/hours/minutes duration, both
 * computed from a start time in millis and a duration in millis. setTime writes both text views on
 * each call, and setVisibility shows or hides the whole card.
 */
package io.moj.mobile.android.motion.ui.parking.shared;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import org.joda.time.DateTime;

public class ParkingMapTimeCardPresenter {

    private View root;
    private TextView timeTextView;
    private TextView durationTextView;

    public ParkingMapTimeCardPresenter(View root) {
        this.root = root;
        timeTextView = (TextView) root.findViewById(R.id.txt_time);
        durationTextView = (TextView) root.findViewById(R.id.txt_duration_value);
    }

    /**
     * dateTimeChanged says whether the user picked a start time; showShortFormattedEndDate allows
     * the end to be shown as a bare time when the range stays within one day.
     */
    public void setTime(boolean dateTimeChanged, boolean showShortFormattedEndDate, long startTimeMillis, long durationMillis) {
        Context context = root.getContext();

        DateTime startDateTime = new DateTime(startTimeMillis);

        String startTimeStr;
        if (dateTimeChanged) {
            // The distance from now is taken in absolute value, so a start within the configured
            // shift before or after the current time still reads as "now".
            if (Math.abs(startTimeMillis - TimeUtils.getCurrentLocalTime(context)) < root.getContext().getResources()
                    .getInteger(R.integer.parking_default_start_time_shift)) {
                startTimeStr = context.getString(R.string.parking_time_card_now);
            } else {
                startTimeStr = context.getString(R.string.parking_time_format_date_time,
                        TimeUtils.formatTimestampShortDate(context, startTimeMillis),
                        TimeUtils.formatTime(context, startTimeMillis));
            }

        } else {
            // An unchanged start time is always shown as "now", whatever startTimeMillis holds.
            startTimeStr = context.getString(R.string.parking_time_card_now);
        }

        // The duration is cut to whole minutes before it is added; for example, 90,500 ms adds
        // just 1 minute.
        DateTime endDateTime = startDateTime.plusMinutes((int) (durationMillis / 60000L));
        long endTimeMillis = endDateTime.getMillis();

        // The calendar day, month and year are compared in DateTime's default zone, so a range
        // crossing midnight is not the same day.
        boolean isSameDay = startDateTime.getDayOfMonth() == endDateTime.getDayOfMonth()
                && startDateTime.getMonthOfYear() == endDateTime.getMonthOfYear()
                && startDateTime.getYear() == endDateTime.getYear();

        String endTimeStr;
        // The end is shown as a bare time only when it falls on the same day, the start lies in
        // the future and the caller allows it; in every other case the date is included too.
        if (isSameDay && startTimeMillis > TimeUtils.getCurrentLocalTime(context) && showShortFormattedEndDate) {
            endTimeStr = TimeUtils.formatTime(context, endTimeMillis);
        } else {
            endTimeStr = context.getString(R.string.parking_time_format_date_time,
                    TimeUtils.formatTimestampShortDate(context, endTimeMillis),
                    TimeUtils.formatTime(context, endTimeMillis));
        }

        timeTextView.setText(
                context.getString(R.string.parking_time_format_date_range, startTimeStr, endTimeStr));

        // The duration is split by successive division; for example, 1,590 minutes gives 30
        // minutes, leaving 26 hours, which gives 2 hours and 1 day.
        int duration = (int) (durationMillis / 60000L);
        int minutes = duration % 60;
        duration = (duration - minutes) / 60;
        int hours = duration % 24;
        int days = (duration - hours) / 24;
        String durationStr = ParkingUtils.getParkingDurationString(context, days, hours, minutes);

        durationTextView.setText(durationStr);
    }

    /**
     * This affects the whole card root, not the individual text views.
     */
    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
