/*
 * Shows a product's reviews in a RecyclerView, with one summary header before them. Position 0 has
 * view type 0 and the header layout. Every later position has the review layout and maps to review
 * position − 1, so getItemCount is the review count plus one. The header reads the overall rating
 * from product details taken from SearchManager2 in the constructor and counts the recommended
 * reviews in the list. Each review row shows the rating, title, parsed date and text.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.jd.jdsports.womens.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.BaseReviewViewHolder> {

    /**
     * The constructor replaces this default with the caller's list, which is then read directly by
     * the count and every bind.
     */
    private List<ProductReview> reviews = new ArrayList<>();
    /**
     * Taken from SearchManager2 once in the constructor and used only by the header.
     */
    private ProductDetails stats;
    private Context context;

    @Override
    public BaseReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseReviewViewHolder mainHolder;

        // Type 0 comes only from position 0 through getItemViewType. Any other type gets a review
        // row.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_header_layout, parent, false);
                mainHolder = new ReviewHeaderViewHolder(view);
                break;
            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_list_item, parent, false);
                mainHolder = new ReviewViewHolder(v);
                break;
        }

        return mainHolder;
    }

    @Override
    public void onBindViewHolder(BaseReviewViewHolder holder, int position) {

        //review item
        if (holder instanceof ReviewViewHolder) {

            ReviewViewHolder newHolder = new ReviewViewHolder(((ReviewViewHolder) holder).itemView);

            // Row 1 shows review 0 because row 0 is the header. With 3 reviews, for example, rows
            // 1 to 3 map to reviews 0 to 2.
            ProductReview review = reviews.get(position - 1);

            int max = review.getMaxRating();
            int rating = review.getRating();

            // The bar's maximum comes from the review itself, and the text reads as, for example,
            // "4/5".
            newHolder.ratingBar.setMax(max);
            newHolder.ratingBar.setRating(rating);

            newHolder.ratingValue.setText(rating + "/" + max);

            newHolder.reviewTitle.setText(review.getTitle());

            String dateFromWS = review.getDateAdded();

            // The pattern expects the format sent by the web service. Anything else throws
            // ParseException, and the date view is cleared.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date reviewDate = null;
            try {
                reviewDate = sdf.parse(dateFromWS);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(reviewDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(reviewDate);
                // Calendar.MONTH is zero-based, hence the +1, and no leading zeros are added, so
                // day 5 of month index 2 gives "5/3/" followed by the year. The day is taken in
                // the device's default time zone.
                String date = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                newHolder.reviewDate.setText(date);
            } else {
                // Clearing the text stops a recycled row from keeping another review's date.
                newHolder.reviewDate.setText("");
            }


            newHolder.reviewText.setText(review.getReview());
        } else {
            //review header
            ReviewHeaderViewHolder newHolder = new ReviewHeaderViewHolder(((ReviewHeaderViewHolder) holder).itemView);
            newHolder.ratingBar.setRating(stats.getRating());
            newHolder.ratingValueBig.setText(String.valueOf(stats.getRating()));
            newHolder.ratingValueSmall.setText(String.valueOf(stats.getRating()));

            //recommendations
            int totalRecommendations = 0;
            // Counts recommended reviews across the whole list. With 3 of 10 recommended, for
            // example, the template receives 3 and 10.
            for (ProductReview review : reviews) {
                if(review.isRecommended()) {
                    totalRecommendations++;
                }
            }

            // With no recommendations, the view's visibility is left unchanged, as set by the
            // layout or an earlier bind.
            if (totalRecommendations > 0) {
                newHolder.recommendations.setVisibility(View.VISIBLE);
                String textToSHow = context.getResources().getString(R.string.product_detail_review_count_template, totalRecommendations, reviews.size());
                newHolder.recommendations.setText(textToSHow);
            }
        }
    }

    public ReviewsAdapter(List<ProductReview> items, Context context) {
        this.reviews = items;
        this.context = context;
        SearchManager2 mgr = SearchManager2.getInstance();
        stats = mgr.getSkuDetail();
    }

    @Override
    public int getItemCount() {
        return reviews.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header.
        return position == 0 ? 0 : 1;
    }

    public static abstract class BaseReviewViewHolder extends RecyclerView.ViewHolder {
        public BaseReviewViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ReviewViewHolder extends BaseReviewViewHolder {
        RatingBar ratingBar;
        TextView ratingValue;
        TextView reviewTitle;
        TextView reviewDate;
        TextView reviewText;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            ratingValue = (TextView) itemView.findViewById(R.id.rating_value);
            reviewTitle = (TextView) itemView.findViewById(R.id.review_title);
            reviewDate = (TextView) itemView.findViewById(R.id.review_date);
            reviewText = (TextView) itemView.findViewById(R.id.review_text);
        }
    }

    public static class ReviewHeaderViewHolder extends BaseReviewViewHolder {
        TextView ratingValueBig, ratingValueSmall;
        RatingBar ratingBar;
        TextView recommendations;

        public ReviewHeaderViewHolder(View itemView) {
            super(itemView);
            ratingValueBig = (TextView) itemView.findViewById(R.id.rating_value_big);
            ratingValueSmall = (TextView) itemView.findViewById(R.id.rating_value_small);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            recommendations = (TextView) itemView.findViewById(R.id.recommendations);
        }
    }

}
