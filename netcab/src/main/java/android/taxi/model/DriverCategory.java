/*
 * Driver category: its display name, its number and whether it is checked.
 */
package android.taxi.model;

public class DriverCategory {
	public boolean IsCategoryChecked;
	public String CategoryName;
	public int CategoryNumber;
}
