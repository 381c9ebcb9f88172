/*
 * Exercises the main screen's toolbar under Robolectric against the same local server on port
 * 18080. Each test gets a settled main screen from started, which reuses StartUpTest.splashGone.
 * openSearch clicks the search menu item and builds LiveSearchActivity from the intent the main
 * screen started for a result, because Robolectric only records started activities. until and
 * filled turn asynchronous adapter loads into bounded waits. row forces a layout so that view
 * holders exist before rows are read or clicked. viewProduct fills the recently viewed preferences
 * that the quick-buy test needs before it opens search.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbar of the main screen: live search (trending terms, saved recent searches, recently
 * viewed products, suggestions as one types, a keyword handed back), quick buy from the recently
 * viewed grid with the basket badge counting it, and the logo back to the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The same port the other test classes use; the server lives for the whole class.
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        // Frees the port for the next test class.
        LocalServer.stop();
    }

    private static MainActivity started() throws Exception {
        // The cast assumes the launcher opens MainActivity, as StartUpTest checks.
        MainActivity main = (MainActivity) Screen.launch().get();
        // Waits up to twenty seconds for the splash to go before the test touches the toolbar.
        StartUpTest.splashGone(main);
        return main;
    }

    private static void until(final Callable<Boolean> done) throws Exception {
        // Ten seconds bounds every wait; a false result fails the calling test at this line
        // instead of letting it carry on with missing data.
        assertTrue(Screen.settle(10000, done));
    }

    private static Callable<Boolean> filled(final Activity activity, final int recyclerId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is looked up on each poll, and an adapter that is still null counts as
                // not filled instead of failing.
                RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        };
    }

    private static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        // Measuring and laying out at 1000 by 4000 pixels gives the RecyclerView room to bind its
        // first rows; without a layout pass there are no view holders to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // A position outside the laid-out rows gives a null holder and a NullPointerException
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static LiveSearchActivity openSearch(MainActivity main) throws Exception {
        // The search item starts the search screen for a result, which Robolectric records instead
        // of running.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        // setup() runs create through resume and visible, so the search screen is live when it is
        // returned.
        LiveSearchActivity live = Robolectric.buildActivity(LiveSearchActivity.class, search.intent).setup().get();
        Screen.idleFor(100);
        return live;
    }

    /** Views a product, as a shopper does before searching again. */
    private static void viewProduct(final Context context, String sku) throws Exception {
        // Building and setting up the detail screen with the sku extra is what records the view;
        // the screen itself is not kept.
        Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(context, ProductDetailActivity.class).putExtra("sku", sku)).setup();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the Recently Viewed key exists in RecentlyViewedPrefs, the
                // store the search screen's recently viewed list draws on.
                return context.getSharedPreferences("RecentlyViewedPrefs", 0).contains("Recently Viewed");
            }
        });
    }

    @Test
    public void liveSearchOffersTermsAndHandsBackAKeyword() throws Exception {
        MainActivity main = started();
        LiveSearchActivity search = openSearch(main);
        until(filled(search, R.id.trending_recycler));
        // trainers must be one of the trending terms the local server returns.
        assertTrue(Screen.texts(search.findViewById(R.id.trending_recycler)).contains("trainers"));
        // With no earlier searches in this test the recent container is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_recent_container).getVisibility());

        // find collects the SearchView instances under the search toolbar, and the first one is
        // taken as the query field.
        SearchView field = HomePageTest.find(search.findViewById(R.id.search_toolbar), SearchView.class, new ArrayList<SearchView>()).get(0);
        // false means nothing is submitted, so the results must come from typing alone, as
        // suggestions.
        field.setQuery("hood", false);
        until(filled(search, R.id.results_recycler));
        // Once results show, the home container with the trending and recent lists is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_home_container).getVisibility());
        // The keyword is read before the click, because the click finishes the activity.
        String keyword = ((TextView) row(search, R.id.results_recycler, 0).findViewById(R.id.searchTerm)).getText().toString();
        row(search, R.id.results_recycler, 0).performClick();
        assertTrue(search.isFinishing());
        // The clicked row's text comes back as the keyword extra of the result intent.
        assertEquals(keyword, shadowOf(search).getResultIntent().getStringExtra("keyword"));

        // The keyword is kept as a recent search for the next time.
        LiveSearchActivity again = openSearch(main);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_recent_container).getVisibility());
        assertTrue(Screen.texts(again.findViewById(R.id.recent_recycler)).contains(keyword));
    }

    @Test
    public void quickBuyFromRecentlyViewedCountsInTheBadge() throws Exception {
        MainActivity main = started();
        // Viewing a product first is what fills the recently viewed list the search screen shows.
        viewProduct(main, "100014");
        LiveSearchActivity search = openSearch(main);
        until(filled(search, R.id.search_recently_viewed_products_recycler));

        // Quick buy on the first recently viewed product opens a dialog whose chip_cloud holds the
        // sizes.
        row(search, R.id.search_recently_viewed_products_recycler, 0).findViewById(R.id.product_quick_buy_button).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ViewGroup sizes = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.chip_cloud);
        // The first child with a click listener is taken as the size to pick; if no child has one,
        // nothing is clicked and the badge wait below fails.
        for (int i = 0; i < sizes.getChildCount(); i++) {
            if (sizes.getChildAt(i).hasOnClickListeners()) {
                sizes.getChildAt(i).performClick();
                break;
            }
        }
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The badge is the basket menu item's action view; the wait ends when any text in
                // it reads 1, for the one item added.
                View badge = MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.menu_basket));
                return Screen.texts(badge).contains("1");
            }
        });

        // The badge opens the basket.
        shadowOf(main).clearNextStartedActivities();
        // The clear just above makes the next started activity the one this tap on the badge's
        // button starts.
        HomePageTest.find(MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.menu_basket)),
                ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        // The started component is compared by its class name.
        assertEquals("com.jd.jdsports.ui.checkout.CheckoutActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoGoesBackToTheHomePage() throws Exception {
        MainActivity main = started();
        // Showing the settings fragment puts one entry on the back stack above home.
        main.showFragment(new SettingsFragment(), "", null, null, null, false);
        Screen.idleFor(300);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.main_toolbar)).getChildAt(1).performClick();
        // The tap went to the toolbar's second child, which this test treats as the logo; the home
        // fragment must then be back in the content frame.
        Screen.idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomePageFragment);
    }
}
