// Stand-in for the Wallet API's LineItem: one basket line (or the shipping line) of a Cart.
package com.google.android.gms.wallet;

/**
 * Builds one cart line, but unlike the public LineItem it has no getters, no role constants and is
 * not Parcelable.
 */
public final class LineItem {

    String description;
    String quantity;
    String unitPrice;
    String totalPrice;
    String currencyCode;
    int role;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final LineItem item = new LineItem();

        public Builder setDescription(String description) { item.description = description; return this; }
        public Builder setQuantity(String quantity) { item.quantity = quantity; return this; }
        public Builder setUnitPrice(String unitPrice) { item.unitPrice = unitPrice; return this; }
        public Builder setTotalPrice(String totalPrice) { item.totalPrice = totalPrice; return this; }
        public Builder setCurrencyCode(String currencyCode) { item.currencyCode = currencyCode; return this; }
        public Builder setRole(int role) { item.role = role; return this; }
        public LineItem build() { return item; }
    }
}
