/*
 * Callbacks for an item chosen by id and its loaded details.
 */
package com.jd.jdsports.callbacks;

import com.shop.product.model.ProductDetails;

public interface ProductCallback {

    void onItemSelected(String id);

    void onItemLoaded(String id, ProductDetails productDetails);
    
}
