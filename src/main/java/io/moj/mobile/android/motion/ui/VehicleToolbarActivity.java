/*
 * The toolbar subtitle is first set from the vehicle name extra so something shows at once. If a
 * vehicle id extra is present, a loader then fetches the stored Vehicle and replaces the subtitle
 * with VehicleUtils' title name, passing shouldShowOfflineState. Without an id, no loader starts
 * and the subtitle keeps the extra's name.
 */
package io.moj.mobile.android.motion.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.util.VehicleUtils;

/**
 * A toolbar screen about one vehicle, whose name is shown as the toolbar subtitle. Live screens
 * (shouldShowOfflineState) also mark an offline vehicle in it.
 */
public abstract class VehicleToolbarActivity extends ToolbarActivity {

    /**
     * Read from this activity's intent, so subclasses' intents must carry them.
     */
    protected static final String EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID";
    protected static final String EXTRA_VEHICLE_NAME = "EXTRA_VEHICLE_NAME";

    /**
     * Only needs to be unique within this activity's own loader manager.
     */
    private static final int LOADER_ID_VEHICLE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name from the intent is shown until the stored vehicle is loaded.
        setSubtitle(getIntent().getStringExtra(EXTRA_VEHICLE_NAME));
        if (getVehicleId() != null) {
            getSupportLoaderManager().initLoader(LOADER_ID_VEHICLE, null, vehicleLoaderCallbacks);
        }
    }

    public String getVehicleId() {
        return getIntent().getStringExtra(EXTRA_VEHICLE_ID);
    }

    protected boolean shouldShowOfflineState() {
        return false;
    }

    private void setSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        // A missing name extra or an absent action bar leaves the subtitle as it was.
        if (actionBar != null && subtitle != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    private final LoaderManager.LoaderCallbacks<Vehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<Vehicle>() {
        @Override
        public Loader<Vehicle> onCreateLoader(int id, Bundle args) {
            return new EntityLoader<>(VehicleToolbarActivity.this, Vehicle.class, getVehicleId());
        }

        @Override
        public void onLoadFinished(Loader<Vehicle> loader, Vehicle vehicle) {
            // A null result, such as no stored vehicle, keeps the subtitle from the intent.
            if (vehicle != null) {
                setSubtitle(VehicleUtils.getTitleName(VehicleToolbarActivity.this, vehicle, shouldShowOfflineState()));
            }
        }

        @Override
        public void onLoaderReset(Loader<Vehicle> loader) {
        }
    };
}
