/*
 * Loads product details by SKU through the SearchManager2 singleton and passes the outcome to the
 * listener given to load. The loader itself is the callback handed to loadProduct. Of its callback
 * methods, only onProductsError forwards anything, and it reads the details from the singleton
 * rather than from the callback arguments.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.d.a.callback.ProductsCallback;
import com.app.sdk.error.ApiResult;
import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductReview;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLoader implements ProductsCallback, AccountContract {

    /**
     * Replaced on every load, so any result that arrives after a newer load goes to the newest
     * listener.
     */
    private AccountListener listener;

    @Override
    public void load(@NonNull AccountListener accountListener, String sku) {
        listener = accountListener;
        SearchManager2.getInstance().loadProduct(this, sku);
    }

    @Override
    public void onProductsError(boolean success, String message) {

        if (success) {
            listener.onSuccess(SearchManager2.getInstance().getSkuDetail());
        } else {
            listener.onFailure();
        }
    }

    @Override
    public void onProducts(boolean success, List<ProductReview> list, ApiResult apiResult) {

    }

    @Override
    public void onProductsJson(boolean success, JSONArray jsonArray, ApiResult apiResult) {

    }

    @Override
    public void onProductDetail(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }
}
