/*
 * Order record with reference, timestamps kept as strings, product lines, delivery details and
 * Price totals, made Parcelable for passing between Android components. The constructor and
 * writeToParcel must handle the same fields in the same order, since a Parcel carries no field
 * names.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Order implements Parcelable {

    public String reference;

    public String status;

    public String createdAt;

    public String updatedAt;

    public String currency;

    public List<OrderProduct> products;

    public DeliveryMethod deliveryMethod;

    public Price subtotal;

    public Price deliveryCost;

    public Price discount;

    public Price total;

    public Address deliveryAddress;

    public TrackingStatus trackingStatus;

    public String notes;

    /**
     * Rebuilds an Order from a Parcel written by writeToParcel; each read consumes the next value,
     * so adding a field means inserting it at the same position on both sides.
     */
    protected Order(Parcel in) {
        reference = in.readString();
        status = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        currency = in.readString();
        // Uses OrderProduct.CREATOR to rebuild the list written by writeTypedList; a null list
        // written there comes back as null.
        products = in.createTypedArrayList(OrderProduct.CREATOR);
        deliveryMethod = in.readParcelable(DeliveryMethod.class.getClassLoader());
        subtotal = in.readParcelable(Price.class.getClassLoader());
        deliveryCost = in.readParcelable(Price.class.getClassLoader());
        discount = in.readParcelable(Price.class.getClassLoader());
        total = in.readParcelable(Price.class.getClassLoader());
        deliveryAddress = in.readParcelable(Price.class.getClassLoader());
        trackingStatus = in.readParcelable(TrackingStatus.class.getClassLoader());
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reference);
        dest.writeString(status);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(currency);
        dest.writeTypedList(products);
        // writeParcelable stores the object's class name before its data, which is why the reads
        // need a class loader; null values are written as a marker and read back as null.
        dest.writeParcelable(deliveryMethod, flags);
        dest.writeParcelable(subtotal, flags);
        dest.writeParcelable(deliveryCost, flags);
        dest.writeParcelable(discount, flags);
        dest.writeParcelable(total, flags);
        dest.writeParcelable(deliveryAddress, flags);
        dest.writeParcelable(trackingStatus, flags);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
