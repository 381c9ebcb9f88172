/*
 * Generic one-method callback that passes a single value of type T.
 */
package com.jd.jdsports.ui;

public interface ValueCallback2<T> {
    void onValue(T value);
}
