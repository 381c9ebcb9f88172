/*
 * Robolectric tests of the login screen reached from the My Account menu item, run against the
 * local server started once per class. Each test opens MainActivity, types into the login or
 * reset-password fields by id and clicks. It then waits for a snackbar string or for the fragment
 * in the content area to change. The tests cover a rejected password followed by the right one, an
 * email with no dotted domain that keeps the login screen, and the forgotten-password flow with an
 * empty, an unknown and a known email.
 */
package com.jd.jdsports.ui.login;

import android.view.View;

import com.jd.jdsports.CustomerAccountFragment;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.jd.jdsports.ui.login.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void wrongPasswordFailsThenRightOneOpensTheAccount() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        // My Account opens the login dialog fragment here; this is asserted before its view is
        // used.
        openMenuItem(controller, "My Account");
        assertTrue(content(activity) instanceof LoginDialogFragment);

        View login = content(activity).getView();
        type(login, R.id.customer_login_email_address_value, EMAIL);
        type(login, R.id.customer_login_password_value, "wrong");
        // The wrong password must bring the login-failed snackbar, and by the time that message
        // shows the spinner must be GONE again.
        click(login, R.id.customer_login_login_button);
        waitFor("the 401 message", snackbarShows(activity, R.string.dialog_customer_login_login_failed_message));
        assertEquals(View.GONE, login.findViewById(R.id.login_spinner).getVisibility());

        // Only the password is retyped; the email field keeps EMAIL from the first attempt.
        type(login, R.id.customer_login_password_value, PASSWORD);
        click(login, R.id.customer_login_login_button);
        // The account overview appears after the asynchronous login, so the condition checks the
        // fragment type and that its view exists before searching it for the shown name.
        waitFor("the account overview", new Callable<Boolean>() {
            public Boolean call() {
                return content(activity) instanceof CustomerAccountFragment && content(activity).getView() != null
                        && findByText(content(activity).getView(), "Test Shopper") != null;
            }
        });
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        openMenuItem(controller, "My Account");
        View login = content(activity).getView();
        // "test@example" has no dot after the at sign, and the screen answers with the
        // no-email-provided message.
        type(login, R.id.customer_login_email_address_value, "test@example");
        type(login, R.id.customer_login_password_value, PASSWORD);
        click(login, R.id.customer_login_login_button);

        waitFor("the email message", snackbarShows(activity, R.string.dialog_customer_reset_password_no_email_provided_message));
        // After the snackbar appears, settle(500) runs before the checks. The snackbar must still
        // hold the same text, the spinner must be GONE and the login fragment must remain.
        settle(500);
        assertEquals(activity.getString(R.string.dialog_customer_reset_password_no_email_provided_message), snackbar(activity));
        assertEquals(View.GONE, login.findViewById(R.id.login_spinner).getVisibility());
        assertTrue(content(activity) instanceof LoginDialogFragment);
    }

    @Test
    public void forgottenPasswordChecksTheEmailAndShowsTheResult() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        openMenuItem(controller, "My Account");
        final View login = content(activity).getView();
        // The reset fields sit in a container inside the same login view, so login stays usable;
        // the test waits until that container is VISIBLE.
        click(login, R.id.customer_login_forgotten_password_button);
        waitFor("the reset card", new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(R.id.customer_reset_password_container).getVisibility() == View.VISIBLE;
            }
        });

        // Clicking reset with the email field still empty gives the no-email message.
        click(login, R.id.customer_reset_password_reset_password_button);
        waitFor("the empty email message", snackbarShows(activity, R.string.dialog_customer_reset_password_no_email_provided_message));

        // An email the server does not accept gives the failed message, and EMAIL then gives the
        // success message, all in the same reset container.
        type(login, R.id.customer_reset_password_email_address_value, "nobody@example.com");
        click(login, R.id.customer_reset_password_reset_password_button);
        waitFor("the failure", snackbarShows(activity, R.string.dialog_customer_reset_password_failed_message));

        type(login, R.id.customer_reset_password_email_address_value, EMAIL);
        click(login, R.id.customer_reset_password_reset_password_button);
        waitFor("the success", snackbarShows(activity, R.string.dialog_customer_reset_password_success_message));
    }
}
