/*
 * Drives the social wall screen. User actions arrive through View2, and each becomes a request on
 * one of four injected data contracts; loading flags and results then go back to the
 * Presenter-typed view. The wall loads after onComplete. Card clicks and removals look up the card
 * by position and branch on its navigation data, posts go through the cart, and payment runs a
 * wallet step followed by an order confirmation.
 */
package com.jd.jdsports.ui.socialwall.presenter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.f.tile.CardItem;
import com.shop.product.model.ProductDetails;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.ui.socialwall.contract.SocialWallContract;
import com.jd.jdsports.ui.socialwall.data.AccountContract;
import com.jd.jdsports.ui.socialwall.data.ListContract;
import com.jd.jdsports.ui.socialwall.data.PostContract;
import com.jd.jdsports.ui.socialwall.data.WalletContract;

import java.util.List;

import org.json.JSONArray;

public class SocialWallPresenter implements SocialWallContract.View2 {

    @NonNull
    private final SocialWallContract.Presenter view;

    private ListContract listContract;
    private AccountContract accountContract;
    private PostContract postContract;
    private WalletContract walletContract;

    public SocialWallPresenter(@NonNull SocialWallContract.Presenter view, ListContract listContract,
                               AccountContract accountContract, PostContract postContract, WalletContract walletContract) {

        this.listContract = listContract;
        this.accountContract = accountContract;
        this.postContract = postContract;
        this.walletContract = walletContract;

        this.view = view;
        // All contracts are assigned first, so they are ready if the view calls back during
        // onValue.
        view.onValue(this);

    }

    @Override
    public void onComplete () {
        // The first wall load starts here, not in the constructor, so it waits for the view's
        // onComplete.
        loadWall();
    }

    @Override
    public void loadWall() {
        // Both outcomes below turn loading off with verify still true, so the flags pair up as
        // (true, true) then (false, true).
        view.setLoading(true, true);
        listContract.loadList(new ListContract.ListListener() {

            @Override
            public void onSuccess(List<CardItem> itemList) {
                view.setLoading(false, true);
                view.showItems(itemList);
            }

            @Override
            public void onFailure() {
                view.setLoading(false, true);
                view.showLoadError();
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        listContract.loadItem(new ListContract.ItemListener() {
            @Override
            public void onItem(CardItem cardItem) {

                if (cardItem.hasNavigation()) {
                    int type = cardItem.getNavigationType();

                    String s = cardItem.getNavigationTarget();
                    // An empty filter string is passed on as null.
                    String s1 = null;
                    if (!cardItem.getNavigationFilters().equals("")) {
                        s1 = cardItem.getNavigationFilters();
                    }

                    // Only product and search navigation act. A product card sends its target to
                    // showMessage, and a search card sends its target and filters to showLink.
                    // Other types, and cards without navigation, produce no call.
                    if (type == CardItem.TYPE_PRODUCT) {
                        view.showMessage(s);

                    } else if (type == CardItem.TYPE_SEARCH) {
                        view.showLink(s, s1);
                    }
                }

            }
        }, position);
    }

    @Override
    public void removeItem(int position) {
        // The card's navigation target is used as the SKU. Loading is turned off by loadProduct's
        // callbacks with verify false, matching this call.
        view.setLoading(true, false);
        listContract.loadItem(new ListContract.ItemListener() {
            @Override
            public void onItem(CardItem cardItem) {
                if (cardItem.hasNavigation()) {

                    String sku = cardItem.getNavigationTarget();
                    loadProduct(sku);
                }
            }
        }, position);
    }

    public void loadProduct(String sku) {
        accountContract.load(new AccountContract.AccountListener() {
            @Override
            public void onSuccess(ProductDetails detail) {
                view.setLoading(false, false);
                view.showProduct(detail);
            }

            @Override
            public void onFailure() {
                view.setLoading(false, false);
                view.showFailure();
            }
        }, sku);
    }

    @Override
    public void submitPost(String message, JSONArray products) {
        // The message is sent as the token argument of loadPosts. After loading is turned off,
        // success shows through onEmpty and failure through showFailure.
        view.setLoading(true, false);
        postContract.loadPosts(new PostContract.PostListener() {
            @Override
            public void onSuccess() {
                view.setLoading(false, false);
                view.onEmpty();
            }

            @Override
            public void onFailure() {
                view.setLoading(false, false);
                view.showFailure();
            }
        }, message, products);
    }

    /**
     * Runs payment in two stages. The order is confirmed, for the current CustomerAccount with the
     * flag true, only after the wallet step succeeds. Errors from either stage go to
     * showPaymentError, and success of the second stage goes to showPaymentSuccess.
     */
    public void submitWallet(Context context, final MaskedWallet maskedWallet) {
        view.setLoading(true, false);
        walletContract.loadWallet(new WalletContract.WalletCallback() {
            @Override
            public void onSuccess() {

                postContract.submitRequest(new PostContract.WalletListener() {
                    @Override
                    public void onSuccess() {
                        view.showPaymentSuccess();
                    }

                    @Override
                    public void onError(String message) {
                        view.showPaymentError(message);
                    }
                }, CustomerAccount.getInstance(), true);
                // Express checkout is marked on the basket only after the confirmation request has
                // been started.
                Basket.getInstance().setExpressCheckout(true);

            }

            @Override
            public void onError(String message) {
                view.showPaymentError(message);
            }
        }, context, maskedWallet);

        // These run right after loadWallet returns, whichever wallet callback fires. So the
        // transaction id is stored, analytics is tracked and loading is dismissed on both
        // outcomes.
        Basket.getInstance().setWalletTransactionId(maskedWallet.getGoogleTransactionId());
        AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.ANDROID_PAY);
        view.dismissLoading();
    }

    public void showFullWallet(FullWallet fullWallet) {
        // Forwards the full wallet straight to the view without involving any data contract.
        view.showWallet(fullWallet);
    }

}
