// Stand-in for the Wallet API's FullWalletRequest and its Builder.
package com.google.android.gms.wallet;

/**
 * Builds a request from a transaction id and a cart, but unlike the public class it offers no
 * getters and is not Parcelable.
 */
public final class FullWalletRequest {

    String googleTransactionId;
    Cart cart;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final FullWalletRequest request = new FullWalletRequest();

        public Builder setGoogleTransactionId(String googleTransactionId) { request.googleTransactionId = googleTransactionId; return this; }
        public Builder setCart(Cart cart) { request.cart = cart; return this; }
        public FullWalletRequest build() { return request; }
    }
}
