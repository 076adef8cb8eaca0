/*
 * Request body carrying a VAT number for a company search.
 */
package android.taxi.model;

public class InvoiceCompanySearchRequestData {
	public String VatNumber;
}
