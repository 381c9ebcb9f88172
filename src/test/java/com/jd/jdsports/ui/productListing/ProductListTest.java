/*
 * Robolectric tests of the product list, run against the local server started once per class. The
 * search and category helpers open the list the way the app does: Shop.start brings up
 * MainActivity, ActivityLauncher is asked for a product list, and Shop.follow gives the
 * ProductListActivity. loaded then waits until the loading screen is hidden and the grid has an
 * adapter. Tests work the sort spinner, the grid and list toggles, the quick refine bar, the
 * refine drawer with its facet values dialog, and the quick buy and wishlist buttons. They read
 * results from the summary text, the adapter count and SearchManager2's products and facets. After
 * each change that reloads the list, loaded is called again before anything is read.
 */
package com.jd.jdsports.ui.productListing;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jd.jdsports.FacetValuesDialog;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.RefineFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.QuickToggleButton;
import com.jd.jdsports.ui.productdetail.MiniBasketDialog;
import com.jd.jdsports.womens.R;
import com.shop.app.data.wishlist.WishListManager;
import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductSummary;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The product list as the app opens it, against the local server: results and header, paging,
 * sort, grid/list, quick refine, and the refine drawer with its facet values.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** A keyword search as MainActivity sends it from the search screen. */
    static ProductListActivity search(String keyword) throws Exception {
        MainActivity main = Shop.start();
        ActivityLauncher.getInstance().startProductList(main, null, null, keyword, false, null, true);
        return loaded(Shop.follow(main, ProductListActivity.class));
    }

    /** A category as the navigation drawer opens it. */
    static ProductListActivity category(String path) throws Exception {
        MainActivity main = Shop.start();
        ActivityLauncher.getInstance().startProductList(main, path, "{}", null, false, null, false);
        return loaded(Shop.follow(main, ProductListActivity.class));
    }

    /**
     * Returns the same activity so calls can chain, and is called again after each sort or refine
     * so the next read sees the reloaded list.
     */
    static ProductListActivity loaded(final ProductListActivity list) throws Exception {
        Shop.await("list never loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A hidden loading screen alone does not count as loaded; the grid must also have
                // an adapter.
                return !Shop.shown(list, R.id.product_list_loading_screen) && grid(list).getAdapter() != null;
            }
        });
        return list;
    }

    static RecyclerView grid(ProductListActivity list) {
        return (RecyclerView) list.findViewById(R.id.product_list_grid_view);
    }

    static String results(ProductListActivity list) {
        return ((TextView) list.findViewById(R.id.product_list_summary_results)).getText().toString();
    }

    /** The texts of the first product shown. */
    static List<String> first(ProductListActivity list) throws Exception {
        Screen.idleFor(200);
        return Screen.texts(grid(list).getChildAt(0));
    }

    @Test
    public void keywordListPagesAsItScrolls() throws Exception {
        final ProductListActivity list = search("men");
        // "men" totals 26 results, but the first page holds 24 items, so the adapter count stays
        // below the results count until the second page arrives.
        assertEquals("26 results", results(list));
        assertEquals("men", ((TextView) list.findViewById(R.id.product_list_summary_name)).getText().toString());
        assertEquals(24, grid(list).getAdapter().getItemCount());
        assertTrue(Shop.shown(list, R.id.fab));

        final RecyclerView grid = grid(list);
        // Each poll scrolls 40 pixels further until the paging point is reached, and the wait ends
        // once the adapter holds all 26.
        Shop.await("second page never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                grid.scrollBy(0, 40);
                return grid.getAdapter().getItemCount() == 26;
            }
        });
        assertEquals("26 results", results(list));
    }

    @Test
    public void longFlingPastThePagingPointLoadsTheRest() throws Exception {
        final ProductListActivity list = search("men");
        final RecyclerView grid = grid(list);
        assertEquals(24, grid.getAdapter().getItemCount());
        // One long fling lands at the end of the first page in a single scroll.
        grid.scrollBy(0, 100000);
        // No further scrolling happens after the single large scroll, so the remaining two must
        // load from that one scroll alone.
        Shop.await("the rest never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 26;
            }
        });
        assertEquals("26 results", results(list));
    }

    @Test
    public void skuListShowsThoseProducts() throws Exception {
        // As the home page's product banners and the drawer's product lists open it.
        MainActivity main = Shop.start();
        // The SKU list travels as the keyword in the form sku=..., and three SKUs give "3
        // results".
        ActivityLauncher.getInstance().startProductList(main, null, null, "sku=100002,100008,100018", false, null, false);
        assertEquals("3 results", results(loaded(Shop.follow(main, ProductListActivity.class))));
    }

    @Test
    public void sortGridAndQuickRefineChangeTheList() throws Exception {
        final ProductListActivity list = category("men/footwear");
        assertEquals("7 results", results(list));
        assertEquals("Men's Footwear", ((TextView) list.findViewById(R.id.product_list_summary_name)).getText().toString());

        // Price low to high: the cheapest trainers (54.99) come first.
        ((Spinner) list.findViewById(R.id.refine_order_spinner)).setSelection(2);
        loaded(list);
        // The message argument prints the first product's texts if the check fails; each call to
        // first idles again before reading.
        assertTrue(first(list).toString(), first(list).contains("£54.99"));
        // Price high to low: the boots (119.99).
        ((Spinner) list.findViewById(R.id.refine_order_spinner)).setSelection(1);
        loaded(list);
        assertTrue(first(list).toString(), first(list).contains("£119.99"));

        ((ToggleButton) list.findViewById(R.id.product_list_list_toggle)).performClick();
        // The list toggle makes the layout manager one span and unchecks the grid toggle, and the
        // grid toggle then restores two spans.
        assertEquals(1, ((GridLayoutManager) grid(list).getLayoutManager()).getSpanCount());
        assertFalse(((ToggleButton) list.findViewById(R.id.product_list_grid_toggle)).isChecked());
        ((ToggleButton) list.findViewById(R.id.product_list_grid_toggle)).performClick();
        assertEquals(2, ((GridLayoutManager) grid(list).getLayoutManager()).getSpanCount());

        // The quick refine bar shows the colours; White keeps two of the seven.
        assertEquals("Colour", ((TextView) list.findViewById(R.id.quick_refine_key)).getText().toString());
        // toggle finds the button by its exact text; before unticking it is looked up again by
        // text instead of reusing white.
        QuickToggleButton white = toggle(list, "White");
        white.performClick();
        loaded(list);
        assertEquals("2 results", results(list));
        assertTrue(white.isChecked());
        // Unticking it gives all seven back.
        toggle(list, "White").performClick();
        loaded(list);
        assertEquals("7 results", results(list));
    }

    /**
     * Scans the quick refine bar's children for an exact text match, casting each to
     * QuickToggleButton. A child of another type throws ClassCastException, and no match fails the
     * test with AssertionError.
     */
    static QuickToggleButton toggle(ProductListActivity list, String text) {
        ViewGroup bar = (ViewGroup) list.findViewById(R.id.product_quick_refine_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            QuickToggleButton button = (QuickToggleButton) bar.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no quick refine " + text);
    }

    @Test
    public void refineDrawerAppliesAndClearsFacetValues() throws Exception {
        final ProductListActivity list = category("men");
        // The drawer summary below shows the same 15 as "items found".
        assertEquals("15 results", results(list));

        final RefineFragment refine = openRefine(list);
        assertTrue(((DrawerLayout) list.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        ListView facets = (ListView) refine.getView().findViewById(R.id.refine_list);
        assertEquals("15 items found", text(refine.getView(), R.id.refine_list_summary_results));

        // Brand, then Stride in its values, then Done.
        clickRow(facets, "Brand");
        // After Brand is clicked, the fragment in refine_drawer is the values dialog, so the same
        // container id finds it.
        FacetValuesDialog values = (FacetValuesDialog) list.getSupportFragmentManager().findFragmentById(R.id.refine_drawer);
        clickRow((ListView) values.getView().findViewById(R.id.facet_value_list), "Stride");
        values.getView().findViewById(R.id.facet_value_list_apply_button).performClick();
        // The drawer's count is awaited first, and the list is then changed through the drawer's
        // own apply button.
        Shop.await("refined count never shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(refine.getView(), R.id.refine_list_summary_results).equals("2 items found");
            }
        });

        refine.getView().findViewById(R.id.refine_list_apply_button).performClick();
        // Shop.animate runs before the list is read, and the drawer must end up closed.
        Shop.animate(list);
        loaded(list);
        assertEquals("2 results", results(list));
        assertEquals(2, grid(list).getAdapter().getItemCount());
        assertFalse(((DrawerLayout) list.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));

        // Clear all brings back the whole category.
        final RefineFragment again = openRefine(list);
        // Clear all must bring the drawer count back to 15. After apply the list is back to 15 and
        // SearchManager2 holds no facets.
        again.getView().findViewById(R.id.refine_list_clear_button).performClick();
        Shop.await("cleared count never shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(again.getView(), R.id.refine_list_summary_results).equals("15 items found");
            }
        });
        again.getView().findViewById(R.id.refine_list_apply_button).performClick();
        loaded(list);
        assertEquals("15 results", results(list));
        assertTrue(SearchManager2.getInstance().getFacets().isEmpty());
    }

    @Test
    public void singleChoiceValueTappedOffAndOnIsKeptThroughAPause() throws Exception {
        final ProductListActivity list = category("men");
        final RefineFragment refine = openRefine(list);
        clickRow((ListView) refine.getView().findViewById(R.id.refine_list), "Price");
        FacetValuesDialog values = (FacetValuesDialog) list.getSupportFragmentManager().findFragmentById(R.id.refine_drawer);
        ListView prices = (ListView) values.getView().findViewById(R.id.facet_value_list);
        // Price takes one band: tapped on, off and on again, the band is chosen.
        clickRow(prices, "£50 - £100");
        clickRow(prices, "£50 - £100");
        clickRow(prices, "£50 - £100");
        // Another app comes in front and goes again before Done.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        values.getView().findViewById(R.id.facet_value_list_apply_button).performClick();
        // Waits for any change from 15 and then asserts the exact count, so a wrong count fails
        // with both values instead of a timeout.
        Shop.await("the band was not applied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(refine.getView(), R.id.refine_list_summary_results).equals("15 items found");
            }
        });
        assertEquals("12 items found", text(refine.getView(), R.id.refine_list_summary_results));
    }

    /** Opens the refine drawer with the filter button. */
    static RefineFragment openRefine(ProductListActivity list) {
        list.findViewById(R.id.fab).performClick();
        Shop.animate(list);
        return (RefineFragment) list.getSupportFragmentManager().findFragmentById(R.id.refine_drawer);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the row of the list whose texts hold text, as a tap on it would. */
    static void clickRow(ListView list, String text) throws Exception {
        Screen.idleFor(200);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screen.texts(row).contains(text) || rowText(row).contains(text)) {
                list.performItemClick(row, i, i);
                Screen.idleFor(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A non-TextView row becomes the string form of its text list, such as "[A, B]", so the
     * substring search spans all of its texts.
     */
    private static String rowText(View row) {
        return row instanceof TextView ? ((TextView) row).getText().toString() : String.valueOf(Screen.texts(row));
    }

    @Test
    public void quickBuyAndSaveFromTheList() throws Exception {
        final ProductListActivity list = category("men/footwear");
        // Quick buy on the first product opens a size picker whose title view shows the price.
        // Size 9 then adds to the basket, and the mini basket sheet must show that total.
        grid(list).getChildAt(0).findViewById(R.id.product_quick_buy_button).performClick();
        Shop.await("no size picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("£89.99", ((TextView) picker.findViewById(R.id.size_picker_product_title)).getText().toString());
        chip(picker, "9").performClick();
        Shop.await("no mini basket", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // sheet returns null until a MiniBasketDialog is added, so both the sheet and its
                // view are checked.
                return sheet(list) != null && sheet(list).getView() != null;
            }
        });
        Screen.idleFor(300);
        List<String> lines = Screen.texts(sheet(list).getView());
        assertTrue(lines.toString(), lines.contains("Basket total: £89.99"));
        sheet(list).dismiss();

        // The heart saves a size of the second product to the list kept on the device.
        grid(list).getChildAt(1).findViewById(R.id.product_list_wishlist_button).performClick();
        Shop.await("no wish list picker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition tolerates both no dialog yet and a dialog without the wishlist
                // spinner, and ends only when that spinner has a selected position.
                Dialog dialog = ShadowDialog.getLatestDialog();
                android.widget.Spinner lists = dialog == null ? null : (android.widget.Spinner) dialog.findViewById(R.id.size_picker_wishlist_spinner);
                return lists != null && lists.getSelectedItemPosition() >= 0;
            }
        });
        chip(ShadowDialog.getLatestDialog(), "7").performClick();
        Screen.idleFor(300);
        // The saved SKU is checked in WishListManager, and the snackbar text is read through the
        // design library's snackbar_text id.
        assertTrue(WishListManager.getInstance().hasSku("100002"));
        assertEquals(list.getString(R.string.product_detail_wish_list_saved),
                ((TextView) list.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    /**
     * Finds a size chip by exact text among chip_cloud's children, each cast to TextView; no match
     * fails the test with AssertionError.
     */
    static View chip(Dialog picker, String size) {
        ViewGroup chips = (ViewGroup) picker.findViewById(R.id.chip_cloud);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(size)) {
                return chips.getChildAt(i);
            }
        }
        throw new AssertionError("no size " + size);
    }

    /**
     * Returns the first MiniBasketDialog among the activity's fragments, or null when none has
     * been added.
     */
    static MiniBasketDialog sheet(ProductListActivity list) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof MiniBasketDialog) {
                return (MiniBasketDialog) f;
            }
        }
        return null;
    }

    @Test
    public void laterPagesKeepTheSortOrder() throws Exception {
        final ProductListActivity list = search("men");
        ((Spinner) list.findViewById(R.id.refine_order_spinner)).setSelection(2);
        // The sort is set before paging, so the second page has to arrive in the same order as the
        // first.
        loaded(list);
        final RecyclerView grid = grid(list);
        Shop.await("second page never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                grid.scrollBy(0, 40);
                return grid.getAdapter().getItemCount() == 26;
            }
        });
        // Both pages together run from the cheapest to the dearest.
        List<ProductSummary> shown = SearchManager2.getInstance().getProducts();
        // Prices are strings parsed as doubles. Each neighbouring pair must not decrease, and the
        // failure message shows both prices.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).getPrice() + " before " + shown.get(i).getPrice(),
                    Double.parseDouble(shown.get(i - 1).getPrice()) <= Double.parseDouble(shown.get(i).getPrice()));
        }
        // Choosing the same order again sends nothing and keeps the list.
        ((Spinner) list.findViewById(R.id.refine_order_spinner)).setSelection(2);
        Screen.idleFor(300);
        // After the same selection is made again, the loading screen must stay hidden and the
        // count must stay 26, so the second page is kept.
        assertFalse(Shop.shown(list, R.id.product_list_loading_screen));
        assertEquals(26, grid.getAdapter().getItemCount());
    }

    @Test
    public void facetValuesLeftWithoutDoneAreNotApplied() throws Exception {
        final ProductListActivity list = category("men");
        // A colour chosen in the quick refine bar shows as selected in the drawer.
        toggle(list, "Black").performClick();
        loaded(list);
        assertEquals("3 results", results(list));
        final RefineFragment refine = openRefine(list);
        ListView facets = (ListView) refine.getView().findViewById(R.id.refine_list);
        // The drawer's first facet row, built straight from the adapter, must mention Black.
        assertTrue(Screen.texts(facets.getAdapter().getView(0, null, facets)).toString(),
                Screen.texts(facets.getAdapter().getView(0, null, facets)).toString().contains("Black"));

        // A brand ticked and then left with Back is dropped.
        clickRow(facets, "Brand");
        FacetValuesDialog values = (FacetValuesDialog) list.getSupportFragmentManager().findFragmentById(R.id.refine_drawer);
        clickRow((ListView) values.getView().findViewById(R.id.facet_value_list), "Stride");
        // Popping the back stack leaves the values dialog as Back would. The drawer count stays 3,
        // the list stays 3 after apply, and SearchManager2 keeps one facet.
        list.getSupportFragmentManager().popBackStack();
        Screen.idleFor(300);
        assertEquals("3 items found", text(refine.getView(), R.id.refine_list_summary_results));
        refine.getView().findViewById(R.id.refine_list_apply_button).performClick();
        Shop.animate(list);
        loaded(list);
        assertEquals("3 results", results(list));
        assertEquals(1, SearchManager2.getInstance().getFacets().size());
    }
}
