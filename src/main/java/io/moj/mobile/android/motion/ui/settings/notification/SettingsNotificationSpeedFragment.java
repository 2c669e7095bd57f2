/*
 * Speed-limit variant of the notification settings screen: it adds a speed threshold row to the
 * shared layout and sends the user's changes to the REST client as vehicle activity settings
 * updates. SettingsNotificationSpeedPresenter reports toggles and taps on the threshold row. A
 * toggle is sent at once together with the current threshold. A tap opens a numeric edit dialog
 * whose result comes back through onActivityResult, is checked against zero and a per-unit
 * maximum, and is then sent alone. Requests go through the request helper with
 * UpdateSettingsCallback, and request code 2 adds speed-specific analytics.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.java.sdk.model.values.Speed;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SettingsUtils;

public class SettingsNotificationSpeedFragment extends SettingsNotificationFragment implements SettingsNotificationSpeedPresenter.OnSpeedSettingsChangedListener {
    /**
     * Shared by the edit dialog's target and the save callback. It differs from the 0 and 1 used
     * for toggle requests, so trackRequestAnalytics can single out threshold saves.
     */
    private static final int REQUEST_CODE_EDIT_SPEED = 2;
    private UnitConversionManager unitManager;

    public static SettingsNotificationSpeedFragment newInstance(@NonNull String vehicleId, SettingNotification setting) {
        SettingsNotificationSpeedFragment f = new SettingsNotificationSpeedFragment();
        f.setArguments(newArguments(vehicleId, setting));
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unit manager decides both the unit sent with each threshold and the unit labels
        // shown.
        unitManager = App.getUnitConversionManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_notification_detailed, container, false);

        // hide divider view
        root.findViewById(R.id.divider).setVisibility(View.GONE);

        // add item that will have speed limit value
        FrameLayout customContainer = (FrameLayout) root.findViewById(R.id.container_settings_custom_notification);
        customContainer.setVisibility(View.VISIBLE);
        // The text row is inflated into the custom container before the presenter is built,
        // because the presenter looks up its title and subtitle views inside that container.
        View customView = getLayoutInflater().inflate(R.layout.item_setting_text, null);
        customContainer.addView(customView);

        SettingsNotificationSpeedPresenter presenter = new SettingsNotificationSpeedPresenter(root, unitManager, setting);
        this.presenter = presenter;
        presenter.setOnSpeedSettingsChangedListener(this);

        return root;
    }

    @Override
    public void onToggle(final boolean isChecked, VehicleActivitySettings activitySettings) {
        trackEvent(isChecked ? setting.notificationOnEvent :
            setting.notificationOffEvent);

        // The threshold comes from the last settings the presenter received and is sent in the
        // user's current unit, so the stored threshold is restated along with the new enable flag.
        int speedValue = SettingsUtils.getSpeedActivityThreshold(getContext(), unitManager, activitySettings);

        Speed speed = new Speed();
        speed.setSpeedUnit(unitManager.getSpeedUnit());
        speed.setValue((float) speedValue);

        Settings settings = new Settings();
        settings.setEnableSpeedActivity(isChecked);
        settings.setSpeedThreshold(speed);

        Request<MessageResponse> request = new Request<>(App.getMojioClient().rest().updateVehicleActivitySettings(vehicleId, settings))
            .withCallback(new UpdateSettingsCallback(this, isChecked ? 0 : 1))
            .withMessage(getString(R.string.settings_notifications_progress_dialog_message));

        getRequestHelper().enqueue(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks the dialog text in order: empty text, then a value that rounds to 0, then one
        // above the per-unit maximum. Each of these sets an error on the edit dialog instead of
        // sending. Math.round on the parsed float turns "72.5" into 73 and "0.4" into 0, which is
        // rejected as zero. Text that is not a float goes to the NumberFormatException branch.
        if (requestCode == REQUEST_CODE_EDIT_SPEED) {
            if (resultCode == Activity.RESULT_OK) {
                trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_SPEED_TAP_SAVE);
                String result = data.getStringExtra("RESULT_TEXT");
                if (TextUtils.isEmpty(result)) {
                    getDialogHelper().setEditDialogError(R.string.settings_notifications_speed_error_non_number);
                } else {
                    try {
                        int speedValue = Math.round(Float.parseFloat(result));
                        if (speedValue == 0) {
                            getDialogHelper().setEditDialogError(R.string.settings_notifications_speed_error_zero_body);
                        } else {
                            // Only allow inputs up to the maximum vehicle speed for the current unit
                            SpeedUnit speedUnit = unitManager.getSpeedUnit();
                            // The limit comes from integer resources: the mph value when the unit
                            // is miles per hour, and the km/h value for any other unit.
                            int speedLimit = getResources().getInteger(speedUnit == SpeedUnit.MILES_PER_HOUR ? R.integer.max_vehicle_speed_mph : R.integer.max_vehicle_speed_kmh);

                            if (speedValue > speedLimit) {

                                String speedLimitString = getString(R.string.settings_notifications_speed_value_format, speedLimit, getString(ContentUtils.getLabel(speedUnit)));
                                getDialogHelper().setEditDialogError(getString(R.string.settings_notifications_speed_error_more_than_record_msg, speedLimitString));
                            } else {
                                // Only the threshold is sent here; the enable flag is not part of
                                // this update.
                                Settings settings = new Settings();
                                Speed speed = new Speed();
                                speed.setSpeedUnit(unitManager.getSpeedUnit());
                                speed.setValue((float) speedValue);
                                settings.setSpeedThreshold(speed);

                                Request<MessageResponse> request = new Request<>(App.getMojioClient().rest().updateVehicleActivitySettings(vehicleId, settings))
                                        .withCallback(new UpdateSettingsCallback(this, REQUEST_CODE_EDIT_SPEED))
                                        .withMessage(getString(R.string.settings_notifications_progress_dialog_message));
                                getRequestHelper().enqueue(request);
                            }
                        }
                    } catch (NumberFormatException e) {
                        getDialogHelper().setEditDialogError(R.string.settings_notifications_speed_error_non_number);
                    }
                }
            } else {
                // Any result other than OK is tracked as a cancel.
                trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_SPEED_TAP_CANCEL);
            }
        }
    }

    @Override
    protected void trackRequestAnalytics(int requestCode, boolean success) {
        // The parent's tracking runs first; this adds the threshold save success or failure events
        // for requests made with REQUEST_CODE_EDIT_SPEED.
        super.trackRequestAnalytics(requestCode, success);

        switch (requestCode) {
            case REQUEST_CODE_EDIT_SPEED:
                trackEvent(success ? Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_SAVE_SUCCESS : Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_SAVE_FAILURE);
                break;
        }
    }

    @Override
    public void onClick(VehicleActivitySettings settings) {
        // Prefills the dialog with the current threshold in the user's unit, and the title names
        // that unit.
        int speed = SettingsUtils.getSpeedActivityThreshold(getContext(), unitManager, settings);

        String unitLabel = getString(ContentUtils.getLabel(unitManager.getSpeedUnit()));
        String title = getString(R.string.settings_notifications_speed_format, unitLabel);
        trackEvent(Event.SETTINGS_NOTIFICATIONS_TAP_SPEED_TAP_SPEED);

        // Targeting this fragment with REQUEST_CODE_EDIT_SPEED routes the Save or Cancel result to
        // onActivityResult; TYPE_CLASS_NUMBER limits input to digits.
        new EditTextDialogFragment.Builder(getContext())
                .title(title)
                .text(String.valueOf(speed))
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .target(this, REQUEST_CODE_EDIT_SPEED)
                .show(getFragmentManager(), EditTextDialogFragment.TAG);
    }
}
