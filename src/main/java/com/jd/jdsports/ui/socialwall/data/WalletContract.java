/*
 * Defines processing a MaskedWallet with an Android Context, reporting either success or an error
 * message to a WalletCallback.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.wallet.MaskedWallet;

public interface WalletContract {
    interface WalletCallback {
        void onSuccess();

        void onError(String message);
    }

    void loadWallet(@NonNull WalletCallback walletCallback, Context context, MaskedWallet maskedWallet);
}
