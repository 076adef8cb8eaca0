/*
 * Middle layer of an invoice payload: a new Header plus a ServerInvoice, under the keys Header and
 * Invoice. Both constructors forward their arguments unchanged to the matching ServerInvoice
 * constructor. The longer one also takes the premise, device, number and timestamp of a referenced
 * invoice, which ServerInvoice turns into a one-element ReferenceInvoice list.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

@SuppressWarnings({"unused", "WeakerAccess"})
public class InvoiceRequest {

	@SerializedName("Header")
	private final Header mHeader = new Header();
	@SerializedName("Invoice")
	private final ServerInvoice mInvoice;

	InvoiceRequest(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi) {
		mInvoice = new ServerInvoice(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi);
	}

	InvoiceRequest(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi, String referenceBusinessPremiseId, String referenceElectronicDeviceId, int referenceInvoiceNumber, Calendar referenceTimestamp) {
		mInvoice = new ServerInvoice(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi, referenceBusinessPremiseId, referenceElectronicDeviceId, referenceInvoiceNumber, referenceTimestamp);
	}

}
