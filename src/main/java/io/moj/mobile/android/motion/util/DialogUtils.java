/*
 * Makes preset builders for the app's alert dialogs: a network error with retry and cancel
 * buttons, a plain error with one OK button, and a confirmation with caller-chosen button labels.
 * Each method returns the builder unbuilt, so callers can add more settings before building and
 * showing it.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.support.annotation.StringRes;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;

public class DialogUtils {
    /**
     * Message is a string resource. The title and buttons are fixed, and the builder is tagged
     * with the network-error Screen value, which the other two builders do not set.
     */
    public static AlertDialogFragment.Builder newNetworkErrorDialog(final Context context, @StringRes int message) {
        return new AlertDialogFragment.Builder(context)
                .title(R.string.dialog_title_network_error)
                .message(message)
                .positiveButton(R.string.retry)
                .negativeButton(R.string.cancel)
                .screen(Screen.NETWORK_ERROR_DIALOG);
    }

    /**
     * Takes its title and message as ready strings rather than resource ids.
     */
    public static AlertDialogFragment.Builder newErrorDialog(final Context context, final String title, final String message) {
        return new AlertDialogFragment.Builder(context)
                .title(title)
                .message(message)
                .positiveButton(R.string.ok);
    }

    public static AlertDialogFragment.Builder newConfirmationDialog(final Context context,
                                                                    final String title, final String message,
                                                                    final String positiveButton, final String negativeButton) {
        return new AlertDialogFragment.Builder(context)
                .title(title)
                .message(message)
                .positiveButton(positiveButton)
                .negativeButton(negativeButton);
    }
}
