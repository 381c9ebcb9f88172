/*
 * Registers the version check and the config callback with the ResponseDispatcher singleton
 * against a local ReplyServer and records each result as a string. The updates path answers 500,
 * so the version callback must report failure with a null object, while the config path answers
 * 200.
 */
package com.app.sdk.core;

import com.d.a.callback.JsonCallback;
import com.d.a.callback.ObjectCallback;
import com.d.a.request.ReplyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The start-up version check (57) and app configuration (58) reach their callbacks, and a failed
 * version check reports failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseDispatcherTest {

    @Test
    public void versionAndConfigRepliesReachTheirCallbacks() throws Exception {
        ReplyServer server = new ReplyServer();
        List<String> results = new ArrayList<>();
        try {
            ApiConfig.getInstance().setAppPath(server.url(""), "stores", "s");
            ApiConfig.getInstance().setSessionToken("android-app-phone");
            ApiConfig.getInstance().setAppName("KEY");
            server.reply("/stores/s/deviceConfigurations/AppConfig", 200, "{\"configuration\":{\"GoogleAnalyticsID\":\"UA-1\"}}");
            // A failing reply with an error body; its message does not reach the callback, which
            // gets null.
            server.reply("/stores/s/updates", 500, "{\"error\":{\"message\":\"down\"}}");

            ResponseDispatcher.getInstance().registerJsonCallback(new JsonCallback() {
                @Override
                public void onJsonResult(boolean success, JSONObject obj) {
                    results.add("version:" + success + ":" + obj);
                }
            }, "1.0");
            // Waiting for the first result before registering the second keeps the order of
            // entries fixed.
            ReplyServer.await(() -> results.size() == 1);
            // The version query carries the version passed in, the session token as channel and
            // the app name as api_key, in that order.
            assertEquals("version=1.0&channel=android-app-phone&api_key=KEY", server.lastQuery);

            ResponseDispatcher.getInstance().registerObjectCallback(new ObjectCallback() {
                @Override
                public void onResult(boolean success, JSONObject obj) {
                    results.add("config:" + success + ":" + obj.optJSONObject("configuration").optString("GoogleAnalyticsID"));
                }
            });
            ReplyServer.await(() -> results.size() == 2);

            assertEquals(Arrays.asList("version:false:null", "config:true:UA-1"), results);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
