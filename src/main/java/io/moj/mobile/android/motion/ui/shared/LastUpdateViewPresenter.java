package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.TimeUtils;

/**
 * Presenter for the last update view
 */
public class LastUpdateViewPresenter {

    //Child views
    private TextView root;

    /**
     * Creates a new pressenter with the {@link TextView} for displaying the last update time.
     *
     * @param lastUpdateText the text view
     */
    public LastUpdateViewPresenter(TextView lastUpdateText) {
        root = lastUpdateText;
    }

    /**
     * Sets the vehicle
     *
     * @param vehicle the vehicle to display a last update for
     */
    public void setVehicle(Vehicle vehicle) {
        // A null vehicle leaves the view untouched: it is neither hidden nor updated.
        if (vehicle != null) {
            // The first non-null time wins, in this order: gateway time, last modified, last
            // contact, created on. If all four are null, setTimestamp hides the view.
            Long updateTime = vehicle.getGatewayTime();
            if (updateTime == null) {
                updateTime = vehicle.getLastModified();
            }
            if (updateTime == null) {
                updateTime = vehicle.getLastContactTime();
            }
            if (updateTime == null) {
                updateTime = vehicle.getCreatedOn();
            }
            setTimestamp(updateTime);
        }
    }

    /**
     * Sets the timestap to display the update for
     *
     * @param timestamp the latest update time
     */
    public void setTimestamp(Long timestamp) {
        // With no timestamp or no context the view is hidden, and its previous text is left in
        // place.
        Context context = root.getContext() == null ? null : root.getContext().getApplicationContext();
        boolean displayTimestamp = timestamp != null && context != null;

        if (displayTimestamp) {
            String time = TimeUtils.getRelativeTimeSpanString(context, timestamp);
            root.setText(context.getString(R.string.data_received_format, time));
        }
        root.setVisibility(displayTimestamp ? View.VISIBLE : View.GONE);
    }
}
