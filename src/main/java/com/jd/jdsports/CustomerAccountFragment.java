/*
 * Shows the customer's account summary: name, email, the primary and default addresses, and the
 * first stored payment card. Taps route to the details, address, card and orders screens. On view
 * creation, loadAccount either goes straight to loadCards for a registered customer, or shows the
 * loader and requests a sign-in email with this fragment as the ItemCallback. onSavedItem calls
 * loadCards once the saved account has an id. The first loadCards asks CustomerAccount to load the
 * account; onAdded then fills the views and sets cardsLoaded, so later calls read the cards
 * already held. All data comes from the shared CustomerAccount singleton, and the MainActivity
 * navigation hidden while the view exists is restored in onDestroy.
 */
package com.jd.jdsports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.app.sdk.error.ApiResult;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.Card;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.callback.ItemCallback;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.cards.controller.CardListController;
import com.jd.jdsports.ui.cards.presenter.CardListPresenter;
import com.jd.jdsports.ui.cards.view.CardManagerFragment;
import com.jd.jdsports.ui.orders.OrdersActivity;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Implements ItemCallback so CustomerAccount requests can report back to it; only onSavedItem and
 * onAdded act, and every other callback here is empty.
 */
public class CustomerAccountFragment extends Fragment implements ItemCallback {

    protected View rootView;
    private FragmentManager fragmentManager;
    protected CustomTextView cardName;
    protected CustomTextView cardEmail;
    protected CustomTextView cardEditButton;

    protected CustomTextView billingAddressText;
    protected CustomTextView deliveryAddressText;
    protected CustomTextView addressEditButton;

    protected CustomTextView paymentCardType;
    protected CustomTextView paymentCardName;
    protected CustomTextView paymentCardDate;
    private CardListController paymentCardPresenter;
    protected CardView paymentCardView;

    /**
     * Set in onCreate to the most recently created fragment. sendSignInEmail gets the calling
     * fragment itself as its callback.
     */
    private static CustomerAccountFragment instance;

    private FragmentActivity activity;

    /**
     * Copied from CustomerAccount in loadCards; populateViews reads the cards from CustomerAccount
     * again rather than from this list.
     */
    private List<Card> cards;

    /**
     * Becomes true only after onAdded reports a complete load; while false, loadCards asks
     * CustomerAccount to load the account instead of reading the cards it already holds.
     */
    private boolean cardsLoaded = false;

    /**
     * The host activity, cast in onAttach; it is told the screen state each time the view is
     * created.
     */
    private ScreenChangeListener navigationListener;

    public CustomerAccountFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ScreenChangeListener fails here with a
            // ClassCastException, so the fragment cannot attach to it.
            navigationListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity and its support fragment manager are captured before binding, because the
        // edit click listeners and signOut use fragmentManager to swap screens.
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();
        rootView = inflater.inflate(R.layout.fragment_customer_account, container, false);
        bindViews(rootView);

        // loadAccount runs after bindViews, since the callbacks it leads to write into the bound
        // text views.
        loadAccount();

        // Tablets hide the main navigation and phones hide the bottom navigation; onDestroy shows
        // them again.
        if(DeviceUtil.isTablet(getActivity())){
            MainActivity.getInstance().setNavigationVisible(false);
        } else {
            MainActivity.getInstance().setBottomNavigationVisible(false);
        }
        navigationListener.onScreenChanged(MainActivity.ScreenState.Empty);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Needed for onCreateOptionsMenu to be called, which supplies the sign-out item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(DeviceUtil.isTablet(getActivity())){
            // Only on tablets does the window resize for the soft keyboard while this screen is
            // resumed; phones keep the activity's mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Main navigation is shown again on both device types, and bottom navigation only on
        // phones, matching what onCreateView hid.
        MainActivity.getInstance().setNavigationVisible(true);
        if(!DeviceUtil.isTablet(getActivity())){
            MainActivity.getInstance().setBottomNavigationVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that items added by the activity or other fragments do not
        // appear beside sign out.
        menu.clear();
        inflater.inflate(R.menu.menu_my_account, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.sign_out:
                signOut();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void signOut() {
        // Clears the stored customer, resets the shared profile with null, and then pops every
        // back stack entry, since a null name with POP_BACK_STACK_INCLUSIVE pops them all.
        CustomerApplication.getInstance().clearCustomer();
        CustomerAccount.getInstance().loadProfile(null);
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Opens the address manager with setSelectMode(false) in the content frame; addToBackStack
     * lets Back return to this screen.
     */
    View.OnClickListener addressEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddressManagerFragment addressManager = new AddressManagerFragment();
            addressManager.setSelectMode(false);
            fragmentManager.beginTransaction().replace(R.id.content_frame, addressManager).addToBackStack(null).commit();
        }
    };

    View.OnClickListener cardEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fragmentManager.beginTransaction().replace(R.id.content_frame, new CustomerDetailsFragment()).addToBackStack(null).commit();
        }
    };

    View.OnClickListener paymentEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CardManagerFragment cardManager = new CardManagerFragment();
            // A CardListController is built around the new card manager and a fresh
            // CardListPresenter before the transaction, and the controller is kept in
            // paymentCardPresenter.
            paymentCardPresenter = new CardListController(cardManager, new CardListPresenter());
            fragmentManager.beginTransaction().replace(R.id.content_frame, cardManager).addToBackStack(null).commit();
        }
    };

    private void bindViews(View holder) {
        cardName = (CustomTextView)holder.findViewById(R.id.details_card_name);
        cardEmail = (CustomTextView)holder.findViewById(R.id.details_card_email);
        cardEditButton = (CustomTextView)holder.findViewById(R.id.details_card_edit);
        cardEditButton.setOnClickListener(cardEditClickListener);

        billingAddressText = (CustomTextView)holder.findViewById(R.id.address_card_billing_address_text);
        deliveryAddressText = (CustomTextView)holder.findViewById(R.id.address_card_delivery_address_text);
        addressEditButton = (CustomTextView)holder.findViewById(R.id.address_card_edit);
        addressEditButton.setOnClickListener(addressEditClickListener);


        paymentCardView = (CardView)holder.findViewById(R.id.payment_card);
        // The payment edit button is a local because only its listener is needed after binding.
        CustomTextView payCardEditButton = (CustomTextView) holder.findViewById(R.id.payment_card_edit);
        payCardEditButton.setOnClickListener(paymentEditClickListener);

        paymentCardType = (CustomTextView)holder.findViewById(R.id.account_payment_card_type);
        paymentCardName = (CustomTextView)holder.findViewById(R.id.account_payment_card_name);
        paymentCardDate = (CustomTextView)holder.findViewById(R.id.account_payment_card_date);

        final CardView orderButton = (CardView) holder.findViewById(R.id.orders_card);

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent orderIntent = new Intent(getActivity(), OrdersActivity.class);
                getActivity().startActivity(orderIntent);
            }
        });

        // The screen view is recorded from bindViews, so it is tracked once for each view
        // creation.
        AnalyticsTracker.getInstance().trackScreen("Customer Account");
    }

    /**
     * Load account data
     */
    private void loadAccount(){
        // A registered customer goes straight to the cards. Otherwise the loader is shown and a
        // sign-in email is sent using the customer URL, with this fragment as callback.
        if(CustomerAccount.getInstance().isRegistered()){
            MainActivity.getInstance().hideLoader();
            loadCards();
        } else {
            MainActivity.getInstance().showLoader(R.string.loader_loading);
            CustomerAccount.getInstance().sendSignInEmail(CustomerApplication.getInstance().getCustomerUrl(), this);
        }
    }

    /**
     * While cardsLoaded is false, this shows the loader and asks CustomerAccount to load the
     * account; onAdded is where the loader is hidden, the views are filled and cardsLoaded is set.
     */
    private void loadCards(){
        if(!cardsLoaded){
            CustomerAccount.getInstance().loadAccount(this);
            MainActivity.getInstance().showLoader(R.string.loader_loading);
        } else {
            cards = CustomerAccount.getInstance().getCards();
            populateViews();
        }
    }

    /**
     * Fills the three cards from the CustomerAccount singleton; a value that is null leaves its
     * text view with whatever text it already had.
     */
    private void populateViews(){
        CustomerAccount account = CustomerAccount.getInstance();

        // Set the customer name and email if available
        if(account.getFirstName() != null && account.getLastName() != null){
            // The name shows only when both parts exist; for example, first "A" and last "B" give
            // "A B".
            cardName.setText(account.getFirstName() + " " + account.getLastName());
        }
        if(account.getEmail() != null){
            cardEmail.setText(account.getEmail());
        }

        // Show the primary billing address if it exists
        if(account.getPrimaryAddress() != null){
            // Non-empty parts are joined with ", ". For example, address1 "1 High St", an empty
            // address2, town "Leeds" and an empty county give "1 High St, Leeds". Each getter is
            // called with isEmpty, so each must return a string, not null.
            StringBuilder billingAddressBuilder = new StringBuilder();
            Address2 billingAddress = CustomerAccount.getInstance().getPrimaryAddress();

            if(!billingAddress.getAddress1().isEmpty()){
                billingAddressBuilder.append(billingAddress.getAddress1());
            }

            if(!billingAddress.getAddress2().isEmpty()){
                billingAddressBuilder.append(", ");
                billingAddressBuilder.append(billingAddress.getAddress2());
            }

            if(!billingAddress.getTown().isEmpty()){
                billingAddressBuilder.append(", ");
                billingAddressBuilder.append(billingAddress.getTown());
            }

            if(!billingAddress.getCounty().isEmpty()){
                billingAddressBuilder.append(", ");
                billingAddressBuilder.append(billingAddress.getCounty());
            }
            billingAddressText.setText(billingAddressBuilder.toString());
        }

        // Show the primary address if it exists
        if(account.getDefaultAddress() != null){
            // Built exactly like the billing text, but from the default address.
            StringBuilder deliveryAddressBuilder = new StringBuilder();
            Address2 deliveryAddress = CustomerAccount.getInstance().getDefaultAddress();

            if(!deliveryAddress.getAddress1().isEmpty()){
                deliveryAddressBuilder.append(deliveryAddress.getAddress1());
            }

            if(!deliveryAddress.getAddress2().isEmpty()){
                deliveryAddressBuilder.append(", ");
                deliveryAddressBuilder.append(deliveryAddress.getAddress2());
            }

            if(!deliveryAddress.getTown().isEmpty()){
                deliveryAddressBuilder.append(", ");
                deliveryAddressBuilder.append(deliveryAddress.getTown());
            }

            if(!deliveryAddress.getCounty().isEmpty()){
                deliveryAddressBuilder.append(", ");
                deliveryAddressBuilder.append(deliveryAddress.getCounty());
            }
            deliveryAddressText.setText(deliveryAddressBuilder.toString());
        }

        // Show the default card information if it exists
        if(CustomerAccount.getInstance().getCards().size() > 0){
            // Only the first card in the list is shown; with no cards, the whole payment card view
            // is hidden instead.
            Card primaryCard = CustomerAccount.getInstance().getCards().get(0);
            paymentCardType.setText(primaryCard.getType());
            paymentCardName.setText(primaryCard.getName());
            paymentCardDate.setText(primaryCard.getDate());
        } else {
            paymentCardView.setVisibility(View.GONE);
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

    }

    @Override
    public void onSavedItem(boolean complete, ApiResult result, JSONObject resp) {
        // isAdded guards against a result arriving after the fragment has left its activity, where
        // getResources would throw.
        if (isAdded()) {
            // Has save completed successfully?
            if (complete) {
                MainActivity.getInstance().hideLoader();
                // Cards load and sign-in is tracked only when the saved account has an id; without
                // one, the loader is just hidden.
                if(CustomerAccount.getInstance().getId() != null){

                    loadCards();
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

    }

    @Override
    public void onRemoved(boolean complete, ApiResult result) {

    }

    @Override
    public void onAdded(boolean complete, ApiResult result) {
        // cardsLoaded is set only on success, so after a failed load the next loadCards call asks
        // CustomerAccount again.
        if(isAdded()){
            MainActivity.getInstance().hideLoader();
            if(complete) {
                populateViews();
                cardsLoaded = true;
            } else {
                // The alert is shown with no title, only the message.
                MainActivity.getInstance().showAlert(null, getResources().getString(R.string.payment_could_not_retrieve_cards));
            }
        }
    }

    @Override
    public void onCleared(boolean complete, ApiResult result) {

    }
}
