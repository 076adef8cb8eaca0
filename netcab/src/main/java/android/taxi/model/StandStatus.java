/*
 * Holds a stand's name, its number of free units and whether logged units should be shown;
 * ZoneStatus builds on it.
 */
package android.taxi.model;

import android.taxi.util.NetCabSettings;

public class StandStatus {
	
	private static final String TAG = StandStatus.class.getSimpleName();
	
	protected String name;
	protected int freeNo;
	protected boolean showStandLoggedUnits;
	
	public StandStatus(String name, int freeNo){
		this.name = name;
		this.freeNo = freeNo;
		this.showStandLoggedUnits = false;
	}

	public StandStatus(String name, int freeNo, String showStandLoggedUnits){
		this.name = name;
		this.freeNo = freeNo;
		// True only when the text is exactly "1" and the display setting is enabled. The text must
		// not be null, because compareTo is called on it.
		this.showStandLoggedUnits = ((showStandLoggedUnits.compareTo("1") == 0) && NetCabSettings.getEnableStandLoggedUnitsDisplay());
	}
	
	public String getName(){
		return name;
	}
	
	public int getFreeNo(){
		return freeNo;
	}

	public boolean getShowStandLoggedUnits() {return showStandLoggedUnits;}

}
