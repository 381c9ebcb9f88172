/*
 * Shows the user's favourite stores as rows in a RecyclerView, each with a name, an optional
 * distance, an optional image and a star toggle. onCreateViewHolder inflates a row and the holder
 * caches its child views, then onBindViewHolder fills them from the store at that position.
 * Tapping a row opens StoreDetailActivity with the store id as the "storeID" extra. Toggling the
 * star passes the new state and the store to the FavouriteListener given at construction, and that
 * listener does the saving.
 */
package com.jd.jdsports.ui.storelocator;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.shop.app.data.store.Store;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

import java.util.List;

public class FavouriteStoresAdapter extends RecyclerView.Adapter<FavouriteStoresAdapter.FavouriteViewHolder> {
    private Context context;
    private List<Store> stores;
    private FavouriteListener listener;

    public FavouriteStoresAdapter(Context context, List<Store> stores, FavouriteStoresAdapter.FavouriteListener listener) {
        this.context = context;
        this.stores = stores;
        this.listener = listener;
    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_finder_fav_list_item, viewGroup, false);
        FavouriteViewHolder vh = new FavouriteViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final FavouriteViewHolder holder, final int position) {
        final Store store = stores.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StoreDetailActivity.class);
                intent.putExtra("storeID", store.getId());
                context.startActivity(intent);
            }
        });

        holder.nameView.setText(store.getName());

        // Distance text is set only for a positive distance; a zero or negative distance leaves
        // distanceView untouched by this bind.
        if (store.getDistance() > 0) {
            holder.distanceView.setText(store.getDistanceText());
        }

        // Every row in this list is a favourite, so the star always starts checked.
        holder.starButton.setChecked(true);
        holder.starButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Changes are reported only while the star is shown; isShown is false when the
                // button or any ancestor is not visible, or when the view is not attached to a
                // window.
                if (holder.starButton.isShown()) {
                    if (b) {
                        listener.onStoreFavoriteChanged(true, store);
                    } else {
                        listener.onStoreFavoriteChanged(false, store);
                    }
                }
            }
        });

        // The image view is made visible and loaded only when the store has an image URI;
        // otherwise its visibility is not changed here.
        if (store.getImageUri() != null) {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, store.getImageUri(), holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    public static class FavouriteViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView distanceView;
        private ToggleButton starButton;
        private ImageView image;

        public FavouriteViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            distanceView = itemView.findViewById(R.id.distance);
            starButton = itemView.findViewById(R.id.star);
            image = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Receives star toggles together with the store. StoreFinderBoardFragment passes itself and
     * saves the change through StoreManager.
     */
    public interface FavouriteListener {
        void onStoreFavoriteChanged(boolean isFavourite, Store store);
    }
}
