/*
 * A Retrofit callback that, after a successful delete request, removes the matching local rows by
 * Id on a background task. It forwards the response to the wrapped callback only once that local
 * delete finishes. Unsuccessful responses are forwarded at once, and failures are logged and
 * forwarded. The class and id given at construction pick the rows to remove.
 */
package io.moj.mobile.android.motion.data.callback;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.MojioObject;
import io.moj.mobile.android.motion.data.AsyncDeleterTask;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.util.TimeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataDeletionCallback<T extends MojioObject> implements Callback<T> {

    private static final String TAG = DataDeletionCallback.class.getSimpleName();

    /**
     * The class selects the local storage to delete from, and the id is the value matched against
     * the Id column.
     */
    private final Callback<T> wrapped;
    private final Class clazz;
    private final String id;

    public DataDeletionCallback(Callback<T> wrapped, Class clazz, String id) {
        this.wrapped = wrapped;
        this.clazz = clazz;
        this.id = id;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        TimeUtils.synchronizeServerTime(response);

        // A successful response is enough to delete locally, even when its body is null.
        if (!response.isSuccessful()) {
            callThrough(call, response);
            return;
        }

        // The selection is built for the Id column, and the id is its only argument.
        new LocalAsyncDeleterTask(call, response, clazz, Selection.equals("Id"), new String[] { id }).execute();

    }

    /**
     * An inner class, so it can call the outer callThrough once the deletion ends.
     */
    @SuppressLint("StaticFieldLeak")
    private class LocalAsyncDeleterTask extends AsyncDeleterTask {

        private final Call<T> call;
        private final Response<T> response;

        LocalAsyncDeleterTask(@NonNull Call<T> call, @NonNull Response<T> response, Class clazz, String selection,
                              String[] selectionArgs) {
            super(clazz, selection, selectionArgs);
            this.call = call;
            this.response = response;

        }

        /**
         * Forwarding waits until the superclass's background deletion has run. onPostExecute runs
         * on the main thread.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callThrough(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "Failure deleting data: " + call.request().toString(), t);
        if (wrapped != null) {
            wrapped.onFailure(call, t);
        }
    }

    /**
     * Does nothing when no wrapped callback was given.
     */
    private void callThrough(Call<T> call, Response<T> response) {
        if (wrapped != null) {
            wrapped.onResponse(call, response);
        }
    }
}
