/*
 * Launches MainActivity with the drawer open and compares the drawer's rows with the nav JSON read
 * straight from the local server. One test taps branches and checks row counts as children are
 * inserted and removed. The other taps every top-level leaf and checks the activity, fragment or
 * chooser it leads to, using expected as the table of what each navigation type and target should
 * open. Leaves routed through the navigation manager come back as an intent, which is fed to
 * MainActivity through the controller before content_frame is checked.
 */
package com.jd.jdsports;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.ui.NewsletterActivity;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.login.LoginDialogFragment;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.ui.socialwall.views.SocialWallActivity;
import com.jd.jdsports.ui.storelocator.StoreFinderActivity;
import com.jd.jdsports.ui.wishlist.WishlistFragment;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's menu tree after the start: branches expand and collapse (one open branch at a
 * level), and a leaf opens its screen through MenuItemHandler, ActivityLauncher and
 * NavigationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTreeTest {

    /**
     * Set by start; kept to deliver intents back to the activity with newIntent.
     */
    private ActivityController<? extends android.app.Activity> controller;
    private MainActivity activity;
    /**
     * The drawer's RecyclerView, whose adapter holds the top-level rows plus the children of an
     * open branch.
     */
    private RecyclerView drawer;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    static JSONArray serverNav() throws Exception {
        // Fetched directly, outside the app, so counts and names are taken from the server's data
        // rather than fixed in the test.
        InputStream in = new URL("http://127.0.0.1:18080/stores/teststore/nav?channel=android-app-phone&api_key=LOCALKEY").openStream();
        // The \A delimiter makes the whole body one token, read in a single next call.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(body).getJSONArray("nav");
    }

    private void start() throws Exception {
        controller = Screen.launch();
        activity = (MainActivity) controller.get();
        StartUpTest.splashGone(activity);
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        drawer = (RecyclerView) activity.findViewById(R.id.left_drawer);
    }

    private void tapRow(int position) throws Exception {
        // Lays out a tall frame so the row at the given position has a bound holder; otherwise
        // findViewHolderForAdapterPosition returns null.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 4000);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The idle lets the row's click take effect before counts or intents are read.
        Screen.idleFor(200);
    }

    /**
     * Returns the indexes of top-level items with at least one child, in ascending order; an item
     * with an empty children array is not counted.
     */
    private List<Integer> branches(JSONArray nav) throws Exception {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < nav.length(); i++) {
            JSONArray children = nav.getJSONObject(i).optJSONArray("children");
            if (children != null && children.length() > 0) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void branchesExpandAndCollapse() throws Exception {
        start();
        JSONArray nav = serverNav();
        List<Integer> branches = branches(nav);
        int top = nav.length();
        // get(0) fails the test if the nav has no branch at all.
        int first = branches.get(0);
        JSONArray children = nav.getJSONObject(first).getJSONArray("children");

        tapRow(first);
        // Opening a branch inserts its children after it, so the count grows by exactly their
        // number.
        assertEquals(top + children.length(), drawer.getAdapter().getItemCount());
        assertTrue(Screen.texts(drawer).contains(children.getJSONObject(0).getString("navigationName")));

        // Tapping the open branch again removes its children.
        tapRow(first);
        assertEquals(top, drawer.getAdapter().getItemCount());
        assertTrue(!Screen.texts(drawer).contains(children.getJSONObject(0).getString("navigationName")));

        // With a single branch, the one-open-branch rule is not checked.
        if (branches.size() > 1) {
            // Opening a second branch closes the first: only the second one's children stay.
            int second = branches.get(1);
            tapRow(first);
            // The first branch is open, and its children sit above the second branch, moving that
            // row down by their number. For example, with first at 1 having 3 children and second
            // at 4, the tap goes to position 7.
            tapRow(second + children.length());
            int secondChildren = nav.getJSONObject(second).getJSONArray("children").length();
            // The count includes only the second branch's children, so the first closed when the
            // second opened.
            assertEquals(top + secondChildren, drawer.getAdapter().getItemCount());
        }
    }

    /** What a leaf of the given type and target opens: an activity's class, or a fragment's in content_frame. */
    private static Class<?> expected(String type, String target) throws Exception {
        // Returns the class a leaf is expected to open, Intent.class as a marker for the share
        // chooser, or null when nothing is expected and the leaf is skipped.
        switch (type) {
            case "CATEGORY":
            case "SEARCH":
            case "PRODUCTS":
                return ProductListActivity.class;
            case "PRODUCT":
                return ProductDetailActivity.class;
            case "INFO_PAGE":
                return InfoPageFragment.class;
            case "INSPIRATION":
                return GetTheLookFragment2.class;
            case "INSPIRATION_COLLECTION":
                return GetTheLookFragment.class;
            case "LINK":
            case "IFRAME":
                return WebViewFragment.class;
            case "CUSTOM":
                // Targets not listed give null, so those leaves are skipped.
                switch (target) {
                    case "home": return HomePageFragment.class;
                    case "basket": return CheckoutActivity.class;
                    case "wishlist": return WishlistFragment.class;
                    case "storefinder": return StoreFinderActivity.class;
                    case "accountmanager": return LoginDialogFragment.class;
                    case "socialwall": return SocialWallActivity.class;
                    case "settings": return SettingsFragment.class;
                    case "faceOfJD": case "faceofjd2016": return FaceHomeFragment.class;
                    case "barcodescanner": return BarcodeActivity.class;
                    case "joinnewsletter": return NewsletterActivity.class;
                    case "recommendapp": return Intent.class;
                    default: return null;
                }
            default:
                // NAV_PAGE and NO_LINK leaves open nothing.
                return null;
        }
    }

    @Test
    public void everyMenuTypeOpensItsScreen() throws Exception {
        start();
        JSONArray nav = serverNav();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < nav.length(); i++) {
            JSONObject item = nav.getJSONObject(i);
            JSONObject navigation = item.getJSONObject("navigation");
            Class<?> screen = expected(navigation.getString("type"), navigation.getString("target"));
            // Rows with a children key are skipped even if the array is empty, as are leaves with
            // no expected screen. Since no branch is ever opened, row i stays top-level item i.
            if (item.has("children") || screen == null) {
                continue;
            }
            tapRow(i);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // Screens started for a result land in the other queue.
            if (sent == null) {
                sent = shadowOf(activity).getNextStartedActivityForResult().intent;
            }
            // These intents go back to MainActivity through newIntent, and the screen is then read
            // from content_frame.
            if ("com.jd.jdsports.managers.ACTION_NAV_MANAGER".equals(sent.getAction())) {
                controller.newIntent(sent);
                Screen.idleFor(500);
                assertEquals(item.getString("navigationName"), screen,
                        activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            } else if (screen == Intent.class) {
                // Sharing the app: a chooser of apps that take text.
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                // The chooser wraps the share intent, whose text must include the app's recommend
                // link.
                assertTrue(((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                        .contains(activity.getString(R.string.recommend_link)));
            } else {
                assertEquals(item.getString("navigationName"), screen.getName(), sent.getComponent().getClassName());
                // Product lists reached by any type but CATEGORY carry a search extra starting
                // with keywords=.
                if (screen == ProductListActivity.class && !"CATEGORY".equals(navigation.getString("type"))) {
                    assertTrue(sent.getStringExtra("search").startsWith("keywords="));
                }
            }
            opened.add(screen.getSimpleName());
        }
        // At least 12 leaves must have been checked; if not, the message lists those that were.
        assertTrue(opened.toString(), opened.size() >= 12);
    }
}
