/*
 * Builds customer and order requests on the MeshapiRest held by ApiHolder, adding the configured
 * channel, api key or store, and returns the resulting Observables without subscribing to them.
 */
package uk.co.privirio.meshapi.service;

import rx.Observable;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.objects.OrderList;

public class CustomerService {
    public static CustomerService instance = new CustomerService();

    private CustomerService() {
    }

    public Observable<Customer> fetchCustomer(String customerId, boolean expandCart) {
        // With expandCart set, the separate expanding call is made with "cart" as its last
        // argument; otherwise the plain customer call is used.
        if(expandCart) {
            return ApiHolder.rest.getCustomerExpandCart(customerId, ApiHolder.api.channel, ApiHolder.api.apiKey, "cart");
        }
        else {
            return ApiHolder.rest.getCustomer(customerId, ApiHolder.api.channel, ApiHolder.api.apiKey);
        }
    }

    public Observable<OrderList> fetchOrders(String url, String[] dates, String[] customerOrderStatus) {
        // The customer id is the text after the last slash, so ".../customers/42" gives "42"; a
        // url with no slash is used whole, because lastIndexOf returns -1.
        String customerId = url.substring(url.lastIndexOf("/") + 1, url.length());
        StringBuilder dateVals = new StringBuilder();
        for (String date : dates) {
            dateVals.append(date + ",");
        }
        // Drops the trailing comma, so {"a","b"} becomes "a,b". An empty dates array makes this
        // deleteCharAt(-1) throw StringIndexOutOfBoundsException, and joinValues does the same for
        // an empty status array.
        dateVals.deleteCharAt(dateVals.length() - 1);
        String customerOrderStatusString = joinValues(customerOrderStatus);
        return ApiHolder.rest.getOrders(ApiHolder.api.store, customerId, dateVals.toString(), customerOrderStatusString, ApiHolder.api.channel);
    }

    private String joinValues(String[] values) {
        StringBuilder fieldStringbuilder = new StringBuilder();
        for (String str : values) {
            fieldStringbuilder.append(str + ",");
        }
        fieldStringbuilder.deleteCharAt(fieldStringbuilder.length() - 1);
        return fieldStringbuilder.toString();
    }
}
