// Stand-in for the Mobile Vision API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.vision;

/**
 * Finds items of type T in camera frames and hands them to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * False while the detector's recognition code is not available on the device.
     */
    public abstract boolean isOperational();

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {

        void release();
    }
}
