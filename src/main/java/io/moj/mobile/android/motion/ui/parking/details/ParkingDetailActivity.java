/*
 * Hosts the parking-detail screens in a single activity. Each static factory pairs a fragment
 * class name with that fragment's own argument bundle and stores both as intent extras. onCreate
 * reads them back and instantiates the named fragment into the content container. Once the
 * activity is running, fragments move the flow forward through onCarList and onConfirmReservation,
 * which add new fragments to the same container. Fragments retitle the toolbar through
 * setScreenTitle.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class ParkingDetailActivity extends AuthenticatedActivity {

    private static final int FRAGMENT_CONTAINER = R.id.container_content;

    /**
     * newIntent writes these two keys and onCreate reads them back.
     */
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE";

    public static Intent newIntentForDetailScreen(Context context, ParkingPop parkingPop) {
        Bundle args = ParkingDetailFragment.newArguments(parkingPop);
        String fragmentName = ParkingDetailFragment.class.getName();
        return newIntent(context, fragmentName, args);
    }

    public static Intent newIntentForCarListScreen(Context context, ParkingPop parkingPop) {
        Bundle args = ParkingDetailCarListFragment.newArguments(parkingPop);
        String fragmentName = ParkingDetailCarListFragment.class.getName();
        return newIntent(context, fragmentName, args);
    }

    /**
     * Opens the confirmation screen for an existing reservation. oldParkingReservation and
     * justExtend go straight into the fragment's arguments.
     */
    public static Intent newIntentForPaymentScreen(Context context, ParkingPop parkingPop, ParkingReservation oldParkingReservation, boolean justExtend) {
        Bundle args = ParkingConfirmReservationFragment.newArguments(parkingPop, oldParkingReservation, justExtend);
        String fragmentName = ParkingConfirmReservationFragment.class.getName();
        return newIntent(context, fragmentName, args);
    }

    private static Intent newIntent(Context context, String fragmentName, Bundle dataBundle) {
        Intent intent = new Intent(context, ParkingDetailActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_DATA_BUNDLE, dataBundle);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, null);

        Bundle dataBundle = getIntent().getBundleExtra(EXTRA_DATA_BUNDLE);
        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);

        // Runs only on a fresh start. After recreation, the fragment manager restores the fragment
        // already in the container, so adding another one here would stack a second copy.
        if (savedInstanceState == null) {
            // Fragment.instantiate creates the fragment by class name through reflection and sets
            // dataBundle as its arguments. The named class therefore needs a public no-argument
            // constructor.
            Fragment fragment = Fragment.instantiate(this, fragmentName, dataBundle);
            addFragment(FRAGMENT_CONTAINER, fragment, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button instead of navigating to a
            // parent activity.
            case android.R.id.home:
                wasHandled = true;
                onBackPressed();
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }
        return wasHandled;
    }

    @Override
    public BaseFragment getFragment() {
        // Returns whichever fragment is currently in the content container, cast to BaseFragment.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER);
    }

    public void onCarList(ParkingPop parkingPop) {
        addFragment(R.id.container_content, ParkingDetailCarListFragment.newInstance(parkingPop), true, true);
    }

    /**
     * The car list calls this once the chosen vehicle has a license plate. It passes the vehicle
     * id and the plate on to the confirmation fragment.
     */
    public void onConfirmReservation(ParkingPop parkingPop, String selectedVehicleId, String newLicensePlate) {
        addFragment(R.id.container_content, ParkingConfirmReservationFragment.newInstance(parkingPop, selectedVehicleId, newLicensePlate), true, true);
    }

    public void setScreenTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when no action bar was set up, so the title is applied
        // only when one exists.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setScreenTitle(@StringRes int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }
}
