/*
 * Fills a car-status card with the battery reading, or hides the card when there is nothing usable
 * to show. setVehicle picks one of three outcomes. The card is hidden when the vehicle or its
 * battery measurement is missing, or when the risk severity is UNKNOWN. While the vehicle state is
 * DRIVING, it shows a blue charging display. Otherwise it shows the converted voltage, coloured by
 * the battery's status.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.view.ViewStub;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.values.Battery;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

/**
 * Presenter for battery in vehicle status data.
 */
public class CarStatusBatteryPresenter extends CarStatusItemPresenter {
    public CarStatusBatteryPresenter(ViewStub stub) {
        super(stub);
    }

    public void setVehicle(Vehicle vehicle) {
        // The checks short-circuit, so the risk severity is read only after the measurement null
        // check has passed.
        if (vehicle == null || SanityUtils.isMeasurementNull(vehicle.getBattery()) ||
                vehicle.getBattery().getRiskSeverity() == RiskSeverity.UNKNOWN) {
            // hide battery
            setVisibility(false);
        } else {
            // show battery
            setVisibility(true);

            setTitle(R.string.car_status_battery_life_title);
            CardItemContentPresenter presenter = getContentPresenter();
            VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);

            presenter.setIcon(R.drawable.ic_car_health_battery);
            // While driving, the card shows fixed charging text instead of the measured value.
            if (state == VehicleState.DRIVING) {
                presenter.setIconColor(VehicleStatus.BLUE.getColor(getContext()));
                presenter.setValue(R.string.car_status_battery_charging);
                presenter.setLabel(R.string.car_status_battery_label_battery);
            } else {
                Battery battery = vehicle.getBattery();
                presenter.setIconColor(VehicleStatus.fromBattery(battery).getColor(getContext()));
                // The reading is converted by the unit conversion manager before rounding.
                presenter.setValue(ContentUtils.roundForSignificance(
                        App.getUnitConversionManager().convert(battery), 4, 1));
                presenter.setLabel(R.string.car_status_battery_volts);
            }
        }
    }
}
