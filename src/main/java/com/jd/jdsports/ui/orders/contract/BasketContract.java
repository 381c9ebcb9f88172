/*
 * Pairs a basket screen's view with its presenter. The view receives its presenter through the
 * inherited value callback, then is told to show a customer, an error, a dialog error, the loading
 * state or a loaded basket. The presenter loads the customer or runs a login from a dialog.
 */
package com.jd.jdsports.ui.orders.contract;

import android.content.Context;

import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Customer;

import com.jd.jdsports.ui.Callback;
import com.jd.jdsports.ui.ValueCallback2;

public interface BasketContract {
    interface BasketView extends ValueCallback2<BasketPresenter>{
        void showCustomer(Customer customer);
        void showBasketError(String error);
        void setLoading(boolean show);
        void onBasketLoaded();
        void showDialogError(String error);
    }

    interface BasketPresenter extends Callback{
        /**
         * Fetches the customer at the stored customer URL, with the saved token in the client.
         */
        void loadCustomer(TokenResponse token);
        void openBasketDialog(Context context , String username, String password);
    }
}
