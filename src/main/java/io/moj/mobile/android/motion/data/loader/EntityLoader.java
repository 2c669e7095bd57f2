/*
 * Loads one entity of any model type that matches a selection, and reloads when that type's
 * content URI changes. The ID constructor is a shortcut for a selection on the "Id" column.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;

import nl.qbusict.cupboard.ProviderCompartment;

public class EntityLoader<T> extends AbstractLoader<T> {

    private static final String TAG = EntityLoader.class.getSimpleName();

    private Class<T> modelClass;
    private String selection;
    private String[] selectionArgs;

    public EntityLoader(Context context, Class<T> modelClass, String id) {
        // A null ID becomes an empty string so the argument array never holds null.
        this(context, modelClass, Selection.equals("Id"), id == null ? "" : id);
    }

    public EntityLoader(Context context, Class<T> modelClass, String selection, String... selectionArgs) {
        super(context, ContentUri.forEntity(modelClass));
        this.modelClass = modelClass;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public T loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());

        try {
            return provider.query(ContentUri.forEntity(modelClass), modelClass)
                    .withSelection(selection, selectionArgs)
                    .get();
        } catch (IllegalStateException | NullPointerException e) {
            // Failure returns null, which AbstractLoader.onStartLoading reads as never loaded, so
            // every later start forces a reload.
            Log.e(TAG, "Could not load entity", e);
            return null;
        }
    }
}
