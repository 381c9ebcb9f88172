// Stand-in for the Wallet API's buy-button style: b text, c height, d width, e appearance.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {

    int buttonText;
    int buttonHeight;
    int buttonWidth;
    int buttonAppearance;

    public WalletFragmentStyle b(int text) { buttonText = text; return this; }
    public WalletFragmentStyle c(int height) { buttonHeight = height; return this; }
    public WalletFragmentStyle d(int width) { buttonWidth = width; return this; }
    public WalletFragmentStyle e(int appearance) { buttonAppearance = appearance; return this; }
}
