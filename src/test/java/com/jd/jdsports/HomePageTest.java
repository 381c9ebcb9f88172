/*
 * Launches MainActivity against the local server, waits for the home banners, and checks the views
 * each holder template builds and where each kind of banner leads. Image banners are found by
 * walking the view tree and matched on RecyclingImageView's private url field. tap then waits
 * until an activity is started or content_frame holds a different fragment. started reads and
 * removes one started intent at a time, and back returns between fragment-opening taps. The second
 * test builds a HomePageFragment from a holders argument, with an image banner beside an HTML one.
 */
package com.jd.jdsports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.VideoView;

import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.banners.VideoActivity;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.util.image.RecyclingImageView;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page from the local server's banners: a holder of each template with image, video and
 * HTML banners, the snippet bar, and a tap on each kind of banner opening its target.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Set by each test before tap or banners is used.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private ViewGroup banners() {
        return (ViewGroup) main.findViewById(R.id.homepage_container);
    }

    /**
     * Depth-first walk that adds root and then each descendant of the given type, in tree order,
     * into out, and returns out. A matching ViewGroup is added and its children are still
     * searched.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** Taps the image banner the server names so, then returns the screen it left in content_frame. */
    private Fragment tap(String bannerName) throws Exception {
        // Reflection reads the private url field, which is compared with the banner name to pick
        // the image to tap.
        Field name = RecyclingImageView.class.getDeclaredField("url");
        name.setAccessible(true);
        for (RecyclingImageView image : find(banners(), RecyclingImageView.class, new ArrayList<RecyclingImageView>())) {
            if (bannerName.equals(name.get(image))) {
                // Kept so the wait can tell a newly shown fragment from the current one.
                final Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // Clears intents left from earlier steps, so only one started by this click ends
                // the wait.
                shadowOf(main).clearNextStartedActivities();
                image.performClick();
                // settle's result is ignored: if nothing happens in time, the unchanged fragment
                // is returned and the caller's check fails.
                Screen.settle(5000, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return shadowOf(main).peekNextStartedActivity() != null
                                || main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != before;
                    }
                });
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        // Reached when no image on the page carries that name.
        throw new AssertionError("no banner " + bannerName);
    }

    private Intent started() {
        // Removes and returns the oldest started intent, or null when there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    private void back() throws Exception {
        main.onBackPressed();
        Screen.idleFor(1000);
    }

    @Test
    public void bannersShowAndOpenTheirTargets() throws Exception {
        main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
        // An extra idle so the banners are in place before the view tree is searched.
        Screen.idleFor(1500);

        // One holder of each template: a static row, a video, an HTML banner, adjacent images, a pager.
        assertEquals(1, find(banners(), HorizontalScrollView.class, new ArrayList<HorizontalScrollView>()).size());
        // get(0) here and on the next line throws, failing the test, if the template built no
        // VideoView or no WebView.
        VideoView video = find(banners(), VideoView.class, new ArrayList<VideoView>()).get(0);
        WebView html = find(banners(), WebView.class, new ArrayList<WebView>()).get(0);
        assertEquals(1, find(banners(), ViewPager.class, new ArrayList<ViewPager>()).size());
        // The snippet bar shows the home page's snippet.
        assertTrue(Screen.texts(main.getWindow().getDecorView()).toString().contains("28 DAY RETURNS"));

        // This banner opens the product list for men/footwear.
        tap("New Season Footwear");
        Intent list = started();
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("men/footwear", list.getStringExtra("target"));
        tap("Runner 2");
        // A product banner passes its sku to the detail screen.
        assertEquals("100001", started().getStringExtra("sku"));
        tap("Editors Picks");
        // A search target made of sku= values is passed on whole after keywords=.
        assertEquals("keywords=sku=100002,100008,100018", started().getStringExtra("search"));

        // A lifted touch on the video view, not a click, opens the player with a url extra.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent player = started();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertNotNull(player.getStringExtra("url"));

        // The HTML banner's page calls the bridge with its navigation JSON, which goes on on the
        // main thread.
        Object bridge = ((ShadowWebView) shadowOf(html)).getJavascriptInterface("Android");
        // The bridge is registered under the name Android, and its method is called by reflection
        // with a SEARCH message.
        Method post = bridge.getClass().getMethod("postNavigateMessage", String.class);
        post.invoke(bridge, "{\"type\":\"SEARCH\",\"target\":\"hoodie\"}");
        // The navigation is posted, so poll until it has started something.
        assertTrue(Screen.settle(5000, () -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals("keywords=hoodie", started().getStringExtra("search"));

        tap("Rate the App");
        // Rate the App opens the store page for this app's own package through a market URI.
        assertEquals("market://details?id=" + main.getPackageName(), started().getDataString());

        // A navigation page shows as a HomePageFragment in content_frame, and its banners fill in
        // afterwards, hence the wait for its title text.
        Fragment page = tap("Summer Edit");
        assertTrue(page instanceof HomePageFragment);
        final View summer = page.getView();
        assertTrue(Screen.settle(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screen.texts(summer).contains("Summer Edit");
            }
        }));
        back();
        // A single inspiration goes straight to its tagged image once it is loaded.
        tap("Weekend Run");
        // tap's return value is not used here; the check polls content_frame itself until the
        // tagged-image fragment is there.
        assertTrue(Screen.settle(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GetTheLookFragment2;
            }
        }));
        back();
        // Each fragment-opening tap is followed by back so the home banners are showing again for
        // the next tap.
        assertTrue(tap("Get the Look") instanceof GetTheLookFragment);
        back();
        assertTrue(tap("Be the Face") instanceof FaceHomeFragment);
        back();
        assertTrue(tap("My Styles") instanceof MyStylesFragment);
        back();
        assertTrue(tap("Help") instanceof WebViewFragment);
    }

    @Test
    public void htmlBannerInARowOfBanners() throws Exception {
        main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
        // A holder of two banners side by side, one of them HTML, as a page's holders may give.
        Fragment page = new HomePageFragment();
        Bundle args = new Bundle();
        // One holder of template TWO: an image banner that searches cap and an HTML banner with no
        // navigation.
        args.putString("holders", "[{\"template\":\"TWO\",\"banners\":["
                + "{\"ID\":\"r1\",\"name\":\"Row Image\",\"active\":true,\"contentType\":\"IMAGE\",\"navigationType\":\"SEARCH\","
                + "\"navigationTarget\":\"cap\",\"image\":\"http://127.0.0.1:18080/images/banners/kids-range.png\"},"
                + "{\"ID\":\"r2\",\"name\":\"Row Note\",\"active\":true,\"contentType\":\"HTML\",\"HTMLContent\":\"<b>Note</b>\"}]}]");
        page.setArguments(args);
        // Replacing content_frame directly shows the page without going through any banner.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, page).commit();
        Screen.idleFor(1500);
        // The image banner is still found and opens its search when an HTML banner sits in the
        // same row.
        tap("Row Image");
        assertEquals("keywords=cap", started().getStringExtra("search"));
    }
}
