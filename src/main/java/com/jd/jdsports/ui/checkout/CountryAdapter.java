package com.jd.jdsports.ui.checkout;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Country names for the delivery and billing spinners. Rows follow the map's key order, which the
 * spinner listeners rely on to turn a position back into a country code.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public CountryAdapter(Context context, int layoutResId, Map<String, String> countries) {
        super(context, layoutResId, new ArrayList<>(countries.keySet()));
    }
}
