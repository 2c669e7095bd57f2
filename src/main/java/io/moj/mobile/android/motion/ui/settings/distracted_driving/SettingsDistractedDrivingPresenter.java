/*
 * Shows a list of vehicles, each with an on/off switch, together with a swipe-to-refresh
 * indicator. Switch changes travel from the adapter into onSwitchToggled and go out to the
 * registered listener as a vehicle id plus the new state. Callers push in the vehicle list and the
 * settings map, and read the settings map back through the adapter. A null list or null map is
 * replaced by an empty one before it reaches the adapter.
 */
package io.moj.mobile.android.motion.ui.settings.distracted_driving;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Listens to the adapter's switches and relays them to an OnDistractDrivingSettingChangedListener
 * that is set later through setOnSettingChangedListener.
 */
public class SettingsDistractedDrivingPresenter implements SettingsDistractDrivingAdapter.OnSwitchToggledListener {
    private static final String TAG = SettingsDistractedDrivingPresenter.class.getSimpleName();
    private SettingsDistractDrivingAdapter adapter;
    private OnDistractDrivingSettingChangedListener listener;
    private SwipeRefreshLayout refreshLayout;

    public SettingsDistractedDrivingPresenter(View root) {
        this.adapter = new SettingsDistractDrivingAdapter();
        // Registering this presenter is what routes every switch toggle in the list to
        // onSwitchToggled.
        adapter.setOnItemSelectedListener(this);

        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.container_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(root.getContext()));
        // With nested scrolling off, the list does not take part in nested scrolling with an
        // enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
    }

    @Override
    public void onSwitchToggled(Vehicle vehicle, boolean isChecked) {
        // Toggles that happen before a listener is set are dropped, and only the vehicle's id is
        // passed on, not the Vehicle object.
        if( listener != null ) {
            listener.onSettingToggled(vehicle.getId(), isChecked);
        }
    }

    public void setVehicles(List<Vehicle> vehicles) {
        // A null argument becomes an empty list, so the adapter is always given a non-null list.
        vehicles = vehicles == null ? Collections.<Vehicle>emptyList() : vehicles;
        adapter.setVehicles(vehicles);
    }

    public void setVehicleDndSettings(Map<String, Boolean> dndSettings) {
        // A null argument becomes an empty map, so the adapter is always given a non-null map.
        dndSettings = dndSettings == null ? Collections.<String, Boolean>emptyMap() : dndSettings;
        adapter.setVehicleDndSettings(dndSettings);
    }

    /**
     * Returns whatever map the adapter currently holds, so it reflects the last value passed to
     * setVehicleDndSettings.
     */
    public Map<String, Boolean> getVehicleDndSettings() {
        return adapter.getVehicleDndSettings();
    }

    public void setRefreshing(boolean refreshing) {
        // Starting the spinner goes through the shared utility, while stopping it calls the layout
        // directly.
        if (refreshing) {
            SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    public void setOnSettingChangedListener(OnDistractDrivingSettingChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for a single vehicle's switch; vehicleId comes from Vehicle.getId().
     */
    public static interface OnDistractDrivingSettingChangedListener {
        public void onSettingToggled(String vehicleId, boolean isEnabled);
    }
}
