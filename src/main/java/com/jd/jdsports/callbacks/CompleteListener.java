/*
 * Callback with one no-argument method, signalling that something has completed.
 */
package com.jd.jdsports.callbacks;

public interface CompleteListener {

    void onComplete();

}
