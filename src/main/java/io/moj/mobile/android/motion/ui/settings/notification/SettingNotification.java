/*
 * Each of the twelve constants binds one row's view ids, its visibility flag, title, whether it
 * opens a detail screen, the screen it belongs to and six analytics events. The constructor copies
 * its arguments into public final fields that the settings UI reads directly. subTitleResId is
 * fixed by its initializer rather than the constructor, so it is 0 for every constant.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;

/**
 * One row of the notification settings list. Rows with hideSwitch open a detail screen (screen,
 * titleResId, subTitleResId) instead of toggling in place. A showOptionResId of 0 means the row is
 * always shown, otherwise that boolean resource decides; a dividerId of 0 means no divider. The
 * events are tracked on toggle and on the server's answer; 0 resource ids and null events mean none.
 */
public enum SettingNotification {
    /**
     * The only row whose four server-answer events are all null, so only taps are tracked. Its
     * screen is the list itself.
     */
    CONTEXTUAL_SOUNDS(R.id.container_contextual_sounds, 0, 0, R.string.notifications_enabled, false,
            Screen.SETTINGS_NOTIFICATIONS_LIST,
            Event.SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_ON, Event.SETTINGS_NOTIFICATIONS_TAP_CONTEXTUAL_SOUNDS_OFF,
            null, null, null, null),
    /**
     * Along with CONTEXTUAL_SOUNDS, one of only two rows with hideSwitch false. It toggles in
     * place and belongs to the list screen.
     */
    TRIP_START(R.id.container_trip_start, 0, 0, R.string.notification_list_name_trip_started, false,
            Screen.SETTINGS_NOTIFICATIONS_LIST,
            Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_START_ON, Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_START_OFF,
            Event.SETTINGS_NOTIFICATIONS_TRIP_START_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TRIP_START_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_TRIP_START_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TRIP_START_OFF_FAILURE),
    /**
     * Its tap and answer events use the TRIP_END names.
     */
    TRIP_COMPLETE(R.id.container_trip_complete, 0, 0, R.string.notification_list_name_trip_completed, true,
            Screen.SETTINGS_NOTIFICATIONS_TRIP_COMPLETE,
            Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_END_ON, Event.SETTINGS_NOTIFICATIONS_TAP_TRIP_END_OFF,
            Event.SETTINGS_NOTIFICATIONS_TRIP_END_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TRIP_END_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_TRIP_END_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TRIP_END_OFF_FAILURE),
    LOW_FUEL(R.id.container_low_fuel, 0, 0, R.string.settings_notifications_low_fuel, true,
            Screen.SETTINGS_NOTIFICATIONS_LOW_FUEL,
            Event.SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL_ON, Event.SETTINGS_NOTIFICATIONS_TAP_LOW_FUEL_OFF,
            Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_LOW_FUEL_OFF_FAILURE),
    /**
     * All six of its events, including the server answers, carry TAP_SPEED in their names.
     */
    SPEED_LIMIT(R.id.container_speed_limit, 0, 0, R.string.settings_notifications_speed_limit, true,
            Screen.SETTINGS_NOTIFICATIONS_SPEED,
            Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_ON, Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_OFF,
            Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_OFF_FAILURE),
    DISTURBANCE(R.id.container_vehicle_disturbance, 0, 0, R.string.notification_list_name_disturbance, true,
            Screen.SETTINGS_NOTIFICATIONS_DISTURBANCE,
            Event.SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_ON, Event.SETTINGS_NOTIFICATIONS_TAP_DISTURBANCE_OFF,
            Event.SETTINGS_NOTIFICATIONS_DISTURBANCE_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_DISTURBANCE_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_DISTURBANCE_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_DISTURBANCE_OFF_FAILURE),
    /**
     * One of two rows with a divider, shown only when tow_alert_enabled is true.
     */
    TOWING(R.id.container_towing, R.id.divider_towing, R.bool.tow_alert_enabled, R.string.detail_tow_alert_title, true,
            Screen.SETTINGS_NOTIFICATIONS_TOWING,
            Event.SETTINGS_NOTIFICATIONS_TAP_TOW_ON, Event.SETTINGS_NOTIFICATIONS_TAP_TOW_OFF,
            Event.SETTINGS_NOTIFICATIONS_TOW_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TOW_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_TOW_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_TOW_OFF_FAILURE),
    /**
     * Gated by mil_enabled, with no divider.
     */
    CHECK_ENGINE(R.id.container_engine_light, 0, R.bool.mil_enabled, R.string.detail_engine_light_title, true,
            Screen.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT,
            Event.SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT_ON, Event.SETTINGS_NOTIFICATIONS_TAP_ENGINE_LIGHT_OFF,
            Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_ENGINE_LIGHT_OFF_FAILURE),
    LOW_BATTERY(R.id.container_low_battery, 0, 0, R.string.detail_low_battery_title, true,
            Screen.SETTINGS_NOTIFICATIONS_LOW_BATTERY,
            Event.SETTINGS_NOTIFICATIONS_TAP_BATTERY_ON, Event.SETTINGS_NOTIFICATIONS_TAP_BATTERY_OFF,
            Event.SETTINGS_NOTIFICATIONS_BATTERY_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_BATTERY_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_BATTERY_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_BATTERY_OFF_FAILURE),
    DTC(R.id.container_dtc, 0, 0, R.string.detail_service_dtc_title, true,
            Screen.SETTINGS_NOTIFICATIONS_DTC,
            Event.SETTINGS_NOTIFICATIONS_TAP_DTC_ON, Event.SETTINGS_NOTIFICATIONS_TAP_DTC_OFF,
            Event.SETTINGS_NOTIFICATIONS_DTC_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_DTC_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_DTC_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_DTC_OFF_FAILURE),
    /**
     * The second row with a divider, gated by recall_enabled.
     */
    RECALLS(R.id.container_recalls, R.id.divider_recalls, R.bool.recall_enabled, R.string.recalls, true,
            Screen.SETTINGS_NOTIFICATIONS_RECALLS,
            Event.SETTINGS_NOTIFICATIONS_TAP_RECALLS_ON, Event.SETTINGS_NOTIFICATIONS_TAP_RECALLS_OFF,
            Event.SETTINGS_NOTIFICATIONS_RECALLS_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_RECALLS_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_RECALLS_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_RECALLS_OFF_FAILURE),
    /**
     * The last of four rows gated by a boolean resource. The others are TOWING, CHECK_ENGINE and
     * RECALLS.
     */
    SERVICE_BULLETINS(R.id.container_service_bulletins, 0, R.bool.service_bulletins_enabled, R.string.service_bulletins, true,
            Screen.SETTINGS_NOTIFICATIONS_SERVICE_BULLETINS,
            Event.SETTINGS_NOTIFICATIONS_TAP_BULLETINS_ON, Event.SETTINGS_NOTIFICATIONS_TAP_BULLETINS_OFF,
            Event.SETTINGS_NOTIFICATIONS_BULLETINS_ON_SUCCESS, Event.SETTINGS_NOTIFICATIONS_BULLETINS_ON_FAILURE,
            Event.SETTINGS_NOTIFICATIONS_BULLETINS_OFF_SUCCESS, Event.SETTINGS_NOTIFICATIONS_BULLETINS_OFF_FAILURE);

    /**
     * The view id of the row's container, one distinct id per constant.
     */
    public final int containerId;
    public final int dividerId;
    /**
     * A bool resource id, with 0 meaning shown unconditionally. Only TOWING, CHECK_ENGINE, RECALLS
     * and SERVICE_BULLETINS set one.
     */
    public final int showOptionResId;
    public final int titleResId;
    /**
     * No setting has a subtitle on its detail screen, so the subtitle row is always hidden.
     */
    public final int subTitleResId = 0;
    /**
     * True for all rows except CONTEXTUAL_SOUNDS and TRIP_START.
     */
    public final boolean hideSwitch;
    public final Screen screen;
    /**
     * Tap events are non-null for every constant. The four answer events are null only for
     * CONTEXTUAL_SOUNDS.
     */
    public final Event notificationOnEvent;
    public final Event notificationOffEvent;
    public final Event notificationOnSuccessEvent;
    public final Event notificationOnFailureEvent;
    public final Event notificationOffSuccessEvent;
    public final Event notificationOffFailureEvent;

    /**
     * The arguments are stored unchanged with no checks, so null events and 0 ids pass straight to
     * the fields.
     */
    SettingNotification(int containerId, int dividerId, int showOptionResId, int titleResId, boolean hideSwitch,
                        Screen screen, Event notificationOnEvent, Event notificationOffEvent,
                        Event notificationOnSuccessEvent, Event notificationOnFailureEvent,
                        Event notificationOffSuccessEvent, Event notificationOffFailureEvent) {
        this.containerId = containerId;
        this.dividerId = dividerId;
        this.showOptionResId = showOptionResId;
        this.titleResId = titleResId;
        this.hideSwitch = hideSwitch;
        this.screen = screen;
        this.notificationOnEvent = notificationOnEvent;
        this.notificationOffEvent = notificationOffEvent;
        this.notificationOnSuccessEvent = notificationOnSuccessEvent;
        this.notificationOnFailureEvent = notificationOnFailureEvent;
        this.notificationOffSuccessEvent = notificationOffSuccessEvent;
        this.notificationOffFailureEvent = notificationOffFailureEvent;
    }
}
