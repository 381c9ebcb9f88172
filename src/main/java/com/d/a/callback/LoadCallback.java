package com.d.a.callback;

import com.app.sdk.error.ApiResult;

/**
 * All four methods share one signature and differ only by name.
 */
public interface LoadCallback {
    public void onLoadedA(boolean success, ApiResult result);
    public void onLoadedB(boolean success, ApiResult result);
    public void onLoadedC(boolean success, ApiResult result);
    public void onLoadedD(boolean success, ApiResult result);
}
