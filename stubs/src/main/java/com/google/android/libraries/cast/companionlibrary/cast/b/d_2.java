// Stand-in for the Cast companion library's transient-disconnection exception (obfuscated name
// as called).
package com.google.android.libraries.cast.companionlibrary.cast.b;

public class d_2 extends Exception {
    public d_2() {
        super("Cast connection temporarily lost");
    }
}
