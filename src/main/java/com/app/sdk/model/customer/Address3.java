package com.app.sdk.model.customer;

/**
 * One address from the address lookup: a predictive suggestion (id, addressString and linkRel,
 * "refine" or "select") or a retrieved address (the address lines).
 */
public class Address3 {

    private String id;
    private String reserved;
    private String address1;
    private String address2;
    private String town;
    private String county;
    private String country;
    private String postcode;
    private String locale;
    private String addressString;
    private String linkRel;

    public Address3(String id, String reserved, String address1, String address2, String town,
                    String county, String country, String postcode, String locale,
                    String addressString, String linkRel) {
        this.id = id;
        this.reserved = reserved;
        this.address1 = address1;
        this.address2 = address2;
        this.town = town;
        this.county = county;
        this.country = country;
        this.postcode = postcode;
        this.locale = locale;
        this.addressString = addressString;
        this.linkRel = linkRel;
    }

    public String getId() {
        return id;
    }

    /**
     * The suggestion's link rel: "refine" (search again within it) or "select" (retrieve it).
     */
    public String getType() {
        return linkRel;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getTown() {
        return town;
    }

    public String getCounty() {
        return county;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddressString() {
        return addressString;
    }

    /**
     * The text a suggestion list shows.
     */
    @Override
    public String toString() {
        return addressString;
    }
}
