// Stand-in for the Wallet API's fragment options. Builder: a(int) environment,
// setFragmentStyle, b(int) / c(int) theme and mode, build().
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {

    int environment;
    int theme;
    int mode;
    WalletFragmentStyle style;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final WalletFragmentOptions options = new WalletFragmentOptions();

        public Builder a(int environment) { options.environment = environment; return this; }
        public Builder b(int theme) { options.theme = theme; return this; }
        public Builder c(int mode) { options.mode = mode; return this; }
        public Builder setFragmentStyle(WalletFragmentStyle style) { options.style = style; return this; }
        public WalletFragmentOptions build() { return options; }
    }
}
