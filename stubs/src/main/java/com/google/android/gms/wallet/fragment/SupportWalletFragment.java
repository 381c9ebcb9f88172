// Stand-in for the Wallet API's buy-button fragment (a support-library Fragment, as the app adds
// it with a support FragmentManager). It keeps its options and start parameters and shows
// nothing: there is no wallet to pay with here.
package com.google.android.gms.wallet.fragment;

import android.support.v4.app.Fragment;

public class SupportWalletFragment extends Fragment {

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams params) {
        this.initParams = params;
    }
}
