/*
 * Lists the persisted connection states, each with a string key for storage, an active flag and
 * optional notification text. The two waiting states and the two failure states are active and are
 * stored while a connection is under way; IDLE and DONE are not. A title resource id of 0 means no
 * notification, so only WAITING_FOR_GPS and the two failure states can raise one.
 */
package io.moj.mobile.android.motion.service.connection.state;

import io.moj.mobile.android.motion.R;

public enum ConnectionState {
    IDLE("IDLE", false),
    WAITING_FOR_DEVICE("WAITING_FOR_DEVICE", true),
    WAITING_FOR_GPS("WAITING_FOR_GPS", true,
            R.string.add_car_notification_success_title,
            R.string.add_car_notification_success_content),
    FAILURE_STEP1("FAILURE_STEP1", true,
            R.string.onboarding_notification_failure_title,
            R.string.onboarding_notification_failure_content),
    FAILURE_STEP2("FAILURE_STEP2", true,
            R.string.onboarding_notification_failure_title,
            R.string.onboarding_notification_failure_content_gps),
    DONE("DONE", false);

    private final String key;
    private final boolean isActive;
    private final int notificationTitleResId;
    private final int notificationContentResId;

    ConnectionState(String key, boolean isActive) {
        // Zero resource ids mark a state that has no notification.
        this(key, isActive, 0, 0);
    }

    ConnectionState(String key, boolean isActive, int notificationTitleResId,
                    int notificationContentResId) {
        this.key = key;
        this.isActive = isActive;
        this.notificationTitleResId = notificationTitleResId;
        this.notificationContentResId = notificationContentResId;
    }

    public String getKey() {
        return key;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getNotificationTitleResId() {
        return notificationTitleResId;
    }

    public int getNotificationContentResId() {
        return notificationContentResId;
    }

    /**
     * Checks the title only; each constant has either both ids set or both 0.
     */
    public boolean hasNotification() {
        return notificationTitleResId != 0;
    }

    /**
     * A null or unknown key gives null, which fromState turns into a null state.
     */
    public static ConnectionState fromKey(String key) {
        if (key != null) {
            for (ConnectionState state : ConnectionState.values()) {
                if (state.getKey().equals(key)) return state;
            }
        }
        return null;
    }
}
