/*
 * Hosts one car-status fragment chosen by class name and feeds it the results of three vehicle
 * requests. newIntent records the fragment class, its arguments, the VIN and the vehicle id as
 * extras. On first creation, onCreate instantiates that fragment and then calls syncData, which
 * enqueues the vehicle, decoded-VIN and next-service-schedule requests. Each request's callback
 * holds the activity weakly and reports a success flag through the matching on...Response method,
 * which forwards it to whatever fragment is in the content container. retryRequest reruns all
 * three requests, and the list-request methods open detail screens.
 */
package io.moj.mobile.android.motion.ui.car_status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.NextServiceSchedule;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.NextServiceScheduleDataPersistingCallback;
import io.moj.mobile.android.motion.ui.VehicleToolbarActivity;
import io.moj.mobile.android.motion.ui.car_status.detail.CarStatusDetailActivity;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity can host any {@link CarStatusBaseFragment}, requests the vehicle data and forwards
 * the responses to the hosted fragment.
 */
public class CarStatusActivity extends VehicleToolbarActivity {
    /**
     * Keys for the extras written by newIntent and read back in onCreate.
     */
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";
    private static final String EXTRA_VIN = "EXTRA_VIN";

    /**
     * Read on every onCreate, including after recreation, because syncData hands it to the
     * schedule persisting callback.
     */
    private String vin;

    /**
     * The public entry point always opens CarStatusFragment, with arguments built from the
     * vehicle's id and VIN. The vehicle must be non-null because its getters are called here and
     * in the private overload.
     */
    public static Intent newIntent(Context context, Vehicle vehicle) {
        return newIntent(context,
                CarStatusFragment.class,
                CarStatusFragment.newArguments(vehicle.getId(), vehicle.getVIN()),
                vehicle);
    }

    private static Intent newIntent(Context context, Class<? extends CarStatusBaseFragment> fragmentClass,
                                    Bundle args, Vehicle vehicle) {
        Intent intent = new Intent(context, CarStatusActivity.class);
        // Only the class name is stored; onCreate rebuilds the instance with Fragment.instantiate,
        // so the fragment class needs a public no-argument constructor.
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentClass.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        intent.putExtra(EXTRA_VIN, vehicle.getVIN());
        // The vehicle id is stored under a literal key rather than one of the constants above.
        intent.putExtra("EXTRA_VEHICLE_ID", vehicle.getId());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vin = getIntent().getStringExtra(EXTRA_VIN);

        // Both fragment creation and the data sync happen only on first creation. After recreation
        // the restored fragment is kept and no new requests are sent, so fresh data needs
        // retryRequest.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
            Bundle fragmentArgs = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);
            Fragment f = Fragment.instantiate(this, fragmentName, fragmentArgs);
            addFragment(R.id.container_content, f, false, false);

            // The requests are enqueued after the fragment is added, and their callbacks look the
            // fragment up through getFragment when they arrive.
            syncData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up follows the same path as the back button rather than calling finish directly.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public CarStatusBaseFragment getFragment() {
        // The cast assumes that anything in the content container is a CarStatusBaseFragment. The
        // result is null when nothing has been added, which the forwarding methods below check
        // for.
        return (CarStatusBaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    @Override
    protected boolean shouldShowOfflineState() {
        return true;
    }

    public void onServiceBulletinListRequested(String vehicleId, String vin) {
        startActivity(CarStatusDetailActivity.newServiceBulletinListIntent(this, vehicleId, vin));
    }

    public void onDtcListRequested(String vehicleId) {
        startActivity(CarStatusDetailActivity.newDtcListIntent(this, vehicleId));
    }

    public void onRecallListRequested(String vehicleId, String vin) {
        startActivity(CarStatusDetailActivity.newRecallListIntent(this, vehicleId, vin));
    }

    /**
     * If no fragment is present, the result is dropped rather than queued.
     */
    public void onVehicleResponse(boolean isSuccessful) {
        CarStatusBaseFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onVehicleResponse(isSuccessful);
        }
    }

    public void onNextServiceScheduleResponse(boolean isSuccessful) {
        CarStatusBaseFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onNextServiceScheduleResponse(isSuccessful);
        }
    }

    public void onVinResponse(boolean isSuccessful) {
        CarStatusBaseFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onVinResponse(isSuccessful);
        }
    }

    /**
     * All three requests are sent again, not only the one that failed.
     */
    public void retryRequest() {
        syncData();
    }

    /** Syncs vehicle data for car status. */
    private void syncData() {
        // The three requests run independently and may finish in any order, so one sync gives the
        // fragment up to three separate callbacks. The vehicle and VIN callbacks are wrapped by
        // DataPersistingCallback, and the schedule callback by
        // NextServiceScheduleDataPersistingCallback keyed by vin.
        String vehicleId = getVehicleId();

        // Request vehicle data.
        App.getMojioClient().rest().getVehicle(vehicleId)
                .enqueue(DataPersistingCallback.wrap(new VehiclesCallback(this)));

        // Request vehicle VIN decoded.
        App.getMojioClient().rest().getVehicleVinDetails(vehicleId)
                .enqueue(DataPersistingCallback.wrap(new VehicleVinCallback(this)));

        // Request next service schedule.
        App.getMojioClient().rest().getNextServiceSchedule(vehicleId)
                .enqueue(new NextServiceScheduleDataPersistingCallback(vin,
                        new NextServiceScheduleCallback(this)));
    }

    /**
     * A static nested class with a weak reference, so a pending request does not keep a destroyed
     * activity reachable; the other two callbacks follow the same pattern.
     */
    static class VehiclesCallback implements Callback<Vehicle> {
        private WeakReference<CarStatusActivity> parentRef;

        public VehiclesCallback(CarStatusActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Vehicle> call, Response<Vehicle> response) {
            CarStatusActivity parent = parentRef.get();
            // A response that arrives while the activity is inactive is dropped completely; it is
            // not even reported as a failure.
            if (parent != null && parent.isActive()) {
                if (response != null && response.isSuccessful()) {
                    parent.onVehicleResponse(true);
                } else {
                    // A null or non-2xx response goes to onFailure with a null throwable, so the
                    // fragment sees the same false flag as for a network error.
                    onFailure(call, null);
                }
            }
        }

        @Override
        public void onFailure(Call<Vehicle> call, Throwable t) {
            CarStatusActivity parent = parentRef.get();
            // Unlike onResponse, failures are reported without an isActive check, as long as the
            // activity can still be reached.
            if (parent != null) {
                parent.onVehicleResponse(false);
            }
        }
    }

    static class VehicleVinCallback implements Callback<VinDetails> {
        private WeakReference<CarStatusActivity> parentRef;

        public VehicleVinCallback(CarStatusActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<VinDetails> call, Response<VinDetails> response) {
            CarStatusActivity parent = parentRef.get();
            if (parent != null && parent.isActive()) {
                if (response != null && (response.isSuccessful() || response.code() == 404)) {
                    // A 404 response is also treated as a successful one.
                    parent.onVinResponse(true);
                } else {
                    // Any code other than 2xx or 404, for example 500, ends here as a failure.
                    onFailure(call, null);
                }
            }
        }

        @Override
        public void onFailure(Call<VinDetails> call, Throwable t) {
            CarStatusActivity parent = parentRef.get();
            if (parent != null) {
                parent.onVinResponse(false);
            }
        }
    }

    static class NextServiceScheduleCallback implements Callback<NextServiceSchedule> {
        private WeakReference<CarStatusActivity> parentRef;

        public NextServiceScheduleCallback(CarStatusActivity parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<NextServiceSchedule> call, Response<NextServiceSchedule> response) {
            CarStatusActivity parent = parentRef.get();
            if (parent != null && parent.isActive()) {
                if (response != null && response.isSuccessful()) {
                    parent.onNextServiceScheduleResponse(true);
                } else {
                    onFailure(call, null);
                }
            }
        }

        @Override
        public void onFailure(Call<NextServiceSchedule> call, Throwable t) {
            CarStatusActivity parent = parentRef.get();
            if (parent != null) {
                parent.onNextServiceScheduleResponse(false);
            }
        }
    }
}
