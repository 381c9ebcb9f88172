/*
 * A mutable holder for one tag placed on an image: name, prices and currency as strings, a
 * discount flag, an arrow position, coordinates and a link. It keeps a reference to its
 * Inspiration so getProduct can look the link up among that object's products.
 */
package com.shop.app.model.content;

import com.shop.product.model.ProductDetails;

public class ProductTag {
    private TagPosition position;
    private String name;
    /**
     * The amount is kept as the text read from JSON, not as a number.
     */
    private String price;
    private String previousPrice;
    private String currency;
    private boolean discounted;
    private String link;
    /**
     * Float coordinates, which Inspiration.buildTags sets from integer JSON values.
     */
    private float x, y;
    private Inspiration inspiration;

    public void setInspiration(Inspiration i){
        inspiration = i;
    }

    public TagPosition getPosition() {
        return position;
    }

    public void setPosition(TagPosition position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Requires setInspiration first. Returns null when no product's SKU matches the link, with
     * case ignored.
     */
    public ProductDetails getProduct(){
        return inspiration.findProduct(link);
    }

    public String getPreviousPrice() {
        return previousPrice;
    }

    public void setPreviousPrice(String previousPrice) {
        this.previousPrice = previousPrice;
    }

    public boolean isDiscounted() {
        return discounted;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
