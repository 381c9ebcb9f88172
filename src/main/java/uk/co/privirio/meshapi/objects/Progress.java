/*
 * Parcelable stage, message and completion flag for reporting progress between Android components.
 */
package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Progress implements Parcelable {

    public String stage;

    public String message;

    public boolean complete;

    protected Progress(Parcel in) {
        stage = in.readString();
        message = in.readString();
        // complete travels as a byte: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        complete = in.readByte() != 0;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stage);
        dest.writeString(message);
        dest.writeByte((byte) (complete ? 1 : 0));
    }

    public static final Parcelable.Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };
}
