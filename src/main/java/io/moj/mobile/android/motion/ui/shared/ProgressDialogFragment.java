/*
 * Shows an indeterminate, themed progress dialog with a message, as a result-reporting dialog
 * fragment. newInstance stores the message in the argument bundle, which keeps it across fragment
 * recreation, and onCreateDialog reads it back. The nested Builder collects a message, a cancel
 * flag and an optional target fragment with a request code. It passes them to newInstance and can
 * also show the result directly.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.ProgressBarUtils;

public class ProgressDialogFragment extends ResultDialogFragment {
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    public static ProgressDialogFragment newInstance(String message) {
        // Dialogs made this way can be dismissed by the user.
        return newInstance(message, true);
    }

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);

        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setCancelable(cancelable);
        f.setArguments(args);

        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog;

        // Before Lollipop the dialog uses the activity's default theme. From Lollipop on, it
        // passes the value resolved from the progressDialogTheme attribute as the dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog = new ProgressDialog(getActivity());
        } else {
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.progressDialogTheme, outValue, true);
            dialog = new ProgressDialog(getActivity(), outValue.data);
        }

        // The indeterminate spinner is tinted with the color resolved from the progressDialogColor
        // theme attribute.
        int progressColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.progressDialogColor);
        dialog.setIndeterminateDrawable(ProgressBarUtils.getDrawableForTint(getContext(), progressColor));
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        // Touching outside the dialog cancels it only when the dialog is cancelable, matching the
        // flag set in newInstance.
        dialog.setCanceledOnTouchOutside(isCancelable());
        return dialog;
    }

    @Override
    public Screen getScreen() {
        // This dialog reports no analytics screen.
        return null;
    }

    public static class Builder {
        private boolean cancelable;
        private Context context;
        private String message;
        /**
         * Kept as an Integer so it stays null until target() sets it; build unboxes it only when a
         * target fragment is set, which happens in the same call.
         */
        private Integer requestCode;
        private Fragment targetFragment;

        public Builder(Context context) {
            this.cancelable = true;
            this.context = context;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder message(int messageResId) {
            // Resolves the string with the context given to the constructor.
            return message(context.getString(messageResId));
        }

        public Builder target(Fragment target, int requestCode) {
            this.targetFragment = target;
            this.requestCode = requestCode;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialogFragment build() {
            ProgressDialogFragment f = ProgressDialogFragment.newInstance(message, cancelable);

            if (targetFragment != null) {
                // Links the dialog to the target, so the dialog's result and cancel callbacks
                // reach it through onActivityResult with this request code.
                f.setTargetFragment(targetFragment, requestCode);
            }

            return f;
        }

        public void show(FragmentManager fragmentManager, String tag) {
            build().show(fragmentManager, tag);
        }
    }

}
