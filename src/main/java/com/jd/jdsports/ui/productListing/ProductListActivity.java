/*
 * Shows one page after another of product search results from the SearchManager2 singleton in a
 * grid or list. It also offers navigation and refine drawers, a sort spinner, quick-refine
 * toggles, and quick-add and wish-list size pickers. onCreate wires the views and calls
 * loadProducts, which either reuses products already held by SearchManager2 or starts a search.
 * Replies come back through onNamed, which builds the adapter for a first page or refreshes it for
 * a later page. The scroll listener asks for more pages through loadNextPage. The loading flag,
 * the two size-request flags and selectedProduct are shared between the tap handlers and the
 * asynchronous callbacks that answer them.
 */
package com.jd.jdsports.ui.productListing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.d.a.callback.ActionCallback;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.LoadCallback;
import com.d.a.callback.NamedCallback;
import com.d.a.callback.ProductsCallback;
import com.app.sdk.error.ApiResult;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.shop.product.model.ProductSummary;
import com.shop.app.model.content.FacetSelection;
import com.shop.app.model.content.FilterGroup;
import com.shop.app.model.content.FilterManager;
import com.shop.app.model.content.FilterValue;
import com.shop.app.model.content.SearchManager2;
import com.shop.app.data.wishlist.WishListItem;
import com.shop.app.data.wishlist.WishListManager;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.CustomisationActivity;
import com.jd.jdsports.LiveSearchActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.RefineFragment;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.callbacks.MarkerListener;
import com.jd.jdsports.callbacks.NavigationListener;
import com.jd.jdsports.callbacks.ValueListener;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.managers.NavigationManager;
import com.jd.jdsports.ui.MenuItemHandler;
import com.jd.jdsports.ui.QuickToggleButton;
import com.jd.jdsports.ui.adapters.DrawerAdapter;
import com.jd.jdsports.ui.adapters.GridSpacingItemDecoration;
import com.jd.jdsports.ui.adapters.ProductListAdapter;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.checkout.OrderDetailsFragment;
import com.jd.jdsports.ui.productdetail.MiniBasketDialog;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.RecentlyViewedStore;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListActivity extends AppCompatActivity implements ActionCallback, ItemCallback, ProductsCallback, NamedCallback, LoadCallback, NavigationListener, ValueListener, MarkerListener {

    static {
        // Lets AppCompat inflate vector drawables from resources on devices older than Lollipop.
        // It sits in a static block so it runs before any instance of this activity inflates its
        // layout.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * Alias for this activity, used as a Context from anonymous listeners such as the scroll
     * listener and the size picker, where a bare this would be the listener.
     */
    private AppCompatActivity activity;
    private Toolbar toolbar;
    private ActionBar actionBar;
    protected LinearLayout loaderContainer;
    private RelativeLayout header;
    private FloatingActionButton fab;
    protected RecyclerView productGrid;
    private ProductListAdapter productAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;

    /**
     * True from the moment a search starts until onNamed, so scroll events cannot start
     * overlapping page fetches.
     */
    private boolean loading = false;
    /**
     * Total number of matches reported by SearchManager2.getTotalFound. It is refreshed on every
     * successful page and shown in the header by setSummary.
     */
    private int resultCount = 0;
    /**
     * Read from the controlsEnabled intent extra, defaulting to true. When false, setLoading never
     * makes the refine button visible again after loading ends.
     */
    private boolean controlsEnabled = true;

    private FrameLayout refineDrawer;
    private ToggleButton gridToggle;
    private ToggleButton listToggle;
    private Spinner sortSpinner;
    /**
     * Number of grid spans in use. The list toggle sets it to 1 and the grid toggle sets it to
     * defaultColumns.
     */
    public int columnCount = 1;
    /**
     * Span count taken from the prod_list_columns integer resource. It is read again in
     * onConfigurationChanged because the resource can differ by orientation.
     */
    private int defaultColumns = 2;

    private LinearLayout mainContainer;
    private LinearLayout loadingScreen;

    private boolean highResImages = true;
    private SizePickerDialog sizeDialog;
    /**
     * Set when a quick-add tap starts a product load and cleared in onProductsError. While it is
     * set, further quick-add taps are ignored.
     */
    private boolean sizeRequested = false;
    /**
     * Same guard for the wish-list button. onProductsError clears it after it shows the wish-list
     * picker.
     */
    private boolean wishListSizeRequested = false;
    /**
     * Size names of the product loaded for the wish list. The picker reports a position, and
     * saveToWishList uses that position as an index into this array.
     */
    private String[] wishListSizes;
    private SizePickerDialog wishListSizeDialog;

    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    private final int gridSpacing = 5;

    /**
     * Raw filter JSON from the intent, replaced by "{}" when the extra is absent. It is only
     * parsed when it is not "{}".
     */
    private String filterString;
    /**
     * Filters sent with the first search. They come either from facets already held by
     * SearchManager2 or from the parsed intent filter, and stay null when neither applies.
     */
    private List<FacetSelection> appliedFilters;
    private List<FilterGroup> quickRefineFacets;
    private LinearLayout quickRefineLayout;
    private LinearLayout quickRefineContainer;
    /**
     * True only inside deselectOtherFacets, so the toggles it unchecks do not each apply filters
     * and reload products.
     */
    private boolean updatingFacets;
    private JSONObject filterJson;

    private String searchKeyword;
    private String summaryName;
    private String target;

    private ProductDetails selectedProduct;

    /**
     * Product code returned by setSku for the chosen size. It is kept so the customisation result,
     * which returns later through onActivityResult, can still add the right item.
     */
    private String selectedProductCode;
    /**
     * SKU of the last product tapped for quick add or wish list. Both paths write it, and the
     * customisation bundle reads it.
     */
    private String selectedSku;

    private AppBarLayout appBarLayout;
    /**
     * Scroll metrics written by the grid's scroll listener on every scroll event and used to
     * decide when to fetch the next page.
     */
    int firstVisiblePosition;
    int visibleItemCount;
    int totalItemCount;

    /**
     * Refine fragment currently added to the end drawer, or null. showRefineDrawer replaces it and
     * removeRefineDrawer clears it.
     */
    private DialogFragment refineFragment = null;
    private int pendingRequests = 0;

    /**
     * Sheet shown after a basket add. It is dismissed when a masked-wallet result arrives.
     */
    private BottomSheetDialogFragment bottomSheet;

    /**
     * App indexing client. It is only built, connected and used when the launching intent carried
     * webUrl.
     */
    private GoogleApiClient googleApiClient;
    private String webUrl;
    /**
     * Name and URI reported to app indexing. onNamed sets both before the view action starts, and
     * onStop reuses them to end that action.
     */
    private String productName;
    private Uri appUri;
    /**
     * Search text from the intent's userSearch extra, captured only when a new search keyword
     * arrives. onNamed stores it in recent searches once the search returns results.
     */
    private String userSearch;
    /**
     * Becomes true once any quick-refine group has been shown. The shown code never resets it, and
     * setLoading uses it to hide and restore the quick-refine bar around loads.
     */
    private boolean quickRefineShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_listing);

        activity = this;
        toolbar = (Toolbar)findViewById(R.id.product_list_toolbar);
        // The toolbar gets a logo and menu icon, becomes the support action bar, and hides the
        // title so custom views can be shown in its place.
        toolbar.setLogo(R.drawable.ic_action_launcher);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24px);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The toolbar's second child view is made clickable and calls openBasket, which starts the
        // home screen through ActivityLauncher. Which view is second depends on the order the
        // toolbar holds its children in.
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBasket();
            }
        });

        appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.left_drawer);
        drawerList.setHasFixedSize(true);
        // Kept as a field because onPairSelected later scrolls the navigation drawer through this
        // same manager.
        linearLayoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(linearLayoutManager);

        MenuItemHandler navigationHandler = new MenuItemHandler(drawerList, drawerLayout, this, this);
        // The drawer lists the items held by the NavigationManager singleton, so other screens
        // that change those items share them with this drawer.
        drawerAdapter = new DrawerAdapter(NavigationManager.getInstance().getItems(), navigationHandler);
        drawerList.setAdapter(drawerAdapter);

        // Drawer toggle that also manages the lock state of the end (refine) drawer. That drawer
        // stays locked shut except while it is open, so it can only be opened in code.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // Closing any drawer other than the navigation list locks the end drawer again, so
                // it cannot be swiped open.
                if(view != drawerList){
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 5); // Right drawer
                }
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // Raises the navigation list above sibling views so it draws on top once fully
                // open.
                if(drawerView == drawerList){
                    drawerList.bringToFront();
                }
                else{
                    // While the refine drawer is open it is unlocked, so the user can swipe it
                    // closed.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,5);
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if (drawerView != null && drawerView == refineDrawer)
                {
                    super.onDrawerSlide(drawerView, 0); // keeps the toggle icon still while the refine drawer slides
                }
                else
                {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
        // The refine drawer starts locked shut; showRefineDrawer opens it with openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 5); // Right drawer

        // Force landscape on tablets
        if(DeviceUtil.isTablet(this)){
            // Tablets are held in sensor landscape, which also fixes the column count read from
            // resources just below.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // The webUrl extra decides whether app indexing runs at all.
        Bundle bundle = getIntent().getExtras();
        // The app indexing client is built only when the activity is launched with webUrl.
        // onStart, onStop and onNamed all check webUrl first, so googleApiClient is
        // non-null wherever it is used.
        if(bundle.get("webUrl") != null){
            webUrl = getIntent().getStringExtra("webUrl");
            if(webUrl != null){
                googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            }
        }

        productGrid = (RecyclerView) findViewById(R.id.product_list_grid_view);
        // Span count read from resources; the first layout manager uses it as columnCount.
        defaultColumns = (int)this.getResources().getInteger(R.integer.prod_list_columns);
        columnCount = defaultColumns;
        productGrid.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        productGrid.setLayoutManager(gridLayoutManager);

        RecyclerView.ItemAnimator animator = productGrid.getItemAnimator();
        // Turns off change animations so rows rebound by notifyDataSetChanged when a new page
        // arrives are redrawn in place rather than cross-faded.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }

        // Spacing of 5 dp between cells, converted to pixels for the item decoration.
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(DeviceUtil.dpToPx(gridSpacing));
        productGrid.addItemDecoration(decoration);

        loaderContainer = (LinearLayout)findViewById(R.id.product_list_loader_container);
        loadingScreen = (LinearLayout)findViewById(R.id.product_list_loading_screen);
        mainContainer = (LinearLayout)findViewById(R.id.product_list_main);
        quickRefineLayout = (LinearLayout)findViewById(R.id.product_quick_refine_layout);
        header = (RelativeLayout)findViewById(R.id.product_list_header);
        refineDrawer = (FrameLayout)findViewById(R.id.refine_drawer);

        // Called before the refine button is looked up, so fab is still null here. That is why
        // setLoading checks fab for null before using it.
        loadProducts();

        // Set up scroll listener
        productGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = productGrid.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();

                // lastVisiblePosition is the first visible index plus the number of attached
                // children. For example, first 30 with 10 children gives 40. On a phone with
                // totalItemCount 50 this fires at exactly 40, ten items before the end; on a
                // tablet it fires only at 50. Because the test is at-or-past, a fling that jumps
                // beyond that value still fires. The loading flag and the totalItemCount check stop
                // it from firing during a fetch or before the first results.
                int lastVisiblePosition = firstVisiblePosition + visibleItemCount;

                // On the first load totalItemCount is 0, so no extra page is asked for before
                // results exist.
                if(lastVisiblePosition >= (DeviceUtil.isTablet(activity) ? totalItemCount : totalItemCount-10) && !loading && totalItemCount != 0){
                    loadNextPage();
                }
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the refine drawer with an empty filter JSON and a listener that overrides
                // nothing.
                showRefineDrawer("{}", new MarkerListener() {});
            }
        });

        // The button and header stay hidden until loading ends; setLoading(false, ...) and
        // onResume show them.
        fab.setVisibility(View.GONE);
        header.setVisibility(View.GONE);

        // Defaults to true when the extra is missing. It only controls whether the refine button
        // reappears after loading.
        controlsEnabled = Boolean.valueOf(getIntent().getBooleanExtra("controlsEnabled", true));
        sortSpinner = (Spinner)findViewById(R.id.refine_order_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.product_list_sort_array,
                R.layout.sort_order_spinner_template
        );
        adapter.setDropDownViewResource(R.layout.sort_order_spinner_template);
        sortSpinner.setAdapter(adapter);

        // Hide the grid/list toggles on tablet
        if(DeviceUtil.isTablet(this)){
            // These locals shadow the fields of the same name, which are assigned later.
            ToggleButton gridToggle = (ToggleButton)findViewById(R.id.product_list_grid_toggle);
            ToggleButton listToggle = (ToggleButton)findViewById(R.id.product_list_list_toggle);
            gridToggle.setVisibility(View.GONE);
            listToggle.setVisibility(View.GONE);
        }

        // Builds a fresh drawable from the spinner background's constant state, tints it white,
        // and sets it back as the background.
        Drawable drawable = sortSpinner.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // setBackground exists from Jelly Bean on; older devices use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            sortSpinner.setBackground(drawable);
        else
            sortSpinner.setBackgroundDrawable(drawable);


        // A spinner reports its initial selection once it is laid out. onSortChanged ignores a
        // position equal to the current sort option, so that first report does not start a search.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSortChanged(position);
                drawerLayout.closeDrawers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gridToggle = (ToggleButton) findViewById(R.id.product_list_grid_toggle);
        listToggle = (ToggleButton)findViewById(R.id.product_list_list_toggle);
        gridToggle.setChecked(true);
        listToggle.setChecked(false);

        // Keeps the grid and list toggles mutually exclusive. Only a change to checked acts: it
        // unchecks the other toggle, switches the layout and closes the drawers. The unchecked
        // event that follows arrives with isChecked false and does nothing.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (checkbox != gridToggle) {
                    if(isChecked){
                        gridToggle.setChecked(false);
                        switchToListView();
                        closeRefineDrawer(false);
                    }
                }else{
                    if (isChecked) {
                        listToggle.setChecked(false);
                        switchToGridView();
                        closeRefineDrawer(false);
                    }
                }
            }
        };

        gridToggle.setOnCheckedChangeListener(listener);
        listToggle.setOnCheckedChangeListener(listener);

        // Shows a separate shadow view under the header on releases older than Lollipop.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            View pane = findViewById(R.id.product_list_header_shadow);
            pane.setVisibility(View.VISIBLE);
        }

        // Records a screen view for the product list.
        AnalyticsTracker.getInstance().trackScreen("Product list");
    }

    @Override
    public void onStart() {
        super.onStart();

        if(webUrl != null){
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        header.setVisibility(View.VISIBLE);

        if(drawerAdapter != null){
            drawerAdapter.notifyDataSetChanged();
        }

        // Restores the navigation drawer's scroll position saved in onPause. The state lives in
        // the NavigationManager singleton, so it can carry over from other screens that save it.
        if(NavigationManager.getInstance().getSavedState() != null){
            drawerList.getLayoutManager().onRestoreInstanceState(NavigationManager.getInstance().getSavedState());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the drawer list's scroll state into the shared NavigationManager so onResume, here
        // or elsewhere, can restore it.
        NavigationManager.getInstance().setSavedState(drawerList.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onStop() {
        super.onStop();

        if(webUrl != null){
            // Ends the view action begun in onNamed before disconnecting, using the same
            // productName and appUri that buildViewAction read then.
            AppIndex.AppIndexApi.end(googleApiClient, buildViewAction());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Flushes product impressions gathered while the list was shown.
        AnalyticsTracker.getInstance().sendImpressions();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Change column count in adapter if device rotates
        defaultColumns = (int)this.getResources().getInteger(R.integer.prod_list_columns);
        if(productAdapter != null){
            productAdapter.setLayoutType(defaultColumns);
            gridLayoutManager = new GridLayoutManager(this, defaultColumns);
            productGrid.setLayoutManager(gridLayoutManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Wallet results carry an error code extra; without data the code stays -1.
        int errorCode;
        if (data != null) {
            errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
        } else {
            errorCode = -1;
        }

        switch (requestCode) {
            // Result from LiveSearchActivity, which onOptionsItemSelected starts with this request
            // code. A chosen keyword resets the sort to its first option, releases the filter
            // manager, finishes this screen, and opens a new product list for the keyword.
            case 839:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    if (extras != null) {
                        final String keyword = extras.getString("keyword");
                        boolean isUserSearch = extras.getBoolean("userSearch", false);

                        if (keyword != null) {
                            SearchManager2.getInstance().setSortOption(0);
                            FilterManager.getInstance().release();
                            finish();

                            AnalyticsTracker.getInstance().setSourceLabel(AnalyticsTracker.EntryPoint.SEARCH, keyword);
                            ActivityLauncher.getInstance().startProductList(this, null, null, keyword, false, null, isUserSearch);
                        }
                    }
                }
                break;
            // Result from CustomisationActivity, started from the size picker. On OK the
            // customisations JSON is parsed, and a parse failure leaves it null so the item is
            // added without them. A cancelled result also adds the item, without customisations.
            case 678:
                if(resultCode == RESULT_OK){
                    String orderCustomisations = data.getStringExtra("customisations");
                    JSONArray customisationData = null;

                    try {
                        customisationData = new JSONArray(orderCustomisations);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    addToBasket(selectedProductCode, customisationData);
                }
                else if(resultCode == RESULT_CANCELED) {
                    addToBasket(selectedProductCode, null);
                }
                break;
            // A masked-wallet result is passed to WalletUtils, the loading screen goes up, and the
            // wallet transaction id is stored on the basket before the mini-basket sheet is
            // dismissed. Any result code other than OK or cancelled goes to the wallet error
            // handler.
            case 1001:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null) {
                            MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                            WalletUtils.handleMaskedWallet(this, this, maskedWallet);
                            setLoading(true, false);
                            fab.setVisibility(View.GONE);

                            Basket.getInstance().setWalletTransactionId(maskedWallet.getGoogleTransactionId());

                            //Track wallet used
                            AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.ANDROID_PAY);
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
            // This request code goes straight to the wallet error handler, whatever the result
            // code.
            case 1:
                WalletUtils.handleWalletError(errorCode, this);
                break;
            // A full-wallet result is handed to the OrderDetailsFragment found in the checkout
            // content frame.
            case 1004:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET")) {
                            FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                            OrderDetailsFragment fragment = (OrderDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.checkout_content_frame);
                            fragment.onFullWalletLoaded(fullWallet);
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                    default:
                        WalletUtils.handleWalletError(errorCode, this);
                        break;
                }
                break;
            // Scan result. format, type, action and target are read from the intent. Any exception
            // thrown while handling it, including a missing type or action, is caught below and
            // dropped.
            case 5:
                if(resultCode == RESULT_OK) {
                    try {
                        int barcodeFormat = data.getIntExtra("format", 0);
                        String type = data.getStringExtra("type");
                        String action = data.getStringExtra("action");
                        final String target = data.getStringExtra("target");

                        if(barcodeFormat == 256) {
                             /* Basket barcode */
                            if(type.equals("cart") && action.equals("transfer")) {
                                // The transfer prompt only appears when a cart id already exists.
                                // Its negative button loads the scanned target cart, while its
                                // positive button only closes the dialog.
                                String mBasketId = Basket.getInstance().getCartId();
                                if(mBasketId != null && mBasketId.length() > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(ProductListActivity.this).setMessage(getResources().getString(R.string.basket_transfer_text)).setPositiveButton(getResources().getString(R.string.basket_transfer_yes_button_text),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {

                                                        }
                                                    }).setNegativeButton(getResources().getString(R.string.basket_transfer_no_button_text),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            Basket.getInstance().loadCart(target);
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                        }
                                    });
                                }
                            }

                        } else {
                            /* Product barcode */
                            SearchManager2.getInstance().trackProduct(this, target);
                            // The product lookup runs through SearchManager2.trackProduct, and the
                            // loading screen stays up until a callback clears it.
                            setLoading(true, false);
                        }
                    } catch (Exception e) {
                        // Malformed scan results are ignored
                    }
                }
                break;
        }
    }

    /**
     * Filters come from SearchManager2's facets when it holds any, and otherwise from the intent's
     * filter JSON. If SearchManager2 already holds products, they are shown at once without a
     * network call. Otherwise a search starts and onNamed finishes the job. A new search keyword
     * also resets SearchManager2, but only when it differs from the one this activity already
     * uses, so calling this again with the same intent does not clear the manager.
     */
    public void loadProducts(){
        target = getIntent().getStringExtra("target");
        String search = getIntent().getStringExtra("search");

        if(SearchManager2.getInstance().getFacets() != null && SearchManager2.getInstance().getFacets().size() != 0){
            appliedFilters = SearchManager2.getInstance().getFacets();
        }
        else{
            filterString = getIntent().getStringExtra("filter");

            if(filterString == null){
                filterString = "{}";
            }

            if(!filterString.equals("{}")){
                try {
                    filterJson = new JSONObject(filterString);
                    // For example, {"colour":"black"} becomes one FacetSelection with key colour
                    // and value black.
                    appliedFilters = parseFilters(filterJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(SearchManager2.getInstance().getProducts() != null && SearchManager2.getInstance().getProducts().size() != 0){
            productAdapter = new ProductListAdapter(this, SearchManager2.getInstance().getProducts(), target, this, defaultColumns);
            productGrid.setAdapter(productAdapter);

            showQuickRefineFacets();
            // The cached path never goes through onNamed, so summaryName keeps whatever value it
            // had, which is null on first entry.
            resultCount = SearchManager2.getInstance().getTotalFound();

            setSummary(summaryName, resultCount);
        }else{
            if(search != null && !search.equals(searchKeyword)) {
                searchKeyword = search;

                SearchManager2.getInstance().reset();

                userSearch = getIntent().getStringExtra("userSearch");
            }

            SearchManager2.getInstance().search(this, target, searchKeyword, appliedFilters);

            setLoading(true, false);
            // Set with the search so the scroll listener cannot start another fetch before onNamed
            // clears it.
            loading = true;
            TimingTracker.getInstance().startTiming("Products", "get_product_list", System.currentTimeMillis());
            AnalyticsTracker.getInstance().sendImpressions();
            AnalyticsTracker.getInstance().setSortOrder(this, 0);
            AnalyticsTracker.getInstance().setFilters(appliedFilters);
        }
    }

    private void openBasket()
    {
        ActivityLauncher.getInstance().startHome(this);
    }

    @Override
    public void onProductClicked(int pos) {

        // pos indexes the same SearchManager2 product list the adapter shows, so the adapter and
        // the manager must hold the same list.
        ProductSummary product = SearchManager2.getInstance().getProducts().get(pos);
        AnalyticsTracker.getInstance().trackProductClick(product, pos, target);

        Intent productDetailIntent = new Intent(this, ProductDetailActivity.class);
        productDetailIntent.putExtra("sku", product.getSku());
        productDetailIntent.putExtra("position", pos);

        startActivity(productDetailIntent);
    }

    @Override
    public void onQuickBuyClicked(int pos) {

        // SearchManager2.loadProduct answers through onProductsError, where sizeRequested routes
        // the reply to the quick-add size picker.
        ProductSummary product = SearchManager2.getInstance().getProducts().get(pos);

        if (!sizeRequested) {
            setLoading(true, false);
            selectedSku = product.getSku();
            sizeRequested = true;
            SearchManager2.getInstance().loadProduct(this, selectedSku);
        }
    }

    @Override
    public void onWishListClicked(int pos) {
        ProductSummary product = SearchManager2.getInstance().getProducts().get(pos);

        // Uses the same product load as quick add. Because selectedSku is shared, a wish-list tap
        // overwrites the SKU taken by an earlier quick-add tap.
        if (!wishListSizeRequested) {
            setLoading(true, false);
            selectedSku = product.getSku();
            wishListSizeRequested = true;
            SearchManager2.getInstance().loadProduct(this, selectedSku);
        }
    }

    private void addToBasket(String code, JSONArray customisations) {
        // Expects sizeDialog to exist, which holds because this is only reached after
        // showSizePicker has built it. The item is added with a quantity of 1.
        sizeDialog.dismissDialog(false);
        setLoading(true, true);

        Basket.getInstance().addToCart(code, 1, customisations, this);
        TimingTracker.getInstance().startTiming("Basket", "add_product_basket", System.currentTimeMillis());
    }

    private void refreshBasketState() {
        MenuManager.getInstance().updateBasketIcon(this, Basket.getInstance().getItemCount());
    }

    private void loadNextPage() {
        // Only fetches when SearchManager2 reports more results. It passes the manager's current
        // facets and not appliedFilters, so later pages follow any refine changes. Only the small
        // footer loader is shown, not the full loading screen.
        if(SearchManager2.getInstance().hasMore()) {
            SearchManager2.getInstance().search(this, target, searchKeyword, SearchManager2.getInstance().getFacets());
            loaderContainer.setVisibility(View.VISIBLE);
            loading = true;
            TimingTracker.getInstance().startTiming("Products", "get_product_list", System.currentTimeMillis());
            AnalyticsTracker.getInstance().incrementItemCount();
            AnalyticsTracker.getInstance().setFilters(SearchManager2.getInstance().getFacets());
        }
    }

    public void onSortChanged(int index) {
        // Choosing the option already in use does nothing. Otherwise the sort is stored on the
        // manager and the search is run again with the manager's own term, path filter and facets.
        if (index != SearchManager2.getInstance().getSortOption()) {
            setLoading(true, false);
            SearchManager2.getInstance().setSortOption(index);
            SearchManager2.getInstance().search(this, SearchManager2.getInstance().getSearchTerm(), SearchManager2.getInstance().getPathFilter(), SearchManager2.getInstance().getFacets());
            // Detaching the adapter makes onNamed treat the reply as a fresh first page
            // and build a new adapter.
            productGrid.setAdapter(null);

            loading = true;
            // The intent filter JSON is dropped because the manager's facets now drive the search.
            filterJson = null;
            TimingTracker.getInstance().startTiming("Products", "get_product_list", System.currentTimeMillis());
            AnalyticsTracker.getInstance().sendImpressions();
            AnalyticsTracker.getInstance().setSortOrder(this, index);
        }
    }

    /**
     * Each top-level key of the JSON becomes one selection, with its value read as a string. If
     * reading a value fails, the selections gathered so far are returned and the remaining keys
     * are lost.
     */
    private List<FacetSelection> parseFilters(JSONObject filters){
        List<FacetSelection> result = new ArrayList<FacetSelection>();
        Iterator<String> iter = filters.keys();

        try {
            while(iter.hasNext()){
                String key = iter.next();
                String value = filters.getString(key);

                result.add(new FacetSelection(null, key, null, value));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Setup the menu
        MenuManager.getInstance().setup(this, menu, actionBar, MainActivity.ScreenState.ProductList);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first, opening or closing the navigation
        // drawer.
        if(drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        switch (id){
            case R.id.menu_search:
                // The search screen reports back through onActivityResult with this same request
                // code.
                startActivityForResult(new Intent(this, LiveSearchActivity.class), 839);
                return true;

            case R.id.menu_basket:
                ActivityLauncher.getInstance().startCheckout(this);
                return true;

            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPairSelected(String type, String id) {
        // Scrolls the navigation drawer so the matching entry sits at the top, with no offset.
        int pos = drawerAdapter.findPosition(type, id);
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void onRefresh() {
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Walks every filter group and shows each one flagged for quick refine. Each call clears the
     * toggle container first, so when several groups are flagged only the last one stays on
     * screen. When none is flagged, the bar is hidden.
     */
    private void showQuickRefineFacets(){
        int i = 0;
        quickRefineFacets = FilterManager.getInstance().getGroups();

        for (FilterGroup facet : quickRefineFacets) {
            if(facet.isQuickRefine()){
                Log.d("ProductListFragment", "Found quick refine facet: " + facet.getDisplayName() + " at index: " + i);
                showQuickRefineFacet(facet);
                quickRefineShown = true;
            }

            i++;
        }

        if(!quickRefineShown){
            setQuickRefineVisible(true);
        }
    }

    public void showQuickRefineFacet(final FilterGroup facet){
        String displayName = facet.getDisplayName();
        // Capitalises only the first letter, so "size" becomes "Size". Names of zero or one
        // character leave the previous title in place.
        if (displayName != null && displayName.length() > 1) {
            String title = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
            ((CustomTextView) quickRefineLayout.findViewById(R.id.quick_refine_key)).setText(title);
        }

        quickRefineContainer = (LinearLayout) quickRefineLayout.findViewById(R.id.product_quick_refine_container);
        quickRefineContainer.removeAllViews();

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A user toggle stores the new state on its FilterValue, clears sibling values for
                // exclusive groups, applies the changes through FilterManager, and reloads
                // products.
                if (!updatingFacets) {
                    ((QuickToggleButton) compoundButton).getFacetValue().setSelected(isChecked);

                    if(facet.isExclusive()){
                        deselectOtherFacets((QuickToggleButton)compoundButton);
                    }

                    FilterManager.getInstance().applyChanges();
                    loadProducts();
                }
            }
        };

        List<FilterValue> values = facet.getValues();
        for (FilterValue value : values) {
            QuickToggleButton quickToggleButton = new QuickToggleButton(this, value);

            // setAllCaps() is only available on API 14 or higher
            if(android.os.Build.VERSION.SDK_INT >= 14) {
                quickToggleButton.setAllCaps(false);
            }

            quickToggleButton.setText(value.getDisplayName());
            quickToggleButton.setTextOn(value.getDisplayName());
            quickToggleButton.setTextOff(value.getDisplayName());

            // The initial check is set before the listener is attached, so restoring a selection
            // does not start a reload.
            if (value.isSelected()) {
                quickToggleButton.setChecked(true);
            }

            quickToggleButton.setOnCheckedChangeListener(listener);
            quickRefineContainer.addView(quickToggleButton);
        }

        quickRefineLayout.setVisibility(View.VISIBLE);
    }

    private void deselectOtherFacets(QuickToggleButton button){
        // The flag makes the listener ignore the setChecked(false) calls below, so one exclusive
        // choice triggers one reload instead of one per sibling.
        updatingFacets = true;

        for(int i=0; i < quickRefineContainer.getChildCount(); i++){
            QuickToggleButton other = (QuickToggleButton)quickRefineContainer.getChildAt(i);
            if(!other.equals(button)){
                other.getFacetValue().setSelected(false);
                other.setChecked(false);
            }
        }

        updatingFacets = false;
    }

    // Passing true hides the quick refine bar, false shows it
    public void setQuickRefineVisible(boolean visible){
        if(visible){
            quickRefineLayout.setVisibility(View.GONE);
        }else{
            quickRefineLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showRefineDrawer(String filterString, MarkerListener listeners){
        // Acts as a toggle: when the refine drawer is already open it only closes it. Otherwise
        // any old refine fragment is removed and a new one is added with the given filter JSON
        // before the drawer opens.
        if (drawerLayout.isDrawerOpen(Gravity.END))
        {
            Log.d("MainAct", "mDrawerLayout.isDrawerOpen: true");
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            if (refineFragment != null) {
                removeRefineDrawer();
            }

            Bundle args = new Bundle();
            args.putString("filters", filterString);

            refineFragment = RefineFragment.newInstance();
            refineFragment.setArguments(args);

            ((RefineFragment)refineFragment).setFilterDrawerListener(listeners);

            getSupportFragmentManager().beginTransaction().add(R.id.refine_drawer, refineFragment).commit();
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    public void closeRefineDrawer(boolean removeFragment)
    {
        // Closes both drawers; the fragment is removed only when asked.
        drawerLayout.closeDrawers();
        if (removeFragment)
            removeRefineDrawer();
    }

    private void removeRefineDrawer()
    {
        FragmentManager mFragMgr = getSupportFragmentManager();
        FragmentTransaction mFragTrans = mFragMgr.beginTransaction();

        if (refineFragment != null)
        {
            mFragTrans.remove(refineFragment);
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // has been saved, instead of throwing.
            mFragTrans.commitAllowingStateLoss();
            mFragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            refineFragment = null;
        }
    }

    /**
     * A new GridLayoutManager is built for each switch, and the adapter is told the span count so
     * it can pick its item layout.
     */
    public void switchToGridView(){
        columnCount = defaultColumns;
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        productGrid.setLayoutManager(gridLayoutManager);
        productAdapter.setLayoutType(columnCount);
    }

    public void switchToListView(){
        columnCount = 1;
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        productGrid.setLayoutManager(gridLayoutManager);
        productAdapter.setLayoutType(columnCount);
    }

    /**
     * Loading shows the full-screen loader and hides the header, the refine button and, when shown
     * before, the quick-refine bar. Finishing restores them, but the refine button only when
     * controlsEnabled is true. When asked, the app bar is expanded first so the loader is in view.
     */
    public void setLoading(boolean loading, boolean expandAppBar){
        if(loading){
            if(expandAppBar){
                appBarLayout.setExpanded(true, true);
            }

            loadingScreen.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
            if (fab != null)
            {
                fab.setVisibility(View.GONE);
            }
            if(quickRefineShown){
                setQuickRefineVisible(true);
            }
        }else{
            loadingScreen.setVisibility(View.GONE);
            header.setVisibility(View.VISIBLE);
            if (fab != null && controlsEnabled)
            {
                fab.setVisibility(View.VISIBLE);
            }
            if(quickRefineShown){
                setQuickRefineVisible(false);
            }
        }
    }

    public void setSummary(String name, int count){
        // For example, a count of 42 shows 42, a space, and the summary_results string.
        String results = count + " " + getResources().getString(R.string.summary_results);

        ((CustomTextView)header.findViewById(R.id.product_list_summary_results)).setText(results);
        ((CustomTextView)header.findViewById(R.id.product_list_summary_name)).setText(name);
    }

    /**
     * Builds a schema.org ViewAction from productName and appUri. Both are set in
     * onNamed, so start and end describe the same page.
     */
    public Action buildViewAction(){
        Thing object = new Thing.Builder().setName(productName).setUrl(appUri).build();
        return new Action.Builder("http://schema.org/ViewAction").setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();
    }

    @Override
    public void onNamed(String title, boolean success, String message) {
        TimingTracker.getInstance().endTiming("Products", "get_product_list", System.currentTimeMillis());
        // Cleared before the outcome is checked, so both success and failure remove the loader.
        setLoading(false, false);

        if (success) {
            // No adapter means this is a first page, either from loadProducts or after
            // onSortChanged detached the adapter. So this branch builds the adapter and
            // quick-refine bar, stores the title as summaryName, and starts the app-indexing view
            // action.
            if (productGrid.getAdapter() == null) {
                if (SearchManager2.getInstance().getProducts() != null) {
                    productAdapter = new ProductListAdapter(this, SearchManager2.getInstance().getProducts(), target, this, defaultColumns);
                    productGrid.setAdapter(productAdapter);
                    showQuickRefineFacets();
                }

                summaryName = title;
                resultCount = SearchManager2.getInstance().getTotalFound();
                setSummary(summaryName, resultCount);

                if (webUrl != null) {
                    appUri = Uri.parse(webUrl);
                    productName = summaryName;
                    AppIndex.AppIndexApi.start(googleApiClient, buildViewAction());
                }

                // Remember the user's search only when it returned results
                if (userSearch != null && resultCount > 0) {
                    RecentlyViewedStore.getInstance().addSearch(this, userSearch);
                }
            } else {
                // A later page: the adapter keeps its list and is told the data changed. The
                // header keeps the first page's title and shows the new total.
                productGrid.invalidate();
                productAdapter.notifyDataSetChanged();
                resultCount = SearchManager2.getInstance().getTotalFound();
                setSummary(summaryName, resultCount);
            }
        } else {
            SnackbarManager.getInstance().showMessage(this, getResources().getString(R.string.dialog_product_list_error_message),
                    mainContainer, false, 0);
        }

        // Cleared on both success and failure, so scrolling can ask for the page again after an
        // error.
        loading = false;
        loaderContainer.setVisibility(View.GONE);
    }

    @Override
    public void onProducts(boolean success, List<ProductReview> products, ApiResult result) {

    }

    @Override
    public void onProductsJson(boolean success, final JSONArray products, ApiResult result) {

    }

    /**
     * Handles the product-load answer requested by onQuickBuyClicked or onWishListClicked. sizeRequested is
     * checked first, so the quick-add path takes the answer if both flags are set. Each branch
     * clears its flag so the next tap can request again. The quick-add path shows the size picker
     * only on success and otherwise falls back to a generic text when the error is null or empty.
     */
    @Override
    public void onProductsError(boolean success, String error) {
        setLoading(false, false);

        if (sizeRequested) {
            sizeRequested = false;

            if (success) {
                showSizePicker();
            } else {
                if (error == null || error.isEmpty()) {
                    // Fallback text used when the product load fails with no message.
                    error = "Error fetching product sizes";
                }

                SnackbarManager.getInstance().showMessage(getApplicationContext(), error, mainContainer, false, 0);
            }
        } else if (wishListSizeRequested) {
            if (success) {
                showWishListSizePicker();
            }
            wishListSizeRequested = false;
        }
    }

    private void showSizePicker(){
        // The picker works on the SKU detail SearchManager2 loaded for the quick-add tap, and it
        // also keeps that detail in selectedProduct for onAddedToBasket's analytics.
        selectedProduct = SearchManager2.getInstance().getSkuDetail();
        selectedProduct.getSortedOptions();

        // The picker is centred on the window, for example a 1080 by 1920 decor view gives a
        // centre of 540, 960.
        int cX = getWindow().getDecorView().getWidth();
        int cY = getWindow().getDecorView().getHeight();

        final String[] sLabels = selectedProduct.getOptionNames();

        // A product with no option names shows the out-of-stock message instead of a picker.
        if (sLabels.length == 0) {
            // Show no sizes
            SnackbarManager.getInstance().showMessage(getApplicationContext(), getResources().getString(R.string.dialog_out_of_stock_message), mainContainer, true, 0);
        } else {
            sizeDialog = new SizePickerDialogBuilder().setContext(this.activity).setMode(2).setCenterX(cX / 2)
                    .setCenterY(cY / 2).setRevealX(0).setRevealY(0).setSizeLabels(sLabels).setEnabledFlags(selectedProduct.getOptionInStock())
                    .setProductTitle(selectedProduct.getName()).setTitleSuffix(selectedProduct.getPrice())
                    .setTitleExtra(selectedProduct.getCurrency())
                    .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                        @Override
                        public void onSizeSelected(int pos, String size) {
                            // setSku returns the product code for the chosen size. Products with
                            // customisation sets detour through CustomisationActivity, whose
                            // result comes back under the request code handled in
                            // onActivityResult. Other products go straight to the basket.
                            selectedProductCode = selectedProduct.setSku(sLabels[pos]);

                            if (selectedProduct.getCustomisationSets() != null){
                                Intent customisationIntent = new Intent(activity, CustomisationActivity.class);

                                Bundle customiseBundle = new Bundle();
                                customiseBundle.putString("sku", selectedSku);
                                customiseBundle.putString("size", sLabels[pos]);
                                customiseBundle.putString("image", new ResizedImageUrls(selectedProduct.getResizedMainImage(), highResImages).getPrimaryUrl());
                                customisationIntent.putExtras(customiseBundle);
                                startActivityForResult(customisationIntent, 678);
                            }else{
                                addToBasket(selectedProductCode,null);
                            }

                        }
                    })
                    .build();

            sizeDialog.show();
        }
    }

    private void showProductDetailSheet()
    {
        // Shows the mini-basket sheet. The wallet result path in onActivityResult later dismisses
        // it through this field.
        bottomSheet = new MiniBasketDialog();
        bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
    }

    private void onAddedToBasket()
    {
        // After a successful add, the screen expands the app bar, vibrates for 500 ms, rebuilds
        // the menu so the basket badge updates, and shows the mini-basket sheet. The quantity "1"
        // sent to analytics matches the quantity addToBasket sends.
        appBarLayout.setExpanded(true, true);
        vibrate(500);
        supportInvalidateOptionsMenu();

        showProductDetailSheet();

        AnalyticsTracker.getInstance().trackBasketChange (
                selectedProduct.getSku(),
                selectedProduct.getName(),
                selectedProduct.getBrandName(),
                "1",
                selectedProduct.getPrice(),
                selectedProduct.getCategoryPath(),
                selectedProduct.getCurrency(),
                true,
                false,
                this);
    }

    public void vibrate(long duration)
    {
        // The duration is in milliseconds.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    private void showWishListSizePicker(){
        selectedProduct = SearchManager2.getInstance().getSkuDetail();
        wishListSizes = selectedProduct.getOptionNames();

        // A product with no sizes opens no picker and shows no message; the loader was already
        // cleared by onProductsError.
        if(wishListSizes.length != 0){
            // Mode 1 lists the customer's wish lists from WishListManager as choices. The picked
            // list id, or null, goes to saveToWishList.
            wishListSizeDialog = new SizePickerDialogBuilder().setContext(this.getWindow().getContext()).setMode(1)
                    .setBitmap(null).setTitleSuffix(selectedProduct.getPrice())
                    .setProductTitle(selectedProduct.getName())
                    .setTitleExtra(selectedProduct.getCurrency())
                    .setSizeLabels(wishListSizes).setSizeOptions(WishListManager.getInstance().getWishLists())
                    .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                        @Override
                        public void onSizeSelected(int pos, String listId) {
                            saveToWishList(pos, listId);
                        }
                    }).build();

            wishListSizeDialog.show();
        }
    }

    /**
     * A non-null listId saves to that list through WishListManager, and the dialog shows a spinner
     * until onWishListUpdated closes it. A null listId saves a local WishListItem, and containsItem
     * prevents duplicates.
     */
    private void saveToWishList(int pos, String listId) {
        if (selectedProduct != null) {
            // setSku returns the code of the chosen size, which is what gets saved.
            String skuCode = selectedProduct.setSku(wishListSizes[pos]);

            if (listId != null) {
                WishListManager.getInstance().addProduct(this, listId, skuCode, CustomerApplication.getInstance().getCustomerUrl());
                wishListSizeDialog.setLoading(true);
            } else {
                wishListSizeDialog.dismissDialog(true);

                WishListItem item = new WishListItem(skuCode, selectedProduct.getName(),
                        wishListSizes[pos], selectedProduct.getCurrency(), selectedProduct.getPrice(),
                        selectedProduct.getResizedMainImage());
                if (WishListManager.getInstance().containsItem(item)) {
                    SnackbarManager.getInstance().showMessage(this, getResources().getString(R.string.product_detail_wish_list_existing),
                            mainContainer, false, 0);
                } else {
                    WishListManager.getInstance().addItem(this, item);
                    SnackbarManager.getInstance().showMessage(this, getResources().getString(R.string.product_detail_wish_list_saved),
                            mainContainer, false, 0);
                }
            }
        }
    }

    @Override
    public void onProductDetail(boolean success, ApiResult result, JSONObject data) {
        setLoading(false, false);

        // Opens the detail screen for the trackingSKU in the reply. A missing field, a missing
        // body or an unreadable value each shows the same generic error. A failed call shows the
        // message from the result.
        if(success){
            if (data != null) {
                if (!data.isNull("trackingSKU") ) {
                    try {
                        String productCode = data.getString("trackingSKU");

                        ActivityLauncher.getInstance().startProductDetail(this, productCode);
                    } catch (JSONException e) {
                        SnackbarManager.getInstance().showMessage(getApplicationContext(), getResources().getString(R.string.dialog_product_detail_error_message),
                                mainContainer, false, 0);
                    }

                } else {
                    SnackbarManager.getInstance().showMessage(getApplicationContext(), getResources().getString(R.string.dialog_product_detail_error_message),
                            mainContainer, false, 0);
                }
            } else {
                SnackbarManager.getInstance().showMessage(getApplicationContext(), getResources().getString(R.string.dialog_product_detail_error_message),
                        mainContainer, false, 0);
            }
        }
        else{
            SnackbarManager.getInstance().showMessage(getApplicationContext(), result.getMessage(), mainContainer, false, 0);
        }
    }

    @Override
    public void onLoaded(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onWishListUpdated(boolean success, ApiResult result) {
        // Finishes the remote save started in saveToWishList by stopping the dialog's spinner and
        // closing it before reporting the outcome.
        wishListSizeDialog.setLoading(false);
        wishListSizeDialog.dismissDialog(true);

        if (success) {
            SnackbarManager.getInstance().showMessage(this, getResources().getString(R.string.product_detail_wish_list_saved), mainContainer,
                    false, 0);
        } else {
            SnackbarManager.getInstance().showMessage(this, getResources().getString(R.string.product_detail_wish_list_failed), mainContainer,
                    false, 0);
        }
    }

    @Override
    public void onWishListsLoaded(boolean success, ApiResult result) {

    }

    @Override
    public void onWishListCreated(boolean success, ApiResult result) {

    }

    @Override
    public void onWishListDeleted(boolean success, ApiResult result) {

    }

    @Override
    public void onStatus(boolean success, ApiResult result) {

    }

    @Override
    public void onSubscribed(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onSaved(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onDeleted(boolean success, ApiResult result, JSONObject data) {
        // Success counts as a completed basket add.
        setLoading(false, false);

        if (success) {
            onAddedToBasket();
        }
        else{
            String error = null;

            // Result code 987 uses the server message, with a fixed text as fallback, and
            // refreshes the basket icon. Code 409 always shows the out-of-stock text. Any other
            // code shows the server message, falling back to the out-of-stock text.
            if (result.getCode() == 987) {
                error = result.getMessage();

                if (error == null || error.isEmpty()) {
                    error = "Error adding product to cart - cart has been cleared";
                }

                refreshBasketState();
            } else if (result.getCode() == 409) {
                error = getResources().getString(R.string.dialog_out_of_stock_message);
            } else {
                error = result.getMessage();

                if (error == null || error.isEmpty()) {
                    error = getResources().getString(R.string.dialog_out_of_stock_message);
                }
            }

            SnackbarManager.getInstance().showMessage(getApplicationContext(), error, mainContainer, false, 0);
        }
    }

    @Override
    public void onUpdated(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onFetched(boolean success, ApiResult result, JSONObject data) {
        // Handled like a basket-add reply: success runs onAddedToBasket, and failure shows the
        // server message or a fixed add-to-cart error.
        setLoading(false, false);

        if (success) {
            onAddedToBasket();
        } else {
            String error = result.getMessage();

            if (error == null || error.isEmpty()) {
                error = "Error adding product to cart";
            }

            SnackbarManager.getInstance().showMessage(getApplicationContext(), error, mainContainer, false, 0);
        }
    }

    @Override
    public void onArrayResult(boolean success, ApiResult result, JSONArray data) {

    }

    @Override
    public void onItem(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onLiked(boolean success, ApiResult result, JSONObject data) {
        // Same handling as onFetched.
        setLoading(false, false);

        if (success) {
            onAddedToBasket();
        } else {
            String error = result.getMessage();

            if (error == null || error.isEmpty()) {
                error = "Error adding product to cart";
            }

            SnackbarManager.getInstance().showMessage(getApplicationContext(), error, mainContainer, false, 0);
        }
    }

    @Override
    public void onShared(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onReported(boolean success, ApiResult result, JSONObject data) {
        // The loader is cleared and the refine button shown again whatever the outcome. Success
        // opens checkout with the productDetailAndroidPay extra set.
        setLoading(false, false);
        fab.setVisibility(View.VISIBLE);

        if (success) {
            Intent checkoutIntent = new Intent(this, CheckoutActivity.class);
            checkoutIntent.putExtra("productDetailAndroidPay", true);
            startActivity(checkoutIntent);
        } else {
            SnackbarManager.getInstance().showMessage(getApplicationContext(),
                    result.getMessage(), mainContainer, false, 0);
        }
    }

    @Override
    public void onFollowed(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onDeletedItem(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult result, JSONObject data) {
        // Success confirms the order for the current customer account and marks the basket as
        // express checkout, leaving the loading screen up. Only failure clears the loader,
        // restores the button and shows the error.
        if (success) {
            Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, true, null);
            Basket.getInstance().setExpressCheckout(true);
        } else {
            setLoading(false, false);
            fab.setVisibility(View.VISIBLE);
            SnackbarManager.getInstance().showMessage(this,
                    result.getMessage(), mainContainer, false, 0);
        }
    }

    @Override
    public void onSent(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onPublished(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onAdded(boolean success, ApiResult result) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult result) {

    }

    @Override
    public void onCleared(boolean success, ApiResult result) {

    }

    @Override
    public void onError(boolean success, ApiResult apiResult) {

    }

    @Override
    public void onBackPressed()
    {
        // Stops any fling in progress before handing the back press to the superclass.
        productGrid.stopScroll();
        super.onBackPressed();
    }
}
