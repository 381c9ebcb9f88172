package com.app.sdk.model.customer;

/**
 * Each with-method overwrites its field and returns the builder for chaining; fields never set
 * reach Address3 as null.
 */
public class AddressBuilder {

    private String id;
    /**
     * No method sets this field, so build always passes null for it.
     */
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

    public AddressBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public AddressBuilder withAddress1(String line) {
        this.address1 = line;
        return this;
    }

    public AddressBuilder withAddress2(String line) {
        this.address2 = line;
        return this;
    }

    public AddressBuilder withTown(String line) {
        this.town = line;
        return this;
    }

    public AddressBuilder withCounty(String line) {
        this.county = line;
        return this;
    }

    public AddressBuilder withCountry(String line) {
        this.country = line;
        return this;
    }

    public AddressBuilder withPostcode(String line) {
        this.postcode = line;
        return this;
    }

    public AddressBuilder withLocale(String line) {
        this.locale = line;
        return this;
    }

    public AddressBuilder withAddressString(String addressString) {
        this.addressString = addressString;
        return this;
    }

    public AddressBuilder withLinkRel(String linkRel) {
        this.linkRel = linkRel;
        return this;
    }

    /**
     * Can be called more than once; each call creates a new Address3 from the current field
     * values.
     */
    public Address3 build() {
        return new Address3(id, reserved, address1, address2, town, county, country,
                postcode, locale, addressString, linkRel);
    }
}
