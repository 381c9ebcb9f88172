package com.app.sdk.model.customer;

/**
 * A stored payment card of the customer, as the paymentcards reply lists it.
 */
public class Card {

    private String id;
    private String type;
    private String cardNumber;
    private String expiryDate;

    public Card(String id, String type, String cardNumber, String expiryDate) {
        this.id = id;
        this.type = type;
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return cardNumber;
    }

    public String getExpiry() {
        return expiryDate;
    }

    /**
     * The card as the account screen names it: its (masked) number.
     */
    public String getName() {
        return cardNumber;
    }

    /**
     * The card's expiry date.
     */
    public String getDate() {
        return expiryDate;
    }
}
