/*
 * Holds one contact record: time, number, status and info text.
 */
package android.taxi.model;

public class ContactInfo {
	private String time;
	private String number;
	private String status;
	private String info;
	
	private static final String TAG = "ContactInfo";

	public ContactInfo(String time, String number, String status, String info){
		super();
		this.time = time;
		// "CALL" is removed first, then every remaining "C". For example, "CALL123" becomes "123"
		// and "C45" becomes "45". A null number throws NullPointerException here.
		this.number = number.replace("CALL", "").replace("C", "");
		this.status = status;
		this.info = info;
	}
	/**
	 * time and status stay null with this constructor.
	 */
	public ContactInfo(String number, String info){
		super();
		this.number = number.replace("CALL", "").replace("C", "");
		this.info = info;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public String getTime(){
		return time;
	}

	/**
	 * Unlike the constructors, the setter stores the number without removing any text.
	 */
	public void setNumber(String number){
		this.number = number;
	}
	
	public String getNumber(){
		return number;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setContactInfo(String info){
		this.info = info;
	}
	
	public String getContactInfo(){
		return this.info;
	}

}
