/*
 * Defines a product lookup by SKU that reports either the loaded ProductDetails or a failure to an
 * AccountListener.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.shop.product.model.ProductDetails;

public interface AccountContract {
    void load(@NonNull AccountListener listener, String sku);

    interface AccountListener {
        void onFailure();

        void onSuccess(ProductDetails detail);
    }
}
