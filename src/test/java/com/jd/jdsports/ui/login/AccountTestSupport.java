/*
 * Gives the account and address tests shared ways to drive the app under Robolectric against the
 * local server. Polling methods idle the main looper in 20 ms steps and sleep in real time, so
 * background replies can be posted and run. startMain resets the account singletons and waits for
 * the home page. openMenuItem and signIn build on it to reach account screens, and views are found
 * by id or by exact text. A plain HTTP client lets tests register customers and read the server's
 * stored state directly.
 */
package com.jd.jdsports.ui.login;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.CustomerAccountFragment;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the account screens as a user does: the app runs against the local server, the main
 * looper is idled until the replies arrive, and views are found by id or by the text they show.
 */
public final class AccountTestSupport {

    /**
     * The port must match the one the test classes pass to LocalServer.start.
     */
    public static final String BASE = "http://127.0.0.1:18080/stores/teststore/";
    public static final String EMAIL = "test@example.com";
    public static final String PASSWORD = "password1";

    private AccountTestSupport() {
    }

    /** Idles the main looper until the condition holds, letting background replies arrive. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is real time, 30 seconds, because server replies come on real threads
        // rather than on the looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling moves the looper clock forward and runs posted tasks. The condition is then
            // checked before the deadline, so it is always tried at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // The real sleep gives background threads time to post their replies before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /**
     * Pumps the looper for a fixed real time with no condition, for UI steps that show no state to
     * wait on.
     */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static ActivityController<MainActivity> startMain() throws Exception {
        // The singletons outlive a test: start each one signed out.
        CustomerAccount.getInstance().loadProfile(null);
        MeshapiClient.getInstance().setToken(null);
        SessionStore.getInstance().clear(RuntimeEnvironment.getApplication());
        // setup() runs the activity through create, start and resume, so the drawer and the home
        // page begin loading at once.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView drawer = (RecyclerView) controller.get().findViewById(R.id.left_drawer);
        final MainActivity activity = controller.get();
        // The home page is done once its banner message shows; no reply of it is left to arrive.
        waitFor("the menu and the home page", new Callable<Boolean>() {
            public Boolean call() {
                // A home page snackbar is taken as proof that no home page reply is still pending;
                // see the comment above.
                return drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 0 && snackbar(activity) != null;
            }
        });
        return controller;
    }

    /**
     * Taps the drawer row with this title. The app's navigation intent goes back to the main
     * activity; any other intent is returned for the test to start.
     */
    public static Intent openMenuItem(ActivityController<MainActivity> controller, String title) throws Exception {
        RecyclerView drawer = (RecyclerView) controller.get().findViewById(R.id.left_drawer);
        // Robolectric does not lay out views on its own. Measuring and laying out the drawer at
        // 600 by 4000 pixels makes the RecyclerView create its rows so their text can be searched.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 4000);
        View row = findByText(drawer, title);
        // The match is the title TextView. Climbing to the view held directly by the RecyclerView
        // makes the click hit the row itself.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            // newIntent hands the intent to the existing activity instead of starting a new one,
            // then the looper is pumped so the switch to the new fragment completes.
            controller.newIntent(intent);
            settle(200);
        }
        return intent;
    }

    /** Signs in through the account menu item and waits for the account overview. */
    public static CustomerAccountFragment signIn(ActivityController<MainActivity> controller, String email) throws Exception {
        final MainActivity activity = controller.get();
        openMenuItem(controller, "My Account");
        View login = content(activity).getView();
        type(login, R.id.customer_login_email_address_value, email);
        type(login, R.id.customer_login_password_value, PASSWORD);
        click(login, R.id.customer_login_login_button);
        waitFor("the account overview", new Callable<Boolean>() {
            public Boolean call() {
                // The overview counts as loaded only when the email field on its details card has
                // text, which needs the profile reply.
                return content(activity) instanceof CustomerAccountFragment && content(activity).getView() != null
                        && ((TextView) content(activity).getView().findViewById(R.id.details_card_email)).length() > 0;
            }
        });
        return (CustomerAccountFragment) content(activity);
    }

    public static View findByText(View root, String text) {
        // Matches the whole text exactly, not a substring, and returns the first match in
        // depth-first child order, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The text of the newest snackbar in the window, or null. */
    public static String snackbar(android.app.Activity activity) {
        TextView text = lastSnackbar(activity.getWindow().getDecorView());
        return text == null ? null : text.getText().toString();
    }

    public static Callable<Boolean> snackbarShows(final android.app.Activity activity, final int text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Resolves the string resource and compares it with the newest snackbar each time
                // the callable is polled.
                return activity.getString(text).equals(snackbar(activity));
            }
        };
    }

    private static TextView lastSnackbar(View root) {
        // Each later match in tree order replaces the earlier one, and children are visited after
        // their parent. The result is the last snackbar text view in pre-order, which is taken as
        // the newest.
        TextView found = root.getId() == android.support.design.R.id.snackbar_text ? (TextView) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView inner = lastSnackbar(((ViewGroup) root).getChildAt(i));
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** A plain request to the local server, for setting up or reading its state. */
    public static JSONObject http(String method, String url, String body) throws Exception {
        // Adds the channel and API key with & when the URL already has a query, or with ? when it
        // does not.
        HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
                + "channel=android-app-phone&api_key=LOCALKEY").openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Error replies are read from the error stream, so their bodies are parsed as JSON too
        // instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream; the whole body is kept in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The body must be a JSON object; an array or empty body makes the JSONObject constructor
        // throw.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Registers a customer of its own for a test that changes the account. */
    public static void register(String email, String addresses) throws Exception {
        // The JSON is built by concatenation. addresses is inserted as raw JSON text, so the
        // caller passes an array literal such as "[" + HOME + "]".
        http("POST", BASE + "customers", "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD
                + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phone\":\"07700900456\",\"isGuest\":false,\"addresses\":"
                + addresses + "}");
    }
}
