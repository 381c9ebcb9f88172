/*
 * Loads the signed-in customer's order list for an orders view. Once the presenter's callback
 * completes, the view shows loading and the presenter asks the Mesh customer service for orders at
 * the application's customer URL. The request names extra order totals and tracking status to
 * include. Results arrive on the main thread, and success and error both clear loading before the
 * list or a message is shown. Construction hands the presenter to the view.
 */
package com.jd.jdsports.ui.orders.presenter;

import android.support.annotation.NonNull;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.objects.OrderList;
import uk.co.privirio.meshapi.service.CustomerService;

import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.ui.orders.contract.OrdersContract;
import com.jd.jdsports.ui.orders.marker.OrdersMarker;

public class OrdersPresenterImpl implements OrdersContract.OrdersPresenter {
    @NonNull
    private final OrdersContract.OrdersView view;

    private OrdersMarker marker;

    public OrdersPresenterImpl(@NonNull OrdersContract.OrdersView view) {
        this.marker = marker;
        this.view = view;
        // Registers this presenter with the view, which is then able to trigger onComplete.
        this.view.onValue(this);
    }

    @Override
    public void onComplete() {
        // Loading is shown before the fetch; the result handlers below, or a missing customer id,
        // clear it.
        view.setLoading(true);
        loadOrderSummary();
    }

    /**
     * Loads the order summary data from the Mesh API
     */
    public void loadOrderSummary() {
        String id = CustomerAccount.getInstance().getId();
        // Without a customer id no request is made and loading is cleared.
        if (id != null) {
            String profileCallToAction = CustomerApplication.getInstance().getCustomerUrl();

            // These include lists name extra data for the service to return with the orders: the
            // total and average order amounts, and each order's tracking status.
            String[] includeParts = { "totalOrderAmount", "averageOrderAmount" };
            String[] trackingInclude = { "trackingStatus" };

            //Fetch the customer's orders from the mesh API
            CustomerService.instance.fetchOrders(profileCallToAction, includeParts, trackingInclude)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<OrderList>(){
                        @Override
                        public void onCompleted() {
                            //Nothing to do here
                        }

                        @Override
                        public void onError(Throwable e) {
                            view.setLoading(false);
                            // Unlike the basket presenter, the shown text comes from the Mesh
                            // client's own error mapping rather than the exception's string form.
                            String errorMessage = MeshapiClient.getInstance().getErrorMessage(e);
                            view.showError(errorMessage);
                        }

                        @Override
                        public void onNext(OrderList t) {
                            view.setLoading(false);
                            // Only the list inside the returned OrderList is passed on.
                            view.showOrders(t.orders);
                        }
                    });
        } else {
            view.setLoading(false);
        }
    }
}
