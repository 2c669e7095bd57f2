// Stand-in for the Mobile Vision API of Google Play services (not served here): only the members this app calls.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * Barcode recognition is part of Play services on a device and is not here: this detector is
 * never operational and detects nothing.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
