/*
 * Edits one customer address, either inside the activity or as an AlertDialog made by newDialog.
 * The form has two views: a postcode search showing house name, postcode and country, and a detail
 * view for the full address. onResume restores the view last shown, then applies at most one piece
 * of pending work: a lookup result, a country change or the first-run default country. A lookup
 * passes the postcode and house name to CustomerAccount, and the answer arrives in onItem, which
 * either picks the result matching the house name or opens AddressLookupFragment. Saving validates
 * the fields, builds an Address2, resets primary flags on the account's other addresses, adds it
 * and saves the account with this fragment as callback; onReported and onDeletedItem close the
 * form on success.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.ItemCallback;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.RegexMatcher;
import com.jd.jdsports.womens.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both SDK callback interfaces so it can be handed to CustomerAccount as the callback
 * for lookups and saves; only onItem, onReported and onDeletedItem have bodies that act.
 */
public class AddressEditFragment extends DialogFragment implements ActionCallback, ItemCallback {

    /**
     * Points at the most recently created instance; onCreate sets it and onDestroy clears it.
     */
    private static AddressEditFragment currentInstance;

    /**
     * True from requestAddressLookup until the answer is handled. onItem only acts while it is
     * set, and onResume fills the form from selectedAddress only while it is set.
     */
    private boolean lookupPending;
    /**
     * Set when the country selector opens; the next onResume applies countryName and countryCode
     * to the form and clears it.
     */
    private boolean countryChangePending;
    private String countryName;
    /**
     * Two-letter code compared case-insensitively with GB and IE to choose the postcode behaviour.
     * It stays null until setCountry or the first-run branch of onResume sets it, yet the end of
     * onResume reads it on every call.
     */
    private String countryCode;
    /**
     * Loaded from the country_names array on the first run; saveAddress indexes it with the
     * position DeviceUtil.getCountryIndex returns.
     */
    private String[] countryNames;

    /**
     * Lookup result to copy into the form. It is set by setSelectedAddress or by onItem's
     * house-name match, and cleared when the user presses the clear action.
     */
    private JSONObject selectedAddress;

    private FragmentActivity activity;
    private FragmentManager fragmentManager;

    private ScreenChangeListener fragmentUpdatedListener;

    /**
     * Records which of the two views is showing. showPostcodeSearch and showAddressDetails keep it
     * current so that onResume can restore the same view.
     */
    private boolean detailsVisible;

    /**
     * Holds the house name or number typed for a lookup. onItem compares it with the first word of
     * each result's address1 and resets it to empty afterwards.
     */
    private String pendingPostcode = "";

    /**
     * With billingEditMode on, primaryBillingAddress chooses whether the saved address becomes the
     * primary billing address (true) or the primary address (false). With it off, neither flag is
     * set.
     */
    private boolean billingEditMode = false;
    private boolean primaryBillingAddress = false;
    /**
     * Ensures the country names and the default country are set up only once, on the first
     * onResume that has no lookup or country change pending.
     */
    private boolean needsCountryInit = true;

    /**
     * Set only by newDialog. It selects the AlertDialog from onCreateDialog over the embedded
     * view, and the local overlay over MainActivity's loader.
     */
    private boolean dialogMode = false;

    private boolean visibleByDefault = true;

    /**
     * When non-null, bindViews copies it into the form.
     */
    private Address2 savedAddress;

    protected View formView;
    protected LinearLayout houseNameNumberContainer;
    protected CustomEditText houseNameInput;
    protected LinearLayout address1Container;
    protected CustomEditText address1Input;
    protected LinearLayout address2Container;
    protected CustomEditText address2Input;
    protected LinearLayout townContainer;
    protected CustomEditText townInput;
    protected LinearLayout countyContainer;
    protected CustomEditText countyInput;
    protected RelativeLayout postcodeContainer;
    protected CustomEditText postcodeInput;
    protected CustomButton postcodeLookupButton;
    protected LinearLayout countryContainer;
    protected CustomButton countryButton;
    protected CustomTextView saveButton;
    protected CustomTextView cancelButton;
    protected RelativeLayout loadingOverlay;

    /**
     * Looked up only in onCreateDialog, so in embedded mode it stays null and the overlay methods
     * toggle the overlay alone.
     */
    private RelativeLayout scrollContainer;
    /**
     * Empty hook that onCreateDialog calls once the views are bound; because it is public it can
     * be overridden.
     */
    public void onAddressFormReady()
    {
    }

    /**
     * Covers the form with the loading overlay while a request runs; the form is hidden only when
     * the scroll container exists.
     */
    public void showLoadingOverlay()
    {
        loadingOverlay.setVisibility(View.VISIBLE);

        if(scrollContainer != null)
        {
            scrollContainer.setVisibility(View.GONE);
        }
    }

    public void hideLoadingOverlay()
    {
        if(loadingOverlay != null)
        {
            loadingOverlay.setVisibility(View.GONE);
            loadingOverlay.invalidate();
        }

        if(scrollContainer != null)
        {
            scrollContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Factory for the dialog form. dialogMode is set here, before onCreateView and onCreateDialog
     * read it.
     */
    public static AddressEditFragment newDialog()
    {
        AddressEditFragment ret = new AddressEditFragment();
        ret.dialogMode = true;
        return ret;
    }

    public static AddressEditFragment getCurrentInstance()
    {
        return currentInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentUpdatedListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }

        try {
            addressSelectedListener = (OnNewAddressSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNewAddressSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both modes need activity and fragmentManager for the keyboard, the country selector and
        // the back stack.
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();

        if(dialogMode)
        {
            // In dialog mode the content comes from onCreateDialog, so the form is not inflated
            // here and the superclass's default view is returned instead.
            return super.onCreateView(inflater,container,savedInstanceState);
        }

        formView = inflater.inflate(R.layout.fragment_address_edit, container, false);
        bindViews(formView);

        // Change screen state
        fragmentUpdatedListener.onScreenChanged(MainActivity.ScreenState.AddressEdit);

        // Show action bar back button as up arrow
        MainActivity.getInstance().setDisplayHomeAsUp(true);

        return formView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        formView = inflater.inflate(R.layout.fragment_address_edit, null);

        builder.setView(formView);

        builder.setNegativeButton(getResources().getString(R.string.address_manager_cancel_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The listener is null here and attached in onShow instead. A listener given to the
        // builder would dismiss the dialog on click; this way the form stays open while validation
        // alerts and the loading overlay appear.
        builder.setPositiveButton(getResources().getString(R.string.address_edit_save_button_text), null);
        bindViews(formView);
        scrollContainer = (RelativeLayout)formView.findViewById(android.support.design.R.id.scrollView);
        onAddressFormReady();

        final AlertDialog d = (AlertDialog)builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The dialog's buttons are only available from getButton once the dialog is shown,
                // which is why the save listener is attached in onShow.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAddress();
                    }
                });
            }
        });

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static reference is read by getCurrentInstance. Each new instance replaces it.
        currentInstance = this;
        // Required for this fragment to receive onPrepareOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one was created leaves the newer instance's
        // reference in place.
        if (currentInstance == this) currentInstance = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item from the activity's menu whenever it is prepared while this fragment
        // is active.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the view recorded in detailsVisible first, because the branches below may
        // switch it again.
        if(!detailsVisible)
        {
            showPostcodeSearch();
        }
        else
        {
            showAddressDetails();
        }

        // At most one of these branches runs per resume, checked in this order: lookup result,
        // country change, first-run default.
        if(lookupPending)
        {
            CustomerAccount account = CustomerAccount.getInstance();
            // The lookup is over at this point, so the results kept on the account are cleared.
            account.clearSavedJson();
            lookupPending = false;

            // With no selected address the form keeps its current view and contents. Only an
            // actual selection fills the fields and turns the lookup button into its clear action.
            if(selectedAddress != null)
            {
                fillFromJson(selectedAddress);
                postcodeLookupButton.setText(getResources().getString(R.string.address_edit_address_postcode_button_clear_text));
            }
        }
        else if(countryChangePending)
        {
            countryChangePending = false;

            // Outside GB the lookup button is hidden, the postcode field takes its place with a 30
            // px right margin, and the detail view opens for manual entry. In GB the margin goes
            // back to 0 and the search view returns.
            if (!countryCode.equalsIgnoreCase("gb")) {

                LinearLayout.LayoutParams postcodeInputParams = (LinearLayout.LayoutParams)postcodeInput.getLayoutParams();

                int rightMargin = 30;
                postcodeInputParams.rightMargin = rightMargin;

                postcodeInput.setLayoutParams(postcodeInputParams);

                postcodeLookupButton.setVisibility(View.GONE);


                countryButton.setText(countryName);
                showAddressDetails();
                postcodeContainer.setVisibility(View.VISIBLE);

            } else {

                LinearLayout.LayoutParams postcodeInputParams = (LinearLayout.LayoutParams)postcodeInput.getLayoutParams();
                int rightMargin = 0;
                postcodeInputParams.rightMargin = rightMargin;

                postcodeInput.setLayoutParams(postcodeInputParams);

                postcodeLookupButton.setVisibility(View.VISIBLE);
                countryButton.setText(countryName);
                showPostcodeSearch();
            }

            // For Ireland the postcode row is then hidden entirely, overriding the visibility set
            // by the branch above.
            if (countryCode.equalsIgnoreCase("ie")) {
                postcodeContainer.setVisibility(View.GONE);
            }
        }
        else if(needsCountryInit)
        {
            needsCountryInit = false;
            countryNames = loadCountryNames();

            // Collate content and assign defaults
            countryCode = FasciaConfig.getInstance().getCountry2();
            // A Locale built with only a country gives that country's name in the device's default
            // language; for example, code GB gives United Kingdom on an English device.
            Locale locale = new Locale("", countryCode);
            countryName = locale.getDisplayCountry();

            // The country can be changed only for the primary billing address, or when the default
            // country is GB.
            if(!primaryBillingAddress && !countryCode.equalsIgnoreCase("GB"))
            {
                countryButton.setEnabled(false);
                countryButton.setClickable(false);
            }

            countryButton.setText(countryName);
            refreshPostcodeMode();
        }

        // Runs after every branch: postcode lookup is offered only for GB, whatever the branch
        // above left visible.
        if(!countryCode.equalsIgnoreCase("GB"))
        {
            postcodeLookupButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used by both modes. It finds every field, wires the lookup, country, save and cancel
     * buttons, fills the form from savedAddress if one is set, hides MainActivity's loader and
     * records the screen view.
     */
    private void bindViews(View v) {

        // Asks the window to keep the soft keyboard hidden when the form appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Bind views
        houseNameNumberContainer = (LinearLayout)v.findViewById(R.id.address_edit_address_house_name_number_container);
        houseNameInput = (CustomEditText)v.findViewById(R.id.address_edit_address_house_name);

        address1Container = (LinearLayout)v.findViewById(R.id.address_edit_address_address_1_container);
        address1Input = (CustomEditText)v.findViewById(R.id.address_edit_address_address_1);

        address2Container = (LinearLayout)v.findViewById(R.id.address_edit_address_address_2_container);
        address2Input = (CustomEditText)v.findViewById(R.id.address_edit_address_address_2);

        townContainer = (LinearLayout)v.findViewById(R.id.address_edit_address_town_container);
        townInput = (CustomEditText)v.findViewById(R.id.address_edit_address_town);

        countyContainer = (LinearLayout)v.findViewById(R.id.address_edit_address_county_container);
        countyInput = (CustomEditText)v.findViewById(R.id.address_edit_address_county);

        postcodeContainer = (RelativeLayout)v.findViewById(R.id.address_edit_address_postcode_container);
        postcodeInput = (CustomEditText)v.findViewById(R.id.address_edit_address_postcode);
        postcodeLookupButton = (CustomButton)v.findViewById(R.id.address_edit_address_postcode_lookup);
        postcodeLookupButton.setOnClickListener(postcodeLookupListener);

        countryContainer = (LinearLayout)v.findViewById(R.id.address_edit_address_country_container);
        countryButton = (CustomButton)v.findViewById(R.id.address_edit_address_country);
        countryButton.setOnClickListener(countryClickListener);

        loadingOverlay = (RelativeLayout)v.findViewById(R.id.address_edit_loading_overlay);

        saveButton = (CustomTextView)v.findViewById(R.id.address_card_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        cancelButton = (CustomTextView)v.findViewById(R.id.address_card_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remove this fragment
                fragmentManager.popBackStack();
            }
        });

        if(savedAddress != null)
        {
            fillForm(savedAddress);
        }

        // Hide the loader
        MainActivity.getInstance().hideLoader();

        AnalyticsTracker.getInstance().trackScreen("Address Edit");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        // Shows MainActivity's loader before saving. Each validation failure in saveAddress hides
        // it again.
        if(item.getItemId() == R.id.menu_save)
        {
            MainActivity.getInstance().showLoader(R.string.loader_updating);
            saveAddress();
            ret = true;
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void setPrimaryBillingAddress(boolean isPrimary)
    {
        primaryBillingAddress = isPrimary;
    }

    /**
     * Switches to the detail view and copies the address into it; the house-name field is left
     * unchanged.
     */
    private void fillForm(Address2 a)
    {
        showAddressDetails();
        address1Input.setText(a.getAddress1());
        address2Input.setText(a.getAddress2());
        townInput.setText(a.getTown());
        countyInput.setText(a.getCounty());
        postcodeInput.setText(a.getPostcode());
        // The button shows the address's own country text, while countryCode keeps its current
        // value.
        countryButton.setText(a.getCountry());
    }

    private String[] loadCountryNames()
    {
        return getResources().getStringArray(R.array.country_names);
    }

    /**
     * Only stores the values. They reach the country button and the postcode layout when
     * countryChangePending makes the next onResume apply them, and saveAddress uses the code.
     */
    public void setCountry(String name,String code)
    {
        countryName = name;
        countryCode = code;

    }

    /**
     * GB gets the search view. Every other country gets the detail view, and Ireland also loses
     * the postcode row.
     */
    private void refreshPostcodeMode()
    {
        if(countryCode.equalsIgnoreCase("GB"))
        {
            showPostcodeSearch();
        }
        else
        {
            showAddressDetails();
            if (countryCode.equalsIgnoreCase("ie")) {
                postcodeContainer.setVisibility(View.GONE);
            }
        }
        // Either way the button goes back to its find text, since no lookup result is held any
        // more.
        postcodeLookupButton.setText(getResources().getString(R.string.address_edit_address_postcode_button_find_text));
    }

    /**
     * In the search view only house name, postcode and country are visible. The hidden detail
     * fields keep their text.
     */
    private void showPostcodeSearch()
    {
        detailsVisible = false;
        houseNameNumberContainer.setVisibility(View.VISIBLE);
        address1Container.setVisibility(View.GONE);
        address2Container.setVisibility(View.GONE);
        townContainer.setVisibility(View.GONE);
        countyContainer.setVisibility(View.GONE);
        postcodeContainer.setVisibility(View.VISIBLE);
        countryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Besides switching to the detail view, this also clears the lookup results kept on the
     * account. It leaves the postcode row's visibility unchanged, so callers hide that row for
     * Ireland afterwards.
     */
    private void showAddressDetails()
    {
        detailsVisible = true;
        CustomerAccount account = CustomerAccount.getInstance();
        account.clearSavedJson();

        houseNameNumberContainer.setVisibility(View.GONE);
        address1Container.setVisibility(View.VISIBLE);
        address2Container.setVisibility(View.VISIBLE);

        townContainer.setVisibility(View.VISIBLE);
        countyContainer.setVisibility(View.VISIBLE);
        countryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The address is applied by the next onResume, and only while lookupPending is still true.
     */
    void setSelectedAddress(JSONObject obj)
    {
        selectedAddress = obj;
    }

    /**
     * getString throws when a key is missing, so every field after the first missing key keeps its
     * old text; the detail view is shown either way.
     */
    private void fillFromJson(JSONObject obj)
    {
        try {
            address1Input.setText(obj.getString("address1"));
            address2Input.setText(obj.getString("address2"));
            townInput.setText(obj.getString("town"));
            countyInput.setText(obj.getString("county"));
            postcodeInput.setText(obj.getString("postcode"));
            countryButton.setText(obj.getString("country"));

        }catch(Exception e){
            e.printStackTrace();
        }
        showAddressDetails();
    }

    /**
     * Click listener for the button "Find address".
     */
    View.OnClickListener postcodeLookupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lookupPostcode();
        }
    };

    /**
     * One button serves as both find and clear. In the search view it starts a lookup; in the
     * detail view it returns to the search view with an empty postcode and no selected address.
     */
    private void lookupPostcode()
    {
        // Hide the keyboard
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(postcodeInput.getWindowToken(), 0);

        if(!detailsVisible) {

            // An empty postcode shows an alert instead of sending a request.
            if (postcodeInput.getText().length() > 0) {

                // Start the loader
                if(!dialogMode)
                {
                    MainActivity.getInstance().showLoader(R.string.loader_loading);
                }

                requestAddressLookup(postcodeInput.getText().toString(),houseNameInput.getText().toString());
            }
            else
            {
                MainActivity.getInstance().showAlert(R.string.dialog_address_edit_no_postcode_entered_title,
                        R.string.dialog_address_edit_no_postcode_entered_message);
            }
        }
        else
        {
            postcodeLookupButton.setText(getResources().getString(R.string.address_edit_address_postcode_button_find_text));
            showPostcodeSearch();

            postcodeInput.setText("");
            selectedAddress = null;
        }
    }


    /**
     * lookupPending is set before the request is sent, because onItem ignores any answer that
     * arrives while it is false. The account's signIn call receives the postcode, the house name
     * and this fragment as the callback.
     */
    private void requestAddressLookup(String postcode, String name)
    {
        lookupPending = true;

        // An empty house name leaves pendingPostcode empty, which makes onItem offer the full list
        // of results instead of searching for a match.
        if(name.length() > 0)
        {
            pendingPostcode = name;
        }

        CustomerAccount account = CustomerAccount.getInstance();
        account.signIn(postcode,name,this);
    }

    private void saveAddress()
    {
        // Each failed check hides whichever loader may be showing (the overlay on tablets,
        // MainActivity's loader otherwise), shows an alert and returns before anything is sent.
        if(address1Input.getText().toString().length() == 0)
        {
            if(DeviceUtil.isTablet(getActivity()))
            {
                hideLoadingOverlay();
            }
            else
            {
                MainActivity.getInstance().hideLoader();
            }

            MainActivity.getInstance().showAlert(getResources().getString(R.string.dialog_address_edit_invalid_address_title),
                    getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.address_edit_address_address_1_label_text));
            return;
        }
        if(townInput.getText().toString().length() == 0)
        {
            if(DeviceUtil.isTablet(getActivity()))
            {
                hideLoadingOverlay();
            }
            else
            {
                MainActivity.getInstance().hideLoader();
            }
            MainActivity.getInstance().showAlert(getResources().getString(R.string.dialog_address_edit_invalid_address_title),
                    getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.address_edit_address_town_label_text));
            return;
        }

        String postcode = postcodeInput.getText().toString();
        // countryNames is loaded only in the first-run branch of onResume, so saving requires
        // onResume to have run. The index is looked up from countryCode; an unknown code sends no
        // country.
        int countryIndex = DeviceUtil.getCountryIndex(getActivity(), countryCode);
        String countryToSend = countryIndex >= 0 ? countryNames[countryIndex] : null;

        // Examples: with countryCode GB and a known index, a postcode that RegexMatcher rejects
        // stops the save. With an unknown code the pattern check is skipped. An empty postcode
        // passes only for IE.
        if(postcode.length() > 0) {
            if(countryToSend != null &&
                    !RegexMatcher.matches(getActivity(), postcode, countryCode)) {
                if(DeviceUtil.isTablet(getActivity()))
                {
                    hideLoadingOverlay();
                }
                else
                {
                    MainActivity.getInstance().hideLoader();
                }
                MainActivity.getInstance().showAlert("", getResources().getString(R.string.dialog_customer_create_invalid_address_message) +
                        ": " +
                        getResources().getString(R.string.customer_create_step2_delivery_address_postcode_label_text));
                return;
            }
        } else if(!countryCode.equalsIgnoreCase("ie")) {
            // A postcode is required everywhere except Ireland
            if(DeviceUtil.isTablet(getActivity()))
            {
                hideLoadingOverlay();
            }
            else
            {
                MainActivity.getInstance().hideLoader();
            }
            MainActivity.getInstance().showAlert("",
                    getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.customer_create_step2_delivery_address_postcode_label_text));
            return;
        }

        Address2 a = new Address2();
        // JSONObject.put with a null value stores no key, so an unknown country and the ID are
        // left out of addr.
        JSONObject addr = new JSONObject();
        try {
            addr.put("address1",address1Input.getText().toString());
            addr.put("address2",address2Input.getText().toString());
            addr.put("town",townInput.getText().toString());
            addr.put("county",countyInput.getText().toString());
            addr.put("postcode", postcode);
            addr.put("country",countryToSend);

            // Outcomes: with billing edit mode off, both flags are false. With billing edit mode
            // on and primaryBillingAddress true, the billing flag is true and the primary flag
            // false. With billing edit mode on and primaryBillingAddress false, the billing flag
            // is false and the primary flag true.
            boolean isPrimaryAddress = true;
            boolean isPrimaryBillingAddress;
            if(billingEditMode)
            {
                if(primaryBillingAddress)
                {
                    isPrimaryBillingAddress = true;
                    isPrimaryAddress = false;
                }
                else
                {
                    isPrimaryBillingAddress = false;
                }
            }
            else
            {
                isPrimaryAddress = false;
                isPrimaryBillingAddress = false;
            }
            addr.put("isPrimaryBillingAddress",isPrimaryBillingAddress);
            addr.put("isPrimaryAddress",isPrimaryAddress);

            // Locale.UK makes the lower-casing independent of the device's language.
            addr.put("locale",countryCode.toLowerCase(Locale.UK));
            addr.put("ID",null);
            a.populate(addr,false,true,false);
            // populate copies with optString, which would turn a JSON null into the text "null".
            if(postcode.equals("")) {
                a.getFields().put("postcode", JSONObject.NULL);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        // In billing edit mode, clear the matching primary flag on the existing addresses
        if(billingEditMode)
        {
            // Example: saving a new primary billing address clears isPrimaryBillingAddress on
            // every existing address first, so the new one added below is the only address with
            // that flag.
            if(primaryBillingAddress)
            {
                for(int i=0;i < CustomerAccount.getInstance().getAddressCount();i++)
                {
                    CustomerAccount.getInstance().getAddress(i).setPrimaryBillingAddress(false);
                }
            }
            else
            {
                for(int i=0;i < CustomerAccount.getInstance().getAddressCount();i++)
                {
                    CustomerAccount.getInstance().getAddress(i).setPrimaryAddress(false);
                }
            }
        }

        CustomerAccount.getInstance().addAddress(a);
        // The save result goes to this fragment.
        CustomerAccount.getInstance().saveAccount(this);

        // The loader starts after the save request has been issued; dialog mode uses the overlay
        // instead of MainActivity's loader.
        if(dialogMode)
        {
            showLoadingOverlay();
        }
        else
        {
            MainActivity.getInstance().showLoader(R.string.loader_updating);
        }
    }

    public void setBillingEditMode(boolean editMode)
    {
        billingEditMode = editMode;
    }

    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Set before the selector opens, so the next onResume applies whatever country
            // setCountry has recorded by then.
            countryChangePending = true;
            CountrySelectorFragment countrySelectorFragment = CountrySelectorFragment.newDialog();

            Bundle bundle = new Bundle();

            // Tell the country selector which address country is being updated
            if(billingEditMode)
            {
                if(primaryBillingAddress)
                {
                    bundle.putBoolean("currentlyUpdatingBillingAddressCountry",true);
                }
                else
                {
                    bundle.putBoolean("currentlyUpdatingBillingAddressCountry",false);
                }
            }
            bundle.putBoolean("currentlyUpdatingAddressCountry",true);

            countrySelectorFragment.setArguments(bundle);
            countrySelectorFragment.show(fragmentManager.beginTransaction(),"CountrySelectorFragment");
        }
    };

    private OnNewAddressSelectedListener addressSelectedListener;

    /**
     * Host activities implement this to be told that an address was saved; onReported calls it
     * after closing the form.
     */
    public interface OnNewAddressSelectedListener {
        void onAddressSelected();
    }

    /**
     * This and the other empty callbacks leave the form unchanged; only onItem, onReported and
     * onDeletedItem react to results.
     */
    @Override
    public void onSaved(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onUpdated(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onFetched(boolean success, ApiResult result, JSONObject items) {

    }

    @Override
    public void onFollowed(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onLiked(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onShared(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onReported(boolean success, ApiResult result, JSONObject item) {
        if(isAdded()) {
            MainActivity.getInstance().hideLoader();
            if (success) {

                if(!DeviceUtil.isTablet(getActivity()))
                {
                    fragmentManager.popBackStack();
                }
                else
                {
                    this.dismiss();
                }
                fragmentManager.beginTransaction().detach(this).commit();
                addressSelectedListener.onAddressSelected();
            } else {

                if (DeviceUtil.isTablet(getActivity())) {
                    MainActivity.getInstance().showAlert(getResources().getString(R.string.address_edit_error_text),
                            getResources().getString(R.string.address_edit_cart_not_updated_text));
                }
            }
        }
    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onDeletedItem(boolean success, ApiResult result, JSONObject item) {

        if(isAdded()) {

            MainActivity.getInstance().hideLoader();
            if (success) {
                fragmentManager.popBackStack();
                Toast.makeText(activity, getResources().getString(R.string.address_edit_details_updated_text),
                        Toast.LENGTH_SHORT).show();
            } else {

                hideLoadingOverlay();
                MainActivity.getInstance().showAlert(getResources().getString(R.string.address_edit_error_text),
                        getResources().getString(R.string.address_edit_address_not_saved_text));
            }
        }
    }

    @Override
    public void onStatus(boolean success, ApiResult result) {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onSent(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onAdded(boolean success, ApiResult result) {

    }

    @Override
    public void onCleared(boolean success, ApiResult result) {

    }

    @Override
    public void onLoaded(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onSubscribed(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onPublished(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onArrayResult(boolean success, ApiResult result, JSONArray itemArray) {

    }

    @Override
    public void onError(boolean success, ApiResult result) {

    }

    @Override
    public void onItem(boolean successful, ApiResult result, JSONObject obj) {

        if(isAdded()) {
            if (lookupPending) {
                if (successful) {
                    if (CustomerAccount.getInstance().getSavedJson().length() > 0) {
                        if (pendingPostcode.length() > 0) {
                            try {

                                JSONObject addressObject = null;
                                // Example: address1 "12 High Street" splits into three words, the
                                // first word "12" equals a house name of "12", and the loop stops
                                // at that entry.
                                for (int i = 0; i < CustomerAccount.getInstance().getSavedJson().length(); i++) {

                                    addressObject = CustomerAccount.getInstance().getSavedJson().getJSONObject(i);
                                    String id = addressObject.getString("address1");
                                    String[] parts = id.split(" ");

                                    // An entry whose address1 is a single word cannot match. Every
                                    // non-matching entry resets addressObject to null, so after
                                    // the loop it is non-null only when a break happened.
                                    if (parts.length > 1) {
                                        id = parts[0];
                                        if (id.equalsIgnoreCase(pendingPostcode)) {
                                            break;
                                        } else {
                                            addressObject = null;
                                        }
                                    } else {
                                        addressObject = null;
                                    }
                                }

                                if (addressObject != null) {
                                    selectedAddress = addressObject;
                                    // onResume is called directly so that its lookupPending branch
                                    // fills the form from the match, clears the flag and shows the
                                    // clear action.
                                    onResume();

                                    if (!dialogMode) {
                                        MainActivity.getInstance().hideLoader();
                                    } else {
                                        hideLoadingOverlay();
                                    }
                                } else {

                                    // No result matched the house name, so the detail view opens
                                    // for manual entry.
                                    lookupPending = false;
                                    showAddressDetails();
                                    postcodeLookupButton.setText(getResources().getString(R.string.address_edit_address_postcode_button_clear_text));
                                    if (dialogMode) {
                                        hideLoadingOverlay();
                                    } else {
                                        MainActivity.getInstance().hideLoader();
                                    }
                                    MainActivity.getInstance().showAlert(R.string.dialog_address_edit_postcode_lookup_no_addresses_title,
                                            R.string.dialog_address_edit_postcode_lookup_no_addresses_message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // No house name given, let the user pick from the results
                            AddressLookupFragment fragment = AddressLookupFragment.newInstance();

                            Bundle bundle = new Bundle();
                            // lookupPending stays true here, so a later onResume fills the form
                            // from whatever selectedAddress holds at that point.
                            bundle.putBoolean("currentLookingUpAddressPostcode", true);

                            fragment.setArguments(bundle);
                            fragment.show(fragmentManager.beginTransaction(), "AddressLookupSelectorFragment");
                        }
                    } else {

                        lookupPending = false;
                        showAddressDetails();
                        postcodeLookupButton.setText(getResources().getString(R.string.address_edit_address_postcode_button_clear_text));
                        if (dialogMode) {
                            hideLoadingOverlay();
                        } else {
                            MainActivity.getInstance().hideLoader();
                        }
                        MainActivity.getInstance().showAlert(R.string.dialog_address_edit_postcode_lookup_no_addresses_title,
                                R.string.dialog_address_edit_postcode_lookup_no_addresses_message);
                    }
                } else {

                    lookupPending = false;
                    if (dialogMode) {
                        hideLoadingOverlay();
                    } else {
                        MainActivity.getInstance().hideLoader();
                    }
                    MainActivity.getInstance().showAlert(R.string.dialog_address_edit_postcode_lookup_failed_title,
                            R.string.dialog_address_edit_postcode_lookup_failed_message);
                }
                // Reset after every pending answer, so the next lookup only matches on a house
                // name if one is typed again.
                pendingPostcode = "";
            }
        }
    }

    @Override
    public void onDeleted(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult result) {

    }

}
