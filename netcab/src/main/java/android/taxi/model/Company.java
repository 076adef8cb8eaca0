/*
 * Public-field pair of a company id and its title.
 */
package android.taxi.model;

public class Company{
	public int companyID;
	public String title;
}
