/*
 * Lists stores in a RecyclerView with a name, a distance and a star showing whether the store is a
 * favourite, limited to the first ten entries of the list it is given. Favourite state comes from
 * a JSONArray of objects carrying a "storeID" string, which onBindViewHolder matches against each
 * store's id. Tapping a row opens StoreDetailActivity with the store id. Toggling the star passes
 * the new state to the NearestListener, which does the saving.
 */
package com.jd.jdsports.ui.storelocator;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.shop.app.data.store.Store;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearestStoresAdapter extends RecyclerView.Adapter<NearestStoresAdapter.NearestViewHolder> {
    private Context context;
    private List<Store> stores;
    private JSONArray favourites;
    private NearestStoresAdapter.NearestListener listener;

    public NearestStoresAdapter(Context context, List<Store> stores, JSONArray favourites, NearestStoresAdapter.NearestListener listener) {
        this.context = context;
        this.stores = stores;
        this.favourites = favourites;
        this.listener = listener;
    }

    @Override
    public NearestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_finder_list_item, viewGroup, false);
        NearestViewHolder vh = new NearestViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final NearestViewHolder holder, final int position) {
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

        if (store.getDistance() > 0) {
            holder.distanceView.setText(store.getDistanceText());
        }

        // Linear scan of the favourites. The first entry whose storeID equals the store's id
        // checks the star and ends the loop, and each non-matching entry before it unchecks the
        // star. With an empty array the loop never runs, so the star's checked state is not set by
        // this bind.
        for (int i = 0; i < favourites.length(); i++) {
            try {
                JSONObject favObject = favourites.getJSONObject(i);
                String storeID = favObject.getString("storeID");
                if (store.getId().equals(storeID)) {
                    holder.starButton.setChecked(true);
                    break;
                } else {
                    holder.starButton.setChecked(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        holder.starButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same guard as the favourites list: toggles are forwarded only while the star is
                // shown on screen.
                if (holder.starButton.isShown()) {
                    if (b) {
                        listener.onStoreFavoriteChanged(true, store);
                    } else {
                        listener.onStoreFavoriteChanged(false, store);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the row count at ten: 25 stores give 10 rows and 4 stores give 4. Rows come from
        // the front of the list, and StoreFinderBoardFragment passes a list already run through
        // sortByDistance.
        return (stores.size() <= 10 ? stores.size() : 10);
    }

    public static class NearestViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView distanceView;
        private ToggleButton starButton;

        public NearestViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            distanceView = itemView.findViewById(R.id.distance);
            starButton = itemView.findViewById(R.id.star);
        }
    }

    public interface NearestListener {
        void onStoreFavoriteChanged(boolean isFavourite, Store store);
    }
}
