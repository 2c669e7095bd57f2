/*
 * Links a next-service schedule to the VIN it was requested for, so DataCallback can persist it.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.values.NextServiceSchedule;
import io.moj.mobile.android.motion.data.model.LocalNextServiceSchedule;

import retrofit2.Callback;

public class NextServiceScheduleDataPersistingCallback extends DataCallback<NextServiceSchedule, LocalNextServiceSchedule> {

    /**
     * This key ties the stored schedule to its vehicle.
     */
    private String vin;

    public NextServiceScheduleDataPersistingCallback(String vin, Callback<NextServiceSchedule> wrapped) {
        super(wrapped);
        this.vin = vin;
    }

    @Override
    public LocalNextServiceSchedule onTransform(NextServiceSchedule data) {
        // A null VIN makes this return null, which makes DataCallback skip storing and forward the
        // response unchanged.
        return vin == null ? null : new LocalNextServiceSchedule(vin, data);
    }
}
