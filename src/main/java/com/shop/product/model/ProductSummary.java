package com.shop.product.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the summary fields shared by listings and ProductDetails from JSON: SKU, name, brand,
 * price and currency, discount flag, previous amount, main image and rounded rating. The setters
 * are private, so values are fixed once the constructor returns. The raw JSON is kept for getJson,
 * and ProductDetails relies on getSku to filter out its own colour.
 */
public class ProductSummary {

    private String brandName, price, currency, sku, name, previousPrice;
    private JSONObject mainImage, json;
    private boolean hasRating, discounted;
    private int rating;

    /**
     * setJson runs before the try, so getJson returns the input even when parsing fails. A
     * JSONException is logged, and every field after the failing read keeps its default.
     */
    public ProductSummary(JSONObject json) {
        setJson(json);

        try {
            if (!json.isNull("SKU")) {
                setSku(json.getString("SKU"));
            }
            if (!json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (!json.isNull("brandName")) {
                setBrandName(json.getString("brandName"));
            }
            if (!json.isNull("price")) {
                // A price object must carry both amount and currency. If either is missing, the
                // read throws before the remaining fields are set.
                JSONObject priceObject = json.getJSONObject("price");

                setPrice(priceObject.getString("amount"));
                setCurrency(priceObject.getString("currency"));
            }

            if (!json.isNull("isDiscounted")) {
                setDiscounted(json.getBoolean("isDiscounted"));
            }

            if (!json.isNull("previousPrice")) {
                JSONObject previousPriceJSON = json.getJSONObject("previousPrice");
                // Only the previous amount is read from previousPrice.
                setPreviousPrice(previousPriceJSON.getString("amount"));
            }

            if (!json.isNull("resizedMainImage")) {
                mainImage = json.getJSONObject("resizedMainImage");
            }

            // hasRating is set to true before roundedValue is read. So a rating object without
            // roundedValue leaves hasRating true, rating at 0, and the rest of parsing already
            // finished.
            if (!json.isNull("rating")) {
                setHasRating(true);
                JSONObject ratingJson = json.getJSONObject("rating");
                setRating(ratingJson.getInt("roundedValue"));
            } else {
                setHasRating(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getSku() {
        return sku;
    }

    private void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getBrandName() {
        return brandName;
    }

    private void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getPrice() {
        return price;
    }

    private void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    private void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isDiscounted() {
        return discounted;
    }

    private void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public String getPreviousPrice() {
        return previousPrice;
    }

    private void setPreviousPrice(String previousPrice) {
        this.previousPrice = previousPrice;
    }

    public boolean hasRating() {
        return hasRating;
    }

    private void setHasRating(boolean hasRating) {
        this.hasRating = hasRating;
    }

    private void setRating(int rating) {
        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }

    public JSONObject getJson() {
        return json;
    }

    private void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getMainImage() {
        return mainImage;
    }
}
