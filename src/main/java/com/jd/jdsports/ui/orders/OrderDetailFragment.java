/*
 * Shows one order in full: its reference, a tracking drawing, the product list, the money totals
 * and the delivery address. The order travels as a Parcelable in the fragment arguments.
 * newInstance stores it under "order", onCreate reads it back into the field, and onCreateView and
 * setUpItemsList read that field. Instances therefore need to come from newInstance so that order
 * is set before the view is built.
 */
package com.jd.jdsports.ui.orders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.jdsports.womens.R;

import uk.co.privirio.meshapi.objects.Address;
import uk.co.privirio.meshapi.objects.Order;

/**
 * Use the {@link OrderDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OrderDetailFragment extends Fragment {


    /**
     * Set by onCreateView and returned from it; every child view lookup goes through it.
     */
    private View rootView;
    private Order order;
    private RecyclerView recyclerView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment OrderDetailFragment.
     */
    public static OrderDetailFragment newInstance(Order order) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, or order stays null.
        args.putParcelable("order", order);
        fragment.setArguments(args);
        return fragment;
    }

    public OrderDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, order stays null, and onCreateView dereferences it on its first use.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);

        //Order of number text view
        TextView orderText = (TextView) rootView.findViewById(R.id.order_number);
        // append keeps the layout's own text and adds a space and the reference after it.
        orderText.append(" " + order.reference);

        //Order tracking view
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.canvas);
        // The tracking drawing is built from the same order and fills the "canvas" layout.
        OrderTrackingView orderTrackingView = new OrderTrackingView(getContext(),order);
        rl.addView(orderTrackingView);

        //Set up product list
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Must run after recyclerView is assigned on the line above, because setUpItemsList uses
        // that field.
        setUpItemsList();

        //Set up totals amount
        TextView subtotal = (TextView) rootView.findViewById(R.id.basket_total_amount);
        subtotal.setText(order.subtotal.getFormatted());
        TextView deliveryMethod = (TextView) rootView.findViewById(R.id.delivery_method);
        // Only the delivery method is null-checked; when it is null the view keeps the layout's
        // text. The four amounts below are dereferenced without a check.
        if (order.deliveryMethod != null) {
            deliveryMethod.setText(order.deliveryMethod.name);
        }
        TextView deliveryAmount = (TextView) rootView.findViewById(R.id.delivery_price);
        deliveryAmount.setText(order.deliveryCost.getFormatted());
        TextView discountAmount = (TextView) rootView.findViewById(R.id.discount_amount);
        discountAmount.setText(order.discount.getFormatted());
        TextView totalAmount = (TextView) rootView.findViewById(R.id.total_amount);
        totalAmount.setText(order.total.getFormatted());

        //Set up delivery address
        TextView deliveryAddress = (TextView) rootView.findViewById(R.id.delivery_text);
        Address address = order.deliveryAddress;
        StringBuilder addressFormat = new StringBuilder();
        // Builds one line per part: the name, then address1 always followed by a comma, then
        // address2 and town only when non-empty, then the postcode with no trailing comma. For
        // example, an empty address2, town "Leeds" and postcode "LS1" give "A B\n1 High
        // St,\nLeeds,\nLS1".
        addressFormat.append(address.firstName + " " + address.lastName + "\n");
        addressFormat.append(address.address1 + ",\n");
        // isEmpty requires address2, town and postcode to be non-null strings.
        if (!address.address2.isEmpty()) {
            addressFormat.append(address.address2 + ",\n");
        }
        if (!address.town.isEmpty()) {
            addressFormat.append(address.town + ",\n");
        }
        if (!address.postcode.isEmpty()) {
            addressFormat.append(address.postcode);
        }
        deliveryAddress.setText(addressFormat.toString());

        return rootView;
    }

    /**
     * Uses order and getContext(), so it is only valid once onCreate has set order and the
     * fragment is attached.
     */
    private void setUpItemsList() {
        //Set up list items orders linear vertical
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // The list's size is fixed by the order's product list, so item changes are not expected
        // to resize the RecyclerView.
        recyclerView.setHasFixedSize(true);

        //Set up adapter and set it to the items list
        OrderProductAdapter adapter = new OrderProductAdapter(order.products, getContext());
        recyclerView.setAdapter(adapter);
    }
}
