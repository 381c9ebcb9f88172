// Stand-in for Play Services' PendingResult: holds a result that is already known and hands it
// to the callback as soon as one is set.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
