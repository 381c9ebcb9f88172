/*
 * Runs the checkout page where the shopper picks a delivery method (ordinary, nominated day and
 * time, or collection from a store), a delivery address, a billing address and a payment method.
 * Each choice is a card that opens for input and closes to a summary. showCheckoutStep sets what
 * is inside a card and applyStepVisibility sets which cards show, while the deliveryMode flag
 * tells the shared address methods whether to act on the delivery or the billing views. Requests
 * to the Basket and CustomerAccount singletons pass this fragment as the callback and turn on a
 * progress frame through setSectionVisible, which also disables every card; the handler methods
 * further down turn it off and move to the next step. Many fields are set by one step and read by
 * a later one (the chosen country, pendingDeliveryMethodId, selectedTimeSlot2, usingSavedAddress),
 * so the order in which steps run matters.
 */
package com.jd.jdsports.ui.checkout;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.ActionsCallback;
import com.d.a.callback.FinishCallback;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.ItemsCallback;
import com.app.core.model.payment.Basket;
import com.app.core.model.payment.DeliveryMethod;
import com.app.core.model.payment.DeliverySlot;
import com.app.core.model.payment.PaymentRequest;
import com.app.core.model.payment.StoreLocation;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.Address3;
import com.app.sdk.model.customer.CustomerAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.Wallet;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.OrderConfirmationFragment;
import com.jd.jdsports.PaymentDetailsFragment;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.ui.adapters.AddressAdapter;
import com.jd.jdsports.ui.adapters.DeliveryOptionAdapter;
import com.jd.jdsports.util.CustomAutoCompleteTextView;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.RegexMatcher;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout fragment for choosing the delivery method, delivery and billing addresses and the payment method.
 */
public class OrderDetailsFragment extends Fragment implements ActionCallback, ItemCallback,  ActionsCallback, FinishCallback,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to Wallet.Payments.loadFullWallet; the Wallet API returns the full
     * wallet to onActivityResult under this code, so the result can be told apart from other
     * activity results.
     */
    private static final int REQUEST_CODE_FULL_WALLET = 1004;

    /**
     * Most view references below are looked up by the show method that first needs them, so they
     * stay null until their card has been opened. That is why the hiding code elsewhere checks for
     * null before calling setVisibility.
     */
    private FrameLayout deliveryProgressFrame;
    private CardView deliveryChooserCard;
    private LinearLayout deliveryCountrySpinnerContainer;
    private LinearLayout deliveryCountryContainer;
    private Spinner deliveryCountrySpinner;
    private LinearLayout deliveryAddressSpinnerContainer;
    private RelativeLayout deliveryLookupContainer;
    private FrameLayout deliveryAddressProgressContainer;
    private CardView deliveryAddressCard;
    private RelativeLayout deliveryPostcodeLookupContainer;
    private LinearLayout deliveryAddressClosedContainer;
    private FrameLayout storeDeliveryProgressFrame;
    private CardView storeDeliveryCard;
    private LinearLayout storesListContainer;
    private ListView storesList;
    private FrameLayout nominatedProgressFrame;
    private CardView nominatedDeliveryCard;
    private FrameLayout billingProgressFrame;
    private CardView billingAddressCard;
    private RelativeLayout billingSpinnerContainer;
    private LinearLayout billingAddressClosedContainer;
    private LinearLayout addressEditContainer;
    private FrameLayout paymentProgressFrame;
    private CardView paymentCard;
    private ListView deliveryOptionsList;
    private Spinner nominatedDaySpinner;
    private Spinner nominatedTimeSpinner;
    private CheckBox cardCheckBox;
    private CheckBox paypalCheckBox;
    private LinearLayout deliveryMethodClosedContainer;
    private CheckBox androidPayCheckBox;
    private RelativeLayout billingSameAsDeliveryContainer;
    private RelativeLayout billingPostcodeLookupContainer;
    private LinearLayout billingCountryContainer;
    private Spinner billingCountrySpinner;
    private CustomEditText address1Input;
    private CustomEditText address2Input;
    private CustomEditText townInput;
    private CustomEditText postcodeInput;
    private LinearLayout nominatedTimeContainer;
    private CustomButton nominatedContinueButton;
    private CustomButton billingContinueButton;
    private CustomAutoCompleteTextView predictiveInput;
    private LinearLayout predictiveContainer;
    private CustomButton paymentContinueButton;
    /**
     * Maps country display name to country code. loadCountries fills it as a TreeMap, so it
     * iterates in name order. Spinner positions are read as indexes into that order, and
     * buildAddress looks names up by code in it. It is null until the country list has been
     * loaded.
     */
    private Map<String,String> countries;
    /**
     * The row last picked from an address spinner, which the *_EDIT_POPULATED steps use to fill
     * the form. The edit form's clear button sets it back to null. When it is still null, the
     * delivery summary's change button fills it from the current delivery address.
     */
    private JSONObject selectedAddressJson = null;
    private View rootView;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    /**
     * Lower-cased two-letter app country from FasciaConfig, set in onCreateView; every country
     * spinner preselects the entry whose code equals it.
     */
    private String defaultCountryCode;
    private CustomEditText firstNameInput;
    private CustomEditText lastNameInput;
    private CustomEditText countyInput;
    /**
     * Address shown in the delivery summary. At start it comes from the basket or the account
     * default, at continue from the delivery form, and after saves it is reloaded from the basket
     * in onReported and onLoaded. onItem sets it to null when a postcode lookup finds nothing.
     */
    private Address2 deliveryAddress;
    /**
     * When false, the next showAddressEdit without a picked row skips predictive search and
     * empties the address fields instead.
     */
    private boolean addressAutoFill = true;
    private Address2 billingAddress;
    private DeliveryAdapter deliveryMethodAdapter;
    /**
     * Slots of the chosen nominated method, keyed by day label. showNominatedDays lists its keys
     * and showNominatedTimes lists the slots of one day.
     */
    private Map<String,List<DeliverySlot>> nominatedTimesByDay;
    private DeliveryOptionAdapter storeAdapter;
    /**
     * Predictive-search pick. After a 'select' lookup answers, it holds the full address, which
     * the next showAddressEdit without a picked row copies into the form.
     */
    private Address3 selectedAddressSuggestion;
    /**
     * Text the user last typed into the predictive field, not counting text written by a
     * completion.
     */
    private String lastPredictiveQuery;
    /**
     * Postcode typed in the delivery chooser's lookup box, which is read only for "gb". It is
     * reused for the address lookup after a method is set and as the store search term, and is
     * null until that button has been pressed.
     */
    private String postcodeLookup;
    /**
     * Delivery method waiting to be set once the basket's delivery address has been cleared. The
     * delivery list click handler sets it and onFetched applies it.
     */
    private String pendingDeliveryMethodId;
    /**
     * Set by selectCheckoutItem and read by onReported after the account save.
     */
    private boolean awaitingAddressReload = false;
    /**
     * Set in onCreateView when saved data closes every card at start. After that, onArrayResult
     * shows the method list instead of closing again, and the delivery method's change button
     * sends a customer who is not logged in back to the country input.
     */
    private boolean awaitingAllCards = false;
    /**
     * True while the chosen delivery country is "gb"; showDeliveryMethodList uses it to keep the
     * postcode box visible.
     */
    private boolean hasUkPostcodeLookup;
    /**
     * Id of the store delivery method picked in the list, kept until a store row is clicked and
     * sent together with the store id.
     */
    private String selectedDeliveryMethodId;
    /**
     * Delivery country from the chooser spinners. The code enables the postcode paths for "gb" and
     * hides the postcode lookup row for "ie", and both values are copied into the billing country
     * when billing starts out the same as delivery.
     */
    private String selectedCountryName = "";
    private String selectedCountryCode = "";
    /**
     * False until the delivery chooser spinner has handled its first selection. A spinner reports
     * its initial position when it is laid out, so this flag lets a "gb" default wait for a
     * postcode. onArrayResult also uses it to tell the start-up load from a user's choice.
     */
    private boolean countrySelected = false;
    /**
     * Sent to PaymentDetailsFragment as "paymentMethod": 1 when the card box is checked at
     * continue and 2 for the paypal box. It keeps its last value, 0 at first, when neither box is
     * checked.
     */
    private int selectedPaymentMethod;

    /**
     * Set when the basket held a delivery address for another country and has been cleared, so the
     * user picks from saved addresses. While it is set, address picks and new addresses go through
     * selectCheckoutItem. onReported clears it after closing every card.
     */
    private boolean usingSavedAddress = false;

    /**
     * Set in onCreateView only when a default address exists and CustomerApplication reports a
     * login. It changes routing in showDeliveryMethodInput, onFollowed, onError and the delivery
     * method change button.
     */
    private boolean loggedIn;
    /**
     * Billing country. It starts as the primary address's country, bindSameAsDeliveryCheckbox and
     * onLoaded copy the delivery country into it, and the billing country spinner changes it.
     */
    private String billingCountryName = "";
    private String billingCountryCode = "";
    /**
     * Wallet API client built in onCreate and connected in onStart; loadFullWallet sends its
     * request through it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Payment request built in onFullWalletLoaded. onActionComplete reads its paid state and order
     * id, so it must be set before that handler runs.
     */
    private PaymentRequest androidPayment;
    /**
     * Mirrors the billing same-as-delivery checkbox. When true, continue reuses the delivery
     * address for billing, submitCustomerDetails sends the delivery names, and buildAddress marks
     * a billing address as primary. onLoaded sets it false for store delivery.
     */
    private boolean sameAsDelivery = false;
    /**
     * Read from the arguments. Guests save with an empty password and isGuest true, and
     * onUpdatedItem confirms their order with the account directly instead of first storing it on
     * CustomerApplication.
     */
    private boolean isGuest;
    /**
     * Contact details from the arguments; submitCustomerDetails copies them into the profile.
     */
    private String email;
    private String phone;
    /**
     * Read from the arguments only for non-guests.
     */
    private String password;
    /**
     * Names that submitCustomerDetails uses when billing differs from delivery. They come from the
     * billing form at continue, or from the account, with the delivery names as fallback, when a
     * billing row opens the form.
     */
    private String billingFirstName;
    private String billingLastName;
    /**
     * Names of the delivery address, from the saved address at start or from the delivery form at
     * continue; they are also the fallback billing names.
     */
    private String deliveryFirstName;
    private String deliveryLastName;
    /**
     * Routing flag shared by the address methods. When true, showAddressLookupResults,
     * showAddressEdit, showAddressClosed, showPredictiveAddressSearch, continueClickListener,
     * selectCheckoutItem, onItem and onReported act on delivery; when false, on billing.
     * showDeliveryAddressSection and setDeliveryAddressMode set it, and showAddressClosed clears
     * it after a delivery summary.
     */
    private boolean deliveryMode;
    /**
     * Set once showDeliveryMethodInput has bound the chooser; the delivery method change button
     * rebuilds the input only while it is false.
     */
    private boolean countryPopulated = false;
    /**
     * Name of the chosen nominated method. When it and the description are both set, the closed
     * method summary shows them instead of the basket's delivery JSON.
     */
    private String nominatedDeliveryTitle;
    private String nominatedDeliveryDescription;
    /**
     * Slot picked in the nominated time spinner, null for other methods. It is passed with every
     * setDeliveryOption and confirmOrder call.
     */
    private DeliverySlot selectedTimeSlot2;
    /**
     * Order id from a paid wallet payment. Purchase analytics sends it as both the transaction and
     * the order field. It is empty until onActionComplete sets it.
     */
    private String orderId = "";

    /**
     * Builds the Wallet API client used for wallet payment and records checkout step 1 for
     * analytics. The client is connected in onStart and disconnected in onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getActivity();
        if (googleApiClient == null) {
            // Build a GoogleApiClient for Android Pay
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(1)
                            .build())
                    .build();
        }
        AnalyticsTracker.getInstance().trackCheckoutStep(1, null);
    }

    /**
     * Inflates the layout, binds the cards, then picks the first step from what is already known.
     * With a default address, the saved delivery and billing addresses are used, and the cards
     * close at once when countries and methods are loaded. Without one, the arguments give guest
     * or new-account details and the delivery country input opens. If countries are not cached
     * yet, Basket.loadCountries is called with this fragment, and the chooser's progress frame
     * stays on until onError handles the answer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_order_details, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.customer_details_scroll_view);
        deliveryChooserCard = (CardView) rootView.findViewById(R.id.order_details_delivery_chooser);
        deliveryAddressCard = (CardView) rootView.findViewById(R.id.order_details_delivery_address_container);
        storeDeliveryCard = (CardView) rootView.findViewById(R.id.order_details_store_delivery_container);
        nominatedDeliveryCard = (CardView) rootView.findViewById(R.id.order_details_nominated_chooser);
        billingAddressCard = (CardView) rootView.findViewById(R.id.order_details_billing_address_container);
        totalsCard = (CardView) rootView.findViewById(R.id.order_details_totals_container);
        paymentCard = (CardView) rootView.findViewById(R.id.order_details_payment_container);
        // Lower-cased with Locale.ROOT so the result does not depend on the device language.
        defaultCountryCode = FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.ROOT);
        bindViews();

        // Returning customer: addresses come from the account and the basket. A logged-in
        // customer's details are not read from the arguments.
        if ((CustomerAccount.getInstance().getDefaultAddress() != null)) {
            // If the customer already has a default address
            if (CustomerApplication.getInstance().isLoggedIn()) loggedIn = true;
            else if (getArguments() != null) {
                isGuest = getArguments().getBoolean("isGuest");
                email = getArguments().getString("emailAddress");
                phone = getArguments().getString("phoneNumber");

            }

            // The primary address becomes the billing address, and its locale and country seed the
            // billing country.
            if(CustomerAccount.getInstance().getPrimaryAddress() != null) {
                billingAddress = CustomerAccount.getInstance().getPrimaryAddress();
            }

            if (billingAddress != null) {
                billingCountryCode = billingAddress.getLocale();
                billingCountryName = billingAddress.getCountry();
            }

            // The basket's delivery address wins over the account default, so a delivery address
            // already chosen for this basket is kept.
            if (Basket.getInstance().getDeliveryAddress() != null) {
                // Use existing basket data

                deliveryAddress = Basket.getInstance().getDeliveryAddress();
            }
            // Otherwise use the customer's default address as the delivery address
            else if (CustomerAccount.getInstance().getDefaultAddress() != null) {
                deliveryAddress = CustomerAccount.getInstance().getDefaultAddress();
            }
            if (deliveryAddress != null) {
                selectedCountryCode = deliveryAddress.getLocale();
                selectedCountryName = deliveryAddress.getCountry();
                deliveryFirstName = deliveryAddress.getFirstName();
                deliveryLastName = deliveryAddress.getLastName();
            }



            // countries is still filled when the view is rebuilt on the same fragment instance.
            // Loaded delivery methods (getProducts) then let every card close at once; otherwise
            // methods are requested for the saved address's country and postcode.
            if (countries != null) {
                if (Basket.getInstance().getProducts() != null) {
                    // If delivery methods already loaded
                    awaitingAllCards = true;
                    // Marks this start so that a later methods answer opens the list instead of
                    // closing the cards again.
                    showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                }
                else {

                    // Wait for a response from the server

                    setDeliveryCountryAndPostcode(deliveryAddress.getLocale(), deliveryAddress.getPostcode());

                }
            }
            else {

                // Countries already cached on the basket are turned into the map without a
                // request.
                if ((Basket.getInstance().getCountries() != null)) {
                    loadCountries();

                    awaitingAllCards = true;
                    showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);

                }

                else {


                    // Wait for a response from the server
                    Basket.getInstance().loadCountries(this);
                    // Shows the chooser's progress frame and disables every card until the country
                    // answer arrives; onError hides the frame again.
                    setSectionVisible(DeliverySection.DELIVERY_METHOD, true);

                }
            }
        }
        else if (getArguments() != null) {
            isGuest = getArguments().getBoolean("isGuest");
            email = getArguments().getString("emailAddress");
            phone = getArguments().getString("phoneNumber");
            if (!isGuest) password = getArguments().getString("password");
            if (countries != null) {

                showCheckoutStep(CheckoutStep.DELIVERY_METHOD_INPUT);

            }
            else {

                if ((Basket.getInstance().getCountries() != null)) {

                    loadCountries();
                    showCheckoutStep(CheckoutStep.DELIVERY_METHOD_INPUT);

                }
                else {

                    // Wait for a response from the server


                    Basket.getInstance().loadCountries(this);
                    setSectionVisible(DeliverySection.DELIVERY_METHOD, true);

                }
            }


        }
        ((CheckoutActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.secure_checkout_title_text));

        // The screen view is logged each time the view is built, including when the user comes
        // back from the payment screen.
        AnalyticsTracker.getInstance().trackScreen("Checkout: Order Details");


        return rootView;
    }

    @Override
    public void onStart() {
        // Connects the Wallet client each time the fragment starts; onStop pairs it with a
        // disconnect.
        super.onStart();
        if (googleApiClient != null) {
            // Make sure the GoogleApiClient is connected
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only while connected or connecting, so a stop before any connect attempt
        // does nothing.
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Dispatcher that opens or closes one part of a card. Delivery and billing variants of a step
     * often share one method, and that method picks its views from deliveryMode rather than from
     * the step. DELIVERY_ADDRESS_COUNTRY_ONLY, STORE_DELIVERY_ALL and NOMINATED_DELIVERY_CLOSED
     * have no case here and change nothing.
     */
    private void showCheckoutStep(CheckoutStep step) {
        switch (step) {
            case DELIVERY_METHOD_INPUT:
                showDeliveryMethodInput();
                break;
            case DELIVERY_METHOD_LIST:
                showDeliveryMethodList();
                break;
            case DELIVERY_METHOD_CLOSED:
                showDeliveryMethodClosed();
                break;
            // Postcode result lists read CustomerAccount.getSavedJson, the list that onItem checks
            // after a postcode lookup. deliveryMode, not the step, decides which spinner is
            // filled.
            case DELIVERY_ADDRESS_POSTCODE_LIST:
                showAddressLookupResults(CustomerAccount.getInstance().getSavedJson(), true);
                break;
            case DELIVERY_ADDRESS_EDIT_EMPTY:
                showAddressEdit((JSONObject)null);
                break;
            case DELIVERY_ADDRESS_EDIT_POPULATED:
                showAddressEdit(selectedAddressJson);
                break;
            // Existing-address lists use the account's addresses, so a row's position minus one is
            // an account address index that selectCheckoutItem can use.
            case DELIVERY_ADDRESS_EDIT_EXISTING_ADDRESS_LIST:
                showAddressLookupResults(CustomerAccount.getInstance().getAddressesJson(), false);
                break;
            case DELIVERY_ADDRESS_POSTCODE_LOOKUP:
                showDeliveryCountrySpinner();
                break;
            // Closes the delivery card to a summary and then opens billing. showAddressClosed
            // clears deliveryMode after a delivery summary, so the billing step below runs in
            // billing mode. With no billing address yet, same-as-delivery is offered; otherwise
            // the billing summary is shown.
            case DELIVERY_ADDRESS_CLOSED:
                showAddressClosed(deliveryAddress);
                // If we don't already have a billing address set
                if(billingAddress == null) {
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_SAME_AS_DELIVERY);
                }
                // Else show the address with a change button
                else {
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                }
                break;
            case STORE_DELIVERY_STORES_LIST:
                showStoreList(false);
                break;
            case STORE_DELIVERY_CLOSED:
                showStoreDeliveryClosed(Basket.getInstance().getDeliveryAddress());
                break;
            case NOMINATED_DELIVERY_OPEN:
                showNominatedDays();
                break;
            case BILLING_ADDRESS_SAME_AS_DELIVERY:
                showBillingSameAsDelivery();
                bindSameAsDeliveryCheckbox();
                break;
            // Both billing country steps open the same country spinner, which shows the postcode
            // box only when "gb" is chosen.
            case BILLING_ADDRESS_COUNTRY_ONLY:
                showBillingCountrySpinner();
                break;
            case BILLING_ADDRESS_POSTCODE_LOOKUP:
                showBillingCountrySpinner();
                break;
            case BILLING_ADDRESS_POSTCODE_LIST:
                showAddressLookupResults(CustomerAccount.getInstance().getSavedJson(), true);
                break;
            case BILLING_ADDRESS_EDIT_EMPTY:
                showAddressEdit((JSONObject)null);
                break;
            case BILLING_ADDRESS_EDIT_POPULATED:
                showAddressEdit(selectedAddressJson);
                break;
            case BILLING_ADDRESS_EDIT_EXISTING_ADDRESS_LIST:
                showAddressLookupResults(CustomerAccount.getInstance().getAddressesJson(), false);
                break;
            case BILLING_ADDRESS_CLOSED:
                showAddressClosed(billingAddress);
                break;
            // Redraws every card as a closed summary, as for a returning customer.
            case ALL_CARDS_CLOSED:
                showAllCardsClosed(false);
                break;

        }
    }

    /**
     * Shows and hides whole cards for one phase of checkout and leaves the inside of each card to
     * showCheckoutStep. Delivery phases hide billing, totals and payment, so going back to an
     * earlier choice hides the later cards until the flow reaches them again.
     * BILLING_ADDRESS_POSTCODE_LOOKUP, BILLING_ADDRESS_EDIT_EXISTING_ADDRESS_LIST and
     * ALL_CARDS_CLOSED have no case here and leave the cards as they are.
     */
    private void applyStepVisibility(CheckoutStep step) {
        switch (step) {
            case DELIVERY_METHOD_INPUT:
            case DELIVERY_METHOD_LIST:
            case DELIVERY_METHOD_CLOSED:
                deliveryChooserCard.setVisibility(View.VISIBLE);
                deliveryAddressCard.setVisibility(View.GONE);
                storeDeliveryCard.setVisibility(View.GONE);
                nominatedDeliveryCard.setVisibility(View.GONE);
                billingAddressCard.setVisibility(View.GONE);
                totalsCard.setVisibility(View.GONE);
                paymentCard.setVisibility(View.GONE);
                break;
            case DELIVERY_ADDRESS_COUNTRY_ONLY:
            case DELIVERY_ADDRESS_POSTCODE_LIST:
            case DELIVERY_ADDRESS_EDIT_EMPTY:
            case DELIVERY_ADDRESS_EDIT_POPULATED:
            case DELIVERY_ADDRESS_EDIT_EXISTING_ADDRESS_LIST:
            case DELIVERY_ADDRESS_POSTCODE_LOOKUP:
            case DELIVERY_ADDRESS_CLOSED:
                deliveryChooserCard.setVisibility(View.VISIBLE);
                deliveryAddressCard.setVisibility(View.VISIBLE);
                storeDeliveryCard.setVisibility(View.GONE);
                nominatedDeliveryCard.setVisibility(View.GONE);
                billingAddressCard.setVisibility(View.GONE);
                totalsCard.setVisibility(View.GONE);
                paymentCard.setVisibility(View.GONE);
                break;
            case STORE_DELIVERY_STORES_LIST:
            case STORE_DELIVERY_CLOSED:
            case STORE_DELIVERY_ALL:
                deliveryChooserCard.setVisibility(View.VISIBLE);
                deliveryAddressCard.setVisibility(View.GONE);
                storeDeliveryCard.setVisibility(View.VISIBLE);
                nominatedDeliveryCard.setVisibility(View.GONE);
                billingAddressCard.setVisibility(View.GONE);
                totalsCard.setVisibility(View.GONE);
                paymentCard.setVisibility(View.GONE);
                break;
            case NOMINATED_DELIVERY_OPEN:
            case NOMINATED_DELIVERY_CLOSED:
                deliveryChooserCard.setVisibility(View.VISIBLE);
                deliveryAddressCard.setVisibility(View.GONE);
                storeDeliveryCard.setVisibility(View.GONE);
                nominatedDeliveryCard.setVisibility(View.VISIBLE);
                billingAddressCard.setVisibility(View.GONE);
                totalsCard.setVisibility(View.GONE);
                paymentCard.setVisibility(View.GONE);
                break;
            // Billing phases show the later cards, including totals and payment. The delivery
            // address card's visibility is left as it was.
            case BILLING_ADDRESS_SAME_AS_DELIVERY:
            case BILLING_ADDRESS_COUNTRY_ONLY:
            case BILLING_ADDRESS_POSTCODE_LIST:
            case BILLING_ADDRESS_EDIT_EMPTY:
            case BILLING_ADDRESS_EDIT_POPULATED:
            case BILLING_ADDRESS_CLOSED:
                deliveryChooserCard.setVisibility(View.VISIBLE);
                storeDeliveryCard.setVisibility(View.VISIBLE);
                storeDeliveryCard.setVisibility(View.VISIBLE);
                nominatedDeliveryCard.setVisibility(View.VISIBLE);
                billingAddressCard.setVisibility(View.VISIBLE);
                totalsCard.setVisibility(View.VISIBLE);
                paymentCard.setVisibility(View.VISIBLE);
                break;
        }



    }


    /**
     * Turns one section's progress frame on or off. Whatever the section, it then enables or
     * disables every card to match, so no input is taken while a request runs, and turning off any
     * one section enables all cards again. The section's frame must already be bound; the
     * DELIVERY_METHOD frame is bound in bindViews, the others by their show methods.
     */
    private void setSectionVisible(DeliverySection section, boolean visible){
        switch(section){
            case DELIVERY_METHOD:

                if (visible) {
                    deliveryProgressFrame.setVisibility(View.VISIBLE);
                    deliveryAddressCard.setVisibility(View.GONE);
                }
                else {
                    deliveryProgressFrame.setVisibility(View.GONE);
                }

                break;
            case DELIVERY_ADDRESS:
                if(visible) {
                    deliveryAddressProgressContainer.setVisibility(View.VISIBLE);
                }
                else {
                    deliveryAddressProgressContainer.setVisibility(View.GONE);
                }
                break;
            case STORE_DELIVERY:
                if(visible){
                    storeDeliveryProgressFrame.setVisibility(View.VISIBLE);
                }
                else{
                    storeDeliveryProgressFrame.setVisibility(View.GONE);
                }
                break;
            case NOMINATED_DELIVERY:
                if(visible){
                    nominatedProgressFrame.setVisibility(View.VISIBLE);
                }
                else{
                    nominatedProgressFrame.setVisibility(View.GONE);
                }
                break;
            case BILLING_ADDRESS:
                if(visible) {
                    billingProgressFrame.setVisibility(View.VISIBLE);
                }
                else{
                    billingProgressFrame.setVisibility(View.GONE);
                }
                break;
            case PAYMENT:
                if(visible) {
                    paymentProgressFrame.setVisibility(View.VISIBLE);
                }
                else{
                    paymentProgressFrame.setVisibility(View.GONE);
                }
                break;
        }

        // Disabling works recursively, so the spinners and buttons inside the cards ignore touches
        // while a frame is shown.
        DeviceUtil.setEnabledRecursive(deliveryChooserCard, !visible);
        DeviceUtil.setEnabledRecursive(deliveryAddressCard, !visible);
        DeviceUtil.setEnabledRecursive(billingAddressCard, !visible);
        DeviceUtil.setEnabledRecursive(totalsCard, !visible);
        DeviceUtil.setEnabledRecursive(paymentCard, !visible);
        DeviceUtil.setEnabledRecursive(storeDeliveryCard, !visible);
        DeviceUtil.setEnabledRecursive(nominatedDeliveryCard, !visible);

    }


    /**
     * Page scroll view used on phones; on tablets getColumnScrollView uses the first column's
     * scroll view instead.
     */
    private ScrollView scrollView;
    /**
     * Order totals card, which showOrderTotals fills and the billing phases show.
     */
    private CardView totalsCard;


    /**
     * States of the cards' contents, passed to showCheckoutStep and applyStepVisibility. Each name
     * gives the card, then the state: INPUT and LIST are open for choosing, EDIT_* show the
     * address form, the address *_LIST states show a spinner of addresses, and CLOSED shows a
     * summary with a change button.
     */
    private enum CheckoutStep {
        DELIVERY_METHOD_INPUT,
        DELIVERY_METHOD_LIST,
        DELIVERY_METHOD_CLOSED,
        DELIVERY_ADDRESS_COUNTRY_ONLY,
        DELIVERY_ADDRESS_POSTCODE_LOOKUP,
        DELIVERY_ADDRESS_POSTCODE_LIST,
        DELIVERY_ADDRESS_EDIT_EMPTY,
        DELIVERY_ADDRESS_EDIT_POPULATED,
        DELIVERY_ADDRESS_EDIT_EXISTING_ADDRESS_LIST,
        DELIVERY_ADDRESS_CLOSED,
        STORE_DELIVERY_STORES_LIST,
        STORE_DELIVERY_ALL,
        STORE_DELIVERY_CLOSED,
        NOMINATED_DELIVERY_OPEN,
        NOMINATED_DELIVERY_CLOSED,
        BILLING_ADDRESS_SAME_AS_DELIVERY,
        BILLING_ADDRESS_COUNTRY_ONLY,
        BILLING_ADDRESS_POSTCODE_LOOKUP,
        BILLING_ADDRESS_POSTCODE_LIST,
        BILLING_ADDRESS_EDIT_POPULATED,
        BILLING_ADDRESS_EDIT_EXISTING_ADDRESS_LIST,
        BILLING_ADDRESS_EDIT_EMPTY,
        BILLING_ADDRESS_CLOSED,
        ALL_CARDS_CLOSED
    }

    /**
     * Sections that have a progress frame, which setSectionVisible toggles while their request
     * runs.
     */
    private enum DeliverySection {
        DELIVERY_METHOD,
        DELIVERY_ADDRESS,
        STORE_DELIVERY,
        NOMINATED_DELIVERY,
        BILLING_ADDRESS,
        PAYMENT
    }

    /**
     * Binds the views that are needed before any step runs. The chooser progress frame must exist
     * before onCreateView calls setSectionVisible for DELIVERY_METHOD.
     */
    private void bindViews() {
        deliveryProgressFrame = (FrameLayout) rootView.findViewById(R.id.delivery_chooser_progress_container);
        deliveryCountrySpinnerContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_chooser_country_spinner_container);
        deliveryLookupContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_delivery_chooser_lookup_container);
    }

    /**
     * Opens the delivery country chooser. Choosing a country requests delivery methods through
     * setDeliveryCountryAndPostcode; for "gb" the request waits for a postcode from the lookup box
     * until the spinner has handled one selection. countries must be loaded before this runs.
     */
    private void showDeliveryMethodInput() {
        Spinner countrySpinner = (Spinner) rootView.findViewById(R.id.order_details_delivery_chooser_country_spinner);
        deliveryChooserCard.setVisibility(View.VISIBLE);
        CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.country_selector_list_item, countries);
        countrySpinner.setAdapter(adapter);
        // Preselects the default country by counting entries in name order until a code matches.
        // For example, with France -> fr, Germany -> de and United Kingdom -> gb and the default
        // gb, selection ends at 2.
        int selection = 0;
        for (String key : countries.keySet()) {
            if (countries.get(key).equals(defaultCountryCode)) {
                selectedCountryName = key;
                break;
            }
            selection++;
        }
        countrySpinner.setSelection(selection);
        deliveryCountrySpinnerContainer.setVisibility(View.VISIBLE);
        // Runs once for the preselection when the spinner is laid out, and again for each choice
        // the user makes.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Store the selected country
                List<Map.Entry<String, String>> list = new ArrayList<>(countries.entrySet());
                Map.Entry<String, String> selectedCountry = list.get(position);
                selectedCountryName = selectedCountry.getKey();
                selectedCountryCode = selectedCountry.getValue();

                // For "gb", the first call (the automatic preselection) requests nothing and waits
                // for the postcode lookup, and later "gb" choices request with no postcode. Any
                // other country requests at once.
                if (selectedCountryCode.equals("gb")) {
                    hasUkPostcodeLookup = true;
                    deliveryLookupContainer.setVisibility(View.VISIBLE);
                    if (countrySelected) setDeliveryCountryAndPostcode(selectedCountryCode, null);
                }
                else {
                    hasUkPostcodeLookup = false;
                    deliveryLookupContainer.setVisibility(View.GONE);
                    setDeliveryCountryAndPostcode(selectedCountryCode, null);
                }
                // A logged-in customer whose delivery methods are not loaded yet also requests
                // them here, whatever the country.
                if (loggedIn && Basket.getInstance().getProducts() == null) {
                    setDeliveryCountryAndPostcode(selectedCountryCode, null);
                }
                countrySelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CustomEditText lookupPostcodeInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_chooser_lookup_postcode);
        Button lookupButton = (Button) rootView.findViewById(R.id.order_details_delivery_chooser_lookup_button);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "gb" reads the postcode, and an empty box shows an error instead of sending
                // a request. For other countries the press only resets the card visibility and
                // hides the keyboard.
                if (selectedCountryCode.equals("gb")) {
                    postcodeLookup = lookupPostcodeInput.getText().toString();
                    if (postcodeLookup.equals("")) {
                        showSnackbar(getResources().getString(R.string.order_details_delivery_input_postcode_empty_text), true);
                    }
                    else setDeliveryCountryAndPostcode(selectedCountryCode, postcodeLookup);
                }
                applyStepVisibility(CheckoutStep.DELIVERY_METHOD_INPUT);
                DeviceUtil.hideKeyboard(rootView);
            }
        });

        countryPopulated = true;

    }

    /**
     * Lists the delivery methods loaded on the basket and routes a click by kind. Store delivery
     * opens the store card and searches for stores. Nominated delivery opens the day and time
     * pickers. Any other method is set on the basket, after first clearing a saved delivery
     * address that belongs to another country.
     */
    private void showDeliveryMethodList() {
        deliveryOptionsList = (ListView) rootView.findViewById(R.id.delivery_options_list);
        deliveryOptionsList.setVisibility(View.VISIBLE);

            try {
                // The adapter is built from Basket.getProducts, the loaded methods. Any exception
                // while building or sizing the list is logged and leaves the list as it was.
                deliveryMethodAdapter = new DeliveryAdapter(getActivity(), R.layout.delivery_option_list_item, Basket.getInstance().getProducts());
                deliveryOptionsList.setAdapter(deliveryMethodAdapter);

                deliveryOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        DeliveryMethod selectedDeliveryOption = (DeliveryMethod) deliveryOptionsList.getAdapter().getItem(position);
                        // Store delivery: the method id is kept for the later store click, the
                        // store card is shown, and a store search starts.
                        if(selectedDeliveryOption.isStoreDelivery()) {
                            selectedDeliveryMethodId = selectedDeliveryOption.getId();
                            applyStepVisibility(CheckoutStep.STORE_DELIVERY_ALL);
                            showStoreDeliverySection();
                            setStoreDeliveryMethod();
                            // Set the selected item check box in the delivery options list
                            for(int lp = 0; lp < deliveryOptionsList.getChildCount(); lp++){
                                // Child indexes count visible rows only. They match adapter
                                // positions here because the list is sized to show every row. A
                                // missing child ends the handler and leaves the remaining boxes
                                // untouched.
                                View item = deliveryOptionsList.getChildAt(lp);
                                if(item == null)
                                    return;
                                CheckBox navcheckbox = (CheckBox) item.findViewById(R.id.delivery_option_selected);
                                if(lp == position) {
                                    navcheckbox.setChecked(true);
                                }
                                else {
                                    navcheckbox.setChecked(false);
                                }
                            }
                        }
                        else if(selectedDeliveryOption.isNominated()) {
                            // The nominated card is bound first, then the slots, name and
                            // description are stored, because NOMINATED_DELIVERY_OPEN reads
                            // nominatedTimesByDay and nominatedDeliveryTitle.
                            showNominatedDelivery();
                            nominatedTimesByDay = selectedDeliveryOption.getSlots();
                            nominatedDeliveryTitle = selectedDeliveryOption.getName();
                            nominatedDeliveryDescription = selectedDeliveryOption.getDescription();
                            showCheckoutStep(CheckoutStep.NOMINATED_DELIVERY_OPEN);
                            ScrollView scrollView = getColumnScrollView();
                            scrollToView(nominatedDeliveryCard, scrollView, true, 0);
                        }
                        else {
                            // If the basket's saved delivery address is in the chosen country, the
                            // method is set directly. If it is in another country, the method id
                            // is parked in pendingDeliveryMethodId and the basket address is
                            // cleared; onFetched then sets the parked method, and
                            // usingSavedAddress sends the next address pick through
                            // selectCheckoutItem.
                            if(Basket.getInstance().getDeliveryAddress() != null){
                                if(Basket.getInstance().getDeliveryAddress().getLocale().equals(selectedCountryCode)){
                                    setDeliveryMethodAndNext(false, selectedDeliveryOption.getId(), null);
                                    applyStepVisibility(CheckoutStep.DELIVERY_METHOD_LIST);
                                }
                                else{
                                    pendingDeliveryMethodId = selectedDeliveryOption.getId();
                                    usingSavedAddress = true;
                                    clearDeliveryAddress();
                                }
                            }
                            else{
                                setDeliveryMethodAndNext(false, selectedDeliveryOption.getId(), null);
                                applyStepVisibility(CheckoutStep.DELIVERY_METHOD_LIST);
                            }
                        }

                    }
                });

                // Gives the list a fixed height of 100 dp per row so every option shows inside the
                // scrolling page. For example, 3 methods at density 2.0 give 3 x 200 = 600 px.
                int totalHeight = 0;
                for(int i = 0; i < deliveryMethodAdapter.getCount(); i++){
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    totalHeight += (int) (metrics.density * 100);

                }
                deliveryOptionsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
            }
            catch(Exception e) {
                DeviceUtil.logException(e);
            }
        // The country chooser stays visible above the list, and the postcode box shows only for
        // "gb". Any closed summary left from an earlier choice is hidden.
        deliveryCountrySpinnerContainer.setVisibility(View.VISIBLE);
        if (hasUkPostcodeLookup) deliveryLookupContainer.setVisibility(View.VISIBLE);
        if (deliveryMethodClosedContainer != null) deliveryMethodClosedContainer.setVisibility(View.GONE);


    }

    /**
     * Collapses the delivery chooser to a summary of the chosen method. A nominated name and
     * description take priority. Otherwise the summary reads deliveryMethodDisplayName and
     * deliveryMethodDescription from Basket.getDelivery, and a missing key is logged and leaves
     * the old text in place.
     */
    private void showDeliveryMethodClosed() {
        deliveryMethodClosedContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_method_closed_container);
        deliveryMethodClosedContainer.setVisibility(View.VISIBLE);

        CustomTextView deliveryMethodName = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_method_closed_name);
        CustomTextView deliveryMethodDescription = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_method_closed_description);
        CustomTextView deliveryMethodPrice = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_method_closed_price);
        if ((nominatedDeliveryTitle != null) && (nominatedDeliveryDescription != null)) {
            deliveryMethodName.setText(nominatedDeliveryTitle);
            deliveryMethodDescription.setText(nominatedDeliveryDescription);
        }
        else {
            try {
                JSONObject deliveryOption = Basket.getInstance().getDelivery();
                deliveryMethodName.setText(deliveryOption.getString("deliveryMethodDisplayName"));
                deliveryMethodDescription.setText(deliveryOption.getString("deliveryMethodDescription"));
            }
            catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }

        // Change hides the summary. The country input is rebuilt only if it was never bound. For a
        // customer who is not logged in, it then shows the country input after an all-cards start,
        // or the method list otherwise.
        CustomButton changeButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_method_closed_edit_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryMethodClosedContainer.setVisibility(View.GONE);
                if (!countryPopulated) showCheckoutStep(CheckoutStep.DELIVERY_METHOD_INPUT);
                if (!loggedIn) {
                    if (awaitingAllCards) showCheckoutStep(CheckoutStep.DELIVERY_METHOD_INPUT);
                    else showCheckoutStep(CheckoutStep.DELIVERY_METHOD_LIST);
                }



            }
        });
        // Hides the list and the country and postcode inputs, which may not exist yet when the
        // cards were closed straight from saved data.
        if (deliveryOptionsList != null) {
            deliveryOptionsList.setVisibility(View.GONE);
        }
        if (deliveryCountrySpinnerContainer != null) deliveryCountrySpinnerContainer.setVisibility(View.GONE);
        if (deliveryLookupContainer != null) deliveryLookupContainer.setVisibility(View.GONE);


    }

    /**
     * Shows the delivery address card and switches the shared address methods to delivery mode. It
     * must run before any DELIVERY_ADDRESS step so that the lookup, edit and summary methods pick
     * the delivery views.
     */
    private void showDeliveryAddressSection(){
        deliveryAddressCard.setVisibility(View.VISIBLE);
        deliveryAddressProgressContainer = (FrameLayout) rootView.findViewById(R.id.order_details_delivery_address_progress_container);
        deliveryMode = true;
    }


    /**
     * Fills the delivery or billing address spinner, as deliveryMode says, with a prompt row
     * followed by every entry of savedAddresses, then routes a pick. fromPostcodeLookup separates
     * postcode results, which open the form filled from the row, from saved account addresses,
     * which are selected through selectCheckoutItem. An entry that is not a JSON object stops the
     * build and is logged.
     */
    private void showAddressLookupResults(JSONArray savedAddresses, final boolean fromPostcodeLookup) {
        if (deliveryMode) {
            deliveryAddressSpinnerContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_spinner_container);
            deliveryAddressSpinnerContainer.setVisibility(View.VISIBLE);
            final RelativeLayout newAddressButtonContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_delivery_address_new_button_container);
            CustomButton newAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_new_button);
            newAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_POSTCODE_LOOKUP);
                }
            });
            final RelativeLayout manualEntryContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_delivery_address_manual_button_container);
            CustomButton manualEntryButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_manual_button);
            manualEntryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                }
            });
            // Saved-address lists offer a new address search. Postcode results offer manual entry
            // instead and keep the postcode box open for another search.
            if (!fromPostcodeLookup) {
                newAddressButtonContainer.setVisibility(View.VISIBLE);
                manualEntryContainer.setVisibility(View.GONE);
            }
            else {
                manualEntryContainer.setVisibility(View.VISIBLE);
                newAddressButtonContainer.setVisibility(View.GONE);
                if (deliveryPostcodeLookupContainer != null) deliveryPostcodeLookupContainer.setVisibility(View.VISIBLE);
            }

        }
        else {

            // Billing lists always offer a new postcode search and hide manual entry.
            billingSpinnerContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_billing_address_spinner_container);
            billingSpinnerContainer.setVisibility(View.VISIBLE);
            CustomButton newAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_new_button);
            newAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_POSTCODE_LOOKUP);
                }
            });
            CustomButton manualEntryButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_manual_button);
            manualEntryButton.setVisibility(View.GONE);
            newAddressButton.setVisibility(View.VISIBLE);
        }


            try {
                ArrayList<JSONObject> addressesList = new ArrayList<>();
                // Row 0 is a prompt that holds only address1, so adapter positions are one ahead
                // of savedAddresses indexes.
                JSONObject selectTextObject = new JSONObject();
                selectTextObject.put("address1", getResources().getString(R.string.order_details_address_chooser_select_text));
                addressesList.add(selectTextObject);
                for (int index = 0; index < savedAddresses.length(); index++) {
                    JSONObject savedAddress = savedAddresses.getJSONObject(index);
                    addressesList.add(savedAddress);
                }

                final AddressAdapter adapter = new AddressAdapter(getActivity(), R.layout.address_lookup_selector_list_item, addressesList);

                Spinner addressSpinner;
                if (deliveryMode) addressSpinner= (Spinner) rootView.findViewById(R.id.order_details_delivery_address_spinner);
                else addressSpinner = (Spinner) rootView.findViewById(R.id.order_details_billing_address_spinner);

                addressSpinner.setAdapter(adapter);

                // Prevent The AdapterView from triggering OnItemSelected at view instantiation
                addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The spinner's own report of position 0 is call 1 and is skipped. For
                    // example, when the user then picks the third saved address, that is call 2 at
                    // position 3, and it selects account address 2.
                    int selectionCount = 0;
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectionCount++;
                        // Position 0, the prompt, never triggers anything, even when the user
                        // picks it again.
                        if ((selectionCount > 1) && (position != 0)) {
                            selectedAddressJson = adapter.getAddress(position);
                            // Delivery: with a basket delivery address, postcode rows open the
                            // filled form and saved rows are selected. Without one, rows are
                            // selected only while usingSavedAddress is set and otherwise open the
                            // filled form. Billing makes the same split on the basket's billing
                            // address id, and without an id it always opens the form.
                            if (deliveryMode) {
                                if (Basket.getInstance().getDeliveryAddress() != null) {
                                    if (fromPostcodeLookup) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_POPULATED);
                                    else selectCheckoutItem(position - 1);
                                }
                                else {
                                    if (usingSavedAddress) selectCheckoutItem(position - 1);
                                    else showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_POPULATED);
                                }
                            }
                            else {
                                if (Basket.getInstance().getBillingAddressId() != null) {
                                    if (fromPostcodeLookup) showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_POPULATED);
                                    else selectCheckoutItem(position - 1);
                                }
                                else {
                                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_POPULATED);
                                }
                            }

                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        // Only one part of a card is open at a time, so the card's summary and any edit form are
        // hidden.
        if (deliveryMode) {
            if (deliveryAddressClosedContainer != null) deliveryAddressClosedContainer.setVisibility(View.GONE);
        }
        else {
            if(billingAddressClosedContainer != null) billingAddressClosedContainer.setVisibility(View.GONE);
        }
        if(addressEditContainer != null) addressEditContainer.setVisibility(View.GONE);


    }

    /**
     * Opens the address form for delivery or billing, as deliveryMode says, and binds the shared
     * input fields to that form, so continueClickListener later reads whichever form was bound
     * last. A non-null row fills the form. A null row clears the names and then uses the
     * predictive pick, starts predictive search, or empties the address fields. The payment
     * continue button is disabled while editing.
     */
    private void showAddressEdit(JSONObject selectedAddressJson) {
        RelativeLayout postcodeLookupContainer;
        if (deliveryMode) {
            addressEditContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_edit_container);
            addressEditContainer.setVisibility(View.VISIBLE);
            firstNameInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_first_name);
            lastNameInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_address_last_name);
            address1Input = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_address_1);
            address2Input = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_address_2);
            townInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_town);
            countyInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_county);
            postcodeInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_postcode);

            postcodeLookupContainer = (RelativeLayout) rootView.findViewById(R.id.customer_create_step2_delivery_address_postcode_container);

            predictiveContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_predictive_container);
            predictiveInput = (CustomAutoCompleteTextView) rootView.findViewById(R.id.order_details_delivery_address_predictive_input);
        }
        else {
            addressEditContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_address_edit_container);
            addressEditContainer.setVisibility(View.VISIBLE);
            firstNameInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_first_name);
            lastNameInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_address_last_name);
            address1Input = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_address_1);
            address2Input = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_address_2);
            townInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_town);
            countyInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_county);
            postcodeInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_address_postcode);

            postcodeLookupContainer = (RelativeLayout) rootView.findViewById(R.id.customer_create_step2_billing_address_postcode_container);

            // billingContinueButton is bound in showBillingSameAsDelivery, so that must have run
            // before a billing form opens.
            billingContinueButton.setVisibility(View.VISIBLE);
            predictiveContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_address_predictive_container);
            predictiveInput = (CustomAutoCompleteTextView) rootView.findViewById(R.id.order_details_billing_address_predictive_input);


        }

        // For "ie" the postcode lookup row is hidden; buildAddress also accepts an empty postcode
        // for "ie" and no other country.
        if (selectedCountryCode.equals("ie")) {
            postcodeLookupContainer.setVisibility(View.GONE);
        }

        setButtonEnabled(paymentContinueButton, false);

        if (selectedAddressJson != null) {
            try {

                // Billing names come from the account first, with the delivery names as fallback,
                // and the row's own names below can still replace them.
                if (!deliveryMode) {

                    // Pre-populate the billing first and last name from the account,
                    // falling back to the delivery address name
                    if (CustomerAccount.getInstance().getFirstName() != null) {
                        billingFirstName = CustomerAccount.getInstance().getFirstName();
                    }
                    else billingFirstName = deliveryFirstName;
                    if (CustomerAccount.getInstance().getLastName() != null) {
                        billingLastName = CustomerAccount.getInstance().getLastName();
                    }
                    else billingLastName = deliveryLastName;
                    firstNameInput.setText(billingFirstName);
                    lastNameInput.setText(billingLastName);
                    setButtonEnabled(billingContinueButton, true);

                }
                    // Populate all other fields for both billing and delivery
                    if (!selectedAddressJson.isNull("firstName")) firstNameInput.setText(selectedAddressJson.getString("firstName"));
                    // Names are set only when present and not JSON null. The other keys are
                    // required: a missing one throws, is logged, and leaves the later fields
                    // unchanged.
                    if (!selectedAddressJson.isNull("lastName")) lastNameInput.setText(selectedAddressJson.getString("lastName"));
                    address1Input.setText(selectedAddressJson.getString("address1"));
                    address2Input.setText(selectedAddressJson.getString("address2"));
                    townInput.setText(selectedAddressJson.getString("town"));
                    countyInput.setText(selectedAddressJson.getString("county"));
                    postcodeInput.setText(selectedAddressJson.getString("postcode"));



            }
            catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }
        else {
            firstNameInput.setText("");
            lastNameInput.setText("");
            // Predictive search applies only when the config offers it, the manual-entry button
            // has not just turned it off, and the upper-cased country code equals getCountry2. For
            // any other country the address fields are left as they were.
            if (FasciaConfig.getInstance().isPredictiveAddressAvailable() && addressAutoFill) {

                String addressCountryAlpha2 = null;
                if (deliveryMode) addressCountryAlpha2 = selectedCountryCode.toUpperCase(Locale.ENGLISH);
                else addressCountryAlpha2 = billingCountryCode.toUpperCase(Locale.ENGLISH);

                String appCountry = FasciaConfig.getInstance().getCountry2();
                if (addressCountryAlpha2.equals(appCountry)) {
                    // A predictive pick is copied into the form once and then cleared, so the next
                    // empty form starts a new search.
                    if (selectedAddressSuggestion != null) {
                        address1Input.setText(selectedAddressSuggestion.getAddress1());
                        address2Input.setText(selectedAddressSuggestion.getAddress2());
                        townInput.setText(selectedAddressSuggestion.getTown());
                        countyInput.setText(selectedAddressSuggestion.getCounty());
                        postcodeInput.setText(selectedAddressSuggestion.getPostcode());
                        selectedAddressSuggestion = null;
                    }
                    else showPredictiveAddressSearch();
                }
            }
            else {
                // Manual entry: the form shows with every address field empty.
                addressEditContainer.setVisibility(View.VISIBLE);
                address1Input.setText("");
                address2Input.setText("");
                townInput.setText("");
                countyInput.setText("");
                postcodeInput.setText("");
            }
        }

        addressAutoFill = true;

        CustomButton clearAddressButton;
        if (deliveryMode) {
            clearAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_clear_button);
        }
        else {
            clearAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_clear_button);
        }
        // Clearing drops the picked row and goes back a step. For delivery it goes to the postcode
        // results when the country is "gb", or to an empty form. For billing it goes to the
        // postcode lookup when the billing country is "gb", or to the same-as-delivery choice.
        clearAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetailsFragment.this.selectedAddressJson = null;
                addressEditContainer.setVisibility(View.GONE);

                if (deliveryMode) {
                    if (selectedCountryCode.equals("gb")) {
                        showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_POSTCODE_LIST);
                    }
                    else showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                }
                else {
                    if (billingCountryCode.equals("gb")) {
                        showCheckoutStep(CheckoutStep.BILLING_ADDRESS_POSTCODE_LOOKUP);
                    }
                    else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_SAME_AS_DELIVERY);

                }
            }
        });

        // Only the delivery form's continue is wired here; the billing continue button gets the
        // same listener in showBillingSameAsDelivery.
        if (deliveryMode) {
            CustomButton continueButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_continue_button);
            continueButton.setOnClickListener(continueClickListener);
        }

        // Hides the same card's spinners and lookup boxes so that only the form shows.
        if (deliveryMode) {
            if (deliveryAddressSpinnerContainer != null) {
                deliveryAddressSpinnerContainer.setVisibility(View.GONE);
            }
            if (deliveryPostcodeLookupContainer != null) {
                deliveryPostcodeLookupContainer.setVisibility(View.GONE);
            }

        }
        else {
            if(billingPostcodeLookupContainer != null){
                billingPostcodeLookupContainer.setVisibility(View.GONE);
            }
            if(billingAddressClosedContainer != null) billingAddressClosedContainer.setVisibility(View.GONE);
            if(billingSpinnerContainer != null) billingSpinnerContainer.setVisibility(View.GONE);
        }



    }

    /**
     * Replaces the address form with a type-ahead field backed by PredictiveAddressAdapter. A
     * 'refine' suggestion searches again within its id; a 'select' suggestion fetches the full
     * address and, once it arrives, opens the form filled from it. The manual button switches to
     * an empty form for this one time.
     */
    private void showPredictiveAddressSearch() {
        if (deliveryMode) {
            addressEditContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_edit_container);
            predictiveContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_predictive_container);
            predictiveInput = (CustomAutoCompleteTextView) rootView.findViewById(R.id.order_details_delivery_address_predictive_input);
        }
        else {
            addressEditContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_address_edit_container);
            predictiveContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_address_predictive_container);
            predictiveInput = (CustomAutoCompleteTextView) rootView.findViewById(R.id.order_details_billing_address_predictive_input);
            // The billing continue button is hidden while searching and shown again once an
            // address is picked or manual entry is chosen.
            billingContinueButton.setVisibility(View.GONE);

        }
        addressEditContainer.setVisibility(View.GONE);
        predictiveContainer.setVisibility(View.VISIBLE);
        final PredictiveAddressAdapter adapter = new PredictiveAddressAdapter(getActivity());
        predictiveInput.setAdapter(adapter);
        predictiveInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The typed query is kept for a "refine" pick, whose completion replaces the text.
                if (!predictiveInput.isPerformingCompletion()) lastPredictiveQuery = s.toString();
            }
        });
        predictiveInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAddressSuggestion = (Address3) parent.getItemAtPosition(position);
                if(selectedAddressSuggestion != null) {
                    // Restores the typed query and searches again with it, narrowed by the
                    // suggestion's id.
                    if(selectedAddressSuggestion.getType().equals("refine")) {
                        predictiveInput.setText(lastPredictiveQuery);
                        predictiveInput.setClose(false);
                        adapter.searchAddresses(predictiveInput.getText().toString(), selectedAddressSuggestion.getId());
                    } else if (selectedAddressSuggestion.getType().equals("select")) {
                        // A 'select' pick clears the field and asks CustomerAccount for the full
                        // address by the suggestion's id; the callback's onItem receives it as an
                        // Address3.
                        predictiveInput.setClose(true);
                        predictiveInput.setText("");
                        CustomerAccount.getInstance().requestPasswordReset(new ItemsCallback() {
                            @Override
                            public void onItems(boolean success, List<Address3> addresses) {

                            }

                            @Override
                            public void onItem(boolean success, Address3 card) {
                                // The step is a billing step, but showAddressEdit picks its views
                                // from deliveryMode, so in delivery mode this fills the delivery
                                // form. The form is filled from this address only while
                                // selectedAddressJson is null; otherwise the picked row fills it
                                // and this address waits for the next empty form.
                                if(card != null){
                                    selectedAddressSuggestion = card;
                                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_POPULATED);
                                    predictiveContainer.setVisibility(View.GONE);
                                    DeviceUtil.hideKeyboard(predictiveInput);
                                    if (billingContinueButton != null) billingContinueButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }, selectedAddressSuggestion.getId());
                    }
                }
            }
        });

        CustomButton manualEntryButton;
        if (deliveryMode) {
            manualEntryButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_predictive_input_manual_button);
        }
        else {
            manualEntryButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_predictive_input_manual_button);
        }


        // Manual entry turns addressAutoFill off, so the empty-form step below clears the fields
        // instead of reopening this search.
        manualEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                predictiveContainer.setVisibility(View.GONE);
                addressAutoFill = false;
                if (deliveryMode) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
                if (billingContinueButton != null) {
                    billingContinueButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Continue action shared by the delivery form and the billing card. When billing is the same
     * as delivery, the default address is marked primary and primary billing and the account is
     * saved. Otherwise buildAddress validates the bound form, and a valid address is stored, added
     * to the account, and then selected through selectCheckoutItem, shown closed or saved,
     * depending on the basket, the account and usingSavedAddress.
     */
    View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The country comes from the delivery chooser or the billing spinner, never from the
            // form.
            String addCountryName = null;
            String addCountryCode = null;

            // Use existing addCountry settings
            if (deliveryMode) {
                addCountryName = selectedCountryName;
                addCountryCode = selectedCountryCode;
            }
            else {
                addCountryName = billingCountryName;
                addCountryCode = billingCountryCode;
            }

            // This path reads no form fields, so it works even when the billing form was never
            // opened.
            if (!deliveryMode && sameAsDelivery) {
                CustomerAccount.getInstance().getDefaultAddress().setPrimaryAddress(true);
                CustomerAccount.getInstance().getDefaultAddress().setPrimaryBillingAddress(true);
                submitCustomerDetails();
                billingAddress = deliveryAddress;

            }
            else {

                Address2 address = buildAddress(firstNameInput.getText().toString(), lastNameInput.getText().toString(), address1Input.getText().toString(),
                        address2Input.getText().toString(), townInput.getText().toString(), countyInput.getText().toString(),
                        postcodeInput.getText().toString(), addCountryName, addCountryCode, deliveryMode);

                // buildAddress returns null after showing a snackbar for the first invalid field,
                // and then nothing changes.
                if (address != null) {
                    if (deliveryMode) {
                        deliveryAddress = address;
                        deliveryFirstName = firstNameInput.getText().toString();
                        deliveryLastName = lastNameInput.getText().toString();
                        CustomerAccount.getInstance().addAddress(address);
                        // With a basket delivery address, a registered account selects the address
                        // at the last index, getAddressCount() - 1, which saves and reloads; an
                        // unregistered one closes the form to a summary locally. Without a basket
                        // address, that selection is made only while usingSavedAddress is set.
                        if (Basket.getInstance().getDeliveryAddress() != null) {
                            if (CustomerAccount.getInstance().isRegistered()) selectCheckoutItem(CustomerAccount.getInstance().getAddressCount() - 1);
                            else showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_CLOSED);
                        }
                        else {
                            if (usingSavedAddress) {
                                selectCheckoutItem(CustomerAccount.getInstance().getAddressCount() - 1);
                            }
                            else  showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_CLOSED);
                        }


                    }
                    else {
                        billingAddress = address;
                        billingFirstName = firstNameInput.getText().toString();
                        billingLastName = lastNameInput.getText().toString();
                        // If the account has a primary address, the new billing address is added
                        // and selected as primary billing. If not, it is added (or, when billing
                        // matches delivery, the default address is flagged instead) and the
                        // profile is saved with submitCustomerDetails.
                        if (CustomerAccount.getInstance().getPrimaryAddress() != null) {
                            CustomerAccount.getInstance().addAddress(address);
                            selectCheckoutItem(CustomerAccount.getInstance().getAddressCount() - 1);
                        }
                        else {
                            if (sameAsDelivery) {
                                CustomerAccount.getInstance().getDefaultAddress().setPrimaryAddress(true);
                                CustomerAccount.getInstance().getDefaultAddress().setPrimaryBillingAddress(true);
                            }
                            else CustomerAccount.getInstance().addAddress(address);
                            submitCustomerDetails();
                        }
                    }
                }
            }


        }
    };

    /**
     * Shows an address as a read-only summary in the delivery or billing card, as deliveryMode
     * says, and hides that card's inputs. After a delivery summary it sets deliveryMode to false
     * so the next address step acts on billing; it does this even when address is null.
     */
    private void showAddressClosed(Address2 address) {
        if (address != null) {
            CustomTextView nameTextView;
            CustomTextView address1TextView ;
            CustomTextView address2TextView;
            CustomTextView townTextView;
            CustomTextView countyTextView;
            CustomTextView postcodeTextView;
            CustomTextView countryTextView;
            if (deliveryMode) {
                deliveryAddressClosedContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_closed_container);
                deliveryAddressClosedContainer.setVisibility(View.VISIBLE);
                nameTextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_name_saved);
                address1TextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_1_saved);
                address2TextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_2_saved);
                townTextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_town_saved);
                countyTextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_county_saved);
                postcodeTextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_postcode_saved);
                countryTextView = (CustomTextView) rootView.findViewById(R.id.order_details_delivery_address_address_country_saved);

                CustomButton clearAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_closed_edit_button);
                clearAddressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The billing summary is redrawn while deliveryMode is still false. Then
                        // the card switches to delivery mode and opens the saved-address list,
                        // with selectedAddressJson seeded from the current delivery address when
                        // nothing was picked.
                        if (billingAddress != null) showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                        if (selectedAddressJson == null) selectedAddressJson = deliveryAddress.getFields();
                        deliveryMode = true;
                        showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EXISTING_ADDRESS_LIST);
                    }
                });
            }
            else {
                billingAddressClosedContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_address_closed_container);
                billingAddressClosedContainer.setVisibility(View.VISIBLE);
                nameTextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_name_saved);
                address1TextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_1_saved);
                address2TextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_2_saved);
                townTextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_town_saved);
                countyTextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_county_saved);
                postcodeTextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_postcode_saved);
                countryTextView = (CustomTextView) rootView.findViewById(R.id.order_details_billing_address_address_country_saved);

                CustomButton clearAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_closed_edit_button);
                clearAddressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a billing address id on the basket, the billing form opens
                        // filled from selectedAddressJson; with one, the account's saved addresses
                        // are offered.
                        if (Basket.getInstance().getBillingAddressId() == null) {
                            deliveryMode = false;
                            showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_POPULATED);
                        }
                        else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EXISTING_ADDRESS_LIST);

                    }
                });
            }
            // The name line is set only when both parts exist; otherwise it keeps its earlier
            // text.
            if (address.getFirstName() != null && address.getLastName() != null) {
                nameTextView.setText(address.getFirstName() + " " + address.getLastName());
            }
            address1TextView.setText(address.getAddress1());
            if (address.getAddress2().equals("") || address.getAddress2().equals("null")) {
                address2TextView.setVisibility(View.GONE);
            }
            else address2TextView.setText(address.getAddress2());
            townTextView.setText(address.getTown());
            if (address.getCounty().equals("") || address.getCounty().equals("null")) {
                countyTextView.setVisibility(View.GONE);
            }
            else countyTextView.setText(address.getCounty());
            if (address.getPostcode().equals("") || address.getPostcode().equals("null")) {
                postcodeTextView.setVisibility(View.GONE);
            }
            else postcodeTextView.setText(address.getPostcode());
            countryTextView.setText(address.getCountry());

        }

        // Hides the inputs of the card that was just summarised.
        if (deliveryMode) {
            if (deliveryAddressSpinnerContainer != null) deliveryAddressSpinnerContainer.setVisibility(View.GONE);
            if (deliveryCountryContainer != null) deliveryCountryContainer.setVisibility(View.GONE);
            if (deliveryPostcodeLookupContainer != null) deliveryPostcodeLookupContainer.setVisibility(View.GONE);
            deliveryMode = false;
        }
        else {
            if(addressEditContainer != null) addressEditContainer.setVisibility(View.GONE);
            if(billingCountryContainer != null) billingCountryContainer.setVisibility(View.GONE);
            if(billingSameAsDeliveryContainer != null) billingSameAsDeliveryContainer.setVisibility(View.GONE);
            if(billingPostcodeLookupContainer != null) billingPostcodeLookupContainer.setVisibility(View.GONE);
            if (billingSpinnerContainer != null) billingSpinnerContainer.setVisibility(View.GONE);
            if (billingContinueButton != null) billingContinueButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the store card and binds its list and progress frame. It must run before
     * setStoreDeliveryMethod shows the STORE_DELIVERY progress and before
     * STORE_DELIVERY_STORES_LIST fills the list.
     */
    private void showStoreDeliverySection () {
        storeDeliveryCard.setVisibility(View.VISIBLE);
        storesListContainer = (LinearLayout) rootView.findViewById(R.id.store_delivery_stores_list_container);
        storesList = (ListView) rootView.findViewById(R.id.store_delivery_stores_list);
        storeDeliveryProgressFrame = (FrameLayout) rootView.findViewById(R.id.order_details_store_delivery_progress_container);

    }


    /**
     * Fills the store list and sizes it to show all rows. With fewer than five stores all are
     * listed and the more button is hidden; otherwise getTopStores is listed until the more button
     * calls this again with viewAll true. Clicking a store sets store delivery with the kept
     * method id and that store's id.
     */
    private void showStoreList(boolean viewAll){

        final CustomButton viewMoreStoresButton = (CustomButton) rootView.findViewById(R.id.store_delivery_view_more_stores_button);
        viewMoreStoresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewMoreStores();
                viewMoreStoresButton.setVisibility(View.GONE);
            }
        });
        if(Basket.getInstance().getStores().size() < 5) {
            storeAdapter = new DeliveryOptionAdapter(getActivity(), R.layout.store_selection_list_item, Basket.getInstance().getStores());
            viewMoreStoresButton.setVisibility(View.GONE);
        }
        else if(viewAll) {
            storeAdapter = new DeliveryOptionAdapter(getActivity(), R.layout.store_selection_list_item, Basket.getInstance().getStores());
        }
        else {
            storeAdapter = new DeliveryOptionAdapter(getActivity(), R.layout.store_selection_list_item, Basket.getInstance().getTopStores());
        }

        storesList.setAdapter(storeAdapter);


        // Fixed height of 61 dp per row, truncated row by row. At density 1.5 each row adds (int)
        // 91.5 = 91 px, so five stores give 455 px.
        int totalHeight = 0;
        for(int i = 0; i < storeAdapter.getCount(); i++){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            totalHeight += (int) (metrics.density * 61);


        }
        storesList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
        storesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Set store delivery for the selected store

                StoreLocation selectedStore = (StoreLocation) storesList.getAdapter().getItem(position);

                // The list hides at once; onLoaded, which hides the store progress, shows the
                // chosen store as a summary on success.
                storesListContainer.setVisibility(View.GONE);
                setDeliveryMethodAndNext(true, selectedDeliveryMethodId, selectedStore.getId());

            }
        });

        // Brings the bottom of the store card into view after the next layout.
        ScrollView scrollView = getColumnScrollView();
        scrollToView(storeDeliveryCard, scrollView, false, 0);


    }

    /**
     * Tablets scroll the first column and phones the whole page; scrollToView does nothing if the
     * view found is null.
     */
    private ScrollView getColumnScrollView() {
        ScrollView scrollView;

        if(DeviceUtil.isTablet(getActivity())){
            scrollView = (ScrollView)rootView.findViewById(R.id.order_details_tablet_column1);
        }
        else{

             scrollView = this.scrollView;
        }

        return scrollView;
    }

    /**
     * Rebuilds the adapter with every store, and the notify call then refreshes the new adapter.
     */
    private void onViewMoreStores() {
        showStoreList(true);
        storeAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the chosen store's address, taken from the basket's delivery address, and hides the
     * store list; the address must not be null. Change shows the list again and hides this summary
     * without sending any request.
     */
    private void showStoreDeliveryClosed(Address2 address) {

        final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.order_details_store_delivery_closed_container);
        container.setVisibility(View.VISIBLE);

        CustomTextView address1TextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_1_saved);
        CustomTextView address2TextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_2_saved);
        CustomTextView townTextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_town_saved);
        CustomTextView countyTextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_county_saved);
        CustomTextView postcodeTextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_postcode_saved);
        CustomTextView countryTextView = (CustomTextView) rootView.findViewById(R.id.order_details_store_delivery_address_country_saved);

        CustomButton clearAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_store_delivery_closed_edit_button);
        clearAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the stores list again and hide the selected store

                if (storesListContainer != null) storesListContainer.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
            }
        });

        address1TextView.setText(address.getAddress1());
        // Optional lines are hidden when empty or the text "null", as in the address summary.
        if (address.getAddress2().equals("") || address.getAddress2().equals("null")) {
            address2TextView.setVisibility(View.GONE);
        }
        else {
            address2TextView.setText(address.getAddress2());
        }
        townTextView.setText(address.getTown());
        if (address.getCounty().equals("") || address.getCounty().equals("null")) {
            countyTextView.setVisibility(View.GONE);
        }
        else countyTextView.setText(address.getCounty());
        if (address.getPostcode().equals("") || address.getPostcode().equals("null")) {
            postcodeTextView.setVisibility(View.GONE);
        }
        else postcodeTextView.setText(address.getPostcode());
        countryTextView.setText(address.getCountry());
        if (storesListContainer != null) storesListContainer.setVisibility(View.GONE);

    }

    /**
     * Binds the nominated card's spinners, progress frame and continue button, with the time row
     * hidden until a day is chosen. Continue closes the method card. With a basket delivery
     * address it then sets the delivery option with the chosen slot; without one it opens the
     * delivery address card and starts a postcode lookup with postcodeLookup.
     */
    private void showNominatedDelivery() {
        nominatedDeliveryCard.setVisibility(View.VISIBLE);
        nominatedDaySpinner = (Spinner) rootView.findViewById(R.id.order_details_order_details_nominated_day_spinner);
        nominatedTimeSpinner = (Spinner) rootView.findViewById(R.id.order_details_nominated_time_spinner);
        nominatedProgressFrame = (FrameLayout) rootView.findViewById(R.id.nominated_delivery_progress_container);
        nominatedTimeContainer = (LinearLayout)rootView.findViewById(R.id.order_details_nominated_time_spinner_container);
        nominatedTimeContainer.setVisibility(View.GONE);
        nominatedContinueButton = (CustomButton) rootView.findViewById(R.id.order_details_nominated_continue_button);
        nominatedContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckoutStep(CheckoutStep.DELIVERY_METHOD_CLOSED);
                if (Basket.getInstance().getDeliveryAddress() != null) {
                    // selectedTimeSlot2 must already be set; continue shows only after a time
                    // other than the prompt has been picked.
                    setDeliveryMethodAndNext(false, selectedTimeSlot2.getId(), null);
                    applyStepVisibility(CheckoutStep.DELIVERY_METHOD_CLOSED);
                }
                else {
                    showDeliveryAddressSection();
                    applyStepVisibility(CheckoutStep.DELIVERY_ADDRESS_POSTCODE_LIST);
                    setDeliveryAddressMode(postcodeLookup, true);
                    setSectionVisible(DeliverySection.DELIVERY_ADDRESS, true);
                }



            }
        });


    }

    /**
     * Fills the day spinner with a prompt followed by each day key in the map's iteration order.
     * For example, days Mon and Tue give [prompt, Mon, Tue], and position 2 opens Tue's times.
     * Picking the prompt hides the time row and the continue button.
     */
    private void showNominatedDays() {
        nominatedDeliveryCard.setVisibility(View.VISIBLE);
        CustomTextView nominatedDayTitle = (CustomTextView) rootView.findViewById(R.id.order_details_nominated_day_title);
        nominatedDayTitle.setText(nominatedDeliveryTitle);
        // Show days spinner
        String[] daysList = new String[nominatedTimesByDay.size() + 1];
        daysList[0] = getResources().getString(R.string.order_details_nominated_delivery_select_day);
        final String[] dayLabels = daysList;
        int dayIndex = 1;

        for (final String day : nominatedTimesByDay.keySet()) {
            dayLabels[dayIndex++] = day;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.nominated_delivery_spinner_list_item_drop_down, dayLabels);
        nominatedDaySpinner.setAdapter(adapter);


        nominatedDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {
                    String selectedDay = dayLabels[position];
                    showNominatedTimes(nominatedTimesByDay, selectedDay);
                    nominatedTimeContainer.setVisibility(View.VISIBLE);
                }
                else {
                    nominatedTimeContainer.setVisibility(View.GONE);
                    nominatedContinueButton.setVisibility(View.GONE);
                }
                ScrollView scrollView = getColumnScrollView();
                scrollToView(nominatedDeliveryCard, scrollView, true, 0);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Lists one day's slots as start-end labels built from the first five characters of each time;
     * for example, 09:00:00 and 13:00:00 give 09:00-13:00. A time shorter than five characters
     * throws. Position n selects slot n - 1, and the prompt hides continue.
     */
    private void showNominatedTimes(Map<String, List<DeliverySlot>> nominatedTimesByDay, String selectedDay) {
        final List<DeliverySlot> daySlots = nominatedTimesByDay.get(selectedDay);
        String[] times = new String[daySlots.size() + 1];
        times[0] = getResources().getString(R.string.order_details_nominated_delivery_select_time);
        int timeIndex = 1;
        for (DeliverySlot slot : daySlots) {
            times[timeIndex++] = slot.getStartTime().substring(0,5) + "-" + slot.getEndTime().substring(0,5);

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.nominated_delivery_spinner_list_item_drop_down, times);
        nominatedTimeSpinner.setAdapter(adapter);

        nominatedTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (position != 0) {
                    // The first spinner entry is the "select time" prompt
                    selectedTimeSlot2 = daySlots.get(position - 1);
                    nominatedContinueButton.setVisibility(View.VISIBLE);
                }
                else {
                    nominatedContinueButton.setVisibility(View.GONE);
                }
                ScrollView scrollView = getColumnScrollView();
                scrollToView(nominatedDeliveryCard, scrollView, true, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows the billing card, binds its containers, country spinner, progress frame and continue
     * button, and attaches the shared continue listener. Later billing steps use these bindings,
     * so this must run before them.
     */
    private void showBillingSameAsDelivery() {
        billingAddressCard.setVisibility(View.VISIBLE);
        billingSameAsDeliveryContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_billing_address_same_as_delivery_container);
        billingProgressFrame = (FrameLayout) rootView.findViewById(R.id.order_details_billing_address_progress_container);
        billingPostcodeLookupContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_billing_postcode_lookup_container);
        billingCountryContainer = (LinearLayout) rootView.findViewById(R.id.order_details_billing_chooser_country_spinner_container);
        billingCountrySpinner = (Spinner) rootView.findViewById(R.id.order_details_billing_chooser_country_spinner);
        billingContinueButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_continue_button);
        billingContinueButton.setOnClickListener(continueClickListener);
    }

    /**
     * Offers billing equal to delivery: copies the delivery country into billing, checks the box,
     * enables billing continue and disables payment continue. Unchecking opens the billing
     * postcode lookup for a "gb" delivery address and the country choice otherwise; both go
     * through showBillingCountrySpinner.
     */
    private void bindSameAsDeliveryCheckbox() {
        billingCountryName = selectedCountryName;
        billingCountryCode = selectedCountryCode;
        billingSameAsDeliveryContainer.setVisibility(View.VISIBLE);
        setButtonEnabled(paymentContinueButton, false);
        billingContinueButton.setVisibility(View.VISIBLE);
        setButtonEnabled(billingContinueButton, true);
        CheckBox sameAsDeliveryCheckbox = (CheckBox) rootView.findViewById(R.id.order_details_billing_address_same_as_delivery_checkbox);
        // The box is checked before the listener is set, so this new listener does not run for
        // that change.
        sameAsDeliveryCheckbox.setChecked(true);
        sameAsDelivery = true;
        sameAsDeliveryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sameAsDelivery = true;
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_SAME_AS_DELIVERY);
                }
                else {
                    sameAsDelivery = false;

                    if (deliveryAddress.getLocale().equals("gb")) showCheckoutStep(CheckoutStep.BILLING_ADDRESS_POSTCODE_LOOKUP);
                    else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_COUNTRY_ONLY);
                }
            }
        });

        // Manual entry leaves delivery mode so that the empty form opens in the billing card.
        CustomButton manualAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_manual_button);
        manualAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryMode = false;
                showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
            }
        });

        if (billingPostcodeLookupContainer != null) billingPostcodeLookupContainer.setVisibility(View.GONE);
        if (addressEditContainer != null) addressEditContainer.setVisibility(View.GONE);
        if(billingAddressClosedContainer != null) billingAddressClosedContainer.setVisibility(View.GONE);
        if (billingCountryContainer != null) billingCountryContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the country choice inside the delivery address card. A "gb" choice shows the postcode
     * box, whose button looks up addresses in delivery mode. Any other country, including the
     * automatic preselection, goes straight to an empty delivery form.
     */
    private void showDeliveryCountrySpinner() {
        deliveryCountryContainer = (LinearLayout) rootView.findViewById(R.id.order_details_delivery_address_country_spinner_container);
        deliveryCountryContainer.setVisibility(View.VISIBLE);
        deliveryCountrySpinner = (Spinner) rootView.findViewById(R.id.order_details_delivery_address_country_spinner);
        final CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.country_selector_list_item, countries);
        deliveryCountrySpinner.setAdapter(adapter);
        int selection = 0;
        for (String key : countries.keySet()) {
            if (countries.get(key).equals(defaultCountryCode)) {
                selectedCountryName = key;
                break;
            }
            selection++;
        }
        deliveryCountrySpinner.setSelection(selection);
        deliveryPostcodeLookupContainer = (RelativeLayout) rootView.findViewById(R.id.order_details_delivery_postcode_lookup_container);
        deliveryCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(countries.entrySet());
                Map.Entry<String, String> selectedCountry = list.get(position);
                selectedCountryName = selectedCountry.getKey();
                selectedCountryCode = selectedCountry.getValue();

                if (selectedCountryCode.equals("gb")) {
                    deliveryPostcodeLookupContainer.setVisibility(View.VISIBLE);

                }
                else {
                    showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CustomEditText lookupPostcodeInput = (CustomEditText) rootView.findViewById(R.id.order_details_delivery_address_lookup_postcode);
        CustomButton lookupButton = (CustomButton) rootView.findViewById(R.id.order_details_delivery_address_lookup_button);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeliveryAddressMode(lookupPostcodeInput.getText().toString(), true);
                setSectionVisible(DeliverySection.DELIVERY_ADDRESS, true);
                DeviceUtil.hideKeyboard(rootView);

            }
        });
        if (deliveryAddressSpinnerContainer != null) deliveryAddressSpinnerContainer.setVisibility(View.GONE);
        if (addressEditContainer != null) addressEditContainer.setVisibility(View.GONE);

    }

    /**
     * Billing counterpart, using the views bound by showBillingSameAsDelivery. A country other
     * than "gb" that equals the app's country opens predictive search, and any other country opens
     * an empty billing form. The lookup button sends the postcode in billing mode.
     */
    private void showBillingCountrySpinner() {
        final CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.country_selector_list_item, countries);
        billingCountrySpinner.setAdapter(adapter);
        int selection = 0;
        for (String key : countries.keySet()) {
            if (countries.get(key).equals(defaultCountryCode)) {
                billingCountryName = key;
                break;
            }
            selection++;
        }
        billingCountrySpinner.setSelection(selection);

        billingCountryContainer.setVisibility(View.VISIBLE);
        billingCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {



                List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(countries.entrySet());
                Map.Entry<String, String> selectedCountry = list.get(position);
                billingCountryName = selectedCountry.getKey();
                billingCountryCode = selectedCountry.getValue();

                if (billingCountryCode.equals("gb")) {
                    billingPostcodeLookupContainer.setVisibility(View.VISIBLE);

                }
                else {
                    if (billingCountryCode.toUpperCase(Locale.ENGLISH).equals(FasciaConfig.getInstance().getCountry2())) {
                        showPredictiveAddressSearch();
                    }
                    else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CustomEditText lookupPostcodeInput = (CustomEditText) rootView.findViewById(R.id.order_details_billing_chooser_lookup_postcode);
        CustomButton lookupButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_chooser_lookup_button);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeliveryAddressMode(lookupPostcodeInput.getText().toString(), false);
                setSectionVisible(DeliverySection.BILLING_ADDRESS, true);
                DeviceUtil.hideKeyboard(rootView);

            }
        });

        CustomButton manualAddressButton = (CustomButton) rootView.findViewById(R.id.order_details_billing_address_manual_button);
        manualAddressButton.setVisibility(View.VISIBLE);
        manualAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
            }
        });


        if (addressEditContainer != null) addressEditContainer.setVisibility(View.GONE);
        if(billingSpinnerContainer != null) billingSpinnerContainer.setVisibility(View.GONE);

    }

    /**
     * Fills the totals card from the basket. The first missing value or failing call is logged and
     * leaves the later fields unset.
     */
    private void showOrderTotals() {
        totalsCard.setVisibility(View.VISIBLE);
        CustomTextView deliveryMethodLabel = (CustomTextView) rootView.findViewById(R.id.order_summary_delivery_method_label);
        CustomTextView basketTotalValue = (CustomTextView) rootView.findViewById(R.id.order_summary_basket_total_value);
        CustomTextView deliveryMethodValue = (CustomTextView) rootView.findViewById(R.id.order_summary_delivery_method_value);
        CustomTextView discountValue = (CustomTextView) rootView.findViewById(R.id.order_summary_discount_value);
        CustomTextView totalValue = (CustomTextView) rootView.findViewById(R.id.order_summary_total_value);
        try {
            basketTotalValue.setText(Basket.getInstance().getFormattedSubtotal());
            deliveryMethodLabel.setText(Basket.getInstance().getDelivery().getString("deliveryMethodDisplayName"));
            JSONObject deliverySubtotal = Basket.getInstance().getDeliverySubtotal();
            // DeviceUtil.formatPrice formats the delivery price from the subtotal's amount and
            // currency.
            deliveryMethodValue.setText(DeviceUtil.formatPrice(getActivity(), deliverySubtotal.getString("amount"), deliverySubtotal.getString("currency"), true));
            discountValue.setText(Basket.getInstance().getFormattedTotalSavings());
            totalValue.setText(Basket.getInstance().getFormattedBalance());
        }
        catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Shows a container for each active method in Basket.getPaymentMethods and binds the three
     * checkboxes to paymentCheckListener, which keeps at most one checked. Continue then starts
     * the wallet, opens the payment details screen, or first saves a customer who is not yet
     * registered.
     */
    private void showPaymentMethods() {
        paymentCard.setVisibility(View.VISIBLE);
        paymentProgressFrame = (FrameLayout) rootView.findViewById(R.id.order_details_payment_progress_container);
        LinearLayout cardContainer = null;

        cardCheckBox = (CheckBox) rootView.findViewById(R.id.order_details_payment_card_checkbox);
        cardCheckBox.setOnCheckedChangeListener(paymentCheckListener);
        paypalCheckBox = (CheckBox) rootView.findViewById(R.id.order_details_payment_paypal_checkbox);
        paypalCheckBox.setOnCheckedChangeListener(paymentCheckListener);
        androidPayCheckBox = (CheckBox) rootView.findViewById(R.id.order_details_payment_android_pay_checkbox);
        androidPayCheckBox.setOnCheckedChangeListener(paymentCheckListener);


        JSONArray paymentsList = Basket.getInstance().getPaymentMethods();
        for (int index = 0; index < paymentsList.length(); index ++) {
            try {
                JSONObject payment = paymentsList.getJSONObject(index);
                String paymentName = payment.getString("name");
                // Inactive methods are skipped. An entry missing name or active is logged and
                // skipped.
                if (payment.getBoolean("active")) {
                    if (paymentName.equals("CARD")) {
                        cardContainer = (LinearLayout) rootView.findViewById(R.id.order_details_payment_card_container);
                        cardContainer.setVisibility(View.VISIBLE);
                        cardContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cardCheckBox.isChecked()) {
                                    cardCheckBox.setChecked(true);
                                    paypalCheckBox.setChecked(false);
                                }
                                else {
                                    cardCheckBox.setChecked(true);
                                    paypalCheckBox.setChecked(false);
                                }
                            }
                        });
                        cardCheckBox.setChecked(true);
                    }
                    else if (paymentName.equals("PAYPAL")) {
                        LinearLayout paypalContainer = (LinearLayout) rootView.findViewById(R.id.order_details_payment_paypal_container);
                        paypalContainer.setVisibility(View.VISIBLE);
                        paypalContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                cardCheckBox.setChecked(false);
                                paypalCheckBox.setChecked(true);
                                androidPayCheckBox.setChecked(false);
                            }
                        });
                        // Order matters here. With CARD listed first, cardContainer is already set
                        // and the paypal box stays unchecked. With PAYPAL first, that box is
                        // checked, and a later CARD entry's check then unchecks it through the
                        // listener.
                        if (cardContainer == null) {
                            paypalCheckBox.setChecked(true);
                        }

                    }

                    // The androidPayCheckBox option needs both an active entry and express
                    // checkout; when shown, it takes the check from the other two.
                    if (paymentName.equals("ANDROID PAY") && Basket.getInstance().isExpressCheckout()) {
                        LinearLayout androidContainer = (LinearLayout) rootView.findViewById(R.id.order_details_payment_android_pay_container);
                        androidContainer.setVisibility(View.VISIBLE);
                        androidContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (androidPayCheckBox.isChecked()) {
                                    cardCheckBox.setChecked(false);
                                    paypalCheckBox.setChecked(false);
                                    androidPayCheckBox.setChecked(true);
                                }
                            }
                        });

                        androidPayCheckBox.setChecked(true);
                        cardCheckBox.setChecked(false);
                        paypalCheckBox.setChecked(false);
                        CustomTextView accountNumberTextView = (CustomTextView) rootView.findViewById(R.id.order_details_payment_android_pay_customer_card_number);
                        CustomTextView customerEmailTextView = (CustomTextView) rootView.findViewById(R.id.order_details_payment_android_pay_customer_email);

                        accountNumberTextView.setText(Basket.getInstance().getWalletPaymentDescription());
                        customerEmailTextView.setText(CustomerAccount.getInstance().getEmail());
                    }

                }
            }
            catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }
        paymentContinueButton = (CustomButton) rootView.findViewById(R.id.order_details_continue_button);
        paymentContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet path leaves selectedPaymentMethod unchanged.
                if (androidPayCheckBox.isChecked()) {
                    startAndroidPayWallet();
                }
                else {
                    // If neither box is checked, selectedPaymentMethod keeps its last value.
                    if (cardCheckBox.isChecked()) selectedPaymentMethod = 1;
                    else if (paypalCheckBox.isChecked()) {
                        selectedPaymentMethod = 2;
                    }
                    // A logged-in or registered customer goes straight to payment details; anyone
                    // else is saved first through submitCustomerDetails.
                    if (CustomerApplication.getInstance().isLoggedIn()) {
                        openPaymentFragment();

                    }
                    else {
                        if (CustomerAccount.getInstance().isRegistered()) openPaymentFragment();
                        else {
                            submitCustomerDetails();
                        }
                    }
                }


            }
        });

        // Enabled once the basket has a billing address id. Without one it is disabled, unless
        // billing is the same as delivery, in which case it keeps its current state.
        if (Basket.getInstance().getBillingAddressId() != null) setButtonEnabled(paymentContinueButton, true);
        else {
            if (!sameAsDelivery) setButtonEnabled(paymentContinueButton, false);
        }
    }

    /**
     * Enables or disables a button and colours it to match; a null button that has not been bound
     * yet is ignored.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        if (button != null) {
            if (enabled) {
                button.setEnabled(true);
                button.setClickable(true);
                button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primaryCTA));
            }
            else {
                button.setEnabled(false);
                button.setClickable(false);

                button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_details_billing_address_continue_button_background_colour_disabled));
            }
        }
    }

    /**
     * Starts the payment screen load timing and replaces this screen in the checkout frame with
     * PaymentDetailsFragment, adding the change to the back stack so back returns here.
     */
    private void openPaymentFragment() {
        TimingTracker.getInstance().startTiming("Checkout", "load_payment_screen", System.currentTimeMillis());
        PaymentDetailsFragment fragment = new PaymentDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("paymentMethod", selectedPaymentMethod);
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.checkout_content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Redraws the delivery method, delivery address and billing as summaries. The delivery step
     * runs after showDeliveryAddressSection so the summary lands in the delivery card, and
     * showAddressClosed then leaves delivery mode. Totals and payment show only when a billing
     * address exists; otherwise the billing card offers same-as-delivery.
     */
    private void showAllCardsClosed(boolean fetchData) {

        showCheckoutStep(CheckoutStep.DELIVERY_METHOD_CLOSED);
        showDeliveryAddressSection();
        showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_CLOSED);
        deliveryMode = false;
        if (billingAddress != null) {
            showBillingSameAsDelivery();
            showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
            showOrderTotals();
            showPaymentMethods();
        }

    }



    /**
     * Starts the address lookup for a postcode in delivery or billing mode. Callers then show that
     * card's progress frame, and onItem hides it.
     */
    private void setDeliveryAddressMode(String postcode, boolean delivery){
        // Set before the request, because onItem reads it to route the results to
        // delivery or billing.
        this.deliveryMode = delivery;
        CustomerAccount.getInstance().signIn(postcode, "", this);
    }

    /**
     * Sets the delivery method on the basket, either as store delivery with a store id or as an
     * ordinary option with selectedTimeSlot2, and shows the matching progress frame.
     */
    private void setDeliveryMethodAndNext(boolean isStoreDelivery, String deliveryID, String storeID){
        if(isStoreDelivery){
            Basket.getInstance().setStoreDelivery(deliveryID, storeID, this);
            setSectionVisible(DeliverySection.STORE_DELIVERY, true);
        }
        else{
            Basket.getInstance().setDeliveryOption(deliveryID, selectedTimeSlot2, this);
            setSectionVisible(DeliverySection.DELIVERY_METHOD, true);
        }
        // Ended in onFollowed and onLoaded.
        TimingTracker.getInstance().startTiming("Checkout", "set_delivery_method", System.currentTimeMillis());
    }

    /**
     * Passes the country and the optional postcode to Basket.authenticate with this fragment as
     * the callback and shows the chooser's progress frame.
     */
    private void setDeliveryCountryAndPostcode(String countryCode, String postcode){
        Basket.getInstance().authenticate(this, countryCode, postcode);
        setSectionVisible(DeliverySection.DELIVERY_METHOD, true);
    }

    /**
     * Searches for stores by the entered postcode, or by the app's country code when none was
     * entered. The store card must already be bound.
     */
    private void setStoreDeliveryMethod() {
        // Use the entered postcode if there is one, otherwise the app country
        String postcode = FasciaConfig.getInstance().getCountry2();
        if (postcodeLookup != null) postcode = postcodeLookup;
        Basket.getInstance().lookupStores(postcode, this);
        setSectionVisible(DeliverySection.STORE_DELIVERY, true);
    }

    /**
     * Builds the profile JSON and saves the account with this fragment as the callback, showing
     * the billing progress frame. Names come from delivery when billing is the same, else from
     * billing, and guests send an empty password. If building the profile fails, the error is
     * printed and the save still runs with the profile that was set before.
     */
    private void submitCustomerDetails() {
        try {
            JSONObject profile = new JSONObject();
            if (sameAsDelivery) {
                profile.put("firstName", deliveryFirstName);
                profile.put("lastName", deliveryLastName);
            }

            else {
                profile.put("firstName", billingFirstName);
                profile.put("lastName", billingLastName);
            }
            profile.put("email", email);
            profile.put("phone", phone);
            profile.put("enrolledForEmailMarketing", false);
            if (isGuest) {
                profile.put("isGuest", true);
                profile.put("password", "");
            }
            else {
                profile.put("isGuest", false);
                profile.put("password", password);
            }
            CustomerAccount.getInstance().setProfile(profile);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        CustomerAccount.getInstance().saveAccount(this);
        setSectionVisible(DeliverySection.BILLING_ADDRESS, true);
    }

    /**
     * Clears the basket's delivery address; the method parked in pendingDeliveryMethodId is set
     * from onFetched.
     */
    private void clearDeliveryAddress(){
        Basket.getInstance().clearDeliveryAddress((ActionCallback) this);
        setSectionVisible(DeliverySection.DELIVERY_METHOD, true);
    }

    /**
     * Marks the account address at index as primary, or as primary billing when not in delivery
     * mode, clears that flag on every other address, then saves the account and shows the card's
     * progress. For example, with three addresses and index 1 in delivery mode, the primary flags
     * become false, true, false. An index outside the range clears them all.
     */
    private void selectCheckoutItem(int index) {
        Address2 address;

        // Mark the chosen address as primary (delivery) or primary billing and save the account

        for(int lp = 0; lp < CustomerAccount.getInstance().getAddressCount(); lp++) {
            address = CustomerAccount.getInstance().getAddress(lp);
            if(deliveryMode) {
                if(lp == index){
                    address.setPrimaryAddress(true);
                }
                else{
                    address.setPrimaryAddress(false);
                }
            }
            else{
                if(lp == index){
                    address.setPrimaryBillingAddress(true);
                }
                else{
                    address.setPrimaryBillingAddress(false);
                }
            }
        }
        CustomerAccount.getInstance().saveAccount(this);
        // onReported checks this flag to tell a reload after choosing an address apart from an
        // ordinary account save. It is reset there only on success, so a failed save leaves it set
        // for the next load.
        awaitingAddressReload = true;
        if (deliveryMode) setSectionVisible(DeliverySection.DELIVERY_ADDRESS, true);
        else setSectionVisible(DeliverySection.BILLING_ADDRESS, true);
    }

    /**
     * Builds a full wallet request from the cart, total, currency, transaction id and the delivery
     * option's price, and sends it through the client. With no delivery option, or no price amount
     * on it, no request is sent.
     */
    private void startAndroidPayWallet() {
        // Start Android pay


        String shippingPrice = null;
        try {
            JSONObject deliveryOption = Basket.getInstance().getDeliveryOption();
            if (deliveryOption != null) {
                shippingPrice = deliveryOption.getJSONObject("price").getString("amount");
            }
        }
        catch (JSONException e) {
            DeviceUtil.logException(e);
        }
        if (shippingPrice != null) {

            FullWalletRequest fullWalletRequest = WalletUtils.createFullWalletRequest(Basket.getInstance().getCartProducts(), Basket.getInstance().getTotalAmount(), shippingPrice, Basket.getInstance().getTotalCurrency(), Basket.getInstance().getWalletTransactionId());
            Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, REQUEST_CODE_FULL_WALLET);
        }


    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Turns the wallet's payment token into a PaymentRequest: the token string is parsed as JSON
     * and sent as androidPayToken, and the request runs with this fragment as the callback while
     * the payment progress shows. A token that is not JSON is printed, and the request is still
     * sent with an empty object. Without a token nothing happens.
     */
    public void onFullWalletLoaded(FullWallet fullWallet) {

        PaymentMethodToken paymentMethodToken = fullWallet.getPaymentMethodToken();
        if (paymentMethodToken != null) {
            // Send the pay token to the server to create the payment

            JSONObject paymentObj = new JSONObject();
            try {
                String token = paymentMethodToken.getToken();
                JSONObject tokenObj = new JSONObject(token);
                paymentObj.put("androidPayToken", tokenObj);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            androidPayment = new PaymentRequest(3);
            androidPayment.setExtraData(paymentObj);
            androidPayment.execute(null, null, this);
            AnalyticsTracker.getInstance().trackPaymentMethod("Android Pay");
            setSectionVisible(DeliverySection.PAYMENT, true);
        }
    }

    /**
     * Keeps the three payment boxes exclusive: checking one unchecks the other two. Unchecking
     * changes nothing, and CompoundButton calls back only when the state actually changes, so the
     * nested setChecked calls do not loop.
     */
    private CompoundButton.OnCheckedChangeListener paymentCheckListener = new CompoundButton.OnCheckedChangeListener()  {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {
            if (isChecked) {
                switch (buttonView.getId()) {

                    case R.id.order_details_payment_card_checkbox:
                        if (cardCheckBox.isChecked()) {
                            cardCheckBox.setChecked(true);
                            paypalCheckBox.setChecked(false);
                            androidPayCheckBox.setChecked(false);
                        }
                        break;
                    case R.id.order_details_payment_paypal_checkbox:
                        if (paypalCheckBox.isChecked()) {
                            paypalCheckBox.setChecked(true);
                            cardCheckBox.setChecked(false);
                            androidPayCheckBox.setChecked(false);
                        }
                        break;
                    case R.id.order_details_payment_android_pay_checkbox:
                        if (androidPayCheckBox.isChecked()) {
                            paypalCheckBox.setChecked(false);
                            cardCheckBox.setChecked(false);
                            androidPayCheckBox.setChecked(true);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Turns the basket's cached country codes into a name-to-code map, taking names from
     * Locale.getDisplayCountry in the device language, then copies it into a TreeMap sorted by
     * name. An entry missing a code is logged and skipped; when two codes share a display name,
     * only the later one is kept.
     */
    private void loadCountries() {
        Map<String,String> countriesMap = new HashMap<>();
        JSONArray cachedCountries = Basket.getInstance().getCountries();
        for (int index = 0; index < cachedCountries.length(); index++) {
            try {
                JSONObject countriesObject= cachedCountries.getJSONObject(index);
                String countryCode = countriesObject.getString("code");
                Locale l = new Locale("", countryCode);
                String countryName = l.getDisplayCountry();
                countriesMap.put(countryName, countryCode);
            }

            catch (JSONException e) {
                DeviceUtil.logException(e);
            }

        }
        countries = new TreeMap<>(countriesMap);
    }

    private Address2 buildAddress(String firstName, String lastName, String address1, String address2, String town, String county, String postcode, String countryName, String countryCode, boolean delivery) {
        Address2 address = null;
        if (firstName.length() == 0) {
            showSnackbar(getResources().getString(R.string.dialog_customer_details_no_firstname_provided_message), true);
            address = null;
        }
        else if (lastName.length() == 0) {
            showSnackbar(getResources().getString(R.string.dialog_customer_details_no_surname_provided_message), true);

            address = null;
        }
        else if (address1.length() == 0) {
            showSnackbar(getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.customer_create_step2_delivery_address_address_1_label_text), true);
            address = null;
        }
        else if (town.length() == 0) {
            showSnackbar(getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.customer_create_step2_delivery_address_town_label_text), true);

            address = null;
        }
        else {
            if (postcode.length() > 0) {

                // countryName only decides whether the check runs; the country stored below comes
                // from the countries map.
                if (countryName != null) {
                    if (!RegexMatcher.matches(getActivity(), postcode, countryCode)) {
                        showSnackbar(getResources().getString(R.string.dialog_customer_create_invalid_address_message) + ": " + getResources().getString(R.string.customer_create_step2_delivery_address_postcode_label_text), true);

                        return null;
                    }
                }
            }
            else {
                if (!countryCode.equalsIgnoreCase("ie")) {
                    showSnackbar(getResources().getString(R.string.dialog_customer_create_field_missing) + ": " + getResources().getString(R.string.customer_create_step2_delivery_address_postcode_label_text), true);

                    return null;
                }
            }
            address = null;
            try {
                address = new Address2();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("address1", address1);
                jsonObj.put("address2", address2);
                jsonObj.put("town", town);
                jsonObj.put("county", county);
                if (postcode.equals("")) {
                    jsonObj.put("postcode", JSONObject.NULL);
                }
                else jsonObj.put("postcode", postcode);
                // The stored country name is looked up by code in countries. With no match,
                // putting null leaves the country key out, just as it does for ID.
                String country = null;
                for (Map.Entry<String, String> entry : countries.entrySet()) {
                    if (entry.getValue().equals(countryCode)) {
                        country = entry.getKey();
                        break;
                    }
                }
                jsonObj.put("country", country);
                jsonObj.put("locale", countryCode.toLowerCase(Locale.UK));
                jsonObj.put("ID", null);
                jsonObj.put("firstName", firstName);
                jsonObj.put("lastName", lastName);
                // Delivery addresses become primary and not primary billing. Billing addresses
                // become primary billing, and also primary only when billing matches delivery and
                // the basket has no store id.
                if (delivery) {
                    jsonObj.put("isPrimaryBillingAddress", false);
                    jsonObj.put("isPrimaryAddress", true);
                    address.populate(jsonObj, false, true, false);
                }
                else {
                    if (!Basket.getInstance().hasStoreId()) {
                        if (sameAsDelivery) jsonObj.put("isPrimaryAddress", true);
                        else {
                            jsonObj.put("isPrimaryAddress", false);
                        }
                    }
                    else jsonObj.put("isPrimaryAddress", false);
                    jsonObj.put("isPrimaryBillingAddress", true);
                    address.populate(jsonObj, false, false, false);

                }
                return address;

            }
            catch (Exception e) {
                DeviceUtil.logException(e);
            }
        }
        return address;
    }

    /**
     * Shows an indefinite snackbar that stays until its dismiss action is pressed, coloured as an
     * error or as standard.
     */
    private void showSnackbar(String message, boolean isError) {
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        lastSnackbar = snackbar;
        snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        if (isError) {
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_error_background_colour));
        }
        else {
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
        }

    }

    /**
     * Scrolls after the next layout pass, when cards that were just made visible have their
     * positions, using a one-shot global layout listener that removes itself. With scrollToTop the
     * card's top plus offset is scrolled to; for example, top 800 and offset 0 scroll to 800.
     * Otherwise it scrolls to the card's bottom. API levels below 16 use the older name of the
     * removal method.
     */
    private void scrollToView(final CardView card, final View scrollView, final boolean scrollToTop, final int offset){
        if(scrollView != null){
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if(scrollToTop)
                        scrollView.scrollTo(0, card.getTop() + offset);
                    else
                        scrollView.scrollTo(0, card.getBottom());

                    if (Build.VERSION.SDK_INT < 16) {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

    }

    /**
     * Brings the bottom of the store card into view, choosing the scroll view the same way
     * getColumnScrollView does.
     */
    private void scrollToStores(){
        ScrollView scrollView;

        if(DeviceUtil.isTablet(getActivity())){
            scrollView = (ScrollView) rootView.findViewById(R.id.order_details_tablet_column1);
        }
        else{

            scrollView = this.scrollView;
        }

        scrollToView(storeDeliveryCard, scrollView, false, 0);
    }

    /**
     * Hides the billing progress. On success it shows totals and payment and scrolls the payment
     * card to the top; on failure nothing else changes. Like the other handlers, it ignores
     * answers that arrive once the fragment is no longer added, since getResources and getActivity
     * need an attached fragment.
     */
    @Override
    public void onSaved(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {

            setSectionVisible(DeliverySection.BILLING_ADDRESS, false);
            if (success) {

                showOrderTotals();
                showPaymentMethods();
                ScrollView scrollView;

                if(DeviceUtil.isTablet(getActivity())){
                    scrollView = (ScrollView) rootView.findViewById(R.id.order_details_tablet_column1);
                }
                else{

                    scrollView = this.scrollView;
                }
                scrollToView(paymentCard, scrollView, true, 0);
            }

        }
    }

    /**
     * Handles the answer to an ordinary delivery method; the timing ends even when the fragment is
     * detached. On success the method card closes and the address card opens in delivery mode. A
     * customer who is not logged in and not in express checkout then gets the saved default
     * address closed, a "gb" postcode lookup, or an empty form; anyone else gets the saved-address
     * list while usingSavedAddress is set, or all cards closed.
     */
    @Override
    public void onFollowed(boolean success, ApiResult result, JSONObject data) {

        TimingTracker.getInstance().endTiming("Checkout", "set_delivery_method", System.currentTimeMillis());
        if (isAdded()) {

            setSectionVisible(DeliverySection.DELIVERY_METHOD, false);
            if (success) {
                String deliveryName;

                JSONObject selectedDelivery = Basket.getInstance().getDelivery();
                try {
                    deliveryName = selectedDelivery.getString("deliveryMethodDisplayName");
                }
                catch (JSONException e) {
                    DeviceUtil.logException(e);
                    deliveryName = "";
                }
                if (deliveryName != null) AnalyticsTracker.getInstance().trackDeliveryMethod(deliveryName);


                showCheckoutStep(CheckoutStep.DELIVERY_METHOD_CLOSED);
                showDeliveryAddressSection();
                // A "gb" customer who is not logged in gets the address lookup run with
                // postcodeLookup, the postcode already typed in the chooser.
                if (!loggedIn && !Basket.getInstance().isExpressCheckout()) {
                    if (selectedCountryCode.equals("gb")) {
                        if (CustomerAccount.getInstance().getDefaultAddress() != null) showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                        else {
                            setDeliveryAddressMode(postcodeLookup, true);
                            setSectionVisible(DeliverySection.DELIVERY_ADDRESS, true);
                        }

                    }
                    else {                    if (CustomerAccount.getInstance().getDefaultAddress() != null) showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                        else showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                    }
                }
                else {
                    if (usingSavedAddress) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EXISTING_ADDRESS_LIST);
                    else showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                }

                // deliveryMethodAdapter exists once showDeliveryMethodList has run.
                deliveryMethodAdapter.setSelectable(true);

            }
            else{
                showSnackbar(getResources().getString(R.string.delivery_options_method_error_description_text), false);
            }
        }
    }

    /**
     * No-op: answers arriving here change nothing on screen.
     */
    @Override
    public void onDeleted(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onUpdated(boolean success, ApiResult result, JSONObject data) {

    }


    /**
     * On success sets the parked delivery method and resets the card visibility to the delivery
     * phase. On failure it shows an error and leaves pendingDeliveryMethodId set.
     */
    @Override
    public void onFetched(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {

            if (success) {

                setDeliveryMethodAndNext(false, pendingDeliveryMethodId, null);
                applyStepVisibility(CheckoutStep.DELIVERY_METHOD_LIST);
            }

            else {
                showSnackbar(getResources().getString(R.string.delivery_options_method_error_description_text), false);
            }
        }

    }

    /**
     * Hides the chooser progress. On success it shows the method list, except at start-up when
     * there is a saved delivery address and no all-cards start, in which case every card closes.
     * Failure shows the postcode lookup error.
     */
    @Override
    public void onArrayResult(boolean success, ApiResult result, JSONArray data) {
        if (isAdded()) {

            TimingTracker.getInstance().endTiming("Checkout", "get_delivery_methods", System.currentTimeMillis());
            setSectionVisible(DeliverySection.DELIVERY_METHOD, false);
            if (success) {


                if (!countrySelected) {
                    if ((deliveryAddress != null) && !awaitingAllCards) showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                    else {
                        showCheckoutStep(CheckoutStep.DELIVERY_METHOD_LIST);
                        scrollToStores();
                    }
                }
                else {
                    showCheckoutStep(CheckoutStep.DELIVERY_METHOD_LIST);
                    scrollToStores();
                }
            }
            else{
                showSnackbar(getResources().getString(R.string.dialog_address_edit_postcode_lookup_failed_message), false);
            }
        }
    }

    /**
     * Handles the account save. After a selectCheckoutItem save, delivery mode reloads the
     * basket's delivery address and closes its cards: with usingSavedAddress it also closes
     * billing and shows totals and payment, otherwise it requests delivery methods for the
     * address's country and postcode. Billing mode reloads the primary address and enables payment
     * continue. Any other save closes billing and loads delivery methods.
     */
    @Override
    public void onReported(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {
            if (success) {

                if(awaitingAddressReload) {
                    if (deliveryMode) {
                        setSectionVisible(DeliverySection.DELIVERY_ADDRESS, false);
                        deliveryAddress = Basket.getInstance().getDeliveryAddress();
                        showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_CLOSED);
                        showCheckoutStep(CheckoutStep.DELIVERY_METHOD_CLOSED);
                        if (usingSavedAddress) {
                            // Cleared here so that later address picks open the form again instead
                            // of selecting.
                            usingSavedAddress = false;
                            showBillingSameAsDelivery();
                            showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                            showOrderTotals();
                            showPaymentMethods();
                        }
                        else setDeliveryCountryAndPostcode(deliveryAddress.getLocale(), deliveryAddress.getPostcode());
                    }
                    else {
                        setSectionVisible(DeliverySection.BILLING_ADDRESS, false);
                        billingAddress = CustomerAccount.getInstance().getPrimaryAddress();
                        showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                        setButtonEnabled(paymentContinueButton, true);

                    }
                    awaitingAddressReload = false;
                }
                else {
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                    // After an ordinary save the delivery methods are loaded again with this
                    // fragment as the callback.
                    Basket.getInstance().loadDeliveryMethods(this);
                    TimingTracker.getInstance().startTiming("Checkout", "load_payment_screen", System.currentTimeMillis());
                }


            }
            else{
                // The progress that is hidden follows deliveryMode at the moment the answer
                // arrives.
                setSectionVisible(deliveryMode ? DeliverySection.DELIVERY_ADDRESS : DeliverySection.BILLING_ADDRESS, false);
                showSnackbar(getResources().getString(R.string.dialog_customer_details_save_failed_message), false);
            }
        }

    }

    @Override
    public void onLiked(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onShared(boolean success, ApiResult result, JSONObject data) {

    }

    /**
     * Handles the store delivery answer; the timing ends even when the fragment is detached. On
     * success it closes the method card, shows the store's address, copies the delivery country
     * into billing with same-as-delivery off, and then either closes billing from the account's
     * primary address with totals and payment or starts a billing postcode lookup.
     */
    @Override
    public void onLoaded(boolean success, ApiResult result, JSONObject data) {

        TimingTracker.getInstance().endTiming("Checkout", "set_delivery_method", System.currentTimeMillis());
        if (isAdded()) {
            setSectionVisible(DeliverySection.STORE_DELIVERY, false);
            if (success) {
                showCheckoutStep(CheckoutStep.DELIVERY_METHOD_CLOSED);
                deliveryAddress = Basket.getInstance().getDeliveryAddress();
                showCheckoutStep(CheckoutStep.STORE_DELIVERY_CLOSED);
                billingCountryName = selectedCountryName;
                billingCountryCode = selectedCountryCode;
                sameAsDelivery = false;
                showBillingSameAsDelivery();
                if (CustomerAccount.getInstance().getPrimaryAddress() != null) {
                    billingAddress = CustomerAccount.getInstance().getPrimaryAddress();
                    showCheckoutStep(CheckoutStep.BILLING_ADDRESS_CLOSED);
                    showOrderTotals();
                    showPaymentMethods();
                }
                else {
                    setDeliveryAddressMode(postcodeLookup, false);
                    setSectionVisible(DeliverySection.BILLING_ADDRESS, true);
                }
                deliveryMethodAdapter.setSelectable(true);
            }
            else {
                showSnackbar(getResources().getString(R.string.store_delivery_update_method_error_text), false);
            }
        }
    }

    /**
     * On success hides the store progress and lists the stores; on failure shows the no-stores
     * message.
     */
    @Override
    public void onSubscribed(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {
            if (success) {
                setSectionVisible(DeliverySection.STORE_DELIVERY, false);
                showCheckoutStep(CheckoutStep.STORE_DELIVERY_STORES_LIST);
            }
            else {
                showSnackbar(getResources().getString(R.string.store_delivery_lookup_no_stores_message), false);
            }
        }
    }

    @Override
    public void onStatus(boolean success, ApiResult result) {

    }

    /**
     * Handles the countries answer. On success it builds the countries map. A logged-in or
     * express-checkout customer then gets every card closed when delivery methods are loaded, or a
     * methods request for the saved delivery address; anyone else gets the country input.
     */
    @Override
    public void onError(boolean success, ApiResult result) {
        if (isAdded()) {
            setSectionVisible(DeliverySection.DELIVERY_METHOD, false);
            if(success) {
                loadCountries();
                if (loggedIn) {
                    if (Basket.getInstance().getProducts() != null) showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                    else setDeliveryCountryAndPostcode(deliveryAddress.getLocale(), deliveryAddress.getPostcode());
                }
                else if (Basket.getInstance().isExpressCheckout()) {
                    if (Basket.getInstance().getProducts() != null) showCheckoutStep(CheckoutStep.ALL_CARDS_CLOSED);
                    else setDeliveryCountryAndPostcode(deliveryAddress.getLocale(), deliveryAddress.getPostcode());
                }
                else showCheckoutStep(CheckoutStep.DELIVERY_METHOD_INPUT);
            }
            else{
                showSnackbar(getResources().getString(R.string.delivery_options_method_error_description_text), false);
            }
        }
    }

    /**
     * Handles the postcode address lookup. It hides the progress of the card that deliveryMode
     * names, then lists the results if CustomerAccount.getSavedJson has any, with billing continue
     * disabled until a row is picked. No results or a failure show a message, set deliveryAddress
     * to null, and open an empty form.
     */
    @Override
    public void onItem(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {
            if (deliveryMode) setSectionVisible(DeliverySection.DELIVERY_ADDRESS, false);
            else setSectionVisible(DeliverySection.BILLING_ADDRESS, false);
            if (success) {
                if (CustomerAccount.getInstance().getSavedJson().length() > 0) {
                    if (deliveryMode) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_POSTCODE_LIST);
                    else {
                        showCheckoutStep(CheckoutStep.BILLING_ADDRESS_POSTCODE_LIST);
                        setButtonEnabled(billingContinueButton, false);
                    }
                }
                else {
                    showSnackbar(getResources().getString(R.string.dialog_customer_create_postcode_lookup_no_addresses_title), false);
                    deliveryAddress = null;
                    if (deliveryMode) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                    else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
                }
            }
            else {
                showSnackbar(getResources().getString(R.string.dialog_customer_create_postcode_lookup_no_addresses_title), false);
                deliveryAddress = null;
                if (deliveryMode) showCheckoutStep(CheckoutStep.DELIVERY_ADDRESS_EDIT_EMPTY);
                else showCheckoutStep(CheckoutStep.BILLING_ADDRESS_EDIT_EMPTY);
            }
        }
    }

    /**
     * On success confirms the order: guests with CustomerAccount directly, others after storing
     * the account on CustomerApplication. It also records a sign-in when accounts are available
     * and an id exists. On failure it hides the billing progress and shows the existing-account
     * message for HTTP 409 Conflict, or the server's message for anything else.
     */
    @Override
    public void onUpdatedItem(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {
            if (success) {
                if (isGuest) {
                    Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, true, selectedTimeSlot2);
                }
                else {
                    CustomerApplication.getInstance().setCustomer(CustomerAccount.getInstance());
                    Basket.getInstance().confirmOrder(CustomerApplication.getInstance().getCustomer(), this, true, selectedTimeSlot2);
                }
                if (CustomerAccount.getInstance().getId() != null && FasciaConfig.getInstance().getCustomerAccountsAvailable()) {
                    AnalyticsTracker.getInstance().trackUserSignIn(CustomerAccount.getInstance().getId());
                }
            }
            else {
                setSectionVisible(DeliverySection.BILLING_ADDRESS, false);
                if (result.getCode() == 409) {
                    showSnackbar(getResources().getString(R.string.order_details_account_existing_text), false);
                }
                else showSnackbar(result.getMessage(), false);
            }
        }
    }

    /**
     * On success confirms the order with the account, passing false where onUpdatedItem passes
     * true; failure shows the save error.
     */
    @Override
    public void onDeletedItem(boolean success, ApiResult result, JSONObject data) {
        if (isAdded()) {
            if (success) {
                Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, false, selectedTimeSlot2);
            }
            else {
                showSnackbar(getResources().getString(R.string.dialog_customer_details_save_failed_message), false);
            }
        }
    }

    /**
     * No-op handlers: these answers are not acted on by this screen.
     */
    @Override
    public void onSavedItem(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onSent(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onPublished(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult result) {

    }

    @Override
    public void onAdded(boolean success, ApiResult result) {

    }

    @Override
    public void onCleared(boolean success, ApiResult result) {

    }

    @Override
    public void onFinished(boolean success, ApiResult result) {

    }

    @Override
    public void onBlocked(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onUnblocked(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onMuted(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onUnmuted(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onPinned(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onUnpinned(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onHidden(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onShown(boolean success, ApiResult result, JSONObject data) {

    }

    @Override
    public void onNotified(boolean success, ApiResult result, JSONObject data) {

    }

    /**
     * Handles the wallet payment answer and hides the payment progress. When the request is paid
     * and has an order id, it tracks the purchase, clears the back stack and adds the confirmation
     * screen; a paid request without an order id does nothing more. Unpaid or failed answers show
     * an error.
     */
    @Override
    public void onActionComplete(boolean success, ApiResult result) {
        if (isAdded()) {
            setSectionVisible(DeliverySection.PAYMENT, false);
            if (success) {

                if (androidPayment.isPaid()) {
                    orderId = androidPayment.getOrderClientId();
                    if (orderId != null) {
                        trackOrderPurchase();
                        OrderConfirmationFragment fragment = new OrderConfirmationFragment();
                        Bundle args = new Bundle();
                        args.putString("orderConfirmationID", orderId);
                        fragment.setArguments(args);
                        androidPayment.parseResponse(null);
                        // Pops every back stack entry before adding the confirmation screen, which
                        // goes onto the back stack itself.
                        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.checkout_content_frame, fragment).addToBackStack(null).commit();
                        TimingTracker.getInstance().startTiming("Checkout", "load_confirmation_screen", System.currentTimeMillis());
                    }
                }
                else showSnackbar(getResources().getString(R.string.payment_failed_description_text), false);
            }
            else showSnackbar(result.getMessage(), false);
        }
    }

    /**
     * Sends purchase analytics. It finds the basket's delivery method among the loaded methods to
     * get its title, summary and cost, formats the subtotal, reports every cart product and every
     * product in every promotion group, and then reports the order with the primary address's
     * town, county and postcode, so a primary address must exist.
     */
    private void trackOrderPurchase () {
        String deliveryMethod = "";
        String deliveryMethodDescription = "";
        String deliveryCost = "0";
        try {
            // If the basket's delivery method id matches no loaded method, the title and
            // description stay empty strings and the cost stays 0.
            String deliveryMethodId = Basket.getInstance().getDelivery().getString("deliveryMethodID");

            List<DeliveryMethod> deliveryOptions = Basket.getInstance().getProducts();
            for (int index = 0; index < deliveryOptions.size(); index++) {
                DeliveryMethod delivery = deliveryOptions.get(index);
                if (delivery.getId().equals(deliveryMethodId)) {
                    deliveryMethod = delivery.getTitle();
                    deliveryMethodDescription = delivery.getSummary();
                    deliveryCost = delivery.getCost();
                    break;
                }
            }
        }
        catch (JSONException e) {
            DeviceUtil.logException(e);
        }


        float subTotalFloat = Basket.getInstance().getSubtotalValue();
        String subtotal;


        // Formats with UK separators, exactly two decimals and no grouping, since analytics parses
        // it as a number. For example, 1234.5f becomes "1234.50".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();



        symbols.setCurrencySymbol("");
        decimalFormat.setDecimalFormatSymbols(symbols);
        subtotal = decimalFormat.format(subTotalFloat);

        JSONArray products = Basket.getInstance().getCartProducts();
        // A product that is not a JSON object is skipped without logging. A promotion group
        // without products, or with a bad entry, drops the rest of that group.
        for (int index = 0; index < products.length(); index++) {
            try {
                JSONObject product = products.getJSONObject(index);
                trackProductPurchase(product, subtotal, deliveryMethod, deliveryMethodDescription);
            }
            catch (JSONException e) {

            }

        }

        JSONArray promotionsArray = Basket.getInstance().getPromotionGroups();

        for (int index = 0; index < promotionsArray.length(); index++) {
            try {
                JSONObject promoGroup = promotionsArray.getJSONObject(index);
                JSONArray promoProducts = promoGroup.getJSONArray("products");
                for (int innerIndex = 0; innerIndex < promoProducts.length(); innerIndex++) {
                    JSONObject promoProduct = promoProducts.getJSONObject(innerIndex);
                    trackProductPurchase(promoProduct, subtotal, deliveryMethod, deliveryMethodDescription);

                }
            }
            catch (JSONException e) {

            }

        }

        AnalyticsTracker.getInstance().trackPurchase(orderId, subtotal,
                deliveryCost, orderId, CustomerAccount.getInstance().getPrimaryAddress().getTown(), CustomerAccount.getInstance().getPrimaryAddress().getCounty(), CustomerAccount.getInstance().getPrimaryAddress().getPostcode(),
                deliveryMethodDescription, getActivity());


    }

    /**
     * Reports one product line: SKU, name, brand, unit price amount, quantity and the path of the
     * last category (for example, the third of three categories). A product without categories
     * reports a null category, and any missing key stops the report for that product.
     */
    private void trackProductPurchase(JSONObject product, String subtotal, String deliveryMethod, String deliveryMethodDescription) {
        try {
            String productClientId = product.getString("SKU");
            String name = product.getString("name");
            String brand = product.getString("brandName");

            JSONObject unitPrice = product.getJSONObject("unitPrice");
            String price = unitPrice.getString("amount");

            String quantity = product.getString("totalQuantity");
            String categorySlug = null;

            if (!product.isNull("categories")) {
                JSONArray categories = product.getJSONArray("categories");
                JSONObject category = categories.getJSONObject(categories.length() - 1);

                categorySlug = category.getString("path");
            }
            AnalyticsTracker.getInstance().addPurchaseProduct(productClientId, name, quantity, price, categorySlug, brand, orderId, subtotal, deliveryMethod, orderId, deliveryMethodDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
