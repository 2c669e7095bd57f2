// Stand-in for the Mobile Vision API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.vision;

/**
 * Asks its factory for a tracker for each newly detected item.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void release() {
    }

    public interface Factory<T> {

        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
