/*
 * Splits a gross amount into a taxable base and a tax at one rate. For example, a rate of 0.22 and
 * an amount of 12.20 give a TaxRate of 22.0, a TaxableAmount of 10.0 and a TaxAmount of 2.2.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("FieldCanBeLocal")
public class Vat {
	@SerializedName("TaxRate")
	private final double mTaxRate;
	@SerializedName("TaxableAmount")
	private final double mTaxableAmount;
	@SerializedName("TaxAmount")
	private final double mTaxAmount;

	Vat(double taxRate, double invoiceAmount) {
		// The rate is stored as a percentage, so callers pass it as a fraction; the later steps
		// divide it by 100 again.
		mTaxRate = ServerInvoice.round(taxRate * 100d);
		mTaxableAmount = ServerInvoice.round(invoiceAmount / (mTaxRate / 100d + 1d));
		mTaxAmount = ServerInvoice.round(mTaxableAmount * mTaxRate / 100d);
	}

}
