// Stand-in for the Wallet API's buy-button style: text, height, width and appearance.
package com.google.android.gms.wallet.fragment;

/**
 * Records the buy-button settings in plain fields, but unlike the public class it is not
 * Parcelable.
 */
public final class WalletFragmentStyle {

    int buttonText;
    int buttonHeight;
    int buttonWidth;
    int buttonAppearance;

    public WalletFragmentStyle setBuyButtonText(int text) { buttonText = text; return this; }
    public WalletFragmentStyle setBuyButtonHeight(int height) { buttonHeight = height; return this; }
    public WalletFragmentStyle setBuyButtonWidth(int width) { buttonWidth = width; return this; }
    public WalletFragmentStyle setBuyButtonAppearance(int appearance) { buttonAppearance = appearance; return this; }
}
