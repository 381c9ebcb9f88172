/*
 * Lists a product's reviews in a vertical RecyclerView. onCreateView prepares the recycler with a
 * linear layout manager. The host then calls showReviews with the loaded list, which hides the
 * spinner and attaches a new ReviewsAdapter, or calls showError to show the not-available text.
 * Both methods use views set in onCreateView, so they must run after it.
 */
package com.jd.jdsports.ui.productdetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shop.product.model.ProductReview;
import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.ui.adapters.ReviewsAdapter;
import com.jd.jdsports.womens.R;

import java.util.List;

/**
 * Product detail reviews fragment
 */
public class ReviewsFragment extends Fragment {

    private View rootView;
    private ProgressSpinnerGrey progressSpinner;
    private TextView notAvailableText;
    private RecyclerView reviewsRecycler;

    /**
     * Set only by showReviews and read by bindReviews when it builds the adapter.
     */
    private List<ProductReview> reviews;

    public ReviewsFragment() {
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_product_detail_tab_4_reviews, container, false);

        // Loader and not available views
        progressSpinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        notAvailableText = (TextView) rootView.findViewById(R.id.not_available);

        reviewsRecycler = (RecyclerView) rootView.findViewById(R.id.reviews_recycler);
        // Tells the recycler that its own size does not depend on the adapter's contents.
        reviewsRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        reviewsRecycler.setLayoutManager(layoutManager);

        return rootView;
    }

    /**
     * Show the reviews and remove spinner
     */
    public void showReviews(List<ProductReview> reviews) {

        // Stored before binding because bindReviews reads the field rather than a parameter.
        this.reviews = reviews;
        progressSpinner.setVisibility(View.GONE);
        bindReviews();
    }

    /**
     * Reviews not available
     */
    public void showError() {
        progressSpinner.setVisibility(View.GONE);
        notAvailableText.setVisibility(View.VISIBLE);
    }

    private void bindReviews() {
        // The recycler becomes visible only once an adapter with the reviews is attached.
        reviewsRecycler.setVisibility(View.VISIBLE);

        ReviewsAdapter adapter = new ReviewsAdapter(reviews, getContext());
        reviewsRecycler.setAdapter(adapter);
    }
}
