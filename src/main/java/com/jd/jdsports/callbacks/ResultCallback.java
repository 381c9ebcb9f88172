/*
 * Callback delivering a result value, an id and a code together.
 */
package com.jd.jdsports.callbacks;

public interface ResultCallback {

    void onResult(int result, String id, int code);
}
