/*
 * Shows a product's returns text in a tab, replacing the progress spinner with either the returns
 * content or a 'not available' message. It works like the delivery tab but saves no instance
 * state. A recreated view therefore returns to its layout's defaults until showReturnsInfo or
 * showNotAvailable is called again.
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

public class ReturnsTabFragment extends Fragment {
    ProgressSpinnerGrey progressSpinner;
    LinearLayout contentLayout;
    TextView returnsText;
    TextView notAvailableText;

    public ReturnsTabFragment() {
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_detail_tab_6_returns, container, false);

        // These fields stay null until onCreateView runs, so the show methods depend on the view
        // having been created.
        progressSpinner = (ProgressSpinnerGrey) v.findViewById(R.id.progressSpinner);
        contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
        returnsText = (TextView) v.findViewById(R.id.returns_text);
        notAvailableText = (TextView) v.findViewById(R.id.not_available);

        return v;
    }


    /**
     * Show the returns info of the product or the 'not available' if there is no returns info
     */
    public void showReturnsInfo() {
        progressSpinner.setVisibility(View.GONE);
        SearchManager2 searchManager = SearchManager2.getInstance();
        ProductDetails skuDetail = searchManager.getSkuDetail();
        // Null and empty text both count as missing; the null test must come first to avoid
        // calling isEmpty on null.
        if (skuDetail.getReturnsInfo() == null || skuDetail.getReturnsInfo().isEmpty()) {
            notAvailableText.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            returnsText.setText(skuDetail.getReturnsInfo());
        }
    }

    /**
     * Show the 'not available' text
     */
    public void showNotAvailable() {
        // Skips SearchManager2 entirely, for cases where no product detail is available.
        progressSpinner.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
    }
}
