/*
 * One product line inside an Order, with nested Price and ResizedImage values, Parcelable so Order
 * can write it with writeTypedList.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderProduct implements Parcelable {

    public String productId;

    public Price price;

    public String sku;

    public String productName;

    public ResizedImage image;

    public String colour;

    public String variant;

    /**
     * Reads the seven fields in the exact order writeToParcel writes them; price and image are
     * nested Parcelables resolved through their own class loaders.
     */
    protected OrderProduct(Parcel in) {
        productId = in.readString();
        price = in.readParcelable(Price.class.getClassLoader());
        sku = in.readString();
        productName = in.readString();
        image = in.readParcelable(ResizedImage.class.getClassLoader());
        colour = in.readString();
        variant = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeParcelable(price, flags);
        dest.writeString(sku);
        dest.writeString(productName);
        dest.writeParcelable(image, flags);
        dest.writeString(colour);
        dest.writeString(variant);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order's constructor passes this creator to createTypedArrayList to rebuild each list
     * element, and newArray supports typed arrays of the given size.
     */
    public static final Parcelable.Creator<OrderProduct> CREATOR = new Creator<OrderProduct>() {
        @Override
        public OrderProduct createFromParcel(Parcel in) {
            return new OrderProduct(in);
        }

        @Override
        public OrderProduct[] newArray(int size) {
            return new OrderProduct[size];
        }
    };
}
