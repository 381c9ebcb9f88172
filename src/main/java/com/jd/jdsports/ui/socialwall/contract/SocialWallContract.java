/*
 * Pairs two callback interfaces. View2 takes user actions: load the wall, click or remove a card,
 * and post. Presenter receives loading flags and results to display. A View2 implementation passes
 * itself to a Presenter through onValue, and after that the two talk only through these methods.
 */
package com.jd.jdsports.ui.socialwall.contract;

import com.d.a.f.tile.CardItem;
import com.shop.product.model.ProductDetails;
import com.google.android.gms.wallet.FullWallet;

import java.util.List;

import org.json.JSONArray;

import com.jd.jdsports.ui.Callback;
import com.jd.jdsports.ui.ValueCallback2;

public interface SocialWallContract {
    interface Presenter extends ValueCallback2<View2> {

        /**
         * SocialWallPresenter passes verify as true only around the wall-list load, and as false
         * for item, post and wallet actions.
         */
        void setLoading(boolean loading, boolean verify);

        void onEmpty();
        void showLoadError();

        void showFailure();
        void dismissLoading();
        void showPaymentSuccess();

        void showProduct(ProductDetails detail);
        void showWallet(FullWallet wallet);

        void showMessage(String imagePath);
        void showLink(String paymentToken, String message);

        void showItems(List<CardItem> list);
        void showPaymentError(String message);
    }

    interface View2 extends Callback {

        void removeItem(int position);
        void onItemClick(int position);

        void submitPost(String message, JSONArray products);

        void loadWall();
    }
}
