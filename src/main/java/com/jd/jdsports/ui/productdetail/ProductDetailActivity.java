/*
 * Shows one product in a six-tab pager and lets the user add a chosen size to the basket or a wish
 * list. onCreate reads the sku, and an optional web URL, from the intent and builds the views,
 * then asks SearchManager2 for the product once the pager has laid out. The answer arrives in
 * onProductsError, which stores product, fills the tabs, builds sizeNames and starts the reviews
 * request, whose answer arrives in onProducts. Basket adds, wish-list adds and wallet steps each
 * start a request whose result comes back through one of the many callback methods, and most of
 * those callbacks are empty. The callbacks read product, sizeNames, sku and the two size dialogs,
 * so these must be set before the requests that lead to them.
 */
package com.jd.jdsports.ui.productdetail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.LoadCallback;
import com.d.a.callback.ProductsCallback;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.shop.app.model.content.SearchManager2;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.jd.jdsports.CartPersistence;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.CustomisationActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.checkout.OrderDetailsFragment;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder;
import com.jd.jdsports.util.BadgeView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends AppCompatActivity implements ActionCallback, ItemCallback,
    ProductsCallback, LoadCallback, ProductOverviewFragment.TabListener {

  private final String logTag = ProductDetailActivity.class.getSimpleName();

  /**
   * Number of leading tabs (overview, description, size guide) that keep their place. It is also
   * the index of the reviews tab, which resetTabs removes.
   */
  private final int fixedTabCount = 3;
  private Context context;
  private Toolbar toolbar;
  private TabLayout tabLayout;
  private FloatingActionButton fab;
  private ViewPager viewPager;
  /**
   * One name per entry of the product's sorted options, in the same order, so a dialog index maps
   * back to an option through skuForSize. loadSizes fills it once the product has loaded, and
   * while it is null the wishlist menu item does nothing.
   */
  private String[] sizeNames;
  private boolean[] inStock;
  /**
   * Holds the sku from the intent at first. After a size is picked it holds that variant's SKU,
   * which the customisation result later adds to the basket.
   */
  private String sku;
  /**
   * Non-null only when the intent carried a webUrl extra; app indexing runs only then, and
   * apiClient exists only in that case.
   */
  private String webUrl;
  private AppBarLayout appBarLayout;
  private RelativeLayout loadingLayout;
  private boolean isTablet = false;
  /**
   * Captured in onCreateOptionsMenu. setBasketBadge replaces its action view, and the fab's reveal
   * animation aims at that view.
   */
  private MenuItem basketItem;
  private SizePickerDialog basketSizeDialog;
  private SizePickerDialog wishlistSizeDialog;
  private ProductDetails product;
  private BottomSheetDialogFragment bottomSheet;
  private GoogleApiClient apiClient;
  private String productName;
  /**
   * Filled from the product's long description and used as the indexed item's description.
   */
  private String productUrl;
  private Uri webUri;

  private ProductOverviewFragment overviewFragment;
  private ProductDescriptionFragment descriptionFragment;
  private ReviewsFragment reviewsFragment;
  private DeliveryTabFragment deliveryFragment;
  private ReturnsTabFragment returnsFragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_detail);
    context = this;

    // Wish lists are requested up front so that hasSku in the menu and the list options in the
    // wishlist dialog have data.
    WishListManager.getInstance().getItemsFor(this, null);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      sku = bundle.getString("sku");

      if (bundle.get("webUrl") != null) {
        webUrl = bundle.getString("webUrl");
      }
    }

    if (DeviceUtil.isTablet(this)) {
      isTablet = true;
      // Tablets are fixed to landscape. setupViews also pins the toolbar for them, so it must run
      // after isTablet is set.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    setupViews();

    // Without extras no product is requested, and sku stays null. The request goes out once the
    // pager has made the tab fragments whose views show the answer.
    if (bundle != null) {
      viewPager.post(new Runnable() {
        @Override public void run() {
          loadProductDetail();
        }
      });
    }

    if (webUrl != null) {
      // Built only when a web URL came in; onStart, onStop and onProductsError check the same
      // condition before using it.
      apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A product sent to this screen while it is on top opens as a new screen in its place.
    Intent detailIntent = new Intent(this, ProductDetailActivity.class);
    detailIntent.putExtras(intent);
    startActivity(detailIntent);
    finish();
  }

  @Override public void onStart() {
    super.onStart();
    if (webUrl != null) {
      apiClient.connect();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilding the menu refreshes the basket badge count and the wishlist icon after changes
    // made on other screens.
    supportInvalidateOptionsMenu();
  }

  @Override public void onStop() {
    super.onStop();
    if (product != null) {
      // Sends variant impressions for the loaded product each time the screen stops. Before any
      // product has loaded, nothing is sent.
      AnalyticsTracker.getInstance().sendVariantImpressions(product.getSku());
    }
    if (webUrl != null) {
      // Ends the view action that onProductsError started, using the same name, description and
      // URI fields, then disconnects the client.
      AppIndex.AppIndexApi.end(apiClient, buildIndexAction());
      apiClient.disconnect();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.product_detail, menu);
    MenuItem wishItem = menu.findItem(R.id.action_wishlist);
    
    // The wishlist icon shows the added state when the current sku is already in a wish list.
    // After a size is picked, sku is that variant's SKU.
    if(WishListManager.getInstance().hasSku(sku)) {
      wishItem.setIcon(R.drawable.ic_wishlist_added);
    }

    basketItem = menu.findItem(R.id.action_basket);
    // Must come after basketItem is assigned, because setBasketBadge sets the action view on it.
    setBasketBadge(this, Basket.getInstance().getCount());
    return true;
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.action_share:
        if (product != null) {
          startActivity(createShareIntent());
        }
        return true;
      case R.id.action_wishlist:
        // The wishlist picker needs the size list, so before the product loads this item is
        // consumed with no effect.
        if (sizeNames != null) {
          showWishlistSizes(item);
        }
        return true;
      case R.id.action_basket:
        ActivityLauncher.getInstance().startCheckout(this);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    super.onActivityResult(requestCode, resultCode, intent);
    // The error code stays -1 when no intent came back; the wallet error handler receives it
    // either way.
    int errorCode = -1;
    if (intent != null) {
      errorCode = intent.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
    }

    switch (requestCode) {
      // Request 678 is the customisation screen started by openCustomisation. OK parses the
      // returned customisations, and a parse failure leaves json null so the item is added without
      // them. Cancel also adds the item without customisations, and any other result adds nothing.
      // Both paths use the sku field set when the size was picked.
      case 678:
        if (resultCode == RESULT_OK) {
          String customisations = intent.getStringExtra("customisations");
          JSONArray json = null;
          try {
            json = new JSONArray(customisations);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          addToBasket(sku, json);
        } else if (resultCode == RESULT_CANCELED) {
          addToBasket(sku, null);
        }
        break;
      // A full wallet result is passed to the OrderDetailsFragment found in
      // checkout_content_frame. Cancel is ignored, and any other result goes to the wallet error
      // handler.
      case 1004:
        switch (resultCode) {
          case RESULT_OK:
            if (intent != null) {
              if (intent.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {

                FullWallet fullWallet =
                    intent.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                OrderDetailsFragment odf = (OrderDetailsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.checkout_content_frame);

                odf.onFullWalletLoaded(fullWallet);
              }
            }
            break;
          case RESULT_CANCELED:
            break;
          default:
            WalletUtils.handleWalletError(errorCode, this);
            break;
        }
        break;
      case 1:
        // Request code 1 goes straight to the wallet error handler whatever the result code.
        WalletUtils.handleWalletError(errorCode, this);
        break;
      // A masked wallet result starts express checkout. It shows the loading overlay, hides the
      // fab, stores the transaction id, records the checkout type and closes the mini basket
      // sheet. onUpdatedItem and onReported later hide the overlay again.
      case 1001:
        switch (resultCode) {
          case RESULT_OK:
            if (intent != null) {

              MaskedWallet maskedWallet =
                  intent.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
              WalletUtils.handleMaskedWallet(this, this, maskedWallet);
              loadingLayout.setVisibility(View.VISIBLE);
              fab.setVisibility(View.GONE);
              Basket.getInstance().setWalletTransactionId(maskedWallet.getGoogleTransactionId());
              AnalyticsTracker.getInstance().trackCheckoutType(
                  AnalyticsTracker.CheckoutType.ANDROID_PAY);
              bottomSheet.dismiss();
            }
            break;
          case RESULT_CANCELED:
            break;
          default:
            WalletUtils.handleWalletError(errorCode, this);
            break;
        }

        break;
    }
  }

  private void loadProductDetail() {
    SearchManager2.getInstance().loadProduct(this, sku);
    // The matching endTiming call is in onProductsError, which handles the result.
    TimingTracker.getInstance().startTiming("Products", "get_product_detail", System.currentTimeMillis());
  }

  private void setupViews() {

    toolbar = (Toolbar) findViewById(R.id.product_details_toolbar);
    toolbar.setLogo(R.drawable.ic_action_launcher);
    // An empty title with setDisplayShowTitleEnabled(false) below leaves the toolbar showing only
    // the logo and the up button.
    toolbar.setTitle("");
    setSupportActionBar(toolbar);

    if (isTablet) {
      // Clearing the scroll flags pins the toolbar so it does not scroll away on tablets;
      // onDestroy sets the flag back.
      setScrollEnabled(false);
    }

    ActionBar ab = getSupportActionBar();
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(false);
    ab.setDisplayShowCustomEnabled(true);
    // The toolbar's first child gets a click listener that goes through openBasket to the home
    // screen.
    toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openBasket();
      }
    });


    viewPager = (ViewPager) findViewById(R.id.viewpager);
    setupViewPager(viewPager);

    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    // The tab titles come from the adapter's getPageTitle, in the order setupViewPager added the
    // fragments.
    tabLayout.setupWithViewPager(viewPager);

    fab = (FloatingActionButton) findViewById(R.id.fab);
    appBarLayout = (AppBarLayout) findViewById(R.id.product_details_appbar_layout);
    loadingLayout = (RelativeLayout) findViewById(R.id.content_loading_layout);
  }

  private void setupViewPager(ViewPager viewPager) {

    FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());

    overviewFragment = ProductOverviewFragment.newInstance(sku);
    adapter.addFragment(overviewFragment, getResources().getString(R.string.product_detail_overview_header_text));

    descriptionFragment = new ProductDescriptionFragment();
    adapter.addFragment(descriptionFragment, getResources().getString(R.string.product_detail_description_tab_text));

    adapter.addFragment(new SizeGuideFragment(), getResources().getString(R.string.product_size_guide_button_text));

    reviewsFragment = new ReviewsFragment();
    adapter.addFragment(reviewsFragment, getResources().getString(R.string.product_detail_reviews_header_text));

    deliveryFragment = new DeliveryTabFragment();
    adapter.addFragment(deliveryFragment, getResources().getString(R.string.product_detail_delivery_header_text));

    returnsFragment = new ReturnsTabFragment();
    adapter.addFragment(returnsFragment, getResources().getString(R.string.product_detail_returns_header_text));

    viewPager.setAdapter(adapter);
    // The offscreen limit equals the tab count, so every tab fragment is created and kept alive.
    // That is why the load callbacks can call all of them directly.
    viewPager.setOffscreenPageLimit(adapter.getCount());
  }

  private void openBasket() {
    // Opens the home screen through ActivityLauncher.
    ActivityLauncher.getInstance().startHome(this);
  }

  private void loadSizes() {

    JSONArray options = product.getSortedOptions();
    // Both branches give the options length, so sizeNames and inStock have one slot per option.
    // Three options give arrays of length 3, and zero options give empty arrays, which the size
    // pickers report as out of stock.
    int s = (options.length() != 1) ? options.length() : 1;
    sizeNames = new String[s];
    inStock = new boolean[options.length()];
    if (options.length() == 1) {
      String option = null;
      try {
        JSONObject jsonObject = options.getJSONObject(0);
        option = jsonObject.getString("name");
        sizeNames[0] = option;
        // A variant counts as in stock only when its product's stockStatus is exactly "IN STOCK".
        // When an entry fails to parse, its name slot stays null and its flag false, and the loop
        // goes on with the next entry.
        if (jsonObject.getJSONObject("product").getString("stockStatus").equals("IN STOCK")) {
          inStock[0] = true;
        } else {
          inStock[0] = false;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      for (int i = 0; i < options.length(); i++) {
        String option = null;
        try {
          JSONObject jsonObject = options.getJSONObject(i);
          option = jsonObject.getString("name");
          sizeNames[i] = option;
          if (jsonObject.getJSONObject("product").getString("stockStatus").equals("IN STOCK")) {
            inStock[i] = true;
          } else {
            inStock[i] = false;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }
    }
    setupSizeSelector();
  }

  private void setupSizeSelector() {

    // The listener is set only after sizes exist, so the fab does nothing before the product
    // loads; onProductsError also makes it visible then.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        int x = 0, y = 0;
        // Below API 11 getX and getY are not used, so the dialog's centre stays at 0,0. Otherwise
        // the centre is the fab's horizontal middle at its top edge.
        if (Build.VERSION.SDK_INT >= 11) {
          x = (int) fab.getX();
          x = x + fab.getWidth() / 2;
          y = (int) fab.getY();
        }

        // The reveal target is the middle of the basket action view's top edge on screen. For a
        // view at x 1000 that is 96 wide the target x is 1048.
        View view = basketItem.getActionView();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int finalX = location[0];
        finalX = finalX + view.getWidth() / 2;
        int finalY = location[1];

        // An empty size list means the product has no options, so an out-of-stock message is shown
        // instead of the picker.
        if (sizeNames.length == 0) {
          showMessageRes(R.string.dialog_loading_error_title,
              R.string.dialog_out_of_stock_message);
        } else {

          basketSizeDialog = new SizePickerDialogBuilder().setContext(context)
              .setMode(0)
              .setCenterX(x)
              .setCenterY(y)
              .setRevealX(finalX)
              .setRevealY(finalY)
              .setTitleSuffix(product.getPrice())
              .setProductTitle(product.getName())
              .setTitleExtra(product.getCurrency())
              .setSizeLabels(sizeNames)
              .setEnabledFlags(product.getOptionInStock())
              .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                @Override public void onSizeSelected(int size, String sizeName) {
                  // The picked label is mapped back to its variant SKU and stored in the sku field
                  // before customisation starts. The customisation result handler adds that
                  // field's value to the basket.
                  sku = skuForSize(sizeNames[size]);
                  openCustomisation(sku, sizeNames[size]);
                }
              })
              .build();

          basketSizeDialog.show();
        }
      }
    });
  }

  private void openCustomisation(String sku, String size) {
    // Products with customisation sets go through CustomisationActivity, with the sku, the size
    // label and the gallery's primary image. Its result comes back to request 678 in
    // onActivityResult. Products without them are added to the basket at once.
    if(product.getCustomisationSets() != null) {
      Intent i = new Intent(this, CustomisationActivity.class);

      Bundle bundle = new Bundle();
      bundle.putString("sku", sku);
      bundle.putString("size", size);
      bundle.putString("image", overviewFragment.getGalleryData().getPrimaryUrl());
      i.putExtras(bundle);

      startActivityForResult(i, 678);
    } else {
      addToBasket(sku, null);
    }
  }

  private void showBottomSheet() {
    // The mini basket sheet is kept in a field so the masked wallet result can dismiss it.
    bottomSheet = new MiniBasketDialog();
    bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
  }

  public void setBasketBadge(Context context, int count) {

    // Each call builds a new button and badge and puts them in place of the basket item's action
    // view. The badge is shown only when count is above 0, and tapping it asks MainActivity to
    // open the basket.
    ImageButton iCon = new ImageButton(context);
    if(count > 0) {
      iCon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_basket_added));
    } else {
      iCon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_basket_empty));
    }

    iCon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        MainActivity.getInstance().openBasket();
      }
    });

    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setLayoutParams(params);
    linearLayout.addView(iCon);
    BadgeView badge = new BadgeView(context, iCon);
    badge.setText(String.valueOf(count));

    if(count > 0) {
      iCon.setBackgroundColor(Color.TRANSPARENT);
      badge.show();
    } else {
      iCon.setBackgroundColor(Color.TRANSPARENT);
    }

    MenuItemCompat.setActionView(basketItem,linearLayout);
  }

  private void addToBasket(String sku, JSONArray customisations) {
    // basketSizeDialog must already exist; it is built when the fab is tapped. One of the basket
    // callbacks (onDeleted, onFetched or onLiked) ends the timing started here and clears the
    // loading state.
    basketSizeDialog.setLoading(true);
    // The quantity is always 1, and this activity is passed in to receive the result callback.
    Basket.getInstance().addToCart(sku, 1, customisations, this);
    TimingTracker.getInstance().startTiming("Basket", "add_product_basket", System.currentTimeMillis());
  }

  private String skuForSize(String size) {
    // Scans the sorted options and returns the nested product SKU of the first one whose name
    // equals size, ignoring case. It returns null when nothing matches, and an entry that fails to
    // parse is logged and skipped.
    JSONArray options = product.getSortedOptions();
    for (int i = 0; i < options.length(); i++) {
      String option = null;
      try {
        JSONObject jsonObject = options.getJSONObject(i);
        option = jsonObject.getString("name");
        if (option.equalsIgnoreCase(size)) {

          return jsonObject.getJSONObject("product").getString("SKU");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private void showWishlistSizes(final MenuItem item) {

    // The dialog opens and reveals from the middle of the wishlist menu view's top edge. This view
    // exists only after the menu has been built.
    View view = findViewById(R.id.action_wishlist);
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int finalX = location[0];
    finalX = finalX + view.getWidth() / 2;
    int finalY = location[1];

    if (sizeNames.length == 0) {
      showMessageRes(R.string.dialog_loading_error_title,
          R.string.dialog_out_of_stock_message);
    } else {
      // Mode 1 is used here and mode 0 for the basket picker. This dialog lists the loaded wish
      // lists as options, and its listener gets the chosen list id instead of a size name.
      wishlistSizeDialog = new SizePickerDialogBuilder().setContext(getWindow().getContext())
          .setMode(1)
          .setBitmap(null)
          .setCenterX(finalX)
          .setCenterY(finalY)
          .setRevealX(finalX)
          .setRevealY(finalY)
          .setTitleSuffix(product.getPrice())
          .setProductTitle(product.getName())
          .setTitleExtra(product.getCurrency())
          .setSizeLabels(sizeNames)
          .setSizeOptions(WishListManager.getInstance().getWishLists())
          .setListener(new SizePickerDialog.OnSizeSelectedListener() {
            @Override public void onSizeSelected(int size, String listId) {
              // The menu icon switches to added as soon as a choice is made, before the add has
              // finished.
              item.setIcon(R.drawable.ic_wishlist_added);
              addToWishlist(size, listId);
            }
          })
          .build();

      wishlistSizeDialog.show();
    }
  }

  private Intent createShareIntent() {

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    // The shared text is the sharing string, a space, then the product URL; the menu handler calls
    // this only once product is set.
    shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.product_detail_sharing) + " " + product.getUrl());
    return shareIntent;
  }

  private void addToWishlist(int size, String listId) {
    if (product != null) {
      // productSku is null when no option name matches the label.
      String productSku = skuForSize(sizeNames[size]);

      // With a list id, the item goes to that server-side list, and the dialog stays loading until
      // onWishListUpdated. Without one, it is stored through addItem, unless containsItem already finds
      // it.
      if (listId != null) {

        WishListManager.getInstance()
            .addProduct(this, listId, productSku, CustomerApplication.getInstance().getCustomerUrl());
        wishlistSizeDialog.setLoading(true);
      } else {
        wishlistSizeDialog.dismissDialog(true);
        WishListItem item =
            new WishListItem(productSku, product.getName(), sizeNames[size], product.getCurrency(),
                product.getPrice(), product.getResizedMainImage());
        if (WishListManager.getInstance().containsItem(item)) {
          // A matching item already stored only shows a short toast, so the same item is not added
          // twice.
          Toast.makeText(this, getResources().getText(R.string.product_detail_wish_list_existing), Toast.LENGTH_SHORT).show();
        } else {
          WishListManager.getInstance().addItem(this, item);
        }
      }
    }

  }

  @Override public void onPause() {
    super.onPause();
    // Passing 0 for both animations turns off the transition animation when leaving this screen.
    overridePendingTransition(0, 0);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (isTablet) {
      // Restores the toolbar scroll flag that setupViews cleared on tablets.
      setScrollEnabled(true);
    }
  }

  @Override public void onBackPressed() {
    // Back first returns to the overview tab from any other tab, and only from the overview does
    // it leave the screen.
    if(viewPager.getCurrentItem() > 0) {
      viewPager.setCurrentItem(0);
    } else {
      super.onBackPressed();
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Rebuilding the menu after a configuration change brings back the badge action view and the
    // wishlist icon state.
    supportInvalidateOptionsMenu();
  }

  public void showMessageRes(int messageRes, int message){

    // Nothing is shown while the activity is finishing. Otherwise a snackbar shows the message
    // resource in the coordinator layout until its dismiss action is pressed.
    if(!isFinishing()) {
      final Snackbar snackbar = Snackbar.make(
          (CoordinatorLayout) findViewById(R.id.product_details_coordinator),
          message, Snackbar.LENGTH_INDEFINITE);

      snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
        @Override public void onClick(View v) {
          snackbar.dismiss();
          if (Build.VERSION.SDK_INT >= 11) {
            // Dismissing also moves the fab back to translation 0, on API 11 and up.
            fab.setTranslationY(0);
          }
        }
      });

      snackbar.show();
      snackbar.setActionTextColor(Color.WHITE);
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_background_standard));
    }
  }

  public void showMessage(String message, String description){

    if(!isFinishing()) {
      // Same as showMessageRes, but it shows the description string.
      final Snackbar snackbar = Snackbar.make(
          (CoordinatorLayout) findViewById(R.id.product_details_coordinator),
          description, Snackbar.LENGTH_INDEFINITE);

      snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
        @Override public void onClick(View v) {
          snackbar.dismiss();
          if (Build.VERSION.SDK_INT >= 11) {
            fab.setTranslationY(0);
          }
        }
      });

      snackbar.show();
      snackbar.setActionTextColor(Color.WHITE);
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_background_standard));
    }
  }

  private void onAddSuccess() {
    // After an add the app bar expands, the picker closes, the phone vibrates for 500 ms, and the
    // menu rebuilds to show the new basket count. The mini basket sheet opens last. Analytics then
    // records a quantity of 1 for the loaded product.
    appBarLayout.setExpanded(true, true);
    basketSizeDialog.dismissDialog(true);
    vibrate2(500);
    supportInvalidateOptionsMenu();
    showBottomSheet();

    AnalyticsTracker.getInstance().trackBasketChange(
        product.getSku(),
        product.getName(),
        product.getBrandName(),
        "1",
        product.getPrice(),
        product.getCategoryPath(),
        product.getCurrency(),
        true,
        false,
        context);
  }

  public void vibrate2(long milliSeconds) {
    // Vibrating requires the app to hold the VIBRATE permission.
    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    v.vibrate(milliSeconds);
  }

  private void resetTabs() {
    // When there are no reviews, the reviews tab at index 3 is removed. Delivery and returns then
    // move to indices 3 and 4, getItemPosition marks them for rebuilding, and they are filled
    // again here.
    FragmentTabAdapter adapter = (FragmentTabAdapter) viewPager.getAdapter();
    adapter.removeFragment(fixedTabCount); //Reviews
    adapter.notifyDataSetChanged();
    deliveryFragment.showDeliveryInfo();
    returnsFragment.showReturnsInfo();
  }

  public void setScrollEnabled(boolean enabled) {
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
    if (enabled) {
      // SCROLL lets the toolbar scroll off with the content, while 0 keeps it fixed.
      params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    } else {
      params.setScrollFlags(0);
    }
  }

  public Action buildIndexAction() {
    // The indexed item uses the product name, the long description and the parsed web URL, all set
    // in onProductsError when a web URL is present.
    Thing thing = new Thing.Builder().setName(productName)
        .setDescription(productUrl)
        .setUrl(webUri)
        .build();
    return new Action.Builder(Action.TYPE_VIEW).setObject(thing)
        .setActionStatus(Action.STATUS_TYPE_COMPLETED)
        .build();
  }

  /**
   * This handles the reviews result. A failure shows an error in the reviews tab, and an empty
   * list removes that tab. Otherwise the reviews are shown, and on phones only the overview also
   * shows the review count.
   */
  @Override public void onProducts(boolean success, List<ProductReview> reviews, ApiResult error) {
    if (!isFinishing()) {
      if (!success) {
        reviewsFragment.showError();
      } else if (reviews.size() == 0) {
        resetTabs();
      } else {
        reviewsFragment.showReviews(reviews);
        if(!isTablet) {
          overviewFragment.showReviewCount(reviews);
        }
      }
    }
  }

  @Override public void onLoaded(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onProductsJson(boolean success, JSONArray jsonArray, ApiResult error) {

  }

  /**
   * A failed reviews request is reported here.
   */
  @Override
  public void onProductDetail(boolean success, ApiResult error, JSONObject jsonObject) {
    if (!success && !isFinishing()) {
      reviewsFragment.showError();
    }
  }

  @Override public void onProductsError(boolean success, String message) {
    TimingTracker.getInstance().endTiming("Products", "get_product_detail", System.currentTimeMillis());
    if (success) {
      // The success flag here is the product load result. Reviews are requested first, then the
      // loaded product is read from SearchManager2. loadSizes needs product set, so it must come
      // after that assignment.
      SearchManager2.getInstance().loadReviews(this, sku);
      product = SearchManager2.getInstance().getSkuDetail();
      overviewFragment.showContent();
      descriptionFragment.showContent();
      deliveryFragment.showDeliveryInfo();
      returnsFragment.showReturnsInfo();
      loadSizes();
      fab.setVisibility(View.VISIBLE);

      if (product != null) {

        JSONArray categories = product.getCategories();
        String categoryName = "Unknown category";
        if (categories != null) {

          try {
            // Only the last category is used. Its path becomes the category name when its name is
            // not null, and otherwise the name stays "Unknown category".
            JSONObject json = categories.getJSONObject(categories.length() - 1);
            if (!json.isNull("name")) {
              categoryName = json.getString("path");
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        // The extras are non-null here because onCreate requests the product only when the intent
        // had extras. A missing position is reported as -1.
        Integer idx = (Integer) getIntent().getExtras().get("position");
        int position = (idx == null) ? -1 : (Integer) getIntent().getExtras().get("position");
        AnalyticsTracker.getInstance().trackProductDetail(product, position, categoryName);

        if (webUrl != null) {
          // App indexing starts only now that the product name and description are known; onStop
          // ends it.
          webUri = Uri.parse(webUrl);
          productName = product.getName();
          productUrl = product.getLongDescription();
          AppIndex.AppIndexApi.start(apiClient, buildIndexAction());
        }
      }

    } else {
      // On failure a snackbar appears and every tab shows its error or not-available state, while
      // the fab stays hidden.
      showMessageRes(R.string.dialog_loading_error_title, R.string.dialog_product_detail_error_message);

      overviewFragment.showError();
      descriptionFragment.showError();
      reviewsFragment.showError();
      deliveryFragment.showNotAvailable();
      returnsFragment.showNotAvailable();
    }
  }

  @Override public void selectTab(int position) {
    // Lets the overview fragment switch the pager to another tab.
    viewPager.setCurrentItem(position);
  }

  @Override public void onSaved(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onDeleted(boolean success, ApiResult error, JSONObject jsonObject) {
    // This handles a basket add result. Success saves the cart before the shared success steps.
    // Code 987 shows the server's message, or a default text if that is empty, and rebuilds the
    // menu. Code 409 shows out of stock, and any other code shows the error message.
    TimingTracker.getInstance().endTiming("Basket", "add_product_basket", System.currentTimeMillis());
    basketSizeDialog.setLoading(false);

    if (success) {
      CartPersistence.getInstance().saveCart(context);
      onAddSuccess();
    } else {

      switch (error.getCode()) {
        case 987: //CART ERROR
          String errorMessage = error.getMessage();
          if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = "Error adding product to cart - cart has been cleared";
          }
          SnackbarManager.getInstance()
              .showMessage(this, errorMessage, tabLayout, false, 0);

          supportInvalidateOptionsMenu();
          break;
        case 409: //OUT OF STOCK
          showMessageRes(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
          break;
        default:
          showMessage(getResources().getString(R.string.product_detail_error_text), error.getMessage());
          break;
      }
    }
  }

  @Override public void onUpdated(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onFetched(boolean success, ApiResult error, JSONObject jsonObject) {
    // Handles a basket add result. Success runs the shared success steps, and only code 409 shows
    // a message. Any other failure just clears the loading state.
    TimingTracker.getInstance().endTiming("Basket", "add_product_basket", System.currentTimeMillis());
    basketSizeDialog.setLoading(false);

    if (success) {
      onAddSuccess();
    } else {
      switch (error.getCode()) {
        case 409:
          showMessageRes(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
          break;
      }
    }
  }

  @Override public void onArrayResult(boolean success, ApiResult error, JSONArray jsonObject) {

  }

  @Override public void onWishListUpdated(boolean success, ApiResult error) {
    // This ends a server wish-list add started in addToWishlist. The dialog closes either way, and
    // a failure also shows a snackbar.
    wishlistSizeDialog.setLoading(false);
    wishlistSizeDialog.dismissDialog(true);
    if (!success) {
      showMessage(null, getResources().getString(R.string.product_detail_wish_list_failed));
    }
  }

  @Override public void onWishListsLoaded(boolean success, ApiResult error) {

  }

  @Override public void onWishListCreated(boolean success, ApiResult error) {

  }

  @Override public void onWishListDeleted(boolean success, ApiResult error) {

  }

  @Override public void onStatus(boolean success, ApiResult error) {

  }

  @Override public void onError(boolean success, ApiResult error) {

  }

  @Override public void onItem(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onUpdatedItem(boolean success, ApiResult error, JSONObject jsonObject) {
    // Success confirms the order for the current customer account and marks the basket as express
    // checkout. Failure hides the loading overlay that the masked wallet step showed, brings back
    // the fab and shows the error message.
    if(success){
      Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, true, null);
      Basket.getInstance().setExpressCheckout(true);
    } else {
      loadingLayout.setVisibility(View.GONE);
      fab.setVisibility(View.VISIBLE);
      showMessage(null, error.getMessage());
    }
  }

  @Override public void onDeletedItem(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onFollowed(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onLiked(boolean success, ApiResult error, JSONObject jsonObject) {
    TimingTracker.getInstance().endTiming("Basket", "add_product_basket", System.currentTimeMillis());
    basketSizeDialog.setLoading(false);

    if (success) {
      onAddSuccess();
    } else {
      switch (error.getCode()) {
        case 409:
          showMessageRes(R.string.dialog_out_of_stock_title, R.string.dialog_out_of_stock_message);
          break;
      }
    }
  }

  @Override public void onShared(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onSubscribed(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onReported(boolean success, ApiResult error, JSONObject jsonObject) {
    // The loading overlay is cleared either way. Success opens CheckoutActivity with the
    // productDetailAndroidPay flag set, and failure shows the error message.
    loadingLayout.setVisibility(View.GONE);
    fab.setVisibility(View.VISIBLE);

    if(success) {
      Intent intent = new Intent(context, CheckoutActivity.class);
      intent.putExtra("productDetailAndroidPay", true);
      context.startActivity(intent);
    } else {
      showMessage(null, error.getMessage());
    }
  }

  @Override public void onSavedItem(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onSent(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onPublished(boolean success, ApiResult error, JSONObject jsonObject) {

  }

  @Override public void onRemoved(boolean success, ApiResult error) {

  }

  @Override public void onAdded(boolean success, ApiResult error) {

  }

  @Override public void onCleared(boolean success, ApiResult error) {

  }

  class FragmentTabAdapter extends FragmentStatePagerAdapter {
    /**
     * fragments and titles are parallel lists: index i in one matches index i in the other.
     * addFragment and removeFragment always change both together.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int position) {
      return fragments.get(position);
    }

    // A recreated activity gets back the tab fragments that the fragment manager kept, so the
    // fields point at those instead of the new, unattached ones.
    @Override public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      if (fragment instanceof ProductOverviewFragment) {
        overviewFragment = (ProductOverviewFragment) fragment;
      } else if (fragment instanceof ProductDescriptionFragment) {
        descriptionFragment = (ProductDescriptionFragment) fragment;
      } else if (fragment instanceof ReviewsFragment) {
        reviewsFragment = (ReviewsFragment) fragment;
      } else if (fragment instanceof DeliveryTabFragment) {
        deliveryFragment = (DeliveryTabFragment) fragment;
      } else if (fragment instanceof ReturnsTabFragment) {
        returnsFragment = (ReturnsTabFragment) fragment;
      }
      return fragment;
    }

    @Override public int getCount() {
      return fragments.size();
    }

    public void addFragment(Fragment fragment, String title) {
      fragments.add(fragment);
      titles.add(title);
    }

    public void removeFragment(int i) {
      fragments.remove(i);
      titles.remove(i);
    }

    @Override public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    // Fixed tabs keep their position; removed or later tabs are recreated
    @Override public int getItemPosition(Object object) {
      int idx = fragments.indexOf(object);
      // For example, after the reviews tab at index 3 is removed, delivery is at index 3 and
      // returns at 4, so both get POSITION_NONE and are rebuilt. Overview at 0 stays unchanged,
      // and a fragment no longer in the list gets -1 and so POSITION_NONE.
      return (idx == -1 || idx >= fixedTabCount) ? POSITION_NONE : POSITION_UNCHANGED;
    }
  }
}
