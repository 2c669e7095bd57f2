package io.moj.mobile.android.motion.data;

import com.google.gson.stream.JsonReader;

import io.moj.java.sdk.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;

/**
 * JsonReader which can be recycled, so that one instance can be reused
 * for new input streams.
 */
public class ReusableJsonReader extends JsonReader {

    /*
     * Names of private JsonReader fields.
     */
    private static final String FIELD_IN = "in";
    /**
     * These strings must match Gson's private field names. If they don't, the lookup throws
     * NoSuchFieldException and recycle falls back to a new reader.
     */
    private static final String FIELD_STACK = "stack";
    private static final String FIELD_POSITION = "pos";
    private static final String FIELD_LIMIT = "limit";
    private static final String FIELD_LINE_START = "lineStart";
    private static final String FIELD_LINE_NUMBER = "lineNumber";

    /**
     * Must equal Gson's empty-document scope value so the next read starts a new top-level value.
     */
    private static final int JSON_SCOPE_EMPTY_DOCUMENT = 6;

    private static final String TAG = ReusableJsonReader.class.getSimpleName();

    private boolean closed = false;

    public ReusableJsonReader(Reader in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        // Tracked so recycle does not close the old input a second time.
        closed = true;

        super.close();
    }

    /**
     * Recycle this JsonReader by re-populating its internal fields with
     * a new input stream.
     * <p>
     * Uses reflection to populate private fields of JsonReader on a
     * best-effort basis. If this fails, a new JsonReader is returned instead.
     *
     * @param in new Reader to read from
     */
    public JsonReader recycle(Reader in) {
        try {
            // Close the previous input if still open.
            if (!closed) {
                // An IOException here is caught below and leads to the fallback reader.
                close();
            }
            closed = false;

            // Push in replacement input stream to populate during reads.
            setField(FIELD_IN, in);

            // Reset the JSON parser to a fresh state.
            int[] stack = (int[]) getParentField(FIELD_STACK).get(this);
            // Only the bottom scope slot is reset.
            stack[0] = JSON_SCOPE_EMPTY_DOCUMENT;

            // Reset the JSON scanner line and position offsets.
            Integer zero = 0;
            // Zeroing limit and position marks the buffer as empty, so the next read pulls from
            // the new Reader.
            setField(FIELD_LINE_NUMBER, zero);
            setField(FIELD_LINE_START, zero);
            setField(FIELD_POSITION, zero);
            setField(FIELD_LIMIT, zero);

            // If the above goes well, return this.
            return this;
        } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
            // The fallback is a plain JsonReader, so callers cannot assume the returned reader can
            // be recycled again.
            Log.e(TAG, "Error recycling Reader", e);
            // Else, return a new reader as a fallback.
            return new JsonReader(in);
        }
    }

    private void setField(final String name, final Object value) throws NoSuchFieldException, IllegalAccessException {
        Field field = getParentField(name);
        field.set(this, value);
    }

    private Field getParentField(String name) throws NoSuchFieldException {
        Field field = this.getClass().getSuperclass().getDeclaredField(name);
        // Needed because the JsonReader fields are private.
        field.setAccessible(true);
        return field;
    }
}
