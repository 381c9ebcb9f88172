/*
 * Builds a store-finder board from two lists, favourite stores and nearest stores, both drawn from
 * the list passed to showStores. showStores reads the saved favourites from this package's
 * StoreManager and resolves them to stores for the favourites list, which is hidden when none
 * match. It then gives a distance-sorted list plus the raw favourites to NearestStoresAdapter.
 * Star toggles from both adapters come back to this fragment, which updates the favourites and
 * tells the host activity through BoardListener. showStores needs the views from onCreateView, and
 * the last list is kept so that onResume and reloadStores can redraw it.
 */
package com.jd.jdsports.ui.storelocator;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shop.app.data.store.Store;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreFinderBoardFragment extends Fragment implements FavouriteStoresAdapter.FavouriteListener, NearestStoresAdapter.NearestListener {
    private LinearLayout contentLayout;
    /**
     * Last non-empty list given to showStores; it is null until the first such call, so onResume
     * draws nothing before then.
     */
    private List<Store> stores;
    private BoardListener listener;
    private RecyclerView favRecycler;
    private RecyclerView nearestRecycler;
    private TextView favHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_finder_board, container, false);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        favHeader = (TextView) view.findViewById(R.id.header_fav_stores);
        favRecycler = (RecyclerView) view.findViewById(R.id.fav_stores_recycler_view);
        nearestRecycler = (RecyclerView) view.findViewById(R.id.nearest_stores_recycler_view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BoardListener, or this cast throws ClassCastException.
        listener = (BoardListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stores != null) {
            showStores(stores);
        }
    }

    public void showStores(List<Store> stores) {
        // A null or empty list is ignored, so both the board and the kept list stay as they were.
        if (stores != null && stores.size() > 0) {
            this.stores = stores;
            JSONArray favorites = null;
            try {
                favorites = StoreManager.getInstance().getFavoriteStores(getContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Unqualified StoreManager resolves to the class in this package. The fully qualified
            // com.shop.app.data.store.StoreManager is a separate class, used here for id lookup
            // and copying.
            List<Store> favStores = com.shop.app.data.store.StoreManager.getInstance().findStoresByIds(favorites, stores);
            if (favStores != null && favStores.size() > 0) {
                LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
                linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
                favRecycler.setLayoutManager(linearLayout);
                favRecycler.setHasFixedSize(true);
                favRecycler.setNestedScrollingEnabled(false);
                FavouriteStoresAdapter favouriteAdapter = new FavouriteStoresAdapter(getContext(), favStores, this);
                favRecycler.setAdapter(favouriteAdapter);
                favHeader.setVisibility(View.VISIBLE);
                favRecycler.setVisibility(View.VISIBLE);
            } else {
                favHeader.setVisibility(View.GONE);
                favRecycler.setVisibility(View.GONE);
            }

            LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
            linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
            nearestRecycler.setLayoutManager(linearLayout);
            nearestRecycler.setHasFixedSize(true);
            nearestRecycler.setNestedScrollingEnabled(false);
            // Sorting works on the list returned by copyStores, while this.stores stays the
            // caller's list that onResume and reloadStores redraw.
            List<Store> copyStores = com.shop.app.data.store.StoreManager.getInstance().copyStores(stores);
            List<Store> nearStores = StoreManager.getInstance().sortByDistance(copyStores);
            NearestStoresAdapter nearestAdapter = new NearestStoresAdapter(getContext(), nearStores, favorites, this);
            nearestRecycler.setAdapter(nearestAdapter);

            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    public void reloadStores() {
        showStores(stores);
    }

    @Override
    public void onStoreFavoriteChanged(boolean isFavourite, Store store) {
        if (isFavourite) {
            StoreManager.getInstance().addFavoriteStore(getContext(), store);
        } else {
            StoreManager.getInstance().removeFavoriteStore(getContext(), store);
        }
        // The favourite is updated through StoreManager before the host is notified, so a redraw
        // through reloadStores afterwards reads the new favourites.
        listener.onDataChanged();
    }

    public interface BoardListener {
        void onDataChanged();
    }
}
