/*
 * Lets parking reservation screens reach their host activity as a ParkingReservationActivity. It
 * returns null when the fragment is detached or hosted by any other activity, so callers must
 * check for null.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.app.Activity;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.ui.BaseFragment;

public abstract class BaseParkingReservationFragment extends BaseFragment {

    @Nullable
    public ParkingReservationActivity getParkingReservationActivity() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof ParkingReservationActivity) {
            return (ParkingReservationActivity) activity;
        } else {
            return null;
        }
    }
}
