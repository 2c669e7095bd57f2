package io.moj.mobile.android.motion.data;

import android.os.AsyncTask;

import io.moj.mobile.android.motion.App;

/**
 * Simple {@link AsyncTask} for asynchronously deleting data.
 */
public class AsyncDeleterTask extends AsyncTask<Void, Void, Void> {
    private final Class clazz;
    private final String selection;
    private final String[] selectionArgs;

    /**
     * Creates a new {@link AsyncTask} that runs delete query.
     *
     * @param clazz         Entity for which to delete the data. Must be registered in the {@link DataManager}.
     * @param selection     SQL selection criteria.
     * @param selectionArgs Arguments for selection criteria.
     */
    public AsyncDeleterTask(Class clazz, String selection, String[] selectionArgs) {
        this.clazz = clazz;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any null argument turns the task into a silent no-op, because the manager's delete takes
        // all three as non-null. Nothing is reported back and the result is always null.
        if (clazz != null && selection != null && selectionArgs != null) {
            App.getDataPersistenceManager().delete(clazz, selection, selectionArgs);
        }
        return null;
    }
}
