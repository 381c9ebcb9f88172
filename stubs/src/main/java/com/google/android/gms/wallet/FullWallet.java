// Stand-in for the Wallet API's FullWallet (an activity-result extra). Nothing here creates one:
// only a test does, with the token it wants the app to pay with.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {

    private final PaymentMethodToken paymentMethodToken;

    public FullWallet(PaymentMethodToken paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodToken == null ? null : paymentMethodToken.getToken());
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            String token = in.readString();
            return new FullWallet(token == null ? null : new PaymentMethodToken(token));
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
