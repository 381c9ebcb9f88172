/*
 * Reports a success flag together with a string result.
 */
package com.d.a.callback;

public interface StringResultCallback {
    void onStringResult(boolean success, String result);
}
