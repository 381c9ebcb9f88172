/*
 * Catalogue product record of public fields: identity, availability, shipment and address details,
 * stock, tags and many Price variants; it has no methods.
 */
package uk.co.privirio.meshapi.objects;

import java.util.List;

public class Product {

    public String productId;

    public String name;

    public String imageUrl;

    public String thumbnailUrl;

    public boolean available;

    public String category;

    public Shipment shipment;

    public Price deposit;

    public Price price;

    public Address address;

    public int stock;

    public String brand;

    /**
     * Typed as the abstract BaseItem, so elements may be Item or any other subtype.
     */
    public List<BaseItem> items;

    public List<String> tags;

    public List<Price> prices;

    public Price regularPrice;
    public Price salePrice;
    public Price taxPrice;
    public Price shippingPrice;
    public Price totalPrice;
    public Price discountPrice;
    public Price unitPrice;
    public Price wholesalePrice;
    public Price listPrice;
    public Price retailPrice;
}
