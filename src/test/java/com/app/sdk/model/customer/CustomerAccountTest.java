/*
 * Drives the CustomerAccount singleton against a local ReplyServer, records each ItemCallback as a
 * name:success:code string and checks the parsed account data. setUp points ApiConfig at the
 * server and clears the profile with an empty JSONObject, since the account instance outlives each
 * test. The cases cover loading a customer by its URL and then its cards, how save failures are
 * coded, and the two-step predictive address lookup through an ItemsCallback.
 */
package com.app.sdk.model.customer;

import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.ItemsCallback;
import com.d.a.request.ReplyServer;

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

/**
 * The account's requests by request code: the customer loaded by its URL, stored cards, save
 * errors, and the predictive address lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerAccountTest {
    private final List<String> calls = new ArrayList<>();
    private final ItemCallback callback = new ItemCallback() {
        private void call(String name, boolean success, ApiResult status) {
            // The code is appended only when an ApiResult is passed, as in
            // "onUpdatedItem:false:409".
            calls.add(name + ":" + success + (status != null ? ":" + status.getCode() : ""));
        }
        public void onItem(boolean s, ApiResult r, JSONObject o) { call("onItem", s, r); }
        public void onRemoved(boolean s, ApiResult r) { call("onRemoved", s, r); }
        public void onAdded(boolean s, ApiResult r) { call("onAdded", s, r); }
        public void onCleared(boolean s, ApiResult r) { call("onCleared", s, r); }
        public void onUpdatedItem(boolean s, ApiResult r, JSONObject o) { call("onUpdatedItem", s, r); }
        public void onDeletedItem(boolean s, ApiResult r, JSONObject o) { call("onDeletedItem", s, r); }
        public void onSavedItem(boolean s, ApiResult r, JSONObject o) { call("onSavedItem", s, r); }
        public void onSent(boolean s, ApiResult r, JSONObject o) { call("onSent", s, r); }
        public void onPublished(boolean s, ApiResult r, JSONObject o) { call("onPublished", s, r); }
    };

    private ReplyServer server;
    private final CustomerAccount account = CustomerAccount.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new ReplyServer();
        ApiConfig.getInstance().setAppPath(server.url(""), "stores", "s");
        ApiConfig.getInstance().setSessionToken("android-app-phone");
        ApiConfig.getInstance().setAppName("KEY");
        // Resets the shared account's profile so that no id or addresses carry over between tests.
        account.setProfile(new JSONObject());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(int n) throws InterruptedException {
        // Counts are cumulative within a test, so the second request waits for 2.
        ReplyServer.await(() -> calls.size() >= n);
    }

    @Test
    public void customerLoadedByUrlThenItsStoredCards() throws Exception {
        // The customer's id is its full URL on this server, and getId must return it unchanged.
        String customerUrl = server.url("/stores/s/customers/42");
        server.reply("/stores/s/customers/42", 200, "{\"id\":\"" + customerUrl + "\",\"firstName\":\"Ann\",\"lastName\":\"Smith\","
                + "\"email\":\"ann@example.com\",\"isGuest\":false,\"addresses\":[{\"id\":\"a1\",\"firstName\":\"Ann\",\"lastName\":\"Smith\","
                + "\"address1\":\"1 High St\",\"address2\":\"\",\"town\":\"Bury\",\"county\":\"\",\"country\":\"United Kingdom\","
                + "\"postcode\":\"BL9 0AA\",\"locale\":\"gb\",\"isPrimaryAddress\":true,\"isPrimaryBillingAddress\":true}]}");
        server.reply("/stores/s/customers/42/paymentcards", 200,
                "{\"cards\":[{\"ID\":\"k1\",\"type\":\"VISA\",\"cardNumber\":\"************1111\",\"expiryDate\":\"12/30\"}]}");

        // sendSignInEmail with the customer URL fetches that customer and reports onSavedItem;
        // loadAccount then fetches the cards under the same customer path, reported as onAdded.
        account.sendSignInEmail(customerUrl, callback);
        await(1);
        account.loadAccount(callback);
        await(2);

        assertEquals(Arrays.asList("onSavedItem:true:0", "onAdded:true:0"), calls);
        assertEquals(customerUrl, account.getId());
        assertEquals("Ann", account.getFirstName());
        // The default and the primary address both come from the single address in the reply.
        assertEquals("BL9 0AA", account.getDefaultAddress().getPostcode());
        assertEquals("a1", account.getPrimaryAddress().getId());
        assertEquals(1, account.getCards().size());
        assertEquals("k1", account.getCards().get(0).getId());
        // Card fields are read from ID and expiryDate; the masked number is not checked.
        assertEquals("12/30", account.getCards().get(0).getExpiry());
    }

    @Test
    public void saveErrorsPassConflictOnAndReportOthersAsBadRequest() throws Exception {
        // A 409 from the save is passed on with its own code.
        server.reply("/stores/s/customers", 409, "{\"error\":{\"message\":\"Email in use\"}}");
        account.saveAccount(callback);
        await(1);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiConfig.getInstance().setAppPath("http://127.0.0.1:" + closedPort, "stores", "s");
        // Against a port with no listener the save fails without any HTTP status, and this failure
        // is reported as 400.
        account.saveAccount(callback);
        await(2);

        assertEquals(Arrays.asList("onUpdatedItem:false:409", "onUpdatedItem:false:400"), calls);
    }

    @Test
    public void predictiveAddressSuggestionsThenTheChosenAddress() throws Exception {
        // Two suggestions: r1 links with rel refine, and s1 links with rel select.
        server.reply("/stores/s/addresses/lookup/predict", 200, "[{\"ID\":\"r1\",\"links\":[{\"rel\":\"refine\"}],"
                + "\"addressString\":\"High St, Bury\"},{\"ID\":\"s1\",\"links\":[{\"rel\":\"select\"}],\"addressString\":\"1 High St, Bury\"}]");
        final List<Address3> found = new ArrayList<>();
        ItemsCallback addresses = new ItemsCallback() {
            @Override
            public void onItems(boolean success, List<Address3> items) {
                found.addAll(items);
            }

            @Override
            public void onItem(boolean success, Address3 item) {
                found.add(item);
            }
        };

        // The search text is passed already percent-encoded.
        account.changePassword(addresses, "1%20High", null);
        ReplyServer.await(() -> found.size() == 2);
        // getType reads the rel of the first link, and toString gives the addressString.
        assertEquals("refine", found.get(0).getType());
        assertEquals("1 High St, Bury", found.get(1).toString());

        // Replaces the reply on the same path with a full address for the second step.
        server.reply("/stores/s/addresses/lookup/predict", 200, "[{\"address1\":\"1 High St\",\"address2\":null,"
                + "\"town\":\"Bury\",\"county\":\"Lancs\",\"country\":\"GB\",\"postcode\":\"BL9 0AA\",\"locale\":\"gb\"}]");
        account.requestPasswordReset(addresses, found.get(1).getId());
        ReplyServer.await(() -> found.size() == 3);
        // The chosen suggestion's id, s1, is sent as retrieve, followed by channel and api_key.
        assertEquals("retrieve=s1&channel=android-app-phone&api_key=KEY", server.lastQuery);
        assertEquals("BL9 0AA", found.get(2).getPostcode());
        // A null address2 in the reply does not stop postcode and county from being read.
        assertEquals("Lancs", found.get(2).getCounty());
    }
}
