/*
 * Persists each Mojio's connection state in a private SharedPreferences file, under four keys
 * suffixed with the Mojio id: the state key, the vehicle id, the onboarding flag and the claimed
 * flag. Writing idle or null removes all four, so idle is never stored. Readers either map the
 * stored key to a ConnectionState, optionally filtered by vehicle, or rebuild a full state object
 * from all four values.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ConnectionStateStorage {
    private static final String PREF_FILE = "storage-connection";
    private static final String PREF_KEY_STATE = "PREF_KEY_STATE-";
    private static final String PREF_KEY_VEHICLE_ID = "PREF_KEY_VEHICLE_ID-";
    private static final String PREF_KEY_IS_ONBOARDING = "PREF_KEY_IS_ONBOARDING-";
    private static final String PREF_KEY_IS_CLAIMED = "PREF_KEY_IS_CLAIMED-";

    static void setState(Context context, String mojioId, BaseConnectionState state) {
        // Each value is written with its own edit and apply, so the four writes are separate
        // asynchronous commits.
        if (state == null || state.getKey() == ConnectionState.IDLE) {
            clearState(context, mojioId);
        } else {
            getPreferences(context).edit().putString(PREF_KEY_STATE + mojioId, state.getKey().getKey()).apply();
            getPreferences(context).edit().putString(PREF_KEY_VEHICLE_ID + mojioId, state.getVehicleId()).apply();
            getPreferences(context).edit().putBoolean(PREF_KEY_IS_ONBOARDING + mojioId, state.isOnboarding()).apply();
            getPreferences(context).edit().putBoolean(PREF_KEY_IS_CLAIMED + mojioId, state.isAlreadyClaimed()).apply();
        }
    }

    public static ConnectionState getState(Context context, String mojioId) {
        final String value = getPreferences(context).getString(PREF_KEY_STATE + mojioId, null);
        return ConnectionState.fromKey(value);
    }

    public static ConnectionState getState(Context context, String mojioId, String vehicleId) {
        final String value = getPreferences(context).getString(PREF_KEY_STATE + mojioId, null);
        final ConnectionState state = ConnectionState.fromKey(value);
        // A waiting-for-device state is returned whatever vehicleId is passed. Otherwise the
        // stored vehicle id must match: a stored FAILURE_STEP2 with vehicle A, queried for B,
        // gives null. TextUtils.equals treats two nulls as a match.
        final boolean nullCheckUuid = state == ConnectionState.WAITING_FOR_DEVICE;
        final String restoredUuid = getPreferences(context).getString(PREF_KEY_VEHICLE_ID + mojioId, null);
        if (nullCheckUuid || TextUtils.equals(vehicleId, restoredUuid)) {
            return state;
        }
        return null;
    }

    static BaseConnectionState getState(Context context, String mojioId, ConnectionState state) {
        final String vehicleId = getPreferences(context).getString(PREF_KEY_VEHICLE_ID + mojioId, null);
        // Missing flags default to true for both onboarding and already claimed.
        final boolean isOnboarding = getPreferences(context).getBoolean(PREF_KEY_IS_ONBOARDING + mojioId, true);
        final boolean isAlreadyClaimed = getPreferences(context).getBoolean(PREF_KEY_IS_CLAIMED + mojioId, true);
        return BaseConnectionState.fromState(context, state, mojioId, vehicleId, isOnboarding, isAlreadyClaimed);
    }

    private static void clearState(Context context, String mojioId) {
        getPreferences(context).edit().remove(PREF_KEY_STATE + mojioId).apply();
        getPreferences(context).edit().remove(PREF_KEY_VEHICLE_ID + mojioId).apply();
        getPreferences(context).edit().remove(PREF_KEY_IS_ONBOARDING + mojioId).apply();
        getPreferences(context).edit().remove(PREF_KEY_IS_CLAIMED + mojioId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
