/*
 * Checks each way the hosted payment page can end, on a single guest cart. A cancelled card
 * payment returns to the order details. A refused card and a timed-out page both show the failure
 * snackbar on the payment details screen; back then returns to the order details for the next try.
 * A final PayPal payment reaches the order confirmation.
 */
package com.jd.jdsports.ui.checkout;

import android.webkit.WebView;

import com.jd.jdsports.OrderConfirmationFragment;
import com.jd.jdsports.PaymentDetailsFragment;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The hosted page's endings: cancelled goes back to the order details, refused and timed out
 * payments are checked with the server and stay unpaid, and PayPal pays.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentResultTest {

    /**
     * The refusal and the timeout must both show exactly this snackbar text.
     */
    private static final String FAILED = "Your payment was not taken. Please try again.";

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
     * Waits until the order details screen shows an enabled continue button, since after a back
     * press or a cancel it is rebuilt asynchronously. It then taps the chosen payment method
     * container and continues, returning the hosted page's web view.
     */
    private static WebView pay(final CheckoutActivity checkout, int method) throws Exception {
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof OrderDetailsFragment
                && checkout.findViewById(R.id.order_details_continue_button) != null
                && checkout.findViewById(R.id.order_details_continue_button).isEnabled()));
        Checkout.click(checkout, method);
        Checkout.click(checkout, R.id.order_details_continue_button);
        return Checkout.paymentPage(checkout);
    }

    @Test
    public void cancelledRefusedAndTimedOutPaymentsStayUnpaidThenPayPalPays() throws Exception {
        final CheckoutActivity checkout = Checkout.guestAtPayment("100019.02");

        WebView page = pay(checkout, R.id.order_details_payment_card_container);
        // land takes the page's own cancel link, which ends the payment as cancelled.
        Checkout.land(page, Checkout.cancelLink(page));
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof OrderDetailsFragment));

        page = pay(checkout, R.id.order_details_payment_card_container);
        // This card number is the one the local server refuses.
        Checkout.land(page, Checkout.authorise(page, "cardNumber=4000000000000002&expiryDate=12%2F30&cvv=123"));
        assertTrue(Checkout.until(() -> Checkout.shows(checkout, FAILED)));
        assertTrue(Checkout.current(checkout) instanceof PaymentDetailsFragment);

        // Back leaves the payment details screen for the order details, where pay waits for the
        // continue button.
        checkout.onBackPressed();
        // The page ends at the timeout terminal URL only after 15 minutes; that ending is handed over.
        page = pay(checkout, R.id.order_details_payment_card_container);
        // The timeout URL is built from the cancel link by swapping its host and its status word,
        // so it keeps the same query parameters.
        Checkout.land(page, Checkout.cancelLink(page).replace("http://fail/", "http://timeout/").replace("CANCELLED", "TIMEOUT"));
        assertTrue(Checkout.until(() -> Checkout.shows(checkout, FAILED)));
        assertTrue(Checkout.current(checkout) instanceof PaymentDetailsFragment);

        checkout.onBackPressed();
        page = pay(checkout, R.id.order_details_payment_paypal_container);
        // PayPal takes an email and a password form instead of card fields; the @ is URL-encoded
        // as %40.
        Checkout.land(page, Checkout.authorise(page, "email=guest%40example.com&password=secret"));
        assertTrue(Checkout.until(() -> Checkout.current(checkout) instanceof OrderConfirmationFragment));
    }
}
