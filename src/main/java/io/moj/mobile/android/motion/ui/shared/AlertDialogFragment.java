/*
 * Shows a configurable alert dialog as a fragment, with an optional title, a message and up to
 * three buttons. The content goes into the fragment arguments through newInstance or the nested
 * Builder. Each time the dialog is built, onCreateDialog reads the content back and adds only the
 * parts with non-empty text. Every button click reaches onClick, which reports the result to the
 * superclass hook before any listener set with setOnClickListener. The isShown flag is set by show
 * and cleared by a click or by onDismiss.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import io.moj.mobile.android.motion.analytics.Screen;

public class AlertDialogFragment extends ResultDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys; the values live in the fragment's Bundle, so they can be read again when the
     * framework recreates the fragment and its dialog.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_TEXT = "ARG_POSITIVE_TEXT";
    private static final String ARG_NEGATIVE_TEXT = "ARG_NEGATIVE_TEXT";
    private static final String ARG_NEUTRAL_TEXT = "ARG_NEUTRAL_TEXT";
    private static final String ARG_SCREEN = "ARG_SCREEN";
    /**
     * The listeners are plain fields, not arguments, so they are kept only on this instance and
     * stay null on a fragment the framework recreates.
     */
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;
    private Screen screen;
    private boolean isShown = false;

    /**
     * Two-button form with no title, no neutral button and no screen; the dialog is cancelable.
     */
    public static AlertDialogFragment newInstance(@NonNull String message, String yesTitle, String noTitle) {
        return newInstance(null, message, yesTitle, null, noTitle, true, null);
    }

    /**
     * Same as the form above, but the caller gives the cancelable flag.
     */
    public static AlertDialogFragment newInstance(@NonNull String message, String yesTitle, String noTitle, boolean cancelable) {
        return newInstance(null, message, yesTitle, null, noTitle, cancelable, null);
    }

    /**
     * Any null or empty text leaves that part out of the dialog, because onCreateDialog checks
     * each one with TextUtils.isEmpty; null for all three button texts gives a dialog with no
     * buttons. Cancelable is set on the fragment directly and is not stored in the arguments.
     */
    public static AlertDialogFragment newInstance(String title,
                                                  @NonNull String message,
                                                  @Nullable String yesTitle,
                                                  @Nullable String maybeTitle,
                                                  @Nullable String noTitle,
                                                  boolean cancelable,
                                                  Screen screen) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_TEXT, yesTitle);
        args.putString(ARG_NEUTRAL_TEXT, maybeTitle);
        args.putString(ARG_NEGATIVE_TEXT, noTitle);
        args.putSerializable(ARG_SCREEN, screen);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is read from the arguments, so getScreen still returns it after the fragment
        // is recreated; it is null if none was passed.
        screen = (Screen) getArguments().getSerializable(ARG_SCREEN);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString(ARG_TITLE);

        // Each part is added only when its text is non-empty, so an unset title gives a dialog
        // with no title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        String message = getArguments().getString(ARG_MESSAGE);

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        String posText = getArguments().getString(ARG_POSITIVE_TEXT);

        if (!TextUtils.isEmpty(posText)) {
            // All three buttons share this fragment as their listener, and onClick tells them
            // apart by the which value, such as DialogInterface.BUTTON_POSITIVE.
            builder.setPositiveButton(posText, this);
        }

        String neutralText = getArguments().getString(ARG_NEUTRAL_TEXT);
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, this);
        }

        String negText = getArguments().getString(ARG_NEGATIVE_TEXT);

        if (!TextUtils.isEmpty(negText)) {
            builder.setNegativeButton(negText, this);
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A button click clears the flag, and so does onDismiss, for a cancel or a dismiss from
        // code.
        // onResult runs before the external listener.
        isShown = false;
        // The which value from the dialog is passed on as the result code, with no data.
        onResult(which, null);
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass handling runs first, then the listener set through setOnCancelListener,
        // if there is one.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShown = false;
        super.onDismiss(dialog);
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The flag is set before super.show commits the fragment transaction, so isShown reads
        // true from this call on, before the dialog appears.
        isShown = true;
        super.show(manager, tag);
    }

    public boolean isShown() {
        return isShown;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Collects the same options as the long newInstance, plus an optional target fragment and
     * request code; cancelable defaults to true, and every text defaults to null, which leaves
     * that part out.
     */
    public static class Builder {

        private Context context;
        private String message;
        private String title;
        private String positiveButtonText;
        private String neutralButtonText;
        private String negativeButtonText;
        private Screen screen;
        private boolean cancelable = true;
        /**
         * Boxed so it can stay null when no target is set; build unboxes it only when
         * targetFragment is non-null.
         */
        private Integer requestCode;
        private Fragment targetFragment;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String text) {
            title = text;
            return this;
        }

        /**
         * The resource overloads resolve the string at once through the Context given to the
         * constructor.
         */
        public Builder title(@StringRes int textResId) {
            return title(context.getString(textResId));
        }

        public Builder message(String text) {
            message = text;
            return this;
        }

        public Builder message(@StringRes int textResId) {
            return message(context.getString(textResId));
        }

        public Builder positiveButton(String text) {
            positiveButtonText = text;
            return this;
        }

        public Builder positiveButton(@StringRes int textResId) {
            return positiveButton(context.getString(textResId));
        }

        public Builder negativeButton(String text) {
            negativeButtonText = text;
            return this;
        }

        public Builder negativeButton(@StringRes int textResId) {
            return negativeButton(context.getString(textResId));
        }

        public Builder neutralButton(String text) {
            neutralButtonText = text;
            return this;
        }

        public Builder neutralButton(@StringRes int textResId) {
            return neutralButton(context.getString(textResId));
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

        public Builder screen(Screen screen) {
            this.screen = screen;
            return this;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = newInstance(title,
                    message,
                    positiveButtonText,
                    neutralButtonText,
                    negativeButtonText,
                    cancelable,
                    screen);
            // setTargetFragment is called only when a target is set, which also keeps a null
            // requestCode from being unboxed.
            if (this.targetFragment != null) {
                fragment.setTargetFragment(targetFragment, requestCode);
            }
            return fragment;
        }

        public void show(FragmentManager fragmentManager, String tag) {
            // Each call builds a new fragment, so two calls add two separate dialog fragments.
            build().show(fragmentManager, tag);
        }
    }
}
