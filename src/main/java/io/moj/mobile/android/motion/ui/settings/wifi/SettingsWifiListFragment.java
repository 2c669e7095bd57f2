/*
 * Lists the user's vehicles that have a Wi-Fi hotspot and opens that hotspot's settings when a row
 * is tapped. onActivityCreated starts two loaders: one for Mojios with a non-null WifiRadio and
 * one for all vehicles. Their results go into the adapter, which joins them. The flags
 * mojiosLoaded and vehiclesLoaded record which loaders have delivered. onDataChanged runs after
 * each delivery and on resume, and uses those flags and the row count to stop the spinner started
 * in onCreateView. A tap logs an analytics event and hands the Mojio and vehicle ids to the
 * settings activity.
 */
package io.moj.mobile.android.motion.ui.settings.wifi;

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

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.util.List;

public class SettingsWifiListFragment extends SettingsFragment
        implements SettingsWifiListAdapter.OnItemSelectedListener {
    private static final String TAG = SettingsWifiListFragment.class.getSimpleName();
    /**
     * Loader ids only need to differ from each other within this fragment's LoaderManager.
     */
    private static final int LOADER_ID_MOJIOS = 0;
    private static final int LOADER_ID_VEHICLES = 1;
    private SettingsWifiListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Each flag is set on a loader's first delivery and never reset, so after both are set the
     * spinner check always passes.
     */
    private boolean mojiosLoaded;
    private boolean vehiclesLoaded;

    public static Bundle newArguments() {
        // The screen takes no arguments, so newInstance passes null to setArguments.
        return null;
    }

    public static SettingsWifiListFragment newInstance() {
        SettingsWifiListFragment f = new SettingsWifiListFragment();
        f.setArguments(newArguments());
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_settings_list, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        // The spinner runs from creation and stops once at least one row exists or both loaders
        // have finished (see onDataChanged).
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);
        RecyclerView recyclerView = (RecyclerView) refreshLayout.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created here, before onActivityCreated starts the loaders, so the
        // callbacks always find it and the refresh layout set.
        adapter = new SettingsWifiListAdapter();
        adapter.setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id and redelivers its last result, so
        // the callbacks can fire with cached data right away.
        getLoaderManager().initLoader(LOADER_ID_MOJIOS, null, mojioLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_VEHICLES, null, vehicleLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the spinner condition on return to the screen. If no data has arrived yet,
        // nothing changes.
        onDataChanged();
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_wifi_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_WIFI_LIST;
    }

    @Override
    public void onItemSelected(Vehicle vehicle, Mojio mojio) {
        trackEvent(Event.SETTINGS_WIFI_TAP_CAR);
        // Only ids are passed on. The Mojio is non-null here because the adapter only lists
        // vehicles whose Mojio it holds.
        getSettingsActivity().onWifiHotspotSelected(mojio.getId(), vehicle.getId());
    }

    private final LoaderManager.LoaderCallbacks<List<Mojio>> mojioLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Mojio>>() {
                @Override
                public Loader<List<Mojio>> onCreateLoader(int id, Bundle args) {
                    // The query already filters on WifiRadio, and the adapter checks again that
                    // WifiRadio is non-null before listing a vehicle.
                    return new ListLoader<>(getContext(), Mojio.class)
                            .withSelection(Selection.isNotNull("WifiRadio"));
                }

                @Override
                public void onLoadFinished(Loader<List<Mojio>> loader, List<Mojio> data) {
                    // data may be null; setMojios treats null as an empty list.
                    adapter.setMojios(data);
                    mojiosLoaded = true;
                    onDataChanged();
                }

                @Override
                public void onLoaderReset(Loader<List<Mojio>> loader) {
                    // ignore
                }
            };

    private final LoaderManager.LoaderCallbacks<List<Vehicle>> vehicleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Vehicle>>() {
                @Override
                public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {
                    return new ListLoader<>(getContext(), Vehicle.class);
                }

                @Override
                public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> data) {
                    // Delivering vehicles rebuilds the joined rows against whatever Mojios have
                    // arrived so far.
                    adapter.setVehicles(data);
                    vehiclesLoaded = true;
                    onDataChanged();
                }

                @Override
                public void onLoaderReset(Loader<List<Vehicle>> loader) {
                    // ignore
                }
            };

    /**
     * This only ever stops the spinner. An empty list stops it once both loaders have finished.
     */
    private void onDataChanged() {
        // Example: the Mojio loader delivers two hotspot Mojios before the vehicles arrive. There
        // are 0 rows and only one flag is set, so the spinner keeps running. When the vehicles
        // arrive, the spinner stops, with or without rows.
        if (adapter.getItemCount() > 0 || (mojiosLoaded && vehiclesLoaded)) {
            refreshLayout.setRefreshing(false);
        }
    }
}
