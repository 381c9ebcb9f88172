/*
 * Fills the orders list. Each row shows the first product's image, the order number, an item
 * count, the total, a tracking drawing and a one-line delivery address. Its View button hands the
 * row's order to the OnViewOrderListener given at construction. The image size option is decided
 * once from the screen density, using the same rule as the product adapter.
 */
package com.jd.jdsports.ui.orders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import uk.co.privirio.meshapi.objects.Address;
import uk.co.privirio.meshapi.objects.Order;

/**
 * This class is used as an adapter to populate the RecyclerView items with data related to each order
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.OrderViewHolder> {


    private Context context;
    private List<Order> orders;
    /**
     * Starts true and is set false when densityDpi is at most DENSITY_HIGH (240), so it stays true
     * only above that density.
     */
    private boolean lowDensity = true;
    /**
     * Called from each row's View button with that row's order.
     */
    private OnViewOrderListener listener;

    public interface OnViewOrderListener {
        void onViewOrder(Order order);
    }

    public OrdersListAdapter(List<Order> orders, OnViewOrderListener listener, Context context) {
        this.orders = orders;
        this.listener = listener;
        this.context = context;
        if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            lowDensity = false;
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.orders_list_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }

    public void bindOrder(OrderViewHolder holder, int position) {
        final Order order = orders.get(position);

        //Image photo
        if (lowDensity) {
            // Reading the first product requires each order to have at least one product; get(0)
            // on an empty list throws IndexOutOfBoundsException.
            String imageUrl = new ResizedImageUrls(order.products.get(0).image.url, true).getPrimaryUrl();
            ImageLoader.loadImage(context, imageUrl, holder.image);
        }
        else {
            String imageUrl = new ResizedImageUrls(order.products.get(0).image.url, false).getPrimaryUrl();
            ImageLoader.loadImage(context, imageUrl, holder.image);
        }

        //Order number
        StringBuilder orderNumber = new StringBuilder(context.getString(R.string.orders_tracking_order_number)).append(" " + order.reference);
        holder.orderNumber.setText(orderNumber.toString());

        //number of items
        StringBuilder itemsNumber = new StringBuilder(String.valueOf(order.products.size()));
        // The count is followed by a hard-coded English word: 1 gives "1 item", while 0 or 3 give
        // "0 items" and "3 items".
        if (order.products.size() == 1) {
            itemsNumber.append(" item");
        }
        else {
            itemsNumber.append(" items");
        }
        holder.itemsNumber.setText(itemsNumber.toString());

        //Total amount
        StringBuilder totalAmount = new StringBuilder(context.getString(R.string.orders_tracking_total)).append(" " + order.total.getFormatted());
        holder.amount.setText(totalAmount.toString());

        //View button
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // order is final per bind, so the click reports the order shown when the listener
                // was set. A rebind replaces the listener on a recycled holder.
                listener.onViewOrder(order);
            }
        });

        //Order tracking view
        OrderTrackingView orderTrackingView = new OrderTrackingView(context, order);
        // Holders are recycled, so the old tracking view is removed first; without this each
        // rebind would stack another drawing in the same layout.
        holder.canvas.removeAllViews();
        holder.canvas.addView(orderTrackingView);

        //Delivery address
        Address address = order.deliveryAddress;
        StringBuilder addressFormat = new StringBuilder();
        // The parts are joined on one line with ", ": the name, address1, then address2 and town
        // only when non-empty. The postcode is left out. For example, an empty address2 and town
        // "Leeds" give "A B, 1 High St, Leeds".
        addressFormat.append(address.firstName + " " + address.lastName + ", ");
        addressFormat.append(address.address1);
        // isEmpty requires address2 and town to be non-null strings.
        if (!address.address2.isEmpty()) {
            addressFormat.append(", " + address.address2);
        }
        if (!address.town.isEmpty()) {
            addressFormat.append(", " + address.town);
        }
        holder.deliveryAddress.setText(addressFormat.toString());

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Caches the row's child views once per inflated row.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView orderNumber , itemsNumber, amount, deliveryAddress;
        private Button viewButton;
        private RelativeLayout canvas;

        public OrderViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            orderNumber = (TextView) itemView.findViewById(R.id.order_number);
            itemsNumber = (TextView) itemView.findViewById(R.id.items_number);
            amount = (TextView) itemView.findViewById(R.id.amount);
            viewButton = (Button) itemView.findViewById(R.id.view_order);
            canvas = (RelativeLayout) itemView.findViewById(R.id.canvas);
            deliveryAddress = (TextView) itemView.findViewById(R.id.delivery_address);
        }
    }
}
