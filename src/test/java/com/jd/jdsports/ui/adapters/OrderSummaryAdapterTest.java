/*
 * Creates carts straight on the local server by HTTP POST, binds the cart lines it returns to
 * OrderSummaryAdapter rows, and reads the texts back. The server starts once per class on port
 * 18080, which cartContents hard-codes together with the store, channel and key. setUp fixes the
 * default locale to the UK so prices format with £ before each row is built. One test checks a
 * line whose personalisation sets add to its price; the other checks that a reused row loses the
 * previous line's sets.
 */
package com.jd.jdsports.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

/**
 * The order summary rows (order confirmation) bound from the cart lines the local server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSummaryAdapterTest {

    /**
     * A bare Activity only supplies the context for inflating rows.
     */
    private Activity activity;
    /**
     * This ListView is passed to getView as each row's parent.
     */
    private ListView parent;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void setUp() {
        // Prices such as "£81.00" depend on this default. It is JVM-wide and stays set after the
        // test.
        Locale.setDefault(Locale.UK);
        activity = Robolectric.setupActivity(Activity.class);
        parent = new ListView(activity);
    }

    /** Creates a cart on the local server and returns its lines. */
    private static JSONArray cartContents(String contents) throws Exception {
        // The channel appears both in the query and in the body.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:18080/stores/teststore/carts?channel=android-app-phone&api_key=LOCALKEY").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // contents is spliced in unescaped, so callers must pass a valid JSON array; the body
            // becomes {"channel":"android-app-phone","contents":[...]}.
            out.write(("{\"channel\":\"android-app-phone\",\"contents\":" + contents + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Any reply other than 201 fails here, before the body is read.
        assertEquals(201, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // Only the cart's contents array is returned; its other fields are dropped.
            return new JSONObject(s.next()).getJSONArray("contents");
        }
    }

    private static String text(View row, int id) {
        // Fails with an exception if the id is absent from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCartLineWithItsPersonalisation() throws Exception {
        JSONArray lines = cartContents("[{\"SKU\":\"100021.02\",\"quantity\":2,\"customisationSets\":["
                + "{\"clientID\":\"nameNumber\",\"customisations\":[{\"name\":\"name\",\"value\":\"SMITH\"},{\"name\":\"number\",\"value\":\"10\"}]},"
                + "{\"clientID\":\"badge\",\"customisations\":[{\"name\":\"badge\",\"value\":\"Cup\"},{\"name\":\"giftWrap\",\"value\":\"true\"}]}]}]");

        // A null convertView makes the adapter inflate a fresh row from the layout.
        View row = new OrderSummaryAdapter(activity, R.layout.order_list_item, lines).getView(0, null, parent);

        assertEquals("Aero Home Shirt", text(row, R.id.order_list_item_product_title));
        assertEquals("Size: ", text(row, R.id.order_summary_list_item_size_label));
        assertEquals("M", text(row, R.id.order_summary_list_item_size));
        // The unit price includes both personalisations: 65 + 12 + 4.
        assertEquals("£81.00", text(row, R.id.order_summary_list_item_sub_total));
        // The quantity of 2 shows only here; the price field above is the unit price.
        assertEquals("2", text(row, R.id.order_summary_list_item_quantity));

        LinearLayout sets = (LinearLayout) row.findViewById(R.id.order_list_item_personalisation_container);
        // There is one child per customisation set, in the order the cart sent them.
        assertEquals(2, sets.getChildCount());
        // Each set's view holds its price at child 0 and its description at child 1.
        assertEquals("£12.00", ((TextView) ((ViewGroup) sets.getChildAt(0)).getChildAt(0)).getText().toString());
        // The description is "label: " followed by each value with a trailing space, which leaves
        // the space at the end.
        assertEquals("Name and Number: SMITH 10 ", ((TextView) ((ViewGroup) sets.getChildAt(0)).getChildAt(1)).getText().toString());
        // The gift wrap switch is a boolean and adds no text.
        assertEquals("£4.00", ((TextView) ((ViewGroup) sets.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("Sleeve Badge: Cup ", ((TextView) ((ViewGroup) sets.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void aRecycledRowDropsThePreviousLinesPersonalisation() throws Exception {
        JSONArray lines = cartContents("[{\"SKU\":\"100021.01\",\"quantity\":1,\"customisationSets\":["
                + "{\"clientID\":\"nameNumber\",\"customisations\":[{\"name\":\"name\",\"value\":\"JONES\"},{\"name\":\"number\",\"value\":\"7\"}]}]},"
                + "{\"SKU\":\"100001.02\",\"quantity\":1}]");
        OrderSummaryAdapter adapter = new OrderSummaryAdapter(activity, R.layout.order_list_item, lines);

        View row = adapter.getView(0, null, parent);
        // Passing position 0's row as convertView makes the adapter reuse it for position 1.
        View recycled = adapter.getView(1, row, parent);

        assertEquals("Stride Runner 2 Trainers", text(recycled, R.id.order_list_item_product_title));
        // Zero children shows the JONES set was cleared rather than left beside the new line's
        // (absent) sets.
        assertEquals(0, ((LinearLayout) recycled.findViewById(R.id.order_list_item_personalisation_container)).getChildCount());
    }
}
