/*
 * Turns a list of activity stream objects into extended objects that carry a sort timestamp, so
 * that DataCallback can persist them. Computing the timestamp needs a Context, which is held
 * weakly.
 */
package io.moj.mobile.android.motion.data.callback;

import android.content.Context;

import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.mobile.android.motion.ui.notification.ActivityObjectExtended;
import io.moj.mobile.android.motion.util.ActivityObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;

public class ActivityObjectDataPersistingCallback extends DataCallback<ListResponse<ActivityObject>, ListResponse<ActivityObjectExtended>> {

    /**
     * A weak reference, so a request still in flight does not keep the Context alive.
     */
    private WeakReference<Context> contextWeakReference;

    public ActivityObjectDataPersistingCallback(Context context, Callback<ListResponse<ActivityObject>> wrapped) {
        super(wrapped);
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public ListResponse<ActivityObjectExtended> onTransform(ListResponse<ActivityObject> data) {
        // The Context can be collected between the request and the response, so it must be checked
        // for null here.
        Context context = contextWeakReference.get();
        ListResponse<ActivityObjectExtended> transformedResponse;
        // Without a Context no timestamps can be computed, so an empty, non-null response is
        // returned. DataCallback then still looks up a transformer and writer for it.
        if (context == null) {
            transformedResponse = new ListResponse<>();
        } else {
            transformedResponse = new ListResponse<>();
            // A null or empty input list leaves the data of the new response unset.
            if (data != null && data.getData() != null && !data.getData().isEmpty()) {
                List<ActivityObject> listData = data.getData();
                List<ActivityObjectExtended> transformedData = new ArrayList<>(listData.size());

                for (ActivityObject activityObject : listData) {
                    ActivityObjectExtended extendedObject = ActivityObjectExtended.createFromActivityObject(activityObject);
                    // The timestamp is stored on each extended object so that stored items can be
                    // ordered by it.
                    long timestamp = ActivityObjectUtils.getTimestamp(context, activityObject);
                    extendedObject.setSortTimestamp(timestamp);
                    transformedData.add(extendedObject);
                }

                transformedResponse.setData(transformedData);
            }
        }
        return transformedResponse;
    }
}
