/*
 * When registered with the filter from newIntentFilter, it checks for actual internet access on
 * each connectivity broadcast and sends an app-wide event only when that answer changes.
 */
package io.moj.mobile.android.motion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;
import io.moj.mobile.android.motion.util.DeviceUtils;

/**
 * Turns the system's connectivity broadcasts into INTERNET_AVAILABLE / INTERNET_UNAVAILABLE local
 * events, sent only when the state differs from the last one seen.
 */
public class NetworkConnectionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Boxed so that null can mean no check has happened yet, which forces the first event whatever
     * its value.
     */
    private Boolean connected;

    public static IntentFilter newIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = DeviceUtils.hasInternetConnection(context);
        // Repeat broadcasts with the same state send nothing after the first. For example, of two
        // connected results in a row, only the first sends an event.
        if (connected == null || connected != isConnected) {
            connected = isConnected;
            LocalEventManager.broadcast(context, isConnected ? LocalEvent.INTERNET_AVAILABLE : LocalEvent.INTERNET_UNAVAILABLE);
        }
    }
}
