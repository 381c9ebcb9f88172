/*
 * Carries a postal address between Android components as a Parcel of eight strings. writeToParcel
 * writes the fields in one fixed order, and the protected constructor, reached through CREATOR,
 * reads them back in that same order. A field added to one side but not the other shifts every
 * later value.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address as the API sends it (order delivery address, postcode lookup).
 */
public class Address implements Parcelable {

    public String firstName;

    public String lastName;

    public String address1;

    public String address2;

    public String town;

    public String county;

    public String country;

    public String postcode;

    /**
     * Fields left null are written as null and read back as null.
     */
    protected Address(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        town = in.readString();
        county = in.readString();
        country = in.readString();
        postcode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(town);
        dest.writeString(county);
        dest.writeString(country);
        dest.writeString(postcode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name when it unparcels an Address.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
