/*
 * Links a driver to a dispatch type, with the opt-out flag and the nested type.
 */
package android.taxi.model;

public class DriverDispatchType {
	public int IdDriverDispatchType;
	public int IdDriver;
	public int IdDispatchType;
	public boolean OptedOut;
	public DispatchType DispatchType;
}
