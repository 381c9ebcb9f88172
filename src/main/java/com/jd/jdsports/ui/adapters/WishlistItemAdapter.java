/*
 * Shows the products of one wishlist as RecyclerView cards, each with an image, name, optional
 * size and price, and add and remove buttons. createItemHolder inflates a card, and
 * WishlistItemHolder finds its views and wires the row and remove clicks once, reporting the
 * current adapter position. bindItem fills the card for a position and rebinds the add button,
 * which reports the item's id string. Both routes go to the WishlistItemCallback, and layoutMode
 * picks the height of the image container.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shop.app.data.wishlist.WishListItem;
import com.jd.jdsports.callbacks.EmptyCallback;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Displays the items of a wishlist.
 */

public class WishlistItemAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<WishListItem> items = null;
    private EmptyCallback listener;
    private WishlistItemCallback callback;
    /**
     * Chooses the image container height in bindItem; only the values 1, 2, 4, 5 and 6 set a
     * height.
     */
    private int layoutMode;

    // Interface methods which bind the view from the holder and create a new view and holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        WishlistItemHolder holder = (WishlistItemHolder) viewHolder;
        bindItem(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public WishlistItemAdapter(Context context, List<WishListItem> items, EmptyCallback listener, WishlistItemCallback callback, int layoutMode) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.callback = callback;
        this.layoutMode = layoutMode;
    }

    /**
     * Inflates a wishlist item and wraps it in a holder.
     *
     * @param viewGroup the parent view group
     * @param viewType the view type
     * @return the new holder
     */
    public WishlistItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wishlist_list_item, viewGroup, false);
        // The callback is handed to the holder so the row and remove listeners, set once there,
        // can report positions without being rebound.
        return new WishlistItemHolder(view, callback);
    }


    /**
     * Binds the item at the given position to the holder.
     *
     * @param holder The holder of the item views
     * @param i      The position of the item
     */
    public void bindItem(WishlistItemHolder holder, int i) {
        final WishListItem item = items.get(i);
        boolean largeDevice = false;
        // densityDpi above 240 requests large images, so 320 dpi gets large images and 160 dpi
        // gets small ones.
        if (context.getResources().getDisplayMetrics().densityDpi > 240) {
            largeDevice = true;
        }
        JSONObject productImages = item.getImages();
        ResizedImageUrls imageLoader = new ResizedImageUrls(productImages, largeDevice);
        String url = imageLoader.getPrimaryUrl();

        // Clearing first removes the previous product's image from a recycled card before the new
        // URL is loaded into it.
        holder.image.setImageDrawable(null);
        ImageLoader.loadImage(context, url, holder.image);
        holder.nameView.setText(item.getName());

        // Visibility is set in both branches because a recycled card may still carry the other
        // state from its last binding. When shown, the size line is the order-summary size label,
        // a space and the size.
        if (item.getSize() == null) {
            // there is no size associated.
            holder.sizeView.setVisibility(View.GONE);
        } else {
            holder.sizeView.setText(context.getResources().getString(R.string.order_summary_list_item_size_text) + " " + item.getSize());
            holder.sizeView.setVisibility(View.VISIBLE);
        }

        // A null price hides the view; otherwise DeviceUtil.formatPrice builds the text from the
        // price and the item's currency.
        if (item.getPrice() != null) {
            holder.priceView.setText(DeviceUtil.formatPrice(context, item.getPrice(), item.getCurrency(), false));
            holder.priceView.setVisibility(View.VISIBLE);
        } else {
            holder.priceView.setVisibility(View.GONE);
        }

        // Replaced on each bind because it captures this binding's item; it reports item.getId()
        // through onItemNamed.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onItemNamed(item.getId());
            }
        });

        // Image height depends on the layout mode
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageContainer.getLayoutParams();
        // Heights are converted from dp to pixels, so mode 2 gives 172 dp. Any other mode, such as
        // 3, leaves whatever height the params already hold, which on a recycled card is the value
        // left by its last binding or by the layout. The container's existing params object is
        // changed in place.
        switch (layoutMode) {
            case 1:
                params.height = DeviceUtil.dpToPx(400);
                break;

            case 2:
                params.height = DeviceUtil.dpToPx(172);
                break;

            case 4:
                params.height = DeviceUtil.dpToPx(145);
                break;

            case 5:
                params.height = DeviceUtil.dpToPx(200);
                break;

            case 6:
                params.height = DeviceUtil.dpToPx(170);
                break;

            default:
                break;
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This class describes the views of an item of our recycler view
     */
    public static class WishlistItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        private LinearLayout imageContainer;
        TextView nameView;
        TextView sizeView;
        TextView priceView;
        ImageButton addButton;
        ImageButton removeButton;
        WishlistItemCallback callback;

        public WishlistItemHolder(View itemView, WishlistItemCallback callback) {
            super(itemView);
            // Row tap and remove are wired once per holder. getAdapterPosition is read at click
            // time, so the position reflects any moves since the card was bound.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            this.callback = callback;

            // getting a reference to the views of our item.
            image = (ImageView) itemView.findViewById(android.support.design.R.id.image);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.image_container);
            nameView = (TextView) itemView.findViewById(R.id.name);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            priceView = (TextView) itemView.findViewById(R.id.price);
            addButton = (ImageButton) itemView.findViewById(R.id.add_to_basket);
            removeButton = (ImageButton) itemView.findViewById(R.id.wishlist_item_remove_button);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onItemRemoved(getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view) {
            callback.onItemClicked(getAdapterPosition());
        }
    }


    /**
     * Implemented by the screen hosting the list. onItemClicked and onItemRemoved receive adapter
     * positions, though the parameter is named id, and onItemNamed receives the item's id string
     * from the add button.
     */
    public interface WishlistItemCallback {
        void onItemClicked(int id);

        void onItemNamed(String title);

        void onItemRemoved(int id);
    }

}
