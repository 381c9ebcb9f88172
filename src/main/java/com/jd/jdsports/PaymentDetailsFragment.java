package com.jd.jdsports;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.appsee.Appsee;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.ui.adapters.StoredCardAdapter;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;
import com.d.a.callback.ActionsCallback;
import com.d.a.callback.ItemCallback;
import com.app.core.model.payment.Basket;
import com.app.core.model.payment.DeliveryMethod;
import com.app.core.model.payment.PaymentRequest;
import com.app.sdk.model.customer.Card;
import com.app.sdk.model.customer.CustomerAccount;
import com.app.sdk.error.ApiResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsFragment extends Fragment
        implements ItemCallback, ActionsCallback, StoredCardAdapter.StoredCardListener
{
    // Payment request
    private PaymentRequest paymentRequest;

    // Order ID
    private String orderId = "";

    private String statusMessage = "";

    // Store the activity
    private FragmentActivity activity;

    // Store if can continue submission
    private boolean canSubmit = true;

    // Store the fragment manager
    private FragmentManager fragmentManager;

    // UI
    protected View rootView;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    private FrameLayout spinner;


    protected WebView paymentWebView;

    // Payment method
    private int paymentMethod;

    // Saved cards
    private CoordinatorLayout storedCardContainer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity
        activity = getActivity();

        // Cache the fragment manager
        fragmentManager = activity.getSupportFragmentManager();

        // Cache the rootView for subsequent use
        rootView = inflater.inflate(R.layout.fragment_payment_details, container, false);

        // Reference layouts
        spinner = (FrameLayout) rootView.findViewById(R.id.payment_details_spinner);

        // getInt returns 0 for a missing key. Either way, paymentMethod 0 falls to the default
        // case, where no payment request starts.
        if (getArguments() != null && getArguments().get("paymentMethod") != null)
        {
            paymentMethod = getArguments().getInt("paymentMethod");
        }

        // The payment integrations
        switch (paymentMethod)
        {
            // Logged-in users have their account loaded first; onAdded then shows the stored cards
            // or falls back to new card entry.
            case 1:
            {
                // If the user is logged in show a list of stored cards else add a new card.
                if (CustomerApplication.getInstance().isLoggedIn())
                {
                    // Open the call for the stored cards
                    CustomerAccount.getInstance().loadAccount(PaymentDetailsFragment.this);
                }
                else
                {
                    startCardPayment();
                }
                // The spinner stays up until a callback hides it.
                spinner.setVisibility(View.VISIBLE);
                break;
            }
            case 2:
            {
                startPaypalPayment();
                break;
            }
            default:
            {
                break;
            }
        }

        // Setup the UI
        setupWebView(rootView);

        AnalyticsTracker.getInstance().trackScreen("Checkout: Payment details");

        // Avoid screenshot in appsee
        Appsee.markViewAsSensitive(paymentWebView);

        return rootView;
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tracked in onCreate, so recreating only the view does not report checkout step 2 again.
        AnalyticsTracker.getInstance().trackCheckoutStep(2, null);

    }


    /**
     * Setup the UI
     *
     * @param v
     */
    private void setupWebView(View v)
    {
        // Set the title
        ((CheckoutActivity) getActivity()).setTitle(getResources().getString(R.string.secure_checkout_title_text));

        paymentWebView = (WebView) v.findViewById(R.id.payment_details_portal_view);
        // Shown for every payment method. It is hidden by the callbacks or by the first
        // intercepted non-landing URL.
        spinner.setVisibility(View.VISIBLE);

        // JavaScript and cookies are enabled for the hosted payment page. Cookie acceptance set
        // through CookieManager applies to every WebView in the process.
        paymentWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        paymentWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Handle the landing urls of the hosted payment page ourselves
                if (url.contains("http://ok/") || url.contains("http://fail/") || url.contains("http://timeout/"))
                {
                    // Only a CANCELLED authResult skips the server and goes back to the order
                    // summary. The ok, fail and timeout landings, and a missing authResult, are
                    // all submitted, and the server reply decides the outcome.
                    Uri uri = Uri.parse(url);

                    // A cancelled entry returns "CANCELLED" as the auth result
                    String authResult = uri.getQueryParameter("authResult");
                    if (authResult != null && authResult.equals("CANCELLED"))
                    {
                        // Go back to order summary.
                        fragmentManager.popBackStack();
                    }
                    else
                    {
                        handlePaymentUrl(url);
                    }
                }
                else
                {
                    // Hide spinner on load of web page
                    spinner.setVisibility(View.GONE);

                    // Load the page into the webview frame
                    view.loadUrl(url);
                }
                // Returning true stops the WebView from loading the URL itself. Landing URLs are
                // therefore never loaded; all other URLs load through the explicit loadUrl above.
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url)
            {

            }


            // A load error leaves the payment step. The error snackbar is then shown on this
            // fragment's rootView.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Go back
                fragmentManager.popBackStack();

                // Hide spinner and show error
                spinner.setVisibility(View.GONE);
                showError(getResources().getString(R.string.payment_failed_description_text));
            }
        });
    }

    private void startCardPayment()
    {
        // Type 1 matches case 1 of the paymentMethod switch. No account id is passed, unlike
        // startStoredCardPayment.
        paymentRequest = new PaymentRequest(1);
        paymentRequest.execute(Basket.getInstance(), null, PaymentDetailsFragment.this);

        // Track payment method
        AnalyticsTracker.getInstance().trackPaymentMethod("Card");
    }

    private void startPaypalPayment()
    {
        // Type 2 matches case 2 of the paymentMethod switch.
        paymentRequest = new PaymentRequest(2);
        paymentRequest.execute(Basket.getInstance(), null, PaymentDetailsFragment.this);

        // Track payment method
        AnalyticsTracker.getInstance().trackPaymentMethod("Paypal");
    }

    private void startStoredCardPayment(String accountID)
    {
        // Pay with the stored card
        paymentRequest = new PaymentRequest(4);
        // Type 4 with the chosen card's id. It is tracked under the same Card label as a new card.
        paymentRequest.execute(Basket.getInstance(), accountID, this);

        AnalyticsTracker.getInstance().trackPaymentMethod("Card");
    }



    /**
     * Sends URL to the payment service for processing. Moves to confirmation screen on successful payment.
     *
     * @param url
     */
    private void handlePaymentUrl(String url)
    {
        // Start timing the show payment status request
        TimingTracker.getInstance().startTiming("Checkout", "show_payment_status", System.currentTimeMillis());

        // Show the spinner
        spinner.setVisibility(View.VISIBLE);

        // The full landing URL, query string included, goes to the server. The show_payment_status
        // timer started above is ended in onUnmuted, which reads isPaid from this same request.
        paymentRequest.submitHostedPaymentResult(url, this);
    }

    private void showStoredCards()
    {
        // Get the stored card container
        storedCardContainer = (CoordinatorLayout) rootView.findViewById(R.id.stored_card_container);
        // storedCardContainer stays null until this runs, which is why onBlocked checks it before
        // hiding it.
        storedCardContainer.setVisibility(View.VISIBLE);

        // Get the card list
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.payment_details_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Get the saved cards
        List<Card> cards = CustomerAccount.getInstance().getCards();
        // onCardClicked indexes a fresh getCards() list by the adapter position, so both must keep
        // the same order.
        StoredCardAdapter adapter = new StoredCardAdapter(this, cards, false);
        recyclerView.setAdapter(adapter);

        // Add a new card
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.new_card_fab);

        // Switches to new card entry: the web view comes back, the stored card list is hidden, and
        // the spinner stays up until the reply.
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hide the stored card list
                paymentWebView.setVisibility(View.VISIBLE);
                storedCardContainer.setVisibility(View.GONE);

                // Process the payment
                startCardPayment();

                // Show the spinner
                spinner.setVisibility(View.VISIBLE);
            }
        });

        // Hide the web view
        paymentWebView.setVisibility(View.GONE);
    }

    @Override
    public void onCardClicked(int position)
    {
        // Get the card and process
        Card card = CustomerAccount.getInstance().getCards().get(position);
        startStoredCardPayment(card.getId());

        // Show the spinner
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeleteClicked(int position)
    {

    }

    /**
     * Displays an error message.
     *
     * @param message
     */
    private void showError(final String message)
    {
        // Get the action view text.
        String action = getResources().getString(R.string.checkout_snackbar_dismiss_button_text);

        // Show the snack bar
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        lastSnackbar = snackbar;

        // Dismiss the snack bar
        snackbar.setAction(action, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The indefinite snackbar goes away only through this action or by being replaced
                // by another one.
                snackbar.dismiss();
            }
        });

        // Show the snack bar
        snackbar.show();
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
    }

    /**
     * The load_payment_screen timer ends on every reply, even when the fragment is detached. UI
     * work is skipped when detached, because getResources and the views need an attached fragment.
     */
    @Override
    public void onBlocked(boolean success, ApiResult result, JSONObject data)
    {
        // Stop the timer for this screen
        TimingTracker.getInstance().endTiming("Checkout", "load_payment_screen", System.currentTimeMillis());

        // Check if the UI is still active
        if (isAdded())
        {
            // Hide the spinner
            spinner.setVisibility(View.GONE);

            // Handle the REST API response
            if (success)
            {
                // Check the response type
                if (paymentRequest.getResponseType().equals("STARTED") && paymentRequest.getCardEntryUrl().length() > 0)
                {
                    // Hide the stored cards if visibility set
                    if (storedCardContainer != null)
                    {
                        storedCardContainer.setVisibility(View.GONE);
                    }

                    // Pass to webview
                    paymentWebView.setVisibility(View.VISIBLE);
                    // Only a STARTED reply with a non-empty card entry URL opens the hosted page.
                    // Any other reply, successful or not, shows the payment failed message.
                    paymentWebView.loadUrl(paymentRequest.getCardEntryUrl());
                }
                else
                // Simple status message
                {
                    // Show the error message
                    showError(getResources().getString(R.string.payment_failed_description_text));
                }
            }
            else
            {
                // Show the error message
                showError(getResources().getString(R.string.payment_failed_description_text));
            }
        }
    }

    @Override
    public void onUnblocked(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onMuted(boolean success, ApiResult result, JSONObject data)
    {

    }

    /**
     * Ends the timer started in handlePaymentUrl. Only a successful, paid reply moves on to the
     * confirmation screen.
     */
    @Override
    public void onUnmuted(boolean success, ApiResult result, JSONObject data)
    {
        // Show payment status
        TimingTracker.getInstance().endTiming("Checkout", "show_payment_status", System.currentTimeMillis());

        // Payment Request API reply
        // Check if the UI is still active
        if (isAdded())
        {
            // Hide the spinner
            spinner.setVisibility(View.GONE);

            // Handle the REST API response
            if (success)
            {
                // Show confirmation on successful view hosted payment
                if (paymentRequest.isPaid())
                {
                    orderId = paymentRequest.getOrderClientId();
                    // A paid request without an order client id leaves the screen as it is, with
                    // no error shown. submitOrder runs first because it reads the basket, which
                    // OrderConfirmationFragment clears when it builds its view.
                    if (orderId != null)
                    {
                        // Track the purchase
                        submitOrder();

                        // Create the confirmation screen
                        OrderConfirmationFragment orderConfirmationFragment = new OrderConfirmationFragment();

                        // Pass the order ID on to the confirmation.
                        Bundle args = new Bundle();
                        // Key read by OrderConfirmationFragment.onCreateView.
                        args.putString("orderConfirmationID", orderId);
                        // Every checkout entry is popped from the back stack, then the
                        // confirmation is added as its only entry. The timer started below is
                        // ended in OrderConfirmationFragment.bindViews.
                        orderConfirmationFragment.setArguments(args);

                        // Pop the whole back stack until it's empty then move to confirmation page
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // Display order confirmation page
                        fragmentManager.beginTransaction().add(R.id.checkout_content_frame, orderConfirmationFragment).addToBackStack(null).commit();

                        // Start timing the show payment confirmation action
                        TimingTracker.getInstance().startTiming("Checkout", "load_confirmation_screen", System.currentTimeMillis());
                    }
                }
                else
                {
                    // Show the error message
                    showError(getResources().getString(R.string.payment_failed_description_text));
                }
            }
            else
            {
                // Show the error message
                showError(getResources().getString(R.string.payment_failed_description_text));
            }

        }
    }

    @Override
    public void onPinned(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onUnpinned(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onHidden(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onShown(boolean success, ApiResult result, JSONObject data)
    {

    }

    /**
     * Tracks the purchase and its products.
     */
    private void submitOrder()
    {
        // Init local variables
        String currency = "";
        // These stay 0 and empty if no delivery method matches the basket's deliveryMethodID or
        // the lookup throws. The tracking calls then receive a cost of 0 and an empty currency.
        String deliveryCost = "0";
        float subTotal = 0.00f;

        // Get the delivery method
        try
        {
            String deliveryMethodId = Basket.getInstance().getDelivery().getString("deliveryMethodID");
            List<DeliveryMethod> deliveryMethods = Basket.getInstance().getProducts();
            for (int i = 0; i < deliveryMethods.size(); i++)
            {
                DeliveryMethod currentMethod = deliveryMethods.get(i);

                if (currentMethod.getId().equals(deliveryMethodId))
                {
                    // Set the delivery cost
                    deliveryCost = currentMethod.getCost();

                    // Set the currency
                    currency = currentMethod.getCurrency();

                    // Stop searching
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            DeviceUtil.logException(e);
        }

        // Get the subtotal
        subTotal = Basket.getInstance().getSubtotalValue();

        // Show a two-decimal number for pricing
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);
        // Locale.UK fixes the separators regardless of device locale, with exactly two decimals
        // and no grouping, since analytics parses it as a number: 1234.5 becomes 1234.50.
        formatter.setGroupingUsed(false);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(symbols);
        String revenueFormatted = formatter.format(subTotal);

        // Init the products
        JSONObject product = null;

        // Get the ordered products
        JSONArray cartProducts = Basket.getInstance().getCartProducts();
        // A product that fails to parse is logged and skipped; the rest are still tracked.
        for (int i = 0; i < cartProducts.length(); i++)
        {
            try
            {
                product = cartProducts.getJSONObject(i);
                trackProduct(product, revenueFormatted, deliveryCost, currency);
            }
            catch (JSONException e)
            {
                DeviceUtil.logException(e);
            }
        }

        // Process promotion products
        JSONArray promotionGroups = Basket.getInstance().getPromotionGroups();
        for (int i = 0; i < promotionGroups.length(); i++)
        {
            try
            {
                // Within a promotion group, a failing product ends that group's loop; later groups
                // still run.
                JSONArray products = promotionGroups.getJSONObject(i).getJSONArray("products");
                for (int j = 0; j < products.length(); j++)
                {
                    product = products.getJSONObject(j);
                    // Every product is tracked with the whole order's revenue, delivery cost and
                    // currency, not its own totals.
                    trackProduct(product, revenueFormatted, deliveryCost, currency);
                }
            }
            catch (JSONException e)
            {
                DeviceUtil.logException(e);
            }
        }

        // Track the purchase action
        AnalyticsTracker.getInstance().trackPurchase(orderId,
                                                     revenueFormatted,
                                                     deliveryCost,
                                                     orderId,
                                                     CustomerAccount.getInstance().getPrimaryAddress().getTown(),
                                                     CustomerAccount.getInstance().getPrimaryAddress().getCounty(),
                                                     CustomerAccount.getInstance().getPrimaryAddress().getPostcode(),
                                                     currency,
                                                     getActivity());
    }

    /**
     * A missing SKU, name, brandName, unitPrice amount or totalQuantity throws, so this product is
     * not tracked.
     */
    private void trackProduct(JSONObject product, String revenueFormatted, String deliveryCost, String currency)
    {
        try
        {
            String productSku = product.getString("SKU");
            String productName = product.getString("name");
            String productBrand = product.getString("brandName");
            String productCost = product.getJSONObject("unitPrice").getString("amount");
            String productQuantity = product.getString("totalQuantity");

            // Get the category from the last category returned
            String category = null;
            // isNull is true for both a missing key and a JSON null, and either leaves category
            // null. An empty categories array makes index -1 throw, so the product is not tracked.
            if (!product.isNull("categories"))
            {
                JSONArray categories = product.getJSONArray("categories");

                category = categories.getJSONObject(categories.length() - 1).getString("path");
            }

            // Track the purchase action
            AnalyticsTracker.getInstance().addPurchaseProduct(productSku,
                                                              productName,
                                                              productQuantity,
                                                              productCost,
                                                              category,
                                                              productBrand,
                                                              orderId,
                                                              revenueFormatted,
                                                              deliveryCost,
                                                              orderId,
                                                              currency);
        }
        catch (JSONException e)
        {
            DeviceUtil.logException(e);
        }
    }

    @Override
    public void onNotified(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onActionComplete(boolean success, ApiResult result)
    {

    }

    @Override
    public void onItem(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onDeletedItem(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onSent(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onPublished(boolean success, ApiResult result, JSONObject data)
    {

    }

    @Override
    public void onRemoved(boolean success, ApiResult result)
    {

    }

    /**
     * The cards now on CustomerAccount decide the next step. With none, it goes straight to new
     * card entry; with any, it shows the stored card list.
     */
    @Override
    public void onAdded(boolean success, ApiResult result)
    {
        // Check if the UI is still active
        if (isAdded())
        {
            // Hide the spinner
            spinner.setVisibility(View.GONE);

            // Handle the REST API response
            if (success)
            {
                // Check if any stored cards exist.
                if (CustomerAccount.getInstance().getCards().size() == 0)
                {
                    startCardPayment();
                    // The spinner is shown again, having been hidden just above, while the card
                    // request runs.
                    spinner.setVisibility(View.VISIBLE);
                }
                else
                {
                    showStoredCards();
                }
            }
            else
            {
                // Show the error message
                showError(getResources().getString(R.string.payment_could_not_retrieve_cards));
            }
        }
    }

    @Override
    public void onCleared(boolean success, ApiResult result)
    {

    }
}
