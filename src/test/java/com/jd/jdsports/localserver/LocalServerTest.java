/*
 * Drives the app's data-layer singletons (Basket, CustomerAccount, SearchManager2, PaymentRequest)
 * against the local server and checks what reaches their callbacks. A single dynamic proxy stands
 * in for each callback interface and appends one string per callback to a shared list. await(n)
 * idles the main looper until the n-th entry exists. Within a test, each call is awaited before
 * the next one, so the awaited indices count the callbacks in order and each step sees the server
 * state the previous step left. The server starts once per class, while Basket is cleared before
 * each test.
 */
package com.jd.jdsports.localserver;

import com.app.core.model.payment.Basket;
import com.app.core.model.payment.PaymentRequest;
import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.ActionsCallback;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.NamedCallback;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.start.Screen;
import com.shop.app.model.content.FacetSelection;
import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import uk.co.privirio.meshapi.Config;
import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.auth.TokenClient;
import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Order;
import uk.co.privirio.meshapi.service.CustomerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The local server through the data layer's own calls, with ApiConfig set from the shipped fascia
 * properties as MainActivity.initServices sets it: basket, login, search with a facet, a hosted
 * payment that ends in an order, and the error replies the app reads (409, 401, error.message).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    /**
     * JUnit makes a new instance for each test method, so this list starts empty and await indices
     * start at 1 in every test.
     */
    private final List<String> calls = new ArrayList<>();
    /** Every callback interface at once; each call is kept as "method:success[:code[:message]]". */
    private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ActionCallback.class, ActionsCallback.class, ItemCallback.class, NamedCallback.class},
            (proxy, method, args) -> {
                // Calls to equals, hashCode and toString also reach this handler; they are
                // answered here and not recorded, with identity for equals, 0 for hashCode and
                // "recorder" for toString.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
                }
                // Only Boolean and ApiResult arguments add to the entry; others are skipped. For
                // example, onLiked(false, a result with code 409 and its message) becomes
                // "onLiked:false:409:Currently out of stock.".
                String call = method.getName();
                for (Object arg : args) {
                    if (arg instanceof Boolean) {
                        call += ":" + arg;
                    } else if (arg instanceof ApiResult) {
                        ApiResult result = (ApiResult) arg;
                        call += ":" + result.getCode() + (result.getMessage() != null ? ":" + result.getMessage() : "");
                    }
                }
                // The position in this list is the order in which the callbacks arrived, which is
                // what await(n) indexes.
                calls.add(call);
                return null;
            });
    private FasciaConfig fascia;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void pointTheAppAtTheServer() {
        fascia = FasciaConfig.getInstance();
        fascia.load(RuntimeEnvironment.getApplication());
        // Each value is passed to the setter as it stands: the channel goes into the session-token
        // slot and the API key into the app-name slot.
        ApiConfig.getInstance().setSessionToken(fascia.getPhoneDepartmentChannel());
        ApiConfig.getInstance().setAppName(fascia.getApiKey());
        // Requests go to the commerce base URL + "stores" + store; logInAndTheRefusals expects ids
        // under base + "/stores/teststore/customers/", so the fascia store must be teststore.
        ApiConfig.getInstance().setAppPath(fascia.getCommerceBaseUrl(), "stores", fascia.getStore());
        // Basket is a singleton shared across tests, so clearing it makes each test's first
        // addToCart produce a count of 1.
        Basket.getInstance().clear();
    }

    /**
     * The proxy implements all four callback interfaces, so the cast succeeds for any of them.
     */
    private <T> T as(Class<T> type) {
        return type.cast(recorder);
    }

    /** Idles the main looper until the n-th callback came; returns it. */
    private String await(int n) throws Exception {
        // Fails with "no reply" if fewer than n callbacks arrive within 15 s. n is 1-based, so
        // entry n sits at index n - 1.
        assertTrue("no reply", Screen.settle(15000, () -> calls.size() >= n));
        return calls.get(n - 1);
    }

    @Test
    public void addToCartThenChangeTheQuantity() throws Exception {
        Basket basket = Basket.getInstance();
        basket.addToCart("100033", 1, null, as(ActionCallback.class));
        assertEquals("onDeleted:true:0", await(1));
        assertEquals(1, basket.getCount());
        assertEquals("£10.00", basket.getFormattedSubtotal());

        // The same product again is a quantity change; two accessories make a 20% promotion.
        basket.addToCart("100033", 1, null, as(ActionCallback.class));
        // Adding an SKU that is already in the cart is recorded through onLiked, not onDeleted as
        // the first add was.
        assertEquals("onLiked:true:0", await(2));
        assertEquals(2, basket.getCount());
        assertEquals(1, basket.getPromotionGroups().length());
        // Worked: two at £10.00 make £20.00, and the 20% promotion takes off £4.00, leaving
        // £16.00.
        assertEquals("£16.00", basket.getFormattedSubtotal());
    }

    @Test
    public void quantityBeyondStockIsRefusedAndTheServerCartKept() throws Exception {
        Basket basket = Basket.getInstance();
        basket.addToCart("100031", 1, null, as(ActionCallback.class));
        await(1);
        // One cap is left: asking for two gives 409, and the cart the server sends back is kept.
        basket.setQuantity("100031", 2, as(ActionCallback.class));
        assertEquals("onLiked:false:409:Currently out of stock.", await(2));
        assertEquals(1, basket.getCount());
        // The requested 2 was not applied locally, so both the line and the count stay at 1.
        assertEquals(1, basket.getQuantity("100031"));
    }

    @Test
    public void logInAndTheRefusals() throws Exception {
        CustomerAccount account = CustomerAccount.getInstance();
        account.register("test@example.com", "wrong", as(ItemCallback.class));
        // The entry ends at the code, so this 401 reply carries no message.
        assertEquals("onSent:false:401", await(1));

        account.register("test@example.com", "password1", as(ItemCallback.class));
        assertEquals("onSent:true:0", await(2));
        assertEquals("Test", account.getFirstName());
        // The assertion message is the id itself, so a failure shows the URL that came back.
        assertTrue(account.getId(), account.getId().startsWith(fascia.getCommerceBaseUrl() + "/stores/teststore/customers/"));

        // A customer loaded by a URL the server does not know: 404, with the server's error.message.
        account.sendSignInEmail(account.getId().replaceAll("\\d+$", "999"), as(ItemCallback.class));
        // The trailing-digit rewrite above turns, for example, .../customers/12 into
        // .../customers/999; the server's message names that id.
        assertEquals("onSavedItem:false:404:No customer 999", await(3));
    }

    @Test
    public void searchWithAFacet() throws Exception {
        SearchManager2 search = SearchManager2.getInstance();
        // SearchManager2 is a singleton, so results and facets from an earlier search are dropped
        // first.
        search.reset();
        search.search(as(NamedCallback.class), "men", null,
                new ArrayList<>(Arrays.asList(new FacetSelection("Brand", "brand", "Peak", "Peak"))));
        // onNamed gets a Boolean but no ApiResult, so the entry has no code part.
        assertEquals("onNamed:true", await(1));

        assertTrue(search.getTotalFound() > 0);
        // The listed products equal the total found, so this query's results all come back in one
        // response.
        assertEquals(search.getTotalFound(), search.getProducts().size());
        for (ProductSummary product : search.getProducts()) {
            assertEquals("Peak", product.getBrandName());
        }
        // The first facet is read as the brand facet.
        JSONArray brands = search.getFacetArray().getJSONObject(0).getJSONArray("values");
        for (int i = 0; i < brands.length(); i++) {
            JSONObject brand = brands.getJSONObject(i);
            // Only the value "Peak" may be flagged selected; every other brand must be unselected,
            // and each must have a positive count.
            assertEquals(brand.getString("value").equals("Peak"), brand.getBoolean("selected"));
            assertTrue(brand.getInt("count") > 0);
        }
    }

    @Test
    public void hostedCardPaymentEndsInAnOrder() throws Exception {
        Basket basket = Basket.getInstance();
        CustomerAccount account = CustomerAccount.getInstance();
        basket.addToCart("100019.02", 1, null, as(ActionCallback.class));
        await(1);
        basket.setDeliveryOption("standard", null, as(ActionCallback.class));
        assertEquals("onFollowed:true:0", await(2));
        account.register("test@example.com", "password1", as(ItemCallback.class));
        await(3);
        basket.confirmOrder(account, as(ActionCallback.class), false, null);
        assertEquals("onReported:true:0", await(4));
        // The total is captured after confirmOrder, so it can be compared with the server's order
        // total at the end.
        String total = basket.getTotalAmount();

        PaymentRequest payment = new PaymentRequest(1);
        payment.execute(basket, null, as(ActionsCallback.class));
        assertEquals("onBlocked:true:0", await(5));
        // The recorded success alone is not enough here: the payment must also report STARTED
        // before its card-entry page is fetched.
        assertEquals("STARTED", payment.getResponseType());

        // The payment page's form, filled in as a shopper would, ends at the app's success terminal.
        InputStream in = new URL(payment.getCardEntryUrl()).openStream();
        // The "\A" delimiter makes the whole stream one token, so next() returns the entire page.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The leading greedy .* makes this capture the last action attribute on the page. If there
        // is no match, replaceAll returns the page unchanged.
        String action = page.replaceAll("(?s).*action=\"([^\"]+)\".*", "$1");
        // The card fields go in the query string, with the slash in the expiry date
        // percent-encoded.
        HttpURLConnection form = (HttpURLConnection) new URL(action + "?cardNumber=4111111111111111&expiryDate=12%2F39&cvv=123").openConnection();
        // Redirects are not followed, so the redirect's Location header can be read;
        // getHeaderField is what makes the request.
        form.setInstanceFollowRedirects(false);
        String landing = form.getHeaderField("Location");
        assertTrue(landing, landing.startsWith("http://ok/"));

        payment.submitHostedPaymentResult(landing, as(ActionsCallback.class));
        assertEquals("onUnmuted:true:0", await(6));
        // Handing the landing URL back to the payment is what turns it paid; the redirect alone
        // does not.
        assertTrue(payment.isPaid());

        // The order is among the customer's orders, read through the OAuth client as the orders screen reads it.
        MeshapiClient.getInstance().init(RuntimeEnvironment.getApplication(), new Config.ConfigBuilder()
                .setBaseUrl(fascia.getCommerceBaseUrl()).setChannel(fascia.getPhoneDepartmentChannel())
                .setStore(fascia.getStore()).setApiKey(fascia.getApiKeyOAuth()).build());
        // toBlocking().first() waits for the token on this thread instead of through a callback.
        TokenResponse token = TokenClient.instance.requestToken("test@example.com", "password1", fascia.getStore()).toBlocking().first();
        MeshapiClient.getInstance().setToken(token);
        // The first order in the returned list is taken to be the one just placed.
        Order order = CustomerService.instance.fetchOrders(token.tokenType, new String[]{"totalOrderAmount"},
                new String[]{"trackingStatus"}).toBlocking().first().orders.get(0);
        // The order the server stored carries the payment's client id as its reference and the
        // total captured before payment.
        assertEquals(payment.getOrderClientId(), order.reference);
        assertEquals(total, order.total.amount);
        assertEquals("PLACED", order.trackingStatus.status);
    }
}
