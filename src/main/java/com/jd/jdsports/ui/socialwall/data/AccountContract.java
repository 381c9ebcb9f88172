package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.shop.sdk.feature.product.SkuDetail;

public interface AccountContract {
    /**
     * The result arrives later through the listener, not as a return value.
     */
    void load(@NonNull AccountListener listener, String sku);

    interface AccountListener {
        void onFailure();

        void onSuccess(SkuDetail detail);
    }
}
