/*
 * Invoice reply model with a Header, the UniqueInvoiceID string kept as mEor, and an optional
 * Error. hasError is true exactly when an Error object is present, and getEor returns whatever
 * UniqueInvoiceID held, or null if it was absent.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class InvoiceResponse {
	@SerializedName("Header")
    private final Header mHeader;
	@SerializedName("UniqueInvoiceID")
	private final String mEor;
	@SerializedName("Error")
	private final Error mError;

	InvoiceResponse(Header header, String eor, Error error) {
        mHeader = header;
        mEor = eor;
		mError = error;
	}

	public String getEor() {
		return mEor;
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
