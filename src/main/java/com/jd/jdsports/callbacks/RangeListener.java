/*
 * Callback receiving a changed range as from and to ints.
 */
package com.jd.jdsports.callbacks;

public interface RangeListener {
    void onRangeChanged(int from, int to);
}
