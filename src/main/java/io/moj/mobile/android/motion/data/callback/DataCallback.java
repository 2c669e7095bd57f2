/*
 * A Retrofit callback that persists a successful response body and only then notifies the wrapped
 * callback. A body goes through three steps: a subclass's onTransform, then a transformer looked
 * up by the runtime class of the result, then a writer looked up by the class of the final object.
 * The writer runs on an AsyncTask, and the wrapped callback is called in onPostExecute. Any failed
 * step skips persistence and passes the original response straight through. The wrapped callback
 * may be null, in which case the response is only persisted.
 */
package io.moj.mobile.android.motion.data.callback;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.transformer.DataTransformer;
import io.moj.mobile.android.motion.data.writer.Writer;
import io.moj.mobile.android.motion.util.TimeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DataCallback<T, U> implements Callback<T> {

    private static final String TAG = DataCallback.class.getSimpleName();

    private Callback<T> wrapped;

    /**
     * Optional delete settings, set through withDelete before the call is enqueued, and passed to
     * the writer unchanged.
     */
    private Class deleteUriClass;
    private Selection deleteSelection;

    public DataCallback(Callback<T> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Server time is synchronized from every response, even an unsuccessful one.
        TimeUtils.synchronizeServerTime(response);

        // Error responses and empty bodies are never persisted. They are forwarded as they are.
        if (!response.isSuccessful() || response.body() == null) {
            callThrough(call, response);
            return;
        }

        // A subclass returns null to signal that nothing should be stored.
        U localdata = onTransform(response.body());
        if (localdata == null) {
            callThrough(call, response);
            return;
        }

        Class dataClass = localdata.getClass();
        // The lookup uses the runtime class of the transformed data. With no registered
        // transformer, the data is written as it is.
        DataTransformer<U, ?> transformer = App.getDataPersistenceManager().getTransformer(dataClass);
        Object finalData = transformer == null ? localdata : transformer.transform(localdata);

        if (finalData == null) {
            callThrough(call, response);
            return;
        }

        // The writer is chosen by the class of the transformed object, which can differ from
        // dataClass.
        Writer dataWriter = App.getDataPersistenceManager().getWriter(finalData.getClass());
        if (dataWriter == null) {
            Log.e(TAG, "No data writer registered for " + dataClass.getSimpleName());
            callThrough(call, response);
            return;
        }

        // Writes in the background, then passes the response on to the wrapped callback
        new WriteDataAsyncTask(call, response, dataWriter,
                finalData, deleteUriClass, deleteSelection).
                execute();
    }

    /**
     * An inner class, so it can reach the outer callThrough. It keeps references to everything it
     * needs until the write finishes.
     */
    private class WriteDataAsyncTask extends AsyncTask<Void, Void, Void> {

        private Call<T> call;
        private Response<T> response;
        private Writer dataWriter;
        private Object data;
        private Class deleteUriClass;
        private Selection deleteSelection;

        public WriteDataAsyncTask(@NonNull Call<T> call, @NonNull Response<T> response,
                                  @NonNull Writer dataWriter, @NonNull Object data,
                                  Class deleteUriClass, @Nullable Selection deleteSelection) {
            this.call = call;
            this.response = response;
            this.dataWriter = dataWriter;
            this.data = data;
            this.deleteUriClass = deleteUriClass;
            this.deleteSelection = deleteSelection;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs off the main thread. The delete class and selection are passed as given,
            // and either may be null.
            dataWriter.write(data, deleteUriClass, deleteSelection);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Called after the write completes, so the wrapped callback sees the stored data.
            // onPostExecute runs on the main thread.
            DataCallback.this.callThrough(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Network failures are logged and forwarded. Nothing is written.
        Log.e(TAG, "Failure saving data: " + call.request().toString(), t);
        if (wrapped != null) {
            wrapped.onFailure(call, t);
        }
    }

    public abstract U onTransform(T data);

    /**
     * Returns this so the call can be chained after construction.
     */
    public DataCallback<T, U> withDelete(Class deleteUriClass) {
        this.deleteUriClass = deleteUriClass;
        return this;
    }

    /**
     * Sets the delete class through the single-argument overload, then adds a selection to narrow
     * what gets deleted.
     */
    public DataCallback<T, U> withDelete(Selection selection, Class deleteUriClass) {
        withDelete(deleteUriClass);
        this.deleteSelection = selection;
        return this;
    }

    /**
     * A null wrapped callback makes this a no-op.
     */
    private void callThrough(Call<T> call, Response<T> response) {
        if (wrapped != null) {
            wrapped.onResponse(call, response);
        }
    }

}
