package com.jd.jdsports.callbacks;

/**
 * Both calls pass the count as it currently stands.
 */
public interface CountListener {

    void onIncrement(int currentCount);

    void onDecrement(int currentCount);

}
