/*
 * Shows the list of vehicles for notification settings, reusing the shared settings vehicle-list
 * base class. It adds its own title and analytics screen. When the user picks a vehicle, it is
 * passed to the hosting settings activity's onVehicleNotificationSelected.
 */
package io.moj.mobile.android.motion.ui.settings.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.settings.SettingsVehicleListAdapter;
import io.moj.mobile.android.motion.ui.settings.SettingsVehicleListFragment;

public class SettingsNotificationsVehicleListFragment extends SettingsVehicleListFragment implements SettingsVehicleListAdapter.OnItemSelectedListener {

    public static SettingsNotificationsVehicleListFragment newInstance() {
        final SettingsNotificationsVehicleListFragment f = new SettingsNotificationsVehicleListFragment();
        f.setArguments(newArguments());
        return f;
    }

    /**
     * Returns null, so newInstance creates the fragment with no arguments.
     */
    public static Bundle newArguments() {
        return null;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SettingsVehicleListAdapter adapter = getAdapter();
        // Sends selection taps from the base class's adapter back to onItemSelected in this
        // fragment.
        adapter.setOnItemSelectedListener(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_notifications_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_NOTIFICATIONS_LIST;
    }

    @Override
    public void onItemSelected(final Vehicle vehicle) {
        getSettingsActivity().onVehicleNotificationSelected(vehicle);
    }
}
