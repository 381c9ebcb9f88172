package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * An amount with its currency code, as the API sends money ({"amount", "currency"}).
 */
public class Price implements Parcelable {

    public String amount;

    public String currency;

    public Price(String amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    protected Price(Parcel in) {
        amount = in.readString();
        currency = in.readString();
    }

    /**
     * The amount with its currency symbol in the device's locale, e.g. "£12.50"; the bare amount
     * when the currency code is unknown.
     */
    public String getFormatted() {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(currency));
            return format.format(Double.parseDouble(amount));
        } catch (RuntimeException e) {
            return amount;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        dest.writeString(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Price> CREATOR = new Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };
}
