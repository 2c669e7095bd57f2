/*
 * Wraps VIN details from the SDK into VinRecord models, one per entry.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import io.moj.java.sdk.model.values.VinDetails;
import io.moj.mobile.android.motion.data.model.VinRecord;

import java.util.ArrayList;
import java.util.List;

public class VinRecordTransformer implements DataTransformer<VinDetails, VinRecord> {
    @Override
    public List<VinRecord> transform(@NonNull List<VinDetails> input) {
        List<VinRecord> transformed = new ArrayList<>(input.size());

        for (int i = 0; i < input.size(); i++) {
            transformed.add(transform(input.get(i)));
        }

        return transformed;
    }

    @Override
    public VinRecord transform(@NonNull VinDetails input) {
        // Details without a VIN become null rather than a record; the list form keeps these nulls
        // in position, so callers must drop them, as DataResponseWriter does.
        return input.getVIN() == null ? null : new VinRecord(input);
    }
}
