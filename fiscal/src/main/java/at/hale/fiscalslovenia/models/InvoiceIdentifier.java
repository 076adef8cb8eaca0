/*
 * Three-part invoice identifier made of the premise ID, the device ID and the invoice number. The
 * number arrives as an int but is stored as its decimal string, so the JSON carries it quoted.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class InvoiceIdentifier {
	@SerializedName("BusinessPremiseID")
	private final String mBusinessPremiseId;
	@SerializedName("ElectronicDeviceID")
	private final String mElectronicDeviceId;
	@SerializedName("InvoiceNumber")
	private final String mInvoiceNumber;

	InvoiceIdentifier(String businessPremiseId, String electronicDeviceId, int invoiceNumber) {
		this.mBusinessPremiseId = businessPremiseId;
		this.mElectronicDeviceId = electronicDeviceId;
		// For example, 42 becomes "42", and a negative number keeps its minus sign.
		this.mInvoiceNumber = String.valueOf(invoiceNumber);
	}

}
