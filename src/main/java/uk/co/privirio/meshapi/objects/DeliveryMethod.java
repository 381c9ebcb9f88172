/*
 * Delivery option carrying a code and a name, made Parcelable so it can travel inside an Order
 * across Android components.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class DeliveryMethod implements Parcelable {

    public String code;

    public String name;

    /**
     * Reads code then name, the same order writeToParcel writes them; swapping either side would
     * put each value in the wrong field.
     */
    protected DeliveryMethod(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeliveryMethod> CREATOR = new Creator<DeliveryMethod>() {
        @Override
        public DeliveryMethod createFromParcel(Parcel in) {
            return new DeliveryMethod(in);
        }

        @Override
        public DeliveryMethod[] newArray(int size) {
            return new DeliveryMethod[size];
        }
    };
}
