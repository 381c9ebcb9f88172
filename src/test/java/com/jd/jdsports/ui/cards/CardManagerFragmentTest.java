/*
 * A Robolectric test of the stored payment cards screen against a local HTTP server. It signs in,
 * opens the card manager and checks that the one stored card is listed. It then stops the server
 * so that a delete fails, and expects a failure snackbar with no loading indicator left behind.
 * Finally it restarts the server, deletes the card for real, and checks both the empty-list view
 * and the server's own card list.
 */
package com.jd.jdsports.ui.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jd.jdsports.MainActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.ui.cards.view.CardManagerFragment;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardManagerFragmentTest {

    /**
     * The server is started once for the whole class; the failure step below stops it and then
     * starts it again on the same port.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void listsStoredCardsAndDeletesOne() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        final MainActivity activity = controller.get();
        click(signIn(controller, EMAIL).getView(), R.id.payment_card_edit);
        // The fragment and its view are checked before the text search, so the lookup never runs
        // on a fragment that has no view yet.
        waitFor("the card list", new Callable<Boolean>() {
            public Boolean call() {
                return content(activity) instanceof CardManagerFragment && content(activity).getView() != null
                        && findByText(content(activity).getView(), "************1111") != null;
            }
        });
        final View cards = content(activity).getView();
        RecyclerView list = (RecyclerView) cards.findViewById(R.id.payment_cards_recycler);
        // Exactly one stored card, shown with its masked number, brand and expiry.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(findByText(cards, "VISA") != null && findByText(cards, "12/30") != null);

        // With the shop out of reach, the delete reports its failure and stops loading.
        LocalServer.stop();
        // The finally block restarts the server even if the wait or the assertion fails, so the
        // later delete and the class teardown still find it running.
        try {
            list.getChildAt(0).findViewById(R.id.stored_card_delete_button).performClick();
            waitFor("the failure message", snackbarShows(activity, R.string.payment_could_not_retrieve_cards));
            assertFalse(activity.isLoadingVisible());
        } finally {
            LocalServer.start(18080);
        }

        // This is the same row's delete button, pressed again now that the server answers.
        list.getChildAt(0).findViewById(R.id.stored_card_delete_button).performClick();
        waitFor("the empty list", new Callable<Boolean>() {
            public Boolean call() {
                return cards.findViewById(R.id.card_manager_no_cards).getVisibility() == View.VISIBLE;
            }
        });
        // The server's record is checked as well as the screen, so the delete must have reached
        // the server and not just emptied the list.
        assertEquals(0, http("GET", BASE + "customers/1/paymentcards", null).getJSONArray("cards").length());
    }
}
