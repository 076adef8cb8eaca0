/*
 * Holds one row of the drivers table and moves it between a Cursor, ContentValues for saving, and
 * a Parcel. Setters mark the row changed and return this for chaining. save writes the name, PIN,
 * tax id and active flag, and keeps the id that the inherited save returns. authenticate and
 * needsAuthentication decide a login from the active flag and the PIN.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.netzarchitekten.tools.db.TableRow;

import java.util.Locale;

public class Driver extends TableRow implements Parcelable {
	
	public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
	    public Driver createFromParcel(Parcel in) {
	        return new Driver(in);
	    }

	    public Driver[] newArray(int size) {
	        return new Driver[size];
	    }
	};
	
	private Long mId;
	private String mName;
	private String mPin;
	private Integer mTaxId;
	private boolean mActive;
	
	public Driver(Drivers table, Cursor c) {
		super(table, c);
		mName = getString(c, Drivers.COL_NAME);
		mPin = getString(c, Drivers.COL_PIN);
		mTaxId = getIntObj(c, Drivers.COL_TAX_ID);
		mActive = getBoolean(c, Drivers.COL_ACTIVE);
		mId = getLongObj(c, Drivers.COL_ID);
	}
	
	public Driver(Drivers table, String name, String pin, Integer taxId, boolean active) {
		super(table);
		mName = name;
		mPin = pin;
		// A tax id that is null, zero or below is stored as null, so 0 becomes null.
		mTaxId = taxId != null && taxId > 0 ? taxId : null;
		mActive = active;
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them: a long, two strings, then
	 * four ints.
	 */
	protected Driver(Parcel in) {
		mId = in.readLong();
		// writeToParcel encodes a null id as -1, so any value of 0 or below becomes null again;
		// the tax id gets the same treatment.
		if (mId <= 0) {
			mId = null;
		}
		mName = in.readString();
		mPin = in.readString();
		mTaxId = in.readInt();
		if (mTaxId <= 0) {
			mTaxId = null;
		}
		mActive = (in.readInt() != 0);
		mStored = (in.readInt() != 0);
		mChanged = (in.readInt() != 0);
	}

	/**
	 * An empty or null PIN means no check, so an active driver with an empty PIN passes with any
	 * input, while an inactive driver always fails.
	 */
	public boolean authenticate(String pin) {
		// Driver must be active; if a PIN is set, it must match.
		return mActive && (!this.needsAuthentication() || mPin.equals(pin));
	}
	
	public boolean delete() {
		return this.delete(mId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Long getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public Integer getTaxId() {
		return mTaxId;
	}

	public boolean isActive() {
		return mActive;
	}
	
	public boolean needsAuthentication() {
		return !TextUtils.isEmpty(mPin);
	}
	
	@Override
	public Driver save() {
		ContentValues cv = new ContentValues();
		
		cv.put(Drivers.COL_NAME, mName);
		cv.put(Drivers.COL_PIN, mPin);
		cv.put(Drivers.COL_TAX_ID, mTaxId);
		cv.put(Drivers.COL_ACTIVE, mActive ? 1 : 0);

		// The returned id replaces mId, and delete uses that same field.
		mId = this.save(cv, mId);
		return this;
	}
	
	public Driver setActive(boolean active) {
		mChanged = true;
		mActive = active;
		return this;
	}
	
	public Driver setName(String name) {
		mChanged = true;
		mName = name;
		return this;
	}
	
	public Driver setPin(String pin) {
		mChanged = true;
		mPin = pin;
		return this;
	}
	
	public Driver setTaxId(Integer taxId) {
		mChanged = true;
		mTaxId = taxId;
		return this;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s[mId=%d, mName=%s, mPin=%s, mTaxId=%d, mActive=%b]", getClass().getName(), mId, mName, mPin, mTaxId, mActive);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId == null ? -1 : mId);
		dest.writeString(mName);
		dest.writeString(mPin);
		dest.writeInt(mTaxId == null ? -1 : mTaxId);
		dest.writeInt(mActive ? 1 : 0);
		dest.writeInt(mStored ? 1 : 0);
		dest.writeInt(mChanged ? 1 : 0);
	}
}
