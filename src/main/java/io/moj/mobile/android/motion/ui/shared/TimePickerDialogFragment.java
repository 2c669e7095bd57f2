/*
 * Shows a time picker seeded from a timestamp and returns the chosen time as epoch millis through
 * onResult. The seed, bounds and title come from the arguments bundle. onTimeSet keeps the seed's
 * calendar date and swaps in the picked hour and minute. When the bounded dialog reports a past
 * time, a modal alert is shown. Tapping that alert's button reports RESULT_OK with no data.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.TimePicker;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.widget.BoundedTimePickerDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimePickerDialogFragment extends ResultDialogFragment
        implements TimePickerDialog.OnTimeSetListener,
        BoundedTimePickerDialog.OnHourSelectionListener,
        DialogInterface.OnClickListener {

    public static final String TAG = TimePickerDialogFragment.class.getSimpleName();

    // static params
    private static final String ARG_TITLE = "ARG_TITLE";
    /**
     * Epoch millis that set both the picker's starting time and the date the result keeps.
     */
    private static final String ARG_INI_TIMESTAMP = "ARG_INI_TIMESTAMP";
    /**
     * Bounds passed straight to BoundedTimePickerDialog; onCreateDialog reads 0 when they are
     * absent.
     */
    private static final String ARG_BEFORE = "ARG_BEFORE";
    private static final String ARG_AFTER = "ARG_AFTER";

    // static results
    private static final String EXTRA_TIME_MILLIS = "EXTRA_TIME_MILLIS";

    // static request codes
    private static final int REQUEST_CODE_WRONG_HOUR = 0;

    // static tags
    private static final String TAG_ALERT_DIALOG_WRONG_HOUR = "TAG_ALERT_DIALOG_WRONG_HOUR";

    // fields
    private long iniTimestamp;

    public static Bundle newArguments(String title, long initialTimestamp, long before, long after) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putLong(ARG_INI_TIMESTAMP, initialTimestamp);
        arguments.putLong(ARG_BEFORE, before);
        arguments.putLong(ARG_AFTER, after);
        return arguments;
    }

    public static TimePickerDialogFragment newInstance(String title, long initialTimestamp, long before, long after) {
        TimePickerDialogFragment ret = new TimePickerDialogFragment();
        ret.setArguments(newArguments(title, initialTimestamp, before, after));
        return ret;
    }

    /**
     * Returns 0 when data is null or carries no time, as happens after the wrong-hour alert.
     */
    public static long getResultTimestamp(Intent data) {
        return (data != null) ? data.getLongExtra(EXTRA_TIME_MILLIS, 0) : 0;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Falls back to the current time if no initial timestamp was stored, and keeps the value
        // in a field for onTimeSet.
        iniTimestamp = bundle.getLong(ARG_INI_TIMESTAMP, DateTime.now().getMillis());
        DateTime initialTime = new DateTime(iniTimestamp);
        int hourOfDay = initialTime.getHourOfDay();
        int minute = initialTime.getMinuteOfHour();
        String title = bundle.getString(ARG_TITLE);

        long before = bundle.getLong(ARG_BEFORE, 0L);
        long after = bundle.getLong(ARG_AFTER, 0L);

        final TypedValue outValue = new TypedValue();
        // The dialog theme comes from the datePickerDialogTheme attribute, so pickers share one
        // dialog style.
        getContext().getTheme().resolveAttribute(R.attr.datePickerDialogTheme, outValue, true);
        final int theme = outValue.resourceId;

        BoundedTimePickerDialog dialog = new BoundedTimePickerDialog(getContext(), theme, this,
                hourOfDay, minute, DateFormat.is24HourFormat(getContext()),
                before, after, iniTimestamp);

        dialog.setOnHourSelectionListener(this);

        // A title is optional; without one the dialog keeps its default header.
        if (title != null) {
            TextView titleTextView = ((TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_picker_header, null));
            titleTextView.setText(title);
            dialog.setCustomTitle(titleTextView);
        }

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Intent data = new Intent();
        DateTime initialTime = new DateTime(iniTimestamp);
        // Takes the seed's local date, sets the picked hour and minute, and reads those fields as
        // UTC to get local millis. For example, a seed of 09:15 in a UTC-5 zone with 14:30 picked
        // gives that date's 14:30 read as UTC.
        long localMillis = initialTime.toLocalDateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute)
                .toDateTime(DateTimeZone.UTC).getMillis();
        // Converts the local millis to a real instant in the seed's zone, 19:30 UTC in the example
        // above. Non-strict mode does not reject a time in a DST gap, and the seed instant guides
        // the choice of offset in an overlap.
        long millis = initialTime.getZone().convertLocalToUTC(localMillis, false, iniTimestamp);
        data.putExtra(EXTRA_TIME_MILLIS, millis);
        onResult(Activity.RESULT_OK, data);
        dismiss();
    }

    @Override
    public Screen getScreen() {
        // we don't track this screen at all
        return null;
    }

    @Override
    public void onPastTimeSelected() {
        // The tag lookup keeps a second wrong-hour alert from stacking on one that is already
        // showing and resumed.
        Fragment alertDialogFragment = getFragmentManager().findFragmentByTag(TAG_ALERT_DIALOG_WRONG_HOUR);
        if (alertDialogFragment == null ||
                !alertDialogFragment.isResumed()) {
            AlertDialogFragment alertDialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.parking_time_picker_wrong_hour_title)
                    .message(R.string.parking_time_picker_wrong_hour_msg)
                    .positiveButton(R.string.ok)
                    .cancelable(false)
                    .target(this, REQUEST_CODE_WRONG_HOUR)
                    .build();
            // This fragment gets the button click, so the onClick below handles the alert's
            // result.
            alertDialog.setOnClickListener(this);
            alertDialog.show(getFragmentManager(), TAG_ALERT_DIALOG_WRONG_HOUR);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog here is the wrong-hour alert, not the picker; the result goes out with null
        // data.
        dialog.dismiss();
        onResult(Activity.RESULT_OK, null);
    }
}
