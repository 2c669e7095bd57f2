/*
 * Hosts the notification list fragment under a toolbar and keeps the vehicle list that decides
 * where the settings menu item leads. On creation it starts a local vehicle loader and also
 * enqueues a remote vehicle fetch, handing the results to a DataPersistingCallback configured
 * withDelete for Vehicle. The loader's result is stored in vehicleList. The fragment turns the
 * manage-notifications menu on or off through enabledManageNotificationsMenu, which invalidates
 * the options menu so that onCreateOptionsMenu runs again and either inflates the menu or leaves
 * it empty.
 */
package io.moj.mobile.android.motion.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.VehicleMojioMapLoader;
import io.moj.mobile.android.motion.data.model.VehicleMojioMap;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

import java.util.List;

public class NotificationListActivity extends AuthenticatedActivity {
    private static final int LOADER_VEHICLES = 0;
    /**
     * Set only by the vehicle loader. It stays null until the first load finishes, and the menu
     * handler treats null like any count other than one.
     */
    private List<Vehicle> vehicleList;
    /**
     * Starts false, so no menu item is shown until the fragment reports that at least one vehicle
     * exists.
     */
    private boolean manageNotificationsEnabled;

    @SuppressWarnings("unused")
    public static Intent newIntent(Context context) {
        return new Intent(context, NotificationListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.notifications_title);
        // Adds the fragment only on a fresh start. After recreation the FragmentManager restores
        // it, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, NotificationListFragment.newInstance(), false, false);
        }
        // initLoader reconnects to an existing loader after a configuration change instead of
        // creating a new one.
        getSupportLoaderManager().initLoader(LOADER_VEHICLES, null, vehiclesLoaderCallbacks);
        // Caps the remote vehicle request at the count held in an integer resource.
        Query query = new Query()
                .top(getResources().getInteger(R.integer.vehicles_to_sync));
        App.getMojioClient().rest()
                .getVehicles(query)
                .enqueue(new DataPersistingCallback<Vehicle>().withDelete(Vehicle.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.menu_notifications:
                // Settings are scoped to a vehicle only when exactly one non-null vehicle is
                // loaded, using its id and mojio id. A list of two vehicles, an empty list or a
                // list not yet loaded opens the general notifications settings instead.
                startActivity(vehicleList != null && vehicleList.size() == 1 && vehicleList.get(0) != null
                        ? SettingsActivity.newNotificationsIntent(this, vehicleList.get(0).getId(), vehicleList.get(0).getMojioId())
                        : SettingsActivity.newNotificationsIntent(this));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (manageNotificationsEnabled) {
            getMenuInflater().inflate(R.menu.menu_activity_stream, menu);
        }
        // Returns true even when nothing was inflated, so the menu stays enabled and can be filled
        // later on invalidation.
        return true;
    }

    /**
     * Called by the fragment once its vehicle loader finishes. Invalidating the menu makes
     * onCreateOptionsMenu run again with the new flag.
     */
    void enabledManageNotificationsMenu(boolean enable) {
        manageNotificationsEnabled = enable;
        this.invalidateOptionsMenu();
    }


    private LoaderManager.LoaderCallbacks<VehicleMojioMap> vehiclesLoaderCallbacks = new LoaderManager.LoaderCallbacks<VehicleMojioMap>() {
        @Override
        public Loader<VehicleMojioMap> onCreateLoader(int id, Bundle args) {
            return new VehicleMojioMapLoader(getBaseContext());
        }

        @Override
        public void onLoadFinished(Loader<VehicleMojioMap> loader, VehicleMojioMap data) {
            // Only the vehicles in the loaded map are kept; the rest of the map is not used here.
            setVehicleList(data.getVehicles());
        }

        @Override
        public void onLoaderReset(Loader<VehicleMojioMap> loader) {

        }
    };
    private void setVehicleList(List<Vehicle> vehicleList) {
        this.vehicleList = vehicleList;
    }
}
