// Stand-in for the Wallet API's FullWalletRequest. Builder: a(String) Google transaction id,
// a(Cart), a() build.
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    String googleTransactionId;
    Cart cart;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final FullWalletRequest request = new FullWalletRequest();

        public Builder a(String googleTransactionId) { request.googleTransactionId = googleTransactionId; return this; }
        public Builder a(Cart cart) { request.cart = cart; return this; }
        public FullWalletRequest a() { return request; }
    }
}
