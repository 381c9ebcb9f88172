/*
 * Reports a success flag with a string message through onToken.
 */
package com.d.a.callback;

public interface TokenCallback {
    void onToken(boolean success, String message);
}
