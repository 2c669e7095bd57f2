package io.moj.mobile.android.motion.ui.trip.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.ui.VehicleToolbarActivity;

/**
 * Hosts one TripDetailFragment for the trip named in the launch extras, under a toolbar titled
 * from trip_details_title.
 */
public class TripDetailActivity extends VehicleToolbarActivity {

    private static final String TAG = TripDetailActivity.class.getSimpleName();

    private static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";

    /**
     * Get an {@code Intent} to launch the {@code TripDetailActivity}.
     *
     * @param context     This application's {@code Context}.
     * @param tripId      The ID of the trip to retrieve and display details for
     * @param vehicleId   The ID of the vehicle that took the trip
     * @param vehicleName The name of the vehicle associated with this trip
     * @return The new launch {@code Intent}.
     */
    public static Intent newIntent(@NonNull Context context,
                                   @NonNull String tripId,
                                   @NonNull String vehicleId,
                                   @Nullable String vehicleName) {
        Intent intent = new Intent(context, TripDetailActivity.class);
        intent.putExtra(EXTRA_TRIP_ID, tripId);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_VEHICLE_NAME, vehicleName);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent args = getIntent();
        String tripId = args.getStringExtra(EXTRA_TRIP_ID);
        String vehicleId = args.getStringExtra(EXTRA_VEHICLE_ID);
        String vehicleName = args.getStringExtra(EXTRA_VEHICLE_NAME);
        // Opening a trip makes its vehicle the stored selected vehicle, so the choice outlasts
        // this screen. A missing extra stores null.
        Preference.SELECTED_VEHICLE.setValue(this, vehicleId);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            // Add content for the initial creation
            addFragment(R.id.container_content,
                    TripDetailFragment.newInstance(vehicleId, tripId, vehicleName),
                    false,
                    false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up finishes this activity, which returns to whatever screen launched it rather than
            // to a fixed parent.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.trip_details_title);
    }
}
