package io.moj.mobile.android.motion.data;

import android.os.AsyncTask;

import io.moj.mobile.android.motion.App;

/**
 * Implementation of {@link AsyncTask} that uses {@link DataPersistenceManager} to write data to disk.
 */
public class AsyncWriterTask extends AsyncTask<Void, Void, Void> {
    private final Object data;

    /**
     * Creates a new {@link AsyncTask} that persists the given data when executed.
     *
     * @param data The data to persist. Must have an associated {@link Writer}.
     */
    public AsyncWriterTask(Object data) {
        this.data = data;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null payload is skipped silently. A non-null one reaches write(), which throws if no
        // writer is mapped for its class.
        if (data != null) {
            App.getDataPersistenceManager().write(data);
        }
        return null;
    }
}
