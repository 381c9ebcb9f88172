/*
 * Shows the current basket as a bottom sheet: a subtotal line, a scrolling list of cart products,
 * one fixed-height list per promotion group, a checkout button and an Android Pay buy button. All
 * basket data is read from the shared Basket singleton. If payment methods are not yet loaded, the
 * sheet shows a spinner and asks Basket to load them, passing itself as the finish callback.
 * onFinished then clears the spinner and, on success, runs the Android Pay setup. That setup scans
 * the payment methods for an Android Pay entry, asks the Wallet API whether the device is ready to
 * pay, and only then builds the wallet fragment. The Google API client it relies on is built in
 * onCreate, connected in onStart and disconnected in onStop.
 */
package com.jd.jdsports.ui.productdetail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.callback.FinishCallback;
import com.app.core.model.payment.Basket;
import com.app.sdk.error.ApiResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.identity.intents.model.CountrySpecification;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.ui.adapters.OrderAdapter;
import com.jd.jdsports.ui.checkout.BasketAdapter;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniBasketDialog extends BottomSheetDialogFragment implements FinishCallback, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Basket content, hidden while the spinner shows; setLoading keeps exactly one of these two
     * views visible.
     */
    private LinearLayout mainContent;
    private RelativeLayout spinner;

    /**
     * Host for the Android Pay buy button; it is hidden on every path where the button cannot be
     * shown.
     */
    private FrameLayout walletContainer;
    /**
     * Client carrying the Wallet API, needed by the isReadyToPay check.
     */
    private GoogleApiClient apiClient;
    /**
     * Public key read from the Android Pay payment method and passed into the masked wallet
     * request.
     */
    private String publicKey;
    /**
     * Country codes from the Android Pay entry, turned into the allowed country list when the
     * wallet fragment is built.
     */
    private List<String> restrictedCountries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built at most once per fragment instance.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder().build())
                    .build();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mini_basket_dialog, container);

        mainContent = (LinearLayout) rootView.findViewById(R.id.mini_basket_main);
        spinner = (RelativeLayout) rootView.findViewById(R.id.mini_basket_spinner);
        walletContainer = (FrameLayout) rootView.findViewById(R.id.mini_basket_dynamic_wallet_button_fragment);

        // A null payment method list means it has not been loaded. The load reports back through
        // onFinished, which hides the spinner again and sets up Android Pay.
        if (Basket.getInstance().getPaymentMethods() == null) {
            Basket.getInstance().loadPaymentMethods(this);
            setLoading(true);
        } else {
            setupAndroidPay();
        }

        CustomTextView subtotalText = (CustomTextView) rootView.findViewById(R.id.mini_basket_subtotal_text);
        // The label is the string resource, then ": ", then Basket's already formatted subtotal.
        subtotalText.setText(getResources().getString(R.string.order_summary_basket_total_label_text) + ": " + Basket.getInstance().getFormattedSubtotal());

        CustomButton checkoutButton = (CustomButton) rootView.findViewById(R.id.mini_basket_checkout_button);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed after the checkout activity starts, so it does not remain
                // when the user comes back.
                Intent checkoutIntent = new Intent(getContext(), CheckoutActivity.class);
                checkoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(checkoutIntent);
                dismiss();
            }
        });

        // Every cart product appears in this list; products that belong to promotion groups are
        // also drawn in the group lists below.
        OrderAdapter orderAdapter = new OrderAdapter(Basket.getInstance().getCartProducts());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.mini_basket_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(orderAdapter);

        // Add promo groups
        if (Basket.getInstance().getPromotionGroups().length() != 0) {

            int promoListHeight;

            for (int i = 0; i < Basket.getInstance().getPromotionGroups().length(); i++) {
                // Summed pixel height of this group's rows, used to give the list a fixed height.
                int combinedLength = 0;

                // These default to empty strings, so a group whose JSON fails part way is still
                // drawn. Any value read before the failing key is kept.
                String promoGroupName = "";
                String subtotalCurrency = "";
                String subtotalAmount = "";
                String previousPriceCurrency = "";
                String previousPriceAmount = "";

                // must be initialised to avoid null pointer
                JSONArray cartProducts = new JSONArray();

                try {

                    JSONObject promotionGroup = Basket.getInstance().getPromotionGroups().getJSONObject(i);

                    // Get promo group name
                    promoGroupName = promotionGroup.getString("name");

                    // Get subtotal
                    JSONObject subTotal = promotionGroup.getJSONObject("subtotal");
                    subtotalAmount = subTotal.getString("amount");
                    subtotalCurrency = subTotal.getString("currency");

                    // Get previous price
                    JSONObject previousPrice = promotionGroup.getJSONObject("previousPrice");
                    previousPriceAmount = previousPrice.getString("amount");
                    previousPriceCurrency = previousPrice.getString("currency");

                    // Get each product object within promo group
                    JSONArray promoGroupProducts = promotionGroup.optJSONArray("products");

                    // A missing "products" array makes optJSONArray return null, which the loop
                    // guard turns into an empty group.
                    for (int j = 0; promoGroupProducts != null && j < promoGroupProducts.length(); j++) {
                        cartProducts.put(promoGroupProducts.getJSONObject(j));
                    }

                } catch (JSONException e) {
                }

                // The ListView for the promo groups: the layout's list shows the first group, and
                // each further group gets its own list below it.
                ListView firstList = (ListView) rootView.findViewById(R.id.mini_basket_promo_groups_list_container);
                // The first group reuses the list from the layout. Group i > 0 gets a new ListView
                // appended as the last child of that list's parent, so groups appear in array
                // order.
                ListView promoList = firstList;
                if (i > 0) {
                    promoList = new ListView(getActivity());
                    ((ViewGroup) firstList.getParent()).addView(promoList);
                }

                // Give the list view a list adapter
                BasketAdapter basketAdapter = new BasketAdapter(getActivity(), R.layout.basket_list_item, cartProducts, true, i, false);
                promoList.setAdapter(basketAdapter);

                // Keep hold of the adapter to re-add later
                ListAdapter adapter = promoList.getAdapter();

                // set to null in order to add the header
                promoList.setAdapter(null);

                float scaleFactor = getResources().getDisplayMetrics().density;
                // Converts dp to pixels, and the +0.5f rounds to the nearest pixel. For example,
                // at density 1.5 the 5dp vertical padding gives 7.5 + 0.5 = 8px, and the 18dp
                // horizontal padding gives 27.5, which truncates to 27px.
                int headerHorizontalPadding = (int) (18 * scaleFactor + 0.5f);
                int verticalPadding = (int) (5 * scaleFactor + 0.5f);

                // Create a header
                TextView header = new TextView(getActivity());
                header.setPadding(headerHorizontalPadding, verticalPadding, headerHorizontalPadding, verticalPadding);
                header.setTextColor(getResources().getColor(R.color.white_text_colour));
                header.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));
                header.setText(promoGroupName);
                promoList.addHeaderView(header);

                // Create the footer
                RelativeLayout footer = new RelativeLayout(getActivity());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                footer.setLayoutParams(layoutParams);
                footer.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));

                // Create elements to add to the footer
                TextView totalPriceTextView = new TextView(getActivity());
                // A generated id is needed because the previous-price view positions itself
                // LEFT_OF this view.
                totalPriceTextView.setId(DeviceUtil.generateViewId());
                int rightPadding = (int) (65 * scaleFactor + 0.5f);
                totalPriceTextView.setPadding(headerHorizontalPadding / 2, verticalPadding, rightPadding, verticalPadding); // Want half the padding around the pricing text
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The subtotal sits against the right edge of the footer, and the previous price
                // lines up immediately to its left.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                totalPriceTextView.setLayoutParams(params);
                totalPriceTextView.setTextColor(getResources().getColor(R.color.sale_text_colour));
                totalPriceTextView.setText(DeviceUtil.formatPrice(getActivity(), subtotalAmount, subtotalCurrency, false));

                TextView previousPriceTextView = new TextView(getActivity());
                previousPriceTextView.setPadding(headerHorizontalPadding, verticalPadding, headerHorizontalPadding / 2, verticalPadding); // Want half the padding around the pricing text
                RelativeLayout.LayoutParams previousPriceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                previousPriceParams.addRule(RelativeLayout.LEFT_OF, totalPriceTextView.getId());
                previousPriceTextView.setLayoutParams(previousPriceParams);
                previousPriceTextView.setTextColor(getResources().getColor(R.color.white_text_colour));
                // ORing in the strike-through flag keeps any paint flags already set on the text.
                previousPriceTextView.setPaintFlags(previousPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                previousPriceTextView.setText(DeviceUtil.formatPrice(getActivity(), previousPriceAmount, previousPriceCurrency, false));

                // Add the elements to the footer
                footer.addView(totalPriceTextView);
                footer.addView(previousPriceTextView);

                // Reattaching the adapter makes it the list's content again, now that the header
                // is in place.
                promoList.setAdapter(adapter);

                // Add the footer after the adapter has been set
                promoList.addFooterView(footer);

                // use this to calculate the height of the list
                for (int j = 0; j < basketAdapter.getCount(); j++) {
                    View listItem = basketAdapter.getView(j, null, promoList);
                    listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    combinedLength += listItem.getMeasuredHeight();
                }

                // Add height of header and footer to combinedLength
                combinedLength += (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

                promoListHeight = combinedLength;

                // The list is sized to hold every row plus header and footer, so all of them are
                // laid out at once.
                promoList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, promoListHeight));
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects a client that is connected or still connecting.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Shows either the spinner or the basket content, never both.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            spinner.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads Android Pay settings from Basket's payment methods, which must already be loaded. Both
     * callers ensure that: onCreateView checks they are non-null, and onFinished only calls this
     * on a successful load.
     */
    private void setupAndroidPay() {
        JSONArray paymentMethods = Basket.getInstance().getPaymentMethods();

        boolean androidPayActive = false;
        // Reset on every call, so repeated setups do not pile up countries from earlier runs.
        restrictedCountries = new ArrayList<>();
        for (int index = 0; index < paymentMethods.length(); index++) {
            try {
                JSONObject paymentMethod = paymentMethods.getJSONObject(index);

                String paymentMethodName = paymentMethod.getString("name");
                // The match is exact and case-sensitive. A later matching entry overwrites the
                // active flag and the key, while its countries are appended to the same list.
                if (paymentMethodName.equals("ANDROID PAY")) {
                    androidPayActive = paymentMethod.getBoolean("active");

                    publicKey = paymentMethod.getString("publicKey");
                    if (publicKey == null) {
                        androidPayActive = false;
                    }

                    // If this key, or an earlier one in the same entry, is missing, the
                    // JSONException is logged and the loop moves on. Any values already read from
                    // that entry stay set.
                    JSONArray countries = paymentMethod.getJSONArray("restrictedPaymentCountries");

                    for (int countryIndex = 0; countryIndex < countries.length(); countryIndex++) {
                        String country = countries.getString(countryIndex);
                        restrictedCountries.add(country);
                    }
                }
            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }

        if (androidPayActive) {
            //Configure android pay
            Wallet.Payments.isReadyToPay(apiClient).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(@NonNull BooleanResult booleanResult) {
                    // The sheet may have been dismissed before the result came back. Touching its
                    // views, resources or child fragment manager would then fail, so the result is
                    // dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (booleanResult.getStatus().isSuccess()) {
                        if (booleanResult.getValue()) {
                            // Show Android Pay buy button.
                            initWalletFragment();
                        } else {
                            // Android Pay is unavailable.
                            walletContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // Error making isReadyToPay call
                        walletContainer.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            //Don't show Android pay
            walletContainer.setVisibility(View.GONE);
        }
    }

    private void initWalletFragment() {
        float scaleFactor = getResources().getDisplayMetrics().density;
        // Buy button height of 53dp in pixels; at density 3.0 that is 159.5, truncated to 159.
        int buyButtonHeight = (int) (53 * scaleFactor + 0.5f);

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(4)
                .setBuyButtonWidth(-1)
                .setBuyButtonHeight(buyButtonHeight);

        SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .a(1)
                        .setFragmentStyle(walletFragmentStyle)
                        .b(1)
                        .c(1)
                        .build());

        String merchantName = FasciaConfig.getInstance().getAndroidPayStoreName();
        // Built from the restricted country list gathered in setupAndroidPay.
        Collection<CountrySpecification> allowedCountries = WalletUtils.getAllowedCountries(getActivity(), restrictedCountries);

        String deliveryAmount = null;
        try {
            JSONObject deliveryObject = Basket.getInstance().getDeliveryOption();
            // The delivery price is required; a JSON failure is logged and leaves it null, which
            // hides the button below, as does a basket with no delivery option chosen yet.
            if (deliveryObject != null) {
                deliveryAmount = deliveryObject.getJSONObject("price").getString("amount");
            }
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }

        // All four values feed the masked wallet request. If any is missing, the button is hidden
        // and no fragment is added.
        if (deliveryAmount == null || merchantName == null || publicKey == null || allowedCountries == null) {
            walletContainer.setVisibility(View.GONE);
            return;
        }

        //Create an Android pay wallet request
        MaskedWalletRequest request = WalletUtils.createMaskedWalletRequest(Basket.getInstance().getCartProducts(),
                Basket.getInstance().getTotalAmount(),
                deliveryAmount,
                Basket.getInstance().getTotalCurrency(),
                publicKey,
                merchantName,
                allowedCountries);

        // The masked wallet result comes back tagged with request code 1001, so result handling
        // must match that number.
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(request)
                .setMaskedWalletRequestCode(1001)
                .setAccountName(null);

        walletFragment.initialize(startParamsBuilder.build());

        // The commit runs from an asynchronous callback that may come after the state is saved.
        // There, commit() would throw, while commitAllowingStateLoss() still goes ahead.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mini_basket_dynamic_wallet_button_fragment, walletFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onFinished(boolean success, ApiResult result) {
        if (isAdded()) {
            setLoading(false);

            if (success) {
                setupAndroidPay();
            }
        }
    }
}
