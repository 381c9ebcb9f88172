/*
 * Shows a product's delivery text in a tab, replacing the progress spinner with either the
 * delivery content or a 'not available' message when a caller invokes showDeliveryInfo or
 * showNotAvailable. The text is read from the SKU detail held by the SearchManager2 singleton, so
 * that detail must be loaded before showDeliveryInfo runs. onSaveInstanceState writes the spinner,
 * content and message visibilities plus the shown text into the Bundle. onCreateView reads them
 * back, so a recreated view shows the same state without calling the show methods again.
 */
package com.jd.jdsports.ui.productdetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shop.product.model.ProductDetails;
import com.shop.app.model.content.SearchManager2;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.womens.R;

public class DeliveryTabFragment extends Fragment {
    /**
     * View fields are bound in onCreateView and are null before it runs, so neither show method
     * may be called before the view exists.
     */
    ProgressSpinnerGrey progressSpinner;
    LinearLayout contentLayout;
    TextView deliveryText;
    TextView notAvailableText;

    public DeliveryTabFragment() {
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_detail_tab_5_delivery, container, false);
        progressSpinner = (ProgressSpinnerGrey) v.findViewById(R.id.progressSpinner);
        contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
        deliveryText = (TextView) v.findViewById(R.id.delivery_text);
        notAvailableText = (TextView) v.findViewById(R.id.not_available);

        // save the fragment between restarts
        setRetainInstance(true);

        // restore the progress and the shown info from saved state
        if (savedInstanceState != null) {
            // The default of -1 matches no View visibility constant, so a missing key leaves the
            // layout's own visibility untouched; keys here must match those written in
            // onSaveInstanceState.
            if (savedInstanceState.getInt("content", -1) == View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            if (savedInstanceState.getInt("notAvailable", -1) == View.VISIBLE) {
                notAvailableText.setVisibility(View.VISIBLE);
            }
            CharSequence savedDelivery = savedInstanceState.getCharSequence("deliveryText");
            if (savedDelivery != null) {
                deliveryText.setText(savedDelivery);
            }
            // Only the GONE state is restored for the spinner; any other saved value keeps the
            // visibility set in the layout.
            if (savedInstanceState.getInt("progress", -1) == View.GONE) {
                progressSpinner.setVisibility(View.GONE);
            }
        }

        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each visibility is saved as its raw int (VISIBLE, INVISIBLE or GONE) so the restore code
        // can compare it to those constants.
        outState.putInt("progress", progressSpinner.getVisibility());
        outState.putInt("content", contentLayout.getVisibility());
        outState.putInt("notAvailable", notAvailableText.getVisibility());
        outState.putCharSequence("deliveryText", deliveryText.getText());
    }

    /**
     * Show the delivery info of the product -- if null or empty show the 'not available' text
     */
    public void showDeliveryInfo() {
        // The spinner is hidden in both outcomes, before the data is even read.
        progressSpinner.setVisibility(View.GONE);
        SearchManager2 searchManager = SearchManager2.getInstance();
        ProductDetails skuDetail = searchManager.getSkuDetail();
        // Null and empty text both count as missing; the null test must come first, since calling
        // isEmpty on null would throw.
        if (skuDetail.getDeliveryInfo() == null || skuDetail.getDeliveryInfo().isEmpty()) {
            notAvailableText.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            deliveryText.setText(skuDetail.getDeliveryInfo());
        }
    }

    /**
     * Show the 'not available' text
     */
    public void showNotAvailable() {
        // Used when the product data could not be loaded, so SearchManager2 is not consulted.
        progressSpinner.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
    }
}
