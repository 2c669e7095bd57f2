/*
 * Fills a trip-statistics card from a single Trip. The constructor caches each stat's container
 * and text views, hands the duration and fuel-efficiency views to their own presenters, and then
 * hides the card until setTrip supplies data. setTrip shows the card and runs one update per stat.
 * Each update hides its own container when its value is absent or zero, so any mix of stats can
 * appear. Distance and speeds are converted through the UnitConversionManager and labelled with
 * its current unit, so a unit change only shows after the next setTrip call.
 */
package io.moj.mobile.android.motion.ui.trip.detail.presenter;

import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.Rpm;
import io.moj.java.sdk.model.values.Speed;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.ui.trip.TripDurationPresenter;
import io.moj.mobile.android.motion.ui.trip.TripFuelEfficiencyPresenter;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.TripUtils;

public class DrivingStatsCardPresenter {

    private View root;

    private View distanceContainer;

    private TripDurationPresenter durationPresenter;

    private View durationContainer;

    private TextView distanceTextView;

    private TextView distanceUnitTextView;

    private TextView maxSpeedTextView;

    private TextView maxSpeedUnitTextView;

    private View maxSpeedContainer;

    private TextView averageRpmTextView;

    private View averageRpmContainer;

    private View fuelEfficiencyContainer;

    private TripFuelEfficiencyPresenter fuelEfficiencyPresenter;

    private TextView averageSpeedTextView;

    private TextView averageSpeedUnitTextView;

    private View averageSpeedContainer;

    private UnitConversionManager unitManager;

    /**
     * Every container and child id must exist in the layout, because each lookup is cast and
     * dereferenced without a check. The closing setTrip(null) leaves the card hidden until a trip
     * arrives.
     */
    public DrivingStatsCardPresenter(View root, UnitConversionManager unitManager) {
        this.root = root;
        this.unitManager = unitManager;

        distanceContainer = root.findViewById(R.id.container_distance);
        distanceTextView = (TextView) distanceContainer.findViewById(R.id.txt_distance);
        distanceUnitTextView = (TextView) distanceContainer.findViewById(R.id.txt_distance_unit);

        durationContainer = root.findViewById(R.id.container_duration);
        TextView durationTextView = (TextView) durationContainer.findViewById(R.id.txt_duration);
        TextView durationUnitTextView = (TextView) durationContainer.findViewById(R.id.txt_duration_unit);
        durationPresenter = new TripDurationPresenter(durationTextView, durationUnitTextView);

        maxSpeedContainer = root.findViewById(R.id.container_max_speed);
        maxSpeedTextView = (TextView) maxSpeedContainer.findViewById(R.id.txt_max_speed);
        maxSpeedUnitTextView = (TextView) maxSpeedContainer.findViewById(R.id.txt_max_speed_unit);

        averageSpeedContainer = root.findViewById(R.id.container_avg_speed);
        averageSpeedTextView = (TextView) averageSpeedContainer.findViewById(R.id.txt_avg_speed);
        averageSpeedUnitTextView = (TextView) averageSpeedContainer.findViewById(R.id.txt_avg_speed_unit);

        averageRpmContainer = root.findViewById(R.id.container_max_rpm);
        averageRpmTextView = (TextView) averageRpmContainer.findViewById(R.id.txt_max_rpm);

        fuelEfficiencyContainer = root.findViewById(R.id.container_fuel_efficiency);
        TextView fuelEfficiencyTextView = (TextView) fuelEfficiencyContainer.findViewById(R.id.txt_fuel_efficiency);
        TextView fuelEfficiencyUnitTextView = (TextView) fuelEfficiencyContainer.findViewById(R.id.txt_fuel_efficiency_unit);
        fuelEfficiencyPresenter = new TripFuelEfficiencyPresenter(fuelEfficiencyTextView, fuelEfficiencyUnitTextView);

        setTrip(null);
    }

    /**
     * Null hides the whole card and leaves the per-stat views untouched. A non-null trip shows the
     * card and refreshes every stat: each update either writes a new value or hides its row, so
     * nothing from an earlier trip stays visible.
     */
    public void setTrip(Trip trip) {
        if (trip == null)
            root.setVisibility(View.GONE);
        else {
            root.setVisibility(View.VISIBLE);

            updateDistance(trip);
            updateDuration(trip);
            updateMaxSpeed(trip);
            updateAverageSpeed(trip);
            updateFuelEfficiency(trip);
            updateMaxRPM(trip);
        }
    }

    private void updateDistance(Trip trip) {
        float distance = TripUtils.getDistance(trip, unitManager);

        // An exact zero from TripUtils.getDistance hides the row instead of displaying 0.
        if (distance == 0)
            distanceContainer.setVisibility(View.GONE);
        else {
            distanceContainer.setVisibility(View.VISIBLE);
            // The value goes to ContentUtils.roundForSignificance with 3, so the displayed
            // precision is decided there, not here.
            distanceTextView.setText(ContentUtils.roundForSignificance(distance, 3));
            // Miles takes the dedicated R.string.miles resource, and every other unit takes its
            // label from ContentUtils.getLabel.
            distanceUnitTextView.setText(unitManager.getDistanceUnit() == DistanceUnit.MILES
                    ? R.string.miles : ContentUtils.getLabel(unitManager.getDistanceUnit()));
        }
    }

    private void updateDuration(Trip trip) {
        Long milliseconds = trip.getDuration();

        // A null duration hides the row. Formatting is left to TripDurationPresenter, which owns
        // both the value and the unit views.
        if (milliseconds == null)
            durationContainer.setVisibility(View.GONE);
        else {
            durationContainer.setVisibility(View.VISIBLE);
            durationPresenter.setDuration(milliseconds);
        }
    }

    private void updateMaxSpeed(Trip trip) {
        Speed speed = trip.getMaxSpeed();

        // SanityUtils.isNull decides whether the measurement is usable. A usable speed is
        // converted to the current speed unit and rounded to a whole number, so 87.6 shows as
        // "88".
        if (SanityUtils.isNull(speed))
            maxSpeedContainer.setVisibility(View.GONE);
        else {
            maxSpeedContainer.setVisibility(View.VISIBLE);
            maxSpeedTextView.setText(String.valueOf(Math.round(unitManager.convert(speed))));
            maxSpeedUnitTextView.setText(ContentUtils.getLabel(unitManager.getSpeedUnit()));
        }
    }

    private void updateAverageSpeed(Trip trip) {
        float averageSpeed = TripUtils.getAverageSpeed(trip, unitManager);

        // A zero average hides the row, the same rule as distance. Any other value is rounded to
        // whole units, as max speed is.
        if (averageSpeed != 0) {
            averageSpeedTextView.setText(String.valueOf(Math.round(averageSpeed)));
            averageSpeedUnitTextView.setText(ContentUtils.getLabel(unitManager.getSpeedUnit()));
            averageSpeedContainer.setVisibility(View.VISIBLE);
        } else
            averageSpeedContainer.setVisibility(View.GONE);
    }

    private void updateMaxRPM(Trip trip) {
        // The RPM is shown from its base value, rounded, with no unit conversion and no unit text.
        if (trip == null || SanityUtils.isMeasurementNull(trip.getMaxRPM()))
            averageRpmContainer.setVisibility(View.GONE);
        else {
            Rpm rpm = trip.getMaxRPM();
            float maxRpm = rpm.getBaseValue();
            averageRpmTextView.setText(String.valueOf(Math.round(maxRpm)));
            averageRpmContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateFuelEfficiency(Trip trip) {
        FuelEfficiency fuelEfficiency = trip.getFuelEfficiency();

        // INVISIBLE, unlike the other rows' GONE, keeps the container's layout space when the
        // flavour lacks the dial or the value is missing.
        if (!App.getFlavourManager().isFuelEfficiencyDialAvailable() || SanityUtils.isNull(fuelEfficiency))
            fuelEfficiencyContainer.setVisibility(View.INVISIBLE);
        else {
            fuelEfficiencyContainer.setVisibility(View.VISIBLE);
            // The value is converted with the application-wide App.getUnitConversionManager().
            fuelEfficiencyPresenter.setFuelEfficiency(fuelEfficiency, App.getUnitConversionManager());
        }
    }
}
