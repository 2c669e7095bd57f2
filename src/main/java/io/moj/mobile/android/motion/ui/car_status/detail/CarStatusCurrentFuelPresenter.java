/*
 * Builds the current-fuel card from two inputs that may arrive separately: a Vehicle and its
 * VehicleStatistics. Each setter stores its input and calls invalidate, which recomputes the
 * gauge, the metric grid and the card's own visibility from both stored fields, so callers may set
 * them in any order. A flavour flag decides whether the gauge draws the vehicle's fuel level or is
 * fed the statistics. The card is hidden when neither the gauge nor the grid is visible.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.ui.shared.FuelGaugePresenter;
import io.moj.mobile.android.motion.ui.shared.MetricGridAdapter;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.util.ArrayList;
import java.util.List;

public class CarStatusCurrentFuelPresenter {

    private View root;

    private Vehicle vehicle;
    private VehicleStatistics stats;

    private UnitConversionManager unitManager;

    private FuelGaugePresenter fuelGaugePresenter;

    private GridView fuelStatsGridView;
    private MetricGridAdapter currentFuelGridAdapter;

    public CarStatusCurrentFuelPresenter(View root, UnitConversionManager unitManager) {
        this.root = root;
        this.unitManager = unitManager;

        ((TextView) root.findViewById(R.id.txt_title)).setText(R.string.car_status_fuel_details_current_fuel_title);

        TextView subtitle = (TextView) root.findViewById(R.id.txt_subtitle);
        subtitle.setText(R.string.car_status_fuel_details_current_fuel_subtitle);
        subtitle.setVisibility(View.VISIBLE);

        fuelGaugePresenter = new FuelGaugePresenter(root.findViewById(R.id.container_fuel));

        fuelStatsGridView = (GridView) root.findViewById(R.id.grid_fuel_stats);
        currentFuelGridAdapter = new MetricGridAdapter(getContext());
        fuelStatsGridView.setAdapter(currentFuelGridAdapter);

        // Running invalidate with both inputs null hides the gauge before any data has arrived.
        setVehicle(null);
        setVehicleStatistics(null);
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        invalidate();
    }

    public void setVehicleStatistics(VehicleStatistics stats) {
        this.stats = stats;
        invalidate();
    }

    private void invalidate() {
        // With fuel percentage available, the gauge reads the vehicle's fuel level. Otherwise it
        // is fed the whole statistics object and is hidden when the estimated fuel volume is
        // missing.
        if (App.getFlavourManager().isFuelPercentageAvailable()) {
            if (vehicle == null || SanityUtils.isNull(vehicle.getFuelLevel())) {
                fuelGaugePresenter.setVisibility(false);
            } else {
                fuelGaugePresenter.setVisibility(true);
                fuelGaugePresenter.setFuelLevel(vehicle.getFuelLevel());
            }
        } else {
            if (stats == null || SanityUtils.isNull(stats.getEstimatedFuelVolume())) {
                fuelGaugePresenter.setVisibility(false);
            } else {
                fuelGaugePresenter.setVisibility(true);
                fuelGaugePresenter.setVehicleStatistics(stats);
            }
        }

        // The grid is only rebuilt when statistics are present; a null stats leaves the adapter's
        // current metrics in place.
        if (stats != null) {
            String volumeUnit = getContext().getString(ContentUtils.getLabel(unitManager.getVolumeUnit()));
            String distanceUnit = getContext().getString(ContentUtils.getLabel(unitManager.getDistanceUnit()));

            // This local list shadows the stats field, which is why the field is read as
            // this.stats below. Capacity 4 matches the at most four metrics added, in the order:
            // remaining fuel, total range, current range, last fill date.
            List<MetricGridAdapter.Metric> stats = new ArrayList<>(4);
            if (App.getFlavourManager().isFuelPercentageAvailable()) {
                Volume fuelRemaining = this.stats.getEstimatedFuelVolume();
                // Remaining fuel is listed only under the fuel-percentage flavour; in the other
                // flavour the gauge is driven by the statistics instead.
                if (!SanityUtils.isNull(fuelRemaining)) {
                    String currentFuel = ContentUtils.roundForSignificance(unitManager.convert(fuelRemaining), 1, 1);
                    String currentFuelLabel = getContext().getString(R.string.car_status_fuel_details_current_fuel_remaining_format, volumeUnit);
                    stats.add(new MetricGridAdapter.Metric(currentFuelLabel, currentFuel));
                }
            }

            Distance rangeTotal = this.stats.getTotalRange();
            // Both range metrics need the fuel-efficiency flavour and a non-null value. Each is
            // converted through the unit manager and labelled with the current distance unit's
            // name.
            if (App.getFlavourManager().isFuelEfficiencyAvailable() && !SanityUtils.isNull(rangeTotal)) {
                String currentTotalRange = ContentUtils.roundForSignificance(unitManager.convert(rangeTotal), 2, 1);
                String currentTotalRangeLabel = getContext().getString(R.string.car_status_fuel_details_current_fuel_range_total_format, distanceUnit);
                stats.add(new MetricGridAdapter.Metric(currentTotalRangeLabel, currentTotalRange));
            }

            Distance rangeCurrent = this.stats.getCurrentRange();
            if (App.getFlavourManager().isFuelEfficiencyAvailable() && !SanityUtils.isNull(rangeCurrent)) {
                String currentRange = ContentUtils.roundForSignificance(unitManager.convert(rangeCurrent), 2, 1);
                String currentRangeLabel = getContext().getString(R.string.car_status_fuel_details_current_fuel_range_current_format, distanceUnit);
                stats.add(new MetricGridAdapter.Metric(currentRangeLabel, currentRange));
            }

            Long lastFillDate = this.stats.getLastFillUpDate();
            // The fill date is a nullable Long, so it is checked with a plain null test rather
            // than SanityUtils.
            if (lastFillDate != null) {
                String fillDateLabel = getContext().getString(R.string.car_status_fuel_details_current_fuel_fill_date);
                stats.add(new MetricGridAdapter.Metric(fillDateLabel, ContentUtils.formatDetailDate(getContext(), lastFillDate)));
            }

            currentFuelGridAdapter.setMetrics(stats);
        }

        // Grid visibility must be set before the root check below, which reads it back.
        fuelStatsGridView.setVisibility(currentFuelGridAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        root.setVisibility(fuelGaugePresenter.isVisible() || fuelStatsGridView.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
    }

    private Context getContext() {
        return root.getContext();
    }
}
