// Stand-in for Play Services identity's UserAddress, the buyer address inside a MaskedWallet.
// Getters as the app calls them: b() name, c() address line 1, d() line 2, e() administrative
// area (county), f() locality (town), g() country code, h() postal code, i() phone number.
package com.google.android.gms.identity.intents.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserAddress implements Parcelable {

    private final String[] values;

    public UserAddress(String name, String address1, String address2, String administrativeArea,
                       String locality, String countryCode, String postalCode, String phoneNumber) {
        this(new String[] {name, address1, address2, administrativeArea, locality, countryCode, postalCode, phoneNumber});
    }

    private UserAddress(String[] values) {
        this.values = values;
    }

    public String b() { return values[0]; }
    public String c() { return values[1]; }
    public String d() { return values[2]; }
    public String e() { return values[3]; }
    public String f() { return values[4]; }
    public String g() { return values[5]; }
    public String h() { return values[6]; }
    public String i() { return values[7]; }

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
