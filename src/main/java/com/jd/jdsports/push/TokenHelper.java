/*
 * Obtains the GCM push token from InstanceID and keeps the latest one in private
 * SharedPreferences, where getStoredToken reads it back. fetchToken makes a blocking network call,
 * and the callers shown run it on a worker thread.
 */
package com.jd.jdsports.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class TokenHelper {
    private static TokenHelper instance = null;

    public static TokenHelper getInstance() {
        if (null == instance) {
            instance = new TokenHelper();
        }
        return instance;
    }

    private TokenHelper() {

    }

    public String fetchToken(final Context context) {
        if (null == context) {
            Log.e("TokenHelper", "No Context for token helper");
        }

        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            // On IOException the token stays null, and writing that null below removes any token
            // stored earlier.
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
        } catch (IOException e) {
            Log.e("TokenHelper", "Error generating token: " + e);
        }
        SharedPreferences prefs = context.getSharedPreferences("com.jd.jdsports.push.TokenHelper.TOKEN_PREFS_KEY", Context.MODE_PRIVATE);
        // commit writes synchronously, so getStoredToken sees the new value at once.
        prefs.edit().putString("com.jd.jdsports.push.TokenHelper.TOKEN_PREFS_TOKEN", token).commit();

        return token;
    }

    public String getStoredToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.jd.jdsports.push.TokenHelper.TOKEN_PREFS_KEY", Context.MODE_PRIVATE);
        return prefs.getString("com.jd.jdsports.push.TokenHelper.TOKEN_PREFS_TOKEN", null);
    }
}
