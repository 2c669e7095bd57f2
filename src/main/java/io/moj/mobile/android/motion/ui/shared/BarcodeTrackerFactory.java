/*
 * Connects the Mobile Vision multi-processor to BarcodeCapturePresenter: the detector calls create
 * for each newly seen barcode, and the raw value is forwarded to the presenter.
 */
package io.moj.mobile.android.motion.ui.shared;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.ref.WeakReference;

/**
 * Passes the raw value of each newly detected barcode to the presenter; no tracker is created.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    /**
     * Held weakly so that the detector does not keep the presenter alive; once the presenter is
     * collected, detections are ignored.
     */
    private WeakReference<BarcodeCapturePresenter> ref;

    BarcodeTrackerFactory(BarcodeCapturePresenter presenter) {
        this.ref = new WeakReference<>(presenter);
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeCapturePresenter capturePresenter = ref.get();
        if (capturePresenter != null && barcode.rawValue != null) {
            capturePresenter.processBarcode(barcode.rawValue);
        }
        return null;
    }
}
