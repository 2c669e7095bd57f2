/*
 * Drives one notification-settings screen: a master on/off switch with an On/Off label, a list of
 * selectable sounds, and a subtitle row that is hidden when the setting has no subtitle. The
 * owning code pushes stored values in through setSettings and setSound. setSettings picks the
 * enable flag that matches the SettingNotification, and setSound picks the sound to mark. Both
 * only update views and do not report back. User actions flow the other way: switch changes reach
 * the listener as onToggle, and sound picks come in from SettingsNotificationSoundsAdapter and go
 * out as onCheckedChanged. Turning the switch off hides the sound header and list.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.SoundSetting;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwitchUtils;

/**
 * Acts as the switch's check listener, a click handler and the adapter's selection listener at
 * once. The constructor registers this instance, so a subclass that overrides these callbacks
 * receives the events itself.
 */
public class SettingsNotificationPresenter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SettingsNotificationSoundsAdapter.OnItemSelectedListener {
    private SwitchCompat masterSwitch;
    private TextView masterSwitchTextView;
    protected RecyclerView recyclerView;

    private TextView soundSectionHeader;
    /**
     * Receives user-driven changes only; while it is null, onClick does nothing and switch changes
     * are not reported.
     */
    protected OnSettingsChangedListener listener;
    protected View root;

    protected SettingsNotificationSoundsAdapter adapter;
    private SettingNotification setting;

    public SettingsNotificationPresenter(View root, SettingNotification setting) {
        this.root = root;

        View masterSwitchContainer = root.findViewById(R.id.container_master_switch);
        masterSwitch = (SwitchCompat) masterSwitchContainer.findViewById(R.id.switch_value);
        masterSwitch.setOnCheckedChangeListener(this);
        masterSwitchContainer.setTag(R.id.tag_switch, masterSwitch);
        // The row itself is set non-clickable, so touches are handled by the switch inside it; a
        // reference to the switch is kept on the row under tag_switch.
        masterSwitchContainer.setClickable(false);

        masterSwitchTextView = (TextView) masterSwitchContainer.findViewById(R.id.txt_title);

        soundSectionHeader = (TextView) root.findViewById(R.id.txt_notification_sound_section_header);
        soundSectionHeader.setTextColor(ColorUtils.resolveAttributeToColor(getContext(), R.attr.accentTwoColor));
        soundSectionHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        // The adapter is built from the constructor argument, since the setting field is assigned
        // only below; which sounds the adapter lists depends on this setting.
        adapter = new SettingsNotificationSoundsAdapter(setting);
        adapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);

        this.setting = setting;

        // A subTitleResId of 0 means no subtitle, because Android never uses 0 as a resource id;
        // the whole row is hidden rather than left empty.
        if (this.setting.subTitleResId == 0) {
            root.findViewById(R.id.subtitle_row).setVisibility(View.GONE);
        } else {
            ((TextView) root.findViewById(R.id.subtitle_label)).setText(setting.subTitleResId);
        }
    }

    /**
     * Maps this screen's SettingNotification to the matching enable flag and applies it through
     * setSwitchEnabled. Null settings count as disabled, so the switch shows Off and the sound
     * section is hidden. A setting with no case here leaves the views unchanged.
     */
    public void setSettings(VehicleActivitySettings vehicleActivitySettings) {
        switch (setting) {
            case CHECK_ENGINE:
                boolean checkEngineEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableCheckEngineActivity());
                setSwitchEnabled(checkEngineEnabled);
                break;
            case TRIP_COMPLETE:
                boolean tripCompleteEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableTripCompletedActivity());
                setSwitchEnabled(tripCompleteEnabled);
                break;
            case LOW_FUEL:
                boolean lowFuelEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableLowFuelActivity());
                setSwitchEnabled(lowFuelEnabled);
                break;
            case SPEED_LIMIT:
                boolean speedLimitEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableSpeedActivity());
                setSwitchEnabled(speedLimitEnabled);
                break;
            case DISTURBANCE:
                boolean disturbanceEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableDisturbanceActivity());
                setSwitchEnabled(disturbanceEnabled);
                break;
            case TOWING:
                boolean towEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableTowActivity());
                setSwitchEnabled(towEnabled);
                break;
            case DTC:
                boolean dtcEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableDtcActivity());
                setSwitchEnabled(dtcEnabled);
                break;
            case LOW_BATTERY:
                boolean lowBatteryEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableLowBatteryActivity());
                setSwitchEnabled(lowBatteryEnabled);
                break;
            case RECALLS:
                boolean recallEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableRecallActivity());
                setSwitchEnabled(recallEnabled);
                break;
            case SERVICE_BULLETINS:
                boolean serviceBulletinEnabled = vehicleActivitySettings != null && SanityUtils.isTrue(vehicleActivitySettings.getEnableServiceBulletinActivity());
                setSwitchEnabled(serviceBulletinEnabled);
        }
    }

    /**
     * The setting-specific SoundSetting is used only when it exists, has a sound, and has
     * useDefault explicitly false. Any null field or useDefault true falls back to
     * NotificationSound.DEFAULT; for example, a stored sound with useDefault null still shows
     * DEFAULT.
     */
    public void setSound(VehicleSound vehicleSound) {
        SoundSetting specificSound = null;
        if (vehicleSound != null && SettingsNotificationFragment.getSettingsSpecificSound(setting, vehicleSound) != null) {
            specificSound = SettingsNotificationFragment.getSettingsSpecificSound(setting, vehicleSound);
        }

        NotificationSound sound = vehicleSound != null
            && specificSound != null
            && specificSound.getSound() != null
            && specificSound.getUseDefault() != null
            && !specificSound.getUseDefault()
            ? specificSound.getSound()
            : NotificationSound.DEFAULT;

        // setSelectedSound only rebinds rows and does not call the selection listener, so loading
        // a stored value is not echoed back as a user change.
        adapter.setSelectedSound(sound);
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener l) {
        listener = l;
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        
        switch (v.getId()) {
            case R.id.container_master_switch:
                // Passes a tap on the switch row to the switch, whose change then reaches
                // onCheckedChanged.
                masterSwitch.performClick();
                break;
        }
    }

    // OnCheckedChangeLister
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ViewCompat.isLaidOut(buttonView) && listener != null) { // For some reason, onCheckChanged is called before it is attached to window and laid out
            listener.onToggle(isChecked);
        }
    }

    /**
     * Applies one on/off state to the whole section: the switch through SwitchUtils with this
     * presenter as listener, the On/Off label, and the visibility of the sound header and list.
     * Subclasses extend it to show or hide their own rows.
     */
    protected void setSwitchEnabled(boolean b) {
        SwitchUtils.setState(masterSwitch, b, this);
        masterSwitchTextView.setText(b ? R.string.alert_on : R.string.alert_off);
        soundSectionHeader.setVisibility(b ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    protected Context getContext() {
        return root.getContext();
    }

    /**
     * Passes the adapter's selection to the listener as onCheckedChanged, so a listener has to be
     * set before the user can pick a sound.
     */
    @Override
    public void onItemSelected(NotificationSound sound) {
        listener.onCheckedChanged(sound);
    }

    /**
     * Callbacks for user actions: onToggle carries the new switch state and onCheckedChanged the
     * newly picked sound.
     */
    public interface OnSettingsChangedListener {
        void onToggle(boolean isChecked);

        void onCheckedChanged(NotificationSound sound);
    }
}
