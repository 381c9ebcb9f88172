/*
 * Robolectric tests that drive the product screen the way the app opens it, against a local server
 * that one class-level setup starts and one teardown stops for every test here. Most tests go
 * through open, which starts the app with Shop.start (clearing the shared Basket), asks
 * ActivityLauncher to start the product screen, builds it from the intent recorded on the main
 * activity and waits until its content and add button show. The remaining helpers read tabs, pager
 * pages, size-picker buttons, the mini basket fragment and customisation fields. pickSize and
 * sizeButton read whatever dialog ShadowDialog saw last, so a picker must be opened and animated
 * first. The Basket and WishListManager singletons are shared state the tests assert on.
 */
package com.jd.jdsports.ui.productdetail;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.VideoView;
import android.content.Intent;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.core.model.payment.Basket;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.CustomisationActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.ProductZoomImageActivity;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.login.AccountTestSupport;
import com.jd.jdsports.ui.productListing.Shop;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizeButton;
import com.jd.jdsports.ui.productdetail.materialvideo.VideoActivity;
import com.jd.jdsports.util.image.SpinningImageView;
import com.shop.app.data.wishlist.WishListManager;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product screen as the app opens it, against the local server: tabs, gallery, prices,
 * colours, share, and adding a size to the basket with the mini basket that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, so every test in the class talks to the same server.
        LocalServer.stop();
    }

    /** The product screen for sku, opened as ActivityLauncher opens it, once its overview shows. */
    public static ProductDetailActivity open(String sku) throws Exception {
        MainActivity main = Shop.start();
        // The start request is recorded on the main activity's shadow; Shop.follow takes that
        // intent and builds the screen from it.
        ActivityLauncher.getInstance().startProductDetail(main, sku);
        return shown(Shop.follow(main, ProductDetailActivity.class));
    }

    /**
     * Waits through Shop.await (ten seconds at most) until both the content layout and the add
     * button are shown, then idles a little more so work posted right after the overview appears
     * has run before the caller asserts.
     */
    static ProductDetailActivity shown(final ProductDetailActivity detail) throws Exception {
        Shop.await("overview never showed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shop.shown(detail, R.id.content_layout) && Shop.shown(detail, R.id.fab);
            }
        });
        Screen.idleFor(300);
        return detail;
    }

    static String text(Activity activity, int id) {
        // Throws a ClassCastException if id is not a TextView, and a NullPointerException if the
        // activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Titles come back in tab order; String.valueOf turns a tab with null text into the string
     * "null" rather than failing.
     */
    static List<String> tabs(ProductDetailActivity detail) {
        TabLayout tabs = (TabLayout) detail.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The shown texts of the page the pager holds for tab. */
    static List<String> page(ProductDetailActivity detail, int tab) throws Exception {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        // Selecting the tab first, then idling, lets the pager create that page before its
        // fragment is asked for. This moves the pager as a side effect, which is why the test
        // later returns to page 0.
        pager.setCurrentItem(tab);
        Screen.idleFor(300);
        // Asks the adapter for the fragment at that position and collects the texts of its view
        // with Screen.texts.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        return Screen.texts(fragment.getView());
    }

    @Test
    public void detailShowsTabsPricesGalleryAndShares() throws Exception {
        final ProductDetailActivity detail = open("100001");
        assertEquals("Stride Runner 2 Trainers", text(detail, R.id.product_name));
        TextView was = (TextView) detail.findViewById(R.id.product_price);
        assertEquals("£109.99", was.getText().toString());
        assertTrue((was.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("£89.99", text(detail, R.id.product_sale_price));
        assertTrue(Shop.shown(detail, R.id.image_360_button));
        assertTrue(Shop.shown(detail, R.id.video_button));
        assertEquals("Free returns on this item", text(detail, R.id.promotional_text));
        assertEquals("1 other colour", text(detail, R.id.variations_text));

        // The Reviews tab appears only after reviews load, so the wait polls both the tab titles
        // and the texts of page 3, the position the full tab list below gives Reviews.
        Shop.await("reviews never came", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return tabs(detail).contains("Reviews") && page(detail, 3).contains("Brilliant");
            }
        });
        assertTrue(page(detail, 3).toString(), page(detail, 3).contains("10/1/2024"));
        assertEquals("[Overview, Description, Size guide, Reviews, Delivery, Returns]", tabs(detail).toString());
        assertTrue(page(detail, 1).toString(), page(detail, 1).contains("The Stride Runner 2 Trainers in black. Running trainers lightweight mesh."));
        // The size guide page must have real content, not the not-available message.
        assertFalse(page(detail, 2).contains(detail.getString(R.string.product_detail_not_available_text)));
        assertTrue(page(detail, 4).toString(), page(detail, 4).contains("Standard Delivery: £3.99, free over £50\n"
                + "Next Day Delivery: £5.99\nNominated Day: £6.99\nClick and Collect: free"));
        assertTrue(page(detail, 5).toString(), page(detail, 5).contains("Delivery\n"
                + "Standard delivery in 3 to 5 working days, free on orders over the free delivery amount.\nReturns\nReturn unworn items within 28 days."));
        // Returns the pager to the overview so the image gallery is on screen for the tap below.
        page(detail, 0);

        // A tap on the gallery opens the full-screen images.
        ViewPager gallery = (ViewPager) detail.findViewById(R.id.image_gallery_viewPager);
        ((ViewGroup) gallery.getChildAt(0)).getChildAt(0).performClick();
        // The full-screen images open as a dialog, found as the latest one ShadowDialog saw.
        Dialog images = ShadowDialog.getLatestDialog();
        assertTrue(images.isShowing());
        assertNotNull(images.findViewById(R.id.viewer));
        images.dismiss();

        // Share sends ACTION_SEND whose text embeds the product URL on the local server's address.
        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Have a look at this: http://127.0.0.1:18080/product/100001", share.getStringExtra(Intent.EXTRA_TEXT));

        // Another colour opens in place of this one, and lists this product as recently viewed.
        RecyclerView colours = (RecyclerView) detail.findViewById(R.id.variations_recycler_view);
        // Tapping the first colour finishes this screen and starts a new product screen for the
        // other colour; its recently viewed list then holds one entry, the product just left.
        colours.getChildAt(0).performClick();
        assertTrue(detail.isFinishing());
        ProductDetailActivity other = shown(Shop.follow(detail, ProductDetailActivity.class));
        assertEquals("£94.99", text(other, R.id.product_price));
        assertTrue(Shop.shown(other, R.id.recently_viewed_recycler));
        assertEquals(1, ((RecyclerView) other.findViewById(R.id.recently_viewed_recycler)).getAdapter().getItemCount());
    }

    /** Taps the size button labelled size in the picker that shows. */
    static void pickSize(String size) throws Exception {
        // Reads the most recent dialog, so the picker must already be showing; an unknown label
        // ends in the AssertionError from sizeButton.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        sizeButton(picker, size).performClick();
    }

    /**
     * Every child of the chip cloud is cast to SizeButton; the first whose label equals size
     * exactly is returned.
     */
    static SizeButton sizeButton(Dialog picker, String size) {
        ViewGroup chips = (ViewGroup) picker.findViewById(R.id.chip_cloud);
        for (int i = 0; i < chips.getChildCount(); i++) {
            SizeButton button = (SizeButton) chips.getChildAt(i);
            if (button.getText().toString().equals(size)) {
                return button;
            }
        }
        throw new AssertionError("no size " + size);
    }

    /**
     * Waits until a MiniBasketDialog is attached with a view and the add button shows again, then
     * idles a little longer so the sheet's contents are filled before they are read.
     */
    static MiniBasketDialog miniBasket(final ProductDetailActivity detail) throws Exception {
        Shop.await("mini basket never showed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet(detail) != null && sheet(detail).getView() != null && Shop.shown(detail, R.id.fab);
            }
        });
        Screen.idleFor(500);
        return sheet(detail);
    }

    static MiniBasketDialog sheet(ProductDetailActivity detail) {
        // instanceof is false for null entries in the fragment list, so those are skipped; null
        // comes back when no mini basket is attached.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof MiniBasketDialog) {
                return (MiniBasketDialog) f;
            }
        }
        return null;
    }

    @Test
    public void zoomGalleryOpensAtTheChosenImage() {
        // Builds the zoom screen directly with three URLs and imageNumber 2; the pager then opens
        // at index 2, the third image, so the extra is a zero-based position.
        String images = "http://127.0.0.1:18080/images/p/100001-";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductZoomImageActivity.class)
                .putExtra("urls", new String[]{images + "1.png", images + "2.png", images + "3.png"})
                .putExtra("imageNumber", 2);
        ProductZoomImageActivity zoom = Robolectric.buildActivity(ProductZoomImageActivity.class, intent).setup().get();
        assertEquals(2, ((ViewPager) zoom.findViewById(R.id.viewer)).getCurrentItem());
    }

    @Test
    public void walletBuyerWithASingleNameIsToldItFailed() throws Exception {
        ProductDetailActivity detail = open("100001");
        // An item is added and the mini basket shown first, so there is a basket to pay for when
        // the wallet result arrives.
        addSize(detail, "9");
        miniBasket(detail);
        // Android Pay answers with a buyer who gave one name.
        UserAddress address = new UserAddress("Zoe", "1 High Street", "", "West Yorkshire", "Leeds", "GB", "LS1 1AA", "07700900123");
        // Request code 1001 is passed as the wallet result, carrying a masked wallet whose buyer
        // address gives the single name Zoe.
        detail.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra(WalletConstants.EXTRA_MASKED_WALLET,
                new MaskedWallet("w1", new String[]{"Visa 1111"}, "zoe@example.com", address, address)));
        Shop.await("no failure shown", AccountTestSupport.snackbarShows(detail, R.string.google_wallet_unavailable));
        // After the failure the loading layout must not be left showing.
        assertFalse(Shop.shown(detail, R.id.content_loading_layout));
    }

    @Test
    public void sizeGoesToBasketAndMiniBasketShowsIt() throws Exception {
        ProductDetailActivity detail = open("100001");
        detail.findViewById(R.id.fab).performClick();
        // Drawing frames lets the picker's entry animation finish before the latest dialog is
        // read.
        Shop.animate(detail);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Size 8 is out of stock and cannot be picked.
        assertFalse(sizeButton(picker, "8").hasOnClickListeners());
        pickSize("9");

        MiniBasketDialog sheet = miniBasket(detail);
        List<String> lines = Screen.texts(sheet.getView());
        assertTrue(lines.toString(), lines.contains("Stride Runner 2 Trainers"));
        assertTrue(lines.toString(), lines.contains("Basket total: £89.99"));
        // Exactly one item, which depends on Shop.start having cleared the basket inside open.
        assertEquals(1, Basket.getInstance().getCount());
        // Android Pay is not ready here, so only the checkout button is offered.
        assertFalse(sheet.getView().findViewById(R.id.mini_basket_dynamic_wallet_button_fragment).isShown());
        sheet.getView().findViewById(R.id.mini_basket_checkout_button).performClick();
        // Only the class name of the started component is compared.
        assertEquals(CheckoutActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the size picker from the add button and taps size. */
    static void addSize(ProductDetailActivity detail, String size) throws Exception {
        // Opens the size picker through the add button, lets it animate in, then taps the size.
        detail.findViewById(R.id.fab).performClick();
        Shop.animate(detail);
        pickSize(size);
    }

    @Test
    public void theLastOneLeftCanBeAddedOnlyOnce() throws Exception {
        // Product 100031 is the one with a single item left in stock.
        final ProductDetailActivity detail = open("100031");
        addSize(detail, "ONE SIZE");
        // The sheet is dismissed and animated away so the second add starts from a plain screen.
        miniBasket(detail).dismiss();
        Shop.animate(detail);
        assertEquals(1, Basket.getInstance().getCount());
        // The basket badge in the toolbar counts it.
        List<String> toolbar = Screen.texts(detail.findViewById(R.id.product_details_toolbar));
        assertTrue(toolbar.toString(), toolbar.contains("1"));

        // A second one is more than the stock: the server says 409 and the screen says out of stock.
        addSize(detail, "ONE SIZE");
        // The snackbar text view comes from the design support library, so its id is that
        // library's, not the app's.
        Shop.await("no out of stock message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View text = detail.findViewById(android.support.design.R.id.snackbar_text);
                return text != null && ((TextView) text).getText().toString().equals(detail.getString(R.string.dialog_out_of_stock_message));
            }
        });
        // The sheet was dismissed earlier, so null means no mini basket came back after the
        // refused add.
        assertNull(sheet(detail));
    }

    /**
     * Searches focusable views in forward order and returns the first EditText whose hint equals
     * hint exactly; no match ends in an AssertionError.
     */
    public static EditText field(ViewGroup rows, String hint) {
        for (View view : rows.getFocusables(View.FOCUS_FORWARD)) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /**
     * Taps confirm, reads the message of the latest alert, then dismisses it so the next call
     * reads a fresh alert rather than this one.
     */
    static String confirmError(CustomisationActivity form) {
        form.findViewById(R.id.confirm_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    @Test
    public void customisedShirtGoesToTheBasketWithItsName() throws Exception {
        ProductDetailActivity detail = open("100021");
        addSize(detail, "M");
        // A customisable product opens the customisation form after a size is picked, instead of
        // going straight to the basket.
        CustomisationActivity form = Shop.follow(detail, CustomisationActivity.class);
        assertEquals("Aero Home Shirt", text(form, R.id.name));
        assertEquals("Size: M", text(form, R.id.size));
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.customisation_layout);

        // The name is required, and takes only the allowed characters.
        assertEquals("Personalisation cannot be empty", confirmError(form));
        field(rows, "Name").setText("smith");
        field(rows, "Number").setText("10");
        // Lower case is rejected, and the message names the first bad character, s.
        assertEquals("Invalid character: s", confirmError(form));
        field(rows, "Name").setText("SMITH");
        // Taking a letter off still leaves a name, so name and number still cost 12.00.
        TextView namePrice = (TextView) form.findViewById(R.id.balance_layout).findViewWithTag("nameNumber");
        // delete(4, 5) removes the fifth character: SMITH becomes SMIT, and the price stays at
        // 12.00.
        field(rows, "Name").getText().delete(4, 5);
        assertEquals("£12.00", namePrice.getText().toString());
        // Puts the full name back before the badge is chosen.
        field(rows, "Name").setText("SMITH");
        // The badge list starts with no badge, which costs nothing; a chosen badge costs 4.00.
        Spinner badges = (Spinner) rows.findViewById(R.id.spinner);
        TextView badgePrice = (TextView) form.findViewById(R.id.balance_layout).findViewWithTag("badge");
        assertEquals("", badges.getSelectedItem());
        assertEquals("£0.00", badgePrice.getText().toString());
        // Selects the third entry of the badge list; animating lets the selection callback run and
        // update the price.
        badges.setSelection(2);
        Shop.animate(form);
        assertEquals("£4.00", badgePrice.getText().toString());
        form.findViewById(R.id.confirm_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Hands the form's result back to the product screen as an activity result, matched by the
        // intent the form was started with.
        shadowOf(detail).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        List<String> lines = Screen.texts(miniBasket(detail).getView());
        // 65.00 for the shirt, 12.00 for name and number, 4.00 for the badge.
        assertTrue(lines.toString(), lines.contains("Basket total: £81.00"));
        // The basket's products carry the entered name and the chosen badge in their string form.
        assertTrue(Basket.getInstance().getCartProducts().toString().contains("SMITH"));
        assertTrue(Basket.getInstance().getCartProducts().toString().contains("Cup"));
    }

    @Test
    public void sizeIsSavedToTheWishListOnTheDevice() throws Exception {
        ProductDetailActivity detail = open("100002");
        shadowOf(detail).clickMenuItem(R.id.action_wishlist);
        Shop.animate(detail);
        Dialog picker = ShadowDialog.getLatestDialog();
        // When no one is signed in, the list spinner is set to the on-device wish list.
        assertEquals(detail.getString(R.string.wish_list_on_device_name),
                ((Spinner) picker.findViewById(R.id.size_picker_wishlist_spinner)).getSelectedItem());
        pickSize("9");
        Shop.animate(detail);
        // The saved wish list is checked by product sku.
        assertTrue(WishListManager.getInstance().hasSku("100002"));

        // The same size again is not saved twice.
        shadowOf(detail).clickMenuItem(R.id.action_wishlist);
        Shop.animate(detail);
        pickSize("9");
        // Saving the same size again is refused with the existing-item toast.
        assertEquals(detail.getString(R.string.product_detail_wish_list_existing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinSetAndVideoOpenFromTheOverview() throws Exception {
        ProductDetailActivity detail = open("100001");
        detail.findViewById(R.id.image_360_button).performClick();
        // The 360 button starts an intent carrying the product sku as the SKU extra, which is
        // built into the spin screen here by hand.
        Intent spinIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals("100001", spinIntent.getStringExtra("SKU"));
        ActivityController<Product360ImageActivity> spin = Robolectric.buildActivity(Product360ImageActivity.class, spinIntent).setup();
        final Product360ImageActivity spinner = spin.get();
        Shop.await("spin set never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress view hides once the spin set has loaded; the view then holds twelve
                // frames.
                return !Shop.shown(spinner, R.id.spinning_image_progress);
            }
        });
        assertEquals(12, ((SpinningImageView) spinner.findViewById(R.id.image)).getNumberOfFrames());
        // Takes the spin screen through its lifecycle to the end before the video part starts.
        spin.pause().stop().destroy();

        detail.findViewById(R.id.video_button).performClick();
        VideoActivity video = Shop.follow(detail, VideoActivity.class);
        VideoView player = (VideoView) video.findViewById(R.id.video_view);
        assertEquals("http://127.0.0.1:18080/media/100001.mp4", shadowOf(player).getVideoURIString());
        // No cast device: the video plays here once prepared, and shows its length.
        assertFalse(Shop.shown(video, R.id.video_player_casting_overlay));
        // Registers a 75000 ms duration with no preparation delay for the data source "local", so
        // prepare completes at once with that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("local"), new ShadowMediaPlayer.MediaInfo(75000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource("local");
        media.prepare();
        // Passes the prepared player to the VideoView's listener as the framework would; 75000 ms
        // is 75 seconds, shown as 1:15.
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        assertEquals("1:15", text(video, R.id.video_duration_label));
        assertTrue(player.isPlaying());
        assertTrue(Shop.shown(video, R.id.control_layout));
    }

    @Test
    public void signedInCustomerSavesToTheirListOnTheServer() throws Exception {
        // This test does not use Shop.start, so it clears the basket itself.
        Basket.getInstance().clear();
        ActivityController<MainActivity> main = AccountTestSupport.startMain();
        AccountTestSupport.signIn(main, AccountTestSupport.EMAIL);
        String customer = CustomerApplication.getInstance().getCustomerUrl();
        // Creates a private list named Birthday on the server for the signed-in customer and keeps
        // its ID.
        String list = AccountTestSupport.http("POST", customer + "/wishlists", "{\"label\":\"Birthday\",\"public\":false}").getString("ID");

        ActivityLauncher.getInstance().startProductDetail(main.get(), "100002");
        // The same open-and-wait steps as open, but from the signed-in main activity.
        final ProductDetailActivity detail = shown(Shop.follow(main.get(), ProductDetailActivity.class));
        shadowOf(detail).clickMenuItem(R.id.action_wishlist);
        Shop.animate(detail);
        final Spinner lists = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.size_picker_wishlist_spinner);
        Shop.await("the customer's lists never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The customer's lists load after the picker opens; two entries are expected, with
                // Birthday second.
                return lists.getAdapter() != null && lists.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Birthday", lists.getAdapter().getItem(1));
        lists.setSelection(1);
        pickSize("9");
        // The picker closing is the sign that the save finished, so the server is read only after
        // it.
        Shop.await("the picker stayed open", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        JSONObject saved = AccountTestSupport.http("GET", customer + "/wishlists/" + list, null);
        // The server copy of the list must now hold the saved product.
        assertTrue(saved.toString(), saved.getJSONArray("products").toString().contains("100002.04"));
        // The list's rows are drawn from the update's reply.
        final String id = list;
        Shop.await("the list's product never came", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes only once the list's first item has a name, filled in from the update's
                // reply.
                List<com.shop.app.data.wishlist.WishListItem> items = WishListManager.getInstance().getWishList(id).getItems();
                return items != null && !items.isEmpty() && "Stride Runner 2 Trainers".equals(items.get(0).getName());
            }
        });
    }
}
