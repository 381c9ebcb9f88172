/*
 * Shows the customer's saved addresses, either as a full screen or inside an alert dialog, and
 * lets the user add an address, delete one, or make one primary. Each change edits the Address2
 * objects held by the CustomerAccount singleton and then calls saveAccount with the static
 * instance as the callback. Results come back through the ActionCallback and ItemCallback methods;
 * only onDeletedItem, onArrayResult and onReported do any work. In select mode, a successful save
 * goes on to Basket.confirmOrder. A successful onArrayResult closes the screen and tells the host
 * activity through OnAddressSelectedListener.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.d.a.callback.ActionCallback;
import com.d.a.callback.ItemCallback;
import com.app.sdk.error.ApiResult;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.callbacks.ItemSelectListener;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.AddressListAdapter;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressManagerFragment extends DialogFragment implements ActionCallback, ItemCallback, ItemSelectListener {

    /**
     * Set in onCreateView and cleared in onDestroy only while it still points at this fragment.
     * Every saveAccount call and the snackbar's resources go through it, so it must be the live,
     * attached fragment when those run.
     */
    private static AddressManagerFragment instance;
    /**
     * Taken from the host activity in onAttach; onArrayResult calls onAddressChanged on it after a
     * successful result.
     */
    OnAddressSelectedListener listener;
    protected RecyclerView addressList;
    protected LinearLayout progressContainer;
    protected RelativeLayout contentContainer;
    protected FloatingActionButton addAddressButton;
    protected View rootView;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    private FragmentManager fragmentManager;
    private FragmentActivity activity;
    private ScreenChangeListener activityListener;
    private List<Address2> addresses;
    private AddressListAdapter adapter;
    /**
     * Starts false. When true, onCreateView returns super's view so the dialog built in
     * onCreateDialog is used, and the floating add button is not wired. Results also dismiss the
     * dialog instead of popping the back stack.
     */
    private boolean dialogMode = false;
    /**
     * Position of the address tapped in select mode, used as the CustomerAccount address index.
     */
    private int selectedIndex = 0;
    /**
     * When true, the screen is choosing an address for checkout. A tap in itemClickListener sets
     * the flag, onPrimaryAddressSelected does nothing, and a successful save goes on to confirm the
     * order. The value is also passed to new edit forms as billing edit mode.
     */
    private boolean selectMode = false;
    /**
     * In select mode, picks which flag a tap moves: true moves primary billing, false moves
     * primary address. It is also passed to new edit forms through setPrimaryBillingAddress.
     */
    private boolean defaultMode = false;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement both ScreenChangeListener and OnAddressSelectedListener; a
            // failed cast is rethrown with a message so attaching fails at once.
            activityListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

        try {
            listener = (OnAddressSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddressSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        instance = this;

        // In dialog mode the view already exists from onCreateDialog, so nothing is inflated here.
        if (dialogMode) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            this.activity = getActivity();
            fragmentManager = activity.getSupportFragmentManager();
            rootView = inflater.inflate(R.layout.fragment_address_manager, container, false);
            initViews(rootView);
            //set the ScreenState to Empty:
            activityListener.onScreenChanged(MainActivity.ScreenState.Empty);
            // Navigation stays off while this screen is shown; onDestroy turns it back on.
            MainActivity.getInstance().setNavigationEnabled(false);
            return rootView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        this.activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();
        // The positive button opens a new address form: on tablets as its own dialog, on phones in
        // place of content_frame on the back stack, so Back returns here.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_address_manager, null);
        builder.setView(rootView);
        builder.setNegativeButton(getResources().getString(R.string.address_manager_cancel_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.address_manager_new_address_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (DeviceUtil.isTablet(getActivity())) {
                    AddressEditFragment editFragment = AddressEditFragment.newDialog();
                    editFragment.setBillingEditMode(selectMode);
                    editFragment.setPrimaryBillingAddress(defaultMode);
                    editFragment.show(getFragmentManager().beginTransaction(), "AddressEditDialogFragment");
                } else {
                    AddressEditFragment fragment = new AddressEditFragment();
                    fragment.setBillingEditMode(selectMode);
                    fragment.setPrimaryBillingAddress(defaultMode);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
            }
        });
        // Called after setView so the list and containers are bound before the dialog is created.
        initViews(rootView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //show menu items
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer AddressManagerFragment may already have taken the static slot, so it is cleared
        // only if it still holds this one.
        if (instance == this) instance = null;
        // Runs in both modes, balancing the disable in onCreateView for the full-screen case.
        MainActivity.getInstance().setNavigationEnabled(true);
    }

    /**
     * Binds the containers and list, fills the adapter from the account, wires the add button
     * outside dialog mode, hides the activity loader, and logs the screen once per fragment
     * instance.
     */
    private void initViews(View view) {

        progressContainer = (LinearLayout) view.findViewById(R.id.address_manager_progress_container);
        contentContainer = (RelativeLayout) view.findViewById(R.id.address_manager_content_container);
        addressList = (RecyclerView) view.findViewById(R.id.address_manager_list);
        addressList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        addressList.setLayoutManager(layoutManager);
        loadAdapter();

        if (!dialogMode) {
            addAddressButton = (FloatingActionButton) view.findViewById(R.id.address_manager_add_address_button);
            addAddressButton.setOnClickListener(addClickListener);
        } else {
            refreshEmpty();
        }

        MainActivity.getInstance().hideLoader();

        // firstLoad is an instance field, so rebuilding this fragment's view does not log the
        // screen a second time.
        if (firstLoad) {
            AnalyticsTracker.getInstance().trackScreen("Address Manager");
            firstLoad = false;
        }
    }

    public void setSelectMode(boolean value) {
        selectMode = value;
    }

    private boolean firstLoad = true;

    /**
     * Rebuilds the list from scratch in account order, so adapter position j is the same as
     * CustomerAccount.getAddress(j). If reading fails partway, the stack trace is printed and the
     * addresses copied so far are shown. onDeletedItem calls this again after a successful save.
     */
    private void loadAdapter() {
        addresses = new ArrayList<>();

        try {
            for (int j = 0; j < CustomerAccount.getInstance().getAddressCount(); j++) {
                Address2 address = CustomerAccount.getInstance().getAddress(j);
                addresses.add(address);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        boolean isTablet = DeviceUtil.isTablet(getContext());
        adapter = new AddressListAdapter(addresses, this, isTablet, getActivity());
        addressList.setAdapter(adapter);
    }

    /**
     * Not attached to a view here. onPrimaryAddressSelected calls it in select mode with null
     * parent and view, so only position may be used.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (selectMode) {

                // In dialog mode the list is kept showing; in full-screen mode the activity loader
                // covers the save until a result handler hides it.
                if (dialogMode) showList();
                else MainActivity.getInstance().showLoader(R.string.loader_updating);

                selectedIndex = position;
                Address2 address = CustomerAccount.getInstance().getAddress(selectedIndex);
                // Clears the chosen flag on every address, then sets it on the tapped one, so
                // exactly one address holds it. For example, tapping position 2 of 4 with
                // defaultMode true leaves only address 2 as primary billing.
                if (defaultMode) {
                    for (int j = 0; j < CustomerAccount.getInstance().getAddressCount(); j++) {
                        CustomerAccount.getInstance().getAddress(j).setPrimaryBillingAddress(false);
                    }
                    address.setPrimaryBillingAddress(true);
                } else {
                    for (int j = 0; j < CustomerAccount.getInstance().getAddressCount(); j++) {
                        CustomerAccount.getInstance().getAddress(j).setPrimaryAddress(false);
                    }
                    address.setPrimaryAddress(true);
                }

                // The fragment registered in instance receives the save result, not necessarily
                // this listener's outer object.
                CustomerAccount.getInstance().saveAccount(instance);
            }
        }
    };

    /**
     * Click handler for the floating add button, which is wired only outside dialog mode.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (dialogMode) {
                instance.getDialog().dismiss();
            }

            AddressEditFragment fragment = new AddressEditFragment();
            fragment.setBillingEditMode(selectMode);
            fragment.setPrimaryBillingAddress(defaultMode);
            // Added to the back stack so Back, or popBackStack in onArrayResult, returns to this
            // list.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    };

    /**
     * Outside select mode, makes the chosen address both primary and primary billing, clears both
     * flags on every other address, then saves. In select mode the tap goes to itemClickListener.
     */
    @Override
    public void onPrimaryAddressSelected(int index) {

        //Update this address to be the new primary address:
        if (!selectMode) {
            // The loader stays up until a result callback hides it.
            MainActivity.getInstance().showLoader(R.string.loader_updating);
            Address2 address = CustomerAccount.getInstance().getAddress(index);
            // Convert all other addresses from being primary:
            for (int j = 0; j < CustomerAccount.getInstance().getAddressCount(); j++) {
                // Example with three addresses and index 1: addresses 0 and 2 lose both flags,
                // then address 1 gains both, even if it held neither before.
                Address2 tempAddress = CustomerAccount.getInstance().getAddress(j);
                if (j != index) {
                    tempAddress.setPrimaryAddress(false);
                    tempAddress.setPrimaryBillingAddress(false);
                }
            }
            // Set this address to be primary:
            address.setPrimaryAddress(true);
            address.setPrimaryBillingAddress(true);
            CustomerAccount.getInstance().saveAccount(instance);
        } else {
            // In select mode the tap is handled as a list click, with index passed as both
            // position and id.
            itemClickListener.onItemClick(null, null, index, index);
        }
    }

    @Override
    public void onDeleteAddressClicked(final int index) {
        //Show confirmation popup:
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the negative button matches no case and simply
                // closes the dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        MainActivity.getInstance().showLoader(R.string.loader_deleting);

                        // Removal is by account index, which matches the adapter position because
                        // loadAdapter copies in account order. The list is rebuilt once the save
                        // result arrives.
                        CustomerAccount.getInstance().removeAddress(index);
                        CustomerAccount.getInstance().saveAccount(instance);

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.address_manager_delete_address_text));
        builder.setMessage(getResources().getString(R.string.address_manager_delete_address_confirm_text))
                .setPositiveButton(getResources().getString(R.string.address_manager_delete_yes_button_text), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.address_manager_delete_no_button_text), dialogClickListener).show();
    }

    @Override
    public void onAddressMessage(String message, boolean isError) {

        // LENGTH_INDEFINITE keeps the message up until the user presses the dismiss action or
        // another snackbar replaces it.
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);

        lastSnackbar = snackbar;

        snackbar.setAction(instance.getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();

        // The action text is white either way; only the background differs between error and
        // standard colours.
        if (isError) {
            snackbar.setActionTextColor(Color.WHITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_error_background_colour));
        } else {
            snackbar.setActionTextColor(Color.WHITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
        }
    }

    @Override
    public void onItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onDeletedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        // Results can arrive after the fragment is detached, when getResources and getActivity are
        // no longer usable, so they are dropped then.
        if (!this.isAdded()) return;

        if (success) {

            // In select mode a successful save moves on to order confirmation, with this fragment
            // as the callback; otherwise the list is refreshed from the account.
            if (selectMode) {
                Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, false, null);
            } else {
                loadAdapter();
                MainActivity.getInstance().hideLoader();
            }
        } else {
            // On failure the user is alerted, and the loader is hidden outside dialog mode so the
            // screen is usable again.
            MainActivity.getInstance().showAlert(getResources().getString(R.string.address_edit_saved_text), getResources().getString(R.string.address_manager_could_not_update_text));
            if (dialogMode) {
                showProgress();
            } else {
                MainActivity.getInstance().hideLoader();
            }
        }
    }

    @Override
    public void onSavedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onSent(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onPublished(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onRemoved(boolean success, ApiResult apiResult) {
    }

    @Override
    public void onAdded(boolean success, ApiResult apiResult) {
    }

    @Override
    public void onCleared(boolean success, ApiResult apiResult) {
    }

    @Override
    public void onSaved(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onDeleted(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onUpdated(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onFetched(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onArrayResult(boolean success, ApiResult apiResult, JSONArray jsonArray) {
        // Same guard as onDeletedItem: nothing runs once the fragment is detached.
        if (!this.isAdded()) return;

        if (success) {
            // Success closes this screen first, whether dialog or back-stack entry, and only then
            // notifies the activity.
            if (dialogMode) {
                getDialog().dismiss();
            } else {
                fragmentManager.popBackStack();
            }

            // Notify the activity:
            listener.onAddressChanged();

            if (dialogMode) {
                showProgress();
                if (progressContainer != null) progressContainer.setVisibility(View.VISIBLE);
            } else {
                MainActivity.getInstance().hideLoader();
            }
        } else {
            if (dialogMode) {
                getDialog().dismiss();
            }

            // On failure the alert body is the ApiResult's message, so apiResult must be non-null
            // here.
            MainActivity.getInstance().showAlert(getResources().getString(R.string.address_manager_error_text)
, apiResult.getMessage());
        }
    }

    @Override
    public void onFollowed(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onLoaded(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onSubscribed(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onLiked(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onShared(boolean success, ApiResult apiResult, JSONObject jsonObject) {
    }

    @Override
    public void onReported(boolean success, ApiResult apiResult, JSONObject jsonObject) {

        if (!this.isAdded()) return;

        if (success) {
            // A successful report leads to basket authentication for the country from
            // FasciaConfig.getCountry2, with this fragment receiving its result.
            Basket.getInstance().authenticate(this, FasciaConfig.getInstance().getCountry2(), null);
        } else {

            if (dialogMode) {
                getDialog().dismiss();
            }

            MainActivity.getInstance().showAlert(getResources().getString(R.string.address_manager_error_text), apiResult.getMessage());
        }
    }

    @Override
    public void onStatus(boolean success, ApiResult apiResult) {
    }

    @Override
    public void onError(boolean success, ApiResult apiResult) {
    }

    public void refreshEmpty() {
    }

    /**
     * showList and showProgress swap which of the two containers is visible; both need initViews
     * to have run first.
     */
    public void showList() {
        contentContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
    }

    public void showProgress() {
        contentContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        contentContainer.invalidate();
    }

    /**
     * The host activity must implement this, as checked in onAttach.
     */
    public interface OnAddressSelectedListener {
        void onAddressChanged();
    }
}
