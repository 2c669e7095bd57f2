/*
 * Runs only the end half of the range chain: the end date dialog, then the end time dialog, with
 * the start timestamp fixed by the caller. It reuses the parent's launch methods and its shared
 * start and duration fields. Because it overrides onResume and onActivityResult, only its own two
 * request codes are rebound and handled.
 */
package io.moj.mobile.android.motion.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment;
import io.moj.mobile.android.motion.ui.shared.TimePickerDialogFragment;

import org.joda.time.DateTime;

/**
 * Helper class that facilitates the chain request for the end Date and Time.
 */
public class DateTimePickerHelper extends DateTimeRangePickerHelper {


    /**
     * These hide the parent's end request codes. Launch calls here pass them in, so results come
     * back with these values and are matched by this class's onActivityResult switch, not the
     * parent's.
     */
    protected static final int REQUEST_CODE_END_DATE = 95;
    protected static final int REQUEST_CODE_END_TIME = 94;


    public DateTimePickerHelper(FragmentManager fragmentManager, Fragment targetFragment) {
        super(fragmentManager, targetFragment);
    }

    /**
     * Skipped while a fragment under DatePickerDialogFragment.TAG is resumed. Otherwise it stores
     * the start and current duration, which seed the end date dialog at start plus duration.
     */
    public void requestDateTimeEnd(long startTimestampInMillis, long durationInMillis) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        this.startTimestampInMillis = startTimestampInMillis;
        this.durationInMillis = durationInMillis;
        launchEndDatePicker(REQUEST_CODE_END_DATE, TAG_END_DATE_PICKER);
    }

    @Override
    public void onResume(Fragment newTargetFragment) {
        // Reset the target hosting fragment.
        this.targetFragment = newTargetFragment;

        // Rebind Fragments
        Fragment f;
        if ((f = this.fragmentManager.findFragmentByTag(TAG_END_DATE_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_END_DATE);
        }
        if ((f = this.fragmentManager.findFragmentByTag(TAG_END_TIME_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_END_TIME);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DateTime resultTimestamp;
        // End date OK sets duration to the picked date minus start and opens the end time picker.
        // End time OK recomputes duration from the picked time and notifies the listener.
        // Cancelling the time dialog reopens the date dialog, while cancelling the date dialog
        // ends the chain.
        switch (requestCode) {
            case REQUEST_CODE_END_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    durationInMillis = TimePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis;
                    //TO access the result
                    resultTimestamp = new DateTime(TimePickerDialogFragment.getResultTimestamp(data));

                    if (listener != null)
                        listener.onDateTimeRangeSelected(startTimestampInMillis, durationInMillis);
                } else {
                    launchEndDatePicker(REQUEST_CODE_END_DATE, TAG_END_DATE_PICKER);
                }
                break;

            case REQUEST_CODE_END_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    durationInMillis = DatePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis;
                    //TO access the result
                    resultTimestamp = new DateTime(DatePickerDialogFragment.getResultTimestamp(data));
                    launchEndTimePicker(REQUEST_CODE_END_TIME, TAG_END_TIME_PICKER);
                }
                break;
        }
    }


}
