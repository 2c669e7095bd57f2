package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.widget.BoundedDatePickerDialog;

import org.joda.time.DateTime;

/**
 * Custom date picker that maintains a time component to the selected date.
 *
 * @see #newArguments(String, long, long, long)
 *
 * Returns the selected milliseconds.
 *
 * @see #getResultTimestamp(Intent)
 */
public class DatePickerDialogFragment extends ResultDialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_INI_TIMESTAMP = "ARG_INI_TIMESTAMP";
    //early date.
    private static final String ARG_BEFORE = "ARG_BEFORE";
    //later date.
    private static final String ARG_AFTER = "ARG_AFTER";

    private static final String EXTRA_SELECTED_DATE = "EXTRA_SELECTED_DATE";

    private long iniTimestamp;

    /**
     * before and after are passed to BoundedDatePickerDialog as its two bounds.
     */
    public static Bundle newArguments(String title, long iniTimestamp, long before, long after) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_INI_TIMESTAMP, iniTimestamp);
        args.putLong(ARG_BEFORE, before);
        args.putLong(ARG_AFTER, after);
        return args;
    }

    public static DatePickerDialogFragment newInstance(String title, long iniTimestamp, long before, long after) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(newArguments(title, iniTimestamp, before, after));
        return fragment;
    }

    /**
     * @param result The result data of this dialog.
     * @return The Date (milliseconds) that was set.
     */
    public static long getResultTimestamp(Intent result) {
        // A null result or a missing extra both yield 0.
        return result != null ? result.getLongExtra(EXTRA_SELECTED_DATE, 0) : 0;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without ARG_INI_TIMESTAMP the dialog opens on the current moment. The value is kept in a
        // field so onDateSet can reuse its time of day.
        iniTimestamp = args.getLong(ARG_INI_TIMESTAMP, DateTime.now().getMillis());
        DateTime iniDateTime = new DateTime(iniTimestamp);
        int year = iniDateTime.getYear();
        int month = iniDateTime.getMonthOfYear();
        int day = iniDateTime.getDayOfMonth();

        String title = args.getString(ARG_TITLE);
        // A missing bound is read as 0.
        long before = args.getLong(ARG_BEFORE, 0);
        long after = args.getLong(ARG_AFTER, 0);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.datePickerDialogTheme, typedValue, true);
        int dialogTheme = typedValue.resourceId;

        // Joda months run 1-12 and DatePicker months run 0-11, so month 3 here is passed as 2.
        DatePickerDialog dialog = new BoundedDatePickerDialog(getContext(), dialogTheme, this, year, month - 1, day, before, after);
        if (title != null) {
            // custom header view for the title
            TextView titleTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_picker_header, null);
            titleTextView.setText(title);
            dialog.setCustomTitle(titleTextView);
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        DateTime iniDatetime = new DateTime(iniTimestamp);
        // This reverses the month shift with +1 and keeps the initial hour, minute and second,
        // while milliseconds become 0. For example, an initial time of 14:30:15.500 gives
        // 14:30:15.000 on the picked day, in the default zone. A time that the picked day skips
        // at a clock change moves forward instead of throwing.
        DateTime dateTime = iniDatetime.withDate(year, monthOfYear + 1, dayOfMonth).withMillisOfSecond(0);

        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_DATE, dateTime.getMillis());
        // The result is delivered before dismiss().
        onResult(Activity.RESULT_OK, data);
        dismiss();
    }

    @Override
    public Screen getScreen() {
        return null;
    }
}
