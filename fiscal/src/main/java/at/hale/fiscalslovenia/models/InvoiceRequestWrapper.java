/*
 * Outermost layer of an invoice payload, nesting an InvoiceRequest under the key InvoiceRequest.
 * Its public constructors mirror InvoiceRequest's package-private ones, so code outside the
 * package builds the whole Header, Invoice and identifier tree through this class alone.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

@SuppressWarnings({"unused", "WeakerAccess"})
public class InvoiceRequestWrapper {
	@SerializedName("InvoiceRequest")
	private final InvoiceRequest mInvoiceRequest;

	public InvoiceRequestWrapper(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi) {
		mInvoiceRequest = new InvoiceRequest(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi);
	}

	// This overload also passes the four reference arguments, which end up as the single
	// ReferenceInvoice entry of the nested invoice.
	public InvoiceRequestWrapper(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi, String referenceBusinessPremiseId, String referenceElectronicDeviceId, int referenceInvoiceNumber, Calendar referenceTimestamp) {
		mInvoiceRequest = new InvoiceRequest(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi, referenceBusinessPremiseId, referenceElectronicDeviceId, referenceInvoiceNumber, referenceTimestamp);
	}

}
