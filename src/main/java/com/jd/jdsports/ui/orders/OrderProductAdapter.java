/*
 * Feeds an order's products into rows of order_product_item. Each row shows the image, name,
 * variant, SKU and formatted price, plus a separator line under every row but the last. The image
 * size option passed to ResizedImageUrls is decided once, in the constructor, from the screen
 * density, and every bind reuses it. Every row's content comes from the list given at
 * construction.
 */
package com.jd.jdsports.ui.orders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import uk.co.privirio.meshapi.objects.OrderProduct;

public class OrderProductAdapter extends RecyclerView.Adapter<OrderProductAdapter.ProductViewHolder> {

    private List<OrderProduct> products;
    private Context context;
    /**
     * Starts true and is set false when densityDpi is at most DENSITY_HIGH (240). A 320 dpi screen
     * therefore keeps true, and a 240 dpi screen gets false.
     */
    private boolean lowDensity = true;

    public OrderProductAdapter(List<OrderProduct> products, Context context) {
        this.products = products;
        this.context = context;
        if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            lowDensity = false;
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_product_item, parent, false);
        return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        bindProduct(holder, position);
    }

    /**
     * Public, but reached through onBindViewHolder. It assumes position is within products, and
     * that each product has an image and a price.
     */
    public void bindProduct(ProductViewHolder holder, int position) {
        final OrderProduct product = products.get(position);

        //Image photo
        if (lowDensity) {
            // The lowDensity flag is passed straight through as the second ResizedImageUrls
            // argument; both branches then load the primary URL into the same ImageView.
            String imageUrl = new ResizedImageUrls(product.image.url, true).getPrimaryUrl();
            ImageLoader.loadImage(context, imageUrl, holder.image);
        }
        else {
            String imageUrl = new ResizedImageUrls(product.image.url, false).getPrimaryUrl();
            ImageLoader.loadImage(context, imageUrl, holder.image);
        }

        //Product name
        holder.name.setText(product.productName);

        //size and code
        holder.size.setText(product.variant);
        holder.code.setText(product.sku);

        //Product price
        holder.price.setText(product.price.getFormatted());

        //Hide separator of the last item
        holder.separator.setVisibility(position == products.size() - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The count also decides the separator in bindProduct. With 3 products only position 2
        // hides it, and the VISIBLE branch restores it on a recycled holder that last showed the
        // final row.
        return products.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no findViewById calls.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView name, size, code, price;
        private View separator;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.product_name);
            size = (TextView) itemView.findViewById(R.id.size);
            code = (TextView) itemView.findViewById(R.id.code);
            price = (TextView) itemView.findViewById(R.id.price);
            separator = itemView.findViewById(R.id.separator);
        }
    }
}
