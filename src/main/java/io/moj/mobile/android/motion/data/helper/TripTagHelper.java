/*
 * Adds or removes a tag on a trip through the Mojio REST API, then re-reads the trip so the caller
 * receives its updated state. Both operations use TripSyncCallback. It turns the tag call's result
 * into a follow-up trip fetch, or into a failure for the caller's Callback<Trip>. For a 403
 * response it also shows a modal error on the fragment.
 */
package io.moj.mobile.android.motion.data.helper;

import android.support.annotation.NonNull;

import io.moj.java.sdk.MojioClient;
import io.moj.java.sdk.Resource;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.model.TripTag;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ErrorUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripTagHelper {

    private static final String TAG = TripTagHelper.class.getSimpleName();

    private MojioClient mojioClient;

    public TripTagHelper(MojioClient client) {
        mojioClient = client;
    }

    public void tagTrip(@NonNull String vehicleId, @NonNull String tripId, @NonNull TripTag tag, Callback<Trip> callback, BaseFragment fragment) {
        // The tag is sent by its key; the tag call's own body is ignored, and the caller is
        // answered from the later trip fetch.
        mojioClient.rest().addTag(Resource.TRIP.getPath(), tripId, tag.getKey())
                .enqueue(new TripSyncCallback<>(vehicleId, tripId, callback, fragment));
    }

    public void untagTrip(@NonNull String vehicleId, @NonNull String tripId, @NonNull TripTag tag, Callback<Trip> callback, BaseFragment fragment) {
        mojioClient.rest().deleteTag(Resource.TRIP.getPath(), tripId, tag.getKey())
                .enqueue(new TripSyncCallback<>(vehicleId, tripId, callback, fragment));
    }

    /**
     * true maps to the tag-added string and false to the tag-removed string.
     */
    public static int getTripTagToastResId(boolean tag){
        return tag ? R.string.trip_details_tag_added : R.string.trip_details_tag_removed;
    }

    private static class TripSyncCallback<T> implements Callback<T> {

        /**
         * Held weakly so a pending network call does not keep the fragment alive; if the fragment
         * has been collected, the error dialog is skipped.
         */
        private WeakReference<BaseFragment> parentRef;
        private Callback<Trip> callback;
        private String vehicleId;
        private String tripId;

        public TripSyncCallback(String vehicleId, String tripId, Callback<Trip> callback, BaseFragment parent){
            this.parentRef = new WeakReference<>(parent);
            this.vehicleId = vehicleId;
            this.tripId = tripId;
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            final int code = response.code();
            // A 403 shows a modal error built from the response, or error_unknown, if the fragment
            // still exists, and then still falls through to fetch the trip.
            if (code == 403) {
                BaseFragment fragment = parentRef.get();
                if (fragment != null) {
                    fragment.getDialogHelper().showModalError(
                            R.string.dialog_title_network_error,
                            ErrorUtils.getErrorResId(App.getGson(), response, R.string.error_unknown), true);
                }
            } else if (!response.isSuccessful()) {
                // Any other unsuccessful code becomes an UnexpectedServerErrorException and goes
                // to onFailure, and no trip fetch is made.
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
                return;
            } // else continue on to fetch the trip

            // Reached on success or 403; the fetched trip reaches callback through
            // DataPersistingCallback.wrap.
            App.getMojioClient().rest().getVehicleTrip(vehicleId, tripId)
                    .enqueue(DataPersistingCallback.wrap(callback));
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Logs the failure with the trip id, then forwards the error to callback if one was
            // given.
            Log.w(TAG, "Failed to sync trip " + tripId, t);

            if (callback != null) {
                callback.onFailure((Call<Trip>)call, t);
            }
        }
    }
}
