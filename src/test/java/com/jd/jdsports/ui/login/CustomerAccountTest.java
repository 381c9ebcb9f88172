/*
 * Robolectric tests of the signed-in account screen, run against a local HTTP server that is
 * started once on port 18080 before the class and stopped after it. Each test starts MainActivity
 * with the shared support helpers and signs in. It then reads views by id to check several things:
 * the overview's details, address and payment cards, sign-out from the menu, and an edit of the
 * details that is saved and then checked with a direct login request to the server. A last test
 * checks the address list on the details screen. Two tests call register with their own email and
 * an empty JSON array, then sign in as that customer instead of EMAIL.
 */
package com.jd.jdsports.ui.login;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jd.jdsports.CustomerAccountFragment;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.CustomerDetailsFragment;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.jd.jdsports.ui.login.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerAccountTest {

    /**
     * The server is not restarted between the tests of this class; they all run against the one
     * started here.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Casts the found view to TextView, so a missing id throws NullPointerException and an id on
     * another view type throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsDetailsAddressesAndFirstCard() throws Exception {
        // signIn returns the fragment shown after logging in, and its view holds the cards read
        // below.
        View account = signIn(startMain(), EMAIL).getView();
        assertEquals("Test Shopper", text(account, R.id.details_card_name));
        assertEquals(EMAIL, text(account, R.id.details_card_email));
        assertEquals("12 Piccadilly, Manchester, Greater Manchester", text(account, R.id.address_card_billing_address_text));
        assertEquals("12 Piccadilly, Manchester, Greater Manchester", text(account, R.id.address_card_delivery_address_text));
        // For EMAIL the payment card is VISIBLE; the next test expects it GONE for a customer
        // registered with "[]".
        assertEquals(View.VISIBLE, account.findViewById(R.id.payment_card).getVisibility());
        assertEquals("VISA", text(account, R.id.account_payment_card_type));
        assertEquals("************1111", text(account, R.id.account_payment_card_name));
        assertEquals("12/30", text(account, R.id.account_payment_card_date));
    }

    @Test
    public void overviewWithoutAddressesOrCards() throws Exception {
        // Registers a customer whose second argument is an empty JSON array. The assertions below
        // expect empty billing address text and a GONE payment card for that customer.
        register("bare@example.com", "[]");
        View account = signIn(startMain(), "bare@example.com").getView();
        assertEquals("Ann Lee", text(account, R.id.details_card_name));
        // An absent address shows as empty text; the address card itself is not checked for
        // visibility.
        assertEquals("", text(account, R.id.address_card_billing_address_text));
        assertEquals(View.GONE, account.findViewById(R.id.payment_card).getVisibility());
    }

    @Test
    public void signOutLeavesTheAccount() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        signIn(controller, EMAIL);
        assertTrue(CustomerApplication.getInstance().isLoggedIn());

        // The menu item is clicked through the Robolectric shadow, and settle(300) runs before the
        // login state is read again.
        shadowOf(activity).clickMenuItem(R.id.sign_out);
        settle(300);
        assertFalse(CustomerApplication.getInstance().isLoggedIn());
        // After sign-out the account fragment must not stay in the content area, and My Account
        // must then lead to the login dialog.
        assertFalse(content(activity) instanceof CustomerAccountFragment);

        openMenuItem(controller, "My Account");
        assertTrue(content(activity) instanceof LoginDialogFragment);
    }

    @Test
    public void editedDetailsAreSavedAndShownAgain() throws Exception {
        register("edit@example.com", "[]");
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        // The edit control on the details card of the overview just returned by signIn opens the
        // details fragment.
        click(signIn(controller, "edit@example.com").getView(), R.id.details_card_edit);
        settle(200);
        assertTrue(content(activity) instanceof CustomerDetailsFragment);
        View details = content(activity).getView();
        assertEquals("Ann", text(details, R.id.customer_details_details_firstname));

        // A missing first name is refused.
        type(details, R.id.customer_details_details_firstname, "");
        // Saving with the name emptied must show the missing-first-name snackbar; waitFor takes a
        // description and the condition to wait on.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor("the missing name message", snackbarShows(activity, R.string.customer_details_missing_firstname_message_text));

        // A second save with a valid name and phone must show the success snackbar.
        type(details, R.id.customer_details_details_firstname, "Jo");
        type(details, R.id.customer_details_details_telephone, "+447700900999");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor("the saved message", snackbarShows(activity, R.string.dialog_customer_details_save_success_message));
        // Reads the saved values back with a direct POST to customers/login using the same
        // credentials, so the check does not depend on what the screen shows.
        JSONObject saved = http("POST", BASE + "customers/login", "{\"username\":\"edit@example.com\",\"password\":\"" + PASSWORD + "\"}");
        assertEquals("Jo", saved.getString("firstName"));
        assertEquals("+447700900999", saved.getString("phone"));

        // Popping the back stack returns to the overview. Its name card must now join the new
        // first name with the unchanged last name.
        activity.getSupportFragmentManager().popBackStack();
        // The overview comes back asynchronously, so the condition checks the fragment type and
        // that its view exists before text reads from it.
        waitFor("the overview again", new Callable<Boolean>() {
            public Boolean call() {
                Fragment shown = content(activity);
                return shown instanceof CustomerAccountFragment && shown.getView() != null
                        && "Jo Lee".equals(text(shown.getView(), R.id.details_card_name));
            }
        });
    }

    @Test
    public void detailsScreenListsTheSavedAddress() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        click(signIn(controller, EMAIL).getView(), R.id.details_card_edit);
        // Waits until the details fragment has a view, since findViewById on a null view would
        // throw.
        waitFor("the details screen", new Callable<Boolean>() {
            public Boolean call() {
                return content(activity) instanceof CustomerDetailsFragment && content(activity).getView() != null;
            }
        });
        final RecyclerView addresses = (RecyclerView) content(activity).getView().findViewById(R.id.customer_details_address_list);
        // The adapter's item count is asserted first, and then the child count is awaited, because
        // a laid-out child can lag behind the adapter's data.
        assertNotNull("the address list has no addresses", addresses.getAdapter());
        assertEquals(1, addresses.getAdapter().getItemCount());
        waitFor("the saved address", new Callable<Boolean>() {
            public Boolean call() {
                return addresses.getChildCount() == 1;
            }
        });
        String shown = text(addresses.getChildAt(0), R.id.address_card_delivery_address_text);
        // The row shows the address over several lines, so the check looks for a first line ending
        // in a newline and for the postcode, not the comma-joined text of the overview.
        assertTrue(shown, shown.startsWith("12 Piccadilly\n") && shown.contains("M1 1AA"));
    }
}
