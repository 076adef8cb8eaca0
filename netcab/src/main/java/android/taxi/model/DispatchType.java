/*
 * Dispatch type: its title and whether drivers may opt out of it.
 */
package android.taxi.model;

public class DispatchType {
	public String Title;
	public boolean DriverMayOptOut;
}
