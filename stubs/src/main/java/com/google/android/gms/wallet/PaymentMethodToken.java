// Stand-in for the Wallet API's PaymentMethodToken: the token string a full wallet carries.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
