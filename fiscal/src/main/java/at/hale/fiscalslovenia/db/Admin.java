/*
 * A Driver for the administrator, created active with a localized name and the given PIN; its name
 * and active flag ignore setters.
 */
package at.hale.fiscalslovenia.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.hale.fiscalslovenia.R;

public class Admin extends Driver {

	public static final String GOD_KEY = "GOD_KEY_PLACEHOLDER";
	
	public static final Parcelable.Creator<Admin> CREATOR = new Parcelable.Creator<Admin>() {
	    public Admin createFromParcel(Parcel in) {
	        return new Admin(in);
	    }

	    public Admin[] newArray(int size) {
	        return new Admin[size];
	    }
	};
	
	public Admin(Context context, String pin) {
		super(null, context.getString(R.string.Admin), pin, null, true);
	}
	
	private Admin(Parcel in) {
		super(in);
	}
	
	public boolean isGod() {
		// True only when a non-empty PIN is set and authenticate accepts GOD_KEY, that is, the
		// account is active and its PIN equals that key.
		return this.needsAuthentication() && this.authenticate(GOD_KEY);
	}

	@Override
	public Driver setActive(boolean active) {
		// Admin cannot be deactivated.
		return this;
	}

	@Override
	public Driver setName(String name) {
		// Admin name is static
		return this;
	}
}
