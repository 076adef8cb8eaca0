/*
 * Carries one history entry (caller, participants, timing, channel and status flags) between
 * processes as a Parcelable. writeToParcel and readFromParcel must handle the same fields in the
 * same order, because a Parcel holds no field names. CREATOR rebuilds an instance through the
 * Parcel constructor, which hands the work to readFromParcel.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IBIPRHistoryEvent implements Parcelable{
    public IBIPRUser caller;
    public List<IBIPRUser> participants;
    public long durationMs;
    public String channelName;
    public long startTimeMs;
    public boolean isOK;
    public String eventType;
    public String eventStatus;
    public boolean viewed;

    public IBIPRHistoryEvent() {
    }

    public IBIPRHistoryEvent(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(caller,0);
        dest.writeList(participants);
        dest.writeLong(durationMs);
        dest.writeString(channelName);
        dest.writeLong(startTimeMs);
        // Booleans travel as the ints 1 or 0, and readFromParcel maps only exactly 1 back to true.
        dest.writeInt(isOK?1:0);
        dest.writeString(eventType);
        dest.writeString(eventStatus);
        dest.writeInt(viewed?1:0);
    }

    public static final Parcelable.Creator<IBIPRHistoryEvent> CREATOR = new Parcelable.Creator<IBIPRHistoryEvent>() {
        @Override
        public IBIPRHistoryEvent createFromParcel(final Parcel source) {
            return new IBIPRHistoryEvent(source);
        }

        @Override
        public IBIPRHistoryEvent[] newArray(final int size) {
            return new IBIPRHistoryEvent[size];
        }
    };

    public void readFromParcel(Parcel dest) {
        caller = dest.readParcelable(IBIPRUser.class.getClassLoader());
        // readList appends to the list it is given rather than replacing it, so a list is created
        // only when none exists yet; any entries already in it stay ahead of the ones read.
        if (participants == null) participants = new ArrayList<IBIPRUser>();
        dest.readList(participants, IBIPRUser.class.getClassLoader());
        durationMs = dest.readLong();
        channelName = dest.readString();
        startTimeMs = dest.readLong();
        isOK= dest.readInt()==1;
        eventType = dest.readString();
        eventStatus = dest.readString();
        viewed = dest.readInt()==1;
    }
}
