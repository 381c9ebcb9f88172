package com.shop.app.data.wishlist;

import org.json.JSONObject;

/**
 * One product of a wish list, in the size the customer picked. image is the product's
 * resizedMainImage object, kept as JSON.
 */
public class WishListItem {

    private String sku;
    private String name;
    private String size;
    private String currency;
    private String price;
    private JSONObject image;

    public WishListItem(String sku, String name, String size, String currency, String price, JSONObject image) {
        this.sku = sku;
        this.name = name;
        this.size = size;
        this.currency = currency;
        this.price = price;
        this.image = image;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The item is known by its SKU.
     */
    public String getId() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public JSONObject getImage() {
        return image;
    }

    public JSONObject getImages() {
        return image;
    }
}
