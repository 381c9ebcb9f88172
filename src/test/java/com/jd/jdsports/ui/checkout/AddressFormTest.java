/*
 * Robolectric tests of the checkout address forms, each driving a guest checkout through the
 * Checkout helpers against the local server. One test enters a delivery address by hand and walks
 * through each validation message in turn until the address is accepted. Another keeps the
 * looked-up delivery address and enters a separate Irish billing address without a postcode. The
 * third switches on the predictive address search through reflection, picks a postcode group and
 * then one address in it, and checks that the form is filled in.
 */
package com.jd.jdsports.ui.checkout;

import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.util.CustomAutoCompleteTextView;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Addresses typed in by hand, checked against the country's rules; a billing address of its own
 * through the billing postcode lookup; the predictive address search.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressFormTest {

    /**
     * One local server on port 18080 serves every test in the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
        // The design library's static snackbar queue is dropped so that a message from this class
        // cannot show up in the next test class.
        Checkout.forgetSnackbars();
    }

    /**
     * Presses continue and waits up to 30 s for the message anywhere in the window; if it never
     * appears, the assertion message lists every text on screen. The closed-summary container must
     * stay GONE, which shows the address was not accepted.
     */
    private static void refuses(final CheckoutActivity checkout, String message) throws Exception {
        Checkout.click(checkout, R.id.order_details_delivery_address_continue_button);
        assertTrue(Screen.texts(checkout.getWindow().getDecorView()).toString(), Checkout.until(() -> Checkout.shows(checkout, message)));
        assertEquals(View.GONE, checkout.findViewById(R.id.order_details_delivery_address_closed_container).getVisibility());
    }

    /**
     * Linear search of the adapter for a delivery method with this exact name; it throws an
     * AssertionError carrying the name when no row matches.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.app.core.model.payment.DeliveryMethod) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void manualAddressFollowsTheCountrysRules() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        Checkout.asGuest(checkout);
        // The first delivery method listed for postcode M1 1AA.
        Checkout.tap(Checkout.deliveryMethods(checkout, "M1 1AA"), 0);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_manual_button_container).getVisibility() == View.VISIBLE));
        Checkout.click(checkout, R.id.order_details_delivery_address_manual_button);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.order_details_delivery_address_edit_container).getVisibility());

        refuses(checkout, "Please enter a first name.");
        Checkout.fill(checkout, R.id.order_details_delivery_address_first_name, "Guest");
        Checkout.fill(checkout, R.id.order_details_delivery_address_address_last_name, "Buyer");
        refuses(checkout, "Missing field: Address line 1");
        Checkout.fill(checkout, R.id.order_details_delivery_address_address_1, "1 New Street");
        Checkout.fill(checkout, R.id.order_details_delivery_address_town, "Manchester");
        refuses(checkout, "Missing field: Postcode");
        // A postcode that is present but fails the delivery country's format check.
        Checkout.fill(checkout, R.id.order_details_delivery_address_postcode, "D02 RX71");
        refuses(checkout, "Invalid address: Postcode");

        // A lower-case postcode passes, and the saved summary shows it exactly as it was typed.
        Checkout.fill(checkout, R.id.order_details_delivery_address_postcode, "m2 5db");
        Checkout.click(checkout, R.id.order_details_delivery_address_continue_button);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.order_details_delivery_address_closed_container).getVisibility());
        assertEquals("m2 5db", Checkout.text(checkout, R.id.order_details_delivery_address_address_postcode_saved));
    }

    @Test
    public void separateIrishBillingAddressWithoutPostcode() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        Checkout.asGuest(checkout);
        Checkout.tap(Checkout.deliveryMethods(checkout, "M1 1AA"), 0);
        final Spinner addresses = (Spinner) checkout.findViewById(R.id.order_details_delivery_address_spinner);
        // The postcode lookup fills the spinner with four entries; choosing index 3 opens the edit
        // form holding that address, which the last assertion shows to be 12 Piccadilly.
        assertTrue(Checkout.until(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 4));
        addresses.setSelection(3);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_edit_container).getVisibility() == View.VISIBLE));
        Checkout.fill(checkout, R.id.order_details_delivery_address_first_name, "Guest");
        Checkout.fill(checkout, R.id.order_details_delivery_address_address_last_name, "Buyer");
        Checkout.click(checkout, R.id.order_details_delivery_address_continue_button);

        ((CheckBox) checkout.findViewById(R.id.order_details_billing_address_same_as_delivery_checkbox)).setChecked(false);
        Spinner countries = (Spinner) checkout.findViewById(R.id.order_details_billing_chooser_country_spinner);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.order_details_billing_chooser_country_spinner_container).getVisibility());
        // Linear scan for Ireland's position in the country adapter.
        int ireland = 0;
        while (!"Ireland".equals(countries.getAdapter().getItem(ireland))) {
            ireland++;
        }
        Screen.idleFor(100);
        countries.setSelection(ireland);
        // For Ireland the edit form opens straight away and the postcode is never filled, yet
        // continue still leads on to payment.
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_billing_address_edit_container).getVisibility() == View.VISIBLE));
        Checkout.fill(checkout, R.id.order_details_billing_address_first_name, "Guest");
        Checkout.fill(checkout, R.id.order_details_billing_address_address_last_name, "Buyer");
        Checkout.fill(checkout, R.id.order_details_billing_address_address_1, "14 Dawson Street");
        Checkout.fill(checkout, R.id.order_details_billing_address_town, "Dublin");
        Checkout.click(checkout, R.id.order_details_billing_address_continue_button);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_payment_container).getVisibility() == View.VISIBLE));

        assertEquals("14 Dawson Street", Checkout.text(checkout, R.id.order_details_billing_address_address_1_saved));
        assertEquals("Ireland", Checkout.text(checkout, R.id.order_details_billing_address_address_country_saved));
        // With no billing postcode, the saved postcode line is hidden rather than shown empty.
        assertEquals(View.GONE, checkout.findViewById(R.id.order_details_billing_address_address_postcode_saved).getVisibility());
        // The separate billing address leaves the delivery address as the one taken from the
        // lookup.
        assertEquals("12 Piccadilly", Basket.getInstance().getDeliveryAddress().getAddress1());
    }

    @Test
    public void predictiveSearchRefinesAndFillsTheForm() throws Exception {
        final CheckoutActivity checkout = Checkout.basket("100019.02");
        // A store that offers the predictive search.
        Field available = FasciaConfig.class.getDeclaredField("predictiveAddressAvailable");
        available.setAccessible(true);
        available.set(FasciaConfig.getInstance(), true);
        Checkout.asGuest(checkout);
        Checkout.tap(Checkout.deliveryMethods(checkout, "M1 1AA"), 0);
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_manual_button_container).getVisibility() == View.VISIBLE));
        Checkout.click(checkout, R.id.order_details_delivery_address_manual_button);
        // With the flag on, the manual button opens the predictive search instead of the plain
        // form.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.order_details_delivery_address_predictive_container).getVisibility());

        final CustomAutoCompleteTextView input = (CustomAutoCompleteTextView) checkout.findViewById(R.id.order_details_delivery_address_predictive_input);
        input.requestFocus();
        input.setText("Piccadilly");
        // Typing waits for a single suggestion, because one postcode holds all three matches.
        assertTrue(Checkout.until(() -> input.getAdapter().getCount() == 1));
        // One postcode holds the three addresses: a suggestion to refine.
        assertEquals("M1 1AA, Manchester (3 addresses)", input.getAdapter().getItem(0).toString());
        input.showDropDown();
        Screen.idleFor(300);
        // Committing completion position 0 picks the group suggestion, which swaps the suggestions
        // for its three addresses and keeps the typed text.
        input.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertTrue(Checkout.until(() -> input.getAdapter().getCount() == 3));
        assertEquals("Piccadilly", input.getText().toString());

        input.showDropDown();
        Screen.idleFor(300);
        // Position 2 picks the third address. That fills the edit form and hides the predictive
        // container.
        input.onCommitCompletion(new CompletionInfo(0, 2, null));
        assertTrue(Checkout.until(() -> checkout.findViewById(R.id.order_details_delivery_address_edit_container).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, checkout.findViewById(R.id.order_details_delivery_address_predictive_container).getVisibility());
        assertEquals("12 Piccadilly", Checkout.text(checkout, R.id.order_details_delivery_address_address_1));
        assertEquals("M1 1AA", Checkout.text(checkout, R.id.order_details_delivery_address_postcode));
        available.set(FasciaConfig.getInstance(), false);
    }
}
