/*
 * Builds and fires the intents that move the app between its main screens: checkout, product list,
 * product detail, the main activity's navigation entry, home and the barcode scanner. One shared
 * instance is reached through getInstance, and it holds no state beyond the barcode request code,
 * so the start methods can be called in any order. Each start method takes the caller's context,
 * packs the extras the target screen reads, sets the task flags and starts the screen.
 * startNavigation hands product nodes to startProductDetail and sends every other node to
 * MainActivity.
 */
package com.jd.jdsports.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.shop.app.model.content.FilterManager;
import com.shop.app.model.content.SearchManager2;
import com.shop.app.model.content.TreeNode;
import com.jd.jdsports.BarcodeActivity;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.ui.productdetail.ProductDetailActivity;

public class ActivityLauncher {
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static ActivityLauncher instance = null;
    private static String productListTag = "ProductList";
    /**
     * Request code passed to startActivityForResult for the barcode scan; the calling activity's
     * onActivityResult receives this same value (5) when the scan returns.
     */
    private final int barcodeRequestCode;

    protected ActivityLauncher() {
        barcodeRequestCode = 5;
    }

    public static ActivityLauncher getInstance() {
        if (instance == null) {
            instance = new ActivityLauncher();
        }
        return instance;
    }

    public void startCheckout(Context ctx) {
        Intent intent = new Intent(ctx, CheckoutActivity.class);
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void startProductList(Context context, String target, String filter, String searchString, boolean controlsEnabled, String webID, boolean confirmSearch) {
        Intent intent = new Intent(context, ProductListActivity.class);
        // Resets the shared FilterManager before the new list intent is built.
        FilterManager.getInstance().release();
        if (target != null) {
            intent.putExtra("target", target);
        }
        if (filter != null) {
            // An empty filter object "{}" counts as no filter, so the extra is left out and
            // analytics names the list by target alone. Otherwise the list name is the target, a
            // slash, then the filter text: target "men" with filter {"a":1} gives "men/{"a":1}",
            // and a null target gives "null/...".
            if (!filter.equals("{}")) {
                intent.putExtra("filter", filter);
                String filterName = target + "/" + filter;
                AnalyticsTracker.getInstance().setListName(filterName);
            } else {
                AnalyticsTracker.getInstance().setListName(target);
            }
        } else {
            AnalyticsTracker.getInstance().setListName(target);
        }

        String search = null;
        // With controls enabled the search string is passed through unchanged as the search extra;
        // otherwise a non-null string becomes a keywords query.
        if (controlsEnabled) {
            intent.putExtra("controlsEnabled", false);
            search = searchString;
        } else {
            if (searchString != null) {
                // Analytics gets the readable form, so "red shoes" gives "keywords=red shoes",
                // while the intent extra uses the value escaped by SearchManager2.
                search = "keywords=" + searchString;
                AnalyticsTracker.getInstance().setListName(search);
                search = "keywords=" + SearchManager2.escapeQueryValue(searchString);
            }
        }
        if (search != null) {
            intent.putExtra("search", search);
            // userSearch carries the raw typed text, and only when a search was built and
            // confirmSearch is set.
            if (confirmSearch) {
                intent.putExtra("userSearch", searchString);
            }
        }
        if (webID != null) {
            intent.putExtra("webUrl", webID);
        }
        // setFlags replaces any flags already on the intent; CLEAR_TOP closes activities above a
        // ProductListActivity already running in the task and delivers this intent to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void startProductDetail(Context context, String sku) {
        Intent intent = new Intent(context, ProductDetailActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a ProductDetailActivity already running in the task,
        // clears the screens above it and delivers the new sku to it instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sku", sku);
        context.startActivity(intent);
    }

    /**
     * Type 6 opens product detail directly. Every other type is routed through MainActivity,
     * with the position, target and filters as extras.
     */
    public void startNavigation(Context context, int position, TreeNode node) {
        // product nodes open the product detail directly
        if (node.getType() == 6) {
            startProductDetail(context, node.getTarget());
        } else {
            String target = node.getTarget();
            String filters = null;
            boolean isCollection = false;
            if (node.getFilters() != null) {
                // The filters extra carries the filter JSON as text. For type 1 it is replaced by
                // the node title.
                filters = node.getFilters().toString();
            }
            // info page
            if (node.getType() == 1) {
                filters = node.getTitle();
            }
            // inspiration collection
            if (node.getType() == 9) {
                isCollection = true;
            }

            Intent intent = new Intent(context, MainActivity.class);
            // MainActivity is reached through this action string plus the extras below; startHome
            // uses the same action without any extras.
            intent.setAction("com.jd.jdsports.managers.ACTION_NAV_MANAGER");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("position", position);
            intent.putExtra("tag", "");
            intent.putExtra("target", target);
            intent.putExtra("filters", filters);
            // searchString is put as an explicit null and tag as an empty string, so both keys
            // exist in the extras without a value.
            intent.putExtra("searchString", (String) null);
            intent.putExtra("isInspirationCollection", isCollection);
            context.startActivity(intent);
        }
    }

    public void startBarcodeScan(AppCompatActivity activity) {
        Intent intent = new Intent(activity, BarcodeActivity.class);
        // The result comes back through this activity's onActivityResult with barcodeRequestCode.
        activity.startActivityForResult(intent, barcodeRequestCode);
    }

    public void startHome(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.jd.jdsports.managers.ACTION_NAV_MANAGER");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
