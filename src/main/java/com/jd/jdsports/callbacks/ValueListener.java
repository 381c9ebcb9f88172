package com.jd.jdsports.callbacks;

/**
 * A product row's product, quick-buy and wish-list taps, each with the row's position.
 */
public interface ValueListener {

    void onProductClicked(int position);

    void onQuickBuyClicked(int position);

    void onWishListClicked(int position);
}
