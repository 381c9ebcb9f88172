/*
 * When the instance ID token is refreshed, fetches and stores a new push token through TokenHelper
 * on a background thread.
 */
package com.jd.jdsports.push;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TokenHelper.getInstance().fetchToken(getApplicationContext());
            }
        }).start();
    }
}
