/*
 * Content provider that serves the app's registered entities from an SQLCipher database,
 * addressing each entity by its class simple name as the first path segment and an optional id as
 * the second. Every operation resolves the entity class from the URI, opens the writable database
 * and acts through a DatabaseWrapper. Query parameters built by ContentUri carry a limit, a
 * delete-before-insert flag and a delete selection; insert and bulkInsert run that delete and the
 * inserts in one transaction. After each change, observers are notified on the URI with its query
 * string removed.
 */
package io.moj.mobile.android.motion.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.cupboard_cipher.CipherDatabaseFactory;
import io.moj.mobile.android.motion.data.helper.DatabaseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Note: this provider exposes the raw contents of the database.
 */
public class DataProvider extends ContentProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    /**
     * Maps a class simple name to its entity class; filled once in onCreate, so two registered
     * classes sharing a simple name leave only the last one.
     */
    private final Map<String, Class<?>> entityMap = new HashMap<>();
    private CipherDatabaseFactory databaseFactory;

    @Override
    public boolean onCreate() {
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        databaseFactory = new CipherDatabaseFactory(databaseHelper);
        for (Class<?> entity : App.getDataManager().getRegisteredEntities()) {
            entityMap.put(entity.getSimpleName(), entity);
        }
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String
            sortOrder) {
        // Unknown or missing entity names fail here, before any database access.
        Class<?> clazz = parseEntity(uri);
        if (clazz == null) {
            throw new IllegalArgumentException("Invalid URI '" + uri + "' supplied to query()method.");
        }

        String id = ContentUri.parseId(uri);
        SQLiteDatabase db = databaseFactory.getWritableDatabase();
        DatabaseWrapper.QueryBuilderWrapper query = DatabaseWrapper.wrap(db).query(clazz)
                .withProjection(projection).orderBy(sortOrder);

        StringBuilder log = new StringBuilder("Query [").append(clazz.getSimpleName()).append("]: ");
        // An id segment takes precedence: the caller's selection and selectionArgs are then
        // ignored and only the Id match is applied.
        if (!TextUtils.isEmpty(id)) {
            log.append("Id").append(" = ").append(id);
            query.byId(id);
        } else {
            log.append(selection).append("; args: ").append(Arrays.toString(selectionArgs));
            query.withSelection(selection, selectionArgs);
        }

        // The limit comes from the URI's query string, e.g. ?limit=5 caps the cursor at five rows;
        // a non-numeric value throws NumberFormatException from parseLimit.
        final Integer limit = ContentUri.parseLimit(uri);
        if (limit != null) {
            log.append("; limit = ").append(limit);
            query.limit(limit);
        }

        Log.d(TAG, log.toString());
        return query.getCursor();
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Log.d(TAG, "[Insert] " + uri);
        SQLiteDatabase db = databaseFactory.getWritableDatabase();
        DatabaseWrapper dbWrapper = DatabaseWrapper.wrap(db);
        final boolean delete = ContentUri.parseDelete(uri);
        // Without the delete flag the insert runs with no explicit transaction.
        if (delete) {
            // Wrap two operations (delete and the insert) into a transaction.
            dbWrapper.beginTransaction();
        }
        Uri result;
        boolean success = false;
        try {
            if (delete) {
                doDelete(dbWrapper, uri);
            }
            result = doInsert(dbWrapper, uri, values);
            success = true;
        } finally {
            if (delete) {
                // The wrapper's endTransaction marks success and commits; after an exception the
                // raw db.endTransaction ends it unmarked, rolling back the delete along with the
                // failed insert.
                if (success) {
                    dbWrapper.endTransaction();
                } else {
                    db.endTransaction();
                }
            }
        }
        // With the delete flag doDelete has already notified once, so observers receive two
        // notifications.
        notify(uri);
        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        Log.d(TAG, "[Bulk Insert] " + uri);
        SQLiteDatabase db = databaseFactory.getWritableDatabase();
        DatabaseWrapper dbWrapper = DatabaseWrapper.wrap(db);
        // The same flag ContentUri.parseDelete reads, fetched directly from the URI.
        final boolean delete = uri.getBooleanQueryParameter(ContentUri.PARAM_DELETE, false);
        // Run the whole bulk insert in a single transaction.
        dbWrapper.beginTransaction();
        boolean success = false;
        try {
            if (delete) {
                doDelete(dbWrapper, uri);
            }
            // Every value goes through doInsert, which resolves the entity from the URI again; an
            // exception in any one rolls back the whole batch, including the delete.
            for (ContentValues value : values) {
                // Dispatch each "sub" insert via the common routine shared with insert()
                doInsert(dbWrapper, uri, value);
            }
            success = true;
        } finally {
            if (success) {
                dbWrapper.endTransaction();
            } else {
                db.endTransaction();
            }
        }
        notify(uri);
        // Counts the values given, not rows actually written; an empty array still commits the
        // optional delete and returns 0.
        return values.length;
    }

    private Uri doInsert(@NonNull DatabaseWrapper dbWrapper, @NonNull Uri uri,
                         ContentValues values) {
        Class<?> clazz = parseEntity(uri);
        if (clazz == null) {
            throw new IllegalArgumentException("Invalid URI '" + uri + "' supplied to insert()method.");
        }
        // put updates the row with a matching Id or inserts a new one, returning the Id from the
        // values, or null when the insert reports failure.
        String id = dbWrapper.put(clazz, values);
        return new ContentUri(clazz).id(id).toUri();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "[Update] " + uri);
        Class<?> clazz = parseEntity(uri);
        if (clazz == null) {
            throw new IllegalArgumentException("Invalid URI '" + uri + "' supplied to update()method.");
        }
        // Selection-based update through the compartment; an id segment in the URI is not applied
        // here.
        int result = DatabaseWrapper.wrap(databaseFactory.getWritableDatabase())
                .update(clazz, values, selection, selectionArgs);
        notify(uri);
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseFactory.getWritableDatabase();
        DatabaseWrapper dbWrapper = DatabaseWrapper.wrap(db);
        return doDelete(dbWrapper, uri, selection, selectionArgs);
    }

    private int doDelete(@NonNull DatabaseWrapper dbWrapper, @NonNull Uri uri) {
        // Passes no explicit selection, so the delete criteria come only from the URI's selection
        // parameters.
        return doDelete(dbWrapper, uri, null, null);
    }

    private int doDelete(@NonNull DatabaseWrapper dbWrapper, @NonNull Uri uri, @Nullable String selection,
                         @Nullable String[] selectionArgs) {
        Log.d(TAG, "[Delete] " + uri);
        // An explicit selection wins; only when it is null is the one encoded in the URI used, and
        // if the URI has none both stay null.
        if (selection == null) {
            Selection uriSelection = ContentUri.parseSelection(uri);
            if (uriSelection != null) {
                selection = uriSelection.getStatement();
                selectionArgs = uriSelection.getArgs();
            }
        }
        int count = 0;
        String entity = ContentUri.parseEntity(uri);
        // A URI with no path, such as the bare provider URI, drops and recreates every table and
        // reports a count of 0.
        if (TextUtils.isEmpty(entity)) {
            dbWrapper.clearTables();
        } else {
            Class<?> clazz = parseEntity(uri);
            if (clazz == null) {
                throw new IllegalArgumentException("Invalid URI '" + uri + "' supplied to delete()method.");
            }
            String id = ContentUri.parseId(uri);
            // An id segment deletes by the Id column and ignores any selection.
            if (!TextUtils.isEmpty(id)) {
                count = dbWrapper.delete(clazz, id);
            } else {
                count = dbWrapper.delete(clazz, selection, selectionArgs);
            }
        }
        notify(uri);
        return count;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private void notify(Uri uri) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "Tried notifying " + uri + " but context was null!");
        } else {
            Uri notifyUri = uri;
            if (!TextUtils.isEmpty(uri.getQuery())) {
                notifyUri = uri.buildUpon().clearQuery().build();
            }
            Log.v(TAG, "Notifying " + notifyUri + " of changes...");
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Returns null for an unregistered name or for a URI without path segments.
     */
    private Class<?> parseEntity(Uri uri) {
        return entityMap.get(ContentUri.parseEntity(uri));
    }
}
