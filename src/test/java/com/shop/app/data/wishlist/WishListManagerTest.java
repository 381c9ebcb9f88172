/*
 * Runs WishListManager against a ReplyServer with fixed replies for one customer's paths and
 * records each callback in order as name:success. Each action is followed by ReplyServer.await on
 * the call count, so the steps run one after another: fetch, add a product, delete an unknown
 * list, then delete the known list. The manager is a shared singleton, set up with the on-device
 * list's label before use. The server is stopped in finally even when an assertion fails.
 */
package com.shop.app.data.wishlist;

import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.LoadCallback;
import com.d.a.request.ReplyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The customer's wish lists: loaded after the on-device list, a product added reported once, and a
 * delete of a list not held here leaves the on-device list in place.
 */
@RunWith(RobolectricTestRunner.class)
public class WishListManagerTest {

    @Test
    public void listsLoadUpdateOnceAndKeepTheOnDeviceList() throws Exception {
        ReplyServer server = new ReplyServer();
        final List<String> calls = new ArrayList<>();
        LoadCallback callback = new LoadCallback() {
            public void onWishListUpdated(boolean s, ApiResult r) { calls.add("updated:" + s); }
            public void onWishListsLoaded(boolean s, ApiResult r) { calls.add("loaded:" + s); }
            public void onWishListCreated(boolean s, ApiResult r) { calls.add("created:" + s); }
            // A delete also records the result code when one is given; the expected list shows
            // that neither delete came with one.
            public void onWishListDeleted(boolean s, ApiResult r) { calls.add("deleted:" + s + (r != null ? ":" + r.getCode() : "")); }
        };
        try {
            ApiConfig.getInstance().setSessionToken("android-app-phone");
            String customer = server.url("/stores/s/customers/42");
            // One list, w1, holding one product with SKU 111 and 9 as optionValue1.
            String list = "{\"ID\":\"w1\",\"label\":\"Gifts\",\"public\":false,\"products\":[{\"product\":{\"SKU\":\"111\",\"name\":\"Shoe\","
                    + "\"optionValue1\":\"9\",\"price\":{\"amount\":\"50.00\",\"currency\":\"GBP\"}}}]}";
            server.reply("/stores/s/customers/42/wishlists", 200, "{\"wishlists\":[" + list + "]}");
            // The reply for w1 carries SKU 222 in place of 111, so a changed SKU after addProduct
            // shows the list was read again from this reply.
            server.reply("/stores/s/customers/42/wishlists/w1", 200, list.replace("\"111\"", "\"222\""));
            // An empty object answers the delete of a list the manager does not hold.
            server.reply("/stores/s/customers/42/wishlists/gone", 200, "{}");
            WishListManager manager = WishListManager.getInstance();
            manager.init(RuntimeEnvironment.getApplication(), "On this device");

            manager.fetchWishLists(callback, customer);
            ReplyServer.await(() -> calls.size() >= 1);
            // Two lists: the on-device list from init and w1 from the server.
            assertEquals(2, manager.getWishLists().size());
            // optionValue1 comes back as the item's size.
            assertEquals("9", manager.getWishList("w1").getItems().get(0).getSize());

            manager.addProduct(callback, "w1", "222", customer);
            // Waits for the one update callback; the final equality check shows that no second one
            // came.
            ReplyServer.await(() -> calls.size() >= 2);
            assertEquals("222", manager.getWishList("w1").getItems().get(0).getSku());

            manager.deleteWishList(callback, customer, "gone");
            ReplyServer.await(() -> calls.size() >= 3);
            manager.deleteWishList(callback, customer, "w1");
            ReplyServer.await(() -> calls.size() >= 4);

            // The delete of "gone" still reports success.
            assertEquals(Arrays.asList("loaded:true", "updated:true", "deleted:true", "deleted:true"), calls);
            // Only w1 is taken out by its delete, so the on-device list is the one left.
            assertEquals(1, manager.getWishLists().size());
            assertEquals("On this device", manager.getWishLists().get(0).getLabel());
        } finally {
            server.stop();
        }
    }
}
