/*
 * Holds an ErrorCode and ErrorMessage pair as strings. Both fields are final and are exposed only
 * through getters.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Error {
	@SerializedName("ErrorCode")
	private final String mCode;
	@SerializedName("ErrorMessage")
	private final String mMessage;

	Error(String code, String message) {
		mCode = code;
		mMessage = message;
	}

	public String getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
