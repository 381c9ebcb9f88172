// Stand-in for the Wallet API's LineItem: one basket line (or the shipping line) of a Cart.
// Builder names as the app calls them: a(String) description, b quantity, c unit price,
// d total price, e currency, a(int) role, a() build.
package com.google.android.gms.wallet;

public final class LineItem {

    String description;
    String quantity;
    String unitPrice;
    String totalPrice;
    String currencyCode;
    int role;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final LineItem item = new LineItem();

        public Builder a(String description) { item.description = description; return this; }
        public Builder b(String quantity) { item.quantity = quantity; return this; }
        public Builder c(String unitPrice) { item.unitPrice = unitPrice; return this; }
        public Builder d(String totalPrice) { item.totalPrice = totalPrice; return this; }
        public Builder e(String currencyCode) { item.currencyCode = currencyCode; return this; }
        public Builder a(int role) { item.role = role; return this; }
        public LineItem a() { return item; }
    }
}
