// Stand-in for the Wallet API's MaskedWalletRequest: keeps what the app puts in. The builder's
// a/b(boolean) are the two "required" flags, under the letters the app calls, as nothing here
// tells which flag is which.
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

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final MaskedWalletRequest request = new MaskedWalletRequest();

        public Builder setMerchantName(String merchantName) { request.merchantName = merchantName; return this; }
        public Builder a(boolean required) { request.firstRequired = required; return this; }
        public Builder b(boolean required) { request.secondRequired = required; return this; }
        public Builder setCurrencyCode(String currencyCode) { request.currencyCode = currencyCode; return this; }
        /**
         * This setter and the next one replace any collection an earlier call stored, where the
         * Wallet API's builder appends to its list, so a second call here drops the first call's
         * entries.
         */
        public Builder addAllowedCardNetworks(Collection<Integer> cardNetworks) { request.cardNetworks = cardNetworks; return this; }
        public Builder addAllowedCountrySpecificationsForShipping(Collection<CountrySpecification> countries) { request.shippingCountries = countries; return this; }
        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) { request.estimatedTotalPrice = estimatedTotalPrice; return this; }
        public Builder setCart(Cart cart) { request.cart = cart; return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters params) { request.tokenization = params; return this; }
        public MaskedWalletRequest build() { return request; }
    }
}
