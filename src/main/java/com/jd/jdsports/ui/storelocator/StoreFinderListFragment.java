/*
 * Shows every store in a single RecyclerView sorted by name, with favourite stars, and swaps a
 * progress spinner for the content once the list is drawn. onCreateView takes the stores currently
 * held by com.shop.app.data.store.StoreManager, and onResume draws them when that list is not
 * null. A later showStores call replaces the kept list. Star toggles from StoreListAdapter come
 * back here, are saved through this package's StoreManager, and the host activity is told through
 * ListListener.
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

import com.shop.app.data.store.Store;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreFinderListFragment extends Fragment implements StoreListAdapter.OnFavoriteChangeListener {
    private ProgressSpinnerGrey progressSpinner;
    private LinearLayout contentLayout;
    private List<Store> stores;
    private ListListener listener;
    private RecyclerView recycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_finder_list, container, false);
        progressSpinner = (ProgressSpinnerGrey) view.findViewById(R.id.progressSpinner);
        contentLayout = (LinearLayout) view.findViewById(R.id.main_content);
        recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Loaded here so that the first onResume has a list to draw; if this returns null, nothing
        // is drawn until showStores is called.
        stores = com.shop.app.data.store.StoreManager.getInstance().getStores();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ListListener, or this cast throws ClassCastException.
        listener = (ListListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stores != null) {
            showStores(stores);
        }
    }

    public void showStores(List<Store> stores) {
        // There is no null or empty check here, unlike the board: an empty list is drawn as an
        // empty list and the spinner is still hidden.
        this.stores = stores;
        LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(linearLayout);
        recycler.setHasFixedSize(true);

        JSONArray favorites = null;
        try {
            favorites = StoreManager.getInstance().getFavoriteStores(getContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<Store> copyStores = com.shop.app.data.store.StoreManager.getInstance().copyStores(stores);
        // Sorting works on the copyStores result, while this.stores keeps the caller's list for
        // reloadStores.
        List<Store> sortStores = StoreManager.getInstance().sortByName(copyStores);
        StoreListAdapter adapter = new StoreListAdapter(getContext(), sortStores, favorites, this);
        recycler.setAdapter(adapter);

        progressSpinner.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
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
        // The favourite is updated before the host is notified, so a redraw through reloadStores
        // afterwards reflects the change.
        listener.onDataChanged();
    }

    public interface ListListener {
        void onDataChanged();
    }
}
