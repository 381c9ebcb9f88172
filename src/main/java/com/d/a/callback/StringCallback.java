/*
 * One hook reporting a success flag and a string.
 */
package com.d.a.callback;

public interface StringCallback {
    void onString(boolean success, String str);
}
