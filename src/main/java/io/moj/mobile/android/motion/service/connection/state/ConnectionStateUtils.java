/*
 * Schedules, detects and cancels the per-Mojio connection timeout alarm, which delivers a
 * TIMED_OUT event to ConnectionService through a PendingIntent. The request code comes from the
 * Mojio id alone, so the vehicle id does not affect it.
 */
package io.moj.mobile.android.motion.service.connection.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.service.connection.ConnectionEvent;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.util.TimeUtils;

class ConnectionStateUtils {
    private static final String TAG = ConnectionStateUtils.class.getSimpleName();

    static boolean hasTimeoutIntent(Context context, String mojioId, String vehicleId) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one
        // exists. This therefore reports whether one is live, not whether the alarm is still
        // scheduled.
        return getTimeoutIntent(context, mojioId, vehicleId, PendingIntent.FLAG_NO_CREATE) != null;
    }

    static void startAlarm(Context context, String deviceId, String vehicleId, boolean isTimeout) {
        startAlarm(context, deviceId, vehicleId, isTimeout, 0);
    }

    static void startAlarm(Context context, String deviceId, String vehicleId, boolean isTimeout, long extraTime) {
        long timeout = extraTime;
        // 0 means use the configured resource: true picks onboarding_connection_timeout_ms and
        // false the step-two timeout. Any other value is used as is, in milliseconds; for example,
        // 90000 is logged as 90.0 seconds.
        if (timeout == 0) {
            timeout = context.getResources().getInteger(isTimeout ? R.integer.onboarding_connection_timeout_ms : R.integer.onboarding_connection_step2_timeout_ms);
        }
        Log.d(TAG, "Connection timeout for device " + deviceId + " and vehicle " + vehicleId + " extended to " + ((float) timeout / 1000) + " seconds later from now.");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The alarm time is absolute, the current time plus the timeout, and RTC_WAKEUP wakes
            // the device. Setting an alarm again with an equal PendingIntent replaces the earlier
            // one.
            long timeoutAbsolute = TimeUtils.getCurrentLocalTime(context) + timeout;
            final PendingIntent piTimeout = getTimeoutIntent(context, deviceId, vehicleId);
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
            // versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeoutAbsolute, piTimeout);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeoutAbsolute, piTimeout);
            }
        }
    }

    static void cancelAlarm(Context context, String deviceId, String vehicleId) {
        Log.d(TAG, "Cancelling alarm for device " + deviceId + " and vehicle " + vehicleId);
        final PendingIntent piTimeout = getTimeoutIntent(context, deviceId, vehicleId);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(piTimeout);
        }
        // Cancelling the PendingIntent itself makes hasTimeoutIntent return false afterwards.
        piTimeout.cancel();
    }

    private static PendingIntent getTimeoutIntent(Context context, String mojioId, String vehicleId) {
        return getTimeoutIntent(context, mojioId, vehicleId, 0);
    }

    private static PendingIntent getTimeoutIntent(Context context, String mojioId, String vehicleId, int flags) {
        final Intent intentTimeout = ConnectionService.newIntent(context, ConnectionEvent.TIMED_OUT, mojioId, vehicleId);
        return PendingIntent.getService(context, buildTimeoutIntentRequestCode(mojioId), intentTimeout, flags);
    }

    private static int buildTimeoutIntentRequestCode(String mojioId) {
        // A null Mojio id maps to request code 0.
        return mojioId == null ? 0 : mojioId.hashCode();
    }
}
