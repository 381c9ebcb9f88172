/*
 * Two hooks that each report only a boolean success flag.
 */
package com.d.a.callback;

public interface FlagCallback {

    void onFlag(boolean success);
    void onDone(boolean success);
}
