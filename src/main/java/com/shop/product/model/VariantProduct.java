package com.shop.product.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one product variant from JSON into its SKU, name, current price and currency, previous
 * price and currency, and a raw thumbnail JSON object. The getters return these values as stored,
 * with no further processing.
 */
public class VariantProduct {
    private String sku, name, price, previousPrice, currency, previousCurrency;
    private JSONObject thumbnailObject;

    public VariantProduct(JSONObject object) {

        // A JSONException in any of the chained gets is logged and ends parsing. In that case the
        // thumbnail stays null even when it is present.
        try {
            if (!object.isNull("SKU")) {
                this.sku = object.getString("SKU");
            }

            if (!object.isNull("name")) {
                this.name = object.getString("name");
            }

            // The chained gets need price, with amount and currency. Without previousPrice the
            // previous fields stay null.
            if (!object.isNull("localisedPrice")) {
                this.price = object.getJSONObject("localisedPrice").getJSONObject("price").getString("amount");
                this.currency = object.getJSONObject("localisedPrice").getJSONObject("price").getString("currency");

                // previousPrice is looked up inside localisedPrice, not at the top level, and both
                // its amount and its currency are copied.
                if (!object.getJSONObject("localisedPrice").isNull("previousPrice")) {
                this.previousPrice = object.getJSONObject("localisedPrice").getJSONObject("previousPrice").getString
                        ("amount");
                this.previousCurrency = object.getJSONObject("localisedPrice").getJSONObject("previousPrice").getString
                        ("currency");
                }
            }

            if (!object.isNull("thumbnail")) {
                this.thumbnailObject = object.getJSONObject("thumbnail");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject getThumbnail() {
        return thumbnailObject;
    }

    public String getPreviousPrice() {
        return previousPrice;
    }

    public String getPreviousCurrency() {
        return previousCurrency;
    }
}
