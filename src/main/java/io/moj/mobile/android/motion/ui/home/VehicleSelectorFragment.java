/*
 * Shows the user's vehicles in a grid that also offers an "add car" tile, with the stored selected
 * vehicle marked. The host calls onVehiclesMojiosUpdated to fill or refresh both connected and
 * unconnected vehicles. Tapping a tile hands off to HomeActivity for a vehicle, to the host
 * activity for an unconnected vehicle, or to onboarding for adding a car.
 */
package io.moj.mobile.android.motion.ui.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.onboarding.OnboardingActivity;
import io.moj.mobile.android.motion.ui.shared.MultiVehicleSelectorAdapter;

import java.util.List;

public class VehicleSelectorFragment extends BaseFragment implements MultiVehicleSelectorAdapter.OnSelectedListener {

    public static final String TAG = VehicleSelectorFragment.class.getSimpleName();

    private MultiVehicleSelectorAdapter adapter;

    public VehicleSelectorFragment() {
    }

    public static VehicleSelectorFragment newInstance() {
        return new VehicleSelectorFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multi_vehicle_selector, container, false);

        // The shared selector layout includes its own toolbar, which is hidden here, and the grid
        // is made visible.
        root.findViewById(R.id.view_toolbar).setVisibility(View.GONE);
        GridView gridView = (GridView) root.findViewById(R.id.container_grid);
        gridView.setVisibility(View.VISIBLE);

        adapter = new MultiVehicleSelectorAdapter(getContext(), this);
        adapter.enableAddCar();

        // Highlights the vehicle ID stored in preferences.
        adapter.setSelectedVehicle(Preference.SELECTED_VEHICLE.getValue(getContext()));

        gridView.setAdapter(adapter);

        return root;
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    @Override
    public void onVehicleSelected(String vehicleId) {
        // Opens HomeActivity in its normal state for the chosen vehicle instead of changing the
        // current screen in place.
        startActivity(HomeActivity.newNormalStateIntent(getContext(), vehicleId));
    }

    @Override
    public void onUnconnectedVehicleSelected(UnconnectedVehicle unconnectedVehicle) {
        ((HomeActivity) getActivity()).onUnconnectedVehicleSelected(unconnectedVehicle);
    }

    @Override
    public void onAddCarSelected() {
        // Starts onboarding with no vehicle, passing true as its last flag.
        startActivity(OnboardingActivity.newIntentForOnboarding(getActivity(), null, true));
    }

    /**
     * Uses the adapter created in onCreateView, so it must be called only after the view exists. A
     * null map clears the connected vehicles, and the unconnected list is passed on as given.
     */
    public void onVehiclesMojiosUpdated(@Nullable DecoratedVehicleMojioMap vehicleMojioMap, List<UnconnectedVehicle> unconnectedVehicleList) {
        adapter.setVehicles(vehicleMojioMap != null ? vehicleMojioMap.getVehicles() : null, vehicleMojioMap);
        adapter.setUnconnectedVehicles(unconnectedVehicleList);
    }
}
