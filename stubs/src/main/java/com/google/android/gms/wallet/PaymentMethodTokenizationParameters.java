// Stand-in for the Wallet API's tokenization parameters. Builder: a(int) type,
// a(name, value) parameter, a() build.
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {

    int type;
    final Bundle parameters = new Bundle();

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final PaymentMethodTokenizationParameters params = new PaymentMethodTokenizationParameters();

        public Builder a(int type) { params.type = type; return this; }
        public Builder a(String name, String value) { params.parameters.putString(name, value); return this; }
        public PaymentMethodTokenizationParameters a() { return params; }
    }
}
