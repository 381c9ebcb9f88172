/*
 * Runs one Robolectric test of a signed-in customer's checkout against the local server. The
 * customer is registered through the account singleton and handed to the application, and a new
 * cart is filled. Secure checkout then skips the guest steps and opens the order details with
 * saved addresses. The test picks the other saved delivery address, pays with a stored card
 * needing only its CVV, and checks that the email stays signed in afterwards.
 */
package com.jd.jdsports.ui.checkout;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ItemCallback;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.OrderConfirmationFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A signed-in customer: secure checkout goes straight to the order details with the saved
 * delivery and billing addresses, a saved address is chosen again, and a stored card pays.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredCheckoutTest {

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
    public void signedInCustomerPaysWithAStoredCard() throws Exception {
        // startApp returns the running main activity, which openCheckout later uses to open
        // checkout.
        MainActivity main = Checkout.startApp();
        // Signed in as the login screen leaves it.
        CustomerAccount.getInstance().register("test@example.com", "password1", Checkout.ignoring(ItemCallback.class));
        // register replies on a background thread through the ignored callback, so the test polls
        // the singleton until it is registered.
        assertTrue(Checkout.until(() -> CustomerAccount.getInstance().isRegistered()));
        // The application holds its own customer reference, which is set to the now registered
        // account before checkout opens.
        CustomerApplication.getInstance().setCustomer(CustomerAccount.getInstance());
        Checkout.addToBasket("100019.02", 1);
        // A new cart carries a delivery method, which the sign-in step needs.
        assertTrue(Checkout.until(() -> Basket.getInstance().getDeliveryOption() != null));
        final CheckoutActivity checkout = Checkout.openCheckout(main);
        // The basket screen hides its spinner once the cart has loaded; tapping the button earlier
        // would act on an empty basket.
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.basket_spinner).getVisibility() == View.GONE));

        // For a signed-in customer this button goes straight to the order details. The wait below
        // only ends once the payment container is visible.
        Checkout.click(checkout, R.id.basket_fab);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_payment_container) != null
                && checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));
        assertTrue(Checkout.current(checkout) instanceof OrderDetailsFragment);
        assertEquals("Test Shopper", Checkout.text(checkout, R.id.order_details_delivery_address_name_saved));
        assertEquals("Test Shopper", Checkout.text(checkout, R.id.order_details_billing_address_name_saved));
        // The same item and standard delivery give the same £25.99 total as the guest path.
        assertEquals("£25.99", Checkout.text(checkout, R.id.order_summary_total_value));

        Checkout.click(checkout, R.id.order_details_delivery_address_closed_edit_button);
        final Spinner saved = (Spinner) checkout.findViewById(R.id.order_details_delivery_address_spinner);
        assertTrue(Checkout.until(() -> saved.getAdapter() != null));
        // The test account holds exactly two saved addresses, so the spinner has two entries.
        assertEquals(2, saved.getAdapter().getCount());
        // Entry 1 is the other saved address. Picking it closes the editor, so both the closed
        // container and the payment container must show again.
        saved.setSelection(1);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_closed_container).getVisibility() == View.VISIBLE));
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));
        assertEquals("12 Piccadilly", Checkout.text(checkout, R.id.order_details_delivery_address_address_1_saved));

        Checkout.click(checkout, R.id.order_details_continue_button);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.payment_details_recycler) != null
                && ((RecyclerView) checkout.findViewById(R.id.payment_details_recycler)).getChildCount() > 0));
        // A stored card is shown masked to its last four digits, 1111.
        assertTrue(Screen.texts(checkout.findViewById(R.id.payment_details_recycler)).contains("************1111"));
        ((RecyclerView) checkout.findViewById(R.id.payment_details_recycler)).getChildAt(0).performClick();
        WebView page = Checkout.paymentPage(checkout);
        // A stored card needs only its CVV on the hosted page.
        Checkout.land(page, Checkout.authorise(page, "cvv=123"));
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof OrderConfirmationFragment));
        assertEquals("test@example.com", Checkout.text(checkout, R.id.order_confirmation_receive_email_address));
        // Unlike a guest order, the confirmation leaves the signed-in email on the account
        // singleton.
        assertEquals("test@example.com", CustomerAccount.getInstance().getEmail());
    }
}
