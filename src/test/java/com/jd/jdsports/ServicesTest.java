/*
 * Launches MainActivity once and checks that the start brought up crash reporting, session
 * recording and attribution tracking, each with the key from its string resource. It then shows
 * the settings screen and looks for a screen hit carrying the expected tracking id. Last, it runs
 * the push registration service from the intent the app started, then waits for a log line that
 * shows the token was registered. The local server on port 18080 is up for the whole class.
 */
package com.jd.jdsports;

import android.content.Intent;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.iid.InstanceID;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.push.MeshPushRegisterService;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host services the start brings up, through their stand-ins: crash reporting, session
 * recording, attribution, analytics with the store's id once the app config gives it, and the
 * push token registered with the campaign server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Iterates a copy of d_2.sent rather than the list itself; a hit counts only if its screen and
     * trackingId entries both match.
     */
    private static boolean sentScreen(String screen, String trackingId) {
        for (Map<String, String> hit : new ArrayList<>(d_2.sent)) {
            if (screen.equals(hit.get("screen")) && trackingId.equals(hit.get("trackingId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startReportsThroughTheServices() throws Exception {
        // Set before the launch, so the registration started during the launch carries this token,
        // which the log check at the end looks for.
        InstanceID.setToken("push-token-1");
        MainActivity main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);

        boolean crashReporting = false;
        // The flag is OR-ed across all kits, so any one kit that is a Crashlytics instance is
        // enough.
        for (Object kit : Fabric.kits) {
            crashReporting |= kit instanceof Crashlytics;
        }
        assertTrue(crashReporting);
        assertTrue(Appsee.calls.contains("start " + main.getString(R.string.com_appsee_apikey_live)));
        assertTrue(AppsFlyerLib.getInstance().calls.contains("startTracking " + main.getString(R.string.appsflyer_dev_id)));

        // Screens shown after the start go to analytics under the id the server's app config gave.
        main.showFragment(new SettingsFragment(), "", null, null, null, false);
        Screen.idleFor(300);
        assertTrue(sentScreen("Settings", "UA-000000-1"));
        assertTrue(Appsee.calls.contains("startScreen Settings"));

        // The push token goes to the push campaign's token list.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MeshPushRegisterService.class.getName(), register.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/campaigns/push/tokens", register.getStringExtra("url"));
        // Runs the service's intent handling on the test thread with the app's own intent, so the
        // url extra checked above is the one used.
        Robolectric.buildIntentService(MeshPushRegisterService.class, register).handleIntent();
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Token")) {
                    // Success is read from the log under the tag Token: one message must contain
                    // both the token and a JSON registered flag set to true.
                    if (item.msg.contains("push-token-1") && item.msg.contains("\"registered\":true")) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
