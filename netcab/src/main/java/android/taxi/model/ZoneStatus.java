/*
 * Adds counts of taken and taken-while-driving units, a numeric id and a selection flag, which
 * starts false, to the stand's name and free count.
 */
package android.taxi.model;

public class ZoneStatus extends StandStatus {


	private static final String TAG = ZoneStatus.class.getSimpleName();
	
	private int takenNo;
	private int takenDrivingNo;
	private long id;
	private boolean selected;
	
	public ZoneStatus(String name, int freeNo, int takenNo, int takenDrivingNo, long id) {
		super(name, freeNo);
		this.takenNo = takenNo;
		this.takenDrivingNo = takenDrivingNo;
		this.id = id;
		this.selected = false;
	}

	/**
	 * Same as the first constructor, but passes the show-logged-units text to StandStatus.
	 * StandStatus applies the "1" check and the settings switch.
	 */
	public ZoneStatus(String name, int freeNo, int takenNo, int takenDrivingNo, long id, String showStandLoggedUnits) {
		super(name, freeNo, showStandLoggedUnits);
		this.takenNo = takenNo;
		this.takenDrivingNo = takenDrivingNo;
		this.id = id;
		this.selected = false;
	}


	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}
	
	public int getZoneTakenNo() {
		return this.takenNo;
	}
	
	public int getZoneTakenDrivingNo() {
		return this.takenDrivingNo;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
