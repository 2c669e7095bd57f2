/*
 * Sets up a notification-settings screen for one vehicle and relays what the user does on it. The
 * constructor goes through every SettingNotification entry once. For each one it shows or hides
 * the row, sets its title, and stores the row's switch and subtitle in two maps keyed by the
 * entry. Later calls fill in data: setSettings sets the switch states, and setSoundSettings shows
 * or hides the settings block and writes each row's subtitle. User actions go back through the
 * listener. Subtitles read the switches as they are at call time, so setSoundSettings run before
 * setSettings shows the older on/off state.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwitchUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsNotificationsListPresenter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = SettingsNotificationsListPresenter.class.getSimpleName();
    /**
     * Only rows whose layout includes a switch_value view get an entry, so looking up any other
     * setting returns null.
     */
    private final Map<SettingNotification, SwitchCompat> switchMap = new HashMap<>();
    /**
     * Filled the same way as switchMap, but only for rows that include a txt_subtitle view.
     */
    private final Map<SettingNotification, TextView> subtitleMap = new HashMap<>();
    /**
     * Stays null until setOnSettingChangedListener is called; until then both toggles and row taps
     * are dropped.
     */
    private OnSettingChangedListener listener;
    private View root;
    private TextView contextualSoundsTextView;
    /**
     * Starts hidden and is shown only when setContextualSwitchEnabled receives true.
     */
    private View settingsContainer;

    /**
     * root must contain every header, container and divider id looked up here; if one is missing,
     * findViewById returns null and dereferencing it throws a NullPointerException.
     */
    SettingsNotificationsListPresenter(final View root) {
        this.root = root;

        final int headerColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.accentTwoColor);
        final int subtitleColor = ColorUtils.resolveAttributeToColor(getContext(), R.attr.accentOneColor);

        settingsContainer = root.findViewById(R.id.container_notification_settings);
        // Hidden until sound settings arrive and contextual sounds turn out to be enabled.
        settingsContainer.setVisibility(View.GONE);

        // Configure Headers
        final TextView statusTextView = (TextView) root.findViewById(R.id.container_header_status).findViewById(R.id.txt_title);
        statusTextView.setText(R.string.settings_notifications_header_status);
        statusTextView.setTextColor(headerColor);
        statusTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        final TextView securityTextView = (TextView) root.findViewById(R.id.container_header_security).findViewById(R.id.txt_title);
        securityTextView.setText(R.string.settings_notifications_header_security);
        securityTextView.setTextColor(headerColor);
        securityTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        final TextView healthTextView = (TextView) root.findViewById(R.id.container_header_health).findViewById(R.id.txt_title);
        healthTextView.setText(R.string.settings_notifications_header_health);
        healthTextView.setTextColor(headerColor);
        healthTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        for (final SettingNotification setting : SettingNotification.values()) {
            final View container = root.findViewById(setting.containerId);

            // Show/hide containers as needed
            if ((setting.showOptionResId == 0) || getContext().getResources().getBoolean(setting.showOptionResId)) {
                container.setVisibility(View.VISIBLE);
                if (setting.dividerId != 0) {
                    root.findViewById(setting.dividerId).setVisibility(View.VISIBLE);
                }
            } else {
                container.setVisibility(View.GONE);
                if (setting.dividerId != 0) {
                    root.findViewById(setting.dividerId).setVisibility(View.GONE);
                }
            }

            final TextView title = (TextView) container.findViewById(R.id.txt_title);
            title.setText(setting.titleResId);

            container.setClickable(false);
            container.setOnClickListener(this); // Handle clicks when container row is tapped
            final SwitchCompat switchCompat = (SwitchCompat) container.findViewById(R.id.switch_value);
            if (switchCompat != null) {
                switchCompat.setOnCheckedChangeListener(this);
                // This tag is how onCheckedChanged maps a switch back to its enum entry.
                switchCompat.setTag(R.id.tag_setting, setting);
                container.setTag(R.id.tag_switch, switchCompat); // Tag the container so we can easily find the included switch
                switchMap.put(setting, switchCompat); // Hang on the switches for easy access later
                // A hidden switch stays in switchMap and still receives state from setSettings.
                // onClick then skips it, so tapping the row goes to that row's callback instead of
                // flipping the switch.
                if (setting.hideSwitch) {
                    switchCompat.setVisibility(View.GONE);
                }
            }

            final TextView subTitle = (TextView) container.findViewById(R.id.txt_subtitle);
            if (subTitle != null) {
                subTitle.setVisibility(View.VISIBLE);
                // Subtitles are tinted with the accent-one colour and tagged with their setting,
                // the same way the switches are.
                subTitle.setTextColor(subtitleColor);
                subTitle.setTag(R.id.tag_setting, setting);
                subtitleMap.put(setting, subTitle);
            }
        }

        contextualSoundsTextView = (TextView) root.findViewById(R.id.container_contextual_sounds).findViewById(R.id.txt_title);

        // These flavour checks run after the loop so they override any visibility the loop set.
        // The service-bulletins row hides no divider here.
        if (!App.getFlavourManager().isRecallEnabled()) {
            root.findViewById(R.id.container_recalls).setVisibility(View.GONE);
            root.findViewById(R.id.divider_recalls).setVisibility(View.GONE);
        }

        if (!App.getFlavourManager().isServiceBulletinsEnabled()) {
            root.findViewById(R.id.container_service_bulletins).setVisibility(View.GONE);
        }

        if (!App.getFlavourManager().isTowAlertEnabled()) {
            root.findViewById(R.id.container_towing).setVisibility(View.GONE);
            root.findViewById(R.id.divider_towing).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (ViewCompat.isLaidOut(buttonView) && listener != null) { // Only follow clicks if the button is laid out (loaded) already, otherwise its first state will send a callback
            final SettingNotification setting = (SettingNotification) buttonView.getTag(R.id.tag_setting);
            if (setting != null) {
                listener.onSettingToggled(setting, isChecked);
            } else {
                // A switch without a setting tag was not set up by the constructor; its change is
                // logged and not forwarded.
                Log.e(TAG, "Could not extract Setting from Switch tag");
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Row containers carry their switch under tag_switch. performClick on a visible switch
        // toggles it, which fires onCheckedChanged, so a row tap and a switch tap reach the
        // listener the same way.
        final SwitchCompat containedSwitch = (SwitchCompat) v.getTag(R.id.tag_switch);
        if (containedSwitch != null && containedSwitch.getVisibility() == View.VISIBLE) {
            // We're a container that encloses a Switch, flip it
            // TODO: we could not set the switch click listeners, and only do it all here
            containedSwitch.performClick();
        } else if (listener != null) {
            // Reached only for rows with no visible switch. Ids without a case below are ignored.
            switch (v.getId()) {
                case R.id.container_trip_complete:
                    listener.onTripCompleteClicked();
                    break;
                case R.id.container_low_fuel:
                    listener.onLowFuelClicked();
                    break;
                case R.id.container_speed_limit:
                    listener.onSpeedClicked();
                    break;
                case R.id.container_vehicle_disturbance:
                    listener.onDisturbanceClicked();
                    break;
                case R.id.container_towing:
                    listener.onTowClicked();
                    break;
                case R.id.container_engine_light:
                    listener.onCheckEngineClicked();
                    break;
                case R.id.container_low_battery:
                    listener.onLowBatteryClicked();
                    break;
                case R.id.container_dtc:
                    listener.onDtcClicked();
                    break;
                case R.id.container_recalls:
                    listener.onRecallsClicked();
                    break;
                case R.id.container_service_bulletins:
                    listener.onServiceBulletinsClicked();
                    break;
            }
        }
    }

    /**
     * Updates the contextual-sounds switch, its title text and the whole settings block together,
     * so all three follow the same flag.
     */
    void setContextualSwitchEnabled(final boolean isEnabled) {
        SwitchUtils.setState(switchMap.get(SettingNotification.CONTEXTUAL_SOUNDS), isEnabled, this);
        contextualSoundsTextView.setText(isEnabled ? R.string.notifications_enabled : R.string.notifications_disabled);

        settingsContainer.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * A null settings object turns every listed switch off; otherwise each flag goes through
     * SanityUtils.isTrue. CONTEXTUAL_SOUNDS is not touched here, since setContextualSwitchEnabled
     * sets it.
     */
    public void setSettings(final VehicleActivitySettings settings) {
        SwitchUtils.setState(switchMap.get(SettingNotification.TRIP_START), settings != null && SanityUtils.isTrue(settings.getEnableTripStartActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.TRIP_COMPLETE), settings != null && SanityUtils.isTrue(settings.getEnableTripCompletedActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.LOW_FUEL), settings != null && SanityUtils.isTrue(settings.getEnableLowFuelActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.SPEED_LIMIT), settings != null && SanityUtils.isTrue(settings.getEnableSpeedActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.DISTURBANCE), settings != null && SanityUtils.isTrue(settings.getEnableDisturbanceActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.TOWING), settings != null && SanityUtils.isTrue(settings.getEnableTowActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.CHECK_ENGINE), settings != null && SanityUtils.isTrue(settings.getEnableCheckEngineActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.DTC), settings != null && SanityUtils.isTrue(settings.getEnableDtcActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.LOW_BATTERY), settings != null && SanityUtils.isTrue(settings.getEnableLowBatteryActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.RECALLS), settings != null && SanityUtils.isTrue(settings.getEnableRecallActivity()), this);
        SwitchUtils.setState(switchMap.get(SettingNotification.SERVICE_BULLETINS), settings != null && SanityUtils.isTrue(settings.getEnableServiceBulletinActivity()), this);
    }

    /**
     * Writes either "off" or "on - <sound name>" into the row's subtitle, based on the switch's
     * current checked state. Both the setting's switch and its subtitle must be in the maps, or
     * this throws a NullPointerException. Example: if the switch is on and soundSetting has a
     * sound with useDefault false, the subtitle shows that sound's name. If useDefault is null or
     * true, it shows the DEFAULT sound's name instead.
     */
    private void setSubtitleText(final VehicleSound vehicleSound, final SoundSetting soundSetting, final SettingNotification setting) {
        final boolean isSwitchedOn = switchMap.get(setting).isChecked();
        if (isSwitchedOn) {
            NotificationSound selectedSound;
            // Use default if no vehicle sound
            if (vehicleSound == null || soundSetting == null || soundSetting.getSound() == null || soundSetting.getUseDefault() == null || soundSetting.getUseDefault()) {
                selectedSound = NotificationSound.DEFAULT;
            } else {
                selectedSound = soundSetting.getSound();
            }

            // Looks up the chosen sound in the enum and builds the text from the "on" string and
            // that sound's name resource.
            for (NotificationSound sound : NotificationSound.values()) {
                if (sound == selectedSound) {
                    subtitleMap.get(setting).setText(String.format("%s - %s", getContext().getString(R.string.on), getContext().getString(sound.getNameResId())));
                    break;
                }
            }
        } else {
            subtitleMap.get(setting).setText(R.string.off);
        }
    }

    /**
     * A null vehicleSound, or one whose isDisabled is null, counts as enabled, so the settings
     * block is shown. With a null vehicleSound, every row passes a null soundSetting and shows the
     * default sound while its switch is on. TRIP_START gets no subtitle here.
     */
    void setSoundSettings(final VehicleSound vehicleSound) {
        // VehicleSound
        setContextualSwitchEnabled(vehicleSound == null || vehicleSound.isDisabled() == null || !vehicleSound.isDisabled());
        // Settings
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getTripComplete(), SettingNotification.TRIP_COMPLETE);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getLowFuel(), SettingNotification.LOW_FUEL);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getSpeed(), SettingNotification.SPEED_LIMIT);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getDisturbance(), SettingNotification.DISTURBANCE);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getTowing(), SettingNotification.TOWING);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getCheckEngine(), SettingNotification.CHECK_ENGINE);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getLowBattery(), SettingNotification.LOW_BATTERY);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getDtc(), SettingNotification.DTC);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getRecalls(), SettingNotification.RECALLS);
        setSubtitleText(vehicleSound, vehicleSound == null ? null : vehicleSound.getServiceBulletins(), SettingNotification.SERVICE_BULLETINS);
    }

    /**
     * Replaces any earlier listener; events arriving before this call are lost.
     */
    void setOnSettingChangedListener(final OnSettingChangedListener listener) {
        this.listener = listener;
    }

    private Context getContext() {
        return root.getContext();
    }

    /**
     * Gets onSettingToggled for every switch flip, whether it came from the switch itself or from
     * a row tap. The per-row click methods are called only for rows whose switch is absent or
     * hidden.
     */
    interface OnSettingChangedListener {
        void onSettingToggled(SettingNotification setting, boolean isEnabled);

        void onTripCompleteClicked();

        void onLowFuelClicked();

        void onSpeedClicked();

        void onDisturbanceClicked();

        void onTowClicked();

        void onCheckEngineClicked();

        void onLowBatteryClicked();

        void onDtcClicked();

        void onRecallsClicked();

        void onServiceBulletinsClicked();
    }
}
