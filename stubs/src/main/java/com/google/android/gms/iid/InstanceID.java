// Stand-in for Instance ID: there is no push service to register with, so the token is the one
// set from the caller's side (setToken, e.g. by a test); with none set, getToken fails with an
// IOException as an unreachable service would.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();
    private static volatile String token;

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String current = token;
        if (current == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return current;
    }
}
