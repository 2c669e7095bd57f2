/*
 * Adapts an SQLCipher SQLiteDatabase to Cupboard's CupboardDatabase by forwarding each call. The
 * data and query methods catch IllegalStateException, which is logged as the database not being
 * open, and SQLiteMisuseException, then return a fallback instead of throwing. The transaction
 * methods forward with no catch, so their exceptions reach the caller.
 */
package io.moj.mobile.android.motion.data.cupboard_cipher;

import android.content.ContentValues;
import android.database.Cursor;

import io.moj.java.sdk.logging.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteMisuseException;

import nl.qbusict.cupboard.CupboardDatabase;

public class SqlCipherDatabase implements CupboardDatabase {
    private static final String TAG = SqlCipherDatabase.class.getSimpleName();
    /**
     * Assigned only in the constructor, so each wrapper always works on the same database object.
     */
    private SQLiteDatabase database;

    public SqlCipherDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    // CupboardDatabase overrides:

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Either caught exception falls through to return -1 as the row id. Any other exception
        // type still propagates.
        try {
            return database.insertOrThrow(table, nullColumnHack, values);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to insert data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return -1;
    }

    @Override
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Like insertOrThrow, a caught failure returns -1 instead of a row id.
        try {
            return database.replaceOrThrow(table, nullColumnHack, values);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to replace data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return -1;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // A caught failure returns 0, which looks the same as a where clause that matched no rows.
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to update data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return 0;
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // A caught failure returns a null cursor, so callers must check for null before reading.
        try {
            return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to query data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return null;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Like query, a caught failure returns null instead of a cursor.
        try {
            return database.rawQuery(sql, selectionArgs);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to raw-query data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return null;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // A caught failure returns 0, the same as deleting nothing.
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to delete data while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }

        return 0;
    }

    @Override
    public boolean inTransaction() {
        // The transaction methods are not guarded, so a closed database throws here instead of
        // being logged.
        return database.inTransaction();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void yieldIfContendedSafely() {
        database.yieldIfContendedSafely();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void execSQL(String sqlString) {
        // With no return value, a caught failure shows only in the log, and the caller carries on
        // as if the statement ran.
        try {
            database.execSQL(sqlString);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Attempted to execute SQL while the database is not open.");
        } catch (SQLiteMisuseException e) {
            Log.e(TAG, "Error running SQL operation. ", e);
        }
    }
}
