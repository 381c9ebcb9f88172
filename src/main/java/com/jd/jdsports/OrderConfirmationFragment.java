/*
 * Shows the confirmation screen for a paid order. It reads the order number from the fragment
 * arguments and displays the basket's products, promotion groups, delivery and billing addresses
 * and delivery method. It then clears the basket, the stored cart, the basket icon count and, for
 * guests, the customer details. onCreateView inflates the layout and calls bindViews, which reads
 * the Basket and CustomerAccount singletons before clearing them, so every read has to come before
 * the clears. populateProducts builds one ListView per promotion group and adds up their row
 * heights into promoHeight. updateListHeights then gives the product list and the promotion
 * container fixed heights taken from those sums.
 */
package com.jd.jdsports;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.managers.MenuManager;
import com.jd.jdsports.ui.adapters.OrderSummaryAdapter;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;
import com.app.core.model.payment.Basket;
import com.app.core.model.payment.DeliveryMethod;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.request.ApiResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is set while onCreateView runs: the views and adapter created in populateProducts are
 * read again by updateListHeights.
 */
public class OrderConfirmationFragment extends Fragment
{
    /**
     * Order number taken from the "orderConfirmationID" argument; it stays null when the fragment
     * has no arguments.
     */
    private String orderId;

    // UI
    protected View rootView;
    /**
     * Main product list, fed only with the basket's cart products; promotion group products get
     * their own lists inside promoContainer.
     */
    private ListView productList;
    private OrderSummaryAdapter productAdapter;
    private LinearLayout promoContainer;
    /**
     * Running total in pixels built by populateProducts (measured promotion rows plus a fixed 60dp
     * per group) and applied as the container height in updateListHeights.
     */
    private int promoHeight;

    private boolean enabled = true;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cache the rootView for subsequent use
        rootView = inflater.inflate(R.layout.fragment_order_confirmation, container, false);

        if (getArguments() != null)
        {
            // PaymentDetailsFragment puts the paid order's client ID under this key before adding
            // this fragment.
            orderId = getArguments().getString("orderConfirmationID");
        }

        // Setup the UI
        bindViews(rootView);

        // Set the title
        ((CheckoutActivity) getActivity()).setTitle(getResources().getString(R.string.order_confirmation_heading_order_confirmation_text));

        // Track screen
        AnalyticsTracker.getInstance().trackScreen("Order Confirmation");

        return rootView;
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Runs after the superclass has saved its state and marks the fragment as visible to the
        // user.
        setUserVisibleHint(true);
    }

    private void bindViews(View rootView)
    {
        // Setup order number
        CustomTextView orderNumberText = (CustomTextView) rootView.findViewById(R.id.order_confirmation_order_number);
        // The thank-you text and the order number are joined with one space, so an ID of 123 shows
        // as the message followed by " 123"; a null ID shows as "null".
        orderNumberText.setText(getResources().getString(R.string.order_confirmation_receive_email_thank_you_text) + " " + orderId);

        // Set email address
        CustomTextView emailText = (CustomTextView) rootView.findViewById(R.id.order_confirmation_receive_email_address);
        emailText.setText(CustomerAccount.getInstance().getEmail());

        // Define rate button clicked
        CustomButton rateButton = (CustomButton) rootView.findViewById(R.id.order_confirmation_rate_button);
        // The rate and continue listeners are fields initialised before onCreateView runs, so they
        // are never null here.
        rateButton.setOnClickListener(rateClickListener);

        // Show products
        populateProducts();

        // Must follow populateProducts, which creates productAdapter and productList and sets the
        // promoHeight this method reads.
        updateListHeights();

        // Show addresses
        fillAddresses();

        // Show delivery method
        fillDeliveryMethod();

        // Clear the basket
        Basket.getInstance().clear();

        // Clear local storage
        CartPersistence.getInstance().clearCart(getActivity());

        // Clear user details on guest
        if (CustomerAccount.getInstance().isGuest())
        {
            // Runs after fillAddresses, so a guest's billing address is shown before their details
            // are dropped. The cast selects the loadProfile overload that takes an ApiResponse.
            CustomerAccount.getInstance().loadProfile((ApiResponse) null);
            // Clears the guest's stored addresses once fillAddresses has already copied the
            // billing address into the views.
            CustomerAccount.getInstance().clearAddresses();
        }

        // Clear cart item count
        MenuManager.getInstance().updateBasketIcon(getActivity(), 0);

        // Define continue button clicked
        CustomButton continueButton = (CustomButton) rootView.findViewById(R.id.order_confirmation_continue_shopping_button);
        // Attached after the basket is cleared; pressing it only finishes the activity and does
        // not touch the basket again.
        continueButton.setOnClickListener(continueClickListener);

        // Stop the timer for this screen
        TimingTracker.getInstance().endTiming("Checkout", "load_confirmation_screen", System.currentTimeMillis());

        // Enable left navigation
        MainActivity.getInstance().resetNavigation();
    }

    /**
     * Finishing CheckoutActivity closes the whole checkout flow, including this fragment.
     */
    View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // Finish the checkout activity
            getActivity().finish();
        }
    };

    View.OnClickListener rateClickListener = new View.OnClickListener() {
        // Delegates to the MainActivity singleton, so the prompt relies on that activity instance
        // still existing.
        public void onClick(View v)
        {
            // Show the rate app dialog from the main activity
            MainActivity.getInstance().showRatingPrompt();
        }
    };


    /**
     * Displays the products stored in the cart and promotion groups.
     */
    private void populateProducts()
    {
        // Setup the products list adapter and populate
        productList = (ListView) rootView.findViewById(R.id.confirmation_products_list);

        // Fix selector error
        productList.setCacheColorHint(0x00000000);

        promoContainer = (LinearLayout) rootView.findViewById(R.id.confirmation_promo_groups_list_container);
        // Removes any groups left from an earlier onCreateView, so groups are not duplicated when
        // the view is rebuilt.
        promoContainer.removeAllViews();

        // Reset here because the loop below only adds to it with +=.
        promoHeight = 0;

        // Takes the basket's cart products as they are at this moment, before bindViews clears the
        // basket.
        productAdapter = new OrderSummaryAdapter(getActivity(), R.layout.order_list_item, Basket.getInstance().getCartProducts());

        productList.setAdapter(productAdapter);

        // Promotion groups exist
        if (Basket.getInstance().getPromotionGroups().length() != 0)
        {
            // Loop promotion groups
            for (int i = 0; i < Basket.getInstance().getPromotionGroups().length(); i++)
            {
                // Store the group name
                String groupName = "";

                // Store the subtotal
                String subtotal = "";
                String subtotalCurrency = "";

                // Store the previous subtotal
                String previousSubtotal = "";
                String previousSubtotalCurrency = "";

                // Store the products
                JSONArray jsonArray = new JSONArray();

                // Any missing key throws and skips the remaining reads. Fields not yet read stay
                // empty strings, products stay empty, and the group is still drawn.
                try
                {
                    // Get the promotion group
                    JSONObject promotionGroup = Basket.getInstance().getPromotionGroups().getJSONObject(i);

                    // Retrieve the group name
                    groupName = promotionGroup.getString("name");

                    // Retrieve the subtotal
                    JSONObject subtotalObject = promotionGroup.getJSONObject("subtotal");
                    subtotal = subtotalObject.getString("amount");
                    subtotalCurrency = subtotalObject.getString("currency");

                    // Retrieve the previous subtotal
                    JSONObject previousSubtotalObject = promotionGroup.getJSONObject("previousPrice");
                    previousSubtotal = previousSubtotalObject.getString("amount");
                    previousSubtotalCurrency = previousSubtotalObject.getString("currency");

                    // Retrieve the products array
                    JSONArray products = promotionGroup.optJSONArray("products");
                    // optJSONArray returns null when "products" is absent; the null check in the
                    // loop condition treats that case as an empty list.
                    for (int j = 0; products != null && j < products.length(); j++)
                    {
                        // Add to local array
                        jsonArray.put(products.getJSONObject(j));
                    }
                }
                catch (JSONException e)
                {

                }

                ListView promoProductsList = new ListView(getActivity());

                OrderSummaryAdapter orderSummaryAdapter = new OrderSummaryAdapter(getActivity(), R.layout.order_list_item, jsonArray);

                promoProductsList.setAdapter(orderSummaryAdapter);

                // Get rid of adapter, prior to attaching the header and footer
                ListAdapter adapter = promoProductsList.getAdapter();

                // Before API 19, ListView rejects addHeaderView once an adapter is set. The
                // adapter is therefore detached here and attached again before the footer is
                // added.
                promoProductsList.setAdapter(null);

                // Find display density
                float scale = getResources().getDisplayMetrics().density;
                // Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 18dp gives
                // (int)(36 + 0.5) = 36 px and 5dp gives (int)(10 + 0.5) = 10 px.
                int paddingLeftRight = (int) (18 * scale + 0.5f);
                int paddingTopBottom = (int) (5 * scale + 0.5f);

                // Setup header
                TextView headerTextView = new TextView(getActivity());
                headerTextView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
                headerTextView.setTextColor(getResources().getColor(R.color.white_text_colour));
                headerTextView.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));
                headerTextView.setText(groupName);

                // Add the header to the promotion list
                promoProductsList.addHeaderView(headerTextView);

                // Setup footer
                RelativeLayout footerRelative = new RelativeLayout(getActivity());
                footerRelative.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                footerRelative.setBackgroundColor(getResources().getColor(R.color.secondaryCTA));

                // Setup subtotal footer text view
                TextView subtotalTextView = new TextView(getActivity());
                // A generated ID is required so that the LEFT_OF rule on the previous-price view
                // can refer to this view.
                subtotalTextView.setId(DeviceUtil.generateViewId());

                // Find display density and setup padding
                int paddingLeft = (paddingLeftRight / 2);
                // The right inset is 65dp, or 130 px at density 2.0; the left inset is half the
                // header's side padding, 18 px at that density.
                int paddingRight = (int) (65 * scale + 0.5f);
                int paddingTop = paddingTopBottom;
                int paddingBottom = paddingTopBottom;
                subtotalTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                RelativeLayout.LayoutParams subTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The current subtotal is pinned to the right edge of the footer, and the previous
                // subtotal is placed to its left.
                subTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                subtotalTextView.setLayoutParams(subTextLayoutParams);

                subtotalTextView.setTextColor(getResources().getColor(R.color.sale_text_colour));
                subtotalTextView.setText(DeviceUtil.formatPrice(getActivity(), subtotal, subtotalCurrency, false));

                footerRelative.addView(subtotalTextView);

                // Setup previous subtotal footer text view
                TextView previousSubtotalTextView = new TextView(getActivity());

                // Pad the product name text view
                previousSubtotalTextView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight / 2, paddingTopBottom);

                RelativeLayout.LayoutParams prevTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                prevTextLayoutParams.addRule(RelativeLayout.LEFT_OF, subtotalTextView.getId());
                previousSubtotalTextView.setLayoutParams(prevTextLayoutParams);

                previousSubtotalTextView.setTextColor(getResources().getColor(R.color.white_text_colour));
                // OR-ing the flag keeps the paint flags the view already has and adds a
                // strike-through over the old price.
                previousSubtotalTextView.setPaintFlags(previousSubtotalTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                previousSubtotalTextView.setText(DeviceUtil.formatPrice(getActivity(), previousSubtotal, previousSubtotalCurrency, false));

                footerRelative.addView(previousSubtotalTextView);

                // ListView populated
                promoProductsList.setAdapter(adapter);

                // Add the footer to the promotion list
                promoProductsList.addFooterView(footerRelative);

                // Each group becomes one child of the vertical container, in the same order as the
                // basket's promotion groups.
                promoContainer.addView(promoProductsList);

                // Calculate product list height
                for (int position = 0; position < orderSummaryAdapter.getCount(); position++)
                {
                    // UNSPECIFIED specs let each row report its natural height. Header and footer
                    // rows are not in the adapter count; the fixed 60dp added after this loop
                    // stands in for them.
                    View savedPromoListView = orderSummaryAdapter.getView(position, null, promoProductsList);
                    savedPromoListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    promoHeight += savedPromoListView.getMeasuredHeight();
                }

                // Add the header height
                promoHeight += (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
            }
        }

        // Requests a redraw after the container's children were removed and rebuilt.
        promoContainer.invalidate();
    }


    /**
     * Gives the product list an exact height equal to the sum of its rows, and does the same for
     * the promotion container using promoHeight.
     */
    private void updateListHeights()
    {
        // Calculate product list height
        int totalHeight = 0;
        for (int i = 0; i < productAdapter.getCount(); i++)
        {
            // A new row view is inflated for each position with no recycled view, and is used only
            // for measuring.
            View listItem = productAdapter.getView(i, null, productList);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        // For example, three rows measuring 120 px each give a list height of 360 px; an empty
        // cart gives a height of 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
        productList.setLayoutParams(params);

        // Uses the same test as populateProducts, so promoHeight has only been built up when the
        // container is shown.
        if (Basket.getInstance().getPromotionGroups().length() != 0)
        {
            promoContainer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, promoHeight);
            promoContainer.setLayoutParams(params2);
        }
        else
        {
            // GONE rather than INVISIBLE, so the empty container takes up no space in the layout.
            promoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Extracts the delivery and billing addresses to the UI
     */
    private void fillAddresses()
    {
        // The delivery address comes from the basket, while the billing address below comes from
        // the account's primary address.
        Address2 shippingAddress = Basket.getInstance().getDeliveryAddress();
        CustomTextView shippingName = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_name_saved);
        setAddressText(shippingName, shippingAddress);
        CustomTextView shippingRow1 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_1_saved);
        setOptionalText(shippingRow1, shippingAddress.getAddress1());
        CustomTextView shippingRow2 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_2_saved);
        setOptionalText(shippingRow2, shippingAddress.getAddress2());
        CustomTextView shippingRow3 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_town_saved);
        setOptionalText(shippingRow3, shippingAddress.getTown());
        CustomTextView shippingRow4 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_county_saved);
        setOptionalText(shippingRow4, shippingAddress.getCounty());
        CustomTextView shippingRow5 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_postcode_saved);
        setOptionalText(shippingRow5, shippingAddress.getPostcode());
        CustomTextView shippingRow6 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_address_address_country_saved);
        setOptionalText(shippingRow6, shippingAddress.getCountry());

        // For guests, this is read before bindViews clears the account's addresses.
        Address2 billingAddress = CustomerAccount.getInstance().getPrimaryAddress();
        CustomTextView billingName = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_name_saved);
        setAddressText(billingName, billingAddress);
        CustomTextView billingRow1 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_1_saved);
        setOptionalText(billingRow1, billingAddress.getAddress1());
        CustomTextView billingRow2 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_2_saved);
        setOptionalText(billingRow2, billingAddress.getAddress2());
        CustomTextView billingRow3 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_town_saved);
        setOptionalText(billingRow3, billingAddress.getTown());
        CustomTextView billingRow4 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_county_saved);
        setOptionalText(billingRow4, billingAddress.getCounty());
        CustomTextView billingRow5 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_postcode_saved);
        setOptionalText(billingRow5, billingAddress.getPostcode());
        CustomTextView billingRow6 = (CustomTextView) rootView.findViewById(R.id.order_confirmation_billing_address_address_country_saved);
        setOptionalText(billingRow6, billingAddress.getCountry());
    }


    /**
     * Shows "first last" only when both name parts are non-null; otherwise the name row is hidden
     * entirely.
     */
    private void setAddressText(CustomTextView textView, Address2 address)
    {
        if (address.getFirstName() != null && address.getLastName() != null)
        {
            textView.setText(address.getFirstName() + " " + address.getLastName());
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }


    private void setOptionalText(CustomTextView textView, String text)
    {
        // Treats the literal text "null", as produced when a JSON null is turned into a string,
        // the same as an empty value and hides the row.
        if (text.equals("") || text.equals("null"))
        {
            textView.setVisibility(View.GONE);
        }
        else
        {
            textView.setText(text);
        }
    }


    /**
     * Extracts the chosen delivery method from the basket to the UI
     */
    private void fillDeliveryMethod()
    {
        CustomTextView titleText = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_method_title);
        CustomTextView descriptionText = (CustomTextView) rootView.findViewById(R.id.order_confirmation_delivery_method_description);

        // If "deliveryMethodID" is missing, getString throws, the exception is logged, and both
        // views keep their layout text.
        try
        {
            String deliveryMethodID = Basket.getInstance().getDelivery().getString("deliveryMethodID");
            // Entries returned by getProducts are matched by id against the basket's chosen
            // deliveryMethodID.
            List<DeliveryMethod> availableMethods = Basket.getInstance().getProducts();

            for (int i = 0; i < availableMethods.size(); i++)
            {
                DeliveryMethod currentMethod = availableMethods.get(i);

                // The first matching id wins and the loop stops there; if none match, the title
                // and description are left unchanged.
                if (currentMethod.getId().equals(deliveryMethodID))
                {
                    titleText.setText(currentMethod.getTitle());
                    descriptionText.setText(currentMethod.getDescription());
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            DeviceUtil.logException(e);
        }
    }
}
