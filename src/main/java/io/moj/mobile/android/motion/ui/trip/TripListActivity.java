/*
 * Hosts TripHistoryFragment for one vehicle whose id comes from an intent extra. It also loads
 * that vehicle with an EntityLoader to show the vehicle name as the action bar subtitle. The
 * fragment is added only on first creation, and after recreation the fragment manager's saved
 * instance is relied on. The loader is initialised on every create. The home button simply
 * finishes.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.util.VehicleUtils;

public class TripListActivity extends AuthenticatedActivity {
    private static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";

    /**
     * Identifies the vehicle-name loader within this activity's LoaderManager.
     */
    private static final int LOADER_ID_VEHICLE_NAME = 0;
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";

    private LoaderManager.LoaderCallbacks<Vehicle> vehicleNameLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            // Falls back to an empty string, so the loader never receives a null id.
            String vehicleId = "";
            if (args != null && args.getString(BUNDLE_KEY_VEHICLE_ID) != null) {
                vehicleId = args.getString(BUNDLE_KEY_VEHICLE_ID);
            }
            return new EntityLoader<>(getBaseContext(), Vehicle.class, vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle data) {
            ActionBar actionBar = getSupportActionBar();
            // A null result leaves the subtitle unchanged rather than clearing it.
            if (actionBar != null && data != null) {
                actionBar.setSubtitle(VehicleUtils.getTitleName(getBaseContext(), data, false));
            }
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {}
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_window);

        String vehicleId = getIntent().getStringExtra(EXTRA_VEHICLE_ID);

        if (savedInstanceState == null) {
            // Guarded by savedInstanceState so recreation does not stack a second copy on top of
            // the restored fragment.
            addFragment(R.id.container_content, TripHistoryFragment.newInstance(vehicleId), false, false);
        }

        // Every time, so the new action bar gets the vehicle name after recreation too.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        // If a loader with this id already exists, initLoader reuses it and ignores the new
        // bundle, redelivering its last result to the callbacks.
        getSupportLoaderManager().initLoader(LOADER_ID_VEHICLE_NAME, bundle, vehicleNameLoaderCallbacks);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up simply finishes, returning to whatever started this activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public static Intent newIntent(Context context, Vehicle vehicle) {
        Intent intent = new Intent(context, TripListActivity.class);
        // Only the id is sent; the vehicle is loaded again by id. The vehicle argument must be
        // non-null.
        intent.putExtra(EXTRA_VEHICLE_ID, vehicle.getId());
        return intent;
    }
}
