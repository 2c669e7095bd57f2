/*
 * Relays the local GCM registration success and failure broadcasts to a single Listener. register
 * stores the listener and subscribes this receiver to both events through LocalEventManager, and
 * unregister clears the listener and unsubscribes. A broadcast is ignored when there is no
 * listener, no intent or no action, and any action other than these two events is ignored too.
 */
package io.moj.mobile.android.motion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;

public class GcmRegistrationBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onGcmRegistrationSuccess();
        void onGcmRegistrationFailure();
    }

    private Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(LocalEvent.GCM_REGISTRATION_SUCCESS.getAction())) {
                listener.onGcmRegistrationSuccess();
            } else if (intent.getAction().equals(LocalEvent.GCM_REGISTRATION_FAILURE.getAction())) {
                listener.onGcmRegistrationFailure();
            }
        }
    }

    public void register(Listener listener, Context context) {
        this.listener = listener;
        LocalEventManager.register(context, this, LocalEvent.GCM_REGISTRATION_SUCCESS);
        LocalEventManager.register(context, this, LocalEvent.GCM_REGISTRATION_FAILURE);
    }

    public void unregister(Context context) {
        // The listener is cleared first, so a broadcast that arrives after this point is dropped
        // instead of delivered.
        this.listener = null;
        LocalEventManager.unregister(context, this);
    }
}
