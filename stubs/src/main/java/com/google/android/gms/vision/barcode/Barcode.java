// Stand-in for Mobile Vision's Barcode, with the fields the app reads: format (256 = QR code)
// and rawValue.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public int format;
    public String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
