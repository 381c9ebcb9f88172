// Stand-in for Play Services App Indexing: there is no index on this machine, so start/end of a
// viewed page are accepted and dropped.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {}

    public static final class AppIndexApi {
        private AppIndexApi() {}

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
