// Stand-in for Play Services identity's UserAddress, the buyer address inside a MaskedWallet.
package com.google.android.gms.identity.intents.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps eight strings by index and parcels them as one plain string array, a layout not shared
 * with Play Services' UserAddress, a SafeParcelable with more fields.
 */
public final class UserAddress implements Parcelable {

    private final String[] values;

    public UserAddress(String name, String address1, String address2, String administrativeArea,
                       String locality, String countryCode, String postalCode, String phoneNumber) {
        this(new String[] {name, address1, address2, administrativeArea, locality, countryCode, postalCode, phoneNumber});
    }

    private UserAddress(String[] values) {
        this.values = values;
    }

    public String getName() { return values[0]; }
    public String getAddress1() { return values[1]; }
    public String getAddress2() { return values[2]; }
    public String getAdministrativeArea() { return values[3]; }
    public String getLocality() { return values[4]; }
    public String getCountryCode() { return values[5]; }
    public String getPostalCode() { return values[6]; }
    public String getPhoneNumber() { return values[7]; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values);
    }

    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in.createStringArray());
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };
}
