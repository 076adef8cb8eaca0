/*
 * Public-field record of a fixed-price route with its location name, price, integer coordinates
 * and a deleted flag.
 */
package android.taxi.model;

public class FixedPriceRoute{
	public int idFixedPriceRoute;
	public String location;
	public double price;
	public int lat;
	public int lon;
	public boolean deleted;
}
