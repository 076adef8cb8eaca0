/*
 * Carries a channel id and name across Binder. writeToParcel writes the int first and then the
 * string, readFromParcel reads them back in that order, and CREATOR builds each instance through
 * the parcel constructor.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel of the push-to-talk service. The parcel layout must stay identical between
 * writeToParcel and readFromParcel.
 */
public class IBIPRChannel implements Parcelable {

	public int id;
	public String name;

	public IBIPRChannel() {
	}

	public IBIPRChannel(final Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no special content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	public void readFromParcel(final Parcel source) {
		id = source.readInt();
		name = source.readString();
	}

	public static final Parcelable.Creator<IBIPRChannel> CREATOR = new Parcelable.Creator<IBIPRChannel>() {
		@Override
		public IBIPRChannel createFromParcel(final Parcel source) {
			return new IBIPRChannel(source);
		}

		@Override
		public IBIPRChannel[] newArray(final int size) {
			return new IBIPRChannel[size];
		}
	};
}
