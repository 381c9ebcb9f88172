/*
 * Checks three ways MainActivity opens another screen: a barcode scan result, a keyword returned
 * by the live search, and a push payload in the launch intent. The local server runs on port 18080
 * for the class. The scan and the search start their helper activity for a result, and the test
 * hands the result back with receiveResult instead of finishing the helper. Only the scan case
 * polls for the next activity; the search and the push start their screen straight away.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.vision.barcode.Barcode;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs reached from the started main screen: a barcode scan opens its product, a search keyword
 * opens the product list, and a push payload opens the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Launches and waits for the splash to go, so each test starts from the main screen.
     */
    private static MainActivity started() throws Exception {
        MainActivity activity = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(activity);
        return activity;
    }

    /**
     * Polls until an activity has been started, removing it from the queue. Returns null on
     * timeout so the caller's assertion reports it.
     */
    private static Intent nextStarted(final ShadowActivity shadow) throws Exception {
        final Intent[] found = new Intent[1];
        Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadow.getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void barcodeScanOpensProduct() throws Exception {
        MainActivity main = started();
        ActivityLauncher.getInstance().startBarcodeScan(main);
        // startBarcodeScan starts its activity for a result, so the intent is read from the
        // for-result queue.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanner is fed a product barcode and hands its result back.
        ActivityController<BarcodeActivity> scanner = Robolectric.buildActivity(BarcodeActivity.class, scan.intent).create();
        // The scanner activity is only created, then given a scanned barcode directly through its
        // callback.
        scanner.get().onBarcodeScanned(new Barcode(32, "5012345678900"));
        ShadowActivity scannerShadow = shadowOf(scanner.get());
        // Cleared so the intent found next is the one caused by the result.
        shadowOf(main).clearNextStartedActivities();
        // The scanner's own result code and data are delivered to main as the reply to its
        // request.
        shadowOf(main).receiveResult(scan.intent, scannerShadow.getResultCode(), scannerShadow.getResultIntent());

        // Waits for the product screen, which follows the delivered result rather than any tap.
        Intent product = nextStarted(shadowOf(main));
        assertNotNull("no product opened", product);
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertNotNull(product.getStringExtra("sku"));
    }

    @Test
    public void searchKeywordOpensProductList() throws Exception {
        MainActivity main = started();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LiveSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // 839 is the request code the search activity is started with.
        assertEquals(839, search.requestCode);

        // userSearch goes in as a boolean true but comes out on the list as the keyword string
        // itself.
        Intent result = new Intent().putExtra("keyword", "trainers").putExtra("userSearch", true);
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, result);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("keywords=trainers", list.getStringExtra("search"));
        assertEquals("trainers", list.getStringExtra("userSearch"));
    }

    @Test
    public void pushPayloadOpensProduct() throws Exception {
        Intent push = Screen.launcherIntent()
                .putExtra("push", true)
                .putExtra("payload", "{\"type\":\"PRODUCT\",\"target\":\"SKU-PUSH\"}");
        // setup runs the launch cycle, during which the payload is handled, so the product is
        // already started without any wait.
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The payload's target becomes the sku extra.
        assertEquals("SKU-PUSH", product.getStringExtra("sku"));
    }
}
