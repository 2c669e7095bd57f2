/*
 * Fills a fuel widget that has two alternative displays: a dashed gauge for fuel percentage and a
 * numeric volume readout. The flavour manager's isFuelPercentageAvailable flag chooses between
 * them. setFuelLevel acts only when the flag is true and setVehicleStatistics only when it is
 * false, each showing its own container and hiding the other. Calls with null or missing data
 * leave the views as they were. setVisibility and isVisible control the whole root.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.widget.DashedProgressBar;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

public class FuelGaugePresenter {

    private View root;
    private ImageView fuelImageView;
    private DashedProgressBar fuelProgressBar;
    private TextView emptyTextView;
    private TextView fullTextView;
    private View fuelGaugeContainer;
    private View fuelValueContainer;
    private TextView fuelValueTitleText;
    private TextView fuelValueSubTitleText;

    public FuelGaugePresenter(View root) {
        this.root = root;
        fuelImageView = (ImageView) root.findViewById(R.id.img_fuel);
        fuelProgressBar = (DashedProgressBar) root.findViewById(R.id.progress_fuel);
        emptyTextView = (TextView) root.findViewById(R.id.txt_fuel_empty);
        fullTextView = (TextView) root.findViewById(R.id.txt_fuel_full);
        fuelGaugeContainer = root.findViewById(R.id.container_fuel_gauge);
        fuelValueContainer = root.findViewById(R.id.container_fuel_value);
        fuelValueTitleText = (TextView) fuelValueContainer.findViewById(R.id.txt_value);
        fuelValueSubTitleText = (TextView) fuelValueContainer.findViewById(R.id.txt_label);


    }

    /**
     * Sets the fuel level and displays the UI based on the state
     */
    public void setFuelLevel(FuelLevel fuelLevel, VehicleState vehicleState) {
        // With a null fuel level, or when percentages are unavailable, nothing is changed.
        if (!SanityUtils.isNull(fuelLevel) && App.getFlavourManager().isFuelPercentageAvailable()) {
            // setting fuel level
            fuelGaugeContainer.setVisibility(View.VISIBLE);
            fuelValueContainer.setVisibility(View.GONE);

            // The level is rounded to the nearest integer; 47.6 becomes 48.
            fuelProgressBar.setProgress(Math.round(SanityUtils.getValue(fuelLevel).floatValue()));
            VehicleStatus status = VehicleStatus.fromFuelLevel(fuelLevel);

            int color;
            // An offline state overrides the fuel status colour with white_two and swaps in the
            // disconnected icon, so the colour shows fuel status only while online.
            if (VehicleUtils.isOfflineState(vehicleState)) {
                color = ContextCompat.getColor(getContext(), R.color.white_two);
            } else {
                color = status.getColor(getContext());
            }
            fuelImageView.setImageResource(VehicleUtils.isOfflineState(vehicleState) ? R.drawable.ic_gas_disconnected : R.drawable.ic_local_gas_station_black_24dp);
            fuelImageView.setColorFilter(color);
            fuelProgressBar.setFillColor(color);

            emptyTextView.setTextColor(color);
            // The "full" label takes the fill colour only when every dash is filled, otherwise the
            // empty colour; the "empty" label always takes the current colour.
            fullTextView.setTextColor(fuelProgressBar.getFilledDashCount() == fuelProgressBar.getDashCount() ?
                    fuelProgressBar.getFillColor() : fuelProgressBar.getEmptyColor());
        }
    }

    /**
     * Sets the fuel level and displays the UI based on the state with the default state set to {@link VehicleState#PARKED}
     */
    public void setFuelLevel(FuelLevel fuelLevel) {
        // Delegates with PARKED as the vehicle state.
        setFuelLevel(fuelLevel, VehicleState.PARKED);
    }

    public void setVehicleStatistics(VehicleStatistics vehicleStatistics) {
        // Acts only when statistics carry an estimated volume and percentages are unavailable, so
        // this mode and setFuelLevel's mode never both apply for one flag value.
        if (vehicleStatistics != null && !SanityUtils.isNull(vehicleStatistics.getEstimatedFuelVolume()) && !App.getFlavourManager().isFuelPercentageAvailable()) {
            fuelGaugeContainer.setVisibility(View.GONE);
            fuelValueContainer.setVisibility(View.VISIBLE);
            UnitConversionManager unitConversionManager = App.getUnitConversionManager();
            Volume volume = vehicleStatistics.getEstimatedFuelVolume();
            // The volume is converted to the user's unit before rounding, and the label below
            // shows that same unit.
            String fuelText = ContentUtils.roundForSignificance(unitConversionManager.convert(volume), 1, 0);

            // In volume mode the icon is always tinted blue, whatever the vehicle state, and its
            // image is not changed.
            @ColorInt int color = VehicleStatus.BLUE.getColor(getContext());
            fuelImageView.setColorFilter(color);
            fuelValueTitleText.setText(fuelText);
            fuelValueSubTitleText.setText(ContentUtils.getLabel(unitConversionManager.getVolumeUnit()));

        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden widget takes no layout space.
     */
    public void setVisibility(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }


    private Context getContext() {
        return root.getContext();
    }
}
