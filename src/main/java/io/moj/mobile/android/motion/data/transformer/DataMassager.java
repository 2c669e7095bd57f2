/*
 * Base for transformers whose output type equals their input: the list form overwrites each
 * element in place with its per-item result and returns the same list.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import java.util.List;

public abstract class DataMassager<T> implements DataTransformer<T, T> {
    @Override
    public List<T> transform(@NonNull List<T> input) {
        for (int i = 0; i < input.size(); i++) {
            input.set(i, transform(input.get(i)));
        }

        return input;
    }
}
