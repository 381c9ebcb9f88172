/*
 * Drives the store finder through Robolectric against the local server on port 18080, with
 * location permission granted and a fixed GPS fix set before each test. Most tests open
 * StoreFinderActivity from the drawer and wait for its progress layout to go. They then find each
 * tab's fragment by type and read store names from the list children, or map markers through a
 * MapView callback. holdReplies and release swap the AsyncTask executor so that replies can be
 * held back and sent on later. This lets tests order a reply against a sheet swipe, a screen close
 * or a recreate.
 */
package com.jd.jdsports.ui.storelocator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.NavigationManager;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.productListing.Shop;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.TreeNode;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store finder as the drawer opens it, against the local server: the three tabs, search,
 * favourites, the map's marker sheet and the store detail screen, and the map as the navigation
 * manager puts it inside the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFinderJobsTest {

    /**
     * Runs once before the first test, so every test's requests go to the same server.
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

    /** The user stands in Leeds and lets the app read the location. */
    @Before
    public void inLeeds() {
        // Permission is granted on the application shadow, so activities built later find
        // ACCESS_FINE_LOCATION granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the fix is simulated on it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.7997);
        here.setLongitude(-1.5492);
        here.setTime(System.currentTimeMillis());
        // The simulated fix, 53.7997, -1.5492, stamped with the current time, is the point that
        // nearest-first ordering and the "miles" readings are measured from.
        shadowOf(locations).simulateLocation(here);
    }

    private static StoreFinderActivity finder() throws Exception {
        Intent intent = Drawer.open(Drawer.main(), "Store Finder");
        assertEquals(StoreFinderActivity.class.getName(), intent.getComponent().getClassName());
        // Unlike in the tests that build their own controller, the controller is dropped here and
        // only the activity is kept.
        StoreFinderActivity finder = Robolectric.buildActivity(StoreFinderActivity.class, intent).setup().get();
        assertTrue("stores never loaded", loaded(finder));
        return finder;
    }

    private static boolean loaded(final StoreFinderActivity finder) throws Exception {
        return Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The finder counts as loaded only once progress_layout is GONE; INVISIBLE would
                // not satisfy the check.
                return finder.findViewById(R.id.progress_layout).getVisibility() == View.GONE;
            }
        });
    }

    private static <T extends Fragment> T tab(StoreFinderActivity finder, Class<T> type) {
        // Returns the first attached fragment of the given type, cast to it. The board, A-Z and
        // map tabs are distinct classes, so the type alone picks the tab, and an absent type fails
        // the test.
        for (Fragment fragment : finder.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The store names a list shows, top down. */
    private static List<String> names(View list) throws Exception {
        // Reads only the list's attached children after a 50 idle for layout. It therefore gives
        // the rows on screen in layout order, not the whole adapter.
        Screen.idleFor(50);
        RecyclerView recycler = (RecyclerView) list;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View row(View list, String name) throws Exception {
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // A row matches only on exact name text.
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        // The failure lists the names on screen at the time, to show what the search saw.
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    private static GoogleMap map(View root) throws Exception {
        // A one-element array carries the map out of the anonymous callback. The 50 idle gives
        // getMapAsync time to deliver; if it has not, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        Screen.idleFor(50);
        return map[0];
    }

    /**
     * Background requests wait in the returned list, as over a network that has not answered
     * yet, until release hands them on.
     */
    private static List<Runnable> holdReplies() {
        // The list is synchronised because tasks may be added from any thread that starts an
        // AsyncTask, and release locks it while it walks and clears it.
        final List<Runnable> held = Collections.synchronizedList(new ArrayList<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                // The task is only stored, never run, so its reply waits until release.
                held.add(task);
            }
        });
        return held;
    }

    /** Puts the slow network back and sends the held requests on. */
    private static void release(List<Runnable> held) {
        // The slow network goes back first, so any request that a held task starts in turn uses
        // the serial 100 ms executor instead of this list.
        Drawer.slowNetwork();
        synchronized (held) {
            for (Runnable task : held) {
                // Each held task gets its own new thread, so held replies can arrive together
                // rather than one after another.
                new Thread(task, "network").start();
            }
            // Clearing leaves the list empty, so no held task can be sent twice.
            held.clear();
        }
    }

    @Test
    public void storeListIsSortedByDistanceInEveryTab() throws Exception {
        StoreFinderActivity finder = finder();

        View board = tab(finder, StoreFinderBoardFragment.class).getView();
        List<String> nearest = names(board.findViewById(R.id.nearest_stores_recycler_view));
        // Nearest first from the fixed point: Leeds Briggate, then Manchester Arndale, whose
        // distance text must start with 3 and end in "miles".
        assertEquals("Leeds Briggate", nearest.get(0));
        assertEquals("Manchester Arndale", nearest.get(1));
        String distance = ((TextView) row(board.findViewById(R.id.nearest_stores_recycler_view), "Manchester Arndale")
                .findViewById(R.id.distance)).getText().toString();
        assertTrue(distance, distance.endsWith("miles") && distance.startsWith("3"));

        View az = tab(finder, StoreFinderListFragment.class).getView();
        List<String> byName = names(az.findViewById(R.id.recyclerView));
        // The A-Z tab orders by name instead, and "Bi" sorts before "Br".
        assertEquals("Birmingham Bullring", byName.get(0));
        assertEquals("Bristol Cabot Circus", byName.get(1));

        GoogleMap map = map(tab(finder, StoreLocatorFragment.class).getView());
        // All nine stores get markers, and the camera zoom must be 10 within 0.01.
        assertEquals(9, map.getMarkers().size());
        assertEquals(10f, map.getCameraPosition().zoom, 0.01f);
    }

    @Test
    public void searchAsksTheServerAndTypingFiltersTheAZTab() throws Exception {
        StoreFinderActivity finder = finder();
        // The search view is the action view of the toolbar's search menu item.
        SearchView search = (SearchView) ((Toolbar) finder.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();

        // Submitting, the true flag, triggers a reload that is waited on again, after which the
        // board holds only the one Glasgow store.
        search.setQuery("Glasgow", true);
        assertTrue(loaded(finder));
        View board = tab(finder, StoreFinderBoardFragment.class).getView();
        assertEquals(1, names(board.findViewById(R.id.nearest_stores_recycler_view)).size());
        assertEquals("Glasgow Buchanan Street", names(board.findViewById(R.id.nearest_stores_recycler_view)).get(0));

        // Clearing without submitting comes before the A-Z tab, index 1, is made current. Typing
        // "man" there must then leave only Manchester Arndale.
        search.setQuery("", false);
        assertTrue(loaded(finder));
        ((ViewPager) finder.findViewById(R.id.viewpager)).setCurrentItem(1);
        search.setQuery("man", false);
        List<String> az = names(tab(finder, StoreFinderListFragment.class).getView().findViewById(R.id.recyclerView));
        assertEquals(1, az.size());
        assertEquals("Manchester Arndale", az.get(0));
    }

    @Test
    public void starredStoreShowsAsFavouriteUntilUnstarred() throws Exception {
        StoreFinderActivity finder = finder();
        View board = tab(finder, StoreFinderBoardFragment.class).getView();
        View az = tab(finder, StoreFinderListFragment.class).getView();
        // With nothing starred, the favourites header starts hidden.
        assertEquals(View.GONE, board.findViewById(R.id.header_fav_stores).getVisibility());

        // A star set on the A-Z tab must reach the board: the header shows, the favourites list
        // holds exactly that store, and the A-Z star stays checked.
        row(az.findViewById(R.id.recyclerView), "Bristol Cabot Circus").findViewById(R.id.star).performClick();
        assertEquals(View.VISIBLE, board.findViewById(R.id.header_fav_stores).getVisibility());
        List<String> favourites = names(board.findViewById(R.id.fav_stores_recycler_view));
        assertEquals(1, favourites.size());
        assertEquals("Bristol Cabot Circus", favourites.get(0));
        assertTrue(((android.widget.Checkable) row(az.findViewById(R.id.recyclerView), "Bristol Cabot Circus").findViewById(R.id.star)).isChecked());

        // Unstarring from the favourites list must hide the header again after a 50 idle.
        row(board.findViewById(R.id.fav_stores_recycler_view), "Bristol Cabot Circus").findViewById(R.id.star).performClick();
        Screen.idleFor(50);
        assertEquals(View.GONE, board.findViewById(R.id.header_fav_stores).getVisibility());
    }

    @Test
    public void tappedMarkerOpensTheStoreSheet() throws Exception {
        StoreFinderActivity finder = finder();
        final View sheet = mapTab(finder);
        GoogleMap map = map(sheet);
        assertTrue(map.clickMarker(marker(map, "Leeds Briggate")));
        // detailsShown waits for info_layout to become VISIBLE before the sheet's text is read.
        detailsShown(sheet);
        assertEquals("Leeds Briggate", ((TextView) sheet.findViewById(R.id.store_name)).getText().toString());
        assertEquals("45 Briggate, Leeds, LS1 6HD", ((TextView) sheet.findViewById(R.id.address)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.address_distance)).getText().toString().endsWith("miles"));

        sheet.findViewById(R.id.view_more).performClick();
        Intent detail = shadowOf(finder).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The storeID extra is a path, and Leeds Briggate's must end in /storelocations/1002.
        assertTrue(detail.getStringExtra("storeID").endsWith("/storelocations/1002"));
    }

    /** Turns to the map tab and returns its view, which holds the store sheet. */
    private static View mapTab(StoreFinderActivity finder) {
        ((ViewPager) finder.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Index 2 is the map tab, whose view also holds the bottom sheet.
        return tab(finder, StoreLocatorFragment.class).getView();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // A marker matches only on exact title; with none, the test fails naming the title.
        throw new AssertionError("no marker " + title);
    }

    private static void detailsShown(final View sheet) throws Exception {
        assertTrue("no store details", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet.findViewById(R.id.info_layout).getVisibility() == View.VISIBLE;
            }
        }));
    }

    @Test
    public void storeWithoutAPhoneShowsNoCallButton() throws Exception {
        // Telephony is declared on the package manager shadow, so the call button can only be
        // hidden because of the store itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        StoreFinderActivity finder = finder();
        final View sheet = mapTab(finder);
        GoogleMap map = map(sheet);
        assertTrue(map.clickMarker(marker(map, "Leeds Briggate")));
        detailsShown(sheet);
        Shop.animate(finder);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.fab_call).getVisibility());

        // The sheet is swiped away; the next store's sheet opens before its details arrive.
        BottomSheetBehavior.from(sheet.findViewById(R.id.bottomSheet)).setState(BottomSheetBehavior.STATE_HIDDEN);
        Shop.animate(finder);
        List<Runnable> held = holdReplies();
        try {
            assertTrue(map.clickMarker(marker(map, "Galway Shop Street")));
            Shop.animate(finder);
        } finally {
            release(held);
        }
        detailsShown(sheet);
        assertEquals("Galway Shop Street", ((TextView) sheet.findViewById(R.id.store_name)).getText().toString());
        // The check is != VISIBLE rather than == GONE, so INVISIBLE passes as well.
        assertTrue(sheet.findViewById(R.id.fab_call).getVisibility() != View.VISIBLE);
    }

    @Test
    public void detailsArrivingAfterTheFinderClosesAreIgnored() throws Exception {
        Intent intent = Drawer.open(Drawer.main(), "Store Finder");
        // The controller is kept here because this test destroys the screen itself.
        ActivityController<StoreFinderActivity> controller = Robolectric.buildActivity(StoreFinderActivity.class, intent).setup();
        assertTrue("stores never loaded", loaded(controller.get()));
        GoogleMap map = map(mapTab(controller.get()));
        // Replies are held before the tap, so the details request is still waiting when the screen
        // closes.
        List<Runnable> held = holdReplies();
        assertTrue(map.clickMarker(marker(map, "Leeds Briggate")));
        controller.pause().stop().destroy();
        // slowNetwork goes back before the held tasks run, so later requests are not trapped in
        // the list.
        Drawer.slowNetwork();
        // A non-empty list proves the tap asked for details; without it the loop below would
        // exercise nothing.
        assertFalse("no details asked for", held.isEmpty());
        // The reply comes now, and reaches the closed screen.
        for (Runnable task : held) {
            // Held tasks run on the test thread here rather than through release. Work they post
            // to the main looper is then drained by idle, and the test passes if nothing throws.
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store detail intent that tapping Leeds Briggate on the stores tab starts. */
    private static Intent leedsDetail() throws Exception {
        StoreFinderActivity finder = finder();
        View board = tab(finder, StoreFinderBoardFragment.class).getView();
        // Tapping the board's Leeds Briggate row starts the detail screen, whose intent is taken
        // from the finder.
        row(board.findViewById(R.id.nearest_stores_recycler_view), "Leeds Briggate").performClick();
        return shadowOf(finder).getNextStartedActivity();
    }

    /** Opens the store detail and waits until it stops loading. */
    private static StoreDetailActivity detailLoaded(Intent intent) throws Exception {
        final StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        assertTrue("still loading", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading counts as over once the detail's progress_layout is GONE, which holds
                // whether the store was found or not.
                return detail.findViewById(R.id.progress_layout).getVisibility() == View.GONE;
            }
        }));
        return detail;
    }

    @Test
    public void storeDetailShowsHoursWithTodayMarked() throws Exception {
        StoreDetailActivity detail = detailLoaded(leedsDetail());
        assertEquals("Leeds Briggate", ((TextView) detail.findViewById(R.id.store_name)).getText().toString());
        // Thursday and Sunday differ in their hours, so both are checked against the fixed
        // strings.
        assertEquals("09:00 - 20:00", ((TextView) detail.findViewById(R.id.thursday_hours)).getText().toString());
        assertEquals("10:30 - 16:30", ((TextView) detail.findViewById(R.id.sunday_hours)).getText().toString());
        assertEquals("45 Briggate, Leeds, LS1 6HD", ((TextView) detail.findViewById(R.id.store_address)).getText().toString());
        assertEquals("0113 000 0002", ((TextView) detail.findViewById(R.id.phone_number)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.store_distance)).getText().toString().endsWith("miles"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.store_image).getVisibility());

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
        // Sunday-first array: Wednesday is 4, and 4 - 1 = 3 picks R.id.wednesday.
        int[] days = {R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};
        TextView today = (TextView) detail.findViewById(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        assertEquals(ContextCompat.getColor(detail, R.color.primaryCTA), today.getCurrentTextColor());
        // Masking with BOLD checks only the bold bit, so a BOLD_ITALIC style also passes.
        assertEquals(Typeface.BOLD, today.getTypeface().getStyle() & Typeface.BOLD);
    }

    @Test
    public void unknownStoreDetailStopsLoading() throws Exception {
        Intent intent = leedsDetail();
        String known = intent.getStringExtra("storeID");
        // Everything up to and including the last slash is kept and 9999 is appended, so
        // ".../storelocations/1002" becomes ".../storelocations/9999".
        intent.putExtra("storeID", known.substring(0, known.lastIndexOf('/') + 1) + "9999");
        StoreDetailActivity detail = detailLoaded(intent);
        // Loading must still stop, leaving an empty name and the image GONE.
        assertEquals("", ((TextView) detail.findViewById(R.id.store_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.store_image).getVisibility());
    }

    @Test
    public void recreatedFinderShowsTheStoresInItsTabs() throws Exception {
        Intent intent = Drawer.open(Drawer.main(), "Store Finder");
        ActivityController<StoreFinderActivity> controller = Robolectric.buildActivity(StoreFinderActivity.class, intent).setup();
        assertTrue("stores never loaded", loaded(controller.get()));

        // Replies are held across the recreate so that the new finder's tabs are laid out before
        // any store data returns.
        List<Runnable> held = holdReplies();
        try {
            controller.recreate();
            final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
            assertTrue("no tabs laid out", Screen.settle(10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    int shown = 0;
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        // A tab counts as laid out once its pager child has a width above zero,
                        // and all three must be.
                        if (pager.getChildAt(i).getWidth() > 0) {
                            shown++;
                        }
                    }
                    return shown == 3;
                }
            }));
        } finally {
            // release in finally sends the held requests on and puts the slow network back, even
            // if the layout wait fails.
            release(held);
        }
        StoreFinderActivity finder = controller.get();
        assertTrue("stores never loaded", loaded(finder));
        View board = tab(finder, StoreFinderBoardFragment.class).getView();
        // After release, the recreated finder must fill both lists in the same order as a fresh
        // one.
        assertEquals("Leeds Briggate", names(board.findViewById(R.id.nearest_stores_recycler_view)).get(0));
        View az = tab(finder, StoreFinderListFragment.class).getView();
        assertEquals("Birmingham Bullring", names(az.findViewById(R.id.recyclerView)).get(0));
    }

    @Test
    public void mapRunsInsideTheMainScreen() throws Exception {
        ActivityController<MainActivity> screen = Drawer.settledMainScreen();
        MainActivity main = screen.get();
        ArrayList<TreeNode> items = NavigationManager.getInstance().getItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            // position keeps the last index whose target is "storefinder". With no match it stays
            // -1 and items.get throws.
            if ("storefinder".equals(items.get(i).getTarget())) {
                position = i;
            }
        }
        ActivityLauncher.getInstance().startNavigation(main, position, items.get(position));
        Intent nav = shadowOf(main).getNextStartedActivity();
        // The launcher's intent goes back to the same MainActivity as a new intent.
        screen.newIntent(nav);
        Screen.idleFor(100);

        final Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(shown), shown instanceof StoreLocatorFragment);
        assertTrue("no markers", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // map is read afresh on each check, and exactly nine markers must appear, as on
                // the finder's map tab.
                return map(shown.getView()).getMarkers().size() == 9;
            }
        }));
        assertNotNull(main.findViewById(R.id.content_frame));
    }
}
