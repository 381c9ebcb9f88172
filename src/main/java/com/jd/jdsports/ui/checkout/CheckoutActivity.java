package com.jd.jdsports.ui.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.app.core.model.payment.Basket;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.FinishCallback;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

/**
 * Hosts the checkout screens in checkout_content_frame: the basket first, then order details,
 * payment and confirmation. An express (Android Pay) entry opens on the order details.
 */
public class CheckoutActivity extends AppCompatActivity implements FinishCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        if (savedInstanceState == null) {
            if (!getIntent().getBooleanExtra("productDetailAndroidPay", false)) {
                showFragment(new BasketFragment());
            } else if (Basket.getInstance().getPaymentMethods() == null) {
                // The order details read the payment methods, which only the basket loads.
                Basket.getInstance().loadPaymentMethods(this);
            } else {
                showFragment(new OrderDetailsFragment());
            }
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.checkout_content_frame, fragment).commitAllowingStateLoss();
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onFinished(boolean success, ApiResult result) {
        // Without payment methods the basket opens instead; it loads them again and shows the error.
        showFragment(success ? new OrderDetailsFragment() : new BasketFragment());
    }

    /**
     * Wallet results come back to this activity: 1001 is the masked wallet of the basket's wallet
     * button, 1004 the full wallet that the order details asked for.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int errorCode = data != null ? data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1) : -1;

        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                        WalletUtils.handleMaskedWallet(this, BasketFragment.getInstance(), maskedWallet);
                        Basket.getInstance().setWalletTransactionId(maskedWallet.getGoogleTransactionId());
                        AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.ANDROID_PAY);
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    WalletUtils.handleWalletError(errorCode, this);
                }
                break;
            case 1004:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET")) {
                        FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                        OrderDetailsFragment fragment = (OrderDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.checkout_content_frame);
                        fragment.onFullWalletLoaded(fullWallet);
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    WalletUtils.handleWalletError(errorCode, this);
                }
                break;
        }
    }
}
