/*
 * Lets a single order status string travel in a Parcel: writeToParcel writes it, and the protected
 * constructor, called by CREATOR, reads it back, so a null status comes back as null.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tracking state of an order, e.g. "Accepted"; OrderTrackingView draws its steps from it.
 */
public class TrackingStatus implements Parcelable {

    public String status;

    protected TrackingStatus(Parcel in) {
        status = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this CREATOR by name to rebuild the object.
     */
    public static final Parcelable.Creator<TrackingStatus> CREATOR = new Creator<TrackingStatus>() {
        @Override
        public TrackingStatus createFromParcel(Parcel in) {
            return new TrackingStatus(in);
        }

        @Override
        public TrackingStatus[] newArray(int size) {
            return new TrackingStatus[size];
        }
    };
}
