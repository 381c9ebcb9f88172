/*
 * Drives a basket view from two asynchronous sources: a customer fetch through the Mesh customer
 * service, and a login run by a login controller. Each call first puts the view into its loading
 * state. Each failure path clears loading and reports the error to the view. The success paths
 * hand over a customer or signal that the basket loaded, and leave loading as it is.
 */
package com.jd.jdsports.ui.orders.presenter;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.service.CustomerService;

import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.ui.login.LoginController;
import com.jd.jdsports.ui.orders.contract.BasketContract;

public class BasketPresenterImpl implements BasketContract.BasketPresenter{
    @NonNull
    private final BasketContract.BasketView view;

    public BasketPresenterImpl(@NonNull BasketContract.BasketView view) {
        this.view = view;
        // Hands this presenter to the view straight away, so the view can call it as soon as
        // construction ends.
        this.view.onValue(this);
    }

    @Override
    public void onComplete() {
        //Nothing to do here
    }

    @Override
    public void loadCustomer(TokenResponse token) {
        view.setLoading(true);

        // Fetches the customer at the application's stored customer URL. The work runs on a new
        // thread, and its results are delivered on the Android main thread so the view may be
        // touched.
        CustomerService.instance.fetchCustomer(CustomerApplication.getInstance().getCustomerUrl(), true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Customer>(){

                    @Override
                    public void onCompleted() {
                        //Nothing to do here
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.setLoading(false);
                        // Throwable.toString gives the exception's class name followed by its
                        // message, and that text is shown as it stands.
                        String errorMessage = e.toString();
                        view.showBasketError(errorMessage);
                    }

                    @Override
                    public void onNext(Customer t) {
                        //Show the customer
                        view.showCustomer(t);
                    }
                });
    }

    @Override
    public void openBasketDialog(Context context, String username, String password) {
        view.setLoading(true);
        // Success only tells the view the basket loaded. Failure clears the loading state set
        // above and shows the controller's message in the dialog.
        LoginController loginController = new LoginController(context, username, password, new LoginController.LoginCallback() {
            @Override
            public void onSuccess() {
                view.onBasketLoaded();
            }

            @Override
            public void onFailure(String errorMessage) {
                view.setLoading(false);
                view.showDialogError(errorMessage);
            }
        });
        // The login starts only after its callback is wired, so no result can arrive unhandled.
        loginController.login();
    }
}
