// Stand-in for Play Services identity's CountrySpecification: a country code the wallet may
// ship to.
package com.google.android.gms.identity.intents.model;

public final class CountrySpecification {

    private final String countryCode;

    public CountrySpecification(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return countryCode;
    }
}
