/*
 * Base for parking screens, giving typed access to the host ParkingActivity.
 */
package io.moj.mobile.android.motion.ui.parking.map;

import android.app.Activity;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class ParkingFragment extends BaseFragment {
    /**
     * Returns null when detached or hosted by another activity, so callers must check before use.
     */
    protected ParkingActivity getParkingActivity() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof ParkingActivity) {
            return (ParkingActivity) activity;
        }
        return null;
    }
}
