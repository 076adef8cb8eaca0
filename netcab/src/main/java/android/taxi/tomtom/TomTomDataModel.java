/*
 * Immutable record of one position fix for a trip: trip id, date-time string, latitude, longitude
 * and vehicle type, all set once in the constructor and only read back through the getters.
 */
package android.taxi.tomtom;

public class TomTomDataModel {
	private final int tripId;
	private final String dateTime;
	private final double latitude;
	private final double longitude;
	private final String vehicleType;

	public TomTomDataModel(int tripId, String dateTime, double latitude, double longitude, String vehicleType) {
		this.tripId = tripId;
		this.dateTime = dateTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.vehicleType = vehicleType;
	}

	public int getTripId() {
		return tripId;
	}

	public String getDateTime() {
		return dateTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getVehicleType() {
		return vehicleType;
	}
}
