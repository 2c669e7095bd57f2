/*
 * Runs a chain of non-cancelable date and time dialogs (start date, start time, end date, end
 * time) to collect a range as a start timestamp plus a duration. Each dialog reports to the host
 * fragment, which forwards onActivityResult here. The matching request code updates the two shared
 * fields and picks the next dialog, and the final OK passes both fields to the listener. Most
 * non-OK results reopen the previous dialog. onResume must be called with the current host so that
 * dialogs surviving recreation keep reporting to it.
 */
package io.moj.mobile.android.motion.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment;
import io.moj.mobile.android.motion.ui.shared.TimePickerDialogFragment;
import io.moj.mobile.android.motion.util.TimeUtils;

/**
 * Helper class that facilitates the chain request for Date and Time pickers. User always has to select a Start and End Date and Time
 * together which are treated as a range.
 */
public class DateTimeRangePickerHelper {

    /**
     * Each dialog is shown under its own tag. The tags let the launch methods detect a dialog that
     * is already showing and let onResume find restored dialogs; the end tags are package-visible
     * for the subclass.
     */
    private static final String TAG_START_DATE_PICKER = "TAG_START_DATE_PICKER";
    private static final String TAG_START_TIME_PICKER = "TAG_START_TIME_PICKER";
    static final String TAG_END_DATE_PICKER = "TAG_END_DATE_PICKER";
    static final String TAG_END_TIME_PICKER = "TAG_END_TIME_PICKER";
    /**
     * Request codes sent with setTargetFragment and returned to onActivityResult; each must be
     * distinct so the switch can tell which step just finished.
     */
    private static final int REQUEST_CODE_START_DATE = 99;
    private static final int REQUEST_CODE_START_TIME = 98;
    private static final int REQUEST_CODE_END_DATE = 97;
    private static final int REQUEST_CODE_END_TIME = 96;

    // Used to show the pickers and to rebind them to the host Fragment in onResume
    protected FragmentManager fragmentManager;
    /**
     * Host fragment that receives dialog results and supplies the Context; it must be attached
     * whenever a dialog is launched.
     */
    Fragment targetFragment;
    protected OnDateTimeRangeSelectedListener listener;

    /**
     * Shared state of the chain: the start steps set start, and duration holds end minus start.
     * Example: start 1,000,000 and picked end 4,600,000 give a duration of 3,600,000.
     */
    long startTimestampInMillis;
    long durationInMillis;

    /**
     * Lets a listener supply its own string resource ids for the dialog titles. When the listener
     * or its provider is null, the launch methods use the default parking titles.
     */
    public interface StartDialogTitleProvider {
        int getStartDateTitleId();
        int getStartTimeTitleId();
    }
    public interface EndDialogTitleProvider {
        int getEndDateTitleId();
        int getEndTimeTitleId();
    }


    /**
     * Determines start dialog title ids
     */
    public final StartDialogTitleProvider DEFAULT_START_DIALOG_TITLES = new StartDialogTitleProvider() {
        @Override
        public int getStartDateTitleId() {
            return R.string.parking_time_picker_start_date_title;
        }
        @Override
        public int getStartTimeTitleId() {
            return R.string.parking_time_picker_start_time_title;
        }
    };

    /**
     * Determines end dialog title ids
     */
    public final EndDialogTitleProvider DEFAULT_END_DIALOG_TITLES = new EndDialogTitleProvider() {
        @Override
        public int getEndDateTitleId() {
            return R.string.parking_time_picker_end_date_title;
        }
        @Override
        public int getEndTimeTitleId() {
            return R.string.parking_time_picker_end_time_title;
        }
    };

    /**
     * Supplies optional title providers, which are read on each launch, and receives the final
     * start and duration once the end time is confirmed.
     */
    public interface OnDateTimeRangeSelectedListener {
        StartDialogTitleProvider getStartTitleProvider();
        EndDialogTitleProvider getEndTitleProvider();
        void onDateTimeRangeSelected(long startTimestampInMillis, long duration);
    }


    public DateTimeRangePickerHelper(FragmentManager fragmentManager, Fragment targetFragment) {

        this.fragmentManager = fragmentManager;
        this.targetFragment = targetFragment;
    }

    /**
     * Entry point, ignored while a fragment under DatePickerDialogFragment.TAG is resumed.
     * Otherwise it seeds start and duration, which preset the dialogs, and opens the start date
     * dialog.
     */
    public void requestDateTimeRange(long startTimestampInMillis, long durationInMillis) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        this.startTimestampInMillis = startTimestampInMillis;
        this.durationInMillis = durationInMillis;
        launchStartDatePicker(REQUEST_CODE_START_DATE, TAG_START_DATE_PICKER);
    }

    /**
     * Call from the host's onResume with the current host instance. Dialogs restored after
     * recreation still target the old fragment, so each one found is retargeted with its own
     * request code to keep results flowing here.
     */
    public void onResume(Fragment newTargetFragment) {
        // Reset the target hosting fragment.
        this.targetFragment = newTargetFragment;

        // Rebind Fragments
        Fragment f;
        if ((f = this.fragmentManager.findFragmentByTag(TAG_START_DATE_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_START_DATE);
        }
        if ((f = this.fragmentManager.findFragmentByTag(TAG_END_DATE_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_END_DATE);
        }
        if ((f = this.fragmentManager.findFragmentByTag(TAG_START_TIME_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_START_TIME);
        }
        if ((f = this.fragmentManager.findFragmentByTag(TAG_END_TIME_PICKER)) != null) {
            f.setTargetFragment(newTargetFragment, REQUEST_CODE_END_TIME);
        }

    }

    /**
     * The host must forward its onActivityResult here. OK results advance through start date,
     * start time, end date and end time. A non-OK result steps back one dialog, except at start
     * date, where the chain simply stops.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_START_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    startTimestampInMillis = DatePickerDialogFragment.getResultTimestamp(data);
                    launchStartTimePicker(REQUEST_CODE_START_TIME, TAG_START_TIME_PICKER);
                }
                break;

            case REQUEST_CODE_START_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        // no result data: show the time picker again
                        relaunchStartTimePicker();
                    } else {
                        startTimestampInMillis = TimePickerDialogFragment.getResultTimestamp(data);
                        launchEndDatePicker(REQUEST_CODE_END_DATE, TAG_END_DATE_PICKER);
                    }
                } else {
                    launchStartDatePicker(REQUEST_CODE_START_DATE, TAG_START_DATE_PICKER);
                }
                break;

            case REQUEST_CODE_END_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Duration is measured from start to the picked date, so the end time dialog,
                    // seeded at start plus duration, opens on that date.
                    durationInMillis = DatePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis;
                    launchEndTimePicker(REQUEST_CODE_END_TIME, TAG_END_TIME_PICKER);
                } else {
                    launchStartTimePicker(REQUEST_CODE_START_TIME, TAG_START_TIME_PICKER);
                }
                break;

            case REQUEST_CODE_END_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        // no result data: show the time picker again
                        relaunchEndTimePicker();
                    } else {
                        // Duration is final here. Example: start 1,000,000 and picked end
                        // 8,200,000 pass 7,200,000 to the listener. Without a listener the result
                        // is dropped.
                        durationInMillis = TimePickerDialogFragment.getResultTimestamp(data) - startTimestampInMillis;

                        if (listener != null)
                            listener.onDateTimeRangeSelected(startTimestampInMillis, durationInMillis);
                    }
                } else {
                    launchEndDatePicker(REQUEST_CODE_END_DATE, TAG_END_DATE_PICKER);
                }
                break;
        }
    }

    /**
     * Dismisses a resumed dialog under the tag and pops the back stack up to and including it
     * (flag 1 is POP_BACK_STACK_INCLUSIVE). The launch guard then no longer sees it, so a fresh
     * dialog opens.
     */
    private void relaunchEndTimePicker() {
        TimePickerDialogFragment timePickerDialogFragment = (TimePickerDialogFragment) fragmentManager.findFragmentByTag(TAG_END_TIME_PICKER);
        if (timePickerDialogFragment != null && timePickerDialogFragment.isResumed()) {
            timePickerDialogFragment.dismiss();
            fragmentManager.popBackStackImmediate(TAG_END_TIME_PICKER, 1);
        }
        launchEndTimePicker(REQUEST_CODE_END_TIME, TAG_END_TIME_PICKER);
    }

    /**
     * Same steps as relaunchEndTimePicker, applied to the start time dialog.
     */
    private void relaunchStartTimePicker() {
        TimePickerDialogFragment timePickerDialogFragment = (TimePickerDialogFragment) fragmentManager.findFragmentByTag(TAG_START_TIME_PICKER);
        if (timePickerDialogFragment != null && timePickerDialogFragment.isResumed()) {
            timePickerDialogFragment.dismiss();
            fragmentManager.popBackStackImmediate(TAG_START_TIME_PICKER, 1);
        }
        launchStartTimePicker(REQUEST_CODE_START_TIME, TAG_START_TIME_PICKER);
    }

    public void setListener(OnDateTimeRangeSelectedListener listener) {
        this.listener = listener;
    }


    /**
     * Guard: does nothing while a dialog under this tag is resumed, so a repeated trigger can't
     * stack two copies.
     */
    private void launchStartDatePicker(int requestCode, final String tag) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(tag);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        // Seeded with the current start timestamp, with the current local time from TimeUtils as
        // its last argument.
        DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.newInstance(
                getContext().getString(
                        listener != null && listener.getStartTitleProvider() != null ?
                                listener.getStartTitleProvider().getStartDateTitleId() :
                                R.string.parking_time_picker_start_date_title),
                startTimestampInMillis, 0, TimeUtils.getCurrentLocalTime(getContext()));
        dialogFragment.setTargetFragment(this.targetFragment, requestCode);
        // Non-cancelable, so a back press or an outside touch can't dismiss it; the chain moves
        // only through results sent to onActivityResult.
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.fragmentManager, tag);
    }

    private void launchStartTimePicker(int requestCode, final String tag) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(tag);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(
                getContext().getString(
                        listener != null && listener.getStartTitleProvider() != null ?
                                listener.getStartTitleProvider().getStartTimeTitleId() :
                                R.string.parking_time_picker_start_time_title),
                startTimestampInMillis, 0, TimeUtils.getCurrentLocalTime(getContext()));
        dialogFragment.setTargetFragment(this.targetFragment, requestCode);
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.fragmentManager, tag);
    }

    protected void launchEndDatePicker(int requestCode, final String tag) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(tag);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        // Start plus duration is the current end. The dialog is seeded there and gets the start
        // timestamp as its last argument. Example: start 1,000,000 and duration 3,600,000 seed
        // 4,600,000.
        long minDateTimestamp = startTimestampInMillis + durationInMillis;
        DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.newInstance(
                getContext().getString(
                        listener != null && listener.getEndTitleProvider() != null ?
                                listener.getEndTitleProvider().getEndDateTitleId()  :
                                R.string.parking_time_picker_end_date_title),
                minDateTimestamp, 0, startTimestampInMillis);
        dialogFragment.setTargetFragment(this.targetFragment, requestCode);
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.fragmentManager, tag);
    }

    protected void launchEndTimePicker(int requestCode, final String tag) {
        Fragment datePicker = this.fragmentManager.findFragmentByTag(tag);
        if (datePicker != null && datePicker.isResumed()) {
            return;
        }

        long minDateTimestamp = startTimestampInMillis + durationInMillis;
        // The integer resource is added to the millisecond start without conversion, so it acts as
        // milliseconds in the last argument. Example: start 1,000,000 plus a resource value of
        // 900,000 gives 1,900,000.
        int minEndTimePeriodAfterStartTime = getContext().getResources().getInteger(R.integer.parking_duration_min_threshold);
        TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(
                getContext().getString(
                        listener != null && listener.getEndTitleProvider() != null ?
                                listener.getEndTitleProvider().getEndTimeTitleId() :
                                R.string.parking_time_picker_end_time_title),
                minDateTimestamp, 0, startTimestampInMillis + minEndTimePeriodAfterStartTime);
        dialogFragment.setTargetFragment(this.targetFragment, requestCode);
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.fragmentManager, tag);
    }


    /**
     * The Context comes from the current target fragment, so every launch needs that fragment
     * attached; onResume updates which fragment it is.
     */
    private Context getContext() {
        return this.targetFragment.getContext();
    }
}
