/*
 * Holds one auction offer shown to the driver and the driver's choices about it. The constructor
 * turns null or "-" text values into null, so callers can test for null alone. It also records the
 * moment the object was built. setSelected and setTimeSelected share the timeSelected and
 * AnnouncedTime state: selecting an offer for which no time was picked fills in a default first.
 * getAuctionTimes parses the stored comma-separated string into integers on every call, and the
 * expanded flags only keep view state.
 */
package android.taxi.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class Auction {
	/**
	 * Of these fields, the constructor turns customerDestination, remark, timeToTarget,
	 * preorderTime, company and category into null when they are given null or "-". address is
	 * kept exactly as given, and stand and zone stay null unless one of the longer constructors
	 * sets them.
	 */
	private String address, customerDestination, remark, timeToTarget, preorderTime, company, category, stand, zone;
	private long id;
	private boolean selected;
	/**
	 * A value of 0 means no time position was picked yet, and setSelected relies on that.
	 */
	private int timeSelected;
	/**
	 * Written together with timeSelected by setTimeSelected, which is the only place the shown
	 * code sets it.
	 */
	public int AnnouncedTime = 0;
	private long timeStarted;
	private int licMaxPickupTime;
	private int customerNumber;
	/**
	 * Raw comma-separated list such as "5,10,15", parsed each time getAuctionTimes is called.
	 */
	private String auctionTimes;
	private boolean detailsExpanded = false;
	private boolean auctionTimesExpanded = false;
	private static final String TAG = "Auction";
	
	Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes){
		
		super();
		this.address = address;
		this.customerDestination = customerDestination;
		// The check reads the parameter and not the field, so the assignment above is overridden
		// for null or "-".
		if(customerDestination == null || customerDestination.equals("-")){this.customerDestination = null;}
		this.remark = remark;
		if(remark == null || remark.equals("-")){this.remark = null;}
		this.timeToTarget = timeToTarget;
		if(timeToTarget == null  || timeToTarget.equals("-")){this.timeToTarget = null;}
		this.preorderTime = preorderTime;
		if(preorderTime == null || preorderTime.equals("-")){this.preorderTime = null;}
		this.company = company;
		if(company == null || company.equals("-")){this.company = null;}
		this.category = category;
		if(category == null || category.equals("-")){this.category = null;}
		
		this.id = id;
		this.selected = false;
		this.timeSelected = 0;
		// Wrapping the value in a Date gives back the same milliseconds, so this is the wall-clock
		// time when the object was built, and it is never changed after that.
		this.timeStarted = new Date(System.currentTimeMillis()).getTime();
		
		this.licMaxPickupTime = licMaxPickupTime;
		this.customerNumber = customerNumber;
		this.auctionTimes = auctionTimes;

		Log.d(TAG, "Auction...ctor");
	}
	
	Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes, String stand){
		// Only stand is added here, so zone stays null and getZone returns "".
		this(address, customerDestination, remark, timeToTarget, preorderTime, company, id, category, licMaxPickupTime, customerNumber, auctionTimes);
		this.stand = stand;
	}

	Auction(String address, String customerDestination, String remark, String timeToTarget, String preorderTime, String company, long id, String category, int licMaxPickupTime, int customerNumber, String auctionTimes, String stand, String zone){
		this(address, customerDestination, remark, timeToTarget, preorderTime, company, id, category, licMaxPickupTime, customerNumber, auctionTimes);
		this.stand = stand;
		this.zone = zone;
		
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public long getId(){
		return this.id;
	}
	
	public String getAddress() {
		return address;
	}

	public String getCustomerDestination() {
		return customerDestination;
	}

	public String getRemark() {
		return remark;
	}

	public String getTimeToTarget() {
		return timeToTarget;
	}

	public String getPreorderTime() {
		return preorderTime;
	}

	public String getCategory() {
		return this.category;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Selecting an offer whose timeSelected is still 0 sets position 3 and announced time 3.
		// Deselecting leaves the values alone, so selecting the offer again brings back the
		// earlier choice.
		if(selected){
			if(this.getTimeSelected() == 0){
				// default time position and announced time when nothing was chosen yet
				this.setTimeSelected(3, 3);
			}
		}
		this.selected = selected;
	}
	
	public int getTimeSelected() {
		return timeSelected;
	}

	public void setTimeSelected(int timeSelected, int customerTime) {
		this.timeSelected = timeSelected;
		this.AnnouncedTime = customerTime;
	}
	
	public String getCompany() {
		return company;
	}
	
	public long getTimeStarted(){
		return timeStarted;
	}
	
	public int getLicMaxPickupTime(){
		return this.licMaxPickupTime;
	}
	
	public int getCustomerNumber(){
		return this.customerNumber;
	}
	
	public ArrayList<Integer> getAuctionTimes(){
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		// A null string, an empty string or the literal text "null" all produce an empty list.
		if(this.auctionTimes != null && this.auctionTimes.length()>0 && this.auctionTimes.compareTo("null") != 0){
			String[] tempStringTimes = this.auctionTimes.split(",");
			
			for(String currTime : tempStringTimes){
				// Each piece must be a bare integer: "5,10" gives [5, 10], but a piece such as "
				// 10" or an empty piece from "5,,10" makes Integer.parseInt throw
				// NumberFormatException.
				ret.add(Integer.parseInt(currTime));
			}
		}
		return ret;
	}

	public String getStand() {
		// Null is returned as "" so callers can show the value directly.
		if(this.stand == null){
			return "";
		}
		return stand;
	}
	public String getZone() {
		if(this.zone == null){
			return "";
		}
		return zone;
	}

	public boolean isDetailsExpanded() {
		return detailsExpanded;
	}

	public void setDetailsExpanded(boolean detailsExpanded) {
		this.detailsExpanded = detailsExpanded;
	}

	public boolean isAuctionTimesExpanded() {
		return auctionTimesExpanded;
	}

	public void setAuctionTimesExpanded(boolean auctionTimesExpanded) {
		this.auctionTimesExpanded = auctionTimesExpanded;
	}
}
