/*
 * Address-search result passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order.
 */
package android.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An address found by the address search, with its position.
 */
public class AddressSuggestion implements Parcelable {

    public String id;
    public String title;
    public double latitude;
    public double longitude;

    public AddressSuggestion(String id, String title, double latitude, double longitude) {
        this.id = id;
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads id, title, latitude and longitude in the order writeToParcel writes them. A new field
     * must be added to both at the same position, or the fields after it are read wrongly.
     */
    protected AddressSuggestion(Parcel in) {
        id = in.readString();
        title = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Android uses this public static CREATOR to rebuild single instances and arrays when reading
     * a Parcel.
     */
    public static final Creator<AddressSuggestion> CREATOR = new Creator<AddressSuggestion>() {
        @Override
        public AddressSuggestion createFromParcel(Parcel in) {
            return new AddressSuggestion(in);
        }

        @Override
        public AddressSuggestion[] newArray(int size) {
            return new AddressSuggestion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
