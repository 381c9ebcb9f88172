/*
 * Shows the shopping basket during checkout: the plain product list, one list per promotion group
 * with a name header and a struck-through previous-price footer, the totals, a promo code field
 * and a floating checkout button. If the shared Basket has no payment methods yet, the view shows
 * a spinner and loads them; once they exist, initViews builds everything. Basket calls pass this
 * fragment as their callback, show the spinner and hide the button, and the matching callback
 * hides the spinner, shows the button and refreshes or reports an error. When the payment method
 * named "ANDROID PAY" is active and the Wallet API reports ready to pay, the button opens a sheet
 * offering a wallet buy button or normal checkout; otherwise it goes straight to checkout, which
 * either signs in the stored customer or opens the login dialog.
 */
package com.jd.jdsports.ui.checkout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.callback.ActionCallback;
import com.d.a.callback.FinishCallback;
import com.d.a.callback.ItemCallback;
import com.app.sdk.error.ApiResult;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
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
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.login.LoginDialogFragment;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.util.WalletUtils;
import com.jd.jdsports.womens.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for basket, account and load requests; many of the interface methods are
 * left empty because no request made here reports through them. The Google API client failure
 * listener is also empty, so a failed connection changes nothing on screen.
 */
public class BasketFragment extends Fragment implements ActionCallback, ItemCallback, FinishCallback, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onCreate to the most recently created fragment and returned by getInstance;
     * startCheckout passes it as the sign-in callback.
     */
    private static BasketFragment instance;

    protected View rootView;
    /**
     * Registered in onCreateView and removed and nulled in onDestroyView, so the old view's layout
     * passes stop reaching this fragment once its view is gone.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    /**
     * True while the keyboard is judged open, so the button is re-shown only once, on the change
     * from open to closed, and not on every layout pass.
     */
    private boolean keyboardVisible;

    protected LinearLayout mainView;
    protected LinearLayout noItemsView;

    /**
     * Built once in onCreate with the Wallet API, connected in onStart and disconnected in onStop;
     * initViews queries it with isReadyToPay.
     */
    private GoogleApiClient apiClient;
    private FrameLayout spinner;

    protected ListView productsList;

    private BasketAdapter productsAdapter;

    protected LinearLayout promoGroupsContainer;
    /**
     * Summed row heights of all promotion group lists plus a fixed allowance per group;
     * populateGroups computes it and resizeLists applies it, so populateGroups must run first.
     */
    private int groupsHeight;

    private boolean shouldRefresh = true;
    protected CustomEditText promoCodeInput;
    protected CustomButton promoCodeButton;

    protected CustomTextView basketTotalLabel;
    protected CustomTextView basketTotalValue;
    protected CustomTextView deliveryMethodLabel;
    protected CustomTextView deliveryMethodValue;
    protected CustomTextView discountLabel;
    protected CustomTextView discountValue;
    protected CustomTextView totalLabel;
    protected CustomTextView totalValue;

    private FloatingActionButton checkoutFab;

    /**
     * Button position saved just before the reveal animation moves it, so an overlay tap can put
     * it back.
     */
    private float fabX;
    private float fabY;

    private SupportWalletFragment walletFragment;
    /**
     * Filled by initViews from the Basket; the "ANDROID PAY" entry supplies publicKey and
     * restrictedCountries, which setupWalletButton reads.
     */
    private JSONArray paymentMethods;
    private String publicKey;
    private List<String> restrictedCountries;

    /**
     * Returns null until some instance has run onCreate.
     */
    public static BasketFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_basket, container, false);

        checkoutFab = (FloatingActionButton)rootView.findViewById(R.id.basket_fab);

        // Detects the soft keyboard by how much shorter the fragment view is than the window root,
        // hiding the checkout button while it is open.
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can still arrive while the fragment is detached, when getResources
                // would fail.
                if (isAdded()) {
                    //Handle keyboard display
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                    // With a 1920 px high display the threshold is 640 px; a root of 1920 px and a
                    // fragment view of 1100 px gives a gap of 820 px, so the keyboard counts as
                    // open.
                    if (heightDiff > getResources().getDisplayMetrics().heightPixels / 3) {
                        keyboardVisible = true;
                        checkoutFab.setVisibility(View.GONE);

                    } else if (keyboardVisible) {
                        keyboardVisible = false;
                        // The button reappears 400 ms after the keyboard is judged closed, on the
                        // main thread's handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkoutFab.setVisibility(View.VISIBLE);
                            }
                        }, 400);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        LinearLayout summaryContainer = (LinearLayout) rootView.findViewById(R.id.basket_detail_summary_container);
        mainView = (LinearLayout) rootView.findViewById(R.id.basket_main_view);
        noItemsView = (LinearLayout) rootView.findViewById(R.id.basket_no_items_text);
        spinner = (FrameLayout) rootView.findViewById(R.id.basket_spinner);

        //Show either the 'no items' text box or the payment and product list depending on the number of items in the basket
        if (Basket.getInstance().getItemCount() == 0) {
            mainView.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            checkoutFab.setVisibility(View.GONE);

        } else if (Basket.getInstance().getPaymentMethods() == null) {

            // The cast picks the FinishCallback role of this object; onFinished hides the spinner
            // and calls initViews on success.
            Basket.getInstance().loadPaymentMethods((FinishCallback) this);
            spinner.setVisibility(View.VISIBLE);
            checkoutFab.setVisibility(View.GONE);

        } else {
            initViews(rootView);
        }

        ((CheckoutActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.basket_detail_heading_my_basket_text));

        AnalyticsTracker.getInstance().trackScreen("Checkout: Basket");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // removeGlobalOnLayoutListener is the older name of the removal call and exists on every
        // API level the app may run on.
        if (rootView != null && keyboardLayoutListener != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwritten by each new fragment, so getInstance always returns the latest one created.
        instance = this;
        setHasOptionsMenu(true);

        // The client survives onStop and is reconnected by the next onStart rather than rebuilt.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity()).addApi(Wallet.API, new Wallet.WalletOptions.Builder().build()).build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Needs API 21 for circular reveal and path animation; setupCheckoutTypeSheet only calls it on
     * Lollipop and later.
     */
    @TargetApi(21)
    private void revealCheckoutSheet(final FrameLayout background, final LinearLayout sheet) {
        background.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);

        // Reveal centre is in the sheet's own coordinates, unlike endX and endY below, which are
        // in the parent's coordinates that the button moves in.
        int cx = (sheet.getWidth()) / 2;
        int cy = (sheet.getHeight()) / 2;

        // The radius from the centre to a corner covers the whole sheet; for a 1080 by 600 px
        // sheet, cx 540 and cy 300 give about 617.7 px.
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator anim = ViewAnimationUtils.createCircularReveal(sheet, cx, cy, 0f, finalRadius);

        // Saved before the animation changes them so the overlay tap handler can restore the
        // button.
        fabX = checkoutFab.getX();
        fabY = checkoutFab.getY();

        int endX = (int) (sheet.getX()  + sheet.getWidth() / 2);
        int endY = (int) (sheet.getY() + sheet.getHeight() / 2);

        Path path = new Path();
        path.moveTo(fabX, fabY);
        // The curve starts at the button's position and ends at the sheet's centre, with its
        // second control point midway between them.
        path.cubicTo(fabX, fabY, (endX+fabX)/2, (endY+fabY)/2, endX, endY);

        // Moves the button's X and Y together along the path over 70 ms while the alpha animator
        // fades it to fully transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(checkoutFab, View.X, View.Y, path);
        animator.setDuration(70);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(checkoutFab, "alpha", 0.0f);
        alphaAnim.setDuration(70);

        AnimatorSet animSet = new AnimatorSet();
        // All three animators start together, so the button fades into the sheet as it opens.
        animSet.play(alphaAnim).with(animator).with(anim);
        animSet.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up on each resume; the manager shows the item keyed "uspbanner-checkout" inside
        // the button's coordinator layout.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)rootView.findViewById(R.id.basket_fab_container);
        SnackbarManager.getInstance().showItem(getActivity(), "uspbanner-checkout", coordinatorLayout, true, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnects only a client that is connected or still connecting.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list exists only after initViews, so a basket still loading or empty saves no
        // position.
        if (productsList != null) {
            savedInstanceState.putInt("ListPosition", productsList.getFirstVisiblePosition());
        }
    }

    /**
     * Needs the Basket's payment methods to be loaded, because paymentMethods.length() is read
     * without a null check; onCreateView and onFinished only call it in that case.
     */
    private void initViews(View view) {
        //Check if a tablet device
        if (!DeviceUtil.isTablet(getActivity())) {
            noItemsView.setVisibility(View.GONE);
        } else {
            noItemsView.setVisibility(View.GONE);
        }

        //Products list
        productsList = (ListView)view.findViewById(R.id.basket_products_list);
        // A zero colour hint stops the list drawing a solid background while scrolling, so the
        // layout's own background shows through.
        productsList.setCacheColorHint(0);

        //Promo codes
        promoGroupsContainer = (LinearLayout)view.findViewById(R.id.basket_promo_groups_list_container);
        promoCodeInput = (CustomEditText)view.findViewById(R.id.basket_detail_promo_code);
        promoCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the default handling still runs for them.
                boolean handled = false;
                //Catch Done key and run the same as the promo code button click handler
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyPromoCode();
                    handled = true;
                }

                return handled;
            }
        });

        promoCodeButton = (CustomButton)view.findViewById(R.id.basket_detail_promo_code_button);
        promoCodeButton.setOnClickListener(promoClickListener);

        //Totals
        basketTotalLabel = (CustomTextView)view.findViewById(R.id.basket_detail_basket_total_label);
        basketTotalValue = (CustomTextView)view.findViewById(R.id.basket_detail_basket_total_value);

        deliveryMethodLabel = (CustomTextView)view.findViewById(R.id.basket_detail_delivery_method_label);
        deliveryMethodValue = (CustomTextView)view.findViewById(R.id.basket_detail_delivery_method_value);

        discountLabel = (CustomTextView)view.findViewById(R.id.basket_detail_discount_label);
        discountValue = (CustomTextView)view.findViewById(R.id.basket_detail_discount_value);

        totalLabel = (CustomTextView)view.findViewById(R.id.basket_detail_total_label);
        totalValue = (CustomTextView)view.findViewById(R.id.basket_detail_total_value);

        paymentMethods = Basket.getInstance().getPaymentMethods();

        // Rebuilt on each call, so running initViews again after onFinished does not duplicate
        // country codes.
        restrictedCountries = new ArrayList<>();

        boolean androidPayEnabled = false;

        // A JSONException in one entry is logged and the loop moves on to the next entry.
        for (int i = 0; i < paymentMethods.length(); i++) {

            try {
                JSONObject paymentMethod = paymentMethods.getJSONObject(i);

                String name = paymentMethod.getString("name");

                // Exact, case-sensitive match; if several entries match, the last one read sets
                // the flag, key and countries.
                if (name.equals("ANDROID PAY")) {
                    androidPayEnabled = paymentMethod.getBoolean("active");

                    //Set public key
                    publicKey = paymentMethod.getString("publicKey");

                    if (publicKey == null) {
                        androidPayEnabled = false;
                    }

                    //Also store restricted country codes
                    JSONArray restrictedData = paymentMethod.getJSONArray("restrictedPaymentCountries");

                    for (int r = 0; r < restrictedData.length(); r++) {
                        String cc = restrictedData.getString(r);
                        restrictedCountries.add(cc);
                    }

                }

            } catch (JSONException e) {
                DeviceUtil.logException(e);
            }
        }

        // The result arrives asynchronously, so the checkout button gets its click listener only
        // when isReadyToPay answers.
        if (androidPayEnabled) {
            //Only offer the checkout type sheet when the wallet check succeeds
            Wallet.Payments.isReadyToPay(apiClient).setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(@NonNull BooleanResult booleanResult) {
                    // The answer can come after the fragment has left its activity, when touching
                    // views or resources would fail.
                    if (!isAdded()) {
                        return;
                    }

                    // A failed query and a "not ready" answer both fall back to plain checkout.
                    if (booleanResult.getStatus().isSuccess()) {
                        if (booleanResult.getValue()) {
                            setupCheckoutTypeSheet();
                        } else {
                            //Just run normal checkout
                            checkoutFab.setOnClickListener(checkoutClickListener);
                        }
                    } else {
                        //Just run normal checkout
                        checkoutFab.setOnClickListener(checkoutClickListener);
                    }
                }
            });

        } else {
            //Just run normal checkout if Android Pay is disabled for the user
            checkoutFab.setOnClickListener(checkoutClickListener);
        }

        // populateGroups must run before resizeLists, because it creates productsAdapter and sets
        // groupsHeight; updateTotals only writes text.
        populateGroups();
        updateTotals();
        resizeLists();
    }

    /**
     * Makes the checkout button open a sheet offering wallet or normal checkout, then sets up the
     * wallet button and the sheet's own order button.
     */
    private void setupCheckoutTypeSheet() {

        checkoutFab.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                final FrameLayout overlay = (FrameLayout)rootView.findViewById(R.id.checkout_type_overlay);
                final LinearLayout sheet = (LinearLayout)rootView.findViewById(R.id.checkout_type_sheet);

                // Tapping the overlay closes the sheet: on Lollipop and later it undoes the reveal
                // by restoring the button's alpha and the position saved in revealCheckoutSheet;
                // earlier releases hide overlay and sheet and show the button again.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        overlay.setVisibility(View.GONE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            checkoutFab.setAlpha(1f);
                            checkoutFab.setX(fabX);
                            checkoutFab.setY(fabY);
                        } else {
                            overlay.setVisibility(View.INVISIBLE);
                            sheet.setVisibility(View.INVISIBLE);
                            checkoutFab.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Before API 21 there is no circular reveal, so the sheet simply appears and the
                // button is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    revealCheckoutSheet(overlay, sheet);
                } else {
                    overlay.setVisibility(View.VISIBLE);
                    sheet.setVisibility(View.VISIBLE);
                    checkoutFab.setVisibility(View.GONE);
                }
            }
        });

        // The wallet button is only set up when the basket holds items.
        if (Basket.getInstance().getItemCount() > 0) {
            setupWalletButton();
        }

        CustomButton orderButton = (CustomButton)rootView.findViewById(R.id.secure_checkout_button);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckout();
            }
        });
    }

    /**
     * Rebuilds the plain product list and every promotion group list from the Basket, summing the
     * heights resizeLists needs.
     */
    private void populateGroups() {
        // Clears the group lists from any earlier call so refreshBasket does not stack duplicates.
        promoGroupsContainer.removeAllViews();

        groupsHeight = 0;

        //Add normal products with no promo codes
        productsAdapter = new BasketAdapter(getActivity(), R.layout.basket_list_item, Basket.getInstance().getCartProducts(), false, -1, false);
        productsList.setAdapter(productsAdapter);

        if (Basket.getInstance().getPromotionGroups().length() != 0) {

            for (int g = 0; g < Basket.getInstance().getPromotionGroups().length(); g++) {

                JSONArray promoProducts = new JSONArray();

                // Empty defaults keep a partly broken group visible: a group missing
                // "previousPrice" keeps its name and subtotal, but its products are never copied,
                // so it shows a header and footer with no rows.
                String groupName = "";
                String subtotalAmount = "";
                String subtotalCurrency = "";
                String previousAmount = "";
                String previousCurrency = "";

                try {
                    JSONObject groupData = Basket.getInstance().getPromotionGroups().getJSONObject(g);
                    groupName = groupData.getString("name");

                    JSONObject subtotal = groupData.getJSONObject("subtotal");
                    subtotalAmount = subtotal.getString("amount");
                    subtotalCurrency = subtotal.getString("currency");

                    JSONObject previousPrice = groupData.getJSONObject("previousPrice");
                    previousAmount = previousPrice.getString("amount");
                    previousCurrency = previousPrice.getString("currency");

                    // This local array shadows the productsList field inside the try block.
                    JSONArray productsList = groupData.getJSONArray("products");

                    for (int p = 0; p < productsList.length(); p++) {
                        promoProducts.put(productsList.getJSONObject(p));
                    }


                } catch (JSONException e) {
                }

                //Now create the list view
                ListView promoList = new ListView(getActivity());

                BasketAdapter promoAdapter = new BasketAdapter(getActivity(), R.layout.basket_list_item, promoProducts, true, g, false);
                promoList.setAdapter(promoAdapter);

                //Detach the adapter so the header and footer can be added
                ListAdapter listAdapter = promoList.getAdapter();
                promoList.setAdapter(null);

                //Add the header with the promo group name
                final int sidePadding = (int)(18 * getResources().getDisplayMetrics().density + 0.5f);
                final int verticalPadding = (int)(5 * getResources().getDisplayMetrics().density + 0.5f);

                TextView promoHeaderLabel = new TextView(getActivity());
                promoHeaderLabel.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
                promoHeaderLabel.setTextColor(getResources().getColor(R.color.white_text_colour));
                promoHeaderLabel.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));
                promoHeaderLabel.setText(groupName);
                promoList.addHeaderView(promoHeaderLabel);

                //Add the footer with the 'Group Total'
                RelativeLayout footerLayout = new RelativeLayout(getActivity());
                footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));

                TextView footerSubtotalLabel = new TextView(getActivity());
                // A RelativeLayout rule refers to a sibling by id, so the subtotal label needs one
                // before the previous-price label can sit to its left.
                footerSubtotalLabel.setId(DeviceUtil.generateViewId());
                footerSubtotalLabel.setPadding(sidePadding / 2, verticalPadding, (int)(65 * getResources().getDisplayMetrics().density + 0.5f), verticalPadding);
                RelativeLayout.LayoutParams subtotalLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The subtotal is pinned to the right edge and the previous price placed to its
                // left, so both line up at the right of the footer.
                subtotalLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                footerSubtotalLabel.setLayoutParams(subtotalLabelParams);
                footerSubtotalLabel.setTextColor(getResources().getColor(R.color.sale_text_colour));
                footerSubtotalLabel.setText(DeviceUtil.formatPrice(getActivity(), subtotalAmount, subtotalCurrency, false));

                footerLayout.addView(footerSubtotalLabel);

                TextView footerPreviousLabel = new TextView(getActivity());
                footerPreviousLabel.setPadding(sidePadding, verticalPadding, sidePadding / 2, verticalPadding);
                RelativeLayout.LayoutParams previousLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                previousLabelParams.addRule(RelativeLayout.LEFT_OF, footerSubtotalLabel.getId());
                footerPreviousLabel.setLayoutParams(previousLabelParams);
                footerPreviousLabel.setTextColor(getResources().getColor(R.color.white_text_colour));
                // ORs the strike-through flag into the existing paint flags so the others are
                // kept.
                footerPreviousLabel.setPaintFlags(footerPreviousLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                footerPreviousLabel.setText(DeviceUtil.formatPrice(getActivity(), previousAmount, previousCurrency, false));

                footerLayout.addView(footerPreviousLabel);

                // The adapter is reattached after the header is in place; the footer follows.
                promoList.setAdapter(listAdapter);
                promoList.addFooterView(footerLayout);

                promoGroupsContainer.addView(promoList);

                //Measure the group's items
                for (int i = 0; i < promoAdapter.getCount(); i++) {
                    View item = promoAdapter.getView(i, null, promoList);
                    item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    groupsHeight += item.getMeasuredHeight();
                }

                //Allow for the promo header and subtotal footer
                groupsHeight += (int)(60 * getResources().getDisplayMetrics().density + 0.5f);
            }
        }

        promoGroupsContainer.invalidate();
    }

    /**
     * Gives each list a fixed height equal to the sum of its rows, so each shows all rows at once
     * instead of scrolling on its own.
     */
    private void resizeLists() {
        int listViewHeight = 0;

        for (int i = 0; i < productsAdapter.getCount(); i++) {
            View item = productsAdapter.getView(i, null, productsList);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listViewHeight += item.getMeasuredHeight();
        }

        // The new params are LinearLayout params, so the list's parent must be a LinearLayout.
        productsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight));

        // The promo container gets the groupsHeight left by the latest populateGroups call.
        if (Basket.getInstance().getPromotionGroups().length() != 0) {
            promoGroupsContainer.setVisibility(View.VISIBLE);
            promoGroupsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, groupsHeight));
        } else {
            // With no promotion groups the promo container is hidden and keeps its previous height.
            promoGroupsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Writes subtotal, delivery, savings and balance from the Basket; any exception stops at that
     * point and leaves later fields unchanged.
     */
    private void updateTotals() {
        //Set totals
        try {
            basketTotalValue.setText(Basket.getInstance().getFormattedSubtotal());

            JSONObject deliveryInfo = Basket.getInstance().getDeliveryOption();

            // With no delivery option the delivery name and price keep whatever text they had.
            if (deliveryInfo != null) {
                String deliveryName = deliveryInfo.getString("name");
                deliveryMethodLabel.setText(deliveryName);

                JSONObject deliveryPrice = deliveryInfo.getJSONObject("price");
                deliveryMethodValue.setText(DeviceUtil.formatPrice(getActivity(), deliveryPrice.getString("amount"), deliveryPrice.getString("currency"), true));
            }

            discountValue.setText(Basket.getInstance().getFormattedTotalSavings());

            totalValue.setText(Basket.getInstance().getFormattedBalance());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the item's current quantity plus one to the Basket with this fragment as callback;
     * onLiked ends the timing started here and refreshes or reports the result.
     */
    public void increaseQuantity(int groupPosition, boolean promo, int childPosition) {
        try {
            JSONObject item = Basket.getInstance().getProductJson(groupPosition, promo, childPosition);
            int qty = item.getInt("quantity");
            qty++;
            Basket.getInstance().setProductQuantity(groupPosition, promo, childPosition, qty, this);
            spinner.setVisibility(View.VISIBLE);
            checkoutFab.setVisibility(View.GONE);

            //Start timer
            TimingTracker.getInstance().startTiming("Basket", "update_product_qty", System.currentTimeMillis());

            // Analytics receives the new quantity, not the change; a quantity of 2 raised gives
            // "3".
            trackProductQuantity(item, qty);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of increaseQuantity, sending the current quantity minus one; from 1 that sends 0.
     */
    public void decreaseQuantity(int groupPosition, boolean promo, int childPosition) {
        try {
            JSONObject item = Basket.getInstance().getProductJson(groupPosition, promo, childPosition);
            int qty = item.getInt("quantity");
            qty--;
            Basket.getInstance().setProductQuantity(groupPosition, promo, childPosition, qty, this);
            spinner.setVisibility(View.VISIBLE);
            checkoutFab.setVisibility(View.GONE);

            //Start timer
            TimingTracker.getInstance().startTiming("Basket", "update_product_qty", System.currentTimeMillis());

            trackProductQuantity(item, qty);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the item's SKU, name, brand, new quantity and unit price to analytics; a missing key
     * skips tracking without affecting the quantity change.
     */
    private void trackProductQuantity(JSONObject item, int qty) {
        try {
            String sku = item.getString("SKU");
            String name = item.getString("name");
            String brand = item.getString("brandName");

            JSONObject unitPrice = item.getJSONObject("unitPrice");
            String unitAmount = unitPrice.getString("amount");
            String currency = unitPrice.getString("currency");

            AnalyticsTracker.getInstance().trackBasketChange(sku, name, brand, Integer.toString(qty), unitAmount, null, currency, false, true, getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built when the fragment is constructed, so it already exists when initViews attaches it to
     * the button.
     */
    View.OnClickListener promoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            applyPromoCode();
        }
    };

    /**
     * Shared by the apply button and the keyboard Done key: hides the keyboard, then sends the
     * code or asks for one.
     */
    public void applyPromoCode() {
        InputMethodManager imm = (InputMethodManager)BasketFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(promoCodeInput.getWindowToken(),0);

        // The length check is on the raw text and spaces are removed afterwards; "SAVE 10" is sent
        // as "SAVE10".
        if (promoCodeInput.getText().toString().length() > 0) {
            String code = promoCodeInput.getText().toString().replace(" ", "");

            //Start timer
            TimingTracker.getInstance().startTiming("Basket", "apply_discount", System.currentTimeMillis());

            Basket.getInstance().applyDiscountCode(code, this);
            spinner.setVisibility(View.VISIBLE);
            checkoutFab.setVisibility(View.GONE);

        } else {
            showMessage(getResources().getString(R.string.basket_detail_promo_code_not_entered_message), true);
        }
    }

    View.OnClickListener checkoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startCheckout();
        }
    };

    /**
     * Normal (non-express) checkout: a logged-in customer is signed in again and the spinner stays
     * up until a callback answers; otherwise the login dialog replaces this fragment.
     */
    private void startCheckout() {

        //Set that the basket is not an 'express checkout'
        Basket.getInstance().setExpressCheckout(false);

        if (CustomerApplication.getInstance().isLoggedIn()) {

            // Passes the static instance rather than this; they are the same object while this is
            // the newest fragment created.
            CustomerAccount.getInstance().sendSignInEmail(CustomerApplication.getInstance().getCustomerUrl(), instance);
            spinner.setVisibility(View.VISIBLE);

            //Analytics: tracking returning customer checkout status
            AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.RETURNING);

        } else {
            LoginDialogFragment dialogFragment = new LoginDialogFragment();

            Bundle args = new Bundle();
            args.putBoolean("hideNewAccount", false);
            dialogFragment.setArguments(args);

            dialogFragment.setFromCheckout(true);

            // Added to the back stack so Back returns to the basket.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.checkout_content_frame, dialogFragment)
                    .addToBackStack(null)
                    .commit();

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    private void setupWalletButton() {

        // 53 dp in pixels, rounded to nearest; at density 2.0 that is 106.5 truncated to 106 px.
        int height = (int)(53 * getResources().getDisplayMetrics().density + 0.5f);

        WalletFragmentStyle style = new WalletFragmentStyle()
        .setBuyButtonText(5)
        .setBuyButtonAppearance(4)
        .setBuyButtonWidth(-1)
        .setBuyButtonHeight(height);

        walletFragment = SupportWalletFragment.newInstance(WalletFragmentOptions.newBuilder()
        .a(1)
        .setFragmentStyle(style)
        .b(1)
        .c(1)
        .build());

        String storeName = FasciaConfig.getInstance().getAndroidPayStoreName();

        // The allowed countries are computed from restrictedCountries, which initViews filled from
        // the "ANDROID PAY" entry.
        Collection<CountrySpecification> countries = WalletUtils.getAllowedCountries(getActivity(), restrictedCountries);

        String deliveryAmount = null;

        // The delivery amount stays null when there is no delivery option or its price cannot be
        // read.
        try {
            JSONObject deliveryOption = Basket.getInstance().getDeliveryOption();
            if (deliveryOption != null) {
                deliveryAmount = deliveryOption.getJSONObject("price").getString("amount");
            }
        } catch (JSONException e) {
            DeviceUtil.logException(e);
        }

        //Only show the wallet button if a delivery price, store name, public key and allowed countries are all available
        boolean walletAvailable = false;

        // Any one of the four missing leaves walletAvailable false and the button falls back to
        // plain checkout.
        if (deliveryAmount != null && storeName != null && publicKey != null && countries != null) {
            walletAvailable = true;
        }

        if (walletAvailable) {
            MaskedWalletRequest maskedWalletRequest = WalletUtils.createMaskedWalletRequest(Basket.getInstance().getCartProducts(), Basket.getInstance().getTotalAmount(), deliveryAmount, Basket.getInstance().getTotalCurrency(), publicKey, storeName, countries);

            // Request code 1001 tags the masked wallet result when it is delivered back to the
            // host.
            WalletFragmentInitParams.Builder params = WalletFragmentInitParams.newBuilder()
            .setMaskedWalletRequest(maskedWalletRequest)
            .setMaskedWalletRequestCode(1001)
            .setAccountName(null);

            walletFragment.initialize(params.build());

            // Uses commitAllowingStateLoss because this runs from the asynchronous isReadyToPay
            // result, possibly after the state was saved, when a plain commit would throw.
            getChildFragmentManager().beginTransaction()
            .replace(R.id.dynamic_wallet_button_fragment, walletFragment)
            .commitAllowingStateLoss();

        } else {
            // Runs after setupCheckoutTypeSheet set the sheet-opening listener, so this replaces
            // it and the sheet is never opened.
            checkoutFab.setOnClickListener(checkoutClickListener);
        }
    }

    /**
     * Shows a snackbar that stays until its dismiss action is tapped; error only chooses the
     * background colour, as the action text is white either way.
     */
    private void showMessage(String message, boolean error) {
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout)rootView.findViewById(R.id.basket_fab_container);

        final Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
        // Kept in a field so the latest snackbar stays referenced until it is shown.
        lastSnackbar = snackbar;
        snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();

                // setTranslationY needs API 11; resetting it puts the button back where the
                // snackbar had pushed it.
                if (Build.VERSION.SDK_INT >= 11) {
                    checkoutFab.setTranslationY(0);
                }
            }
        });

        snackbar.show();

        // Colours are set after show(), which still works because they change the same snackbar
        // view.
        if (error) {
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
    public void onItem(boolean available, ApiResult result, JSONObject response) {
        //Not required
    }

    @Override
    public void onLoaded(boolean updated, ApiResult result, JSONObject response) {
        //Not required
    }

    /**
     * On success the basket is redrawn from its current data; on failure the spinner is hidden and
     * an error shown.
     */
    @Override
    public void onSaved(boolean created, ApiResult result, JSONObject response) {
        if (isAdded()) {
            if (created) {
                //Refresh the basket
                refreshBasket();
            } else {
                spinner.setVisibility(View.GONE);
                checkoutFab.setVisibility(View.VISIBLE);
                showMessage(getResources().getString(R.string.basket_error_description_text), false);
            }
        }
    }

    /**
     * Result of applyDiscountCode and of promo-related fetches forwarded by onFetched.
     */
    @Override
    public void onShared(boolean received, ApiResult result, JSONObject response) {
        //Stop timing
        TimingTracker.getInstance().endTiming("Basket", "apply_discount", System.currentTimeMillis());

        if (isAdded()) {
            spinner.setVisibility(View.GONE);
            checkoutFab.setVisibility(View.VISIBLE);
            if (!received) {
                showMessage(getResources().getString(R.string.dialog_promo_code_not_applied_message), false);
            } else {
                updateTotals();
                // The page label reads the entered code, so it must run before the field is
                // cleared below.
                AnalyticsTracker.getInstance().setPageLabel(promoCodeInput.getText().toString());
            }
            // The field is cleared whether or not the code was accepted.
            promoCodeInput.setText("");
        }
    }

    @Override
    public void onSubscribed(boolean removed, ApiResult result, JSONObject response) {
        //Not required
    }

    @Override
    public void onPublished(boolean generated, ApiResult result, JSONObject response) {
        //Not required
    }

    @Override
    public void onAdded(boolean available, ApiResult result) {
        //Not required
    }

    @Override
    public void onStatus(boolean exists, ApiResult result) {
        //Not required
    }

    @Override
    public void onRemoved(boolean removed, ApiResult result) {
        //Not required
    }

    @Override
    public void onCleared(boolean cleared, ApiResult result) {
        //Not required
    }

    /**
     * Result of a quantity change; success redraws the basket, a 409 conflict shows the
     * out-of-stock message and redraws, and any other failure shows the server's message.
     */
    @Override
    public void onLiked(boolean successful, ApiResult result, JSONObject response) {

        //Stop timing for updating quantity
        TimingTracker.getInstance().endTiming("Basket", "update_product_qty", System.currentTimeMillis());

        if (isAdded()) {
            spinner.setVisibility(View.GONE);

            if (successful) {
                refreshBasket();

            } else {
                // Only reached on failure, where result must be non-null.
                switch (result.getCode()) {
                    case HttpURLConnection.HTTP_CONFLICT:
                        showMessage(getResources().getString(R.string.dialog_out_of_stock_message), false);
                        //Refresh basket and display error message
                        refreshBasket();
                        break;
                    default:
                        showMessage(result.getMessage(), false);
                        break;
                }
            }
        }
    }

    /**
     * On success the order is confirmed again with the express flag passed as true and the basket
     * marked as express checkout, and the spinner is shown again while that runs.
     */
    @Override
    public void onUpdatedItem(boolean updated, ApiResult result, JSONObject response) {
        if (isAdded()) {
            spinner.setVisibility(View.GONE);
            if (updated) {
                //Refresh the basket and continue to checkout
                Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, true, null);
                Basket.getInstance().setExpressCheckout(true);
                spinner.setVisibility(View.VISIBLE);
            } else {
                showMessage(result.getMessage(), false);
            }
        }
    }

    /**
     * Like onUpdatedItem, but it neither sets the express flag nor shows the spinner again.
     */
    @Override
    public void onDeletedItem(boolean deleted, ApiResult result, JSONObject response) {
        if (isAdded()) {
            spinner.setVisibility(View.GONE);
            if (deleted) {
                //Refresh the basket and continue to checkout
                Basket.getInstance().confirmOrder(CustomerAccount.getInstance(), this, true, null);
            } else {
                showMessage(result.getMessage(), false);
            }
        }
    }

    /**
     * On success the spinner stays up while the order details page replaces this fragment; on
     * failure it is hidden and the server's message shown.
     */
    @Override
    public void onReported(boolean reported, ApiResult result, JSONObject response) {
        if (isAdded()) {
            if (reported) {
                //Continue to the order details page
                getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.checkout_content_frame, new OrderDetailsFragment())
                .addToBackStack(null)
                .commit();
            } else {
                spinner.setVisibility(View.GONE);
                showMessage(result.getMessage(), false);
            }
        }
    }

    /**
     * Success stores the signed-in customer and starts a non-express order confirmation; failure
     * opens the login dialog, restores the button and shows a login-failed message.
     */
    @Override
    public void onSavedItem(boolean loggedIn, ApiResult result, JSONObject response) {
        if (isAdded()) {
            if (loggedIn) {
                //Store the signed in customer
                CustomerApplication.getInstance().setCustomer(CustomerAccount.getInstance());

                //Start process of confirming order
                Basket.getInstance().confirmOrder(CustomerApplication.getInstance().getCustomer(), this, false, null);

                //Analytics: tracking returning customer sign in
                if (CustomerAccount.getInstance().getId() != null) {
                    AnalyticsTracker.getInstance().trackUserSignIn(CustomerAccount.getInstance().getId());
                }

            } else {
                LoginDialogFragment dialogFragment = new LoginDialogFragment();

                Bundle args = new Bundle();
                args.putBoolean("hideNewAccount", false);
                dialogFragment.setArguments(args);

                dialogFragment.setFromCheckout(true);

                getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.checkout_content_frame, dialogFragment)
                .addToBackStack(null)
                .commit();

                spinner.setVisibility(View.GONE);
                checkoutFab.setVisibility(View.VISIBLE);

                //Show login failed message
                showMessage(getResources().getString(R.string.dialog_customer_login_login_failed_message), false);
            }
        }
    }

    @Override
    public void onSent(boolean sent, ApiResult result, JSONObject response) {
        //Not required
    }

    /**
     * Forwards only results whose message mentions "promo" in any case, such as "Promo code
     * expired", to onShared, with updated standing in for received.
     */
    @Override
    public void onFetched(boolean updated, ApiResult result, JSONObject response) {
        if (result.getMessage() != null && result.getMessage().toLowerCase().contains("promo")) {
            onShared(updated, result, response);
        }
    }

    @Override
    public void onArrayResult(boolean successful, ApiResult result, JSONArray results) {
        //Not required
    }

    @Override
    public void onFollowed(boolean followed, ApiResult result, JSONObject response) {
        //Not required
    }

    @Override
    public void onDeleted(boolean deleted, ApiResult result, JSONObject response) {
        //Not required
    }

    @Override
    public void onUpdated(boolean updated, ApiResult result, JSONObject response) {
        //Not required
    }

    /**
     * Result of loadPaymentMethods from onCreateView; success builds the basket views now that the
     * payment methods exist.
     */
    @Override
    public void onFinished(boolean loaded, ApiResult result) {
        if (isAdded()) {
            spinner.setVisibility(View.GONE);
            checkoutFab.setVisibility(View.VISIBLE);
            if (loaded) {
                initViews(rootView);
            } else {
                showMessage(getResources().getString(R.string.basket_error_description_text), false);
            }
        }
    }

    @Override
    public void onError(boolean found, ApiResult result) {
        //Not required
    }

    /**
     * Redraws after a change: an empty basket is cleared and the no-items text shown, otherwise
     * lists are rebuilt, resized and totals rewritten, in that order because resizeLists reads
     * what populateGroups sets.
     */
    private void refreshBasket() {
        if (Basket.getInstance().getItemCount() == 0) {
            Basket.getInstance().clear();
            mainView.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
            checkoutFab.setVisibility(View.GONE);
        } else {
            populateGroups();
            resizeLists();
            updateTotals();
            checkoutFab.setVisibility(View.VISIBLE);
        }
        // The basket icon is updated with getCount in both branches, including after the basket is
        // cleared.
        MenuManager.getInstance().updateBasketIcon(getActivity(), Basket.getInstance().getCount());
    }
}
