package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.SizeListener;
import com.jd.jdsports.util.image.HorizontalScrollImageView;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to display product detail variations list.
 */
public class VariationListAdapter extends RecyclerView.Adapter {

    private JSONArray variations;
    private SizeListener listener;
    private boolean largeImages;
    private boolean tabletLayout;
    private Context context;

    /**
     * Replaced on every bind, so it holds only the URLs of the last bound item.
     */
    private ResizedImageUrls imageLoader;


    // Interface methods which bind the view from the holder and create a new view and holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        VariationViewHolder holder = (VariationViewHolder) viewHolder;
        bindVariation(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createVariationHolder(viewGroup, i);
    }

    /**
     * context is used to load images in bindVariation.
     */
    public VariationListAdapter(JSONArray variations,
                                SizeListener listener,
                                boolean largeImages,
                                boolean tabletLayout,
                                Context context) {
        this.variations = variations;
        this.listener = listener;
        this.largeImages = largeImages;
        this.tabletLayout = tabletLayout;
        this.context = context;
    }

    /**
     * Inflates a variation list item and wraps it in a holder.
     *
     * @param viewGroup the parent view group
     * @param viewType the view type
     * @return the new holder
     */
    public VariationViewHolder createVariationHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (tabletLayout) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.variation_list_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.variation_list_item, viewGroup, false);
        }
        return new VariationViewHolder(view, listener, tabletLayout);
    }

    public void bindVariation(VariationViewHolder holder, int i) {
        holder.image.setImageDrawable(null);
        try {
            // A missing key aborts the rest of the bind. Without resizedMainImage no image is
            // loaded. Without SKU or name no impression is sent.
            JSONObject item = variations.getJSONObject(i);
            // Update the view with the item properties
            JSONObject image = item.getJSONObject("resizedMainImage");
            imageLoader = new ResizedImageUrls(image, largeImages);
            String url = imageLoader.getPrimaryUrl();
            // The image is requested before SKU and name are read, so an item lacking them still
            // shows its image.
            ImageLoader.loadImage(context, url, holder.image);
            String sku = item.getString("SKU");
            String name = item.getString("name");
            // i is the adapter position, reported as the position of the impression.
            AnalyticsTracker.getInstance().addProductImpressionById(sku, name, i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return variations.length();
    }

    /**
     * This class describes the views of an item of our recycler view
     */
    public static class VariationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        private SizeListener listener;
        private boolean largeImages;

        public VariationViewHolder(View itemView, SizeListener listener, boolean largeImages) {
            super(itemView);

            this.largeImages = largeImages;
            this.listener = listener;

            // getting reference to the views of our items
            image = (HorizontalScrollImageView) itemView.findViewById(R.id.product_variation_image);
            // The layout's product_variation_image must be a HorizontalScrollImageView, or the
            // cast above throws.
            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item was removed before
         * the click was handled. The value is passed on unchecked.
         */
        @Override
        public void onClick(View view) {
            // notify listener of the clicked position
            listener.onValueChanged(getAdapterPosition());
        }
    }
}
