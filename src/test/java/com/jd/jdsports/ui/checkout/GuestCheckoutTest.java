/*
 * Runs one Robolectric test of guest card checkout against the local server on port 18080. The
 * Checkout helpers bring a guest cart to the order details screen, where the test checks the shown
 * details and totals. It then pays on the hosted card page and waits for the confirmation
 * fragment. Last, it checks that the order emptied the basket, the stored cart id, the customer
 * email and the basket badge. The server starts once before the test and stops once after it.
 */
package com.jd.jdsports.ui.checkout;

import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.OrderConfirmationFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.util.BadgeView;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A guest pays by card: secure checkout, delivery postcode and methods, standard delivery, the
 * address from the postcode lookup, billing the same as delivery, the order totals, the hosted card
 * page and the order confirmation, which then clears the basket.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestCheckoutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
        Checkout.forgetSnackbars();
    }

    @Test
    public void guestPaysByCardAndSeesTheConfirmation() throws Exception {
        // The whole path up to the order details screen runs in this helper, for a cart holding
        // the item with this code.
        final CheckoutActivity checkout = Checkout.guestAtPayment("100019.02");

        List<String> shown = Screen.texts(checkout.findViewById(R.id.customer_details_scroll_view));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Standard Delivery", "Guest Buyer", "12 Piccadilly", "M1 1AA")));
        // The three totals must agree: £22.00 for the basket plus £3.99 for standard delivery
        // gives the £25.99 order total.
        assertEquals("£22.00", Checkout.text(checkout, R.id.order_summary_basket_total_value));
        assertEquals("£3.99", Checkout.text(checkout, R.id.order_summary_delivery_method_value));
        assertEquals("£25.99", Checkout.text(checkout, R.id.order_summary_total_value));
        // Only the card and other hosted payment options are expected, so the Android Pay row must
        // be hidden.
        assertEquals(View.GONE, checkout.findViewById(R.id.order_details_payment_android_pay_container).getVisibility());
        // The account was saved and the cart now holds the customer and both addresses.
        assertTrue(CustomerAccount.getInstance().isRegistered());
        assertTrue(Basket.getInstance().getBillingAddressId() != null);
        assertEquals("12 Piccadilly", Basket.getInstance().getDeliveryAddress().getAddress1());

        Checkout.click(checkout, R.id.order_details_continue_button);
        WebView page = Checkout.paymentPage(checkout);
        // The card fields are sent form-encoded, so the expiry "12/30" is written with its slash
        // as %2F. The URL that authorise returns is then loaded into the page by land.
        Checkout.land(page, Checkout.authorise(page, "cardNumber=4111111111111111&expiryDate=12%2F30&cvv=123"));
        // The confirmation arrives after background replies, so the test polls for it instead of
        // checking at once.
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof OrderConfirmationFragment));

        View confirmation = Checkout.current(checkout).getView();
        // Any prefix is accepted, as long as the text ends with a space, "GB" and one or more
        // digits.
        assertTrue(Checkout.text(confirmation, R.id.order_confirmation_order_number).matches(".* GB\\d+"));
        assertEquals("guest@example.com", Checkout.text(confirmation, R.id.order_confirmation_receive_email_address));
        assertEquals(1, ((ListView) confirmation.findViewById(R.id.confirmation_products_list)).getAdapter().getCount());
        assertEquals("Standard Delivery", Checkout.text(confirmation, R.id.order_confirmation_delivery_method_title));
        assertEquals("12 Piccadilly", Checkout.text(confirmation, R.id.order_confirmation_delivery_address_address_1_saved));
        assertEquals("Guest Buyer", Checkout.text(confirmation, R.id.order_confirmation_billing_address_name_saved));

        // The order must clear all local state. The item count drops to zero and the persisted
        // cart id is removed; getString returns its "" default both when the key is gone and when
        // it is empty.
        assertEquals(0, Basket.getInstance().getItemCount());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("CARTPERSIST_CARTID", ""));
        assertNull(CustomerAccount.getInstance().getEmail());
        MenuItem basketItem = shadowOf(MainActivity.getInstance()).getOptionsMenu().findItem(R.id.menu_basket);
        // The badge sits somewhere inside the basket menu item's action view, so it is found by
        // searching rather than by id.
        assertFalse(badge((ViewGroup) MenuItemCompat.getActionView(basketItem)).isShown());
    }

    /**
     * Searches depth first in child order and returns the first BadgeView found, or null when the
     * subtree has none. A nested group is searched again to return its match.
     */
    private static BadgeView badge(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BadgeView) {
                return (BadgeView) child;
            } else if (child instanceof ViewGroup && badge((ViewGroup) child) != null) {
                return badge((ViewGroup) child);
            }
        }
        return null;
    }
}
