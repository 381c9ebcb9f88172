/*
 * Feeds deep link payloads to the DeepLinkApi singleton through a Robolectric activity and reads
 * back the intent it started. Each typed payload maps either to an action on MainActivity or to
 * ProductDetailActivity, with its target in the extras. A fetched link whose type has no in-app
 * target falls back to a browser intent for the link's URL.
 */
package com.d.a.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.d.a.request.ReplyServer;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links and push payloads become the intents MainActivity and ProductDetailActivity act on,
 * with the arguments MainActivity passes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkApiTest {
    /**
     * Passed through to handleDeepLink2 and handleDeepLinkResponse alongside the target activity
     * classes.
     */
    private static final String NAV_ACTION = "com.jd.jdsports.managers.ACTION_NAV_MANAGER";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the next intent the activity recorded as started, or null when the payload started
     * none.
     */
    private Intent open(String payload) {
        DeepLinkApi.getInstance().handleDeepLink2(activity, payload, ProductDetailActivity.class, null, MainActivity.class, NAV_ACTION);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushPayloadsOpenListingsAndProducts() throws Exception {
        Intent category = open("{\"type\":\"CATEGORY\",\"target\":\"mens/footwear\",\"filters\":\"brand=nike\"}");
        assertEquals("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_CATEGORY", category.getAction());
        assertEquals(MainActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("mens/footwear", category.getStringExtra("target"));
        // A string filters value is passed on as given.
        assertEquals("brand=nike", category.getStringExtra("filters"));

        Intent search = open("{\"type\":\"SEARCH\",\"target\":\"trainers\",\"filters\":{\"colour\":\"red\"}}");
        assertEquals("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_SEARCH", search.getAction());
        assertEquals("trainers", search.getStringExtra("searchString"));
        // An object filters value is passed as its JSON text, so it parses back with the same
        // colour.
        assertEquals("red", new JSONObject(search.getStringExtra("filters")).getString("colour"));

        Intent nav = open("{\"type\":\"NAV\",\"target\":\"sale\"}");
        assertEquals("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_NAV", nav.getAction());
        assertEquals("sale", nav.getStringExtra("target"));

        Intent product = open("{\"type\":\"PRODUCT\",\"target\":\"123456\"}");
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // A product payload goes straight to ProductDetailActivity with the target as sku, not
        // through an action on MainActivity.
        assertEquals("123456", product.getStringExtra("sku"));

        // An unknown type starts no activity at all.
        assertNull(open("{\"type\":\"UNKNOWN\",\"target\":\"x\"}"));
    }

    @Test
    public void linkOfUnknownTypeOpensTheBrowser() throws Exception {
        ReplyServer server = new ReplyServer();
        try {
            server.reply("/help/returns", 200, "{\"type\":\"INFO\",\"target\":\"returns\"}");
            String url = server.url("/help/returns");
            ReplyServer.Reply reply = new ReplyServer.Reply();
            // getNavJson fetches the URL and fills reply.response, which the next line waits for
            // before the reply is handled.
            DeepLinkApi.getInstance().getNavJson(url, reply);
            ReplyServer.await(() -> reply.response != null);
            DeepLinkApi.getInstance().handleDeepLinkResponse(activity, reply.response, ProductDetailActivity.class, null, MainActivity.class, NAV_ACTION);

            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The INFO reply has no in-app target, so the browser opens the original URL.
            assertEquals(Uri.parse(url), browser.getData());
        } finally {
            server.stop();
        }
    }
}
