/*
 * Controls the fuel card: its stub is inflated the first time the card must be shown, and the card
 * is set GONE whenever the data it depends on is missing. The flavour decides which data counts:
 * with fuel percentage, the vehicle's fuel level; otherwise, the statistics' estimated fuel
 * volume. Both setters store their input, recompute visibility, and forward data to the gauge only
 * while the card is shown. Taps on the inflated card go to the registered listener together with
 * its index.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.view.View;
import android.view.ViewStub;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.ui.shared.CardItemContentPresenter;
import io.moj.mobile.android.motion.ui.shared.FuelGaugePresenter;
import io.moj.mobile.android.motion.util.SanityUtils;

public class CarStatusFuelPresenter implements View.OnClickListener {
    private ViewStub stub;
    private View root;

    private FuelGaugePresenter fuelGaugePresenter;

    private Vehicle vehicle;
    private VehicleStatistics statistics;

    private CardItemContentPresenter.OnClickListener listener;
    private int clickIndex;

    public CarStatusFuelPresenter(final ViewStub stub) {
        this.stub = stub;
    }

    public void setVehicle(final Vehicle vehicle) {
        this.vehicle = vehicle;

        // the card may be visible from statistics alone while no vehicle is known
        if (updateVisibility() && (vehicle != null)) {
            this.fuelGaugePresenter.setFuelLevel(vehicle.getFuelLevel());
        }
    }

    /**
     * A null value hides the card in the statistics flavour. In the percentage flavour visibility
     * ignores statistics, so they are forwarded whenever the vehicle has a fuel level.
     */
    public void setVehicleStatistics(final VehicleStatistics stats) {
        this.statistics = stats;

        if (updateVisibility()) {
            this.fuelGaugePresenter.setVehicleStatistics(stats);
        }
    }

    public void setOnClickListener(final CardItemContentPresenter.OnClickListener listener,
                                   final int index) {
        this.listener = listener;
        this.clickIndex = index;
    }

    @Override
    public void onClick(final View view) {
        if (this.listener != null) {
            this.listener.onClick(this.clickIndex);
        }
    }

    /**
     * Returns true exactly when the card is shown; setVisibility(true) has then inflated the card,
     * so the gauge presenter exists.
     */
    private boolean updateVisibility() {
        boolean result = true;
        if (App.getFlavourManager().isFuelPercentageAvailable()) {
            if ((this.vehicle == null) || SanityUtils.isMeasurementNull(this.vehicle.getFuelLevel())) {
                setVisibility(false);
                result = false;
            } else {
                setVisibility(true);
            }
        } else {
            if ((this.statistics == null) ||
                    SanityUtils.isMeasurementNull(this.statistics.getEstimatedFuelVolume())) {
                setVisibility(false);
                result = false;
            } else {
                setVisibility(true);
            }
        }
        return result;
    }

    private void setVisibility(final boolean visible) {
        // Hiding before the first inflation does nothing and leaves the stub uninflated. The root
        // and the gauge are created once and reused after that.
        if (visible && (this.root == null)) {
            this.root = this.stub.inflate();
            this.root.setOnClickListener(this);

            this.fuelGaugePresenter = new FuelGaugePresenter(this.root.findViewById(R.id.container_fuel));
        }

        if (this.root != null) {
            this.root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
