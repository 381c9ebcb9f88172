/*
 * Lets the customer edit their name and phone, lists saved addresses with delete and
 * primary-billing selection, and starts a password reset by calling changeUsername with the shown
 * email. Each change writes to the shared CustomerAccount singleton, then calls saveAccount or
 * changeUsername with this fragment as ItemCallback. Results come back through onSavedItem,
 * onDeletedItem and onPublished, which rebuild the fields and list or show alerts and snackbars.
 * The addressUpdated flag marks a pending request as an address change, so a completed
 * onDeletedItem reloads the list instead of showing the save-success alert. The MainActivity
 * loader is shown before each save and hidden in the callbacks.
 */
package com.jd.jdsports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.app.sdk.error.ApiResult;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ItemCallback;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ItemSelectListener;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.AddressListAdapter;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as ItemCallback for account requests and as ItemSelectListener for the address adapter,
 * which reports delete and primary-billing clicks back here.
 */
public class CustomerDetailsFragment extends Fragment implements ItemCallback, ItemSelectListener {

    /**
     * Set in onCreate to the most recently created fragment. Each saveAccount call gets the
     * calling fragment itself as its callback.
     */
    private static CustomerDetailsFragment instance;

    // Components
    protected View rootView;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    protected CustomEditText firstNameInput;
    protected CustomEditText surnameInput;
    protected CustomEditText emailInput;
    protected CustomEditText telephoneInput;
    protected RecyclerView addressList;
    protected CustomButton resetPasswordButton;

    private FragmentActivity activity;

    /**
     * Position of the last click handled by addressItemClickListener; it starts at 0.
     */
    private int selectedAddressIndex = 0;

    private boolean saving = false;
    /**
     * Chooses, in addressItemClickListener, whether a click moves the primary billing flag (true)
     * or the primary address flag (false).
     */
    private boolean defaultAddressMode = false;
    /**
     * Set before an address delete or primary-billing change is saved; onDeletedItem clears it and
     * reloads the list quietly instead of showing the save-success alert.
     */
    private boolean addressUpdated = false;

    private ScreenChangeListener navigationListener;

    /**
     * Rebuilt as a new list on every loadAddresses call from what CustomerAccount.getAddress
     * returns, in index order.
     */
    private List<Address2> addresses;
    private AddressListAdapter addressAdapter;

    /**
     * Overlay made visible by resetPassword and hidden again in onPublished or when no email is
     * present.
     */
    private FrameLayout spinner;

    /**
     * Constructor
     */
    public CustomerDetailsFragment() { }

    /**
     * Fragment lifecycle callback for attaching the fragment.
     * The navigation listener is acquired from the activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ScreenChangeListener, otherwise this cast throws
            // and attaching fails.
            navigationListener = (ScreenChangeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Fragment lifecycle callback for creating the view holder.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: bindViews fills the inputs, loadAddresses needs addressList bound,
        // and updateListHeight needs the addresses list that loadAddresses creates.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_customer_details, container, false);
        bindViews(rootView);
        loadAddresses();
        updateListHeight();
        navigationListener.onScreenChanged(MainActivity.ScreenState.MyAccountDetails);
        if(DeviceUtil.isTablet(getActivity())){
            MainActivity.getInstance().setNavigationVisible(false);
        } else {
            MainActivity.getInstance().setBottomNavigationVisible(false);
        }
        AnalyticsTracker.getInstance().trackScreen("Customer details");
        return rootView;
    }

    /**
     * Fragment lifecycle callback for creating the fragment instance.
     * Assigning static instance
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cleanup - show the navigation again
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity.getInstance().setNavigationVisible(true);
        if(!DeviceUtil.isTablet(getActivity())) {
            MainActivity.getInstance().setBottomNavigationVisible(true);
        }
    }

    /**
     * Bind class variables to view holder components.
     * @param holder
     */
    private void bindViews(View holder) {
        spinner = (FrameLayout)holder.findViewById(R.id.login_spinner);
        firstNameInput = (CustomEditText)holder.findViewById(R.id.customer_details_details_firstname);
        surnameInput = (CustomEditText)holder.findViewById(R.id.customer_details_details_surname);
        emailInput = (CustomEditText)holder.findViewById(R.id.customer_details_details_email);
        // Email cannot be edited here, but its text is still read by resetPassword and by the save
        // validation.
        emailInput.setEnabled(false);
        telephoneInput = (CustomEditText)holder.findViewById(R.id.customer_details_details_telephone);
        addressList = (RecyclerView)holder.findViewById(R.id.customer_details_address_list);
        resetPasswordButton = (CustomButton)holder.findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        // Fields are filled as soon as the views are bound, from whatever CustomerAccount holds at
        // that moment.
        populateFields();
    }

    /**
     * Populate the fields with current customer details
     */
    private void populateFields(){
        CustomerAccount account = CustomerAccount.getInstance();

        // A null value leaves the field with its current text, so refilling after a save never
        // blanks a field the account lacks.
        if(account.getFirstName() != null)
            firstNameInput.setText(account.getFirstName());
        if(account.getLastName() != null)
            surnameInput.setText(account.getLastName());
        if(account.getEmail() != null)
            emailInput.setText((account.getEmail()));
        if(account.getPhone() != null){
            String phone = account.getPhone() == null ? "" : account.getPhone();
            telephoneInput.setText(phone);
        }
    }

    /**
     * Load addresses from CustomerAccount into local list
     */
    private void loadAddresses(){
        // A fresh list and adapter replace the old ones on each call, so calling this after a save
        // shows the current addresses. If reading an address throws, the trace is printed and the
        // addresses gathered so far are still shown.
        addresses = new ArrayList<>();

        try {
            for (int i = 0; i < CustomerAccount.getInstance().getAddressCount(); i++) {
                Address2 address = CustomerAccount.getInstance().getAddress(i);
                addresses.add(address);

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // This fragment is passed as the adapter's listener, so delete and primary clicks come
        // back through onDeleteAddressClicked and onPrimaryAddressSelected.
        addressAdapter = new AddressListAdapter(addresses, this, true, getActivity());
        addressList.setAdapter(addressAdapter);
    }

    /**
     * Shrink the address list when it holds fewer than two addresses
     */
    private void updateListHeight(){
        // With zero or one address, the list gets a fixed height of 130dp converted to pixels,
        // with new RelativeLayout params; with two or more, its height is left as it is.
        if(addresses.size() < 2){
            addressList.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.dpToPx(130)));
            addressList.requestLayout();
        }
    }

    /**
     * Address on the address list is clicked
     */
    AdapterView.OnItemClickListener addressItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MainActivity.getInstance().showLoader(R.string.loader_updating);

            // The position indexes CustomerAccount directly, so it relies on the adapter showing
            // addresses in the order loadAddresses copied them.
            selectedAddressIndex = position;

            Address2 selectedAddress = CustomerAccount.getInstance().getAddress(selectedAddressIndex);

            if(defaultAddressMode){
                // The flag is cleared on every address before setting it on the chosen one, so
                // exactly one address carries it when the account is saved.
                for(int i = 0; i < CustomerAccount.getInstance().getAddressCount(); i++){
                    CustomerAccount.getInstance().getAddress(i).setPrimaryBillingAddress(false);
                }
                selectedAddress.setPrimaryBillingAddress(true);
            } else {
                for(int i = 0; i < CustomerAccount.getInstance().getAddressCount(); i++){
                    CustomerAccount.getInstance().getAddress(i).setPrimaryAddress(false);
                }
                selectedAddress.setPrimaryAddress(true);
            }

            CustomerAccount.getInstance().saveAccount(CustomerDetailsFragment.this);
        }
    };

    View.OnClickListener addAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AddressEditFragment()).addToBackStack(null).commit();
        }
    };

    @Override
    public void onPrimaryAddressSelected(int index) {
        // Marks the request as an address change, clears the primary billing flag on all
        // addresses, sets it on the chosen index, and then saves the whole account.
        addressUpdated = true;
        MainActivity.getInstance().showLoader(R.string.loader_updating);
        Address2 selectedAddress = CustomerAccount.getInstance().getAddress(index);
        for(int i = 0; i < CustomerAccount.getInstance().getAddressCount(); i++){
            CustomerAccount.getInstance().getAddress(i).setPrimaryBillingAddress(false);
        }
        selectedAddress.setPrimaryBillingAddress(true);
        CustomerAccount.getInstance().saveAccount(this);
    }

    @Override
    public void onDeleteAddressClicked(final int index) {
        // Only the positive button deletes, by calling removeAddress and then saveAccount with
        // addressUpdated set; the negative button does nothing.
        DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MainActivity.getInstance().showLoader(R.string.loader_deleting);
                        addressUpdated = true;
                        CustomerAccount.getInstance().removeAddress(index);
                        CustomerAccount.getInstance().saveAccount(CustomerDetailsFragment.this);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        // One listener serves both dialog buttons and tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.customer_details_delete_address_dialog_title_text));
        builder.setMessage(getResources().getString(R.string.customer_details_delete_address_dialog_message_text)).setPositiveButton(getResources().getString(R.string.customer_details_delete_address_dialog_yes_button_text), deleteDialogClickListener)
                .setNegativeButton(getResources().getString(R.string.customer_details_delete_address_dialog_no_button_text), deleteDialogClickListener).show();
    }

    @Override
    public void onAddressMessage(String message, boolean isError) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Save the customer details
        if(item.getItemId() == R.id.menu_save) {
            // Save runs saveDetails. Logout clears the customer, resets the profile with null and
            // pops the whole back stack. Both return true, and any other id goes to the
            // superclass.
            saveDetails();
        } else if(item.getItemId() == R.id.menu_logout) {
            CustomerApplication.getInstance().clearCustomer();
            CustomerAccount.getInstance().loadProfile(null);
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void saveDetails(){
        // The keyboard is hidden for each editable input before the loader or any alert appears.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(firstNameInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(surnameInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(telephoneInput.getWindowToken(), 0);

        // The loader shows before validation, so each failing check must hide it before showing
        // its alert.
        MainActivity.getInstance().showLoader(R.string.loader_updating);

        // Checks run in order and only the first failure alerts: first name, surname, telephone,
        // then email. The telephone must be non-empty and pass
        // PhoneNumberUtils.isGlobalPhoneNumber; for example, "+441234567890" passes and "abc" does
        // not.
        if (firstNameInput.getText().length() == 0) {
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance().showAlert(getResources().getString(R.string.customer_details_missing_firstname_title_text),
                            getResources().getString(R.string.customer_details_missing_firstname_message_text));
        } else if (surnameInput.getText().length() == 0) {
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance().showAlert(getResources().getString(R.string.customer_details_missing_firstname_title_text),
                    getResources().getString(R.string.customer_details_missing_surname_message_text));
        } else if (telephoneInput.getText().toString().length() == 0
                || !PhoneNumberUtils.isGlobalPhoneNumber(telephoneInput.getText().toString())) {
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance().showAlert(R.string.customer_details_missing_firstname_title_text,
                    R.string.customer_details_missing_telephone_message_text);
        } else if (emailInput.getText().toString().length() == 0 && !emailInput.getText().toString().contains("@")) {
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance()
                    .showAlert(R.string.dialog_customer_details_invalid_email_title, R.string.dialog_customer_details_invalid_email_message);
        } else {
            // Save the customer details
            CustomerAccount.getInstance().setFirstName(firstNameInput.getText().toString());
            CustomerAccount.getInstance().setLastName(surnameInput.getText().toString());
            CustomerAccount.getInstance().setPhone(telephoneInput.getText().toString());
            // Names and phone are written to CustomerAccount before saveAccount sends the account.
            // addressUpdated is not set, so a completed onDeletedItem shows the success alert for
            // this save.
            CustomerAccount.getInstance().saveAccount(this);

        }
    }

    private void resetPassword(){
        // An empty email gives a red snackbar with the spinner hidden. Otherwise the spinner shows
        // and changeUsername is called with the shown email; onPublished later hides the spinner
        // and reports the outcome.
        if(emailInput.getText().length() == 0){
            spinner.setVisibility(View.GONE);
            showSnackbar(getResources().getString(R.string.dialog_customer_reset_password_no_email_provided_message), true);
        } else {
            spinner.setVisibility(View.VISIBLE);

            CustomerAccount.getInstance().changeUsername(emailInput.getText().toString(), this);
        }
    }

    @Override
    public void onItem(boolean complete, ApiResult result, JSONObject resp) {

    }

    @Override
    public void onUpdatedItem(boolean complete, ApiResult result, JSONObject resp) {

    }

    @Override
    public void onDeletedItem(boolean complete, ApiResult result, JSONObject resp) {
        if (isAdded()) {
            // Has save completed successfully?
            if (complete) {
                // An address change clears the flag, then reloads the list and its height without
                // an alert. Any other completed request shows the save-success alert, and a
                // failure shows the save-failed alert either way.
                if(addressUpdated){
                    addressUpdated = false;
                    loadAddresses();
                    updateListHeight();
                    MainActivity.getInstance().hideLoader();
                } else {
                    // Update complete, notify the user
                    MainActivity.getInstance().hideLoader();
                    MainActivity.getInstance()
                            .showAlert(R.string.dialog_customer_details_save_success_title, R.string.dialog_customer_details_save_success_message);
                }
            } else {
                MainActivity.getInstance().hideLoader();

                MainActivity.getInstance().showAlert(R.string.dialog_customer_details_save_failed_title, R.string.dialog_customer_details_save_failed_message);
            }
        }
    }

    @Override
    public void onSavedItem(boolean complete, ApiResult result, JSONObject resp) {
        if (isAdded()) {
            // Has save completed successfully?
            if (complete) {
                // On success, the fields and address list are rebuilt from CustomerAccount, so
                // they show what the account now holds.
                populateFields();
                loadAddresses();
                updateListHeight();

                MainActivity.getInstance().hideLoader();
                // Sign-in is tracked only when the account has an id and FasciaConfig reports
                // customer accounts as available.
                if(CustomerAccount.getInstance().getId() != null && FasciaConfig.getInstance().getCustomerAccountsAvailable()){
                    AnalyticsTracker.getInstance().trackUserSignIn(CustomerAccount.getInstance().getId());
                }
            } else {
                MainActivity.getInstance().hideLoader();
                MainActivity.getInstance().showAlert(getResources().getString(R.string.customer_details_error_text), getResources().getString(R.string.customer_details_error_description_text));
            }
        }
    }

    @Override
    public void onSent(boolean complete, ApiResult result, JSONObject resp) {

    }

    @Override
    public void onPublished(boolean complete, ApiResult result, JSONObject resp) {
        // Guarded by isAdded because showSnackbar needs rootView and resources; both the success
        // and failure messages use the standard, non-red snackbar.
        if(isAdded()){
            spinner.setVisibility(View.GONE);
            if(complete){
                showSnackbar(getResources().getString(R.string.dialog_customer_reset_password_success_message), false);
            } else {
                showSnackbar(getResources().getString(R.string.dialog_customer_reset_password_failed_message), false);
            }
        }

    }

    @Override
    public void onRemoved(boolean complete, ApiResult result) {

    }

    @Override
    public void onAdded(boolean complete, ApiResult result) {

    }

    @Override
    public void onCleared(boolean complete, ApiResult result) {

    }

    /**
     * The snackbar stays until its dismiss action is tapped, because it uses LENGTH_INDEFINITE.
     * The red argument picks the error background colour over the standard one, and both kinds get
     * white action text.
     */
    private void showSnackbar(String message, boolean red){
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        lastSnackbar = snackbar;
        snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        if(red){
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_error_background_colour));
        } else {
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
        }
    }
}
