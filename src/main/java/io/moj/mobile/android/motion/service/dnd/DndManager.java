/*
 * Links trip events broadcast inside the app to DndService. Building a manager saves the current
 * ringer mode and registers one receiver for four local events; stop removes that receiver. The
 * receiver turns a trip start or continue into a start command for the service. A trip end or
 * ignition off becomes a stop command, and ignition off also carries the vehicle ID so the service
 * can ignore stops for other vehicles.
 */
package io.moj.mobile.android.motion.service.dnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.event.LocalEventManager;

public class DndManager {

    private Context context;
    private BroadcastReceiver dndBroadcastReceiver;

    public DndManager(Context context) {
        // Keeps the application context, which the manager holds for its whole life and reuses for
        // the later unregister call.
        this.context = context.getApplicationContext();
        dndBroadcastReceiver = new DndBroadcastReceiver();

        // Construction already calls start, so the manager listens from the moment it exists.
        start();
    }

    public void start() {
        DndService.saveCurrentRingerMode(context);
        updateDndStatus(true);
    }

    public void stop() {
        updateDndStatus(false);
    }

    private void updateDndStatus(boolean dndEnabled) {
        if (dndEnabled) {
            LocalEventManager.register(context, dndBroadcastReceiver, LocalEvent.ACTION_TRIP_STARTED);
            LocalEventManager.register(context, dndBroadcastReceiver, LocalEvent.ACTION_TRIP_CONTINUING);
            LocalEventManager.register(context, dndBroadcastReceiver, LocalEvent.ACTION_TRIP_ENDED);
            LocalEventManager.register(context, dndBroadcastReceiver, LocalEvent.ACTION_IGNITION_OFF);
        } else {
            LocalEventManager.unregister(context, dndBroadcastReceiver);
        }
    }

    /**
     * Static, so the receiver holds no reference to the manager and works only with the context
     * handed to onReceive. Missing actions, and actions fromAction does not map, are ignored.
     */
    static class DndBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                LocalEvent event = LocalEvent.fromAction(intent.getAction());

                if (event != null) {
                    switch (event) {
                        case ACTION_TRIP_STARTED:
                        case ACTION_TRIP_CONTINUING:
                            context.startService(DndService.newTripStartedIntent(context));
                            break;
                        case ACTION_TRIP_ENDED:
                            context.startService(DndService.newTripStoppedIntent(context));
                            break;
                        case ACTION_IGNITION_OFF:
                            String vehicleId = LocalEvent.extractVehicleId(intent);
                            context.startService(DndService.newTripStoppedIntent(context, vehicleId));
                            break;
                    }
                }
            }
        }
    }
}
