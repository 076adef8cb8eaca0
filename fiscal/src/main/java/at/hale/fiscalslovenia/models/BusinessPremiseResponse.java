/*
 * Gson model for a premise reply holding a Header and an optional Error. hasError is true exactly
 * when the Error field is non-null, for example when the JSON carried an Error object.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BusinessPremiseResponse {
	@SerializedName("Header")
	private final Header mHeader;
	@SerializedName("Error")
	private final Error mError;

	BusinessPremiseResponse(Header header, Error error) {
		mHeader = header;
		mError = error;
	}

	public Error getError() {
		return mError;
	}

    public Header getHeader() {
        return mHeader;
    }

	public boolean hasError() {
        return mError != null;
    }
}
