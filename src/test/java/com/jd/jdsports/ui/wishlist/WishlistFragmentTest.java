/*
 * Drives the wish-list screen inside a launched MainActivity under Robolectric, with a LocalServer
 * on port 18080 started once for the class and stopped after it. open() launches the activity,
 * waits for the splash container to stop being visible, then shows WishlistFragment. Each test
 * then clicks rows and buttons and uses until() to poll for results that arrive later, such as the
 * basket count or a list made on the server. list() measures and lays out the RecyclerView before
 * each read so that its rows exist as view holders.
 */
package com.jd.jdsports.ui.wishlist;

import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wish-list screen: the list kept on the device with its items (to the basket, removed), and
 * for a signed-in customer the lists kept on the server, where a new one can be made.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistFragmentTest {

    /**
     * Set by open(), so each test must call open() before it touches the activity.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any test runs and shared by both tests.
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.wishlist_recycler);
        // Measuring and laying out at a fixed 800 by 3000 pixels makes the RecyclerView bind its
        // rows, so view holders and texts can be read; the tall height leaves room for several
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        return list;
    }

    private void until(Callable<Boolean> done) throws Exception {
        // The test fails here when Screen.settle returns false for the condition, with 10000
        // passed as its limit.
        assertTrue(Screen.settle(10000, done));
    }

    /** Starts the app and opens the wish lists as the drawer's "wishlist" entry does. */
    private void open() throws Exception {
        main = (MainActivity) Screen.launch().get();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment is shown only after the splash container is no longer visible.
                return main.findViewById(R.id.splashscreen_container).getVisibility() != View.VISIBLE;
            }
        });
        main.showFragment(new WishlistFragment(), "", null, null, null, false);
        Screen.idleFor(300);
    }

    @Test
    public void listOnTheDevice() throws Exception {
        open();
        // A product saved earlier from its page, on this device.
        WishListManager.getInstance().addItem(main, new WishListItem("100014.02", "Peak Essential Hoodie", "M", "GBP", "45.00", null));
        // The fragment is shown again after the item is added, so that it builds its rows with the
        // new item.
        main.showFragment(new WishlistFragment(), "", null, null, null, false);
        Screen.idleFor(300);
        // With no signed-in customer the new-list button stays hidden; the second test sets the
        // login flags and expects it visible.
        assertEquals(View.GONE, main.findViewById(R.id.wishlist_new_button).getVisibility());
        // At this level each row is a list, so the on-device list's name shows and the item's name
        // does not.
        assertTrue(Screen.texts(list()).contains(main.getString(R.string.wish_list_on_device_name)));

        // Clicking the first row opens the on-device list, whose rows are its items.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Screen.idleFor(300);
        assertTrue(Screen.texts(list()).contains("Peak Essential Hoodie"));
        // Adding to the basket ends later, so the test polls the basket action view in the options
        // menu until its texts include 1.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_to_basket).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screen.texts(MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.menu_basket))).contains("1");
            }
        });

        // Removing the only item must empty both the adapter and WishListManager, so the view and
        // the data stay in step.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wishlist_item_remove_button).performClick();
        Screen.idleFor(300);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, WishListManager.getInstance().getItemCount());
    }

    @Test
    public void listsOfASignedInCustomer() throws Exception {
        // The first test customer of the store signed in before.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CUSTOMERPERSIST_ISLOGGEDIN", true).putString("CUSTOMERPERSIST_CUSTID", "1").commit();
        // The login flags are written before launch, so the screen is built for customer 1 signed
        // in.
        open();
        View newList = main.findViewById(R.id.wishlist_new_button);
        assertEquals(View.VISIBLE, newList.getVisibility());
        newList.performClick();
        // The click opens a dialog, and getLatestDialog returns the one just shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The label field is found by searching the dialog's decor view for its first EditText.
        EditText label = editText(ask.getWindow().getDecorView());
        label.setText("Gifts");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new list comes back from the server later, so the test waits until "Gifts" shows
        // among the rows.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screen.texts(list()).contains("Gifts");
            }
        });
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
