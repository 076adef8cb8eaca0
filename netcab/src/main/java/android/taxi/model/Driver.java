/*
 * Immutable record of a driver's name, unit, master flag, last login and status, with only the
 * alarm flag changeable afterwards.
 */
package android.taxi.model;

public class Driver {
	private String name;
	private String lastname;
	private int unit_id;
	private boolean master;
	private String lastLogin;
	/**
	 * Not set by the constructor, so it starts false until setAlarm is called.
	 */
	private boolean alarm;
	private int status;
	
	private static final String TAG = "Driver";
	
	public Driver(String _name, String _lastname, int _unit_id, boolean _master, String lstLogin, int _status){
		name = _name;
		lastname = _lastname;
		unit_id = _unit_id;
		master = _master;
		lastLogin = lstLogin;
		status = _status;
	}

	public int getUnitId(){
		return unit_id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getLastname(){
		return lastname;
	}
	
	public String getLastLogin(){
		return lastLogin;
	}
	
	public boolean getMaster(){
		return master;
	}

	public boolean getAlarm(){
		return alarm;
	}
	
	public void setAlarm(boolean a){
		alarm = a;
	}
	
	public int getStatus(){
		return this.status;
	}

}
