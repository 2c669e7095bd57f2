/*
 * Hosts the parking map screen in a toolbar layout and opens the detail, car-list and
 * reservation-history screens. Its public methods also let callers change the action bar title.
 * The map fragment is added only on first creation; after recreation the fragment manager restores
 * it into the same container that getFragment reads.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.parking.details.ParkingDetailActivity;
import io.moj.mobile.android.motion.ui.parking.reservation.ParkingReservationActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class ParkingActivity extends AuthenticatedActivity {

    /**
     * One container id shared by onCreate and getFragment, so the lookup finds the fragment that
     * was added.
     */
    private static final int FRAGMENT_CONTAINER = R.id.container_content;

    public static Intent newIntent(Context context) {
        return new Intent(context, ParkingActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, null);

        // Skipped when state is restored, so a second map fragment is not stacked over the
        // restored one.
        if (savedInstanceState == null) {
            ParkingMapFragment fragment = ParkingMapFragment.newInstance();
            addFragment(FRAGMENT_CONTAINER, fragment, false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Simulate back button on Toolbar Up affordance. Semantics of Up and Back are not identical in Android
                onBackPressed();
                // Reports the Up press as handled so the superclass does not process it again.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public BaseFragment getFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Whatever fragment sits in the container, cast to BaseFragment; null before one is added.
        return (BaseFragment) fragmentManager.findFragmentById(FRAGMENT_CONTAINER);
    }

    public void onParkingDetails(ParkingPop parkingPop) {
        // Each of these starts a new screen on top without finishing this one, so back returns to
        // the map.
        Intent intent = ParkingDetailActivity.newIntentForDetailScreen(this, parkingPop);
        startActivity(intent);
    }

    public void onCarList(ParkingPop parkingPop) {
        Intent intent = ParkingDetailActivity.newIntentForCarListScreen(this, parkingPop);
        startActivity(intent);
    }

    public void onReservationHistory() {
        Intent intent = ParkingReservationActivity.newIntentForReservationHistory(this);
        startActivity(intent);
    }

    public void setScreenTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing when no action bar is set.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
