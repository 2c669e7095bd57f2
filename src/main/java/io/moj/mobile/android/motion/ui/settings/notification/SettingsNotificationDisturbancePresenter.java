/*
 * Adds a disturbance sensitivity section, a bold header and a list of sensitivities, to the shared
 * notification setting presenter. The fragment pushes the stored threshold in through
 * setSensitivityThreshold, and user picks in the list go out through the listener. The section is
 * shown or hidden together with the setting's switch.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleSound;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ColorUtils;

public class SettingsNotificationDisturbancePresenter extends SettingsNotificationPresenter
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        SettingsNotificationSoundsAdapter.OnItemSelectedListener, SettingsNotificationDisturbanceSensitivityAdapter.OnItemSelectedListener {

    /**
     * Shown whenever no threshold is known, for example before any configuration has been stored.
     */
    private static final DeviceConfiguration.DisturbanceThreshold DEFAULT_SENSITIVITY = DeviceConfiguration.DisturbanceThreshold.MEDIUM;

    /**
     * Extends the general settings listener so one object receives both the base notification
     * changes and sensitivity picks.
     */
    public interface OnDisturbanceSettingsChangedListener extends OnSettingsChangedListener {

        void onDisturbanceSensitivitySelected(DeviceConfiguration.DisturbanceThreshold sensitivity);
    }

    private final TextView sensitivitySectionHeader;
    private RecyclerView sensitivityRecyclerView;

    private SettingsNotificationDisturbanceSensitivityAdapter thresholdAdapter;
    private OnDisturbanceSettingsChangedListener listener;

    SettingsNotificationDisturbancePresenter(View view, SettingNotification setting) {
        super(view, setting);

        sensitivitySectionHeader = view.findViewById(R.id.txt_notification_sound_disturbance_sensitivity_header);
        sensitivitySectionHeader.setTextColor(ColorUtils.resolveAttributeToColor(getContext(), R.attr.accentTwoColor));
        sensitivitySectionHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        sensitivityRecyclerView = view.findViewById(R.id.recycler_disturbance_sensitivity);
        sensitivityRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sensitivityRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        thresholdAdapter = new SettingsNotificationDisturbanceSensitivityAdapter();
        thresholdAdapter.setOnItemSelectedListener(this);
        sensitivityRecyclerView.setAdapter(thresholdAdapter);
    }

    @Override
    public void setSound(VehicleSound vehicleSound) {
        super.setSound(vehicleSound);
    }

    @Override
    protected void setSwitchEnabled(boolean enabled) {
        super.setSwitchEnabled(enabled);

        // The sensitivity controls only make sense while the notification is enabled, so they
        // follow the switch.
        sensitivitySectionHeader.setVisibility(enabled ? View.VISIBLE : View.GONE);

        sensitivityRecyclerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSensitivityItemSelected(DeviceConfiguration.DisturbanceThreshold sensitivity) {
        // Forwards without a null check, so the listener must be registered before the user can
        // pick; the fragment sets it right after constructing the presenter.
        listener.onDisturbanceSensitivitySelected(sensitivity);
    }

    void setSensitivityThreshold(DeviceConfiguration.DisturbanceThreshold disturbanceThreshold) {
        // Only updates the adapter's selection; it does not call the listener back, so the
        // fragment can reset the display without triggering another save.
        thresholdAdapter.setSelectedSensitivity(disturbanceThreshold == null ? DEFAULT_SENSITIVITY : disturbanceThreshold);
    }

    void setOnDisturbanceSettingsChangedListener(OnDisturbanceSettingsChangedListener listener) {
        // Registered with the base class for the shared callbacks and kept here with its narrower
        // type for sensitivity picks.
        super.setOnSettingsChangedListener(listener);

        this.listener = listener;
    }
}
