/*
 * Returns a cursor over rows of a model type, with optional ordering and filtering set by chained
 * builder calls. It extends the support CursorLoader instead of AbstractLoader, so none of
 * AbstractLoader's URI observers or throttling apply here.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Order;
import io.moj.mobile.android.motion.data.Selection;

import nl.qbusict.cupboard.ProviderCompartment;

public class GenericCursorLoader extends CursorLoader {

    private static final String TAG = GenericCursorLoader.class.getSimpleName();

    private Class modelClass;
    private String order;
    private Selection selection;

    public GenericCursorLoader(Context context, Class modelClass) {
        super(context);
        this.modelClass = modelClass;
    }

    /**
     * Both withSelection overloads write the same field, so the last call wins.
     */
    public GenericCursorLoader withSelection(String selection, String... selectionArgs) {
        this.selection = new Selection(selection, selectionArgs);
        return this;
    }

    public GenericCursorLoader withSelection(Selection selection) {
        this.selection = selection;
        return this;
    }

    /**
     * withAscending and withDescending share one field, so only the last ordering call takes
     * effect.
     */
    public GenericCursorLoader withAscending(String column) {
        this.order = Order.ascending(column);
        return this;
    }

    public GenericCursorLoader withDescending(String column) {
        this.order = Order.descending(column);
        return this;
    }

    @Override
    public Cursor loadInBackground() {
        ProviderCompartment provider = App.getDataManager().withContext(getContext());

        try {
            ProviderCompartment.QueryBuilder query = provider.query(ContentUri.forEntity(modelClass), modelClass)
                    .orderBy(order);

            // A filter is added only when one was set; otherwise no selection is applied.
            if (selection != null) {
                query = query.withSelection(selection.getStatement(), selection.getArgs());
            }

            return query.getCursor();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, "Could not load cursor", e);
            // A failed query yields a null cursor instead of an exception.
            return null;
        }
    }
}
