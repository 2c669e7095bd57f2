/*
 * A full-screen dialog lists the user's vehicles and returns the one picked. Two loaders run side
 * by side: one fills vehicleMojioMap and the other fills connectingMojios from stored
 * "connection-" records. Both call onVehiclesMojiosUpdated, which draws nothing until both fields
 * are non-null. A tap in either grid comes back through the adapter callbacks, which save the
 * choice and deliver it to the registered listener or, if none is set, as a result Intent. The
 * static getters read that Intent using the same extra keys, and then the dialog closes.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.helper.StorageHelper;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.DecoratedVehicleMojioMap;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.UnconnectedVehicle;
import io.moj.mobile.android.motion.util.ConnectingVehiclesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows vehicle selection for multiple vehicles, both shown and not shown on the map
 */
public class MultiVehicleSelector extends ResultDialogFragment implements MultiVehicleSelectorAdapter.OnSelectedListener {

    public static final String TAG = MultiVehicleSelector.class.getSimpleName();

    /**
     * These keys are shared between the writers in onVehicleSelected and
     * onUnconnectedVehicleSelected and the static readers below, so changing one side alone breaks
     * decoding.
     */
    private static final String EXTRA_SELECTED_VEHICLE = "EXTRA_SELECTED_VEHICLE";
    private static final String EXTRA_MOJIO_ID = "EXTRA_MOJIO_ID";
    private static final String EXTRA_UNCONNECTED_STATUS = "EXTRA_UNCONNECTED_STATUS";
    private static final String EXTRA_IS_MOJIO_CLAIMED = "EXTRA_IS_MOJIO_CLAIMED";

    /**
     * The two loaders share this fragment's LoaderManager and are told apart only by these ids, so
     * the ids must stay distinct.
     */
    private static final int LOADER_ID_VEHICLES = 0;
    private static final int LOADER_ID_CONNECTION_STATUS = 1;

    /**
     * Creates MultiVehicleSelector instance and returns it
     *
     * @return MultiVehicleSelector instance
     */
    public static MultiVehicleSelector newInstance() {
        MultiVehicleSelector multiVehicleSelector = new MultiVehicleSelector();
        return multiVehicleSelector;
    }

    /**
     * Gets selected vehicle id from the dialog's result
     *
     * @param result Result Intent
     * @return String with vehicle id
     */
    public static String getSelectedVehicle(Intent result) {
        // Stays null for a null Intent or for one with no vehicle extra, such as a result sent for
        // an unconnected vehicle.
        String selectedVehicle = null;
        if (result != null) {
            selectedVehicle = result.getStringExtra(EXTRA_SELECTED_VEHICLE);
        }
        return selectedVehicle;
    }

    /**
     * Gets unconnected vehicle from the dialog's result
     *
     * @param result Result Intent
     * @return {@link UnconnectedVehicle} with information about unconnected vehicle
     */
    public static UnconnectedVehicle getUnconnectedVehicle(Intent result) {
        UnconnectedVehicle unconnectedVehicle = null;
        if (result != null) {
            String mojioId = result.getStringExtra(EXTRA_MOJIO_ID);
            // The status travels as an enum ordinal written in onUnconnectedVehicleSelected. A
            // missing extra falls back to fromOrdinal(0), and reordering the enum constants
            // changes what a stored number decodes to.
            UnconnectedVehicle.UnconnectedStatus unconnectedStatus = UnconnectedVehicle.UnconnectedStatus.fromOrdinal(result.getIntExtra(EXTRA_UNCONNECTED_STATUS, 0));
            boolean isMojioClaimed = result.getBooleanExtra(EXTRA_IS_MOJIO_CLAIMED, false);
            unconnectedVehicle = new UnconnectedVehicle(mojioId, unconnectedStatus, isMojioClaimed);
        }
        return unconnectedVehicle;
    }

    // Callback for vehicle loader
    private final LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicleMojioMap>() {
        @Override
        public Loader<DecoratedVehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicleMojioMap> loader, DecoratedVehicleMojioMap data) {
            // Storing the map before redrawing matters because onVehiclesMojiosUpdated reads the
            // fields, not the loader's arguments.
            vehicleMojioMap = data;
            onVehiclesMojiosUpdated();
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicleMojioMap> loader) {

        }
    };
    // Callback for connection status
    private final LoaderManager.LoaderCallbacks<List<Storage>> connectionStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Storage>>() {
        @Override
        public Loader<List<Storage>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), Storage.class);
        }

        @Override
        public void onLoadFinished(Loader<List<Storage>> loader, List<Storage> data) {
            // A null list leaves connectingMojios unchanged, which is still null on the first
            // load, so nothing is drawn until a real list arrives. Each non-null list replaces the
            // map instead of merging into it.
            if (data != null) {
                connectingMojios = new HashMap<>();
                for (Storage storage : data) {
                    // Only keys with the "connection-" prefix are kept. If two records resolve to
                    // the same mojio id, the later one in the list wins.
                    if (storage.getKey().startsWith("connection-")) {
                        String mojioId = storageHelper.parseConnectionMojioId(storage);
                        connectingMojios.put(mojioId, storage);
                    }
                }
            }
            onVehiclesMojiosUpdated();
        }

        @Override
        public void onLoaderReset(Loader<List<Storage>> loader) {

        }
    };
    private GridView showGridView;
    private GridView hideGridView;
    private TextView showHeaderView;
    private TextView hideHeaderView;

    private MultiVehicleSelectorAdapter showAdapter;
    private MultiVehicleSelectorAdapter hideAdapter;

    private DecoratedVehicleMojioMap vehicleMojioMap;
    private Map<String, Storage> connectingMojios;

    private OnVehicleSelectedListener onVehicleSelectedListener;

    private StorageHelper storageHelper;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // storageHelper must exist before the loaders start, because the connection callback and
        // ConnectingVehiclesUtils both use it. The loaders start in onResume, which runs after
        // onCreateDialog.
        storageHelper = new StorageHelper(getContext(), App.getMojioClient(), App.getGson());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_multi_vehicle_selector, null, false);

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_multi_vehicle_selector_title);
        toolbar.inflateMenu(R.menu.menu_close);
        // The click listener goes on the menu item's action view, so the close button works
        // through the view's own click rather than the toolbar's menu-item callback.
        View actionView = toolbar.getMenu().findItem(R.id.close).getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        showGridView = (GridView) dialogView.findViewById(R.id.container_grid_show);
        hideGridView = (GridView) dialogView.findViewById(R.id.container_grid);
        showHeaderView = (TextView) dialogView.findViewById(R.id.txt_header_show);
        hideHeaderView = (TextView) dialogView.findViewById(R.id.txt_header);

        // Add initial adapters
        hideAdapter = new MultiVehicleSelectorAdapter(getContext(), this);
        hideGridView.setAdapter(hideAdapter);
        showAdapter = new MultiVehicleSelectorAdapter(getContext(), this);
        showGridView.setAdapter(showAdapter);

        return new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Fullscreen)
                .setView(dialogView)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader throws away any earlier loader and reloads each time the dialog resumes.
        // The old field values stay in place until fresh results arrive, so a redraw can briefly
        // pair new vehicles with old connection records.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_CONNECTION_STATUS, null, connectionStatusLoaderCallbacks);
    }

    @Override
    public void onVehicleSelected(String vehicleId) {
        // The preference is written before dispatch, so the listener or result receiver already
        // sees the new selection. Only one delivery path runs: a set listener replaces the result
        // Intent.
        Preference.SELECTED_VEHICLE.setValue(getContext(), vehicleId);
        if (onVehicleSelectedListener != null) {
            onVehicleSelectedListener.onVehicleSelected(vehicleId);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_SELECTED_VEHICLE, vehicleId);
            onResult(Activity.RESULT_OK, data);
        }
        dismiss();
    }

    @Override
    public void onUnconnectedVehicleSelected(UnconnectedVehicle unconnectedVehicle) {
        if (onVehicleSelectedListener != null) {
            onVehicleSelectedListener.onUnconnectedVehicleSelected(unconnectedVehicle);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_MOJIO_ID, unconnectedVehicle.getMojioId());
            // The status is sent as its ordinal, the form that getUnconnectedVehicle decodes with
            // fromOrdinal.
            data.putExtra(EXTRA_UNCONNECTED_STATUS, unconnectedVehicle.getStatus().ordinal());
            data.putExtra(EXTRA_IS_MOJIO_CLAIMED, unconnectedVehicle.isMojioAlreadyClaimed());
            onResult(Activity.RESULT_OK, data);
        }
        dismiss();
    }

    @Override
    public void onAddCarSelected() {
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    /**
     * Setting a listener stops both selection callbacks from calling onResult. Passing null brings
     * back the result Intent path.
     */
    public void setOnVehicleSelectedListener(OnVehicleSelectedListener onVehicleSelectedListener) {
        this.onVehicleSelectedListener = onVehicleSelectedListener;
    }

    /**
     * Gets called when data set of vehicles, mojios and their connection statuses is loaded
     */
    private void onVehiclesMojiosUpdated() {
        // This guard makes the method a no-op until both loaders have delivered at least once,
        // whichever finishes first.
        if (vehicleMojioMap != null && connectingMojios != null) {
            // The scan stops as soon as both kinds have been seen. Two grids are used only when
            // the list mixes vehicles that are shown on the map with ones that are not.
            boolean hasShow = false;
            boolean hasHide = false;
            if (vehicleMojioMap.getVehicles() != null) {
                for (DecoratedVehicle vehicle : vehicleMojioMap.getVehicles()) {
                    if (vehicle.isShowOnMap()) {
                        hasShow = true;
                    } else {
                        hasHide = true;
                    }
                    if (hasShow && hasHide) {
                        break;
                    }
                }
            }
            // For example, three vehicles all shown on the map give hasShow true and hasHide
            // false, so there is one grid: all three go into hideVehicles and both headers are
            // hidden. Two shown and one hidden give two grids with header counts of 2 and 1.
            boolean showOnMap = hasShow && hasHide;
            List<DecoratedVehicle> showVehicles = new ArrayList<>();
            List<DecoratedVehicle> hideVehicles = new ArrayList<>();

            if (showOnMap) {
                showGridView.setVisibility(View.VISIBLE);
                hideGridView.setVisibility(View.VISIBLE);
                showHeaderView.setVisibility(View.VISIBLE);
                hideHeaderView.setVisibility(View.VISIBLE);
                if (vehicleMojioMap.getVehicles() != null) {
                    for (DecoratedVehicle vehicle : vehicleMojioMap.getVehicles()) {
                        if (vehicle.isShowOnMap()) {
                            showVehicles.add(vehicle);
                        } else {
                            hideVehicles.add(vehicle);
                        }
                    }
                }

                showHeaderView.setText(getString(R.string.settings_multi_vehicle_selector_show_on_map_title, showVehicles.size()));
                hideHeaderView.setText(getString(R.string.settings_multi_vehicle_selector_not_show_on_map_title, hideVehicles.size()));
            } else {
                showGridView.setVisibility(View.GONE);
                hideGridView.setVisibility(View.VISIBLE);
                showHeaderView.setVisibility(View.GONE);
                hideHeaderView.setVisibility(View.GONE);
                if (vehicleMojioMap.getVehicles() != null) {
                    hideVehicles.addAll(vehicleMojioMap.getVehicles());
                }
            }
            // In single-grid mode showAdapter gets an empty list, which clears whatever an earlier
            // two-grid pass left in the hidden show grid.
            showAdapter.setVehicles(showVehicles, vehicleMojioMap);
            hideAdapter.setVehicles(hideVehicles, vehicleMojioMap);

            // When no vehicle has been chosen yet, the first vehicle in loaded order becomes the
            // saved selection, so one tile is always highlighted whenever any vehicles exist.
            if (TextUtils.isEmpty(Preference.SELECTED_VEHICLE.getValue(getContext()))
                    && vehicleMojioMap.getVehicles() != null && !vehicleMojioMap.getVehicles().isEmpty()) {
                String firstVehicleId = vehicleMojioMap.getVehicles().get(0).getVehicle().getId();
                Preference.SELECTED_VEHICLE.setValue(getContext(), firstVehicleId);
            }

            // Both adapters get the same id, so the highlight appears in whichever grid holds that
            // vehicle.
            showAdapter.setSelectedVehicle(Preference.SELECTED_VEHICLE.getValue(getContext()));
            hideAdapter.setSelectedVehicle(Preference.SELECTED_VEHICLE.getValue(getContext()));

            // Unconnected vehicles are added only to hideAdapter, because its grid is the one that
            // stays visible in both layouts.
            hideAdapter.setUnconnectedVehicles(ConnectingVehiclesUtils.getUnconnectedVehicles(getContext(), vehicleMojioMap, connectingMojios, storageHelper));
        }
    }

    /**
     * This is the in-process alternative to the result Intent. Implementations get the same values
     * the static getters would decode.
     */
    public interface OnVehicleSelectedListener {

        /**
         * Gets called when a vehicle is selected
         *
         * @param vehicleId Id of selected vehicle
         */
        void onVehicleSelected(String vehicleId);

        /**
         * Gets called when an unconnected vehicle is selected
         *
         * @param unconnectedVehicle {@link UnconnectedVehicle} with information for selected unconnected vehicle
         */
        void onUnconnectedVehicleSelected(UnconnectedVehicle unconnectedVehicle);
    }
}
