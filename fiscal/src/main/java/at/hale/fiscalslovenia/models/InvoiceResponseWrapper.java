/*
 * Outer layer matching a JSON object whose InvoiceResponse key holds the invoice reply, which the
 * getter returns unchanged.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class InvoiceResponseWrapper {
	@SerializedName("InvoiceResponse")
	private final InvoiceResponse mInvoiceResponse;

	InvoiceResponseWrapper(InvoiceResponse response) {
		mInvoiceResponse = response;
	}

    public InvoiceResponse getInvoiceResponse() {
        return mInvoiceResponse;
    }
}
