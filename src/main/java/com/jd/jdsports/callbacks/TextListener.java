/*
 * Callback receiving the new text each time it changes.
 */
package com.jd.jdsports.callbacks;

public interface TextListener {
    void onTextChanged(String text);
}
