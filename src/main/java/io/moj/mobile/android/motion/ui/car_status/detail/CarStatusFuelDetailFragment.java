/*
 * Shows one vehicle's fuel detail screen: a current-fuel card, fuel efficiency and fuel
 * consumption charts for a week and a year, and a last-updated label. Data takes two routes.
 * refresh() enqueues REST calls whose callbacks are given a delete selection and entity class
 * through withDelete, while loaders restarted in onResume query rows by the same vehicle, measure
 * and scope selections and hand them to the presenters. A shared atomic counter, reset on each
 * refresh, stops the swipe spinner once every enqueued call has reported back. onCreate must build
 * the selections before onCreateView calls refresh(), since the aggregate callbacks are built with
 * them.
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
import android.widget.TextView;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.values.Aggregate;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.data.callback.AggregateDataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.StatisticsDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.Scope;
import io.moj.mobile.android.motion.data.model.VehicleAggregate;
import io.moj.mobile.android.motion.data.model.VehicleStatistics;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.ui.shared.LastUpdateViewPresenter;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarStatusFuelDetailFragment extends BaseToolbarFragment {

    /**
     * Static so the static nested callbacks below can log under the fragment's name without
     * holding an instance.
     */
    private static final String TAG = CarStatusFuelDetailFragment.class.getSimpleName();

    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    /**
     * Each measure string is both passed to getAggregate and matched in the "Measure" selection,
     * so a chart's loader sees only the measure that its request fetched.
     */
    private static final String MEASURE_EFFICIENCY = "FuelEfficiency";
    private static final String MEASURE_CONSUMPTION = "FuelConsumption";

    /**
     * Ids must be distinct within this fragment's LoaderManager; restartLoader in onResume uses
     * them to replace the loader of each data set.
     */
    private static final int LOADER_ID_STATS = 0;
    private static final int LOADER_ID_VEHICLE = 1;
    private static final int LOADER_ID_FUEL_EFFICIENCY_WEEK_AGGREGATE = 2;
    private static final int LOADER_ID_FUEL_EFFICIENCY_YEAR_AGGREGATE = 3;
    private static final int LOADER_ID_FUEL_CONSUMPTION_WEEK_AGGREGATE = 4;
    private static final int LOADER_ID_FUEL_CONSUMPTION_YEAR_AGGREGATE = 5;

    /**
     * Must equal the number of calls refresh() enqueues: one statistics call plus four aggregate
     * calls (efficiency and consumption, each for week and year) when the flavour has fuel
     * efficiency, otherwise the statistics call alone. It is evaluated once, when the class loads.
     */
    private static final int REFRESH_CALL_COUNT = App.getFlavourManager().isFuelEfficiencyAvailable() ? 5 : 1;

    /**
     * Views and presenters are created in onCreateView; the loader and network callbacks write
     * into them, so those callbacks assume the view exists.
     */
    private SwipeRefreshLayout refreshLayout;
    private CarStatusCurrentFuelPresenter currentFuelPresenter;
    private CarStatusFuelEfficiencyChartPresenter fuelEfficiencyChartPresenter;
    private LastUpdateViewPresenter lastUpdatePresenter;
    private CarStatusFuelConsumptionChartPresenter fuelConsumptionChartPresenter;

    private String vehicleId;

    private Selection fuelEfficiencyWeekAggregateSelection;
    private Selection fuelEfficiencyYearAggregateSelection;
    private Selection fuelConsumptionWeekAggregateSelection;
    private Selection fuelConsumptionYearAggregateSelection;

    /**
     * Counts refresh calls still outstanding; onRefreshComplete decrements it and hides the
     * spinner at zero.
     */
    private final AtomicInteger refreshLatch = new AtomicInteger(REFRESH_CALL_COUNT);

    /**
     * Factory that packs the vehicle id into the arguments; onCreate reads them back, so building
     * the fragment another way leaves getArguments() without the id.
     */
    public static CarStatusFuelDetailFragment newInstance(String vehicleId) {
        CarStatusFuelDetailFragment f = new CarStatusFuelDetailFragment();
        f.setArguments(newArguments(vehicleId));
        return f;
    }

    public static Bundle newArguments(String vehicleId) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every selection and loader below is keyed to this id.
        vehicleId = getArguments().getString(ARG_VEHICLE_ID);

        // The base pins the vehicle and measure, and each week or year selection adds a "Scope"
        // key. The four results are used both as the loaders' queries and as the delete selections
        // the refresh callbacks get.
        Selection fuelEfficiencyBaseSelection = Selection.equals("VehicleId", vehicleId)
                .and(Selection.equals("Measure", MEASURE_EFFICIENCY));
        fuelEfficiencyWeekAggregateSelection = fuelEfficiencyBaseSelection.and(Selection.equals("Scope", Scope.WEEK.getKey()));
        fuelEfficiencyYearAggregateSelection = fuelEfficiencyBaseSelection.and(Selection.equals("Scope", Scope.YEAR.getKey()));

        Selection fuelConsumptionBaseSelection = Selection.equals("VehicleId", vehicleId)
                .and(Selection.equals("Measure", MEASURE_CONSUMPTION));
        fuelConsumptionWeekAggregateSelection = fuelConsumptionBaseSelection.and(Selection.equals("Scope", Scope.WEEK.getKey()));
        fuelConsumptionYearAggregateSelection = fuelConsumptionBaseSelection.and(Selection.equals("Scope", Scope.YEAR.getKey()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each presenter is bound to its own card inside the inflated layout, and all chart
        // presenters share the app's unit conversion manager.
        View root = inflater.inflate(R.layout.fragment_car_status_fuel_detail, container, false);
        UnitConversionManager unitManager = App.getUnitConversionManager();
        currentFuelPresenter = new CarStatusCurrentFuelPresenter(root.findViewById(R.id.card_current_fuel), unitManager);
        fuelEfficiencyChartPresenter = new CarStatusFuelEfficiencyChartPresenter(root.findViewById(R.id.card_fuel_efficiency_chart), unitManager);
        fuelConsumptionChartPresenter = new CarStatusFuelConsumptionChartPresenter(root.findViewById(R.id.card_fuel_consumption_chart), unitManager);
        lastUpdatePresenter = new LastUpdateViewPresenter((TextView) root.findViewById(R.id.txt_updated));
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        // A pull gesture runs the same refresh as the first load.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // A network refresh starts each time the view is created, not just on first creation, so
        // recreating the view fetches again.
        refresh();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader drops any existing loader with this id and builds a fresh one through
        // onCreateLoader, so every resume queries again and the presenters get current rows.
        getLoaderManager().restartLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_STATS, null, statisticsLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_FUEL_EFFICIENCY_WEEK_AGGREGATE, null, fuelEfficiencyWeekAggregateLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_FUEL_EFFICIENCY_YEAR_AGGREGATE, null, fuelEfficiencyYearAggregateLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_FUEL_CONSUMPTION_WEEK_AGGREGATE, null, fuelConsumptionWeekAggregateLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_FUEL_CONSUMPTION_YEAR_AGGREGATE, null, fuelConsumptionYearAggregateLoaderCallbacks);
    }

    @Override
    public String getTitle() {
        return getString(R.string.car_status_fuel_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_FUEL;
    }

    @Override
    protected boolean checkInternetOnResume() {
        return true;
    }

    /**
     * Shows the spinner, resets the latch to REFRESH_CALL_COUNT, then enqueues the requests. Each
     * callback decrements the latch whether it succeeds or fails, so the spinner stops only after
     * all of them have answered.
     */
    private void refresh() {
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);

        // Reset before any request is enqueued, so a callback that answers quickly decrements this
        // round's count and not a stale value.
        refreshLatch.set(REFRESH_CALL_COUNT);

        // Statistics
        Callback<io.moj.java.sdk.model.values.VehicleStatistics> statsCallback = new GetStatisticsCallback(this, vehicleId)
                .withDelete(Selection.equals("Id", vehicleId), VehicleStatistics.class);
        // Runs in every flavour; it is the one call counted when fuel efficiency is unavailable.
        App.getMojioClient().rest().getStatistics(vehicleId).enqueue(statsCallback);

        // Same flag as in REFRESH_CALL_COUNT; if the two disagree, the latch never reaches zero,
        // or reaches it before the calls end.
        if (App.getFlavourManager().isFuelEfficiencyAvailable()) {
            // Fuel efficiency week
            DateTime endOfToday = TimeUtils.getEndOfToday();
            // Year queries end at the end of the month, while week queries end at the end of
            // today.
            DateTime endOfMonth = TimeUtils.getEndOfMonth();

            Callback<ListResponse<Aggregate>> fuelEfficiencyWeekCallback = new GetAggregateCallback(this, vehicleId, MEASURE_EFFICIENCY, Scope.WEEK)
                    .withDelete(fuelEfficiencyWeekAggregateSelection, VehicleAggregate.class);
            // One-week window before the end of today, capped at 7 results by top(7).
            Query weekFuelEfficiencyQuery = new Query().top(7).since(endOfToday.minusWeeks(1).getMillis()).before(endOfToday.getMillis());
            App.getMojioClient().rest().getAggregate(vehicleId, MEASURE_EFFICIENCY, weekFuelEfficiencyQuery).enqueue(fuelEfficiencyWeekCallback);

            // Fuel efficiency year
            Callback<ListResponse<Aggregate>> fuelEfficiencyYearCallback = new GetAggregateCallback(this, vehicleId, MEASURE_EFFICIENCY, Scope.YEAR)
                    .withDelete(fuelEfficiencyYearAggregateSelection, VehicleAggregate.class);
            // One-year window ending at the end of the current month, capped at 12 results by
            // top(12).
            Query yearFuelEfficiencyQuery = new Query().top(12).since(endOfMonth.minusYears(1).getMillis()).before(endOfMonth.getMillis());
            App.getMojioClient().rest().getAggregate(vehicleId, MEASURE_EFFICIENCY, yearFuelEfficiencyQuery).enqueue(fuelEfficiencyYearCallback);

            // Fuel consumption week
            Callback<ListResponse<Aggregate>> fuelConsumptionWeekCallback = new GetAggregateCallback(this, vehicleId, MEASURE_CONSUMPTION, Scope.WEEK)
                    .withDelete(fuelConsumptionWeekAggregateSelection, VehicleAggregate.class);
            // Same one-week window and 7-result cap as the efficiency week query, for the
            // consumption measure.
            Query weekFuelConsumptionQuery = new Query().top(7).since(endOfToday.minusWeeks(1).getMillis()).before(endOfToday.getMillis());
            App.getMojioClient().rest().getAggregate(vehicleId, MEASURE_CONSUMPTION, weekFuelConsumptionQuery).enqueue(fuelConsumptionWeekCallback);

            // Fuel consumption year
            Callback<ListResponse<Aggregate>> fuelConsumptionYearCallback = new GetAggregateCallback(this, vehicleId, MEASURE_CONSUMPTION, Scope.YEAR)
                    .withDelete(fuelConsumptionYearAggregateSelection, VehicleAggregate.class);
            // Same one-year window and 12-result cap as the efficiency year query, for the
            // consumption measure.
            Query yearFuelConsumptionQuery = new Query().top(12).since(endOfMonth.minusYears(1).getMillis()).before(endOfMonth.getMillis());
            App.getMojioClient().rest().getAggregate(vehicleId, MEASURE_CONSUMPTION, yearFuelConsumptionQuery).enqueue(fuelConsumptionYearCallback);
        }
    }

    /**
     * decrementAndGet is atomic, so two callbacks that finish together each take off exactly one.
     * With fuel efficiency available the count runs 5, 4, 3, 2, 1, 0, and the spinner stops on the
     * fifth report. The <= 0 test still stops it if extra reports push the count below zero.
     */
    private void onRefreshComplete() {
        if (refreshLatch.decrementAndGet() <= 0) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reads the efficiency week rows for this vehicle, sorted by "Date" ascending, and passes each
     * result to the efficiency chart as week data.
     */
    private final LoaderManager.LoaderCallbacks<List<VehicleAggregate>> fuelEfficiencyWeekAggregateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VehicleAggregate>>() {
        @Override
        public Loader<List<VehicleAggregate>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), VehicleAggregate.class)
                    .withSelection(fuelEfficiencyWeekAggregateSelection)
                    .withAscending("Date");
        }

        @Override
        public void onLoadFinished(Loader<List<VehicleAggregate>> loader, List<VehicleAggregate> data) {
            fuelEfficiencyChartPresenter.setWeekData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<VehicleAggregate>> loader) {
        }
    };

    /**
     * Same as the week loader, but with the YEAR scope selection, feeding setYearData.
     */
    private final LoaderManager.LoaderCallbacks<List<VehicleAggregate>> fuelEfficiencyYearAggregateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VehicleAggregate>>() {
        @Override
        public Loader<List<VehicleAggregate>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), VehicleAggregate.class)
                    .withSelection(fuelEfficiencyYearAggregateSelection)
                    .withAscending("Date");
        }

        @Override
        public void onLoadFinished(Loader<List<VehicleAggregate>> loader, List<VehicleAggregate> data) {
            fuelEfficiencyChartPresenter.setYearData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<VehicleAggregate>> loader) {
        }
    };

    /**
     * Consumption counterpart of the efficiency week loader, feeding the consumption chart's week
     * data.
     */
    private final LoaderManager.LoaderCallbacks<List<VehicleAggregate>> fuelConsumptionWeekAggregateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VehicleAggregate>>() {
        @Override
        public Loader<List<VehicleAggregate>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), VehicleAggregate.class)
                    .withSelection(fuelConsumptionWeekAggregateSelection)
                    .withAscending("Date");
        }

        @Override
        public void onLoadFinished(Loader<List<VehicleAggregate>> loader, List<VehicleAggregate> data) {
            fuelConsumptionChartPresenter.setWeekData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<VehicleAggregate>> loader) {
        }
    };

    /**
     * Consumption counterpart of the efficiency year loader, feeding the consumption chart's year
     * data.
     */
    private final LoaderManager.LoaderCallbacks<List<VehicleAggregate>> fuelConsumptionYearAggregateLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VehicleAggregate>>() {
        @Override
        public Loader<List<VehicleAggregate>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), VehicleAggregate.class)
                    .withSelection(fuelConsumptionYearAggregateSelection)
                    .withAscending("Date");
        }

        @Override
        public void onLoadFinished(Loader<List<VehicleAggregate>> loader, List<VehicleAggregate> data) {
            fuelConsumptionChartPresenter.setYearData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<VehicleAggregate>> loader) {
        }
    };

    /**
     * Loads the statistics entity by the vehicle id for the current-fuel card.
     */
    private final LoaderManager.LoaderCallbacks<VehicleStatistics> statisticsLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleStatistics>() {
        @Override
        public Loader<VehicleStatistics> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), VehicleStatistics.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<VehicleStatistics> loader, VehicleStatistics data) {
            currentFuelPresenter.setVehicleStatistics(data);
        }

        @Override
        public void onLoaderReset(Loader<VehicleStatistics> loader) {
        }
    };

    /**
     * A single vehicle result feeds two presenters: the current-fuel card and the last-updated
     * label.
     */
    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(getContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            currentFuelPresenter.setVehicle(data);
            lastUpdatePresenter.setVehicle(data);
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }
    };

    /**
     * Static, holding the fragment only through a WeakReference, so a pending request does not
     * keep a destroyed fragment in memory. If the fragment is gone when the answer arrives, the
     * superclass still handles the response, but no error is shown and the latch is not touched.
     */
    private static class GetAggregateCallback extends AggregateDataPersistingCallback {

        private WeakReference<CarStatusFuelDetailFragment> parentRef;

        GetAggregateCallback(CarStatusFuelDetailFragment parent, String vehicleId, String measure, Scope scope) {
            super(vehicleId, measure, scope);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<ListResponse<Aggregate>> call, Response<ListResponse<Aggregate>> response) {
            // The superclass handles the response first, and the UI is updated only after that.
            super.onResponse(call, response);

            onFinished(response);
        }

        @Override
        public void onFailure(Call<ListResponse<Aggregate>> call, Throwable t) {
            super.onFailure(call, t);
            Log.e(TAG, "Failed to get fuel aggregate data", t);

            // A null response marks a transport failure, which onFinished treats as an error in
            // the same way as an unsuccessful HTTP status.
            onFinished(null);
        }

        /**
         * Shows an error for a null or non-2xx response, then counts the call as done either way,
         * so one failed request cannot leave the spinner running.
         */
        private void onFinished(@Nullable Response<ListResponse<Aggregate>> response) {
            CarStatusFuelDetailFragment parent = parentRef.get();
            if (parent != null) {
                if (response == null || !response.isSuccessful()) {
                    parent.getDialogHelper().showError(response);
                }
                parent.onRefreshComplete();
            }
        }
    }

    /**
     * Handles the statistics request in the same way as GetAggregateCallback: a weak parent
     * reference, an error dialog on failure, and one latch decrement per call.
     */
    private static class GetStatisticsCallback extends StatisticsDataPersistingCallback {

        private WeakReference<CarStatusFuelDetailFragment> parentRef;

        GetStatisticsCallback(CarStatusFuelDetailFragment parent, String vehicleId) {
            super(vehicleId, null);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onFailure(Call<io.moj.java.sdk.model.values.VehicleStatistics> call, Throwable t) {
            super.onFailure(call, t);
            Log.e(TAG, "Failed to get fuel statistics data", t);

            onFinished(null);
        }

        @Override
        public void onResponse(Call<io.moj.java.sdk.model.values.VehicleStatistics> call,
                               Response<io.moj.java.sdk.model.values.VehicleStatistics> response) {
            super.onResponse(call, response);
            // Verbose log of the raw response, written after the superclass has handled it.
            Log.v(TAG, "onResponse(" + response + ")");

            onFinished(response);
        }

        private void onFinished(@Nullable Response<io.moj.java.sdk.model.values.VehicleStatistics> response) {
            CarStatusFuelDetailFragment parent = parentRef.get();
            if (parent != null) {
                // Same rule as the aggregate callback: the error dialog appears for a transport
                // failure or a non-2xx status, and the latch is decremented in both cases.
                if (response == null || !response.isSuccessful()) {
                    parent.getDialogHelper().showError(response);
                }
                parent.onRefreshComplete();
            }
        }
    }
}
