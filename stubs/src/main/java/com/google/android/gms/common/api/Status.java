// Stand-in for Play Services' Status: a status code, 0 meaning success.
package com.google.android.gms.common.api;

public final class Status {

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
