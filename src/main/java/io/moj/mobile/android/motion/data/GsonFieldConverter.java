/*
 * Cupboard field converter that stores any value in a TEXT column. String fields are written and
 * read as raw text, and every other type goes through Gson as JSON. Reads borrow a reusable JSON
 * reader from a pool shared across converters and point it at the column text. If borrowing or
 * parsing fails, the read falls back to parsing the string directly with Gson.
 */
package io.moj.mobile.android.motion.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import io.moj.java.sdk.logging.Log;

import java.io.StringReader;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

public class GsonFieldConverter<T> implements FieldConverter<T> {
    private static final String TAG = GsonFieldConverter.class.getSimpleName();

    private final Type type;
    private final Gson gson;
    private final ObjectPool<ReusableJsonReader> readerPool;

    public GsonFieldConverter(Type type, Gson gson, ObjectPool<ReusableJsonReader> readerPool) {
        super();
        this.type = type;
        this.gson = gson;
        this.readerPool = readerPool;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fromCursorValue(Cursor cursor, int columnIndex) {
        final String value = cursor.getString(columnIndex);
        // Strings skip JSON parsing, matching toContentValue, which stores them unquoted.
        if (type.equals(String.class)) {
            return (T)value;
        }

        // Deserialize with a pooled reader where possible
        try {
            final ObjectPool.PoolReference<ReusableJsonReader> checkedOut = readerPool.checkout();
            // The finally returns the reader to the pool even when parsing throws, so a failed
            // read does not leave the reader checked out.
            try {
                final T retVal = gson.fromJson(checkedOut.getValue().recycle(new StringReader(value)), type);
                return retVal;
            } finally {
                readerPool.checkin(checkedOut);
            }
        } catch (Exception ex) {
            // This catches both pool failures and parse errors. If the fallback parse also fails,
            // its exception propagates to the caller.
            Log.w(TAG, "Error reusing reader from pool", ex);
            // Fall back to plain Gson deserialization
            return (T)gson.fromJson(value, type);
        }
    }

    @Override
    public void toContentValue(T value, String key, ContentValues values) {
        if (type.equals(String.class)) {
            values.put(key, (String) value);
        } else {
            values.put(key, gson.toJson(value));
        }
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }
}
