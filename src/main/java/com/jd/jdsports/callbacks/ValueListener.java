package com.jd.jdsports.callbacks;

/**
 * Up, down and reset are separate calls, and each passes a factor.
 */
public interface ValueListener {

    void onLevelUp(int factor);

    void onLevelDown(int factor);

    void onLevelReset(int factor);
}
