/*
 * Drives the app's start-up under Robolectric against a local HTTP server on port 18080, which the
 * class starts before its tests and stops after them. Each test launches the main screen through
 * the Screen helper. It then waits with Screen.settle or Screen.idleFor for the asynchronous
 * start-up work and checks what is shown: the splash container, the fragment in the content frame,
 * the drawer, a toast or a dialog. The analytics id is cleared before each test because it lives
 * in a static field. serverMenu reads the navigation straight from the server, so the drawer is
 * compared with live data. The server-down test stops the shared server and must restart it in its
 * finally block, or every later test in the class would run without it.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start-up chain from the launcher: splash, version check, navigation and home banners, app
 * config with the analytics id, splash gone, drawer with the menu tree; and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 18080 must match the host and port that serverMenu reads from; one server serves
        // every test in the class.
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        // Stopping here frees the port for the next test class, which starts its own server on the
        // same port.
        LocalServer.stop();
    }

    @Before
    public void forgetAnalyticsId() throws Exception {
        // The id is also kept in a static field, which outlives the previous test's app.
        Field gaId = FasciaConfig.class.getDeclaredField("gaId");
        // Lets set() reach the field whatever its access modifier.
        gaId.setAccessible(true);
        // The first null is the instance, which a static field ignores; the second clears the id,
        // so a non-null getGaId later proves the id was fetched in this test and not left over
        // from the previous one.
        gaId.set(null, null);
    }

    static boolean splashGone(final Activity activity) throws Exception {
        // Twenty seconds is the default bound for a full fresh start; ToolbarTest also calls this
        // overload.
        return splashGone(activity, 20000);
    }

    static boolean splashGone(final Activity activity, long maxMillis) throws Exception {
        // Returns what Screen.settle returns for this condition, so false means the splash
        // container was still visible when maxMillis ran out.
        return Screen.settle(maxMillis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any visibility other than VISIBLE ends the wait, so INVISIBLE and GONE both
                // count as gone.
                return activity.findViewById(R.id.splashscreen_container).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** The labels of the server's top-level menu, read from the server as the app asks for it. */
    static List<String> serverMenu(String store) throws Exception {
        // The query names the same channel and key as the app's navigation request, so the server
        // answers with the same menu the drawer received.
        URL url = new URL("http://127.0.0.1:18080/stores/" + store + "/nav?channel=android-app-phone&api_key=LOCALKEY");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        InputStream in = connection.getInputStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body makes next() throw NoSuchElementException.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Expects a top-level object with a nav array; each element's navigationName becomes one
        // label, in the server's order.
        JSONArray nav = new JSONObject(body).getJSONArray("nav");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < nav.length(); i++) {
            names.add(nav.getJSONObject(i).getString("navigationName"));
        }
        return names;
    }

    @Test
    public void freshStartShowsSplashThenHomeAndMenu() throws Exception {
        // create() alone runs only onCreate, so the splash can be checked in its first state
        // before the rest of the lifecycle.
        ActivityController<? extends Activity> controller = Screen.launcher().create();
        Activity activity = controller.get();
        assertTrue(activity instanceof MainActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen_container).getVisibility());
        // The remaining lifecycle steps run in Android's order with no saved state, which lets the
        // start-up chain proceed.
        controller.start().postCreate(null).resume().visible();

        assertTrue("splash never went", splashGone(activity));

        Fragment home = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof HomePageFragment);
        // A further second of idle time gives the banner views time to be added after the home
        // fragment appears.
        Screen.idleFor(1000);
        android.view.ViewGroup banners = (android.view.ViewGroup) home.getView().findViewById(R.id.homepage_container);
        assertTrue("no banners", banners.getChildCount() > 0);
        // Non-null only because the config request ran in this test, since forgetAnalyticsId
        // cleared any earlier value.
        assertNotNull(FasciaConfig.getInstance().getGaId(activity));
        assertTrue(((MainActivity) activity).getSupportActionBar().isShowing());

        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        // The drawer was opened without animation, so a short idle is enough for its list to bind.
        Screen.idleFor(200);
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.left_drawer);
        List<String> menu = serverMenu("teststore");
        // The drawer must hold exactly as many rows as the server has top-level entries, so extra
        // or missing rows both fail here.
        assertEquals(menu.size(), drawer.getAdapter().getItemCount());
        List<String> shown = Screen.texts(drawer);
        // Only the first label is checked by text; the message lists every shown text so a failure
        // is readable.
        assertTrue(shown + " lacks " + menu.get(0), shown.contains(menu.get(0)));
    }

    @Test
    public void serverDownKeepsSplashAndSaysSo() throws Exception {
        // With the server stopped, the version request at start-up cannot succeed.
        LocalServer.stop();
        try {
            Activity activity = Screen.launch().get();
            Screen.idleFor(3000);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen_container).getVisibility());
            // The expected toast is the api_version_error string, so the test fails if the app
            // reports a different error or none.
            assertEquals(activity.getString(R.string.api_version_error), ShadowToast.getTextOfLatestToast());
            // An empty content frame shows that start-up stopped before the home page was added.
            assertNull(((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        } finally {
            // Runs in finally so the server is back even when an assertion above fails; later
            // tests and the AfterClass stop rely on it.
            LocalServer.start(18080);
        }
    }

    @Test
    public void firstStartInTheIrishStoreReachesHome() throws Exception {
        // A country chosen before, with no analytics id stored yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("FasciaConfigPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("selectedCountry", "IE").commit();
        // The country was committed synchronously above, so the app reads IE during this launch.
        Activity activity = Screen.launch().get();
        assertTrue("splash never went", splashGone(activity));
        // The store id follows the chosen country; the local server must serve teststore-ie for
        // the chain to reach home.
        assertEquals("teststore-ie", FasciaConfig.getInstance().getStore());
        assertNotNull(FasciaConfig.getInstance().getGaId(activity));
        assertTrue(((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomePageFragment);
    }

    @Test
    public void forcedUpgradeOffersOnlyTheUpgrade() throws Exception {
        // An installed version older than the one the server requires.
        Context app = RuntimeEnvironment.getApplication();
        // The shadow package manager hands out this PackageInfo, so changing versionName changes
        // the installed version the app reads.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // 0.1 must be lower than the version the local server requires, which is what makes the
        // upgrade forced.
        info.versionName = "0.1";
        Activity activity = Screen.launch().get();
        Screen.idleFor(3000);
        // The dialog is looked up by the tag dialog, so this lookup depends on the tag the app
        // uses.
        ApiUpgradeDialog dialog = (ApiUpgradeDialog) ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        assertEquals(View.VISIBLE, alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getVisibility());
        // A negative button that exists but is hidden passes, as does one that was never added.
        assertTrue(alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE) == null
                || alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        // The navigation is not loaded behind a forced upgrade, and Back does not close it.
        assertNull(((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // Back goes to the dialog itself; it must stay showing, which requires the dialog not to
        // be cancelable.
        alert.onBackPressed();
        assertTrue(alert.isShowing());

        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idleFor(100);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
