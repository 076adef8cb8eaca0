/*
 * Result of a company search: the company's name, postal text and street.
 */
package android.taxi.model;

public class InvoiceCompanySearchResponseData {
	public String CompanyName;
	public String Post;
	public String Street;
}
