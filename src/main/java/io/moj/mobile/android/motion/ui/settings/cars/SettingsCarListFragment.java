/*
 * Shows the settings list of the user's cars and reacts to taps on its rows. Two loaders feed it:
 * one delivers the DecoratedVehicleMojioMap, and the other delivers stored Storage records, from
 * which those with connection keys are kept by mojio id. When either loader finishes,
 * onVehiclesMojiosUpdated pushes the vehicles and the derived unconnected entries into the
 * adapter, but only once the vehicle map has arrived. Row taps come back through the adapter's
 * listener interface and open car settings, a connection screen or onboarding.
 */
package io.moj.mobile.android.motion.ui.settings.cars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;
import io.moj.mobile.android.motion.ui.onboarding.OnboardingActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.ConnectingVehiclesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsCarListFragment extends SettingsFragment
        implements SettingsCarListAdapter.OnItemSelectedListener {
    /**
     * Request code for the car settings screen; its result is handled in onActivityResult.
     */
    private static final int REQUEST_CODE_CAR_LIST = 0;
    /**
     * The same key is written by newResultIntent and read in onActivityResult, so a merge success
     * flag can travel between the two.
     */
    private static final String EXTRA_MERGE_SUCCESSFUL = "EXTRA_MERGE_SUCCESSFUL";

    private static final int LOADER_ID_VEHICLES = 0;
    private static final int LOADER_ID_CONNECTION_STATUS = 1;

    private SettingsCarListAdapter adapter;
    private View root;
    private DecoratedVehicleMojioMap vehicleMojioMap;
    private StorageHelper storageHelper;
    /**
     * Rebuilt on every status load and keyed by the mojio id parsed from each connection record;
     * it is passed on when deriving the unconnected entries.
     */
    private final Map<String, Storage> connectingMojios = new HashMap<>();

    private final LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>() {

        @Override
        public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap data) {
            // The map is kept in a field so that a later status load can rebuild the rows without
            // waiting for another vehicle load.
            vehicleMojioMap = data;
            onVehiclesMojiosUpdated();
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader) {
            // Do nothing
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Storage>> connectionStatusLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Storage>>() {

        @Override
        public Loader<List<Storage>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), Storage.class);
        }

        @Override
        public void onLoadFinished(Loader<List<Storage>> loader, List<Storage> data) {
            if (data != null) {
                // Old entries are cleared first so connection records that no longer exist drop
                // out; a null result leaves the previous entries and rows unchanged.
                connectingMojios.clear();

                for (Storage storage : data) {
                    // Only records whose key starts with the connection prefix describe a
                    // connection attempt; all other stored records are skipped.
                    if (storage.getKey().startsWith("connection-")) {
                        String mojioId = storageHelper.parseConnectionMojioId(storage);
                        connectingMojios.put(mojioId, storage);
                    }
                }

                // This can run before any vehicle map has loaded, in which case the update does
                // nothing until the vehicle loader finishes.
                onVehiclesMojiosUpdated();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Storage>> loader) {
            // Do nothing
        }
    };

    public static Bundle newArguments() {
        return new Bundle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onActivityCreated, which runs later, starts the status loader whose
        // callback needs this helper.
        storageHelper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());
    }

    /**
     * Builds the result that onActivityResult checks for this request code: the merge flag set to
     * true.
     */
    public static Intent newResultIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MERGE_SUCCESSFUL, true);
        return intent;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_settings_list, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        // The adapter exists before onActivityCreated starts the loaders, so their callbacks can
        // always reach it.
        adapter = new SettingsCarListAdapter(getContext());
        adapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_cars_title;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loaders start here, after the view and adapter have been created in onCreateView.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_CONNECTION_STATUS, null, connectionStatusLoaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAR_LIST:
                // The success message is shown only when the result is OK and the merge flag is
                // true; other results for this request show nothing.
                if (resultCode == Activity.RESULT_OK &&
                        data.getBooleanExtra(EXTRA_MERGE_SUCCESSFUL, false)) {
                    ThemedSnackbar.DEFAULT
                            .make(root, R.string.settings_merge_car_success_message, Snackbar.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_CAR_LIST;
    }

    @Override
    public void onVehicleSelected(Vehicle vehicle) {
        trackEvent(Event.SETTINGS_CARS_TAP_CAR);
        // Removal is enabled only when exactly one connected vehicle is listed.
        boolean enableRemoveAction = adapter.getConnectedVehicles() != null &&
                adapter.getConnectedVehicles().size() == 1;
        // Back navigation is enabled whenever unconnected or connecting rows are present.
        boolean enableBackAction = adapter.hasUnconnectedOrConnectingVehicles();
        startActivityForResult(SettingsActivity
                .newCarIntent(getActivity(),
                        vehicle.getId(), enableRemoveAction, enableBackAction),
                REQUEST_CODE_CAR_LIST);
    }

    @Override
    public void onUnconnectedVehicleSelected(UnconnectedVehicle vehicle) {
        // Entries without a mojio id or status are ignored; a connecting row with no paired mojio
        // reaches here with a null id, so tapping it opens nothing.
        if (vehicle != null && vehicle.getMojioId() != null && vehicle.getStatus() != null) {
            String mojioId = vehicle.getMojioId();
            boolean mojioClaimed = vehicle.isMojioAlreadyClaimed();

            // Take action based on status
            switch (vehicle.getStatus()) {
                case CONNECTING:
                    startActivity(ConnectionActivity
                            .newIntentForConnectionStarted(getContext(), mojioId, false, false, mojioClaimed));
                    break;
                case FAILED_TO_FIND_DEVICE:
                case FAILED_TO_FIND_GPS:
                    // Both failure statuses open the failure screen, and the last argument tells
                    // it whether the device, rather than GPS, was not found.
                    startActivity(ConnectionActivity.newIntentForConnectionFailure(getContext(), mojioId, false, mojioClaimed,
                            vehicle.getStatus() == UnconnectedVehicle.UnconnectedStatus.FAILED_TO_FIND_DEVICE));
                    break;
            }
        }
    }

    @Override
    public void onAddCarSelected() {
        trackEvent(Event.SETTINGS_CARS_TAP_ADD_CAR);
        startActivity(OnboardingActivity.newIntentForOnboarding(getActivity(), null, false));
    }

    public SettingsCarListAdapter getAdapter() {
        return adapter;
    }

    private void onVehiclesMojiosUpdated() {
        if (vehicleMojioMap != null) {
            adapter.setVehicles(vehicleMojioMap);
            // Vehicles are set first, then the unconnected entries derived from the map and the
            // connection records; each adapter call refreshes the whole list.
            List<UnconnectedVehicle> unconnectingVehicles = ConnectingVehiclesUtils
                    .getUnconnectedVehicles(getContext(), vehicleMojioMap, connectingMojios, storageHelper);
            adapter.setUnconnectedVehicles(unconnectingVehicles);
        }
    }
}
