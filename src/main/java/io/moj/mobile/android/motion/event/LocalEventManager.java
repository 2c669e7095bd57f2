/*
 * Sends and subscribes to LocalEvent broadcasts through the support LocalBroadcastManager, so they
 * stay inside the app process. Senders call broadcast; receivers call register once for each event
 * they want and unregister when done.
 */
package io.moj.mobile.android.motion.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import io.moj.java.sdk.logging.Log;

public class LocalEventManager {
    private static final String TAG = LocalEventManager.class.getSimpleName();

    public static void broadcast(Context context, LocalEvent event) {
        Log.i(TAG, "Broadcasting event " + event.name() + "...");
        LocalBroadcastManager.getInstance(context).sendBroadcast(LocalEvent.newLocalBroadcastIntent(event));
    }

    public static void broadcast(Context context, LocalEvent event, String vehicleId) {
        Log.i(TAG, "Broadcasting event " + event.name() + " with vehicleId " + vehicleId + "...");
        LocalBroadcastManager.getInstance(context).sendBroadcast(LocalEvent.newLocalBroadcastIntent(event, vehicleId));
    }

    /**
     * The filter matches only this event's action, so to hear several events the same receiver
     * must be registered once per event.
     */
    public static void register(Context context, BroadcastReceiver broadcastReceiver, LocalEvent event) {
        IntentFilter filter = new IntentFilter(event.getAction());
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Removes every filter registered for this receiver, across all the events it was registered
     * for.
     */
    public static void unregister(Context context, BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }
}
