/*
 * Extends the notification settings presenter with a speed threshold row that shows the current
 * limit and unit. It remembers the last VehicleActivitySettings passed to setSettings, so toggles
 * and row taps can hand them to OnSpeedSettingsChangedListener. That listener receives the
 * two-argument onToggle and onClick instead of the base onToggle. The threshold row follows the
 * master switch and is shown only while it is on. The selected sound is read from the speed entry
 * of VehicleSound.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SettingsUtils;

public class SettingsNotificationSpeedPresenter extends SettingsNotificationPresenter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SettingsNotificationSoundsAdapter.OnItemSelectedListener {
    /**
     * Hides the base class's listener field. setOnSpeedSettingsChangedListener assigns both, so
     * the null check in the base onClick and these callbacks see the same object.
     */
    private OnSpeedSettingsChangedListener listener;
    /**
     * Null until setSettings runs; after that it is passed unchanged to the listener on each
     * toggle and row tap.
     */
    private VehicleActivitySettings vehicleActivitySettings;
    private UnitConversionManager unitManager;
    private TextView speedTextView;
    private TextView speedTitleTextView;
    private View speedContainer;

    SettingsNotificationSpeedPresenter(View root, UnitConversionManager unitManager, SettingNotification settingNotification) {
        super (root, settingNotification);
        this.unitManager = unitManager;

        // The container the fragment fills with the text row also serves as the tap target for
        // editing the threshold.
        speedContainer = root.findViewById(R.id.container_settings_custom_notification);
        speedContainer.setOnClickListener(this);

        speedTitleTextView = (TextView) speedContainer.findViewById(R.id.txt_title);
        speedTitleTextView.setVisibility(View.VISIBLE);

        speedTextView = (TextView) speedContainer.findViewById(R.id.txt_subtitle);
        speedTextView.setVisibility(View.VISIBLE);

        speedTitleTextView.setTextColor(ColorUtils.resolveAttributeToColor(getContext(), R.attr.bodyTextOneColor));
        speedTextView.setTextColor(ColorUtils.resolveAttributeToColor(getContext(), R.attr.accentOneColor));
    }

    protected void setOnSpeedSettingsChangedListener(OnSpeedSettingsChangedListener l) {
        super.setOnSettingsChangedListener(l);
        listener = l;
    }

    @Override
    public void setSettings(VehicleActivitySettings vehicleActivitySettings) {
        // Stored first so the settings are in place before the base class updates the switch.
        this.vehicleActivitySettings = vehicleActivitySettings;
        super.setSettings(vehicleActivitySettings);

        int speed = SettingsUtils.getSpeedActivityThreshold(getContext(), unitManager, vehicleActivitySettings);
        String measures = getContext().getString(ContentUtils.getLabel(unitManager.getSpeedUnit()));

        speedTitleTextView.setText(R.string.settings_notifications_speed_limit);
        // Shows the threshold followed by a space and the unit label.
        speedTextView.setText(String.format("%s %s", String.valueOf(speed), measures));
    }

    @Override
    public void setSound(VehicleSound vehicleSound) {
        // Same fallback rules as the base setSound, but this reads the speed entry of VehicleSound
        // directly instead of using the per-setting lookup.
        NotificationSound sound = vehicleSound != null
            && vehicleSound.getSpeed() != null
            && vehicleSound.getSpeed().getSound() != null
            && vehicleSound.getSpeed().getUseDefault() != null
            && !vehicleSound.getSpeed().getUseDefault()
            ? vehicleSound.getSpeed().getSound()
            : NotificationSound.DEFAULT;

        adapter.setSelectedSound(sound);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first and covers the switch row; the threshold row is handled
        // here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.container_settings_custom_notification:
                listener.onClick(vehicleActivitySettings);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Overrides the base callback, which the base constructor registered on the switch with
        // this instance, so toggles go to the two-argument onToggle with the stored settings.
        if (ViewCompat.isLaidOut(buttonView) && listener != null) { // For some reason, onCheckChanged is called before it is attached to window and laid out
            listener.onToggle(isChecked, vehicleActivitySettings);
        }
    }

    /**
     * Uses speedContainer, which is assigned only after the base constructor returns, so the base
     * constructor must not reach this method.
     */
    protected void setSwitchEnabled(boolean b) {
        super.setSwitchEnabled(b);
        speedContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a tap on the threshold row and a toggle that carries the last stored settings, which
     * the fragment uses to restate the threshold.
     */
    public interface OnSpeedSettingsChangedListener extends OnSettingsChangedListener {
        void onClick(VehicleActivitySettings activitySettings);

        void onToggle(boolean isChecked, VehicleActivitySettings activitySettings);
    }
}
