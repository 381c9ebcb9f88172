/*
 * Callback with one no-argument method that signals a reset.
 */
package com.jd.jdsports.callbacks;

public interface ResetListener {
    void onReset();
}
