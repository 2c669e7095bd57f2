package io.moj.mobile.android.motion.ui.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;

/**
 * A reusable broadcast handler for network state related events.
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStateBroadcastReceiver.class.getSimpleName();

    private DialogHelper dialogHelper;
    private String tag;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (dialogHelper != null) {
            LocalEvent event = LocalEvent.fromAction(intent.getAction());
            if (event != null) {
                switch (event) {
                    case INTERNET_AVAILABLE:
                        // There is no break here, so regaining internet also runs the dismissal
                        // below.
                        dialogHelper.resetSnackbarDismiss();
                    case NETWORK_SUCCESS:
                        if (tag != null) {
                            Log.v(TAG, "Received event " + event + ", dismissing " + tag + "...");
                            dialogHelper.dismiss(tag);
                            // Cleared so that a later success does not dismiss the same dialog
                            // again.
                            tag = null;
                        }
                        break;
                    case NETWORK_FAILURE:
                        Log.v(TAG, "Received event " + event + ", showing network error...");
                        String newTag = dialogHelper.showError();
                        // A null tag from showError keeps the previous tag, so the earlier dialog
                        // can still be dismissed.
                        if (newTag != null) {
                            tag = newTag;
                        }
                        break;
                    case INTERNET_UNAVAILABLE:
                        Log.v(TAG, "Received event " + event + ", showing internet error...");
                        newTag = dialogHelper.showError(false, 2);
                        if (newTag != null) {
                            tag = newTag;
                        }
                        break;
                    default:
                        // unsupported events are ignored
                        break;
                }
            }
        }
    }

    /**
     * Register the given {@link BroadcastReceiver} to receive events from the {@link LocalEventManager}.
     *
     * @param dialogHelper A helper to use when showing relevant UI elements.
     * @param context      Application context.
     * @param events       The events to listen for.
     */
    public void register(DialogHelper dialogHelper, Context context, LocalEvent... events) {
        // A null events array leaves the helper unset, and onReceive then does nothing.
        if (events != null) {
            this.dialogHelper = dialogHelper;
            for (int i = 0; i < events.length; i++) {
                LocalEventManager.register(context, this, events[i]);
            }
        }
    }

    /**
     * Unregister the given {@link BroadcastReceiver} from receiving events from the {@link LocalEventManager}.
     *
     * @param context Application context.
     */
    public void unregister(Context context) {
        // Unregistering comes first so that no event arrives after the helper is cleared.
        LocalEventManager.unregister(context, this);
        if (tag != null && dialogHelper != null) {
            dialogHelper.dismiss(tag);
        }
        tag = null;
        dialogHelper = null;
    }
}
