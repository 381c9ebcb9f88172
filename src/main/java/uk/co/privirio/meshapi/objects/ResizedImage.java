package uk.co.privirio.meshapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.privirio.meshapi.GsonProvider;

/**
 * An image served by the resizing service; url holds its URL template and size parameters.
 */
public class ResizedImage implements Parcelable {

    public QueryUrlBuilder url;

    /**
     * QueryUrlBuilder is not Parcelable, so it travels as its JSON form.
     */
    protected ResizedImage(Parcel in) {
        url = GsonProvider.getPlainGson().fromJson(in.readString(), QueryUrlBuilder.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonProvider.getPlainGson().toJson(url));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ResizedImage> CREATOR = new Creator<ResizedImage>() {
        @Override
        public ResizedImage createFromParcel(Parcel in) {
            return new ResizedImage(in);
        }

        @Override
        public ResizedImage[] newArray(int size) {
            return new ResizedImage[size];
        }
    };
}
