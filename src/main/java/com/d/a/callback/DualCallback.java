/*
 * Reports success with a request tag, or failure, each with an ApiResult.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

public interface DualCallback {
    void onSuccess(boolean isSuccess, String requestTag, ApiResult result);
    void onFail(boolean isFail, ApiResult result);
}
