/*
 * Shows a product's name, price and long description in a tab. onCreateView finds the spinner, the
 * not-available text and the content layout. The host later calls either showContent, which reads
 * the current product from the SearchManager2 singleton and binds it, or showError, which swaps
 * the spinner for the not-available message. Both depend on views found in onCreateView, so they
 * must run only after the view exists.
 */
package com.jd.jdsports.ui.productdetail;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductDetails;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

/**
 * Product detail description fragment
 */
public class ProductDescriptionFragment extends Fragment {

    private ProgressSpinnerGrey progressSpinner;
    private LinearLayout contentLayout;
    private TextView notAvailableText;

    /**
     * Filled only by showContent, so bindProduct must not run before it.
     */
    private ProductDetails product;

    /**
     * Kept so bindProduct can look up the name, price and description views after onCreateView
     * returns.
     */
    private View rootView;

    public ProductDescriptionFragment() {
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_product_detail_tab_2_description, container, false);

        // Loader and not available views
        progressSpinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        notAvailableText = (TextView) rootView.findViewById(R.id.not_available);

        // Main content
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);

        return rootView;
    }

    /**
     * Show the product content and remove spinner
     */
    public void showContent() {
        // Get product data
        product = SearchManager2.getInstance().getSkuDetail();

        // Hiding the spinner before binding means the content layout becomes visible even if
        // binding later fails part way.
        progressSpinner.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // Binding runs after the product is read, since every view value comes from that product.
        bindProduct();
    }

    /**
     * Product not found
     */
    public void showError() {
        progressSpinner.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
    }

    /**
     * Bind data to views
     */
    private void bindProduct() {
        // Name
        TextView nameText = (TextView) rootView.findViewById(R.id.product_name);
        nameText.setText(product.getName());

        // Price
        TextView priceText = (TextView) rootView.findViewById(R.id.product_price);
        TextView salePriceText = (TextView) rootView.findViewById(R.id.product_sale_price);
        // There are three price cases. A range shows "lowest - highest" with no sale price, a
        // discount shows the struck-through previous price next to the current price, and
        // otherwise the current price is shown alone.
        if (product.isPriceRange()) {
            String lowestPrice = DeviceUtil.formatPrice(getActivity(), product.getLowestPrice(), product.getCurrency(), false);
            String highestPrice = DeviceUtil.formatPrice(getActivity(), product.getHighestPrice(), product.getCurrency(), false);
            priceText.setText(lowestPrice + " - " + highestPrice);
            salePriceText.setVisibility(View.GONE);
        } else if (product.isDiscounted()) {
            priceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPreviousPrice(), product.getCurrency(), false));
            // OR-ing the flag adds strike-through and keeps any other paint flags already set on
            // the view.
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceText.setTypeface(null, Typeface.NORMAL);
            salePriceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPrice(), product.getCurrency(), false));
            salePriceText.setVisibility(View.VISIBLE);
        } else {
            // AND with the inverted flag clears strike-through whatever state the view had before.
            priceText.setPaintFlags(priceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            priceText.setText(DeviceUtil.formatPrice(getActivity(), product.getPrice(), product.getCurrency(), false));
            salePriceText.setVisibility(View.GONE);
        }

        // Description
        TextView descriptionText = (TextView) rootView.findViewById(R.id.description_text);
        String descriptionEmptyText = getResources().getString(R.string.product_detail_description_empty_text);
        // Null and an empty string are treated alike and both fall back to the localized
        // empty-description text.
        if (product.getLongDescription() != null && !product.getLongDescription().equals("")) {
            descriptionText.setText(product.getLongDescription());
        } else {
            descriptionText.setText(descriptionEmptyText);
        }
    }

}
