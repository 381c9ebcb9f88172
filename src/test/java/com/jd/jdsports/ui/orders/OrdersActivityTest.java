/*
 * Robolectric tests of the orders screen, opened from the signed-in account's orders card. Before
 * any test, the class creates one paid order on the local server with three HTTP calls and keeps
 * its reference for the assertions. Each test starts MainActivity, signs in, clicks the orders
 * card, and builds OrdersActivity from the Intent that the click started. The fragment in
 * content_frame is then either the orders login form, the tracking list or an order's detail. The
 * saved session token is cleared after each test; two tests open a second OrdersActivity that
 * reuses the token saved by a first one, and one of them first swaps in a stale access part.
 */
package com.jd.jdsports.ui.orders;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.SessionStore;
import uk.co.privirio.meshapi.auth.TokenResponse;

import static com.jd.jdsports.ui.login.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    private static String reference;

    @BeforeClass
    public static void startServerWithAnOrder() throws Exception {
        LocalServer.start(18080);
        // One paid order for the test customer: a cart, its customer and delivery, then a payment.
        String cart = http("POST", BASE + "carts", "{\"contents\":[{\"SKU\":\"100001.01\",\"quantity\":1}]}").getString("ID");
        // Sets the cart's customer as a URL to customers/1 on the same server, with the standard
        // delivery method, before the payment is posted.
        http("PUT", BASE + "carts/" + cart, "{\"customer\":{\"id\":\"" + BASE + "customers/1\"},\"delivery\":{\"deliveryMethodID\":\"standard\"}}");
        // Posting a payment on the cart returns the new order's client id, which the list and
        // detail views must show after the order-number label.
        reference = http("POST", BASE + "carts/" + cart + "/androidPayPayments", "{\"androidPayToken\":{\"token\":\"t\"}}")
                .getString("orderClientID");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @After
    public void forgetToken() {
        // Clearing the stored token keeps a login made in one test out of the next test's
        // OrdersActivity.
        SessionStore.getInstance().clear(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Signs in to the main app, where the account screen's orders card opens the orders. */
    private static MainActivity signedIn() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        signIn(controller, EMAIL);
        return controller.get();
    }

    /**
     * The click only records the activity start in Robolectric; getNextStartedActivity takes that
     * Intent, and setup drives the new activity through creation to resumed.
     */
    private static OrdersActivity openOrders(MainActivity main) throws Exception {
        click(content(main).getView(), R.id.orders_card);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
    }

    private static Fragment shown(OrdersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The condition checks the fragment type and its view before reading the RecyclerView; a child
     * count above zero means a row has been laid out, not just that data arrived.
     */
    private static Callable<Boolean> listShown(final OrdersActivity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shown(activity) instanceof OrdersTrackingFragment && shown(activity).getView() != null
                        && ((RecyclerView) shown(activity).getView().findViewById(R.id.recyclerView)).getChildCount() > 0;
            }
        };
    }

    /**
     * Types EMAIL and the given password and clicks login. The result arrives asynchronously, so
     * callers wait after this.
     */
    private static void logIn(OrdersActivity activity, String password) {
        View form = shown(activity).getView();
        type(form, R.id.customer_login_email_address_value, EMAIL);
        type(form, R.id.customer_login_password_value, password);
        click(form, R.id.customer_login_login_button);
    }

    @Test
    public void logInListsOrdersWithTrackingAndOpensOne() throws Exception {
        final OrdersActivity activity = openOrders(signedIn());
        assertTrue(shown(activity) instanceof OrdersLoginFragment);

        logIn(activity, "wrong");
        // The failure snackbar must contain the status code, and the login form must stay shown.
        waitFor("the 401 message", new Callable<Boolean>() {
            public Boolean call() {
                return snackbar(activity) != null && snackbar(activity).contains("401");
            }
        });
        assertTrue(shown(activity) instanceof OrdersLoginFragment);

        logIn(activity, PASSWORD);
        waitFor("the order list", listShown(activity));
        View row = ((RecyclerView) shown(activity).getView().findViewById(R.id.recyclerView)).getChildAt(0);
        // The row text is the localized label, one space, then the reference created in setup.
        assertEquals(activity.getString(R.string.orders_tracking_order_number) + " " + reference,
                ((TextView) row.findViewById(R.id.order_number)).getText().toString());
        // "1 item" matches the single unit put in the cart.
        assertEquals("1 item", ((TextView) row.findViewById(R.id.items_number)).getText().toString());
        // The first child of the row's canvas must be the tracking view.
        assertTrue(((android.view.ViewGroup) row.findViewById(R.id.canvas)).getChildAt(0) instanceof OrderTrackingView);

        // Clicking view_order and settling replaces the list with the detail fragment. The detail
        // repeats the same order number, names the delivery method and lists the product.
        row.findViewById(R.id.view_order).performClick();
        settle(200);
        assertTrue(shown(activity) instanceof OrderDetailFragment);
        View detail = shown(activity).getView();
        assertEquals(activity.getString(R.string.orders_tracking_order_number) + " " + reference,
                ((TextView) detail.findViewById(R.id.order_number)).getText().toString());
        assertEquals("Standard Delivery", ((TextView) detail.findViewById(R.id.delivery_method)).getText().toString());
        assertTrue(findByText(detail, "Stride Runner 2 Trainers") != null);
    }

    @Test
    public void invalidEmailSendsNoLogin() throws Exception {
        final OrdersActivity activity = openOrders(signedIn());
        View form = shown(activity).getView();
        type(form, R.id.customer_login_email_address_value, "test@example");
        type(form, R.id.customer_login_password_value, PASSWORD);
        click(form, R.id.customer_login_login_button);
        // A fixed wait is used instead of a condition because the expected outcome is that nothing
        // changes: the same snackbar, the spinner GONE and the login form still shown.
        settle(1000);
        assertEquals(activity.getString(R.string.dialog_customer_reset_password_no_email_provided_message), snackbar(activity));
        assertEquals(View.GONE, form.findViewById(R.id.progressSpinner).getVisibility());
        assertTrue(shown(activity) instanceof OrdersLoginFragment);
    }

    @Test
    public void savedTokenGoesStraightToTheOrders() throws Exception {
        MainActivity main = signedIn();
        OrdersActivity first = openOrders(main);
        logIn(first, PASSWORD);
        waitFor("the order list", listShown(first));

        // A second OrdersActivity from the same MainActivity, opened before the @After clear, must
        // reach the list with no logIn call.
        OrdersActivity again = openOrders(main);
        waitFor("the order list without a login", listShown(again));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        MainActivity main = signedIn();
        OrdersActivity first = openOrders(main);
        logIn(first, PASSWORD);
        waitFor("the order list", listShown(first));

        // The saved token's access part is no longer known; its refresh token still is.
        TokenResponse saved = SessionStore.getInstance().loadToken(first);
        TokenResponse stale = new TokenResponse();
        stale.accessToken = "expired";
        stale.refreshToken = saved.refreshToken;
        stale.tokenType = saved.tokenType;
        SessionStore.getInstance().saveToken(first, stale);
        MeshapiClient.getInstance().setToken(stale);

        OrdersActivity again = openOrders(main);
        waitFor("the order list after the refresh", listShown(again));
        // Once the list loads, the stored access token must differ from "expired", which shows
        // that the refreshed token was saved.
        assertNotEquals("expired", SessionStore.getInstance().loadToken(again).accessToken);
    }
}
