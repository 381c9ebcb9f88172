package com.shop.product.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one review from JSON into a rounded rating, a maximum rating, a title, a recommended flag,
 * a date string and the review text. Each value is read only when its key is present and non-null.
 */
public class ProductReview {
    private int rating, maxRating;
    private String title, dateAdded, review;
    private boolean recommended;

    /**
     * Missing keys leave 0, null or false. One try covers all reads, so a JSONException is logged
     * and every field after the failing one keeps its default.
     */
    public ProductReview(JSONObject object) {

        try {
            if (!object.isNull("rating")) {
                // roundedValue and maxValue are read independently, so either one may stay 0.
                JSONObject ratingObject = object.getJSONObject("rating");
                if (!ratingObject.isNull("roundedValue")) {
                    rating = ratingObject.getInt("roundedValue");
                }

                if (!ratingObject.isNull("maxValue")) {
                    maxRating = ratingObject.getInt("maxValue");
                }
            }

            if (!object.isNull("title")) {
                title = object.getString("title");
            }

            if (!object.isNull("isRecommended")) {
                recommended = object.getBoolean("isRecommended");
            }

            if (!object.isNull("dateAdded")) {
                dateAdded = object.getString("dateAdded");
            }

            if (!object.isNull("review")) {
                review = object.getString("review");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getRating() {
        return rating;
    }

    public int getMaxRating() {
        return maxRating;
    }

    public String getTitle() {
        return title;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getReview() {
        return review;
    }

    public boolean isRecommended() {
        return recommended;
    }
}
