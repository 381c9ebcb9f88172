// Stand-in for Mobile Vision's Barcode, with the field names the app reads: b format
// (256 = QR code), c raw value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public int b;
    public String c;

    public Barcode(int format, String rawValue) {
        this.b = format;
        this.c = rawValue;
    }
}
