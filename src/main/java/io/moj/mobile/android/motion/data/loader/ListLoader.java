/*
 * Loads a list of a model type with optional ordering and filtering, and reloads through
 * AbstractLoader when that type's URI changes. The builder methods match GenericCursorLoader's,
 * but the result is a finished list rather than an open cursor.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.Selection;

import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class ListLoader<T> extends AbstractLoader<List<T>> {

    private static final String TAG = ListLoader.class.getSimpleName();

    private Class<T> modelClass;
    private String order;
    private Selection selection;

    public ListLoader(Context context, Class<T> modelClass) {
        super(context, ContentUri.forEntity(modelClass));
        this.modelClass = modelClass;
    }

    /**
     * The string form wraps its arguments in a Selection; either overload replaces any earlier
     * filter.
     */
    public ListLoader<T> withSelection(String selection, String... selectionArgs) {
        this.selection = new Selection(selection, selectionArgs);
        return this;
    }

    public ListLoader<T> withSelection(Selection selection) {
        this.selection = selection;
        return this;
    }

    /**
     * Ascending and descending share the order field, so the last call decides.
     */
    public ListLoader<T> withAscending(String column) {
        this.order = Order.ascending(column);
        return this;
    }

    public ListLoader<T> withDescending(String column) {
        this.order = Order.descending(column);
        return this;
    }

    @Override
    public List<T> loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());

        try {
            ProviderCompartment.QueryBuilder<T> query = provider.query(ContentUri.forEntity(modelClass), modelClass)
                    .orderBy(order);

            // The filter is added only when one was set.
            if (selection != null) {
                query = query.withSelection(selection.getStatement(), selection.getArgs());
            }

            return query.list();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load list", e);
            // Null on failure is distinct from an empty list, and AbstractLoader treats it as
            // never loaded, forcing a reload on every start.
            return null;
        }
    }
}
