/*
 * Maps each in-app event to its own Intent action string, and builds or reads the Intents that
 * carry it. Senders wrap an event, optionally with a vehicle id extra, through
 * newLocalBroadcastIntent. Receivers turn the received action back into a constant with fromAction
 * and read the id with extractVehicleId.
 */
package io.moj.mobile.android.motion.event;

import android.content.Intent;
import android.support.annotation.NonNull;

public enum LocalEvent {
    SESSION_EXPIRED("io.moj.mobile.android.motion.bell.EVENT_SESSION_EXPIRED"),
    GCM_REGISTRATION_SUCCESS("io.moj.mobile.android.motion.bell.GCM_REGISTRATION_SUCCESS"),
    GCM_REGISTRATION_FAILURE("io.moj.mobile.android.motion.bell.GCM_REGISTRATION_FAILURE"),
    NETWORK_FAILURE("io.moj.mobile.android.motion.bell.NETWORK_FAILURE"),
    NETWORK_SUCCESS("io.moj.mobile.android.motion.bell.NETWORK_SUCCESS"),
    ACTION_TRIP_STARTED("io.moj.mobile.android.motion.bell.ACTION_TRIP_STARTED"),
    ACTION_TRIP_CONTINUING("io.moj.mobile.android.motion.bell.ACTION_TRIP_CONTINUING"),
    ACTION_TRIP_ENDED("io.moj.mobile.android.motion.bell.ACTION_TRIP_ENDED"),
    ACTION_IGNITION_ON("io.moj.mobile.android.motion.bell.ACTION_IGNITION_ON"),
    ACTION_IGNITION_OFF("io.moj.mobile.android.motion.bell.ACTION_IGNITION_OFF"),
    INTERNET_AVAILABLE("io.moj.mobile.android.motion.bell.INTERNET_AVAILABLE"),
    INTERNET_UNAVAILABLE("io.moj.mobile.android.motion.bell.INTERNET_UNAVAILABLE");

    /**
     * Extra key shared by the two-argument newLocalBroadcastIntent and extractVehicleId; both must
     * use it for the id to round-trip.
     */
    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";

    final String action;

    LocalEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    /**
     * Linear scan over values(). An action that matches no constant yields null, and a null
     * argument throws NullPointerException at equals.
     */
    public static LocalEvent fromAction(@NonNull String action) {
        for (LocalEvent localEvent : values()) {
            if (action.equals(localEvent.action)) {
                return localEvent;
            }
        }

        return null;
    }

    public static Intent newLocalBroadcastIntent(LocalEvent event) {
        return new Intent(event.getAction());
    }

    public static Intent newLocalBroadcastIntent(LocalEvent event, String vehicleId) {
        Intent intent = new Intent(event.getAction());
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        return intent;
    }

    /**
     * Returns null both for a null Intent and for one built without the extra, so callers can't
     * tell these cases apart.
     */
    public static String extractVehicleId(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_VEHICLE_ID) ? intent.getStringExtra(EXTRA_VEHICLE_ID) : null;
    }
}
