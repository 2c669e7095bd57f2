/*
 * Turns a fetched ServiceScheduleList into a LocalServiceSchedule through the DataCallback
 * onTransform hook, building the local model straight from the response.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.values.ServiceScheduleList;
import io.moj.mobile.android.motion.data.model.LocalServiceSchedule;

import retrofit2.Callback;

public class ServiceScheduleDataPersistingCallback extends DataCallback<ServiceScheduleList, LocalServiceSchedule>{
    public ServiceScheduleDataPersistingCallback() {
        // The no-argument form passes a null wrapped callback to the parent.
        this(null);
    }

    public ServiceScheduleDataPersistingCallback(Callback<ServiceScheduleList> wrapped) {
        super(wrapped);
    }

    @Override
    public LocalServiceSchedule onTransform(ServiceScheduleList data) {
        LocalServiceSchedule localServiceSchedule = new LocalServiceSchedule(data);
        return localServiceSchedule;
    }
}
