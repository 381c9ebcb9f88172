/*
 * Registers this device's push token with DeepLinkApi on the IntentService worker thread, using
 * the stored token or fetching one when none is stored. The app version name, the OS release and
 * the url, channel and locale extras of the starting intent are sent along with it.
 */
package com.jd.jdsports.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.d.a.api.DeepLinkApi;

public class MeshPushRegisterService extends IntentService {

    public MeshPushRegisterService() {
        super("MeshPushRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = TokenHelper.getInstance().getStoredToken(getApplicationContext());

        Log.d("MeshPushRegisterService", "Push Token: " + (token != null ? "present" : "none"));

        if (token == null) {
            // The worker thread lets this blocking fetch run here; it can still return null, and
            // the null is passed on.
            token = TokenHelper.getInstance().fetchToken(getApplicationContext());
        }

        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String host = intent.getStringExtra("url");
        String channel = intent.getStringExtra("channel");
        String lang = intent.getStringExtra("locale");

        DeepLinkApi.getInstance().registerPushToken(host, token, version, Build.VERSION.RELEASE, channel, lang, true);
    }
}
