/*
 * Stores single objects, after the transformer registered for their class, through a Cupboard
 * provider, keeping the last URI so repeated plain writes of one class reuse it. The cached class,
 * flag and URI are shared between calls, which is why write is synchronized.
 */
package io.moj.mobile.android.motion.data.writer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.transformer.DataTransformer;

import nl.qbusict.cupboard.ProviderCompartment;

public class ObjectWriter<T> extends Writer<T> {
    private Class lastClass;
    private boolean lastDelete;
    private Uri lastUri;

    public ObjectWriter(Context context, ProviderCompartment provider) {
        super(context, provider);
    }

    @Override
    public synchronized void write(@NonNull T data, Class deleteUriClass, @Nullable Selection selection) {
        Class dataClass = data.getClass();
        DataTransformer<T, ?> transformer = App.getDataPersistenceManager().getTransformer(dataClass);
        Object transformedData = data;
        Class transformedDataClass = dataClass;

        if (transformer != null) {
            transformedData = transformer.transform(data);
            // A transformer returning null means the object is dropped: nothing is written and the
            // cached URI is left as it was.
            if (transformedData == null) {
                return;
            }
            transformedDataClass = transformedData.getClass();
        }

        boolean shouldDelete = deleteUriClass != null;

        // The URI is rebuilt when the class or delete flag changes, and on every delete, whose URI
        // carries this write's selection.
        if (lastUri == null || !transformedDataClass.equals(lastClass) || shouldDelete != lastDelete
                || shouldDelete) {
            lastClass = dataClass;
            lastDelete = shouldDelete;
            lastUri = getUri(transformedDataClass, shouldDelete, selection);
        }

        // The transformed object, not the original, is stored under the cached URI.
        getProvider().put(lastUri, transformedData);
    }
}
