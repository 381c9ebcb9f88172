/*
 * Callback reporting a new position as a single int value.
 */
package com.jd.jdsports.callbacks;

public interface PositionListener {

    void onPositionChanged(int position);

}
