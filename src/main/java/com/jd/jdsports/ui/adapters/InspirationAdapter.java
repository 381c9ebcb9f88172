/*
 * Shows each Inspiration's tagged image in a RecyclerView cell and reports the tapped cell's
 * position to a PositionListener. On each bind the image URL is built from the resizing service
 * data inside the tagged image. Flowing layouts size it by width and fixed-height layouts by
 * height, with larger values when largeImages is set. The URL is then loaded through ImageLoader.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.callbacks.PositionListener;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.util.image.VerticalScrollImageView;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.Inspiration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InspirationAdapter extends RecyclerView.Adapter<InspirationAdapter.InspirationViewHolder> {
    private Context context;
    private List<Inspiration> inspirations = null;
    private PositionListener listener;
    private boolean largeImages;
    private boolean fixedHeight;
    private int columns;

    public InspirationAdapter(Context context, List<Inspiration> inspirations, PositionListener listener, boolean largeImages, boolean fixedHeight, int columns){
        this.context = context;
        this.inspirations = inspirations;
        this.listener = listener;
        this.largeImages = largeImages;
        this.fixedHeight = fixedHeight;
        this.columns = columns;
    }

    @Override
    public InspirationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_the_look_inspiration_list_item, parent, false);
        // Every cell uses the same layout, so viewType is ignored.
        return new InspirationViewHolder(view, listener, fixedHeight);
    }

    @Override
    public void onBindViewHolder(InspirationViewHolder viewHolder, int i) {
        Inspiration inspiration = inspirations.get(i);
        JSONObject taggedImage = inspiration.getTaggedImage();
        // Stays empty when there is no tagged image or its JSON cannot be read.
        String image = "";

        if (taggedImage != null) {
            try {
                // getJSONObject throws when resizingService is missing, which is caught below and
                // leaves image empty. The optional properties and href do not throw; they fall
                // back to null and an empty string.
                JSONObject resizingService = taggedImage.getJSONObject("resizingService");
                JSONObject sizeParams = resizingService.optJSONObject("properties");
                String url = resizingService.optString("href");
                String[] sizeParamsArray = ResizedImageUrls.getSizeParams(sizeParams, url);
                // Without fixed height the width is given, 350 for large images and 200 otherwise,
                // with 0 passed for the height. With fixed height the height is 700 or 500 and 0
                // is passed for the width.
                if (!fixedHeight) {
                    if (largeImages) {
                        image = ResizedImageUrls.buildUrl(url, sizeParamsArray, 350, 0);
                    } else {
                        image = ResizedImageUrls.buildUrl(url, sizeParamsArray, 200, 0);
                    }
                } else {
                    if (largeImages) {
                        image = ResizedImageUrls.buildUrl(url, sizeParamsArray, 0, 700);
                    } else {
                        image = ResizedImageUrls.buildUrl(url, sizeParamsArray, 0, 500);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if(image != null){
            // Clearing first stops a recycled cell from showing the previous inspiration's image
            // while the new one loads.
            viewHolder.image.setImageDrawable(null);
            ImageLoader.loadImage(this.context, image, viewHolder.image);
        }
    }

    @Override
    public int getItemCount() {
        // Requires inspirations to be non-null.
        return inspirations.size();
    }

    public static class InspirationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public VerticalScrollImageView image;
        private PositionListener listener;

        public InspirationViewHolder(View itemView, PositionListener listener, boolean fixedHeight) {
            super(itemView);
            this.listener = listener;

            // The layout must contain inspiration_list_item_image as a VerticalScrollImageView, or
            // the cast fails.
            image = (VerticalScrollImageView) itemView.findViewById(R.id.inspiration_list_item_image);

            // The whole cell is the tap target, not just the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the adapter's data is changing, and
            // that value is passed straight to the listener.
            listener.onPositionChanged(getAdapterPosition());
        }
    }
}
