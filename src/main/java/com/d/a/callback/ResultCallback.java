/*
 * One hook reporting a success flag and an ApiResult.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

public interface ResultCallback {

    void onResult(boolean success, ApiResult result);
}
