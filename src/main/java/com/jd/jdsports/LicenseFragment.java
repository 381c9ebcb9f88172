/*
 * Shows a static license page: inflates its layout, records a "License" analytics screen, tells
 * the host to use the Empty screen state and clears the action bar titles.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.womens.R;

public class LicenseFragment extends Fragment {

    private ScreenChangeListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ScreenChangeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_license_page, container, false);
        AnalyticsTracker.getInstance().trackScreen("License");
        listener.onScreenChanged(MainActivity.ScreenState.Empty);
        MainActivity.getInstance().setTitles(null, null);
        return view;
    }

}
