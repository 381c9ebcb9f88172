// Stand-in for the Wallet API's tokenization parameters and their Builder.
package com.google.android.gms.wallet;

import android.os.Bundle;

/**
 * Keeps a tokenization type and name-value parameters in a Bundle, but unlike the public class it
 * offers no getters and is not Parcelable.
 */
public final class PaymentMethodTokenizationParameters {

    int type;
    final Bundle parameters = new Bundle();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PaymentMethodTokenizationParameters params = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int type) { params.type = type; return this; }
        public Builder addParameter(String name, String value) { params.parameters.putString(name, value); return this; }
        public PaymentMethodTokenizationParameters build() { return params; }
    }
}
