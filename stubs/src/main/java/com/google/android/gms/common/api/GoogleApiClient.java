// Stand-in for Play Services' GoogleApiClient: a local client that keeps the APIs it was built
// with and a connected flag; it reaches no service.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private boolean connected;

    GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    // connect() completes at once, so the client is never midway.
    public boolean isConnecting() {
        return false;
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {}

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return addApi(api);
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
