/*
 * Hosts the battery detail screen: a trend chart card and a current-battery card, fed by two
 * loaders and refreshed from the network. View creation and pull-to-refresh call refresh, which
 * requests the last 30 days of battery aggregates and passes the response to
 * AggregateDataPersistingCallback together with aggregateSelection for deletion. onResume restarts
 * the vehicle/mojio loader and the stored-aggregate loader; each stores its result in a field and
 * calls updateBatteryChart. The chart is drawn only once aggregates, mojio and vehicle are all
 * present. Help taps from either card return to onHelpClicked with the id each presenter was
 * given.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.Aggregate;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.AggregateDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.loader.VehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.ui.car_status.help.CarStatusHelpActivity;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.ui.shared.CardItemTitleIconPresenter;
import io.moj.mobile.android.motion.util.MojioUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarStatusBatteryDetailFragment extends BaseToolbarFragment implements CardItemTitleIconPresenter.OnHelpClickListener {

    private static final String TAG = CarStatusBatteryDetailFragment.class.getSimpleName();

    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";

    /**
     * Distinct ids so that both loaders can run under the same LoaderManager.
     */
    private static final int LOADER_ID_VEHICLE = 0;
    private static final int LOADER_ID_AGGREGATE = 1;

    private String vehicleId;
    /**
     * Matches stored aggregates for this vehicle with measure Battery; the aggregate loader and
     * the callback's withDelete both use it, so they address the same rows.
     */
    private Selection aggregateSelection;

    private Mojio mojio;
    private Vehicle vehicle;
    /**
     * The last non-empty aggregate list; an empty later load leaves it unchanged.
     */
    private List<VehicleAggregate> batteryChartData;

    private CarStatusBatteryChartPresenter batteryChartPresenter;
    private CarStatusCurrentBatteryPresenter currentBatteryPresenter;
    private SwipeRefreshLayout refreshLayout;

    private final LoaderManager.LoaderCallbacks<VehicleMojioMap> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleMojioMap>() {
        @Override
        public Loader<VehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new VehicleMojioMapLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<VehicleMojioMap> loader, VehicleMojioMap data) {
            // A null map clears both fields, so updateBatteryChart then draws neither card on that
            // pass.
            mojio = data == null ? null : data.getMojioWithVehicleId(vehicleId);
            vehicle = data == null ? null : data.getVehicle(vehicleId);
            updateBatteryChart();
        }

        @Override
        public void onLoaderReset(Loader<VehicleMojioMap> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<List<VehicleAggregate>> aggregateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VehicleAggregate>>() {
        @Override
        public Loader<List<VehicleAggregate>> onCreateLoader(int id, Bundle args) {
            // The ascending Date order matters, because the chart presenter groups days only
            // across consecutive items.
            return new ListLoader<>(getContext(), VehicleAggregate.class)
                    .withSelection(aggregateSelection)
                    .withAscending("Date");
        }

        @Override
        public void onLoadFinished(Loader<List<VehicleAggregate>> loader, List<VehicleAggregate> data) {
            // A null or empty result is ignored, so the previous chart stays on screen.
            if (data != null && !data.isEmpty()) {
                batteryChartData = data;
                updateBatteryChart();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<VehicleAggregate>> loader) {
        }
    };

    public static CarStatusBatteryDetailFragment newInstance(String vehicleId) {
        CarStatusBatteryDetailFragment fragment = new CarStatusBatteryDetailFragment();
        fragment.setArguments(newArguments(vehicleId));
        return fragment;
    }

    public static Bundle newArguments(String vehicleId) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_VEHICLE_ID, vehicleId);
        return arguments;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleId = getArguments().getString(EXTRA_VEHICLE_ID);

        aggregateSelection = Selection.equals("VehicleId", vehicleId).and(Selection.equals("Measure", "Battery"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_car_status_battery_detail, container, false);

        batteryChartPresenter = new CarStatusBatteryChartPresenter(root.findViewById(R.id.card_battery_chart), App.getUnitConversionManager());
        // help click id 3: battery trend graph
        batteryChartPresenter.setOnHelpClickListener(this, 3);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);

        UnitConversionManager unitManager = App.getUnitConversionManager();
        currentBatteryPresenter = new CarStatusCurrentBatteryPresenter(root.findViewById(R.id.card_current_battery), unitManager);

        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // This runs on each view creation, so every opening of the screen requests fresh data from
        // the network.
        refresh();

        return root;
    }

    private void refresh() {
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);

        // The callback holds the fragment weakly, and withDelete passes aggregateSelection and the
        // VehicleAggregate type to the persisting base class.
        Callback<ListResponse<Aggregate>> callback = new GetAggregateCallback(this, vehicleId, "Battery").withDelete(aggregateSelection, VehicleAggregate.class);
        // Up to 30 aggregates between the end of today minus 30 days and the end of today,
        // matching the 30-day window that the chart keeps.
        Query query = new Query()
                .top(30)
                .since(TimeUtils.getEndOfToday().minusDays(30).getMillis())
                .before(TimeUtils.getEndOfToday().getMillis());
        App.getMojioClient().rest().getAggregate(vehicleId, "Battery", query).enqueue(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting, not just initialising, reruns both loaders on every resume, so the vehicle
        // and the stored aggregates are read again each time the screen returns.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_AGGREGATE, null, aggregateLoaderCallbacks);
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_battery_life_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_BATTERY;
    }

    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }


    @Override
    public void onHelpClicked(int clickId) {
        // The ids match those given to setOnHelpClickListener: 3 from the chart presenter and 2
        // from the current-battery presenter; any other id does nothing. The current-battery help
        // varies with MojioUtils.hasWifi for the mojio, which is still null if the vehicle loader
        // has not delivered.
        switch (clickId) {
            case 3:
                startActivity(CarStatusHelpActivity.newBatteryTrendHelpIntent(getContext()));
                break;
            case 2:
                boolean hasWifi = MojioUtils.hasWifi(mojio);
                startActivity(CarStatusHelpActivity.newCurrentBatteryHelpIntent(getContext(), hasWifi));
                break;
        }
    }

    private void updateBatteryChart() {
        if (batteryChartData != null && mojio != null && vehicle != null) {
            // Removes leading entries whose average or count SanityUtils.getValue gives as zero,
            // stopping at the first usable one; later zero entries stay and are skipped by the
            // presenter. This mutates batteryChartData itself.
            while (!batteryChartData.isEmpty()) {
                if (SanityUtils.getValue(batteryChartData.get(0).getAverage()) == 0 || SanityUtils.getValue(batteryChartData.get(0).getCount()) == 0) {
                    batteryChartData.remove(0);
                } else {
                    break;
                }
            }

            if (batteryChartData.size() > 0) {
                // The newest entry's average is replaced by the vehicle's current battery base
                // value, so the last point plots the live reading; the presenter's onValueSelected
                // shows a time rather than a date for that point.
                batteryChartData.get(batteryChartData.size() - 1).setAverage(vehicle.getBattery().getBaseValue());
                batteryChartPresenter.setBatteryData(batteryChartData, mojio, vehicle);
            }
        }

        // The current-battery card is filled whenever the vehicle has loaded.
        if (vehicle != null) {
            currentBatteryPresenter.setVehicle(vehicle);
            // help click id 2: current battery
            currentBatteryPresenter.setOnHelpClickListener(this, 2);
        }
    }

    /**
     * Persists aggregates through its base class, then updates the fragment if it still exists;
     * the WeakReference lets the fragment be collected while a request is in flight.
     */
    private static class GetAggregateCallback extends AggregateDataPersistingCallback {

        private WeakReference<CarStatusBatteryDetailFragment> parentRef;

        public GetAggregateCallback(CarStatusBatteryDetailFragment parent, String vehicleId, String measure) {
            super(vehicleId, measure, null);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ListResponse<Aggregate>> call, Response<ListResponse<Aggregate>> response) {
            super.onResponse(call, response);
            Log.v(TAG, "onResponse(" + response + ")");
            onFinished(response);
        }

        @Override
        public void onFailure(Call<ListResponse<Aggregate>> call, Throwable t) {
            super.onFailure(call, t);
            Log.e(TAG, "Failed to get aggregate Battery data", t);
            onFinished(null);
        }

        private void onFinished(Response<ListResponse<Aggregate>> response) {
            CarStatusBatteryDetailFragment parent = parentRef.get();
            if (parent != null) {
                // A null response marks a failed request. It, like any unsuccessful response,
                // shows an error, and the spinner stops whenever the fragment is still reachable.
                if (response == null || !response.isSuccessful()) {
                    parent.getDialogHelper().showError(response);
                }
                parent.refreshLayout.setRefreshing(false);
            }
        }
    }
}
