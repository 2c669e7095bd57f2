package io.moj.mobile.android.motion.ui.car_status;

import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;

/**
 * This fragment is a convenience class for all car status fragments. This fragment promises that its host
 * is a {@link CarStatusActivity} which hosts the network calls for the vehicle and its API-decoded VIN
 * and gives each of its children access to the observed response.
 */
public abstract class CarStatusBaseFragment extends BaseToolbarFragment {

    /**
     * Throws ClassCastException if the host is not a CarStatusActivity. Returns null while the
     * fragment is detached.
     */
    public CarStatusActivity getCarStatusActivity() {
        return (CarStatusActivity) getActivity();
    }

    /**
     * These are no-op defaults. Subclasses override only the responses they display.
     */
    public void onVehicleResponse(boolean isSuccessful) {

    }

    public void onNextServiceScheduleResponse(boolean isSuccessful) {

    }

    public void onVinResponse(boolean isSuccessful) {

    }
}
