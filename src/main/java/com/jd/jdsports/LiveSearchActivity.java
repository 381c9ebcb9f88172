/*
 * Search screen that shows trending phrases, recent searches and recently viewed products until
 * the user types, then replaces them with live suggestions from SearchManager2, and finishes with
 * the chosen keyword as its result. Each text change calls loadSuggestions with this activity as
 * the callback, and onStringResult rebuilds the results adapter from the suggestions stored on the
 * manager. Quick buy runs as a chain of asynchronous steps: loadProduct, then a size picker in
 * onProductsError, then an optional customisation screen (request 678), then addProductToBasket.
 * The loader overlay and the search view's focus are switched on and off around these steps.
 */
package com.jd.jdsports;

import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.adapters.GridSpacingItemDecoration;
import com.jd.jdsports.ui.adapters.KeywordAdapter;
import com.jd.jdsports.ui.adapters.ProductListAdapter2;
import com.jd.jdsports.ui.adapters.SearchAdapter;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialog;
import com.jd.jdsports.ui.productdetail.materialsizedialog.SizePickerDialogBuilder;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.RecentlyViewedStore;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.ProductsCallback;
import com.d.a.callback.StringResultCallback;
import com.d.a.callback.TokenCallback;
import com.app.core.model.payment.Basket;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.shop.product.model.SearchTerm;
import com.shop.product.model.VariantProduct;
import com.shop.app.model.content.SearchManager2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveSearchActivity extends AppCompatActivity implements
        StringResultCallback,
        ProductsCallback,
        TokenCallback,
        SearchAdapter.SearchListener,
        KeywordAdapter.OnKeywordClickListener,
        ProductListAdapter2.OnProductActionListener{


    private Toolbar toolbar;
    private ActionBar actionBar;
    private SearchView searchView; //Reference to the search view on the toolbar
    /**
     * Both hold this activity. They are assigned at the end of onCreate, before the menu callbacks
     * and suggestion results can use them.
     */
    private StringResultCallback searchListener;
    private SearchAdapter.SearchListener itemListener;
    private LinearLayout homeContainer;
    private RelativeLayout loaderContainer;
    private LinearLayout recentProductsContainer;

    private LinearLayout trendingContainer;
    private RecyclerView trendingRecycler;
    private KeywordAdapter trendingAdapter;
    private LinearLayout recentContainer;
    private RecyclerView recentRecycler;
    private KeywordAdapter recentAdapter;

    private RecyclerView recentlyViewedRecycler;
    private ProductListAdapter2 recentlyViewedAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Grid column count from the prod_list_columns integer resource. It is read again on
     * configuration change, so the adapter and the layout manager stay in step.
     */
    private int columnCount;

    private RecyclerView resultsRecycler;
    private SearchAdapter resultsAdapter;

    private SizePickerDialog sizeDialog;
    /**
     * Product loaded for quick buy. It is set in onProductsError and read later by the size
     * listener and by onAddedToBasket.
     */
    private ProductDetails selectedProduct;
    /**
     * SKU chosen in the size picker, kept while the customisation screen is open so
     * onActivityResult can add that SKU with the returned customisations.
     */
    private String customisedSku;

    /**
     * Preferences file and key that hold the recently viewed products as a JSON array string.
     */
    private final String prefsName = "RecentlyViewedPrefs";
    private final String recentlyViewedTitle = "Recently Viewed";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        toolbar = (Toolbar)findViewById(R.id.search_toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        homeContainer = (LinearLayout)findViewById(R.id.search_home_container);
        loaderContainer = (RelativeLayout)findViewById(R.id.search_loader_container);

        //Get trending terms and recent searches
        initTrending();
        // These lookups must happen here, because the query listener, onToken and
        // setLoadingVisible later show or hide the containers found here.
        initRecent();
        initRecentlyViewed();
        initResults();

        //Set listeners
        searchListener = this;
        itemListener = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.live_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // An unbounded maximum width lets the search view stretch across the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
        // listening to search query text change
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                String queryString = query.toString();
                // An empty query drops the results adapter and shows the home panels again. A
                // non-empty query hides them and requests suggestions, which appear only when
                // onStringResult installs a new adapter.
                if (queryString.isEmpty()){
                    //Clear old suggestions
                    if (resultsAdapter != null){
                        resultsAdapter.clear();
                    }
                    resultsRecycler.setAdapter(null);
                    homeContainer.setVisibility(View.VISIBLE);
                    recentProductsContainer.setVisibility(View.VISIBLE);
                }else{
                    SearchManager2.getInstance().loadSuggestions(searchListener, queryString);
                    homeContainer.setVisibility(View.GONE);
                    recentProductsContainer.setVisibility(View.GONE);
                    resultsRecycler.setVisibility(View.VISIBLE);
                }
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting the typed text returns it with userSearch set to true and closes the
                // screen.
                returnSearchResult(query, true);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        // Tablets are locked to landscape (either way round) when the menu is built, not in
        // onCreate.
        if (DeviceUtil.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnValue;
        switch(item.getItemId()){
            // The up button behaves like back, so no keyword result is set on this path.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations closes or covers the screen without a transition
        // animation.
        overridePendingTransition(0,0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity declares it handles. The
        // grid is rebuilt with the column count from the current resources.
        columnCount = getResources().getInteger(R.integer.prod_list_columns);
        // The adapter is null when no recently viewed products were stored, so there is no grid to
        // rebuild.
        if (recentlyViewedAdapter != null) {
            recentlyViewedAdapter.setLayoutMode(columnCount);
            gridLayoutManager = new GridLayoutManager(this, columnCount);
            recentlyViewedRecycler.setLayoutManager(gridLayoutManager);
        }
    }

    private void initTrending(){
        trendingContainer = (LinearLayout)findViewById(R.id.search_trending_container);
        trendingRecycler = (RecyclerView)findViewById(R.id.trending_recycler);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        trendingRecycler.setLayoutManager(lm);
        //Make call to get trending terms
        SearchManager2.getInstance().loadPhrases(this);
    }

    private void initRecent(){
        recentContainer = (LinearLayout)findViewById(R.id.search_recent_container);
        recentRecycler = (RecyclerView)findViewById(R.id.recent_recycler);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recentRecycler.setLayoutManager(lm);
        List<SearchTerm> recents = RecentlyViewedStore.getInstance().getRecentSearches(this);
        // With no recent searches, no adapter is created and the container keeps the visibility
        // set in the layout.
        if (recents.size() != 0) {
            recentAdapter = new KeywordAdapter(recents, getBaseContext(), this);
            recentRecycler.setAdapter(recentAdapter);
            recentContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initRecentlyViewed(){
        columnCount = getResources().getInteger(R.integer.prod_list_columns);
        recentProductsContainer = (LinearLayout) findViewById(R.id.search_recent_products_container);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // An empty default means nothing is stored. In that case the whole grid setup is skipped,
        // and recentlyViewedRecycler and recentlyViewedAdapter stay null.
        String recentlyViewedString = prefs.getString(recentlyViewedTitle, "");
        try {
            if (!recentlyViewedString.isEmpty()){
                // The JSON is parsed before any view changes, so malformed data goes straight to
                // the catch and leaves the container at its layout visibility.
                JSONArray productsArray = new JSONArray(recentlyViewedString);
                recentProductsContainer.setVisibility(View.VISIBLE);
                recentlyViewedRecycler = (RecyclerView) findViewById(R.id.search_recently_viewed_products_recycler);
                gridLayoutManager = new GridLayoutManager(this, columnCount);
                // Auto-measure, together with nested scrolling turned off below, lets the grid
                // take its full height inside the enclosing NestedScrollView instead of scrolling
                // on its own.
                gridLayoutManager.setAutoMeasureEnabled(true);
                recentlyViewedRecycler.setLayoutManager(gridLayoutManager);
                recentlyViewedRecycler.setHasFixedSize(true);
                recentlyViewedRecycler.setNestedScrollingEnabled(false);
                RecyclerView.ItemAnimator itemAnimator = recentlyViewedRecycler.getItemAnimator();
                // Change animations are turned off, so rebinding an item refreshes it without a
                // cross-fade.
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }

                GridSpacingItemDecoration spacingItemDecoration = new GridSpacingItemDecoration(DeviceUtil.dpToPx(5));
                recentlyViewedRecycler.addItemDecoration(spacingItemDecoration);
                recentlyViewedAdapter = new ProductListAdapter2(this, productsArray, this, columnCount);
                recentlyViewedRecycler.setAdapter(recentlyViewedAdapter);
                recentlyViewedRecycler.setVisibility(View.VISIBLE);
                NestedScrollView topScrollView = (NestedScrollView)findViewById(R.id.search_home_scroll_view);
                // Any scroll of the home panel hides the soft keyboard, so the keyboard does not
                // cover the products while browsing.
                topScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(recentlyViewedRecycler.getWindowToken(), 0); //hide keyboard if visible
                    }
                });
            }


        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }
    }

    private void initResults(){
       resultsRecycler = (RecyclerView)findViewById(R.id.results_recycler);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        resultsRecycler.setLayoutManager(lm);
    }

    @Override
    public void onStringResult(boolean success, String result){
        //Get updated results and update the adapter
        List<SearchTerm> keywords = SearchManager2.getInstance().getKeywordSuggestions();
        List<VariantProduct> products = SearchManager2.getInstance().getProductSuggestions();
        resultsAdapter = new SearchAdapter(keywords, products, getBaseContext(), itemListener);
        resultsRecycler.setAdapter(resultsAdapter);
    }

    @Override
    public void onKeywordClick(String keyword){
        // The keyword is returned with userSearch set to true.
        returnSearchResult(keyword, true);
    }

    @Override
    public void onKeywordClicked(String keyword) {
        // The keyword is returned with userSearch false, so the extra is left out of the result
        // bundle.
        returnSearchResult(keyword, false);
    }

    @Override
    public void onProductClick(String productId){
        // The detail screen replaces this one, and no result is set, so the caller receives
        // Android's default cancelled result.
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("sku", productId);
        startActivity(intent);
        //Pop this activity off the stack and close it
        finish();
        TimingTracker.getInstance().startTiming("Products", "get_product_detail", System.currentTimeMillis());
    }

    @Override
    public void onQuickBuy(String productID) {
        // The response arrives in onProductsError. Focus is turned back on in addProductToBasket.
        SearchManager2.getInstance().loadProduct(this, productID); //Quick Buy initiated. Call search API to load the details
        //Now disable the focus in the search view and show the loader
        searchView.setFocusable(false);
        setLoadingVisible(true);
    }

    @Override
    public void onProductClick2(String productId){
        //Create intent for product detail activity and add the productId to it
        TimingTracker.getInstance().startTiming("Products", "get_product_detail", System.currentTimeMillis());
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("sku", productId);
        startActivity(intent);
    }

    private void returnSearchResult(String searchResult, boolean userSearch){
        // The term is saved first, so initRecent lists it the next time the screen opens.
        RecentlyViewedStore.getInstance().addSearch(this, searchResult);
        //Add to the calling activities/fragments
        Intent data = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchResult);
        // Callers should treat a missing userSearch extra as false.
        if (userSearch){
            bundle.putBoolean("userSearch", true);
        }
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onAddedToBasket(){
        MenuManager.getInstance().updateBasketIcon(getBaseContext(), Basket.getInstance().getItemCount());
        MainActivity main = MainActivity.getInstance();
        main.showAddedToBasket(500); //Add cart bounce animation
        String message = selectedProduct.getName() + " " + getResources().getString(R.string.search_added_to_basket_text);
        SnackbarManager.getInstance().showMessage(getApplicationContext(), message, homeContainer, false, 0);
        // The tracked quantity "1" matches the fixed quantity that addProductToBasket passes to
        // addToCart.
        AnalyticsTracker.getInstance().trackBasketChange(selectedProduct.getSku(),
                selectedProduct.getName(),
                selectedProduct.getBrandName(),
                "1",
                selectedProduct.getPrice(),
                selectedProduct.getCategoryPath(),
                selectedProduct.getCurrency(), true, false, getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search intent delivered to the running screen puts its query into the search view
        // without submitting it, then clears focus.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra("query");
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }

    }

    @Override
    public void onProducts(boolean success, List<ProductReview> products, ApiResult result) {

    }

    @Override
    public void onProductsJson(boolean success, JSONArray products, ApiResult result) {

    }

    @Override
    public void onProductDetail(boolean success, ApiResult result, JSONObject response) {

    }

    @Override
    public void onToken(boolean success, String result) {
        // On failure nothing is set, and the trending container keeps its layout visibility.
        if (success){
             //Get trending terms
            List<SearchTerm> keywords = SearchManager2.getInstance().getKeywordSuggestions();
            trendingAdapter = new KeywordAdapter(keywords, getBaseContext(), this);
            trendingRecycler.setAdapter(trendingAdapter);
            trendingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProductsError(boolean success, String errorMsg) {
        //Clear quick buy loader
        setLoadingVisible(false);
        //Load product detail obtained, now sizeDialog to popup provided there are available sizes
        if (success) {
            //Show sizes
            selectedProduct = SearchManager2.getInstance().getSkuDetail();
            // The sorted options are requested before getOptionNames and getOptionInStock are read
            // for the dialog.
            selectedProduct.getSortedOptions();
            // The dialog is centred on the window. For example, a 1080 by 1920 decor view gives a
            // centre of 540, 960.
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
           final String[]sizes = selectedProduct.getOptionNames();
            // With no sizes, an out-of-stock message is shown and no dialog is built.
            if (sizes.length == 0){
                SnackbarManager.getInstance().showMessage(getApplicationContext(), getResources().getString(R.string.dialog_out_of_stock_message), homeContainer, true, 0);
                return;
            }
            sizeDialog = new SizePickerDialogBuilder()
                    .setContext(this)
                    .setMode(2)
                    .setCenterX(width / 2)
                    .setCenterY(height / 2)
                    .setRevealX(0)
                    .setRevealY(0)
                    .setSizeLabels(sizes)
                    .setEnabledFlags(selectedProduct.getOptionInStock())
                    .setProductTitle(selectedProduct.getName())
                    .setTitleSuffix(selectedProduct.getPrice())
                    .setTitleExtra(selectedProduct.getCurrency())
                    .setListener(new SizePickerDialog.OnSizeSelectedListener() {
                        @Override
                        public void onSizeSelected(int which, String selectedSize) {
                            //Check for customisations
                            String skuId = selectedProduct.setSku(sizes[which]);
                            if(selectedProduct.getCustomisationSets() != null) {
                                customisedSku = skuId;
                                Intent intent = new Intent(getApplicationContext(), CustomisationActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("sku", skuId);
                                bundle.putString("size", sizes[which]);
                                bundle.putString("image", new ResizedImageUrls(selectedProduct.getMainImage(), true).getPrimaryUrl());
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 678);
                            }else{
                                addProductToBasket(skuId, null);
                            }

                        }
                    })
                    .build();
            sizeDialog.show();
        } else {
            // The loader was already hidden at the top of the method, so this second call changes
            // nothing visible.
            setLoadingVisible(false); //Clear the loader again
            String message = "Error fetching product sizes";
            // A non-empty error text from the caller replaces the generic message.
            if (errorMsg != null && !errorMsg.isEmpty()){
                message = errorMsg;
            }
            SnackbarManager.getInstance().showMessage(getApplicationContext(), message, homeContainer, false, 0);
        }

    }


    /**
     * Always adds a quantity of 1. The size dialog must have been shown, since it is dismissed
     * first. Only onLiked, onFetched, onShared and onDeleted react to the outcome.
     */
    private void addProductToBasket(final String skuID, JSONArray customisation){
        // The picker is dismissed before the request starts, so a second size tap cannot add the
        // item again while the loader is showing.
        sizeDialog.dismissDialog(false); //Dismiss the sizePicker
        setLoadingVisible(true);
        // Focus is turned back on here after onQuickBuy turned it off.
        searchView.setFocusable(true); //Enable focus in search
        Basket.getInstance().addToCart(skuID, 1, customisation, new ActionCallback() {
            @Override
            public void onSaved(boolean success, ApiResult result, JSONObject result2) {

            }

            @Override
            public void onLiked(boolean success, ApiResult result, JSONObject url) {
                setLoadingVisible(false);
                if (success){
                    onAddedToBasket();
                }else {
                    // When the failure result has no message, a fixed fallback text is shown.
                    String errorMessage = result.getMessage();
                    if (errorMessage == null || errorMessage.isEmpty()){
                       errorMessage = "Error adding product to cart";
                    }
                    SnackbarManager.getInstance().showMessage(getApplicationContext(), errorMessage, homeContainer, false, 0);
                }
            }

            @Override
            public void onFollowed(boolean success, ApiResult result, JSONObject url) {

            }



            @Override
            public void onUpdated(boolean success, ApiResult result, JSONObject result2) {

            }

            @Override
            public void onDeleted(boolean success, ApiResult result, JSONObject result2){
                // A new cart (the first product added) reports here.
                onFetched(success, result, result2);
            }

            @Override
            public void onArrayResult(boolean success, ApiResult result, JSONArray array) {

            }

            @Override
            public void onFetched(boolean success, ApiResult result, JSONObject url) {
                setLoadingVisible(false);
                String errorMessage = "";
                if (success){
                   onAddedToBasket();
                }else {
                    // Code 987 shows the server message or a fallback, then refreshes the basket
                    // icon through clearBasket. Code 409 always shows the out-of-stock text. Any
                    // other code shows the server message, falling back to the out-of-stock text.
                    if (result.getCode() == 987){
                        errorMessage = result.getMessage();
                        if (errorMessage == null || errorMessage.isEmpty()){
                            errorMessage = "Error adding product to cart - cart has been cleared";
                        }
                        clearBasket();
                    }else if(result.getCode() == 409){
                        errorMessage = getResources().getString(R.string.dialog_out_of_stock_message);
                    }else {
                        errorMessage = result.getMessage();
                        if (errorMessage == null || errorMessage.isEmpty()){
                            errorMessage = getResources().getString(R.string.dialog_out_of_stock_message);
                        }
                    }
                    SnackbarManager.getInstance().showMessage(getApplicationContext(), errorMessage, homeContainer, false, 0);
                }
            }

            @Override
            public void onSubscribed(boolean success, ApiResult result, JSONObject url) {

            }

            @Override
            public void onShared(boolean success, ApiResult result, JSONObject url) {
                setLoadingVisible(false);
                if (success){
                    onAddedToBasket();
                }else {
                    String errorMessage = result.getMessage();
                    if (errorMessage == null || errorMessage.isEmpty()){
                       errorMessage = "Error adding product to cart";
                    }
                    SnackbarManager.getInstance().showMessage(getApplicationContext(), errorMessage, homeContainer, false, 0);
                }
            }

            @Override
            public void onReported(boolean success, ApiResult result, JSONObject url) {

            }

            @Override
            public void onStatus(boolean success, ApiResult status) {

            }

            @Override
            public void onError(boolean success, ApiResult result) {

            }

            @Override
            public void onLoaded(boolean success, ApiResult result, JSONObject url) {

            }
        });
        // Timing starts after addToCart returns, because the request completes later through the
        // callback.
        TimingTracker.getInstance().startTiming("Basket", "add_product_basket", System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The customisation form returns the chosen customisations for the size picked before it.
        if (requestCode == 678 && resultCode == RESULT_OK && data != null) {
            try {
                // The customisations come back as a JSON string extra. If parsing fails, the
                // exception is logged and nothing is added to the basket.
                addProductToBasket(customisedSku, new JSONArray(data.getStringExtra("customisations")));
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }
    }

    private void clearBasket(){
        // Only the basket icon is refreshed, from the basket's current item count. The basket
        // itself is not changed here.
        MenuManager.getInstance().updateBasketIcon(this, Basket.getInstance().getItemCount());
    }

    public void setLoadingVisible(boolean visible){
        if (visible){
            // Showing the loader also hides the keyboard, using the window token of the recently
            // viewed grid.
            loaderContainer.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recentlyViewedRecycler.getWindowToken(), 0); //hide keyboard if visible
        }else {
            loaderContainer.setVisibility(View.GONE);
        }
    }
}
