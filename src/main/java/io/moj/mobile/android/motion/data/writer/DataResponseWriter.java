/*
 * Persists the list inside a DataResponse through a Cupboard provider: items go through the
 * transformer registered for their class, then are stored in one bulk put, optionally under a
 * delete-flagged URI. An empty or missing list instead deletes rows of the given class when a
 * delete class is set, filtered by the selection if there is one.
 */
package io.moj.mobile.android.motion.data.writer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.transformer.DataTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

public class DataResponseWriter<T> extends Writer<DataResponse<T>> {
    public DataResponseWriter(Context context, ProviderCompartment provider) {
        super(context, provider);
    }

    @Override
    public void write(@NonNull DataResponse<T> response, Class deleteUriClass, @Nullable Selection selection) {
        List<T> data = response.getData();

        if (data != null && !data.isEmpty()) {
            // The first item's runtime class picks the transformer, and the first transformed
            // item's class picks the target entity, so the list is expected to hold a single
            // class.
            Class<T> dataClass = (Class<T>) data.get(0).getClass();
            DataTransformer<T, ?> transformer = App.getDataPersistenceManager().getTransformer(dataClass);
            List transformedData;

            if (transformer == null) {
                transformedData = data;
            } else {
                transformedData = new ArrayList(transformer.transform(data));
                // Transformers may return null for items they reject, as VinRecordTransformer does
                // for missing VINs; these are removed, and if nothing remains the write stops
                // without any delete.
                transformedData.removeAll(Collections.singleton(null));
                if (transformedData.isEmpty()) {
                    return;
                }
            }

            Class transformedDataClass = transformedData.get(0).getClass();
            Uri uri = getUri(transformedDataClass, deleteUriClass != null, selection);

            getProvider().put(uri, transformedDataClass, transformedData);
        } else if (deleteUriClass != null) {
            String where = selection == null ? null : selection.getStatement();
            String[] whereArgs = selection == null ? null : selection.getArgs();

            getProvider().delete(ContentUri.forEntity(deleteUriClass), where, whereArgs);
        }
    }
}
