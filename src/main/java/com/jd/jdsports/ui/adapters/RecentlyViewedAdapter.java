/*
 * Shows thumbnails of recently viewed products from a JSONArray in a RecyclerView and passes a
 * tapped item's sku to OnSkuSelectedListener. onBindViewHolder reads the item at the position and
 * loads its thumbnailURL, or clears the image when there is none. It then sets a click listener
 * that reads "sku" only when the thumbnail is tapped.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyViewedAdapter extends RecyclerView.Adapter<RecentlyViewedAdapter.RecentlyViewedViewHolder> {

    private Context context;
    private JSONArray items;
    private final String sectionTitle = "Recently Viewed";
    OnSkuSelectedListener listener;

    @Override
    public RecentlyViewedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recently_viewed_item_list, parent, false);
        return new RecentlyViewedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecentlyViewedViewHolder holder, int position) {

        try {

            JSONObject item = items.getJSONObject(position);
            // optString returns an empty string if "thumbnailURL" is missing, so the click listener
            // is still set for this row.
            String thumbnailUrl = item.optString("thumbnailURL", "");

            // Clearing the drawable when there is no URL keeps a recycled view from showing
            // another item's thumbnail.
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                ImageLoader.loadImage(context, thumbnailUrl, holder.thumbnail);
            } else {
                holder.thumbnail.setImageDrawable(null);
            }

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The sku is read at click time, so for an item without one the exception
                        // is only printed and the listener is not called.
                        listener.onSkuSelected(item.getString("sku"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public RecentlyViewedAdapter(Context context, JSONArray items, OnSkuSelectedListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One row per JSONArray entry, so items must not be null.
        return items.length();
    }

    public static class RecentlyViewedViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public RecentlyViewedViewHolder(View itemView) {
            super(itemView);
            // The thumbnail is looked up by an id from the design support library's resources, so
            // the item layout must use that id.
            thumbnail = (ImageView) itemView.findViewById(android.support.design.R.id.image);
        }
    }

    public interface OnSkuSelectedListener {
        void onSkuSelected(String sku);
    }

}
