// Stand-in for the Cast companion library's "no connection" exception (obfuscated name as
// called): what every remote call answers, as no cast device is connected here.
package com.google.android.libraries.cast.companionlibrary.cast.b;

public class b_2 extends Exception {
    public b_2() {
        super("No cast device connected");
    }
}
