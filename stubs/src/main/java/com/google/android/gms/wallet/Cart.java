// Stand-in for the Wallet API's Cart and its Builder.
package com.google.android.gms.wallet;

import java.util.List;

/**
 * Builds a cart from currency, total and line items, but unlike the public Cart it offers no
 * getters and is not Parcelable.
 */
public final class Cart {

    String currencyCode;
    String totalPrice;
    List<LineItem> lineItems;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Cart cart = new Cart();

        public Builder setCurrencyCode(String currencyCode) { cart.currencyCode = currencyCode; return this; }
        public Builder setTotalPrice(String totalPrice) { cart.totalPrice = totalPrice; return this; }
        public Builder setLineItems(List<LineItem> lineItems) { cart.lineItems = lineItems; return this; }
        public Cart build() { return cart; }
    }
}
