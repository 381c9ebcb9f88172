/*
 * Shows the store countries from FasciaConfig.getStores in a vertical RecyclerView. When a row is
 * picked, that entry's "country" value is passed to FasciaConfig.changeCountry. The adapter
 * reports taps through onCountrySelected with the row position, which indexes the same JSONArray
 * kept in countries.
 */
package com.jd.jdsports;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.StoreCountryAdapter;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 */
public class StoreCountrySelectorFragment extends Fragment implements StoreCountryAdapter.OnCountrySelectedListener {

    private ScreenChangeListener listener;
    private StoreCountryAdapter adapter;
    private JSONArray countries;

    public StoreCountrySelectorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement ScreenChangeListener; a failed cast is rethrown
            // with a message.
            listener = (ScreenChangeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate fragment view
        View view = inflater.inflate(R.layout.fragment_store_country_selector, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.store_country_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Kept in a field so onCountrySelected can index the same array the adapter shows.
        countries = FasciaConfig.getInstance().getStores();

        // Set adapter and layout manager on recycler view
        if (recyclerView != null) {

            recyclerView.setLayoutManager(manager);
            recyclerView.setHasFixedSize(true);

            adapter = new StoreCountryAdapter(getActivity(), countries, this);
            recyclerView.setAdapter(adapter);

            recyclerView.setVisibility(View.VISIBLE);
        }

        // Clears both titles in the activity while this screen is shown.
        MainActivity.getInstance().setTitles(null, null);

        AnalyticsTracker.getInstance().trackScreen("Country settings");

        return view;
    }

    @Override
    public void onCountrySelected(int position) {

        try {
            // If the entry at position is not an object or lacks a "country" string, the trace is
            // printed and the country stays unchanged.
            final String country = countries.getJSONObject(position).getString("country");
            FasciaConfig.getInstance().changeCountry(country, getActivity());
        } catch(JSONException ex) {
            ex.printStackTrace();
        }


    }
}
