/*
 * Single completion hook carrying a success flag and an ApiResult.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

public interface FinishCallback {

    void onFinished(boolean success, ApiResult result);
}
