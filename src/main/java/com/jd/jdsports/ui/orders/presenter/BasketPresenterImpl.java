package com.jd.jdsports.ui.orders.presenter;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.a.b.a_2;
import rx.b_2;
import rx.schedulers.Schedulers;

import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.service.CustomerService;

import com.jd.jdsports.ui.login.LoginController;
import com.jd.jdsports.ui.orders.contract.BasketContract;

public class BasketPresenterImpl implements BasketContract.BasketPresenter{
    @NonNull
    private final BasketContract.BasketView view;

    /**
     * Registers itself with the view during construction, so the view must accept the presenter
     * here.
     */
    public BasketPresenterImpl(@NonNull BasketContract.BasketView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        //Nothing to do here
    }

    @Override
    public void loadCustomer(TokenResponse token) {
        // The flag is cleared only by the Throwable handler below; showing a customer leaves it as
        // it is.
        view.setLoading(true);

        CustomerService.api.fetchCustomer(token.tokenType, true)
                .a(a_2.a())
                .b(Schedulers.newThread())
                .c(Schedulers.io())
                .a(new b_2<Customer>(){

                    @Override
                    public void a() {
                        //Nothing to do here
                    }

                    @Override
                    public void a(Throwable e) {
                        view.setLoading(false);
                        // Raw exception text, unlike the orders presenter, which asks
                        // MeshapiClient for a message.
                        String errorMessage = e.toString();
                        view.showBasketError(errorMessage);
                    }

                    @Override
                    public void a(Customer t) {
                        //Show the customer
                        view.showCustomer(t);
                    }
                });
    }

    @Override
    public void openBasketDialog(Context context, String username, String password) {
        view.setLoading(true);
        // Success tells the view the basket is loaded; failure clears loading and shows the login
        // error text in a dialog.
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
        // Login starts only after the callback is wired.
        loginController.login();
    }
}
