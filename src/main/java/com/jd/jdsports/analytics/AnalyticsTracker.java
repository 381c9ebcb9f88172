package com.jd.jdsports.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.appsee.Appsee;
import com.shop.app.model.content.FacetSelection;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductSummary;
import com.google.android.gms.analytics.a.a_2;
import com.google.android.gms.analytics.a.b_2;
import com.google.android.gms.analytics.a.c_2;
import com.google.android.gms.analytics.b_2.b_3;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.jd.jdsports.JDApplication;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding page state (list name, sort, filters, source, item count) that is attached to
 * later events. It also holds pending products and promotions that are sent in batches. Methods
 * checking initialized do nothing before initialize, and the pending lists stay null until then.
 */
public class AnalyticsTracker {

    // Types of entry point
    public enum EntryPoint {
        MENU,           // Off main menu
        BANNER,         // From Big banner
        SEARCH,         // From a search
        PUSH,           // Push notification
        DEEP_LINK,      // Deep link
        APP_INDEX,      // App indexing search result
    }

    // Checkout type
    public enum CheckoutType {
        GUEST,          // Guest login
        NEW,            // New account
        RETURNING,      // Login
        ANDROID_PAY,     // Android pay
    }

    /**
     * Created on the first getInstance call and kept in a static field.
     */
    private static AnalyticsTracker instance = null;
    private d_2 tracker;

    // Global variables
    private boolean initialized = false;
    /**
     * "None" is what events carry when the matching setter has not been called.
     */
    private String listName = "None";
    private String sourceLabel;
    private String sortOrder = "None";
    private String filters = "None";
    private String currencyCode;
    private String pageLabel;
    private boolean productTrackingEnabled = true;
    private int itemCount = 0;

    // Custom dimensions
    public static int sortDimension = 2;
    /**
     * Dimension indexes attached to events. Changing one moves that value to another index in
     * every event using it.
     */
    public static int filterDimension = 3;
    public static int sourceDimension = 13;
    public static int itemCountDimension = 14;

    // Pending promotions and products waiting to be sent
    private List<c_2> pendingPromotions;
    private List<a_2> pendingProducts;
    private List<a_2> pendingPurchaseProducts;

    /**
     * Protected, so outside subclasses, instances come from getInstance.
     */
    protected AnalyticsTracker() {}

    /**
     * Get the singleton instance of this class
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    /**
     * Initialization routine.
     *
     * @param application Android application
     */
    public void initialize(JDApplication application, String currencyCode, String categoryVersion) {
        // Fresh lists replace any pending items, so calling initialize again drops everything not
        // yet sent. categoryVersion becomes the category of every timing.
        this.tracker = application.getTracker();

        TimingTracker.getInstance().setTracker(tracker, categoryVersion);

        this.currencyCode = currencyCode;

        pendingPurchaseProducts = new ArrayList<a_2>();
        pendingProducts = new ArrayList<a_2>();
        pendingPromotions = new ArrayList<>();
        initialized = true;
    }

    /**
     * Set the product list name
     */
    public void setListName(String listName) {
        this.listName = listName;
    }

    /**
     * Set the source label (e.g. "Menu: Basketball", "Search: Term")
     */
    public void setSourceLabel(EntryPoint source, String label) {
        // Uses the constant name, so MENU with "Basketball" gives "MENU: Basketball".
        sourceLabel = source.name() + ": " + label;
    }

    /**
     * Reset only when sendImpressions actually sends.
     */
    public void incrementItemCount() {
        itemCount++;
    }

    /**
     * Set the sort order
     */
    public void setSortOrder(Context context, int index) {
        // Indexes 0 to 3 pick an array entry, so the array needs at least four entries. Any other
        // index, including -1, gives "None".
        String[] names = context.getResources().getStringArray(R.array.analytics_product_list_sort_array);

        if (names != null) {
            switch(index) {
                case 0: sortOrder = names[0]; break;
                case 1: sortOrder = names[1]; break;
                case 2: sortOrder = names[2]; break;
                case 3: sortOrder = names[3]; break;
                default: sortOrder = "None"; break;
            }
        }
    }

    /**
     * Set the filters, given a list of facet selections
     */
    public void setFilters(List<FacetSelection> facetSelections) {
        // Example: selections Colour/Red, Size/9, Colour/Blue give "Colour=Red,Blue+Size=9".
        // Values for one name keep input order, but names follow HashMap iteration order, not
        // input order. Null or empty input gives "None".
        this.filters = "";

        if (facetSelections == null || facetSelections.size() == 0) {
            this.filters = "None";
            return;
        }

        // Combine all facet selections of the same name
        Map<String,String> facetMap = new HashMap<>();

        for (int i=0; i<facetSelections.size(); i++) {
            FacetSelection selection = facetSelections.get(i);
            String name = selection.getName();

            // A repeated name appends its display name after a comma.
            if (facetMap.containsKey(name)) {
                String value = facetMap.get(name);
                value += "," + selection.getDisplayName();
                facetMap.put(selection.getName(), value);
            }
            else {
                facetMap.put(selection.getName(), selection.getDisplayName());
            }
        }

        // Now convert to a string
        int index = 1;

        for (Map.Entry<String,String> entry : facetMap.entrySet()) {
            String name = entry.getKey();
            String displayName = entry.getValue();

            this.filters += name + "=" + displayName;

            // Puts "+" only between entries, never after the last one.
            if (index < facetMap.size()) {
                this.filters += "+";
            }

            index++;
        }
    }

    /**
     * Track a screen view
     */
    public void trackScreen(String screenName) {
        if (initialized) {
            tracker.a(screenName);
            tracker.a(new com.google.android.gms.analytics.b_2.a_2().a());
            Appsee.startScreen(screenName);
        }
    }

    /**
     * Add a product to the list of pending products. The pending
     * list will be sent when sendImpressions is called.
     */
    public void addProductImpression(ProductSummary product, int position, String listName) {
        // A position-0 item is added only while tracking is enabled, and adding it disables
        // tracking. Later position-0 calls are then skipped until a call with any other position
        // turns tracking back on. So the first item is recorded once, not again each time position
        // 0 comes round.
        if (initialized) {

            // If position is not 0 (not the first product) then we can enable tracking
            if (position != 0) {
                productTrackingEnabled = true;
            }

            if (productTrackingEnabled) {
                a_2 analyticsProduct = new a_2()
                        .a(product.getSku())
                        .b(product.getName())
                        .c(product.getBrandName())
                        .a(position);

                String price = product.getPrice();

                if (price != null) {
                    // A null price just leaves the price off, but a non-numeric string throws
                    // NumberFormatException.
                    analyticsProduct.a(Double.parseDouble(price));
                }

                pendingProducts.add(analyticsProduct);
            }

            // If the position is 0 (first in list) then disable tracking for the rest of the products
            if (position == 0) {
                productTrackingEnabled = false;
            }
        }
    }

    /**
     * Send all pending impression events
     */
    public void sendImpressions() {
        // Sort, filter, source and item count are read when this runs, not when items were added.
        // Nothing is sent while the list is empty, and in that case itemCount keeps growing until
        // a send finally resets it.
        b_3 builder = new b_3()
                .a("Enhanced e-commerce")
                .b("Impressions")
                .c("Product list")
                .a(sortDimension, sortOrder)
                .a(filterDimension, filters)
                .a(sourceDimension, sourceLabel)
                .a(itemCountDimension, Integer.toString(itemCount));

        // Only send if there are pending products
        if (pendingProducts != null && pendingProducts.size() > 0) {

            // Loop through all products and add to the builder
            for (a_2 product : pendingProducts) {
                builder.a(product, listName);
            }

            tracker.a(builder.a());
            pendingProducts.clear();
            itemCount = 0;
        }
    }

    /**
     * Track a click on a product.
     */
    public void trackProductClick(ProductSummary product, int position, String listName) {
        if (initialized) {

            a_2 analyticsProduct = new a_2()
                    .a(product.getSku())
                    .b(product.getName())
                    .c(product.getBrandName())
                    .a(position);

            String price = product.getPrice();

            if (price != null) {
                analyticsProduct.a(Double.parseDouble(price));
            }

            // The action carries the list name last stored through setListName.
            b_2 action = new b_2("click")
                    .d(this.listName);

            b_3 builder = new b_3()
                    .a("Enhanced e-commerce")
                    .b("Clicks")
                    .c("Product list")
                    .a(analyticsProduct)
                    .a(sourceDimension, sourceLabel)
                    .a(action);

            tracker.a("&cu", product.getCurrency());
            tracker.a(builder.a());
        }
    }

    /**
     * Track a product detail view
     */
    public void trackProductDetail(ProductDetails product, int position, String listName) {
        if (initialized) {

            // The price is parsed without a null check, so it must be a numeric string here. A
            // position of -1 means no position is set.
            a_2 analyticsProduct = new a_2()
                    .a(product.getSku())
                    .b(product.getName())
                    .a(Double.parseDouble(product.getPrice()))
                    .d(listName)
                    .c(product.getBrandName());

            if (position != -1) {
                analyticsProduct.a(position);
            }

            b_2 action = new b_2("detail")
                    .d(this.listName);

            com.google.android.gms.analytics.b_2.d_2 builder = new com.google.android.gms.analytics.b_2.d_2()
                    .a(analyticsProduct)
                    .a(action)
                    .a(sourceDimension, sourceLabel);

            tracker.a("Product details");
            tracker.a("&cu", product.getCurrency());
            tracker.a(builder.a());
        }
    }

    /**
     * Add a product to be used for a variant impression.
     */
    public void addProductImpressionById(String productId, String productName, int position) {
        // This shares pendingProducts with addProductImpression, so whichever send method runs
        // next takes items added by either.
        if (initialized) {
            a_2 analyticsProduct = new a_2().a(productId).b(productName).a(position);
            pendingProducts.add(analyticsProduct);
        }
    }

    /**
     * Send the pending variant product impressions
     */
    public void sendVariantImpressions(String listName) {
        // Unlike sendImpressions, this sends whenever the list exists, even with no entries, and
        // it leaves itemCount as it is.
        b_3 builder = new b_3()
                .a("Enhanced e-commerce")
                .b("Impressions")
                .c("Variants list");

        // Check if we have any pending products
        if (pendingProducts != null) {
            // Loop through all products and add to a impression payload
            for (a_2 product : pendingProducts) {
                builder.a(product, listName);
            }

            tracker.a(builder.a());
            pendingProducts.clear();
        }
    }

    /**
     * Track a click on a product variant
     */
    public void trackVariantClick(String productId, String productName, String variantName, int position, String listName) {
        if (initialized) {

            // Store the category
            setListName(listName);

            // Build the product
            a_2 analyticsProduct = new a_2()
                    .a(productId)
                    .b(productName)
                    .a(position)
                    .e(variantName);

            // Build the click action
            b_2 action = new b_2("click")
                    .d(this.listName);

            b_3 builder = new b_3()
                    .a("Enhanced e-commerce")
                    .b("Clicks")
                    .c("Variants list")
                    .a(analyticsProduct)
                    .a(action)
                    .a(sourceDimension, sourceLabel);

            tracker.a(builder.a());
        }
    }

    /**
     * Track a UI action event.
     */
    public void trackUiAction(String actionName) {
        if (initialized) {
            b_3 builder = new b_3()
                    .a("UI Action")
                    .b("Button click")
                    .c(actionName);

            tracker.a(builder.a());
        }
    }

    /**
     * Add a promotion to be sent with the next landing promotions payload
     */
    public void addLandingPromotion(String name, String id, String creative, int position) {

        if (initialized) {

            c_2 promotion = new c_2()
                    .a(creative)
                    .c(name)
                    .b(id)
                    .d(Integer.toString(position));

            pendingPromotions.add(promotion);
        }
    }

    /**
     * Send landing promotion impression events
     */
    public void sendLandingPromotions() {

        // Sends whenever the list exists, even when it holds no promotions.
        b_3 builder = new b_3()
                .a("Enhanced e-commerce")
                .b("Impressions")
                .c("Landing page");

        // Add all pending promotions to the payload
        if (pendingPromotions != null) {
            for (c_2 promotion : pendingPromotions) {
                builder.a(promotion);
            }

            tracker.a(builder.a());
            pendingPromotions.clear();
        }
    }

    /**
     * Track a click on a promotion
     */
    public void trackPromotionClick(String name, String id, String creative, int position) {

        if (initialized) {

            c_2 promotion = new c_2()
                    .a(creative)
                    .c(name)
                    .b(id)
                    .d(Integer.toString(position));

            b_2 action = new b_2("click");

            b_3 builder = new b_3()
                    .a("Enhanced e-commerce")
                    .b("Clicks")
                    .c(name)
                    .a(promotion)
                    .a(action);

            tracker.a(builder.a());
        }
    }

    /**
     * Track a product added to or removed from the user's basket
     */
    public void trackBasketChange(String productId, String productName, String brandName, String quantity, String price,
                                  String size, String currency, boolean isAdd, boolean isBasketIncrement, Context context)
    {
        if (initialized) {

            // Strip off the variant from the id if necessary
            if (productId != null) {
                // Only the part before the first dot is kept, so "12345.678" becomes "12345". A
                // null id becomes "".
                String[] segments = productId.split("\\.");
                productId = segments[0];
            }
            else {
                productId = "";
            }

            // Price and quantity must be numeric strings; otherwise parseDouble or parseInt
            // throws.
            a_2 analyticsProduct = new a_2()
                    .a(productId)
                    .b(productName)
                    .a(Double.parseDouble(price))
                    .b(Integer.parseInt(quantity))
                    .c(brandName);

            if (size != null) {
                analyticsProduct.d(size);
            }

            b_2 action;

            // Is this an add to or remove from basket?
            if (isAdd) {
                action = new b_2("add");
            }
            else {
                action = new b_2("remove");
            }

            action.d(listName);

            b_3 builder = new b_3()
                    .a("Enhanced e-commerce")
                    .b("Product")
                    .a(sourceDimension, sourceLabel)
                    .a(analyticsProduct)
                    .a(action);

            if (isAdd) {
                if (isBasketIncrement) {
                    builder.c("Basket increment");
                } else {
                    builder.c("Add to basket");
                }
            } else {
                builder.c("Remove from basket");
            }

            tracker.a("&cu", currency);
            tracker.a(builder.a());

            // Dispatch any pending hits
            com.google.android.gms.analytics.a_2.a(context).i();
        }
    }

    /**
     * Track the beginning of a checkout step.
     *
     * @param stage Stage of the checkout process
     * @param optionLabel Option label
     */
    public void trackCheckoutStep(int stage, String optionLabel) {
        // Only track certain steps
        if (!initialized || stage == 0) {
            return;
        }

        b_2 action = new b_2("checkout")
                .a(stage)
                .d(listName);

        if (optionLabel != null) {
            action.c(optionLabel);
        }

        b_3 builder = new b_3()
                .a("Enhanced e-commerce")
                .b("Checkout")
                .c("Stage")
                .a(sourceDimension, sourceLabel)
                .a(action);

        tracker.a(builder.a());

        // Send as Appsee event
        String pageName = "";

        switch( stage )
        {
            case 0:
                pageName = "Login";
                break;
            case 1:
                pageName = "Details";
                break;
            case 2:
                pageName = "Payment";
                break;
            default:
                break;
        }

        // Stage 1 gives "Details", stage 2 gives "Payment", and stages above 2 pass an empty name.
        Appsee.addEvent(pageName);
    }

    /**
     * Track the delivery method
     */
    public void trackDeliveryMethod(String method) {
        // Check if there is a delivery method to send
        if (!initialized || method == null) {
            return;
        }

        // Checkout options use step 0 for the checkout type, 1 for the delivery method and 2 for
        // the payment method.
        b_2 action = new b_2("checkout_option")
                .a(1)
                .c(method);

        b_3 builder = new b_3()
                .a(action)
                .a("Enhanced e-commerce")
                .b("Delivery method")
                .c(method);

        tracker.a(builder.a());
    }

    /**
     * Track the checkout type
     */
    public void trackCheckoutType(CheckoutType checkoutType) {

        if (!initialized) {
            return;
        }

        String type = "";

        // checkoutType must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch (checkoutType) {
            case NEW:
                type = "New";
                break;

            case GUEST:
                type = "Guest";
                break;

            case RETURNING:
                type = "Returning";
                break;

            case ANDROID_PAY:
                type = "Android pay";
        }

        b_2 action = new b_2("checkout_option")
                .a(0)
                .c(type);

        b_3 builder = new b_3()
                .a(action)
                .a("Enhanced e-commerce")
                .b("Checkout type")
                .c(type);

        tracker.a(builder.a());
    }

    /**
     * Track the payment method used
     */
    public void trackPaymentMethod(String method) {

        // Check if we have a payment method to send
        if (!initialized || method == null) {
            return;
        }

        b_2 action = new b_2("checkout_option")
                .a(2)
                .c(method);

        b_3 builder = new b_3()
                .a(action)
                .a("Enhanced e-commerce")
                .b("Payment method")
                .c(method);

        tracker.a(builder.a());
    }

    /**
     * Add a product for purchase
     */
    public void addPurchaseProduct(String productId, String name, String quantity, String price, String variant, String brand, String category, String currency, String couponCode, String position, String productUrl) {
        if (initialized) {

            // Strip off the variant from the id if necessary
            String[] segments = productId.split("\\.");
            productId = segments[0];

            a_2 analyticsProduct = new a_2()
                    .a(productId)
                    .b(name)
                    .a(Double.parseDouble(price))
                    .b(Integer.parseInt(quantity))
                    .c(brand);

            if (variant != null) {
                analyticsProduct.d(variant);
            }

            pendingPurchaseProducts.add(analyticsProduct);
        }
    }

    /**
     * Track a purchase
     */
    public void trackPurchase(String orderId, String cost, String tax, String couponCode, String affiliation, String shippingCost, String shippingMethod, String currency, Context context) {
        if (initialized) {
            // The action takes the currency given to initialize, while the currency argument is
            // set separately under "&cu" below.
            b_2 action = new b_2("purchase")
                    .a(orderId)
                    .a(Double.parseDouble(cost))
                    .b(Double.parseDouble(tax))
                    .b(currencyCode);

            action.d(listName);

            b_3 builder = new b_3()
                    .a("Enhanced e-commerce")
                    .b("Checkout")
                    .c("Order purchase")
                    .a(action)
                    .a(sourceDimension, sourceLabel);

            // Send the products
            for (a_2 product : pendingPurchaseProducts) {
                builder.a(product);
            }

            tracker.a("&cu", currency);
            tracker.a(builder.a());

            // Cleared only after sending, so products added later belong to the next purchase.
            pendingPurchaseProducts.clear();

            // Dispatch any pending hits
            com.google.android.gms.analytics.a_2.a(context).i();
        }
    }

    /**
     * Set the page the user was on before transitioning to another section
     * (e.g. if they were on Home before browsing, the page label would
     * be set to "Home").
     */
    public void setPageLabel(String pageLabel) {
        this.pageLabel = pageLabel;
    }

    /**
     * Track a referrer
     */
    public void trackReferrer(Intent intent, Uri referrer) {

        if (referrer == null) {
            return;
        }

        String campaignParams = null;

        String url = referrer.getHost();
        String gclid = intent.getData().getQueryParameter("gclid");

        if (referrer.getScheme().equals("http") || referrer.getScheme().equals("https")) {
            // Browser referral
            if (url.contains("google")) {
                if (gclid != null) {
                    Log.d(getClass().getName(), "Referrer: Browser (google) PPC");

                    // Google PPC
                    campaignParams = String.format("?%s=%s&%s=%s&%s=%s", "utm_medium", "cpc", "utm_source", url, "gclid", gclid);
                } else {
                    Log.d(getClass().getName(), "Referrer: Browser (google) organic");

                    // Google organic
                    campaignParams = String.format("?%s=%s&%s=%s", "utm_medium", "organic", "utm_source", url);
                }
            } else {
                Log.d(getClass().getName(), "Referrer: Browser (other website)");

                // Browser but not Google
                campaignParams = String.format("?%s=%s&%s=%s", "utm_medium", "referral", "utm_source", url);
            }
        } else if (referrer.getScheme().equals("android-app")) {
            AndroidAppUri ai = AndroidAppUri.newAndroidAppUri(referrer);
            String pack = ai.getPackageName();

            if ("com.google.android.googlequicksearchbox".equals(pack)) {
                // Google Search app
                String name = "google_app";
                Log.d(getClass().getName(), "Referrer: Google Search App");

                campaignParams = String.format("?%s=%s&%s=%s", "utm_medium", "organic", "utm_source", name);
            } else if ("com.android.chrome".equals(pack)) {
                if (gclid != null) {
                    Log.d(getClass().getName(), "Referrer: Chrome (google) PPC");

                    // From Google chrome
                    String name = "Chrome";
                    campaignParams = String.format("?%s=%s&%s=%s&%s=%s", "utm_medium", "cpc", "utm_source", name, "gclid", gclid);
                } else {
                    Log.d(getClass().getName(), "Referrer: Chrome (google) organic");

                    String name = "Chrome";

                    // From Google chrome
                    campaignParams = String.format("?%s=%s&%s=%s", "utm_medium", "organic", "utm_source", name);
                }
            }
        }

        if (campaignParams != null) {
            trackCampaign(campaignParams);
        }
    }

    /**
     * Track a campaign
     */
    public void trackCampaign(String queryString) {
        // trackReferrer builds the string with a leading "?".
        if (!initialized || queryString == null) {
            return;
        }

        // Sent as part of an event hit
        tracker.a(new b_3().d(queryString).a());
    }

    /**
     * Track a sign in (or user id being set)
     */
    public void trackUserSignIn(String regId) {
        if (initialized && regId != null) {
            // The user id is set only when customer accounts are available and regId is non-empty.
            if ( FasciaConfig.getInstance().getCustomerAccountsAvailable() && !regId.equals("") ) {
                tracker.a("&uid", regId);

                tracker.a(new b_3().a("Universal Analytics").c("Sign in").b("User Sign In").a());
            }
        }
    }
}
