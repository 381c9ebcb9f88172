// Stand-in for the Wallet API's MaskedWallet (an activity-result extra). Nothing here creates
// one: only a test does. Getters as the app calls them: b() Google transaction id,
// c() payment descriptions, d() email, e() billing address, f() shipping address.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.identity.intents.model.UserAddress;

public final class MaskedWallet implements Parcelable {

    private final String googleTransactionId;
    private final String[] paymentDescriptions;
    private final String email;
    private final UserAddress billingAddress;
    private final UserAddress shippingAddress;

    public MaskedWallet(String googleTransactionId, String[] paymentDescriptions, String email,
                        UserAddress billingAddress, UserAddress shippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.paymentDescriptions = paymentDescriptions;
        this.email = email;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public String b() { return googleTransactionId; }
    public String[] c() { return paymentDescriptions; }
    public String d() { return email; }
    public UserAddress e() { return billingAddress; }
    public UserAddress f() { return shippingAddress; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleTransactionId);
        dest.writeStringArray(paymentDescriptions);
        dest.writeString(email);
        dest.writeParcelable(billingAddress, flags);
        dest.writeParcelable(shippingAddress, flags);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            ClassLoader loader = UserAddress.class.getClassLoader();
            return new MaskedWallet(in.readString(), in.createStringArray(), in.readString(),
                    (UserAddress) in.readParcelable(loader), (UserAddress) in.readParcelable(loader));
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
