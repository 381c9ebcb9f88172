/*
 * Starts MainActivity from VIEW intents that point at the local server's shop address and checks
 * which activity or page the app opens. The server runs on port 18080 for the whole class,
 * matching SHOP. For a link while the app runs, the first started intent is fed back to the
 * activity through newIntent. Only that second step starts the list or shows the page.
 */
package com.jd.jdsports;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.jd.jdsports.localserver.LocalServer;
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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shop web links (VIEW intents) open the screen the server describes for the page
 * (X-Describe-Page): a product at start, and a category, a search and a navigation page while the
 * app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Must match the port given to LocalServer.start so the links resolve against the local
     * server.
     */
    private static final String SHOP = "http://127.0.0.1:18080/";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private static Intent view(String path) {
        // Pinned to MainActivity so the link is handled by the app's own entry screen.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + path)).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** The next activity the app starts, waiting for the server's description of the page. */
    private static Intent next(final MainActivity main) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the poll keeps the one it found
        // in found for the caller. settle's own result is ignored; the assertion below fails if
        // nothing was started within the wait.
        final Intent[] found = new Intent[1];
        Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(main).getNextStartedActivity();
                return found[0] != null;
            }
        });
        assertNotNull("nothing opened", found[0]);
        return found[0];
    }

    @Test
    public void linkAtStartOpensProduct() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view("product/100001")).setup().get();
        Intent product = next(main);
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("100001", product.getStringExtra("sku"));
    }

    @Test
    public void linksWhileRunningOpenListsAndPages() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Screen.launcherIntent()).setup();
        final MainActivity main = controller.get();
        // The splash must be gone first, so the links that follow arrive while the app is running.
        StartUpTest.splashGone(main);

        controller.newIntent(view("category/men/footwear"));
        // The app hands the described page to itself, then opens the list.
        controller.newIntent(next(main));
        // No wait here: the list is expected to start as soon as the fed-back intent is handled.
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("men/footwear", list.getStringExtra("target"));

        controller.newIntent(view("search?q=cap"));
        controller.newIntent(next(main));
        // The link's query q=cap reaches the list as the search extra keywords=cap.
        assertEquals("keywords=cap", shadowOf(main).getNextStartedActivity().getStringExtra("search"));

        controller.newIntent(view("page/summer"));
        controller.newIntent(next(main));
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                return page instanceof HomePageFragment && page.getView() != null
                        && Screen.texts(page.getView()).contains("Summer Edit");
            }
        }));
        // Showing the navigation page adds exactly one back-stack entry.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
