/*
 * Base class for the parking-detail fragments that gives them typed access to their host activity.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.app.Activity;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class ParkingDetailBaseFragment extends BaseFragment {

    /**
     * get host activity and return it only if
     * it matches type
     */
    protected ParkingDetailActivity getParkingDetailActivity() {
        Activity activity = getActivity();
        if (activity != null) {
           activity = activity instanceof ParkingDetailActivity
                    ? (ParkingDetailActivity) activity
                    : null;
        }
        // Null when the fragment is detached or hosted by another activity, so callers must check
        // the result before using it.
        return (ParkingDetailActivity) activity;
    }
}
