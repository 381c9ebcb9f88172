/*
 * Launches MainActivity against the local server and walks the settings list. Position 0 opens the
 * licence page and back returns from it; position 1 opens the store-country list, whose second
 * entry switches stores. The drawer menu is laid out by hand before and after the switch so that
 * its labels can be compared. The wait after the switch ends when a home page and a drawer adapter
 * are both present. Then the store config, the emptied back stack and the missing social wall
 * entry are checked.
 */
package com.jd.jdsports;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings: the licence page, and the store-country switch, which clears the shopper's state and
 * reloads the navigation and home page of the other store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** The whole menu's labels, laid out tall enough for every row. */
    private static List<String> menu(MainActivity main) {
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        View drawer = main.findViewById(R.id.left_drawer);
        // Exact specs force a size of 800 by 4000 pixels. A RecyclerView binds only the rows that
        // fit, so this height is what puts every label on screen before the texts are read.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 4000);
        return Screen.texts(drawer);
    }

    private static void pick(MainActivity main, int position) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.settings_list);
        // Passes a freshly built row view as the clicked view and the position as its id, as a tap
        // would, so the list's click listener runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idles so the resulting fragment change is committed before the caller checks it.
        Screen.idleFor(300);
    }

    @Test
    public void licenceAndCountrySwitch() throws Exception {
        final MainActivity main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
        // Checked before the switch, so the later absence of this entry shows the switch changed
        // the menu.
        assertTrue(menu(main).contains("Social Wall"));
        main.showFragment(new SettingsFragment(), "", null, null, null, false);
        Screen.idleFor(300);
        List<String> items = Screen.texts(main.findViewById(R.id.settings_list));
        // The first row is the open-source licences entry, which pick(main, 0) opens next.
        assertEquals(main.getString(R.string.nav_open_source), items.get(0));

        pick(main, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LicenseFragment);
        main.onBackPressed();
        Screen.idleFor(300);

        pick(main, 1);
        RecyclerView countries = (RecyclerView) main.findViewById(R.id.store_country_list);
        // Measured and laid out by hand so findViewHolderForAdapterPosition(1) finds a bound
        // holder; before layout it returns null.
        countries.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        countries.layout(0, 0, 800, 2000);
        // Two stores to choose from; position 1 is the one switched to.
        assertEquals(2, countries.getAdapter().getItemCount());
        countries.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The Irish store's navigation comes back, without the social wall, on a fresh home page.
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomePageFragment
                        && ((RecyclerView) main.findViewById(R.id.left_drawer)).getAdapter() != null;
            }
        }));
        // Extra idle time so the navigation reload can finish before the checks.
        Screen.idleFor(500);
        // The switch has set the store in the FasciaConfig singleton.
        assertEquals("teststore-ie", FasciaConfig.getInstance().getStore());
        // The switch empties the back stack, so back can no longer reach the settings or licence
        // screens.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(menu(main).contains("Social Wall"));
    }
}
