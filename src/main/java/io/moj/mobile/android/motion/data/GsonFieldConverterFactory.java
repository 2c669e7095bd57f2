/*
 * Makes one converter per field type, all sharing a single Gson and a single reader pool. The
 * factory also acts as that pool's Factory, so the pool calls back here to create readers when
 * none are idle.
 */
package io.moj.mobile.android.motion.data;

import com.google.gson.Gson;

import io.moj.java.sdk.logging.Log;

import java.io.StringReader;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

public class GsonFieldConverterFactory implements FieldConverterFactory, ObjectPool.Factory<ReusableJsonReader> {
    private static final String TAG = GsonFieldConverterFactory.class.getSimpleName();
    /**
     * Placeholder source given to every new reader; each read re-targets the reader through
     * recycle before parsing.
     */
    private static final StringReader EMPTY_READER = new StringReader("{}");

    private final Gson gson;

    /**
     * Pool of JSON readers shared by the converters created by this factory.
     */
    private final ObjectPool<ReusableJsonReader> jsonReaderPool;

    public GsonFieldConverterFactory(Gson gson) {
        this.gson = gson;
        jsonReaderPool = new ObjectPool<ReusableJsonReader>(this);
    }

    @Override
    public FieldConverter<?> create(Cupboard cupboard, Type type) {
        return new GsonFieldConverter<>(type, gson, jsonReaderPool);
    }

    @Override
    public ReusableJsonReader onCreate() {
        // Adds one because the reader being created is not yet counted by the pool.
        Log.d(TAG, "Creating new reader (now " + (jsonReaderPool.size() + 1) + ")");
        return new ReusableJsonReader(EMPTY_READER);
    }

    @Override
    public void onCheckout(ReusableJsonReader object) {
        // No operation
    }

    @Override
    public void onCheckin(ReusableJsonReader object) {
        // No operation
    }
}
