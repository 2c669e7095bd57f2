/*
 * Shows and dismisses dialogs, progress and error messages by tag through a FragmentManager, and
 * defers those requests while the host is paused. Paused show requests are queued and paused
 * dismissals are collected in a set; onResume applies the dismissals first and then the queued
 * shows, so the host must call onResume and onPause. Errors become one network error dialog or one
 * snackbar kept on the host BaseActivity, chosen by a modal flag and a status code. Dialog buttons
 * and cancels go to a Listener as retry or cancel requests, and closing a network snackbar stores
 * a time that hides later ones until a newer session starts.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.DialogUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

/**
 * <p>
 * A helper class for managing single-instances of modal and modeless dialogs.
 * This should be instantiated in an Activity and used amongst its Fragments
 * and Activity.
 * </p>
 * <p>
 * It handles the showing and dismissal of Fragments
 * when the host (Activity) is in the resumed or paused state.
 * Any dialogs requested while the host is paused will be queued
 * and shown when the host is resumed. Likewise, dismissal requests will
 * be queued and acted upon when the host is resumed.
 *
 * </p>
 *
 * <p>Dialogs should be statically accessed via constants (e.g. {@link #TAG_DIALOG_NETWORK_ERROR})</p>
 */
public class DialogHelper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = DialogHelper.class.getSimpleName();
    /**
     * Pseudo status codes 0, 1 and 2 travel through the same paths as HTTP status codes. HTTP
     * codes have three digits, so the two can't clash.
     */
    public static final int STATUS_CODE_NO_INTERNET = 2;
    private static final int STATUS_CODE_NETWORK_ERROR = 0;
    private static final int STATUS_CODE_TIMEOUT_ERROR = 1;

    /**
     * Standard general error dialog
     */
    private static final String TAG_DIALOG_ERROR = "TAG_DIALOG_ERROR";
    /**
     * Standard network error dialog
     */
    private static final String TAG_DIALOG_NETWORK_ERROR = "TAG_DIALOG_NETWORK_ERROR";

    /**
     * in case we need more snackbars for different purposes.
     */
    private static final String TAG_SNACKBAR = "TAG_SNACKBAR";

    /**
     * Supplies the Context for strings, preferences and the host activity, and is the parent view
     * for snackbars. setView replaces it.
     */
    private View root;

    private FragmentManager fragmentManager;
    /**
     * Set by onResume and cleared by onPause. While it is false, show and dismiss defer their work
     * instead of touching the fragment manager.
     */
    private boolean resumed = false;
    /**
     * Both collections are created only when first needed, and are only read or changed while
     * holding the lock on TAG.
     */
    private List<QueuedDialog> queuedDialogs;
    private Set<String> dismissedDialogs;
    private Listener listener;

    /**
     * Only a swipe records the dismissal time. Other dismiss events, such as a timeout or being
     * replaced, don't mute later network snackbars.
     */
    private Snackbar.Callback snackbarCallBack = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);

            if (event == DISMISS_EVENT_SWIPE) {
                // we'll let that network error snackbar stay down for a decent time.
                onNetworkSnackbarDismissed();
            }
        }
    };
    /**
     * Holds the last error dialog built by showModalError(String, String, boolean);
     * isModalErrorShown reads it.
     */
    private AlertDialogFragment modalErrorDialogFragment = null;

    public DialogHelper(Listener listener, View root, FragmentManager fragmentManager) {
        this.root = root;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }


    /**
     * The fragment itself serves as the Listener, so retry and cancel requests go back to it.
     */
    public DialogHelper(BaseFragment fragment, View root) {
        this(fragment, root, fragment.getFragmentManager());
    }

    @UiThread
    public void onResume() {
        // Set before the replay, so the dismiss and show calls below act at once instead of adding
        // to the collections being iterated.
        resumed = true;
        synchronized (TAG) {
            // Dismissals run before queued shows. A tag that was dismissed and then shown again
            // during the pause therefore ends with the new dialog visible.
            if (dismissedDialogs != null && !dismissedDialogs.isEmpty()) {
                for (String dismissedDialog : dismissedDialogs) {
                    dismiss(dismissedDialog);
                }
                dismissedDialogs.clear();
            }

            if (queuedDialogs != null && !queuedDialogs.isEmpty()) {
                for (QueuedDialog queued : queuedDialogs) {
                    show(queued.dialog, queued.tag);
                }
                queuedDialogs.clear();
            }
        }

        // Points a network error dialog already in the fragment manager back at this helper, so
        // its buttons still reach the listener.
        AlertDialogFragment fragment = (AlertDialogFragment) getDialog(TAG_DIALOG_NETWORK_ERROR);
        if (fragment != null) {
            fragment.setOnClickListener(this);
        }
    }

    @UiThread
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onClick(View v) {
        // The snackbar's dismiss action button is wired to this helper, so tapping it mutes
        // network snackbars just as a swipe does.
        onNetworkSnackbarDismissed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            Log.w(TAG, "Received Dialog onTabClick() but no " + Listener.class.getSimpleName() + " is registered");
        } else {
            // Only the positive button means retry. Negative, neutral and any other button id are
            // treated as cancel.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onRetryRequest();
            } else {
                // onTabClick negative & cancel are the same thing
                listener.onCancelRequest();
            }
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This listener is only registered when cancelSameAsDismiss was true. For those dialogs,
        // cancelling also reaches onCancelRequest.
        if (listener != null) {
            listener.onCancelRequest();
        }
    }

    public void setView(View view) {
        root = view;
    }

    public void dismiss(String tag) {
        if (isResumed()) {
            Snackbar snackbar = getSnackbar();

            // The snackbar tag is handled separately because it is not a fragment. If no snackbar
            // is held, the tag falls through to the fragment lookup.
            if (tag.equals(TAG_SNACKBAR) && snackbar != null) {
                snackbar.dismiss();
                setSnackbar(null);
            } else {
                DialogFragment fragment = getDialog(tag);

                if (fragment != null) {
                    fragment.dismiss();
                }
            }

        } else {
            synchronized (TAG) {
                if (dismissedDialogs == null) {
                    dismissedDialogs = new HashSet<>();
                }
                // The tag is kept for onResume even when a matching queued dialog is removed
                // below, so a fragment already shown under it is dismissed too.
                dismissedDialogs.add(tag);
                if (queuedDialogs != null) {
                    // Walks backwards so that removing an entry doesn't shift the indexes still to
                    // be checked. Every queued entry with the tag is dropped, so a show followed
                    // by a dismiss during the pause never appears.
                    for (int i = queuedDialogs.size() - 1; i >= 0; i--) {
                        if (queuedDialogs.get(i).tag.equals(tag)) {
                            queuedDialogs.remove(i);
                        }
                    }
                }
            }
        }
    }

    public void dismissProgress() {
        dismiss(ProgressDialogFragment.TAG);
    }

    /**
     * @param messageResId The resource ID of the progress message.
     * @return The tag of the fragment.
     */
    public String showProgress(int messageResId) {
        return showProgress(getContext().getString(messageResId));
    }

    public String showProgress(int messageResId, boolean cancelable) {
        return showProgress(getContext().getString(messageResId), cancelable);
    }

    /**
     * @param message The progress message.
     * @return The tag of the fragment.
     */
    public String showProgress(String message) {
        return showProgress(message, false);
    }

    /**
     * @param message    The progress message.
     * @param cancelable Whether pressing the back button will cancel the request.
     * @return The tag of the fragment.
     */
    public String showProgress(String message, boolean cancelable) {
        // The returned tag is the fragment's simple class name, taken from show(DialogFragment).
        return show(ProgressDialogFragment.newInstance(message, cancelable));
    }

    public String showError() {
        return showError(false, false);
    }

    /**
     * @param response Response object to extract status code from. Null if unknown error occurred.
     * @return The tag of the error shown, or null if none was shown.
     */
    public String showError(Response response) {
        // A null response maps to 0, the network error case; a real response passes its HTTP code,
        // so 504 gives the timeout snackbar.
        return showError(false, response == null ? 0 : response.code());
    }

    public String showError(boolean modal, boolean isTimeout) {
        return showError(modal, isTimeout ? STATUS_CODE_TIMEOUT_ERROR : STATUS_CODE_NETWORK_ERROR);
    }

    public String showModalError(boolean cancelSameAsDismiss) {
        // Any progress dialog is closed first, so the error isn't left behind it.
        dismissProgress();
        return showErrorDialog(cancelSameAsDismiss, R.string.dialog_message_network_error);
    }

    /**
     * @param response Response object to extract status code from. Null if unknown error occurred.
     * @param modal    Whether to show a dialog instead of a snackbar.
     * @return The tag of the error shown, or null if none was shown.
     */
    public String showError(Response response, boolean modal) {
        return showError(modal, response == null ? 0 : response.code());
    }

    public String show(DialogFragment dialog) {
        // Because the tag is the class name, two dialogs of the same class share one tag for
        // lookup and dismissal.
        return show(dialog, dialog.getClass().getSimpleName());
    }

    /**
     * @return The tag of the dialog added.
     */
    public String show(DialogFragment dialog, String tag) {
        if (isResumed()) {
            dialog.show(fragmentManager, tag);
        } else {
            // commit() cannot be called safely, so enqueue fragment
            // and show when onResume() called
            enqueue(dialog, tag);
        }
        return tag;
    }

    public String showError(boolean modal, int statusCode) {
        dismissProgress();

        if (modal) {

            int messageResId = R.string.dialog_message_network_error;

            // For example, 504 picks error_timeout, while 500 or 0 keeps the generic network
            // message. Every modal case uses the one network error dialog; only its text changes.
            if (statusCode == STATUS_CODE_TIMEOUT_ERROR
                    || statusCode == 408
                    || statusCode == 504) {
                messageResId = R.string.error_timeout;
            }

            return showErrorDialog(false, messageResId);
        } else if (isResumed()) {
            return showErrorSnackbar(statusCode);
        }
        return null;
    }

    public void showModalError(int errorTitle, int errorResId, boolean cancelSameAsDismiss) {
        showModalError(getContext().getString(errorTitle), getContext().getString(errorResId), cancelSameAsDismiss);
    }

    public boolean isModalErrorShown() {
        // Reads the field, not the fragment manager, so it only reflects dialogs built by
        // showModalError(String, String, boolean).
        return modalErrorDialogFragment != null && modalErrorDialogFragment.isShown();
    }

    public String showModalError(String errorTitle, String errorMessage, boolean cancelSameAsDismiss) {
        dismissProgress();
        String tag = TAG_DIALOG_ERROR;

        modalErrorDialogFragment = (AlertDialogFragment) getDialog(tag);
        // An error dialog that is already showing is kept as is. A second call doesn't stack
        // dialogs, and its new title and message are not applied.
        if (modalErrorDialogFragment == null || !modalErrorDialogFragment.isShown()) {
            modalErrorDialogFragment = DialogUtils.newErrorDialog(getContext(), errorTitle, errorMessage).build();
            if (cancelSameAsDismiss) {
                modalErrorDialogFragment.setOnCancelListener(this);
            }

            if (isResumed()) {
                modalErrorDialogFragment.show(fragmentManager, tag);
            } else {
                enqueue(modalErrorDialogFragment, tag);
            }
        }
        return tag;
    }

    private void enqueue(DialogFragment dialog, String tag) {
        // queue up the dialog to be shown when onResume() occurs
        synchronized (TAG) {
            if (queuedDialogs == null) {
                queuedDialogs = new ArrayList<>();
            }

            queuedDialogs.add(new QueuedDialog(dialog, tag));
        }
    }

    public boolean setEditDialogError(int errorResId) {
        Context context = getContext();
        // Returns false without looking up the dialog when the root view has no context.
        return context != null && setEditDialogError(context.getString(errorResId));
    }

    public boolean setEditDialogError(String errorString) {
        boolean success = false;
        EditTextDialogFragment editTextDialogFragment = (EditTextDialogFragment) getDialog(EditTextDialogFragment.TAG);

        if (editTextDialogFragment != null) {
            editTextDialogFragment.setError(errorString);
            success = true;
        } else {
            Log.w(TAG, "Tried setting error on null " + EditTextDialogFragment.class.getSimpleName());
        }

        return success;
    }

    public DialogFragment getDialog(String tag) {
        // Returns null when no fragment has the tag. A fragment under that tag that isn't a
        // DialogFragment makes the cast throw ClassCastException.
        return (DialogFragment) fragmentManager.findFragmentByTag(tag);
    }

    private String showErrorDialog(boolean cancelSameAsDismiss, int messageResId) {
        String tag = TAG_DIALOG_NETWORK_ERROR;
        AlertDialogFragment fragment = (AlertDialogFragment) getDialog(TAG_DIALOG_NETWORK_ERROR);

        // If the network error dialog is already showing, it keeps its current message and
        // messageResId is ignored.
        if (fragment == null || !fragment.isShown()) {
            fragment = DialogUtils.newNetworkErrorDialog(getContext(), messageResId).build();
            // Button presses arrive at onClick(DialogInterface, int), which forwards them to the
            // listener as retry or cancel.
            fragment.setOnClickListener(this);
            if (cancelSameAsDismiss) {
                fragment.setOnCancelListener(this);
            }

            if (isResumed()) {
                fragment.show(fragmentManager, tag);
            } else {
                enqueue(fragment, tag);
            }
        }

        return tag;
    }

    /**
     * Synchronized on this instance, which is a separate lock from the one on TAG used for the
     * queues.
     */
    private synchronized String showErrorSnackbar(int statusCode) {
        String tag = TAG_SNACKBAR;

        Snackbar snackbar = getSnackbar();
        boolean create = snackbar == null;
        // The held snackbar is reused only while it is shown or queued and its code matches. For
        // example, a no-internet snackbar (2) is kept for a network error (0), but a timeout one
        // (1) is replaced when 408 arrives.
        if (!create && (!snackbar.isShownOrQueued() || !isStatusCode(snackbar, statusCode))) {
            create = true;
        }

        if (create) {
            switch (statusCode) {
                case STATUS_CODE_NETWORK_ERROR:
                    // While suppressed, returns the tag without showing anything and leaves the
                    // held snackbar unchanged. The same holds for each network case below.
                    if (!isNetworkSnackbarSuppressed()) {
                        snackbar = ThemedSnackbar.PRIMARY.make(root, R.string.error_network, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.dismiss, this);
                        snackbar.setCallback(snackbarCallBack);
                        break;
                    }
                    return tag;
                case STATUS_CODE_TIMEOUT_ERROR:
                // 408 and 504 share the timeout message with pseudo code 1, matching the modal
                // branch of showError.
                case 408:
                case 504:
                    if (!isNetworkSnackbarSuppressed()) {
                        snackbar = ThemedSnackbar.PRIMARY.make(root, R.string.error_timeout, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.dismiss, this);
                        snackbar.setCallback(snackbarCallBack);
                        break;
                    }
                    return tag;
                case STATUS_CODE_NO_INTERNET:
                    if (!isNetworkSnackbarSuppressed()) {
                        snackbar = ThemedSnackbar.PRIMARY.make(root, R.string.error_no_internet_connection, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.dismiss, this);
                        snackbar.setCallback(snackbarCallBack);
                        break;
                    }
                    return tag;
                case 403:
                    if (!isNetworkSnackbarSuppressed()) {
                        snackbar = ThemedSnackbar.PRIMARY.make(root, R.string.error_cant_write, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.dismiss, this);
                        snackbar.setCallback(snackbarCallBack);
                        break;
                    }
                    return tag;
                case 502: // out of jurisdiction
                    if (!isNetworkSnackbarSuppressed()) {
                        snackbar = ThemedSnackbar.PRIMARY.make(root, R.string.sos_error_invalid_jurisdiction, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.dismiss, this);
                        snackbar.setCallback(snackbarCallBack);
                        break;
                    }
                    return tag;
                default:
                    // Every other code, such as 500, gets a short snackbar. It ignores suppression
                    // and has neither a dismiss action nor the swipe callback.
                    snackbar = ThemedSnackbar.DEFAULT.make(root, R.string.error_server, Snackbar.LENGTH_LONG);
                    break;
            }

            if (snackbar != null) {

                // store status code so we can appropriately dismiss it when in this state
                snackbar.getView().setTag(R.id.tag_statusCode, statusCode);

                snackbar.show();
                // Stored on the host activity, so other helpers in the same activity see and reuse
                // it.
                setSnackbar(snackbar);
            }
        }

        return tag;
    }

    public void resetSnackbarDismiss() {
        // Stores 0, so suppression ends whenever the session start time is positive.
        Preference.NETWORK_ERROR_DISMISS_TIME.setValue(getContext(), 0L);
    }

    private void onNetworkSnackbarDismissed() {
        // The stored local time is compared against SESSION_START_TIME by
        // isNetworkSnackbarSuppressed.
        Preference.NETWORK_ERROR_DISMISS_TIME.setValue(getContext(), TimeUtils.getCurrentLocalTime(root.getContext()));
    }

    /**
     * The network error snackbar stays suppressed if it was dismissed after the current session started.
     *
     * @return true if the snackbar should not be shown.
     */
    private boolean isNetworkSnackbarSuppressed() {
        // For example, a snackbar dismissed at 1000 with the session started at 900 is suppressed.
        // Once a session starts at 1100, network snackbars show again.
        return Preference.NETWORK_ERROR_DISMISS_TIME.getLongValue(getContext()) > Preference.SESSION_START_TIME.getLongValue(getContext());
    }


    private boolean isStatusCode(Snackbar snackbar, int code) {
        Integer snackbarCode = (Integer) snackbar.getView().getTag(R.id.tag_statusCode);
        // Network error (0) and no internet (2) count as the same code, so one snackbar covers
        // both. Every other code must match exactly, and a snackbar with no stored code never
        // matches.
        return snackbarCode != null &&
                (snackbarCode == code ||
                        ((snackbarCode == STATUS_CODE_NETWORK_ERROR || snackbarCode == STATUS_CODE_NO_INTERNET) &&
                                (code == STATUS_CODE_NETWORK_ERROR || code == STATUS_CODE_NO_INTERNET)));
    }

    private boolean isResumed() {
        return resumed;
    }

    private Context getContext() {
        // Every context lookup goes through root, so root must be set before any show, string or
        // preference call.
        return root.getContext();
    }

    private Snackbar getSnackbar() {
        Snackbar snackbar = null;
        Context context = this.getContext();

        // When the context isn't a BaseActivity, no snackbar is held. Each snackbar request then
        // creates a new one, and dismissing TAG_SNACKBAR falls through to the fragment lookup.
        if (context != null && context instanceof BaseActivity) {
            snackbar = ((BaseActivity) context).getSnackbar();
        }

        return snackbar;
    }

    private void setSnackbar(Snackbar snackbar) {
        Context context = this.getContext();

        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).setSnackbar(snackbar);
        }
    }

    /**
     * Pairs a deferred dialog with the tag it will be shown under when onResume replays the queue.
     */
    private static class QueuedDialog {
        private final DialogFragment dialog;
        private final String tag;

        public QueuedDialog(DialogFragment dialog, String tag) {
            this.dialog = dialog;
            this.tag = tag;
        }
    }

    /**
     * Implemented by the host to react to the network error dialog. The positive button gives
     * retry; other buttons, or a cancel where enabled, give cancel.
     */
    public interface Listener {
        void onCancelRequest();

        void onRetryRequest();
    }
}
