/*
 * Concrete BaseItem describing a purchasable line: text details, stock figures and several Price
 * fields. Its fields are package-private and written only through the setters here, each of which
 * stores the argument as given with no validation.
 */
package uk.co.privirio.meshapi.objects;

public class Item extends BaseItem {

    String name;

    String description;

    String brand;

    String sku;

    String colour;

    /**
     * Kept separately from stock; no setter updates one when the other changes, so inStock can be
     * true while stock is 0.
     */
    boolean inStock;

    String imageUrl;

    Price originalPrice;

    Price salePrice;

    Price unitPrice;

    Price shippingPrice;

    Price taxPrice;

    /**
     * Left at 0 until setQuantity is called; there is no range check, so negative values are
     * stored as given.
     */
    int quantity;

    Price totalPrice;

    Price discountPrice;

    /**
     * Defaults to 0 like quantity, and likewise has no range check.
     */
    int stock;

    String size;

    public void setName(String name){
        this.name = name;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setBrand(String brand){
        this.brand = brand;
    }

    public void setSku(String sku){
        this.sku = sku;
    }

    public void setColour(String colour){
        this.colour = colour;
    }

    public void setInStock(boolean inStock){
        this.inStock = inStock;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public void setOriginalPrice(Price originalPrice){
        this.originalPrice = originalPrice;
    }

    public void setSalePrice(Price salePrice){
        this.salePrice = salePrice;
    }

    public void setUnitPrice(Price unitPrice){
        this.unitPrice = unitPrice;
    }

    public void setShippingPrice(Price shippingPrice){
        this.shippingPrice = shippingPrice;
    }

    public void setTaxPrice(Price taxPrice){
        this.taxPrice = taxPrice;
    }

    public void setQuantity(int quantity){
        this.quantity = quantity;
    }

    public void setTotalPrice(Price totalPrice){
        this.totalPrice = totalPrice;
    }

    public void setDiscountPrice(Price discountPrice){
        this.discountPrice = discountPrice;
    }

    public void setStock(int stock){
        this.stock = stock;
    }

    public void setSize(String size){
        this.size = size;
    }
}
