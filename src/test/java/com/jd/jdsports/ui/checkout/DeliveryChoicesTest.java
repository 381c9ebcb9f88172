/*
 * Robolectric tests of two delivery choices in the guest checkout, both run against the local
 * server. Nominated-day delivery is checked for a day spinner with one entry per date in ascending
 * order and a time spinner for the chosen date, and then for the date and slot start stored on the
 * basket. Click and collect is checked for a store list that expands on request and a store choice
 * that becomes the delivery address. Because a store cannot be billed, billing then has to go
 * through its own postcode lookup. Both tests run through to the payment step and check the order
 * summary.
 */
package com.jd.jdsports.ui.checkout;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Nominated-day delivery with its day and time slots, and click and collect with the store lookup
 * and the store choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryChoicesTest {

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
    public void nominatedDayAndTimeSlotsGroupedByDate() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        // A new cart carries a delivery method, which the order step needs.
        assertTrue(Checkout.until(() -> Basket.getInstance().getDeliveryOption() != null));
        Checkout.asGuest(checkout);
        // Row 2 of the delivery methods is nominated-day delivery.
        Checkout.tap(Checkout.deliveryMethods(checkout, "M1 1AA"), 2);

        final Spinner days = (Spinner) checkout.findViewById(R.id.order_details_order_details_nominated_day_spinner);
        assertTrue(Checkout.until(() -> days.getAdapter() != null));
        assertEquals("Nominated Day", Checkout.text(checkout, R.id.order_details_nominated_day_title));
        // One entry per date, in date order, after the prompt; each date holds its own two slots.
        assertEquals(6, days.getAdapter().getCount());
        // Starting at 1 skips the prompt at 0. Each date must sort strictly after the one before
        // it as a string, which also rules out a date appearing twice.
        for (int i = 2; i < 6; i++) {
            assertTrue(days.getAdapter().getItem(i - 1).toString().compareTo(days.getAdapter().getItem(i).toString()) < 0);
        }
        // The second date's label is kept and later compared with the basket's stored delivery
        // date, so the label has to be the raw date string.
        final String day = days.getAdapter().getItem(2).toString();
        days.setSelection(2);
        final Spinner times = (Spinner) checkout.findViewById(R.id.order_details_nominated_time_spinner);
        assertTrue(Checkout.until(() -> times.getAdapter() != null));
        // Three entries: a prompt followed by the two slots for that date.
        assertEquals(3, times.getAdapter().getCount());
        assertEquals("08:00-12:00", times.getAdapter().getItem(1));
        assertEquals("12:00-18:00", times.getAdapter().getItem(2));
        // Index 2 is 12:00-18:00, which is why the stored slot starts at 12:00:00.
        times.setSelection(2);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_nominated_continue_button).getVisibility() == View.VISIBLE));
        Checkout.click(checkout, R.id.order_details_nominated_continue_button);

        final Spinner addresses = (Spinner) checkout.findViewById(R.id.order_details_delivery_address_spinner);
        assertTrue(Checkout.until(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 4));
        // The second lookup address is opened in the edit form and then only the names are added.
        addresses.setSelection(1);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_edit_container).getVisibility() == View.VISIBLE));
        Checkout.fill(checkout, R.id.order_details_delivery_address_first_name, "Guest");
        Checkout.fill(checkout, R.id.order_details_delivery_address_address_last_name, "Buyer");
        Checkout.click(checkout, R.id.order_details_delivery_address_continue_button);
        Checkout.click(checkout, R.id.order_details_billing_address_continue_button);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));

        assertEquals("Nominated Day", Checkout.text(checkout, R.id.order_summary_delivery_method_label));
        // Nominated-day delivery is shown in the summary with a charge of £6.99.
        assertEquals("£6.99", Checkout.text(checkout, R.id.order_summary_delivery_method_value));
        assertEquals(day, Basket.getInstance().getDelivery().getString("date"));
        assertEquals("12:00:00", Basket.getInstance().getDelivery().getJSONObject("timeSlot").getString("start"));
    }

    @Test
    public void clickAndCollectFromAChosenStore() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        Checkout.asGuest(checkout);
        // Row 3 of the delivery methods is click and collect.
        Checkout.tap(Checkout.deliveryMethods(checkout, "M1 1AA"), 3);
        final ListView stores = (ListView) checkout.findViewById(R.id.store_delivery_stores_list);
        assertTrue(Checkout.until(() -> stores.getAdapter() != null && stores.getChildCount() > 0));
        // Four stores are shown at first. "View more" lengthens the list and hides its own button.
        assertEquals(4, stores.getAdapter().getCount());
        Checkout.click(checkout, R.id.store_delivery_view_more_stores_button);
        assertTrue(stores.getAdapter().getCount() > 4);
        assertEquals(View.GONE, checkout.findViewById(R.id.store_delivery_view_more_stores_button).getVisibility());

        Checkout.tap(stores, 1);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_store_delivery_closed_container).getVisibility() == View.VISIBLE));
        assertEquals("45 Briggate", Checkout.text(checkout, R.id.order_details_store_delivery_address_2_saved));
        // A store cannot be billed: billing starts with its own postcode lookup.
        assertEquals(View.GONE, checkout.findViewById(R.id.order_details_billing_address_same_as_delivery_container).getVisibility());
        final Spinner billing = (Spinner) checkout.findViewById(R.id.order_details_billing_address_spinner);
        // The billing lookup also lists four addresses; index 1 is Flat 1, 10 Piccadilly.
        assertTrue(Checkout.until(() -> billing.getAdapter() != null && billing.getAdapter().getCount() == 4));
        billing.setSelection(1);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_billing_address_edit_container).getVisibility() == View.VISIBLE));
        Checkout.fill(checkout, R.id.order_details_billing_address_first_name, "Guest");
        Checkout.fill(checkout, R.id.order_details_billing_address_address_last_name, "Buyer");
        Checkout.click(checkout, R.id.order_details_billing_address_continue_button);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));

        assertEquals("Click and Collect", Checkout.text(checkout, R.id.order_summary_delivery_method_label));
        // The order total of £22.00 is just the one product option, so collection adds no delivery
        // charge.
        assertEquals("£22.00", Checkout.text(checkout, R.id.order_summary_total_value));
        assertEquals("Leeds Briggate", Basket.getInstance().getDeliveryAddress().getAddress1());
        assertEquals("Flat 1, 10 Piccadilly", Checkout.text(checkout, R.id.order_details_billing_address_address_1_saved));
    }
}
