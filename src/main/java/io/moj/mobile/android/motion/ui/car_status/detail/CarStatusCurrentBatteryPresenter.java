/*
 * Shows the current battery card. The title and battery icon are set once at construction. After
 * that, setVehicle either hides the card or fills in its value, label and icon colour from the
 * vehicle's battery reading. The inherited root view carries the title and overall visibility, and
 * a CardItemContentPresenter owns the nested content container.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Battery;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.ui.shared.CardItemTitleIconPresenter;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

public class CarStatusCurrentBatteryPresenter extends CardItemTitleIconPresenter {

    private UnitConversionManager unitManager;
    private CardItemContentPresenter contentPresenter;

    public CarStatusCurrentBatteryPresenter(View root, UnitConversionManager unitManager) {
        this.root = root;
        this.unitManager = unitManager;

        // The content presenter is bound to the nested content container, so the value, label and
        // icon-colour updates in setVehicle go through it rather than through root.
        contentPresenter = new CardItemContentPresenter(root.findViewById(R.id.container_item_content));

        ((TextView) root.findViewById(R.id.txt_title)).setText(R.string.car_status_battery_current_title);
        contentPresenter.setIcon(R.drawable.ic_car_health_battery);
    }

    public void setVehicle(Vehicle vehicle) {
        // A null vehicle, or a battery value that SanityUtils treats as null, hides the whole
        // card. This check runs before the driving check, so a vehicle with no battery reading
        // shows no card even while driving.
        if (vehicle == null || SanityUtils.isNull(vehicle.getBattery())) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);

            VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);
            // While the vehicle state is DRIVING, the voltage is not shown; the card shows the
            // charging text with a blue icon instead.
            if (state == VehicleState.DRIVING) {
                contentPresenter.setIconColor(VehicleStatus.BLUE.getColor(getContext()));
                contentPresenter.setValue(R.string.car_status_battery_charging);
                contentPresenter.setLabel(R.string.car_status_battery_label_battery);
            } else {
                Battery battery = vehicle.getBattery();
                // Otherwise the icon colour comes from the status derived from the battery reading
                // itself.
                contentPresenter.setIconColor(VehicleStatus.fromBattery(battery).getColor(getContext()));

                String batteryValue = ContentUtils.roundForSignificance(unitManager.convert(battery), 4, 1);
                contentPresenter.setValue(batteryValue);
                contentPresenter.setLabel(R.string.car_status_battery_volts);
            }
        }
    }
}
