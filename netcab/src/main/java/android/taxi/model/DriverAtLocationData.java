/*
 * Snapshot of a driver's position relative to a target: the target's id, address and Location, the
 * driver's Location, and the distance between them. A flag records whether the driver was already
 * told they were close, so that a caller can show the notice once.
 */
package android.taxi.model;

import android.location.Location;

public class DriverAtLocationData {
	/**
	 * Stored exactly as passed in; nothing here recomputes it when either location changes.
	 */
	private float distance;
	private Location driverLocation;
	private int targetId;
	private String address;
	private Location targetLocation;
	/**
	 * Starts false, because the constructor does not set it.
	 */
	private boolean driverWasNotifiedAboutBeingCloseToTarget;
	
	public DriverAtLocationData(int targetId, String address, Location target, Location driver, float distance){
		this.targetId = targetId;
		this.address = address;
		this.targetLocation = target;
		this.driverLocation = driver;
		this.distance = distance;
	}
	public int getTargetId() {
		return targetId;
	}
	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Location getTargetLocation() {
		return targetLocation;
	}
	public void setTargetLocation(Location targetLocation) {
		this.targetLocation = targetLocation;
	}
	public Location getDriverLocation() {
		return driverLocation;
	}
	public void setDriverLocation(Location driverLocation) {
		this.driverLocation = driverLocation;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public boolean driverWasNotifiedAboutBeingCloseToTarget() {
		return driverWasNotifiedAboutBeingCloseToTarget;
	}
	/**
	 * Callers set this after notifying the driver and read it before notifying again.
	 */
	public void setDriverWasNotifiedAboutBeingCloseToTarget(boolean driverWasNotifiedAboutBeingCloseToTarget){
		this.driverWasNotifiedAboutBeingCloseToTarget = driverWasNotifiedAboutBeingCloseToTarget;
	}
	
}
