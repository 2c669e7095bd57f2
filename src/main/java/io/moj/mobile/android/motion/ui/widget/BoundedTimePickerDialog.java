/*
 * Limits a time picker to an optional range by enabling or disabling the OK button whenever the
 * picked time changes. The picked hour and minute are placed on the calendar day of the today
 * timestamp, with seconds set to 0. The result is compared field by field, down to the minute,
 * against the after and before timestamps, and 0 turns a bound off. When the picked hour falls
 * below the lower bound's hour, a past-time callback is also raised.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class BoundedTimePickerDialog extends TimePickerDialog {

    /**
     * Starting at -1 makes the first callback always run the checks; later callbacks with an
     * unchanged hour and minute are skipped.
     */
    private int hourOfDay = -1;
    private int minute = -1;
    private long before;
    private long after;
    /**
     * A timestamp whose calendar day supplies the date for the picked time.
     */
    private long today;
    private OnHourSelectionListener onHourSelectionListener;

    public BoundedTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, long before, long after, long today) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
        this.before = before;
        this.after = after;
        this.today = today;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (this.hourOfDay != hourOfDay || this.minute != minute) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            Button ok = this.getButton(BUTTON_POSITIVE);
            DateTime todayDateTime = new DateTime(today);
            LocalDateTime dateTime = new LocalDateTime(todayDateTime.getYear(), todayDateTime.getMonthOfYear(), todayDateTime.getDayOfMonth(), hourOfDay, minute, 0);
            if (after != 0) {
                // Example for a lower bound of 14:30 on today's date: picking 14:10 fails on the
                // minute and disables OK without the callback, while picking 13:50 fails on the
                // hour, so the callback runs as well.
                DateTime iniLimit = new DateTime(after);
                if (dateTime.getYear() < iniLimit.getYear()
                        || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() < iniLimit.getMonthOfYear())
                        || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() == iniLimit.getMonthOfYear() && dateTime.getDayOfMonth() < iniLimit.getDayOfMonth())
                        || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() == iniLimit.getMonthOfYear() && dateTime.getDayOfMonth() == iniLimit.getDayOfMonth() && dateTime.getHourOfDay() < iniLimit.getHourOfDay())
                        || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() == iniLimit.getMonthOfYear() && dateTime.getDayOfMonth() == iniLimit.getDayOfMonth() && dateTime.getHourOfDay() == iniLimit.getHourOfDay() && dateTime.getMinuteOfHour() < iniLimit.getMinuteOfHour())) {
                    if (dateTime.getHourOfDay() < iniLimit.getHourOfDay()) {
                        // This expects setOnHourSelectionListener to have been called before a
                        // time under the lower bound can be picked.
                        onHourSelectionListener.onPastTimeSelected();
                    }
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }
            // When both bounds are set, this check runs last and OK stays enabled only if both
            // checks pass.
            if (before != 0) {
                // Ends equal to the bound pass the check; for a 17:00 upper bound, 17:00 is
                // allowed and 17:01 is not.
                DateTime endLimit = new DateTime(before);
                if (dateTime.getYear() > endLimit.getYear()
                        || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() > endLimit.getMonthOfYear())
                        || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() == endLimit.getMonthOfYear() && dateTime.getDayOfMonth() > endLimit.getDayOfMonth())
                        || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() == endLimit.getMonthOfYear() && dateTime.getDayOfMonth() == endLimit.getDayOfMonth() && dateTime.getHourOfDay() > endLimit.getHourOfDay())
                        || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() == endLimit.getMonthOfYear() && dateTime.getDayOfMonth() == endLimit.getDayOfMonth() && dateTime.getHourOfDay() == endLimit.getHourOfDay() && dateTime.getMinuteOfHour() > endLimit.getMinuteOfHour())) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(after == 0 || ok.isEnabled());
                }
            }
        }
    }

    public void setOnHourSelectionListener(OnHourSelectionListener onHourSelectionListener) {
        this.onHourSelectionListener = onHourSelectionListener;
    }

    public interface OnHourSelectionListener {
        void onPastTimeSelected();
    }
}
