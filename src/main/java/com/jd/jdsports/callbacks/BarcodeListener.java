/*
 * Callback that receives a Mobile Vision Barcode once one is scanned.
 */
package com.jd.jdsports.callbacks;

import com.google.android.gms.vision.barcode.Barcode;

public interface BarcodeListener {

    void onBarcodeScanned(Barcode barcode);

}
