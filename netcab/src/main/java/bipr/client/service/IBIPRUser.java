/*
 * Describes one user as the client sees them: identity, presence, talking and mute state,
 * selection, channel membership, and unread voice, text and missed-call counters. It moves between
 * processes as a Parcelable. equals and hashCode use only the id, while natural ordering is by
 * alias. Unread totals across users live in static counters that change together with each
 * instance's own counters, so every IBIPRUser in the process shares them.
 */
package bipr.client.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IBIPRUser implements Parcelable, Comparable<IBIPRUser> {

	public static final int USERSTATE_NONE = 0;
	public static final int USERSTATE_MUTED = 1;
	public static final int USERSTATE_DEAFENED = 2;
	public static final int TALKINGSTATE_PASSIVE = 0;
	public static final int TALKINGSTATE_TALKING = 1;
	public static final int TALKINGSTATE_SHOUTING = 2;
	public static final int TALKINGSTATE_WHISPERING = 3;

	public int id;
	public String name;
	public String alias;
	public int session;
	public boolean isCurrent;
	public boolean isOnline;
	public int talkingState;
	public boolean deafened;
	public boolean muted;
	public int userState;
	public int lastchannel;
	public boolean isSelected;
	public float averageAvailable;
	public IBIPRUserType userType;
	/**
	 * Static, so every instance shares it, and it is never written to the Parcel.
	 */
	public static IBIPRChannel currentChannel;
	public boolean mAllowMap;
    public boolean mInCall;
	/**
	 * Running total across all users, changed only by incMessageVoiceCount and
	 * decMessageVoiceCount; setMessageVoiceCount leaves it untouched.
	 */
	private static int mSumMessageVoiceCount;
	public int mMessageVoiceCount;
    private static int mSumMessageTextCount;
	public int mMessageTextCount;
	public int mMissedCallCount;

    public List<Integer> channelList = new ArrayList<>();

	public static int getSumMessageVoiceCount() {
		return mSumMessageVoiceCount;
	}
	public int getTalkingState() {
		return talkingState;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isDeafened() {
		return deafened;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setDeafened(boolean deafened) {
		this.deafened = deafened;
	}

	public int getLastChannel() {
		return lastchannel;
	}

    public static int getSumMessageTextCount() {
        return mSumMessageTextCount;
    }

	@Override
	public final boolean equals(final Object o) {
		if (!(o instanceof IBIPRUser)) {
			return false;
		}
	    return id == ((IBIPRUser) o).id;
	}

	public final List<Integer> getChannelList() {
		return channelList;
	}

	@Override
	public final int hashCode() {
		return id;
	}

	public enum IBIPRUserType {
		Regular,
		NagoyaBus,
		NagoyaAndroidDispatcher,
		NagoyaPCDispatcher,
		GenericBus,
		GenericPCDispatcher
	}

	public IBIPRUser() {
	}

	public IBIPRUser(final Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Placeholder int that readFromParcel reads and discards, so the two must stay paired.
		dest.writeInt(0);
		dest.writeInt(session);
		dest.writeInt(id);
		dest.writeInt(isOnline?1:0);
		dest.writeString(name);
		dest.writeString(alias);
		dest.writeFloat(averageAvailable);
		dest.writeInt(getTalkingState());
		// Stored by ordinal, so userType must be non-null here, and the enum's constant order must
		// match on both ends; reading maps the value back through values()[ordinal].
		dest.writeInt(userType.ordinal());
		dest.writeInt(lastchannel);

        // Six booleans packed into one array; readFromParcel expects exactly this count and this
        // order.
        boolean[] boolArr = {isCurrent, muted, deafened, mAllowMap, mInCall, isSelected};
		dest.writeBooleanArray(boolArr);

		// Written as a generic list; Parcel writes the Integer elements natively.
		dest.writeList(channelList);
    }

	public void readFromParcel(final Parcel dest) {
		// Discards the placeholder int that writeToParcel writes first.
		dest.readInt();
		session = dest.readInt();
		id = dest.readInt();
		isOnline = dest.readInt()==1;
		name = dest.readString();
		alias = dest.readString();
		averageAvailable = dest.readFloat();
		talkingState = dest.readInt();
		userType = IBIPRUserType.values()[dest.readInt()];
		lastchannel = dest.readInt();

        boolean[] arrHasChecked = new boolean[6];
		// readBooleanArray throws if the stored array length is not 6.
		dest.readBooleanArray(arrHasChecked);
		isCurrent = arrHasChecked[0];
        muted = arrHasChecked[1];
        deafened =  arrHasChecked[2];
        mAllowMap = arrHasChecked[3];
        mInCall = arrHasChecked[4];
        isSelected = arrHasChecked[5];

		if (this.channelList == null) this.channelList = new ArrayList<>();

		// readList appends, so any entries already in channelList stay ahead of the ones read.
		dest.readList(channelList, getClass().getClassLoader());
    }

	public static final Parcelable.Creator<IBIPRUser> CREATOR = new Parcelable.Creator<IBIPRUser>() {
		@Override
		public IBIPRUser createFromParcel(final Parcel source) {
			return new IBIPRUser(source);
		}

		@Override
		public IBIPRUser[] newArray(final int size) {
			return new IBIPRUser[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isAllowMap() {
		return mAllowMap;
	}

	public void setAllowMap(boolean mAllowMap) {
		this.mAllowMap = mAllowMap;
	}

	@Override
	public int compareTo(IBIPRUser other) {
		// Orders by alias with String.compareTo, which is case-sensitive, so both aliases must be
		// non-null.
		return this.alias.compareTo(other.alias);
	}

    public boolean isInCall() {
        return mInCall;
    }

    public void setInCall(boolean mInCall) {
        this.mInCall = mInCall;
    }

	public int getMessageVoiceCount() {
		return mMessageVoiceCount;
	}

	public void setMessageVoiceCount(int messageVoiceCount) {
		this.mMessageVoiceCount = messageVoiceCount;
	}

	public void incMessageVoiceCount() {
		mSumMessageVoiceCount++;
		mMessageVoiceCount++;
	}

	public void decMessageVoiceCount() {
		// Lowers each counter by one but never below zero. Example: with a total of 3 and this
		// user's count at 0, the total becomes 2 while this user's count stays 0.
		mSumMessageVoiceCount = mSumMessageVoiceCount>0?--mSumMessageVoiceCount:0;
		mMessageVoiceCount = mMessageVoiceCount>0?--mMessageVoiceCount:0;
	}

    public int getMessageTextCount() {
        return mMessageTextCount;
    }

    public void setMessageTextCount(int messageTextCount) {
        this.mMessageTextCount = messageTextCount;
    }
    public void incMessageTextCount() {
        mSumMessageTextCount++;
        mMessageTextCount++;
    }

    public void decMessageTextCount() {
        // Clamps at zero in the same way as the voice counters.
        mSumMessageTextCount = mSumMessageTextCount>0?--mSumMessageTextCount:0;
        mMessageTextCount = mMessageTextCount>0?--mMessageTextCount:0;
    }

	public int getMissedCallCount() {
		return mMissedCallCount;
	}
	public void incMissedCallCount() {
		mMissedCallCount++;
	}

	public void decMissedCallCount() {
		// Clamps at zero like the message counters, and no static total tracks it.
		mMissedCallCount = mMissedCallCount>0?--mMissedCallCount:0;
	}
}
