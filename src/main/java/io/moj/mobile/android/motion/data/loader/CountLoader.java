/*
 * Counts the rows of one entity type that match an optional selection, off the main thread, and
 * reloads through AbstractLoader's throttled observer when that type's content URI changes. The
 * count is the size of the returned cursor, which is closed before the method returns.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;
import android.database.Cursor;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;

import nl.qbusict.cupboard.ProviderCompartment;

public class CountLoader<T> extends AbstractLoader<Integer> {

    private static final String TAG = CountLoader.class.getSimpleName();

    private Class<T> modelClass;
    private String selection;
    private String[] selectionArgs;

    public CountLoader(Context context, Class<T> modelClass) {
        super(context, ContentUri.forEntity(modelClass));
        this.modelClass = modelClass;
    }

    /**
     * Both fields are read on every load, so a later call replaces the filter for the next reload.
     * Returns this loader for chaining.
     */
    public CountLoader<T> withSelection(String selection, String... selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    @Override
    public Integer loadInBackground() {

        ProviderCompartment provider = App.getDataManager().withContext(getContext());
        Cursor cursor;

        try {
            cursor = provider.query(ContentUri.forEntity(modelClass), modelClass).withSelection(selection, selectionArgs).getCursor();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load cursor", e);
            // A failed query yields null rather than zero, which AbstractLoader.onStartLoading
            // treats as never loaded, so each start forces a new load.
            return null;
        }

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
