// Stand-in for the Wallet API's MaskedWalletRequest: keeps what the app puts in. Builder:
// c merchant name, a/b(boolean) the two "required" flags, b(String) currency, b(Collection)
// card networks, a(Collection) shipping countries, a(String) estimated total, a(Cart),
// a(PaymentMethodTokenizationParameters), a() build.
package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.CountrySpecification;

import java.util.Collection;

public final class MaskedWalletRequest {

    String merchantName;
    boolean firstRequired;
    boolean secondRequired;
    String currencyCode;
    Collection<Integer> cardNetworks;
    Collection<CountrySpecification> shippingCountries;
    String estimatedTotalPrice;
    Cart cart;
    PaymentMethodTokenizationParameters tokenization;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final MaskedWalletRequest request = new MaskedWalletRequest();

        public Builder c(String merchantName) { request.merchantName = merchantName; return this; }
        public Builder a(boolean required) { request.firstRequired = required; return this; }
        public Builder b(boolean required) { request.secondRequired = required; return this; }
        public Builder b(String currencyCode) { request.currencyCode = currencyCode; return this; }
        public Builder b(Collection<Integer> cardNetworks) { request.cardNetworks = cardNetworks; return this; }
        public Builder a(Collection<CountrySpecification> countries) { request.shippingCountries = countries; return this; }
        public Builder a(String estimatedTotalPrice) { request.estimatedTotalPrice = estimatedTotalPrice; return this; }
        public Builder a(Cart cart) { request.cart = cart; return this; }
        public Builder a(PaymentMethodTokenizationParameters params) { request.tokenization = params; return this; }
        public MaskedWalletRequest a() { return request; }
    }
}
