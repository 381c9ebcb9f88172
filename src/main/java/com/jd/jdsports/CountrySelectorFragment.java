/*
 * Lists countries by display name for the user to pick, either full screen or inside an alert
 * dialog when created through newDialog. Flags read from the arguments Bundle decide filtering:
 * when a delivery country is being edited and FasciaConfig allows international delivery, codes in
 * its restricted list are dropped. Remaining codes are keyed by display name in a TreeMap, which
 * feeds the adapter. A tap looks the row up in that map and, when an address country is being
 * edited, hands the name and code to the current AddressEditFragment before dismissing the dialog.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.checkout.CountryAdapter;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dialog to select a country
 */
public class CountrySelectorFragment extends DialogFragment {

    private boolean getCountriesFromApi;
    private boolean updatingBillingCountry;
    private boolean updatingDeliveryCountry;
    private boolean updatingAddressCountry;
    private boolean updatingBasketDeliveryCountry;
    /**
     * Sorted by display name; click positions are resolved against this map's entry order.
     */
    private Map<String, String> countryMap;
    private String[] countryCodes;

    /**
     * Used by the click listener to reach the dialog to dismiss.
     */
    private static CountrySelectorFragment instance;

    private CountryAdapter adapter;
    protected ListView countryList;
    protected CustomTextView headingText;
    protected View rootView;
    private FragmentManager fragmentManager;
    private FragmentActivity activity;
    private ScreenChangeListener activityListener;
    private boolean dialogMode = false;

    /**
     * Sets dialogMode so onCreateView defers to the dialog built in onCreateDialog.
     */
    public static CountrySelectorFragment newDialog() {
        CountrySelectorFragment dialog = new CountrySelectorFragment();
        dialog.dialogMode = true;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            activityListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        instance = this;

        // Arguments must be supplied; any missing key reads as false.
        getCountriesFromApi = getArguments().getBoolean("getCountriesListFromAPI");
        updatingBillingCountry = getArguments().getBoolean("currentlyUpdatingBillingAddressCountry");
        updatingDeliveryCountry = getArguments().getBoolean("currentlyUpdatingDeliveryAddressCountry");
        updatingAddressCountry = getArguments().getBoolean("currentlyUpdatingAddressCountry");
        updatingBasketDeliveryCountry = getArguments().getBoolean("currentlyUpdatingBasketDeliveryAddressCountry");

        // Initialise views
        if (dialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            this.activity = getActivity();
            fragmentManager = activity.getSupportFragmentManager();
            rootView = inflater.inflate(R.layout.fragment_country_selector, container, false);
            initViews(rootView);
            // Set the ScreenState to Empty:
            activityListener.onScreenChanged(MainActivity.ScreenState.Empty);

            return rootView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        this.activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_country_selector, null);
        builder.setView(rootView);
        initViews(rootView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Show menu items
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view) {

        headingText = (CustomTextView) view.findViewById(R.id.country_options_heading_country_options);
        countryList = (ListView) view.findViewById(R.id.country_options_list);
        // A cache colour hint of 0 turns off the solid-colour scroll cache, so rows draw over the
        // real background.
        countryList.setCacheColorHint(0);

        // Load country list with full country name and code:
        Map<String, String> countryPairs = new HashMap<>();
        countryCodes = DeviceUtil.getCountryCodes(getActivity());
        for (int l = 0; l < countryCodes.length; l++) {

            boolean countryOk = true;
            String thisCountryCode = countryCodes[l];
            // Example: codes GB and FR with a restricted list of ["FR"], while editing a delivery
            // country with international delivery on, leaves FR out.
            if ((updatingDeliveryCountry || updatingBasketDeliveryCountry)) {
                if (FasciaConfig.getInstance().isInternationalDelivery()) {
                    JSONArray restrictedCountries2 = FasciaConfig.getInstance().getRestrictedCountries();
                    if (restrictedCountries2.length() != 0) {
                        for (int m = 0; m < restrictedCountries2.length(); m++) {
                            try {
                                String restrictedCountryCode = restrictedCountries2.getString(m);
                                if (restrictedCountryCode.equals(thisCountryCode)) {
                                    countryOk = false;
                                }
                            } catch (JSONException ex) {
                                // ignore
                            }
                        }
                    }
                }
            }
            // Entries equal to "---" never reach the list.
            if (!thisCountryCode.equals("---")) {
                Locale l2 = new Locale("", thisCountryCode);
                // Keys are display names in the device's default locale; if two codes share a
                // name, the later code replaces the earlier one.
                if (countryOk) countryPairs.put(l2.getDisplayCountry(), thisCountryCode);
            }
        }

        // The TreeMap orders countries alphabetically by display name.
        countryMap = new TreeMap<>(countryPairs);

        List<String> orderedCodes = new ArrayList<>();
        for (int k = 0; k < countryCodes.length; k++) {
            orderedCodes.add(countryCodes[k]);
        }
        adapter = new CountryAdapter(getActivity(), R.layout.country_selector_list_item, countryMap);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(itemClickListener);


        MainActivity.getInstance().hideLoader();

        AnalyticsTracker.getInstance().trackScreen("Address Country");
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Key is the display name and value is the country code.
            Map.Entry<String, String> item = new ArrayList<Map.Entry<String, String>>(countryMap.entrySet()).get(position);

            if (updatingAddressCountry) {
                // get instance of AddressEditFragment and set country:
                AddressEditFragment frag = AddressEditFragment.getCurrentInstance();
                if (frag != null) {
                    frag.setCountry(item.getKey(), item.getValue());
                    // Re-runs the form's onResume after its country is set.
                    frag.onResume();
                }
            }

            instance.getDialog().dismiss();
        }
    };
}
