/*
 * Pairs an orders screen's view, which shows an order list, an error or a loading state, with a
 * presenter whose only behaviour comes from the inherited callback.
 */
package com.jd.jdsports.ui.orders.contract;

import java.util.List;

import uk.co.privirio.meshapi.objects.Order;

import com.jd.jdsports.ui.Callback;
import com.jd.jdsports.ui.ValueCallback2;

public interface OrdersContract {
    interface OrdersView extends ValueCallback2<OrdersPresenter>{
        void showOrders(List<Order> ordersList);
        void showError(String error);
        void setLoading(boolean show);
    }

    interface OrdersPresenter extends Callback {}
}
