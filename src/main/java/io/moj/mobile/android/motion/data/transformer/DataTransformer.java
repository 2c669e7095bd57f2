/*
 * Converts items from one type to another, either one at a time or as a whole list.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import java.util.List;

public interface DataTransformer<T, U> {
    List<U> transform(@NonNull List<T> input);
    U transform(@NonNull T input);
}
