/*
 * Walks the Get the Look flow on a launched MainActivity against the local server. The collection
 * grid is shown, and its second entry opens the tagged-image pager. A tag then opens its product,
 * and a product row adds to the basket. Views are measured and laid out by hand before their child
 * holders or tag bounds are read. Each waiting step polls with Screen.settle until the server's
 * data is bound.
 */
package com.jd.jdsports;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.util.InspirationImageView;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Get the look: the collection's grid of inspirations, the tagged-image pager with its products,
 * a tag opening its product, and a product of the look added to the basket.
 */
@RunWith(RobolectricTestRunner.class)
public class GetTheLookTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private static void layout(View view) {
        // A fixed 720 by 2000 pixel frame gives the RecyclerView room to bind holders and gives
        // the image real bounds for its tags. Without it, findViewHolderForAdapterPosition can
        // return null.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2000);
    }

    @Test
    public void gridPagerTagsAndBasket() throws Exception {
        final MainActivity main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
        // As the drawer's "Get the Look" collection entry shows it.
        main.showFragment(new GetTheLookFragment(), "", "coll-1", null, null, true);
        // A short idle lets the fragment transaction run before its views are looked up.
        Screen.idleFor(100);
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.get_the_look_main_listview);
        // Polls until the grid has an adapter, before its items are counted.
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        }));
        // Three inspirations are in the collection the local server serves.
        assertEquals(3, grid.getAdapter().getItemCount());
        layout(grid);
        // Tapping position 1 should open the pager on that same inspiration, as the checks on
        // getCurrentItem and the title below expect.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Screen.idleFor(500);
        Fragment look = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(look instanceof GetTheLookFragment2);
        ViewPager pager = (ViewPager) look.getView().findViewById(R.id.get_the_look_scroller);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Screen.texts(look.getView()).contains("Gym Ready"));

        // Once drawn, the image shows its tags and the list of the look's products.
        InspirationImageView image = ((GetTheLookFragment2) look).inspirations.get(1);
        layout(image);
        // The bitmap only serves as a drawing target of the same size as the layout.
        image.draw(new Canvas(Bitmap.createBitmap(720, 2000, Bitmap.Config.ARGB_8888)));
        ListView products = (ListView) look.getView().findViewById(R.id.get_the_look_tag_products_list);
        assertEquals(2, products.getAdapter().getCount());

        // The touch lands at the centre of the first tag's bounds; a single ACTION_DOWN is enough
        // to open its product.
        RectF tag = image.getTagViews().get(0).getRectBounds();
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tag.centerX(), tag.centerY(), 0));
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The sku passed to the product screen is the tag's id.
        assertEquals(image.getTagViews().get(0).getTagId(), product.getStringExtra("sku"));

        // A size chosen in the list, then the basket button.
        View row = products.getAdapter().getView(0, null, products);
        Spinner size = (Spinner) row.findViewById(R.id.get_the_look_product_detail_size_button);
        // Picks the last size in the spinner, then calls its listener by hand with that position
        // so the row records the choice before the basket button is tapped.
        size.setSelection(size.getAdapter().getCount() - 1);
        size.getOnItemSelectedListener().onItemSelected(size, null, size.getSelectedItemPosition(), 0);
        row.findViewById(R.id.get_the_look_product_detail_basket_button).performClick();
        // Passes once the basket item's action view shows 1, after the add has gone through the
        // server.
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screen.texts(MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.menu_basket))).contains("1");
            }
        }));
    }
}
