package com.jd.jdsports.ui.orders;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.ui.orders.contract.OrdersContract;
import com.jd.jdsports.womens.R;

import java.util.List;

import uk.co.privirio.meshapi.objects.Order;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This fragment is used as a view of the orders list tracking
 */
public class OrdersTrackingFragment extends Fragment implements OrdersContract.OrdersView, OrdersListAdapter.OnViewOrderListener {

    private View rootView;
    private OrdersContract.OrdersPresenter presenter;
    private FrameLayout container;
    private ProgressSpinnerGrey spinner;
    private RecyclerView recyclerView;
    private List<Order> orders;
    public OrdersTrackingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orders are loaded once. Later resumes, such as returning from the detail screen, rebuild
        // the list from the cached copy without calling the presenter.
        if (orders == null) {
            //Load presenter to load orders
            presenter.onComplete();
        }
        else {
            showOrders(orders);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_orders_tracking_list, container, false);
        spinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        this.container = (FrameLayout) rootView.findViewById(R.id.container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    @Override
    public void setLoading(boolean value) {
        if (value) {
            spinner.setVisibility(View.VISIBLE);
        }
        else {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void showOrders(List<Order> orders) {
        //Keep instance of the orders just in case there is new login
        this.orders = orders;
        //Set up list items orders linear vertical
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(llm.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Changes to the list's contents do not resize the RecyclerView.
        recyclerView.setHasFixedSize(true);

        //Set up adapter and set it to the items list
        OrdersListAdapter adapter = new OrdersListAdapter(orders, this, getContext());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showError(String message) {
        // container is set in onCreateView, so this must not run before the view exists.
        Snackbar.make(container, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onValue(OrdersContract.OrdersPresenter presenter) {
        // Rejects null. It must be set before onResume, which calls onComplete() on it.
        this.presenter = checkNotNull(presenter);
    }

    @Override
    public void onViewOrder(Order order) {
        OrderDetailFragment detailFragment = OrderDetailFragment.newInstance(order);
        // Added to the back stack so back returns to this list. This fragment instance, and its
        // cached orders, is kept meanwhile.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFragment).addToBackStack(null).commit();
    }

}
