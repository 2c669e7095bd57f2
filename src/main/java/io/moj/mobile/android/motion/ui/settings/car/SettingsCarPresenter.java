/*
 * Binds one vehicle's details to the car settings screen. The constructor finds each row under
 * `root`, sets its title and hint text, and registers this presenter as the click and
 * checked-change listener. `setVehicle` then fills the rows and picks one of three device-status
 * layouts. Clicks and switch toggles go to the `OnClickListener` set through
 * `setOnSettingsChangedListener`, carrying the vehicle stored by the last `setVehicle` call. All
 * resources come from the context of `root`.
 */
package io.moj.mobile.android.motion.ui.settings.car;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwitchUtils;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

@SuppressWarnings("UnusedDeclaration")
class SettingsCarPresenter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Each callback receives the `Vehicle` stored by the last `setVehicle` call. That is null if
     * `setVehicle` was never called or was last given a null vehicle.
     */
    public interface OnClickListener {
        void onEditClicked(Vehicle vehicle);
        void onShowOnMapToggled(Vehicle vehicle, boolean showOnMap);
        void onLicensePlateClicked(Vehicle vehicle);
        void onVinClicked(Vehicle vehicle);
        void onOdometerClicked(Vehicle vehicle);
    }

    private static final String TAG = SettingsCarPresenter.class.getSimpleName();

    /**
     * Every string, color and resource lookup goes through this view's context, via `getContext`.
     */
    private View root;
    /**
     * Set from the `DecoratedVehicle` in `setVehicle` and reset to null when that argument or its
     * inner vehicle is null. It is the value passed to every listener callback.
     */
    private Vehicle vehicle;
    private UnitConversionManager unitManager;

    private View imeiContainer;
    private ImageView carColorImageView;
    private ImageView carModelImageView;
    private TextView carNicknameTextView;
    private SwitchCompat showOnMapSwitch;
    private View dateAddedContainer;
    private TextView dateAddedTextView;
    private TextView licensePlateTextView;
    private TextView imeiTextView;
    private TextView odometerTextView;
    private View odometerCheck;
    private TextView deviceStatusTextView;
    private TextView phoneNumberTextView;
    private View imeiDivider;
    private View dateAddedDivider;
    private View deviceStatusDivider;
    private View deviceStatusInfoView;
    private View phoneNumberContainer;
    private View vinContainer;
    private TextView vinTextView;
    private ImageView vinVerifiedImageView;

    /**
     * Assigned only by `setOnSettingsChangedListener`. `onCheckedChanged` returns early while it
     * is null.
     */
    private OnClickListener listener;

    @SuppressWarnings("ConstantConditions")
    SettingsCarPresenter(View root, UnitConversionManager unitManager) {
        this.root = root;
        this.unitManager = unitManager;

        imeiContainer = root.findViewById(R.id.container_imei);
        imeiContainer.setClickable(false);
        imeiContainer.findViewById(R.id.img_verified).setVisibility(View.VISIBLE);
        // `initSetting` also sets this presenter as the container's click listener. `onClick` has
        // no case for this container's id, so its clicks are ignored.
        imeiTextView = initSetting(imeiContainer, R.string.settings_car_imei, R.string.settings_car_imei_empty);
        imeiDivider = root.findViewById(R.id.divider_imei);
        carColorImageView = (ImageView) root.findViewById(R.id.view_circle_background);
        carModelImageView = (ImageView) root.findViewById(R.id.img_car_icon);
        carNicknameTextView = (TextView) root.findViewById(R.id.txt_car_name);
        carColorImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.pinkish_grey));

        View editView = root.findViewById(R.id.container_car_edit);
        editView.setOnClickListener(this);

        View appView = root.findViewById(R.id.container_app);
        ((TextView) appView.findViewById(R.id.txt_title)).setText(R.string.settings_car_header_app);

        View showOnMapView = root.findViewById(R.id.container_show_on_map);
        ((TextView) showOnMapView.findViewById(R.id.txt_title)).setText(R.string.settings_car_show_on_map);
        showOnMapView.setClickable(false);
        showOnMapSwitch = (SwitchCompat) showOnMapView.findViewById(R.id.switch_value);
        showOnMapSwitch.setOnCheckedChangeListener(this);
        // Keeps a reference to the switch on the row under `tag_switch`, so code holding only the
        // row can reach it.
        showOnMapView.setTag(R.id.tag_switch, showOnMapSwitch);

        View detailsView = root.findViewById(R.id.container_details);
        ((TextView) detailsView.findViewById(R.id.txt_title)).setText(R.string.settings_car_header_car_details);

        // Unlike the rows built by `initSetting`, the date-added row gets no click listener and no
        // hint. Its subtitle stays empty until `setVehicle` finds a creation date.
        dateAddedContainer = root.findViewById(R.id.container_date_added);
        ((TextView) dateAddedContainer.findViewById(R.id.txt_title)).setText(R.string.settings_car_date_added);
        dateAddedTextView = (TextView) dateAddedContainer.findViewById(R.id.txt_subtitle);
        dateAddedDivider = root.findViewById(R.id.divider_date_added);

        licensePlateTextView = initSetting(root.findViewById(R.id.container_license_plate),
                R.string.settings_car_license_plate, R.string.settings_car_license_plate_empty);

        View odometerContainer = root.findViewById(R.id.container_odometer);
        odometerTextView = initSetting(odometerContainer,
                R.string.settings_car_odometer, R.string.settings_car_odometer_empty);
        // This verified icon is shown by `setVehicle` only when the odometer was set by the user.
        odometerCheck = odometerContainer.findViewById(R.id.img_verified);

        View deviceStatusContainer = root.findViewById(R.id.container_device_status);
        ((TextView) deviceStatusContainer.findViewById(R.id.txt_title)).setText(R.string.settings_car_device_status_title);
        deviceStatusTextView = (TextView) deviceStatusContainer.findViewById(R.id.txt_subtitle);
        deviceStatusDivider = root.findViewById(R.id.divider_device_status);
        deviceStatusInfoView = root.findViewById(R.id.txt_device_status_info);

        phoneNumberContainer = root.findViewById(R.id.container_phone);
        phoneNumberTextView = initSetting(phoneNumberContainer,
                R.string.settings_car_phone_number_title, R.string.settings_car_phone_number_empty);

        vinContainer = root.findViewById(R.id.container_vin);
        vinTextView = initSetting(vinContainer, R.string.settings_car_vin, R.string.settings_car_vin_empty);
        vinVerifiedImageView = (ImageView) vinContainer.findViewById(R.id.img_verified);

        View deviceView = root.findViewById(R.id.container_device);
        ((TextView) deviceView.findViewById(R.id.txt_title)).setText(R.string.settings_car_device_title);
    }

    /**
     * With a null vehicle, only the stored vehicle is cleared and every view keeps its previous
     * content. `imei` and `phoneNumber` are displayed only when the vehicle has a Mojio id.
     */
    public void setVehicle(DecoratedVehicle vehicle, String imei, String phoneNumber) {
        if (vehicle == null || vehicle.getVehicle() == null) {
            this.vehicle = null;
        } else {
            int fadedColor = ContextCompat.getColor(getContext(), R.color.text_light);
            int mediumTextColor = ContextCompat.getColor(getContext(), R.color.text_medium);

            this.vehicle = vehicle.getVehicle();
            String nickname;
            // An empty or null name falls back to a name built from the vehicle's own data by
            // `VehicleUtils`.
            if (TextUtils.isEmpty(this.vehicle.getName())) {
                nickname = VehicleUtils.normalizeVehicleName(getContext(), this.vehicle);
            } else {
                nickname = this.vehicle.getName();
            }

            carNicknameTextView.setText(nickname);

            // Without a creation date, the row and its divider are hidden, so no stale date from
            // an earlier vehicle stays visible.
            if (this.vehicle.getCreatedOn() != null) {
                dateAddedContainer.setVisibility(View.VISIBLE);
                dateAddedDivider.setVisibility(View.VISIBLE);
                dateAddedTextView.setVisibility(View.VISIBLE);
                String dateAdded = TimeUtils.formatServerTimestampMedium(getContext(),
                        this.vehicle.getCreatedOn());

                dateAddedTextView.setText(dateAdded);
            } else {
                dateAddedContainer.setVisibility(View.GONE);
                dateAddedDivider.setVisibility(View.GONE);
            }

            String licensePlate;
            // An empty plate shows the same hint string used at construction, drawn in the faded
            // color so it reads as a placeholder.
            if (TextUtils.isEmpty(this.vehicle.getLicensePlate())) {
                licensePlate = getContext().getString(R.string.settings_car_license_plate_empty);
            } else {
                licensePlate = this.vehicle.getLicensePlate();
            }
            licensePlateTextView.setText(licensePlate);

            licensePlateTextView.setTextColor(TextUtils.isEmpty(this.vehicle.getLicensePlate()) ? fadedColor : mediumTextColor);

            Odometer odometer = this.vehicle.getOdometer();
            // If the odometer is null, the row keeps its earlier text (initially the hint) and the
            // check icon is left unchanged. Otherwise the converted distance is rounded to an int:
            // for example, 12345.6 in the current unit becomes 12346, shown with that unit's
            // label.
            if (!SanityUtils.isNull(odometer)) {
                int value = Math.round(unitManager.convert(odometer));
                String distanceLabel = getContext().getString(ContentUtils.getLabel(unitManager.getDistanceUnit()));
                odometerTextView.setText(getContext().getString(R.string.settings_car_odometer_format, value, distanceLabel));
                odometerCheck.setVisibility(VehicleUtils.hasOdometerBeenSetByUser(this.vehicle) ? View.VISIBLE : View.GONE);
            }

            // When no VIN was detected from the device, the row becomes clickable so
            // `onVinClicked` can fire and its verified icon is hidden. A detected VIN makes the
            // row non-clickable and shows the icon. The text shown is always `getVIN`, not the
            // detected value.
            boolean showVinContainer = TextUtils.isEmpty(this.vehicle.getDetectedVIN());
            vinContainer.setOnClickListener(showVinContainer ? this : null);
            vinContainer.setClickable(showVinContainer);
            String vin;
            if (TextUtils.isEmpty(this.vehicle.getVIN())) {
                vin = getContext().getString(R.string.settings_car_vin_empty);
            } else {
                vin = this.vehicle.getVIN();
            }

            vinTextView.setText(vin);
            vinTextView.setTextColor(TextUtils.isEmpty(this.vehicle.getVIN()) ? fadedColor : mediumTextColor);
            vinVerifiedImageView.setVisibility(showVinContainer ? View.GONE : View.VISIBLE);

            // The model supplies both the online and offline icon. Only the active branch below
            // uses the online icon.
            DecoratedVehicle.Model model = vehicle.getDecoration().getModel();

            VehicleState vehicleState = VehicleState.fromVehicle(getContext(), this.vehicle);

            // A number that fails to parse is logged and left null. The phone row is then hidden
            // exactly as if no number had been given.
            String formattedPhoneNumber = null;
            if (phoneNumber != null) {
                try {
                    formattedPhoneNumber = PhoneUtils.formatFriendly(phoneNumber, getContext().getResources().getConfiguration().locale);
                } catch (NumberParseException e) {
                    Log.e(TAG, "Invalid phone format", e);
                }
            }

            // There are three cases. A device is present and online: status is active and the
            // color and online icon are used. There is no Mojio id: status is unplugged and only
            // the info text is shown. A Mojio id is present but the state is offline: the same
            // rows as active are shown, with a grey tint and the offline icon.
            if (!VehicleUtils.isOfflineState(vehicleState) && this.vehicle.getMojioId() != null) {
                deviceStatusTextView.setText(R.string.settings_car_device_status_active);
                imeiTextView.setText(imei);
                imeiContainer.setVisibility(View.VISIBLE);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                deviceStatusDivider.setVisibility(View.VISIBLE);
                deviceStatusInfoView.setVisibility(View.GONE);
                if (formattedPhoneNumber != null) {
                    // The IMEI divider separates the IMEI row from the phone row, so it is shown
                    // only together with the phone row.
                    imeiDivider.setVisibility(View.VISIBLE);
                    phoneNumberContainer.setVisibility(View.VISIBLE);
                    phoneNumberTextView.setText(formattedPhoneNumber);
                } else {
                    imeiDivider.setVisibility(View.GONE);
                    phoneNumberContainer.setVisibility(View.GONE);
                }

                // `getColorId` yields a color resource id; the next line resolves it to the actual
                // color int used as the tint.
                int color = vehicle.getDecoration().getColor().getColorId(getContext());
                int colorResId = ContextCompat.getColor(getContext(), color);
                carColorImageView.setColorFilter(colorResId);
                carModelImageView.setImageResource(model.getOnlineIconId());
            } else if (this.vehicle.getMojioId() == null) {
                // Without a device, the IMEI, phone, dividers and IMEI text are not updated. They
                // are only hidden, and the info view explains the unplugged state instead.
                deviceStatusTextView.setText(R.string.settings_car_device_status_unplugged);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                imeiContainer.setVisibility(View.GONE);
                imeiDivider.setVisibility(View.GONE);
                deviceStatusDivider.setVisibility(View.GONE);
                deviceStatusInfoView.setVisibility(View.VISIBLE);
                phoneNumberContainer.setVisibility(View.GONE);
                carColorImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.pinkish_grey));
                carModelImageView.setImageResource(model.getOfflineIconId());
            } else {
                // Same row layout as the active case, but the tint stays pinkish grey and the
                // offline icon is used regardless of the decoration color.
                deviceStatusTextView.setText(R.string.vehicle_state_offline);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                imeiContainer.setVisibility(View.VISIBLE);
                imeiTextView.setText(imei);
                deviceStatusDivider.setVisibility(View.VISIBLE);
                deviceStatusInfoView.setVisibility(View.GONE);
                if (formattedPhoneNumber != null) {
                    imeiDivider.setVisibility(View.VISIBLE);
                    phoneNumberContainer.setVisibility(View.VISIBLE);
                    phoneNumberTextView.setText(formattedPhoneNumber);
                } else {
                    imeiDivider.setVisibility(View.GONE);
                    phoneNumberContainer.setVisibility(View.GONE);
                }
                carColorImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.pinkish_grey));
                carModelImageView.setImageResource(model.getOfflineIconId());
            }
        }
    }

    /**
     * Routes the switch update through `SwitchUtils`, handing it this presenter as the
     * checked-change listener.
     */
    void setShowOnMapStatus(boolean showOnMap) {
        SwitchUtils.setState(showOnMapSwitch, showOnMap, this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked container. The license plate and odometer rows get
        // this listener from `initSetting`. The VIN row gets it from `initSetting` and again in
        // `setVehicle` when no VIN was detected. The edit row gets it in the constructor. Other
        // ids fall through with no callback.
        switch (v.getId()) {
            case R.id.container_car_edit:
                listener.onEditClicked(vehicle);
                break;
            case R.id.container_license_plate:
                listener.onLicensePlateClicked(vehicle);
                break;
            case R.id.container_vin:
                listener.onVinClicked(vehicle);
                break;
            case R.id.container_odometer:
                listener.onOdometerClicked(vehicle);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes fired before the switch's first layout pass are dropped, so state set during
        // setup is not reported as a user toggle.
        if (!ViewCompat.isLaidOut(buttonView)) {
            return;
        }
        if (listener == null) {
            return;
        }
        // `switch_value` is the id of the show-on-map switch, the only switch this presenter
        // listens to.
        switch (buttonView.getId()) {
            case R.id.switch_value:
                listener.onShowOnMapToggled(vehicle, isChecked);
                break;
        }
    }

    public void setOnSettingsChangedListener(OnClickListener listener) {
        this.listener = listener;
    }

    private Context getContext() {
        return root.getContext();
    }

    /**
     * Binds the row's title, shows the hint in the subtitle and returns that subtitle so the
     * caller can later replace the hint. A hint of 0 hides the subtitle, but every caller here
     * passes a real string id.
     */
    private TextView initSetting(View container, @StringRes int title, @StringRes int hint) {
        container.setOnClickListener(this);
        ((TextView) container.findViewById(R.id.txt_title)).setText(title);
        TextView details = (TextView) container.findViewById(R.id.txt_subtitle);
        details.setText(hint);
        details.setVisibility(hint == 0 ? View.GONE : View.VISIBLE);
        return details;
    }
}
