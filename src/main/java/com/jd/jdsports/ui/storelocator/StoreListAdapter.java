/*
 * Binds a list of stores to RecyclerView rows that show the store name and a favorite star.
 * Tapping a row starts StoreDetailActivity with the store's id under "storeID", the extra that
 * activity reads. The star is checked when the favorites array holds an entry whose "storeID"
 * equals the store's id. Star changes go to OnFavoriteChangeListener, which decides what to save.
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

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.StoreViewHolder> {

    private Context context;
    private List<Store> stores;
    /**
     * Read on every bind; each entry is a JSON object with a "storeID" string.
     */
    private JSONArray favorites;
    private OnFavoriteChangeListener listener;

    public static class StoreViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ToggleButton starView;

        public StoreViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            starView = (ToggleButton) view.findViewById(R.id.star);
        }
    }

    // interface used to specify actions for this adapter
    public interface OnFavoriteChangeListener {

        void onStoreFavoriteChanged(boolean isFavorite, Store store);
    }

    public StoreListAdapter(Context context, List<Store> stores, JSONArray favorites, OnFavoriteChangeListener listener) {

        this.context = context;
        this.stores = stores;
        this.favorites = favorites;
        this.listener = listener;
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int position) {
        bindStore(holder, position);
    }

    public StoreViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_finder_list_item, parent, false);
        return new StoreViewHolder(view);
    }

    public void bindStore(final StoreViewHolder holder, int position) {

        final Store store = stores.get(position);

        // open this store's details screen when the row is clicked
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show the store details
                Intent intent = new Intent(context, StoreDetailActivity.class);
                intent.putExtra("storeID", store.getId());
                context.startActivity(intent);
            }
        });

        holder.nameView.setText(store.getName());

        for (int index = 0; index < favorites.length(); index++) {
            // Same rule as in StoreDetailActivity: the star is set and the loop stops on the first
            // match, and each mismatch before it clears the star. With an empty array, a recycled
            // row keeps the star state of the store it showed before.
            try {
                JSONObject favorite = favorites.getJSONObject(index);
                String storeId = favorite.getString("storeID");
                if (store.getId().equals(storeId)) {
                    holder.starView.setChecked(true);
                    break;
                } else {
                    holder.starView.setChecked(false);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // notify the listener when the favorite star changes
        holder.starView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // This listener is attached after the setChecked calls above, so those calls reach
                // the listener left from the holder's previous binding, if there is one. A change
                // is forwarded only while isShown reports the star and all its ancestors as
                // visible.
                if(holder.starView.isShown()) {
                    if (isChecked) {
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
        return stores.size();
    }
}
