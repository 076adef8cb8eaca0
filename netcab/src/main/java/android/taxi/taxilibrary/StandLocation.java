package android.taxi.taxilibrary;

import android.location.Location;

/**
 * The average position of a stand, as the stand list gives it.
 */
public class StandLocation {
	public double Lat;
	public double Lon;

	public Location getLocation() {
		Location location = new Location("stand");
		location.setLatitude(Lat);
		location.setLongitude(Lon);
		return location;
	}
}
