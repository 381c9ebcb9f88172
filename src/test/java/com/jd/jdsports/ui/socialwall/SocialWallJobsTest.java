/*
 * Drives the social wall through Robolectric against a local server started once for the class on
 * port 18080, and reaches the wall the way a user does. Drawer.open taps the main screen's drawer
 * row, and the intent it returns builds SocialWallActivity. Before each test the static
 * BookDetailsLoader instance is cleared, and after each test the controller kept in shown is torn
 * down. Helpers read the RecyclerView adapter's count to wait for pages, scroll a post to the top
 * before tapping it, and tap size chips in the picker dialog. The last test reaches the wall
 * through the navigation manager inside MainActivity instead.
 */
package com.jd.jdsports.ui.socialwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.core.model.payment.Basket;
import com.app.core.model.tile.details.BookDetailsLoader;
import com.jd.jdsports.CustomisationActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.NavigationManager;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.ui.productListing.Shop;
import com.jd.jdsports.ui.productdetail.MiniBasketDialog;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailTest;
import com.jd.jdsports.ui.socialwall.views.SocialWallActivity;
import com.jd.jdsports.ui.socialwall.views.SocialWallFragment;
import com.jd.jdsports.ui.storelocator.Drawer;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.TreeNode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social wall as the drawer opens it, against the local server's story: pages of posts, a
 * tapped post opening its product or search, and a post's product put in the basket, customised
 * where it takes a name.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialWallJobsTest {

    /**
     * Runs once before the first test, so every test's requests go to the same server on port
     * 18080.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        // Paired with startServer, so the port is freed once all tests of the class have run.
        LocalServer.stop();
    }

    /**
     * The controller of the screen a test last opened. It is held so that leave can pause, stop
     * and destroy it, and it is set by wall and by wallRunsInsideTheMainScreen.
     */
    private ActivityController<?> shown;

    /** Each test opens the wall in a fresh process, where the story has not been read yet. */
    @Before
    public void freshProcess() {
        // Nulls the loader's static singleton through reflection, so a loader left over from an
        // earlier test in the same JVM is dropped and the next access starts from none.
        ReflectionHelpers.setStaticField(BookDetailsLoader.class, "instance", null);
    }

    /** The user leaves the wall. */
    @After
    public void leave() {
        if (shown != null) {
            // Runs the activity down through pause, stop and destroy in that order.
            // reopenedWallPagesThroughTheStoryAgain calls leave mid-test, and wall then replaces
            // shown, so the @After call tears down only the second screen.
            shown.pause().stop().destroy();
        }
    }

    private SocialWallActivity wall() throws Exception {
        // Drawer.main starts the main screen on the slow network and waits for its menu to load.
        // open then taps the row whose text is exactly "Social Wall".
        Intent intent = Drawer.open(Drawer.main(), "Social Wall");
        assertEquals(SocialWallActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible before the posts are
        // awaited.
        ActivityController<SocialWallActivity> controller = Robolectric.buildActivity(SocialWallActivity.class, intent).setup();
        shown = controller;
        SocialWallActivity wall = controller.get();
        // The first page must hold at least 24 posts before a test goes on.
        // feedPagesThroughTheStory scrolls to position 23, the last of these 24.
        assertTrue("no posts", posts(wall, 24));
        return wall;
    }

    private static RecyclerView list(android.app.Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.social_wall_recycler_view);
    }

    /** Waits for at least count posts to be shown. */
    private static boolean posts(final android.app.Activity activity, final int count) throws Exception {
        // settle is given a 20000 limit and the condition. The adapter may still be null while the
        // wall sets itself up, so it is checked before the count is read.
        return Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = list(activity);
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count;
            }
        });
    }

    /**
     * The post's tile, brought to the top of the wall: a tile merely on screen can be pushed off it
     * by the tiles above it growing as their images come.
     */
    private static RecyclerView.ViewHolder post(final android.app.Activity activity, final int position) throws Exception {
        ((StaggeredGridLayoutManager) list(activity).getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // scrollToPositionWithOffset puts the post's top at offset 0, and settle then waits until
        // a view holder is bound at that position.
        assertTrue("post " + position + " never showed", Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity).findViewHolderForAdapterPosition(position) != null;
            }
        }));
        // The holder is looked up again after the wait because the condition only reports a
        // Boolean.
        return list(activity).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void feedPagesThroughTheStory() throws Exception {
        SocialWallActivity wall = wall();
        // The jump to 23 and then a 2000-pixel scroll carry the list past the end of the first 24
        // posts. The 50 idle lets the jump lay out before the scroll.
        list(wall).scrollToPosition(23);
        Screen.idleFor(50);
        list(wall).scrollBy(0, 2000);
        assertTrue("no second page", posts(wall, 30));
        // The exact count of 30 means the second page adds 6 posts to the first 24. A scroll that
        // fetched two pages would fail this check.
        assertEquals(30, list(wall).getAdapter().getItemCount());
    }

    @Test
    public void reopenedWallPagesThroughTheStoryAgain() throws Exception {
        // pagedTo scrolls again on each check, so the second page is reached wherever the first
        // scroll lands. The reopened wall must reach 30 the same way.
        assertTrue("no second page", pagedTo(wall(), 30));
        // The user leaves the wall and later opens it again.
        leave();
        assertTrue("no second page on the wall opened again", pagedTo(wall(), 30));
    }

    /** Scrolls down the wall until at least count posts are shown. */
    private static boolean pagedTo(final android.app.Activity activity, final int count) throws Exception {
        return Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The scroll happens inside the condition, so each check moves the list another
                // 2000 pixels. The count is read after that scroll.
                list(activity).scrollBy(0, 2000);
                return list(activity).getAdapter().getItemCount() >= count;
            }
        });
    }

    @Test
    public void tappedPostOpensItsProductOrSearch() throws Exception {
        SocialWallActivity wall = wall();
        // the story's second post links a product, the third a search
        post(wall, 1).itemView.performClick();
        // getNextStartedActivity takes the oldest intent not yet read, so the product intent is
        // consumed before the search tap adds another.
        Intent product = shadowOf(wall).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("100001", product.getStringExtra("sku"));

        post(wall, 2).itemView.performClick();
        Intent search = shadowOf(wall).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("keywords=running", search.getStringExtra("search"));
    }

    /** Taps the post's add-to-basket button, then the size chip at that index in the picker. */
    private static void addToBasket(android.app.Activity wall, int post, int size) throws Exception {
        // The button is found inside the post's own tile, so the tap belongs to that post.
        post(wall, post).itemView.findViewById(R.id.social_wall_add_to_basket).performClick();
        assertTrue("no size picker", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picker is the latest dialog seen. It counts only once it is showing and
                // holds the chip cloud, which rules out an older or unfilled dialog.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.chip_cloud) != null;
            }
        }));
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.chip_cloud)).getChildAt(size).performClick();
    }

    @Test
    public void postProductGoesInTheBasket() throws Exception {
        final SocialWallActivity wall = wall();
        // Basket is a singleton that outlives a test, so the count is taken first rather than
        // assumed to be zero.
        int before = Basket.getInstance().getItemCount();
        // size 6 is in stock
        addToBasket(wall, 1, 0);
        assertTrue("no mini basket", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A MiniBasketDialog among the wall's fragments marks the add as done, and the
                // basket count is checked only after it appears.
                for (Fragment fragment : wall.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MiniBasketDialog) {
                        return true;
                    }
                }
                return false;
            }
        }));
        assertEquals(before + 1, Basket.getInstance().getItemCount());
    }

    @Test
    public void customisedPostProductGoesInTheBasketWithItsName() throws Exception {
        SocialWallActivity wall = wall();
        // the story's sixth post links a shirt that takes a name and number
        addToBasket(wall, 5, 1);
        // Shop.follow is asked for the CustomisationActivity that the add started. Chip index 1 is
        // the second size, which the form must show as "Size: M".
        CustomisationActivity form = Shop.follow(wall, CustomisationActivity.class);
        assertEquals("Size: M", ((TextView) form.findViewById(R.id.size)).getText().toString());
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.customisation_layout);
        // ProductDetailTest.field finds the Name and Number rows by their labels.
        ProductDetailTest.field(rows, "Name").setText("SMITH");
        ProductDetailTest.field(rows, "Number").setText("10");
        form.findViewById(R.id.confirm_button).performClick();
        // Confirm must finish the form with RESULT_OK before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // receiveResult passes the form's result code and result intent to the wall, keyed by the
        // intent that started the form, as onActivityResult would get them.
        shadowOf(wall).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Shop.await("not in the basket", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The basket must hold products and carry the typed name in their text. The count
                // alone would pass on a basket left over from another test.
                return Basket.getInstance().getItemCount() > 0 && Basket.getInstance().getCartProducts().toString().contains("SMITH");
            }
        });
    }

    @Test
    public void wallRunsInsideTheMainScreen() throws Exception {
        // settledMainScreen also idles 3000 after the menu loads, so the home page has had its
        // replies before the wall replaces it.
        ActivityController<MainActivity> screen = Drawer.settledMainScreen();
        shown = screen;
        MainActivity main = screen.get();
        ArrayList<TreeNode> items = NavigationManager.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            // Every navigation item whose target is "socialwall" is launched through
            // ActivityLauncher together with its position in the list.
            if ("socialwall".equals(items.get(i).getTarget())) {
                ActivityLauncher.getInstance().startNavigation(main, i, items.get(i));
            }
        }
        // The launcher's intent is fed back to the same MainActivity as a new intent rather than
        // building another activity.
        screen.newIntent(shadowOf(main).getNextStartedActivity());
        Screen.idleFor(100);
        // This local shown hides the field, which still holds the main screen's controller for
        // leave.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(shown), shown instanceof SocialWallFragment);
        // posts works here too, because list finds the recycler by id in whichever activity holds
        // it.
        assertTrue("no posts", posts(main, 24));
    }
}
