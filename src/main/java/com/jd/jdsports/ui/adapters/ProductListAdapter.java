/*
 * Shows product summaries in a RecyclerView, one inflated product_list_item per product. The
 * constructor uses the screen density to decide once whether images are high resolution.
 * onBindViewHolder uses that flag, the layout type and the product at the position to set the
 * image, name, prices, rating and image height, then records a product impression under the
 * tracking key. Clicks on the row, the quick buy button and the wishlist button go to the
 * ValueListener with the bound position.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.shop.product.model.ProductSummary;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ValueListener;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    private List<ProductSummary> products = null;
    /**
     * Set to false in the constructor for screens at or below DENSITY_HIGH, so a 240 dpi device
     * gets false and a 320 dpi device keeps true.
     */
    private boolean highResImages = true;
    private String trackingKey;
    private ValueListener listener;
    /**
     * setLayoutType only stores the value. Rows already bound keep their image height until they
     * are bound again.
     */
    private int layoutType;
    /**
     * Replaced on every bind, so it holds the helper for the most recently bound product only.
     */
    private ResizedImageUrls imageHelper;

    public ProductListAdapter(Context context, List<ProductSummary> products, String trackingKey, ValueListener listener, int layoutType) {
        this.products = products;
        this.trackingKey = trackingKey;
        this.listener = listener;
        setLayoutType(layoutType);

        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_HIGH) {
            highResImages = false;
        }
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // Each listener passes the position captured at this bind, so it reports the index the row
        // had when it was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClicked(position);
            }
        });

        holder.quickBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onQuickBuyClicked(position);
            }
        });

        holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWishListClicked(position);
            }
        });

        ProductSummary prod = products.get(position);

        imageHelper = new ResizedImageUrls(prod.getMainImage(), highResImages);

        String url = imageHelper.getPrimaryUrl();

        // Clears any image left from this row's previous product before the new load starts.
        holder.image.setImageDrawable(null);
        ImageLoader.loadImage(holder.image.getContext(), url, holder.image);

        holder.name.setText(prod.getName());

        // A discounted product shows its previous price struck through, with the current price in
        // salePrice. The other branches clear the strike-through flag, because a recycled view may
        // still carry it, and hide salePrice.
        if (prod.isDiscounted()) {
            holder.price.setText(DeviceUtil.formatPrice(holder.image.getContext(), prod.getPreviousPrice(), prod.getCurrency(), false));
            holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.salePrice.setText(DeviceUtil.formatPrice(holder.image.getContext(), prod.getPrice(), prod.getCurrency(), false));
            holder.salePrice.setVisibility(View.VISIBLE);
        } else if (prod.getPrice() != null && prod.getCurrency() != null) {
            holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.price.setText(DeviceUtil.formatPrice(holder.image.getContext(), prod.getPrice(), prod.getCurrency(), false));
            holder.salePrice.setVisibility(View.GONE);
        } else {
            // With no price or no currency, the price text is cleared instead of being formatted.
            holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.price.setText(null);
            holder.salePrice.setVisibility(View.GONE);
        }

        if (prod.hasRating()) {
            holder.rating.setRating(prod.getRating());
            holder.rating.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the rating's space, so rows with and without ratings
            // keep the same layout.
            holder.rating.setVisibility(View.INVISIBLE);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageContainer.getLayoutParams();

        // Layout types 1, 2, 4, 5 and 6 set fixed heights in dp. Any other type leaves whatever
        // height the container's layout params already hold, which may come from this view's last
        // bind.
        switch (layoutType) {
            case 1:
                lp.height = DeviceUtil.dpToPx(400);
                break;
            case 2:
                lp.height = DeviceUtil.dpToPx(172);
                break;
            case 4:
                lp.height = DeviceUtil.dpToPx(145);
                break;
            case 5:
                lp.height = DeviceUtil.dpToPx(200);
                break;
            case 6:
                lp.height = DeviceUtil.dpToPx(170);
            default:
                break;
        }

        // An impression is recorded on every bind, so scrolling a product back into view records
        // it again.
        AnalyticsTracker.getInstance().addProductImpression(prod, position, trackingKey);

    }

    @Override
    public int getItemCount() {
        // products must not be null, since the constructor stores it as given.
        return products.size();
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        private CustomTextView name, price, salePrice;
        private RatingBar rating;
        private CustomButton quickBuyButton;
        private LinearLayout imageContainer;
        private ImageButton wishlistButton;
        private ImageView image;

        public ProductViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.product_list_item_image);
            name = (CustomTextView) itemView.findViewById(R.id.product_list_item_name);
            price = (CustomTextView) itemView.findViewById(R.id.product_list_item_price);
            salePrice = (CustomTextView) itemView.findViewById(R.id.product_list_item_sale_price);
            rating = (RatingBar) itemView.findViewById(R.id.product_list_rating);

            quickBuyButton = (CustomButton) itemView.findViewById(R.id.product_quick_buy_button);
            imageContainer = (LinearLayout)itemView.findViewById(R.id.image_container);
            wishlistButton = (ImageButton)itemView.findViewById(R.id.product_list_wishlist_button);
        }

    }

}
