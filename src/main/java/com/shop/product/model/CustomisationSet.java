/*
 * Holds one customisation set built by ProductDetails: its client id, name, price amount and
 * currency as strings, and its list of personalisation fields. Values are set once in the
 * constructor and have no setters, and the list is stored and returned as the same reference that
 * was passed in.
 */
package com.shop.product.model;

import java.util.List;

public class CustomisationSet {
    private String name;
    private String clientId, amount, currency;
    private List<PersonalisationField> customisations;

    public CustomisationSet(String clientId, String name, String amount, String currency,
                            List<PersonalisationField> customisations) {
        this.clientId = clientId;
        this.name = name;
        this.amount = amount;
        this.currency = currency;
        this.customisations = customisations;
    }

    public String getClientId() {
        return clientId;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public List<PersonalisationField> getCustomisations() {
        return customisations;
    }

    public String getAmount() {
        return amount;
    }
}
