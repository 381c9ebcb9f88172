/*
 * Lists the customer's saved addresses, read as JSON objects from CustomerAccount, either as an
 * ordinary fragment view or inside an AlertDialog. Both creation paths read the same three boolean
 * arguments and then call setupViews, which fills the list before handing it to an AddressAdapter.
 * Tapping a row when the "currentLookingUpAddressPostcode" flag is set pushes that address into
 * the current AddressEditFragment and re-runs its onResume, then dismisses the dialog if there is
 * one. The hosting activity must implement ScreenChangeListener.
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
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.AddressAdapter;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;
import com.app.sdk.model.customer.CustomerAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows the user search for their address by postcode
 */
public class AddressLookupFragment extends DialogFragment {
    protected View rootView;

    protected CustomTextView headingView;
    protected ListView listView;

    private FragmentManager fragmentManager;
    private FragmentActivity activity;
    private AddressAdapter adapter;

    private ScreenChangeListener listener;
    /**
     * Copied from the fragment arguments; only lookingUpPostcode is read when a row is tapped, and
     * the billing and delivery flags are just stored alongside it.
     */
    private boolean lookingUpPostcode;
    private boolean lookingUpBillingPostcode;
    private boolean lookingUpDeliveryPostcode;
    /**
     * The same list object the adapter is built on, so rows appear in the order of the saved JSON
     * array.
     */
    private List<JSONObject> addresses;
    /**
     * True only for fragments made by newInstance; it decides whether onCreateView inflates its
     * own layout or leaves the view to onCreateDialog.
     */
    private boolean asDialog = false;
    private boolean enabled = true;

    /**
     * Points at the last fragment whose onCreateView ran; each new view replaces it.
     */
    private static AddressLookupFragment instance;

    /**
     * Get an instance to use as a dialog
     *
     * @return an instance
     */
    public static AddressLookupFragment newInstance() {
        AddressLookupFragment fragment = new AddressLookupFragment();
        fragment.asDialog = true;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    /* check that the hosting activity implements the listener, save
    the parent if so */
        try {
            // Fails at attach time when the host does not implement ScreenChangeListener, because
            // onCreateView calls the listener without a check.
            listener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        // In dialog mode the content view is built in onCreateDialog, so the inherited
        // onCreateView is returned instead of inflating the layout a second time.
        if (this.asDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            activity = getActivity();
            fragmentManager = activity.getSupportFragmentManager();
            // Arguments must be set before the fragment is shown; getBoolean reads each missing
            // key as false.
            Bundle bundle = getArguments();
            this.lookingUpBillingPostcode = bundle.getBoolean("currentLookingUpBillingAddressPostcode");
            this.lookingUpDeliveryPostcode = bundle.getBoolean("currentLookingUpDeliveryAddressPostcode");
            this.lookingUpPostcode = bundle.getBoolean("currentLookingUpAddressPostcode");
            rootView = inflater.inflate(R.layout.fragment_address_lookup_selector, container, false);
            setupViews(rootView);
            // Only the embedded path reports the Empty screen state to the host.
            listener.onScreenChanged(MainActivity.ScreenState.Empty);
            return rootView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Repeats the embedded path's setup because in dialog mode onCreateView skips it; the same
        // argument rule applies.
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();
        Bundle bundle = getArguments();
        this.lookingUpBillingPostcode = bundle.getBoolean("currentLookingUpBillingAddressPostcode");
        this.lookingUpDeliveryPostcode = bundle.getBoolean("currentLookingUpDeliveryAddressPostcode");
        this.lookingUpPostcode = bundle.getBoolean("currentLookingUpAddressPostcode");
        // get the layout inflater
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_address_lookup_selector, null);

        // now put the view for the dialog in...
        builder.setView(rootView);

        // Runs before the dialog is created, so the list, adapter and click listener are already
        // in place when it appears.
        setupViews(rootView);

        // create the dialog
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // enable the menu entries
    }

    /**
     * Inflate and setup the views for the dialog
     *
     * @param view the root view to inflate in
     */
    private void setupViews(View view) {
        headingView = (CustomTextView) view.findViewById(R.id.address_options_heading_address_options);

        listView = (ListView) view.findViewById(R.id.address_options_list);
        // A zero cache colour hint keeps the list background transparent while it scrolls.
        listView.setCacheColorHint(0);

        // A fresh list on each call, so building the views again does not duplicate rows; it must
        // exist before loadAddresses adds to it and before the adapter is built on it.
        this.addresses = new ArrayList<JSONObject>();
        loadAddresses();

        adapter = new AddressAdapter(getActivity(), R.layout.address_lookup_selector_list_item, this.addresses);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Hides the activity loader and records the screen once the list is ready.
        MainActivity.getInstance().hideLoader();
        AnalyticsTracker.getInstance().trackScreen("Address Lookup");

    }

    /**
     * Load the addresses from the saved addresses in the Customer infomration
     */
    private void loadAddresses() {
        JSONArray tmpAddresses;
        JSONObject tmpAddress;
        try {
            // Any exception, such as a null or malformed saved array, is caught below and leaves
            // whatever rows were added before the failure; an empty array gives an empty list.
            tmpAddresses = CustomerAccount.getInstance().getSavedJson();
            for (int i = 0; i < tmpAddresses.length(); i++) {
                tmpAddress = tmpAddresses.getJSONObject(i);
                addresses.add(tmpAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the postcode lookup flag triggers a hand-off; otherwise a tap just closes the
            // dialog.
            if (lookingUpPostcode) {
                AddressEditFragment fragmentInterface = AddressEditFragment.getCurrentInstance();
                if (fragmentInterface != null) {
                    // A null current edit fragment skips the update; onResume is called directly
                    // so that fragment can redraw with the chosen address.
                    fragmentInterface.setSelectedAddress(adapter.getAddress(position));
                    fragmentInterface.onResume();
                }
            }

            // getDialog is null in the embedded path, so nothing is dismissed there.
            if (getDialog() != null) {
                getDialog().dismiss();
            }

        }
    };
}
