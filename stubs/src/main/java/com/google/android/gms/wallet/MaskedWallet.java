// Stand-in for the Wallet API's MaskedWallet (an activity-result extra). Nothing here creates
// one: only a test does.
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

    /**
     * Public here so a test can build one; the Wallet API's MaskedWallet offers no public
     * constructor.
     */
    public MaskedWallet(String googleTransactionId, String[] paymentDescriptions, String email,
                        UserAddress billingAddress, UserAddress shippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.paymentDescriptions = paymentDescriptions;
        this.email = email;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public String getGoogleTransactionId() { return googleTransactionId; }
    public String[] getPaymentDescriptions() { return paymentDescriptions; }
    public String getEmail() { return email; }
    public UserAddress getBuyerBillingAddress() { return billingAddress; }
    public UserAddress getBuyerShippingAddress() { return shippingAddress; }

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
