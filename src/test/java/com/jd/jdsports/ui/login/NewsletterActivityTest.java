/*
 * A single Robolectric test of the newsletter sign-up screen, run against the local server. The
 * Newsletter menu item in MainActivity yields an Intent, which Robolectric uses to build and set
 * up NewsletterActivity. The test then types into its views, clicks Done, and watches
 * Robolectric's latest toast and whether the activity is finishing. A refused email leaves the
 * screen open with the failure toast, and an accepted one finishes it with the success toast.
 */
package com.jd.jdsports.ui.login;

import android.content.Intent;
import android.view.View;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.ui.NewsletterActivity;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.jd.jdsports.ui.login.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NewsletterActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void signsUpAnEmailAndReportsAnInvalidOne() throws Exception {
        // openMenuItem returns the Intent that the menu item started, so the activity is built
        // from that Intent instead of being launched.
        Intent intent = openMenuItem(startMain(), "Newsletter");
        final NewsletterActivity activity = Robolectric.buildActivity(NewsletterActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        // The server refuses an invalid email, and the screen stays for another try.
        type(root, R.id.newsletter_email_input, "news@example");
        click(root, R.id.newsletter_done_button);
        // No toast exists until the first response, so the wait ends on the first non-null toast
        // text, and that text is asserted afterwards.
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.newsletter_fail_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second attempt reuses the same activity and field; once the activity is finishing,
        // the loader must also be GONE.
        type(root, R.id.newsletter_email_input, "news@example.com");
        click(root, R.id.newsletter_done_button);
        waitFor("the sign-up", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.newsletter_success_text), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.newsletter_loader).getVisibility());
    }
}
