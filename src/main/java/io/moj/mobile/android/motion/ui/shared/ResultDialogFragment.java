/*
 * Base for dialog fragments that report their outcome to a target fragment through
 * onActivityResult. The RESULT_* codes match the DialogInterface button ids. Cancelling the dialog
 * reports Activity.RESULT_CANCELED with no data.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import io.moj.mobile.android.motion.ui.BaseDialogFragment;

public abstract class ResultDialogFragment extends BaseDialogFragment {
    public static final int RESULT_POSITIVE = -1;
    public static final int RESULT_NEGATIVE = -2;
    public static final int RESULT_NEUTRAL = -3;

    /**
     * Does nothing without a target fragment; the request code is the one given with
     * setTargetFragment.
     */
    public void onResult(int resultCode, Intent data) {
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onResult(Activity.RESULT_CANCELED, null);
    }
}
