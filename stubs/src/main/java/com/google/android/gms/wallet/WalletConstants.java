// Stand-in for the Wallet API's intent extra names (the same strings the app also writes out).
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

    private WalletConstants() {}
}
