/*
 * Limits a date picker to an optional inclusive range by enabling or disabling the OK button each
 * time the picked date changes. Each bound is a millisecond timestamp, and 0 means no bound on
 * that side. Only year, month and day are compared, and the bound's time of day is ignored. The
 * button is left untouched until the first change.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.widget.Button;
import android.widget.DatePicker;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class BoundedDatePickerDialog extends DatePickerDialog {

    private long before;
    private long after;

    public BoundedDatePickerDialog(@NonNull Context context, @StyleRes int themeResId, @Nullable OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth, long before, long after) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
        this.before = before;
        this.after = after;
    }

    @Override
    public void onDateChanged(@NonNull DatePicker view, int year, int month, int dayOfMonth) {
        super.onDateChanged(view, year, month, dayOfMonth);
        Button ok = this.getButton(BUTTON_POSITIVE);
        // DatePicker months start at 0 and Joda months start at 1. The picked day counts as
        // allowed when it equals the bound's day: with a lower bound on the 15th of a month, the
        // 15th enables OK and the 14th disables it.
        LocalDate dateTime = new LocalDate(year, month + 1, dayOfMonth);
        if (after != 0) {
            // The timestamp is turned into a calendar date in the default time zone before the
            // field-by-field comparison.
            DateTime iniLimit = new DateTime(after);
            if (dateTime.getYear() < iniLimit.getYear()
                    || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() < iniLimit.getMonthOfYear())
                    || (dateTime.getYear() == iniLimit.getYear() && dateTime.getMonthOfYear() == iniLimit.getMonthOfYear() && dateTime.getDayOfMonth() < iniLimit.getDayOfMonth())) {
                ok.setEnabled(false);
            } else {
                ok.setEnabled(true);
            }
        }
        // When both bounds are set, this check runs last and keeps the button disabled if the lower bound failed.
        if (before != 0) {
            DateTime endLimit = new DateTime(before);
            if (dateTime.getYear() > endLimit.getYear()
                    || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() > endLimit.getMonthOfYear())
                    || (dateTime.getYear() == endLimit.getYear() && dateTime.getMonthOfYear() == endLimit.getMonthOfYear() && dateTime.getDayOfMonth() > endLimit.getDayOfMonth())) {
                ok.setEnabled(false);
            } else {
                ok.setEnabled(after == 0 || ok.isEnabled());
            }
        }
    }
}
