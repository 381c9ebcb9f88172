/*
 * Runs Robolectric tests of the address book against the local server. Each changing test
 * registers its own customer with known addresses over plain HTTP, then signs in through the app
 * and opens the address book. Taps are checked against the list on screen and against the
 * addresses the server returns on login. One test sets and deletes addresses, one adds addresses
 * by postcode lookup and by hand, and one checks postcode validation without saving.
 */
package com.jd.jdsports.ui.login;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.AddressEditFragment;
import com.jd.jdsports.AddressManagerFragment;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.jd.jdsports.ui.login.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /**
     * The primary delivery and billing address, first in the list.
     */
    private static final String HOME = "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"address1\":\"3 Park Row\",\"address2\":\"\",\"town\":\"Leeds\","
            + "\"county\":\"West Yorkshire\",\"postcode\":\"LS1 5AB\",\"country\":\"United Kingdom\",\"locale\":\"gb\","
            + "\"isPrimaryAddress\":true,\"isPrimaryBillingAddress\":true}";
    /**
     * A second address that is neither primary, so it can become primary and the first one can
     * then be deleted.
     */
    private static final String WORK = "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"address1\":\"1 Donegall Square\",\"address2\":\"\","
            + "\"town\":\"Belfast\",\"county\":\"Antrim\",\"postcode\":\"BT1 1AA\",\"country\":\"United Kingdom\",\"locale\":\"gb\","
            + "\"isPrimaryAddress\":false,\"isPrimaryBillingAddress\":false}";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Logging in over plain HTTP reads what the server has stored, independent of what the app
     * shows. It depends on login returning the addresses in a stable order.
     */
    private static JSONArray serverAddresses(String email) throws Exception {
        return http("POST", BASE + "customers/login", "{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}")
                .getJSONArray("addresses");
    }

    /** Signs in and opens the address book from the account overview. */
    private static RecyclerView openAddressBook(final MainActivity activity, ActivityController<MainActivity> controller,
                                                String email) throws Exception {
        // Opens the address book by tapping the edit control on the overview's address card; the
        // fragment arrives asynchronously.
        click(signIn(controller, email).getView(), R.id.address_card_edit);
        waitFor("the address book", new Callable<Boolean>() {
            public Boolean call() {
                return content(activity) instanceof AddressManagerFragment && content(activity).getView() != null;
            }
        });
        return (RecyclerView) content(activity).getView().findViewById(R.id.address_manager_list);
    }

    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both the adapter count and the laid-out children must match, so getChildAt
                // indexes are safe to use afterwards.
                return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        };
    }

    @Test
    public void setsThePrimaryAddressAndDeletesOneAfterConfirming() throws Exception {
        // A customer of its own keeps these changes away from the shared test account.
        register("book@example.com", "[" + HOME + "," + WORK + "]");
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        final RecyclerView list = openAddressBook(activity, controller, "book@example.com");
        waitFor("two addresses", rows(list, 2));

        // Tapping the second row's selection makes WORK primary. The wait reads it back from the
        // server at index 1.
        list.getChildAt(1).findViewById(R.id.address_card_selection).performClick();
        waitFor("the new primary address", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAddresses("book@example.com").getJSONObject(1).getBoolean("isPrimaryAddress");
            }
        });

        // The primary address cannot be deleted.
        waitFor("the list again", rows(list, 2));
        // Row 1, WORK, is now primary, so its delete is refused with a snackbar and nothing is
        // removed.
        list.getChildAt(1).findViewById(R.id.address_manager_address_delete_button).performClick();
        waitFor("the refusal", snackbarShows(activity, R.string.address_manager_cannot_delete_primary));

        // Row 0, HOME, is no longer primary, so its delete opens a confirmation dialog. Only the
        // positive button removes it, after which the server holds WORK alone.
        list.getChildAt(0).findViewById(R.id.address_manager_address_delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("one address", rows(list, 1));
        JSONArray left = serverAddresses("book@example.com");
        assertEquals(1, left.length());
        assertEquals("1 Donegall Square", left.getJSONObject(0).getString("address1"));
    }

    /** Opens a new address form from the address book's add button. */
    private static View newAddressForm(final MainActivity activity) throws Exception {
        click(content(activity).getView(), R.id.address_manager_add_address_button);
        waitFor("the address form", new Callable<Boolean>() {
            public Boolean call() {
                return content(activity) instanceof AddressEditFragment && content(activity).getView() != null;
            }
        });
        return content(activity).getView();
    }

    /**
     * The dialog fragment is committed asynchronously, so the looper is pumped for 300 ms before
     * it is found by tag. If it is still missing, the cast and lookup fail.
     */
    private static ListView dialogList(MainActivity activity, String tag, int listId) throws Exception {
        settle(300);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) dialog.getDialog().findViewById(listId);
    }

    @Test
    public void addsAddressesByPostcodeLookupAndByCountryAndHand() throws Exception {
        register("add@example.com", "[" + HOME + "]");
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        final RecyclerView list = openAddressBook(activity, controller, "add@example.com");
        waitFor("one address", rows(list, 1));

        // UK postcode lookup with the pick list.
        final View form = newAddressForm(activity);
        type(form, R.id.address_edit_address_postcode, "M1 1AA");
        click(form, R.id.address_edit_address_postcode_lookup);
        ListView picks = dialogList(activity, "AddressLookupSelectorFragment", R.id.address_options_list);
        assertEquals(3, picks.getAdapter().getCount());
        picks.performItemClick(picks.getChildAt(1), 1, 0);
        settle(200);
        assertEquals("Flat 2, 10 Piccadilly", ((TextView) form.findViewById(R.id.address_edit_address_address_1)).getText().toString());
        click(form, R.id.address_card_save);
        waitFor("the saved address", new Callable<Boolean>() {
            public Boolean call() {
                // Saving returns to the address book and shows the "details updated" toast, which
                // proves the server accepted the address.
                return content(activity) instanceof AddressManagerFragment
                        && activity.getString(R.string.address_edit_details_updated_text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The new address is appended after HOME, at index 1.
        assertEquals("Flat 2, 10 Piccadilly", serverAddresses("add@example.com").getJSONObject(1).getString("address1"));

        // Another country from the picker, typed by hand; Ireland needs no postcode.
        View irish = newAddressForm(activity);
        click(irish, R.id.address_edit_address_country);
        ListView countries = dialogList(activity, "CountrySelectorFragment", R.id.country_options_list);
        int ireland = 0;
        // Searches the country adapter for the exact item "Ireland" and keeps its position.
        while (!"Ireland".equals(countries.getAdapter().getItem(ireland))) {
            ireland++;
        }
        // The item click is dispatched by position with no row view, since only the position
        // selects the country.
        countries.performItemClick(null, ireland, 0);
        settle(200);
        assertEquals(View.GONE, irish.findViewById(R.id.address_edit_address_postcode_container).getVisibility());
        type(irish, R.id.address_edit_address_address_1, "14 Dawson Street");
        type(irish, R.id.address_edit_address_town, "Dublin");
        click(irish, R.id.address_card_save);
        CustomerAccount account = CustomerAccount.getInstance();
        // Checked at once after the save, on the local account: the newest address has no postcode
        // field value, even before the server's reply.
        assertTrue(account.getAddress(account.getAddressCount() - 1).getFields().isNull("postcode"));
        waitFor("the Irish address", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAddresses("add@example.com").length() == 3;
            }
        });
        // The server stores the Irish address with the "ie" locale, at index 2 after HOME and the
        // Piccadilly address.
        assertEquals("ie", serverAddresses("add@example.com").getJSONObject(2).getString("locale"));
    }

    @Test
    public void postcodeIsCheckedForTheCountry() throws Exception {
        // Uses the shared test account. Both saves are rejected, so it is never changed.
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        openAddressBook(activity, controller, EMAIL);
        View form = newAddressForm(activity);
        type(form, R.id.address_edit_address_address_1, "5 High Street");
        type(form, R.id.address_edit_address_town, "York");
        String postcode = activity.getString(R.string.customer_create_step2_delivery_address_postcode_label_text);

        type(form, R.id.address_edit_address_postcode, "12345");
        click(form, R.id.address_card_save);
        settle(200);
        // "12345" fails the postcode check for the form's default country. The snackbar reads the
        // invalid-address message, then ": " and the postcode label.
        assertEquals(activity.getString(R.string.dialog_customer_create_invalid_address_message) + ": " + postcode, snackbar(activity));

        type(form, R.id.address_edit_address_postcode, "");
        click(form, R.id.address_card_save);
        settle(200);
        // An empty postcode gives the missing-field message with the same label. The form stays
        // open because nothing was saved.
        assertEquals(activity.getString(R.string.dialog_customer_create_field_missing) + ": " + postcode, snackbar(activity));
        assertTrue(content(activity) instanceof AddressEditFragment);
    }
}
