// Stand-in for Mobile Vision's BarcodeDetector. There is no camera decoding here: a test feeds
// a barcode with scan(), which reaches the most recently built detector that is not released,
// as one frame showing the barcode followed by one frame without it.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private static BarcodeDetector current;
    private static int nextId;

    private BarcodeDetector() {}

    /** For tests: shows a barcode to the current detector. */
    public static void scan(Barcode barcode) {
        BarcodeDetector detector = current;
        if (detector != null) {
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(nextId++, barcode);
            detector.deliver(items);
            detector.deliver(new SparseArray<Barcode>());
        }
    }

    @Override
    public void release() {
        super.release();
        if (current == this) {
            current = null;
        }
    }

    public static class Builder {
        public Builder(Context context) {}

        public BarcodeDetector build() {
            current = new BarcodeDetector();
            return current;
        }
    }
}
