package com.jd.jdsports.ui.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ActionCallback;
import com.jd.jdsports.CartPersistence;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.PaymentDetailsFragment;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the checkout as a user does: the app started from its launcher, products put in the
 * basket, and the checkout opened the way the app opens it.
 */
final class Checkout {

    private Checkout() {
    }

    /**
     * Starts the app. Singletons that outlive an earlier test in this JVM are emptied first: the
     * basket, the customer, and the snackbar queue, which may still wait on a gone window.
     */
    static MainActivity startApp() throws Exception {
        forgetSnackbars();
        Basket.getInstance().clear();
        Basket.getInstance().setExpressCheckout(false);
        CustomerAccount.getInstance().setProfile(new JSONObject());
        CustomerAccount.getInstance().clearAddresses();
        final Activity activity = Screen.launch().get();
        // With accessibility on, snackbars come and go without animations, so a message replaces
        // the one shown before it at once.
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        assertTrue("splash never went", until(() -> activity.findViewById(R.id.splashscreen_container).getVisibility() != View.VISIBLE));
        return (MainActivity) activity;
    }

    /**
     * Drops the snackbar queue, a static of the design library that would otherwise show a
     * snackbar of a finished test in the next one.
     */
    static void forgetSnackbars() throws Exception {
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Puts a product option in the cart through the basket, as the product screens do. */
    static void addToBasket(final String sku, int quantity) throws Exception {
        final int before = Basket.getInstance().getCount();
        Basket.getInstance().addToCart(sku, quantity, null, ignoring(ActionCallback.class));
        assertTrue("not added: " + sku, until(() -> Basket.getInstance().getCount() > before));
        CartPersistence.getInstance().saveCart(RuntimeEnvironment.getApplication());
        MenuManager.getInstance().updateBasketIcon(MainActivity.getInstance(), Basket.getInstance().getCount());
    }

    /** A no-op callback for the set-up calls whose replies the test waits for itself. */
    static <T> T ignoring(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Checkout.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    /** Opens the checkout with the intent ActivityLauncher.startCheckout sends. */
    static CheckoutActivity openCheckout(MainActivity main) throws Exception {
        ActivityLauncher.getInstance().startCheckout(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    /** The checkout opened on a basket holding one of each given product option. */
    static CheckoutActivity basket(String... skus) throws Exception {
        MainActivity main = startApp();
        for (String sku : skus) {
            addToBasket(sku, 1);
        }
        final CheckoutActivity checkout = openCheckout(main);
        assertTrue(until(() -> checkout.findViewById(R.id.basket_spinner).getVisibility() == View.GONE));
        return checkout;
    }

    /** Secure checkout from the basket as a guest, up to the delivery country chooser. */
    static void asGuest(final CheckoutActivity checkout) throws Exception {
        click(checkout, R.id.basket_fab);
        assertTrue(until(() -> checkout.findViewById(R.id.customer_new_email_address) != null));
        fill(checkout, R.id.customer_new_email_address, "guest@example.com");
        fill(checkout, R.id.customer_new_phone_number, "07700900456");
        click(checkout, R.id.customer_login_no_account_continue_button);
        assertTrue(until(() -> checkout.findViewById(R.id.order_details_delivery_chooser_country_spinner_container) != null
                && checkout.findViewById(R.id.order_details_delivery_chooser_country_spinner_container).getVisibility() == View.VISIBLE));
    }

    /** Looks up the delivery methods for a UK postcode and returns their list once shown. */
    static ListView deliveryMethods(CheckoutActivity checkout, String postcode) throws Exception {
        fill(checkout, R.id.order_details_delivery_chooser_lookup_postcode, postcode);
        click(checkout, R.id.order_details_delivery_chooser_lookup_button);
        final ListView methods = (ListView) checkout.findViewById(R.id.delivery_options_list);
        assertTrue(until(() -> methods.getVisibility() == View.VISIBLE && methods.getChildCount() > 0));
        return methods;
    }

    /** A guest with standard delivery to 12 Piccadilly, billing the same: up to the payment card. */
    static CheckoutActivity guestAtPayment(String... skus) throws Exception {
        final CheckoutActivity checkout = basket(skus);
        asGuest(checkout);
        ListView methods = deliveryMethods(checkout, "M1 1AA");
        tap(methods, 0);
        final Spinner addresses = (Spinner) checkout.findViewById(R.id.order_details_delivery_address_spinner);
        assertTrue(until(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 4));
        addresses.setSelection(3);
        assertTrue(until(() -> checkout.findViewById(R.id.order_details_delivery_address_edit_container).getVisibility() == View.VISIBLE));
        fill(checkout, R.id.order_details_delivery_address_first_name, "Guest");
        fill(checkout, R.id.order_details_delivery_address_address_last_name, "Buyer");
        click(checkout, R.id.order_details_delivery_address_continue_button);
        click(checkout, R.id.order_details_billing_address_continue_button);
        assertTrue(until(() -> checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));
        return checkout;
    }

    /** Taps a row of a list as the user does. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Fragment current(CheckoutActivity checkout) {
        return checkout.getSupportFragmentManager().findFragmentById(R.id.checkout_content_frame);
    }

    /** The payment screen's web view once it was handed the hosted page of a started payment. */
    static WebView paymentPage(final CheckoutActivity checkout) throws Exception {
        assertTrue(until(() -> current(checkout) instanceof PaymentDetailsFragment && current(checkout).getView() != null
                && shadowOf((WebView) checkout.findViewById(R.id.payment_details_portal_view)).getLastLoadedUrl() != null));
        return (WebView) checkout.findViewById(R.id.payment_details_portal_view);
    }

    /** Submits the hosted page's form as the web view would, and returns the terminal URL it ends at. */
    static String authorise(WebView page, String form) throws Exception {
        URL url = new URL(shadowOf(page).getLastLoadedUrl().replace("/page", "/authorise") + "?" + form);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The page's own cancel link, which ends at the failure terminal URL. */
    static String cancelLink(WebView page) throws Exception {
        InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Matcher link = Pattern.compile("href=\"(http://fail/[^\"]*)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /** Hands the web view's client a URL the page navigates to. */
    static void land(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /**
     * Lets the replies come back until done answers true (30 s at most); the main looper's clock
     * moves on as it goes, so snackbars and other animations run their course.
     */
    static boolean until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.call()) {
                ShadowLooper.idleMainLooper();
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, String text) {
        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        for (String shown : texts) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void click(Activity activity, int id) {
        assertTrue("not clickable", activity.findViewById(id).performClick());
    }
}
