/*
 * onCreateView builds the list and its adapter and starts the refresh spinner. onActivityCreated
 * then starts a loader for all stored vehicles. When the load finishes, the vehicles are sorted
 * with VehicleNameComparator, handed to the adapter and the spinner stops. The adapter and
 * refreshLayout fields are set in onCreateView and read in the loader callback, so the loader must
 * not start before the view exists.
 */
package io.moj.mobile.android.motion.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.VehicleNameComparator;

import java.util.Collections;
import java.util.List;

/**
 * A settings screen listing the stored vehicles by name. Subclasses listen to the adapter for the
 * picked vehicle.
 */
public abstract class SettingsVehicleListFragment extends SettingsFragment {
    /**
     * Only needs to be unique within this fragment's loader manager.
     */
    private static final int LOADER_ID_VEHICLES = 0;

    private SettingsVehicleListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_settings_list, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        // The spinner runs until the stored vehicles are loaded.
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);
        // The RecyclerView sits inside the refresh layout, so it is looked up there.
        RecyclerView recyclerView = (RecyclerView) refreshLayout.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SettingsVehicleListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the adapter and spinner exist when results
        // arrive.
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
    }

    public SettingsVehicleListAdapter getAdapter() {
        return adapter;
    }

    private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
                @Override
                public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
                    return new ListLoader<>(getContext(), Vehicle.class);
                }

                @Override
                public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
                    // Sorts the loader's list in place. A null list reaches the adapter unsorted.
                    if (data != null) {
                        Collections.sort(data, new VehicleNameComparator(getContext()));
                    }
                    adapter.setVehicles(data);
                    // The spinner stops for every result, including null or empty lists.
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onLoaderReset(Loader<List<Vehicle>> loader) {
                    // ignore
                }
            };
}
