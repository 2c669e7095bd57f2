/*
 * Turns storage key/value entries into Storage models by copying each entry's key and value.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.data.model.Storage;

import java.util.ArrayList;
import java.util.List;

public class StorageDataTransformer implements DataTransformer<StorageEntry, Storage> {
    @Override
    public List<Storage> transform(@NonNull List<StorageEntry> input) {
        List<Storage> transformed = new ArrayList<>(input.size());

        for (int i = 0; i < input.size(); i++) {
            transformed.add(transform(input.get(i)));
        }

        return transformed;
    }

    @Override
    public Storage transform(@NonNull StorageEntry input) {
        return new Storage(input.getKey(), input.getValue());
    }
}
