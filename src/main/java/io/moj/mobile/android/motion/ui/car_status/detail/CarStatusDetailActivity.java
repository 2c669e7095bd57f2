/*
 * Hosts a single detail fragment whose class and arguments come from the launching intent. Each
 * static factory builds that intent with three extras: the fragment's class name, the fragment's
 * own argument bundle, and the vehicle id under the key EXTRA_VEHICLE_ID. onCreate reads the first
 * two back to instantiate and attach the fragment. Adding a new detail screen means adding a
 * factory that fills the same extras.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.VehicleToolbarActivity;

public class CarStatusDetailActivity extends VehicleToolbarActivity {

    /**
     * Both extras are written only by the factories below and read back in onCreate. A factory
     * that skips either one leaves onCreate without a fragment class or without arguments.
     */
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";

    public static Intent newBatteryDetailIntent(Context context, String vehicleId) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, CarStatusBatteryDetailFragment.class.getName());
        // Arguments come from the fragment's own newArguments helper, so the bundle format stays
        // owned by that fragment class.
        intent.putExtra(EXTRA_FRAGMENT_ARGS, CarStatusBatteryDetailFragment.newArguments(vehicleId));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    public static Intent newFuelDetailIntent(Context context, String vehicleId) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, CarStatusFuelDetailFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, CarStatusFuelDetailFragment.newArguments(vehicleId));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    public static Intent newDtcListIntent(Context context, String vehicleId) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, DtcListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, DtcListFragment.newArguments(vehicleId));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    /**
     * Recall, bulletin and car-info screens take the VIN as well as the vehicle id and pass both
     * into the fragment arguments; only the id goes into the separate vehicle extra.
     */
    public static Intent newRecallListIntent(Context context, String vehicleId, String vin) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, RecallsListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, RecallsListFragment.newArguments(vehicleId, vin));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    public static Intent newServiceBulletinListIntent(Context context, String vehicleId, String vin) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, ServiceBulletinListFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, ServiceBulletinListFragment.newArguments(vehicleId, vin));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    /**
     * Takes a whole Vehicle and reads its id and VIN, so the vehicle must be non-null. The
     * service-schedule factory below works the same way.
     */
    public static Intent newIntentForWarrantySchedule(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, WarrantyScheduleDetailFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS,
                WarrantyScheduleDetailFragment.newArguments(vehicle.getId(), vehicle.getVIN()));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicle.getId());
        return intent;
    }

    public static Intent newIntentForServiceSchedule(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, FullServiceScheduleFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS,
                FullServiceScheduleFragment.newArguments(vehicle.getId(), vehicle.getVIN()));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicle.getId());
        return intent;
    }

    public static Intent newIntentForCarInfo(Context context, String vehicleId, String vin) {
        Intent intent = new Intent(context, CarStatusDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, CarInfoDetailFragment.class.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, CarInfoDetailFragment.newArguments(vehicleId, vin));
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, the fragment manager restores the fragment already in container_content,
        // so a fragment is created only on a fresh start. Running the replace again would discard
        // the restored fragment and its state.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
            Bundle fragmentArgs = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);
            // Fragment.instantiate builds the fragment by class name through reflection and
            // attaches the argument bundle, so each hosted fragment needs a public no-argument
            // constructor.
            Fragment fragment = Fragment.instantiate(this, fragmentName, fragmentArgs);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment)
                    .commit();
        }
    }

    /**
     * Returns true whichever fragment is hosted.
     */
    @Override
    protected boolean shouldShowOfflineState() {
        return true;
    }
}
