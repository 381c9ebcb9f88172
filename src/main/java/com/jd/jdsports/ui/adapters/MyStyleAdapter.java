/*
 * Binds card items to image-only rows, loading each item's image URL into the row's image view
 * through ImageLoader with the context given to the constructor; there is one layout and one view
 * type.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.callbacks.SizeListener;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ProductListImageView;
import com.jd.jdsports.womens.R;
import com.d.a.f.tile.CardItem;

import java.util.List;

public class MyStyleAdapter extends RecyclerView.Adapter<MyStyleAdapter.MyStyleViewHolder> {
    /**
     * Read by position on every bind and sized by getItemCount, which calls size() on it directly,
     * so the list has to be non-null.
     */
    private List<CardItem> items;
    private Context context;
    private SizeListener handler;

    public MyStyleAdapter(List<CardItem> items, SizeListener handler, Context context) {
        this.items = items;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public MyStyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_style_list_item, parent, false);
        return new MyStyleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyStyleViewHolder holder, int position) {
        CardItem item = items.get(position);
        String url = item.getImageUrl();

        // Each bind paints a black background and clears the old drawable before any load, so a
        // recycled row never keeps the previous card's image; with a null URL the row stays plain
        // black.
        holder.image.setBackgroundColor(Color.BLACK);

        if (url != null) {
            holder.image.setImageDrawable(null);
            ImageLoader.loadImage(context, url, holder.image);
        } else {
            holder.image.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class MyStyleViewHolder extends RecyclerView.ViewHolder {
        public ProductListImageView image;

        public MyStyleViewHolder(View itemView) {
            super(itemView);
            image = (ProductListImageView) itemView.findViewById(R.id.my_style_image);
        }
    }
}
