/*
 * Delivers product results with a success flag, as ProductReview objects, a raw JSONArray, a
 * single JSONObject detail, or an error string that carries no ApiResult.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;
import com.shop.product.model.ProductReview;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ProductsCallback {
    void onProducts(boolean success, List<ProductReview> products, ApiResult result);
    void onProductsJson(boolean success, JSONArray json, ApiResult result);
    void onProductsError(boolean success, String result);
    void onProductDetail(boolean success, ApiResult result, JSONObject jsonObject);
}
