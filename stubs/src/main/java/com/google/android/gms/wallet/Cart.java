// Stand-in for the Wallet API's Cart. Builder: b currency, a(String) total, a(List) lines,
// a() build.
package com.google.android.gms.wallet;

import java.util.List;

public final class Cart {

    String currencyCode;
    String totalPrice;
    List<LineItem> lineItems;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final Cart cart = new Cart();

        public Builder b(String currencyCode) { cart.currencyCode = currencyCode; return this; }
        public Builder a(String totalPrice) { cart.totalPrice = totalPrice; return this; }
        public Builder a(List<LineItem> lineItems) { cart.lineItems = lineItems; return this; }
        public Cart a() { return cart; }
    }
}
