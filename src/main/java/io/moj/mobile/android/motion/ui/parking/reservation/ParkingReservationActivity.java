/*
 * Hosts one fragment, chosen by class name in the launch intent, with its arguments bundle, below
 * a toolbar. The static factories build those intents for the reservation history list and for a
 * single reservation, and onCreate reads the same extras back to create the fragment. When the
 * intent's notification flag is set, the toolbar's up button is turned off and the options menu
 * gets a close action that opens the home screen instead.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class ParkingReservationActivity extends AuthenticatedActivity {
    // Bundle extra keys
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    /**
     * These extras are written by newIntent and read back in onCreate; the notification flag is
     * only read here and is false when the extra is absent.
     */
    private static final String EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE";
    private static final String EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION";
    // Fragment container view ID
    private static final int FRAGMENT_CONTAINER = R.id.container_content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The third argument turns on the up affordance only when the screen was not opened from a
        // notification.
        ToolbarUtils.setupActionBar(this, toolbar, !isNotification(), null);

        Bundle dataBundle = getIntent().getBundleExtra(EXTRA_DATA_BUNDLE);
        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
        // Fragment.instantiate creates the fragment by reflection from its class name and sets the
        // bundle as its arguments, so the named class must be a Fragment with a public no-argument
        // constructor.
        Fragment f = Fragment.instantiate(this, fragmentName, dataBundle);
        addFragment(FRAGMENT_CONTAINER, f, false, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If this reservation is opened from a notification, the menu is the close button. Otherwise,
        // the default menu can be used.
        boolean result = super.onCreateOptionsMenu(menu);
        if (isNotification()) {
            getMenuInflater().inflate(R.menu.menu_close, menu);
            // Clicks go to the action view's own listener, so the close item is handled here and
            // never reaches onOptionsItemSelected.
            View actionView = menu.findItem(R.id.close).getActionView();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(HomeActivity.newNormalStateIntent(ParkingReservationActivity.this, null));
                }
            });

            // Returning true makes the menu show even if the superclass returned false.
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back key.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static Intent newIntentForReservationHistory(Context context) {
        Bundle bundle = new Bundle();

        String fragmentName = ReservationHistoryFragment.class.getName();

        return newIntent(context, fragmentName, bundle);
    }

    public static Intent newIntentForReservation(Context context, String reservationId, long originalStartTime, long originalEndTime) {
        // ParkingReservationFragment packs the ID and both original times into its arguments; the
        // history list passes 0 for both times.
        Bundle bundle = ParkingReservationFragment.newArguments(reservationId, originalStartTime, originalEndTime);

        String fragmentName = ParkingReservationFragment.class.getName();

        return newIntent(context, fragmentName, bundle);
    }

    protected static Intent newIntent(Context context, String fragmentName, Bundle dataBundle) {
        Intent intent = new Intent(context, ParkingReservationActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_DATA_BUNDLE, dataBundle);
        return intent;
    }

    public boolean isNotification() {
        return getIntent().getBooleanExtra(EXTRA_IS_NOTIFICATION, false);
    }

    @Override
    public BaseFragment getFragment() {
        // Returns whatever fragment sits in the container, cast to BaseFragment; this is null
        // until onCreate has added one.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER);
    }

    /**
     * Change the title in the actionbar for dynamic screen title changes
     * @param stringResId the string to set the title to
     */
    public void setScreenTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title change is skipped.
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }
}
