/*
 * Drives the Basket singleton against a local ReplyServer, records every callback it makes as a
 * string, then checks both the callback sequence and the state the basket parsed. Each test first
 * restores the canned cart through loadCart, so the basket holds cart C1 before the delivery,
 * quantity and network cases run. setUp points ApiConfig at the server, and a test that changes it
 * relies on the next setUp pointing it back.
 */
package com.app.core.model.payment;

import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.app.sdk.model.customer.Address2;
import com.d.a.callback.ActionCallback;
import com.d.a.request.ReplyServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The basket's reading of server replies (code 6 cart, 72 delivery methods, 409 and network
 * errors), sent by a loopback server through the app's own transport.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    /**
     * Canned cart with count 3, one CartProduct holding SKU 111 twice and one PromotionGroup,
     * subtotal 40.00, balance 45.00, and savings split into 5.50 on products and 2.00 on delivery;
     * address2 and county are blank.
     */
    private static final String CART = "{\"ID\":\"C1\",\"id\":\"http://h/carts/C1\",\"count\":3,"
            + "\"contents\":[{\"type\":\"CartProduct\",\"SKU\":\"111\",\"quantity\":2},"
            + "{\"type\":\"PromotionGroup\",\"products\":[{\"SKU\":\"222\",\"quantity\":1}]}],"
            + "\"productsSubtotal\":{\"amount\":\"40.00\",\"currency\":\"GBP\"},"
            + "\"total\":{\"amount\":\"45.00\",\"currency\":\"GBP\"},"
            + "\"balanceToPay\":{\"amount\":\"45.00\",\"currency\":\"GBP\"},"
            + "\"totalSavings\":{\"productSavings\":{\"amount\":\"5.50\",\"currency\":\"GBP\"},"
            + "\"deliverySavings\":{\"amount\":\"2.00\",\"currency\":\"GBP\"}},"
            + "\"delivery\":{\"deliveryMethodID\":\"std\",\"deliveryMethodDisplayName\":\"Standard\",\"storeID\":null},"
            + "\"deliveryAddress\":{\"firstName\":\"Ann\",\"lastName\":\"Smith\",\"address1\":\"1 High St\","
            + "\"address2\":\"\",\"town\":\"Bury\",\"county\":\"\",\"postcode\":\"BL9 0AA\",\"country\":\"United Kingdom\","
            + "\"locale\":\"gb\",\"isPrimaryAddress\":true,\"isPrimaryBillingAddress\":true,\"id\":\"a1\"}}";

    /**
     * Entries look like "onSaved:true:0": the callback name, the success flag and, when an
     * ApiResult came, its code.
     */
    private final List<String> calls = new ArrayList<>();
    private final ActionCallback callback = new ActionCallback() {
        private void call(String name, boolean success, ApiResult status) {
            calls.add(name + ":" + success + (status != null ? ":" + status.getCode() : ""));
        }
        public void onStatus(boolean s, ApiResult r) { call("onStatus", s, r); }
        public void onArrayResult(boolean s, ApiResult r, JSONArray a) { call("onArrayResult", s, r); }
        public void onLoaded(boolean s, ApiResult r, JSONObject o) { call("onLoaded", s, r); }
        public void onSaved(boolean s, ApiResult r, JSONObject o) { call("onSaved", s, r); }
        public void onDeleted(boolean s, ApiResult r, JSONObject o) { call("onDeleted", s, r); }
        public void onUpdated(boolean s, ApiResult r, JSONObject o) { call("onUpdated", s, r); }
        public void onError(boolean s, ApiResult r) { call("onError", s, r); }
        public void onFetched(boolean s, ApiResult r, JSONObject o) { call("onFetched", s, r); }
        public void onFollowed(boolean s, ApiResult r, JSONObject o) { call("onFollowed", s, r); }
        public void onLiked(boolean s, ApiResult r, JSONObject o) { call("onLiked", s, r); }
        public void onShared(boolean s, ApiResult r, JSONObject o) { call("onShared", s, r); }
        public void onReported(boolean s, ApiResult r, JSONObject o) { call("onReported", s, r); }
        public void onSubscribed(boolean s, ApiResult r, JSONObject o) { call("onSubscribed", s, r); }
    };

    private Basket basket;
    private ReplyServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplyServer();
        ApiConfig.getInstance().setAppPath(server.url(""), "stores", "s");
        ApiConfig.getInstance().setSessionToken("android-app-phone");
        ApiConfig.getInstance().setAppName("KEY");
        // Basket is a singleton shared by all tests, so clear() drops whatever cart an earlier
        // test left behind.
        basket = Basket.getInstance();
        basket.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the basket has made n callbacks. */
    private void await(int n) throws InterruptedException {
        // Polls through ReplyServer.await until the recorded count reaches n; counts are
        // cumulative, so a test's second request waits for 2.
        ReplyServer.await(() -> calls.size() >= n);
    }

    /** Restores a cart as the app does at start (GET cart, code 6). */
    private void loadCart(String body) throws InterruptedException {
        server.reply("/stores/s/carts", 200, body);
        // The cart reply on this path is what answers loadDeliveryMethods, and its success is
        // recorded as onSaved.
        basket.loadDeliveryMethods(callback);
        await(1);
    }

    @Test
    public void cartTotalsAreReadFromTheCartReply() throws Exception {
        loadCart(CART);

        assertEquals(Arrays.asList("onSaved:true:0"), calls);
        assertEquals("C1", basket.getCartId());
        assertEquals(3, basket.getCount());
        assertEquals(2, basket.getItemCount());
        assertEquals(1, basket.getCartProducts().length());
        assertEquals(1, basket.getPromotionGroups().length());
        assertEquals(2, basket.getQuantity("111"));
        // Money comes out with the currency symbol, so 40.00 GBP becomes £40.00.
        assertEquals("£40.00", basket.getFormattedSubtotal());
        assertEquals("£45.00", basket.getFormattedBalance());
        // Savings add both parts: 5.50 + 2.00 = 7.50.
        assertEquals("7.50", basket.getTotalSavings());
        assertEquals("£7.50", basket.getFormattedTotalSavings());

        Address2 address = basket.getDeliveryAddress();
        // The blank address2 and county are left out of the joined lines.
        assertEquals("Ann\nSmith\n1 High St\nBury\nBL9 0AA\nUnited Kingdom", address.toString());
        assertEquals("a1", address.getId());
    }

    @Test
    public void cartWithoutCountHoldsNoItems() throws Exception {
        JSONObject cart = new JSONObject(CART);
        // Without a count field the basket reports 0 items rather than failing.
        cart.remove("count");
        loadCart(cart.toString());

        assertEquals(0, basket.getCount());
    }

    @Test
    public void deliveryMethodsAreReadWithSlotsByDate() throws Exception {
        loadCart(CART);
        // Slot template: date, start, end, and the delivery method id inside its link body.
        String slot = "{\"date\":\"%s\",\"start\":\"%s\",\"end\":\"%s\",\"links\":[{\"body\":{\"delivery\":{\"deliveryMethodID\":\"nom\"}}}]}";
        server.reply("/stores/s/carts/C1/deliveryOptionsForProposedAddress", 200, "{\"deliveryMethods\":["
                + "{\"ID\":\"std\",\"name\":\"Standard\",\"description\":\"3-5 days\",\"price\":{\"amount\":\"3.99\",\"currency\":\"GBP\"},"
                + "\"displayPrice\":{\"amount\":\"0.00\"},\"selected\":true,\"isCAndC\":false,\"isNominated\":false},"
                + "{\"ID\":\"cc\",\"name\":\"Collect\",\"description\":\"From a store\",\"price\":{\"amount\":\"1.00\",\"currency\":\"GBP\"},"
                + "\"selected\":false,\"isCAndC\":true,\"isNominated\":false},"
                + "{\"ID\":\"nom\",\"name\":\"Nominated\",\"description\":\"Pick a day\",\"price\":{\"amount\":\"6.00\",\"currency\":\"GBP\"},"
                + "\"displayPrice\":{\"amount\":\"6.00\"},\"selected\":false,\"isCAndC\":false,\"isNominated\":true,\"slots\":["
                + String.format(slot, "2024-05-02", "08:00:00", "12:00:00") + ","
                + String.format(slot, "2024-05-02", "12:00:00", "18:00:00") + ","
                + String.format(slot, "2024-05-03", "08:00:00", "12:00:00") + "]}]}");
        // The cart id C1 from the loaded cart forms this request path, and the delivery options
        // come back through onArrayResult.
        basket.authenticate(callback, "GB", "BL9 0AA");
        await(2);

        // No ApiResult accompanies this callback, so the entry has no code.
        assertEquals("onArrayResult:true", calls.get(1));
        List<DeliveryMethod> methods = basket.getProducts();
        assertEquals(3, methods.size());
        // Where displayPrice is present it wins: price 3.99 with displayPrice 0.00 gives cost
        // 0.00. The collect method has no displayPrice, so its cost is its price, 1.00.
        assertEquals("0.00", methods.get(0).getCost());
        assertTrue(methods.get(0).isSelected());
        assertEquals("1.00", methods.get(1).getCost());
        assertTrue(methods.get(1).isStoreDelivery());
        DeliveryMethod nominated = methods.get(2);
        assertTrue(nominated.isNominated());
        // Three slots fall on two dates, and the keys keep the order in which the dates first
        // appear.
        assertEquals(Arrays.asList("2024-05-02", "2024-05-03"), new ArrayList<>(nominated.getSlots().keySet()));
        List<DeliverySlot> firstDay = nominated.getSlots().get("2024-05-02");
        assertEquals(2, firstDay.size());
        // The second slot of the first day starts at 12:00:00 and takes its method id, nom, from
        // its link body.
        assertEquals("12:00:00", firstDay.get(1).getStart());
        assertEquals("nom", firstDay.get(1).getDeliveryMethodId());
    }

    @Test
    public void conflictOnQuantityChangeTakesTheServerCart() throws Exception {
        loadCart(CART);
        // The 409 body is the same cart with count 1, and taking it replaces the local count of 3.
        JSONObject serverCart = new JSONObject(CART).put("count", 1);
        server.reply("/stores/s/carts/C1", 409, serverCart.toString());
        basket.setQuantity("111", 5, callback);
        await(2);

        // The request body carries the new quantity 5 even though the server refuses it.
        assertTrue(server.lastBody.contains("\"quantity\":5"));
        assertEquals("onLiked:false:409", calls.get(1));
        assertEquals(1, basket.getCount());
    }

    @Test
    public void networkErrorOnCartUpdateReportsNoConflict() throws Exception {
        loadCart(CART);
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to that port fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiConfig.getInstance().setAppPath("http://127.0.0.1:" + closedPort, "stores", "s");
        basket.updateCart("333", null, callback);
        basket.applyDiscountCode("SAVE", callback);
        await(2);

        // After the load entry only one more callback arrives, onShared failing with 405, and no
        // 409 conflict is reported for the unreachable server.
        assertEquals(Arrays.asList("onSaved:true:0", "onShared:false:405"), calls);
    }
}
