/*
 * Drives a home-screen status card with up to three tiles: a fuel gauge, a diagnostic issue count
 * and battery health. It fills them from a Vehicle and forwards tile taps to a listener. setData
 * shows or hides the whole card and calls updateViews, which fills each tile and then decides
 * which tiles stay visible. When the battery text may have changed, updateViews registers this
 * object as a one-shot global layout listener. onGlobalLayout then checks whether that text got
 * ellipsized and reruns updateViews, where two-view mode hides one tile. The mode flags, the last
 * battery text and the last vehicle id persist across calls.
 */
package io.moj.mobile.android.motion.ui.home.presenter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.RiskSeverity;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.VehicleState;
import io.moj.mobile.android.motion.data.model.VehicleStatus;
import io.moj.mobile.android.motion.ui.shared.FuelGaugePresenter;
import io.moj.mobile.android.motion.util.DtcUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

public class StatusCardPresenter implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private View root;

    private View fuelContainer;
    private FuelGaugePresenter fuelPresenter;

    private View issuesContainer;
    private TextView issuesTextView;
    private TextView issuesUnitTextView;
    private ImageView issuesImageView;

    private View batteryContainer;
    private TextView batteryTextView;
    private TextView batteryUnitTextView;
    private ImageView batteryImageView;

    private View fuelContainerSpace;
    private View fuelContainerSpacePadding;
    private View issuesContainerSpace;
    private View batteryContainerSpace;

    /**
     * Set from the last layout measurement, or forced, when the battery text does not fit; while
     * true, updateViews hides one of the three tiles.
     */
    private boolean isTwoViewMode = false;
    /**
     * Latched to true the first time updateViews runs in two-view mode; after that a changed
     * battery text or vehicle forces two-view mode directly instead of measuring again.
     */
    private boolean hasGoneIntoTwoItemMode;

    private Vehicle vehicle;
    /**
     * Vehicle id and battery text from the previous updateViews; a change in either triggers the
     * ellipsis check. lastBatteryText is null when the battery tile had no known data.
     */
    private String lastVehicleId;
    private String lastBatteryText;

    private OnCarStatusClickedListener listener;

    public StatusCardPresenter(View root) {
        this.root = root;

        this.fuelContainer = root.findViewById(R.id.container_fuel);
        this.fuelContainer.setOnClickListener(this);

        this.fuelPresenter = new FuelGaugePresenter(fuelContainer);

        this.issuesContainer = root.findViewById(R.id.container_issues);
        this.issuesContainer.setOnClickListener(this);

        this.issuesTextView = (TextView) issuesContainer.findViewById(R.id.txt_issues);
        this.issuesUnitTextView = (TextView) issuesContainer.findViewById(R.id.txt_issues_unit);
        this.issuesImageView = (ImageView) issuesContainer.findViewById(R.id.img_issues);

        this.batteryContainer = root.findViewById(R.id.container_battery);
        this.batteryContainer.setOnClickListener(this);

        this.batteryTextView = (TextView) batteryContainer.findViewById(R.id.txt_battery);
        this.batteryUnitTextView = (TextView) batteryContainer.findViewById(R.id.txt_battery_unit);
        this.batteryImageView = (ImageView) batteryContainer.findViewById(R.id.img_battery);

        this.fuelContainerSpace = root.findViewById(R.id.container_fuel_space);
        this.fuelContainerSpacePadding = root.findViewById(R.id.container_fuel_space_padding);

        this.issuesContainerSpace = root.findViewById(R.id.container_issues_space);
        this.batteryContainerSpace = root.findViewById(R.id.container_battery_space);

        // Starts hidden: with a null vehicle setData only sets the root to GONE and does not call
        // updateViews.
        setData(null);
    }

    public void onGlobalLayout() {
        // getLayout is null until the text view has been laid out, so the listener stays
        // registered until a pass produces one, then removes itself so the check runs once per
        // registration.
        Layout layout = batteryTextView.getLayout();

        if (layout != null) {
            batteryTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // A nonzero ellipsis count on the first line means the battery text was cut off, so
            // the tiles do not fit side by side; a count of zero switches back to three-view mode.
            isTwoViewMode = layout.getEllipsisCount(0) != 0;

            // Reruns the tile logic so the visibility decision uses the measured mode.
            updateViews();
        }
    }

    public void onClick(View v) {
        // Maps the tapped container's id to the matching callback; taps are dropped while no
        // listener is set.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.container_fuel:
                    listener.onFuelClicked();
                    break;
                case R.id.container_battery:
                    listener.onBatteryClicked();
                    break;
                case R.id.container_issues:
                    listener.onIssuesClicked();
                    break;
            }
        }
    }

    public void setOnCarStatusClickedListener(OnCarStatusClickedListener listener) {
        this.listener = listener;
    }

    /**
     * A null vehicle hides the card but keeps the previously stored vehicle in the field.
     */
    public void setData(Vehicle vehicle) {
        if (vehicle == null) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);

            this.vehicle = vehicle;

            updateViews();
        }
    }

    private void updateViews() {
        if (vehicle != null) {
            VehicleState state = VehicleState.fromVehicle(getContext(), vehicle);

            // The fuel tile and its spacer show only when the vehicle reports a fuel level and the
            // app flavour allows fuel percentage.
            fuelContainer.setVisibility(!SanityUtils.isNull(vehicle.getFuelLevel()) && App.getFlavourManager().isFuelPercentageAvailable() ? View.VISIBLE : View.GONE);
            fuelContainerSpace.setVisibility(!SanityUtils.isNull(vehicle.getFuelLevel()) && App.getFlavourManager().isFuelPercentageAvailable() ? View.VISIBLE : View.GONE);
            // The padding view takes the spacer's place when the spacer is hidden, so this line
            // must run after the spacer update.
            fuelContainerSpacePadding.setVisibility(fuelContainerSpace.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

            fuelPresenter.setFuelLevel(vehicle.getFuelLevel(), state);

            DiagnosticCode[] dtcs = vehicle.getDiagnosticCodes();

            // The shown count comes from the visible-DTC count, while the tint below comes from
            // the full diagnostic code array; the count also picks the plural form of the unit
            // text.
            int issuesCount = DtcUtils.getVisibleDtcCount(vehicle);
            String issuesText = String.valueOf(issuesCount);
            String issuesUnitText = getContext().getResources().getQuantityString(R.plurals.issues, issuesCount);
            int issuesImageResId = VehicleUtils.isOfflineState(state) ? R.drawable.ic_car_disconnected : R.drawable.ic_car_connected;
            VehicleStatus issueStatus = VehicleStatus.fromDiagnosticCodes(dtcs);

            issuesTextView.setText(issuesText);
            issuesUnitTextView.setText(issuesUnitText);
            issuesImageView.setImageResource(issuesImageResId);

            // Offline vehicles get a neutral tint and disabled text regardless of issue status.
            issuesImageView.setColorFilter(VehicleUtils.isOfflineState(state) ? ContextCompat.getColor(getContext(), R.color.white_two) : issueStatus.getColor(getContext()));

            issuesTextView.setEnabled(!VehicleUtils.isOfflineState(state));
            issuesUnitTextView.setEnabled(!VehicleUtils.isOfflineState(state));

            // The battery tile is filled only for a present battery with a known risk severity;
            // otherwise lastBatteryText is cleared so the next known reading counts as a change.
            if (vehicle.getBattery() != null && vehicle.getBattery().getRiskSeverity() != RiskSeverity.UNKNOWN) {
                VehicleStatus batteryStatus = VehicleStatus.fromBattery(vehicle.getBattery());

                // Only a RED battery status reads as low; every other status shows the good text.
                String batteryText = getContext().getString(batteryStatus == VehicleStatus.RED ? R.string.battery_low : R.string.battery_good);
                int batteryUnitResId = R.string.battery_unit;
                int batteryImageResId = VehicleUtils.isOfflineState(state) ? R.drawable.ic_battery_disconnected : R.drawable.ic_car_health_battery;

                batteryTextView.setText(batteryText);
                batteryUnitTextView.setText(batteryUnitResId);
                batteryImageView.setImageResource(batteryImageResId);

                batteryImageView.setColorFilter(VehicleUtils.isOfflineState(state) ? ContextCompat.getColor(getContext(), R.color.white_two) : batteryStatus.getColor(getContext()));

                batteryTextView.setEnabled(!VehicleUtils.isOfflineState(state));
                batteryUnitTextView.setEnabled(!VehicleUtils.isOfflineState(state));

                boolean isNotSameBatteryText = !TextUtils.equals(lastBatteryText, batteryText);
                boolean isNotSameVehicle = !TextUtils.equals(lastVehicleId, vehicle.getId());

                // The width check is needed only when the shown text may have changed length,
                // meaning new battery text or a different vehicle. Until two-view mode is first
                // reached, it waits for the next layout to measure; after that it skips measuring
                // and stays in two-view mode.
                if (isNotSameBatteryText || isNotSameVehicle) {
                    if (!hasGoneIntoTwoItemMode) {
                        batteryTextView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    } else {
                        isTwoViewMode = true;
                    }
                }

                lastBatteryText = batteryText;
            } else {
                lastBatteryText = null;
            }

            // Recomputed from the raw battery, which here may be null or have unknown risk, unlike
            // the status inside the block above.
            VehicleStatus batteryStatus = VehicleStatus.fromBattery(vehicle.getBattery());

            int dtcCount = DtcUtils.getVisibleDtcCount(vehicle);

            // Two-view mode hides one tile. A battery that is not RED is hidden first. With a RED
            // battery, issues are hidden when there are none or when fuel risk is HIGH; otherwise
            // fuel is hidden. Example: RED battery, 3 visible issues and fuel risk LOW hide fuel,
            // leaving issues and battery.
            if (isTwoViewMode) {
                hasGoneIntoTwoItemMode = true;

                if (batteryStatus != VehicleStatus.RED) {
                    setBatteryContainerVisibility(View.GONE);
                } else {
                    if (dtcCount == 0) {
                        setIssuesContainerVisibility(View.GONE);
                    } else if (dtcCount > 0) {
                        if (vehicle.getFuelLevel() != null && vehicle.getFuelLevel().getRiskSeverity() == RiskSeverity.HIGH) {
                            setIssuesContainerVisibility(View.GONE);
                        } else {
                            setFuelContainerVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // With room for all tiles, battery follows the same known-risk rule as above and
                // issues is always shown; fuel visibility was already set at the top.
                if (vehicle.getBattery() != null && vehicle.getBattery().getRiskSeverity() != RiskSeverity.UNKNOWN) {
                    setBatteryContainerVisibility(View.VISIBLE);
                } else {
                    setBatteryContainerVisibility(View.GONE);
                }

                setIssuesContainerVisibility(View.VISIBLE);
            }

            // Stored last so the next call compares against this vehicle.
            lastVehicleId = vehicle.getId();
        }
    }

    /**
     * Each tile is toggled together with its spacer view so the gap collapses with it.
     */
    private void setIssuesContainerVisibility(int visibility) {
        this.issuesContainer.setVisibility(visibility);
        this.issuesContainerSpace.setVisibility(visibility);
    }

    private void setBatteryContainerVisibility(int visibility) {
        this.batteryContainer.setVisibility(visibility);
        this.batteryContainerSpace.setVisibility(visibility);
    }

    private void setFuelContainerVisibility(int visibility) {
        this.fuelContainer.setVisibility(visibility);
        this.fuelContainerSpace.setVisibility(visibility);
    }

    private Context getContext() {
        return root.getContext();
    }

    /**
     * Callbacks for the three tiles, invoked from onClick.
     */
    public interface OnCarStatusClickedListener {
        void onFuelClicked();

        void onBatteryClicked();

        void onIssuesClicked();
    }
}
