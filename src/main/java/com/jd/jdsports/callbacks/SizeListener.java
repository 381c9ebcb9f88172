/*
 * Callback reporting a changed value as a single int index.
 */
package com.jd.jdsports.callbacks;

public interface SizeListener {
    void onValueChanged(int index);
}
