/*
 * A DataCallback whose transform step returns the body unchanged, so the response object itself is
 * persisted.
 */
package io.moj.mobile.android.motion.data.callback;

import retrofit2.Callback;

public class DataPersistingCallback<T> extends DataCallback<T, T> {

    /**
     * A factory that avoids repeating the type argument at call sites.
     */
    public static <T> DataPersistingCallback<T> wrap(Callback<T> callback) {
        return new DataPersistingCallback<>(callback);
    }

    /**
     * Used when data only needs to be stored and no callback should be notified.
     */
    public DataPersistingCallback() {
        super(null);
    }

    protected DataPersistingCallback(Callback<T> wrapped) {
        super(wrapped);
    }

    @Override
    public T onTransform(T data) {
        return data;
    }

}
