// Stand-in for the Wallet API's fragment start parameters: the masked wallet request, its
// request code and the account name.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {

    MaskedWalletRequest maskedWalletRequest;
    int maskedWalletRequestCode;
    String accountName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final WalletFragmentInitParams params = new WalletFragmentInitParams();

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) { params.maskedWalletRequest = request; return this; }
        public Builder setMaskedWalletRequestCode(int requestCode) { params.maskedWalletRequestCode = requestCode; return this; }
        public Builder setAccountName(String accountName) { params.accountName = accountName; return this; }
        public WalletFragmentInitParams build() { return params; }
    }
}
