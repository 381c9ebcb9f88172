/*
 * Declares a single callback method, onComplete, which takes no arguments and returns nothing.
 */
package com.jd.jdsports.ui;

public interface Callback {

    void onComplete();
}
