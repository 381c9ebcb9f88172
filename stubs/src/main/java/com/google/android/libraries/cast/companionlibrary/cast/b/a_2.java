// Stand-in for the Cast companion library's general cast exception (obfuscated name as called).
package com.google.android.libraries.cast.companionlibrary.cast.b;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
