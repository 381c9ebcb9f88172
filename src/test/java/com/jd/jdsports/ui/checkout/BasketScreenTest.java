/*
 * Robolectric tests of the basket screen in the checkout activity. Each test fills the basket
 * through the Checkout helpers, opens the checkout and reads the lists, totals and messages on
 * screen. The tests cover promotion groups and totals, the empty basket, the secure checkout
 * button when the wallet is not ready, quantity changes with an out-of-stock refusal and removal,
 * and a promo code that is applied and then one that is refused. The basket is the shared Basket
 * singleton, which Checkout.startApp clears at the start of each test.
 */
package com.jd.jdsports.ui.checkout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.login.LoginDialogFragment;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The basket screen: products, promotion groups, totals, quantity changes, promo codes and the
 * empty basket.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
        Checkout.forgetSnackbars();
    }

    /**
     * getChildAt counts visible children, so this equals the adapter position only while the list
     * is not scrolled.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position);
    }

    @Test
    public void showsProductsPromotionGroupsAndTotals() throws Exception {
        // Of the three product options, two fall into one promotion group, which leaves a single
        // row in the plain product list.
        CheckoutActivity checkout = Checkout.basket("100019.02", "100033.01", "100037.01");

        ListView products = (ListView) checkout.findViewById(R.id.basket_products_list);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Volt Running Tee", Checkout.text(row(products, 0), R.id.basket_list_item_name));

        ViewGroup groups = (ViewGroup) checkout.findViewById(R.id.basket_promo_groups_list_container);
        assertEquals(View.VISIBLE, groups.getVisibility());
        assertEquals(1, groups.getChildCount());
        ListView group = (ListView) groups.getChildAt(0);
        List<String> shown = Screen.texts(group);
        // The group's first text is its promotion header, followed by the member products and
        // their prices.
        assertEquals("Any 2 accessories: 20% off", shown.get(0));
        assertTrue(shown.toString(), shown.contains("Kinetic Crew Socks 3 Pack") && shown.contains("Peak Rib Beanie"));
        assertTrue(shown.toString(), shown.contains("£20.00") && shown.contains("£25.00"));

        assertEquals("£42.00", Checkout.text(checkout, R.id.basket_detail_basket_total_value));
        // The total is £3.99 above the basket total of £42.00.
        assertEquals("£45.99", Checkout.text(checkout, R.id.basket_detail_total_value));
        assertEquals(View.GONE, checkout.findViewById(R.id.basket_no_items_text).getVisibility());
    }

    @Test
    public void emptyBasketShowsTheNoItemsView() throws Exception {
        // The app is started with nothing added, so the checkout opens on an empty basket.
        CheckoutActivity checkout = Checkout.openCheckout(Checkout.startApp());

        assertEquals(View.VISIBLE, checkout.findViewById(R.id.basket_no_items_text).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.basket_main_view).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.basket_fab).getVisibility());
    }

    @Test
    public void androidPayNotReadyLeavesSecureCheckout() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        // The store offers Android Pay, but the wallet answers not ready: the FAB goes straight on.
        assertTrue(Basket.getInstance().getPaymentMethods().toString().contains("ANDROID PAY"));

        // The wallet button container stays empty because the wallet reports it is not ready.
        assertEquals(0, ((ViewGroup) checkout.findViewById(R.id.dynamic_wallet_button_fragment)).getChildCount());
        Checkout.click(checkout, R.id.basket_fab);
        // The checkout type overlay never appears; the button goes straight to the login dialog.
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_type_overlay).getVisibility());
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof LoginDialogFragment));
    }

    @Test
    public void quantityChangesRemovalAndOutOfStock() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02", "100031.01");
        final ListView products = (ListView) checkout.findViewById(R.id.basket_products_list);

        row(products, 0).findViewById(R.id.basket_list_item_increase_button).performClick();
        // The first product's quantity goes from 1 to 2. The new total of £62.00 implies the first
        // product costs £22 and the second £18 (2 × 22 + 18).
        assertTrue(Checkout.until(() -> "£62.00".equals(Checkout.text(checkout, R.id.basket_detail_basket_total_value))));
        assertEquals("2", Checkout.text(row(products, 0), R.id.basket_list_item_quantity));

        // The cap has one left in stock.
        row(products, 1).findViewById(R.id.basket_list_item_increase_button).performClick();
        assertTrue(Checkout.until(() -> Checkout.shows(checkout, "Sorry, this size is out of stock.")));
        assertEquals("1", Checkout.text(row(products, 1), R.id.basket_list_item_quantity));

        // Decreasing from quantity 1 removes the row: £62.00 − £18 leaves £44.00. The item count
        // is 2 because the first product now has quantity 2.
        row(products, 1).findViewById(R.id.basket_list_item_decrease_button).performClick();
        assertTrue(Checkout.until(() -> products.getAdapter().getCount() == 1));
        assertEquals("£44.00", Checkout.text(checkout, R.id.basket_detail_basket_total_value));
        assertEquals(2, Basket.getInstance().getCount());
    }

    @Test
    public void promoCodeAppliesOrIsRefused() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100024.02");
        EditText code = (EditText) checkout.findViewById(R.id.basket_detail_promo_code);

        code.setText("save 10");
        Checkout.click(checkout, R.id.basket_detail_promo_code_button);
        // A valid code brings the total down to £63.00.
        assertTrue(Checkout.until(() -> "£63.00".equals(Checkout.text(checkout, R.id.basket_detail_total_value))));

        code.setText("nope 1");
        Checkout.click(checkout, R.id.basket_detail_promo_code_button);
        // A refused code leaves the total unchanged and empties the code field.
        assertTrue(Checkout.until(() -> Checkout.shows(checkout, "Promo code not applied.")));
        assertEquals("£63.00", Checkout.text(checkout, R.id.basket_detail_total_value));
        assertEquals("", code.getText().toString());
    }
}
