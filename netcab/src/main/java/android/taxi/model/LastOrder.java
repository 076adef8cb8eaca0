/*
 * Holds one past order as shown to the driver: times, addresses, people involved, notes and a
 * numeric status with its display text. Each constructor stores ctx before calling
 * setStatusString, which needs it to read the status text from string resources. The larger
 * constructors chain to the fourteen-argument one and then turn "-" into "" for purchase order,
 * customer number, dispatch type, types and discounted price. Changing the status later does not
 * update the text unless setStatusString is called as well.
 */
package android.taxi.model;

import android.content.Context;
import android.taxi.R;

import java.util.Date;

public class LastOrder {
	/**
	 * The fields given "" here stay "" when a shorter constructor does not set them. id,
	 * dispatchTime, address, dispatcher and statusString have no default and hold whatever the
	 * constructor assigns.
	 */
	private String id, dispatchTime, destination = "", remark = "", address, dispatcher, statusString, arrivingIn = "", operator = "", lastUpdater = "", orderNote = "", tripRemark = "", purchaseOrder = "", customerNum = "", dispatchType = "", types = "", discountedPrice = "";
	private Date orderTime;
	private int status;
	/**
	 * Needed only by setStatusString, and it must be non-null before that method runs.
	 */
	private Context ctx;
	private static final String TAG = "LastOrder";
	
	public LastOrder(String time, String id, String addr, Context ctx){
		super();
		dispatchTime = time;
		this.id = id;
		dispatcher = "";
		this.address = addr;
		// This constructor has no status parameter, so status 4 is used and its text is looked up
		// at once.
		status = 4;
		this.ctx = ctx;
		
		// ctx is assigned just above this call, which needs it to read resources.
		setStatusString(status);
	}
	public LastOrder(String time, String id, String addr, String disp, Date ordTime, int stat, Context ct){
		super();
		dispatchTime = time;
		this.id = id;
		this.dispatcher = disp;
		this.address = addr;
		this.orderTime = ordTime;
		status = stat;
		this.ctx = ct;
		
		setStatusString(status);
	}

	public LastOrder(String time, String id, String addr, String disp,
			Date ordTime, int stat, String r, Context ct){
		super();
		dispatchTime = time;
		this.id = id;
		this.dispatcher = disp;
		this.address = addr;
		this.orderTime = ordTime;
		status = stat;
		// Passing null here replaces the "" default with null.
		this.remark = r;
		this.ctx = ct;
		
		setStatusString(status);
	}
	
	public LastOrder(String time, String id, String addr, String disp,
					 Date ordTime, int stat, String r, String arrIn, Context ct){
			super();
			dispatchTime = time;
			this.id = id;
			this.dispatcher = disp;
			this.address = addr;
			this.orderTime = ordTime;
			status = stat;
			this.remark = r;
			this.arrivingIn = arrIn;
			this.ctx = ct;
			
			setStatusString(status);
	}
	
	/**
	 * Base constructor used by the longer ones, and the only one that sets operator, lastUpdater,
	 * orderNote, tripRemark and destination.
	 */
	public LastOrder(String time, String id, String addr, String disp,
					 Date ordTime, int stat, String r, String arrIn,
					 String operator, String lastUpdater, String orderNote,
					 String tripRemark, String destination, Context ct){
			super();
			dispatchTime = time;
			this.id = id;
			this.dispatcher = disp;
			this.address = addr;
			this.orderTime = ordTime;
			status = stat;
			this.remark = r;
			this.arrivingIn = arrIn;
			this.ctx = ct;
			this.operator = operator;
			this.lastUpdater = lastUpdater;
			this.orderNote = orderNote;
			this.tripRemark = tripRemark;
			this.destination = destination;
			
			setStatusString(status);
	}
	
	public LastOrder(String time, String id, String addr, String disp,
			 Date ordTime, int stat, String r, String arrIn,
			 String operator, String lastUpdater, String orderNote,
			 String tripRemark, String destination, String purchaseOrder,
			 String customerNum, Context ct){
			// The base constructor runs first, including the status lookup, and the two extra
			// values are normalized after it.
			this(time, id, addr, disp, ordTime, stat, r, arrIn, operator,
					lastUpdater, orderNote, tripRemark, destination, ct);
			// compareTo("-") == 0 means the value is exactly "-". For example, "-" becomes "" and
			// "PO-7" is kept as it is. A null value throws NullPointerException.
			this.purchaseOrder = purchaseOrder.compareTo("-") == 0? "" : purchaseOrder;
			this.customerNum = customerNum.compareTo("-") == 0? "" : customerNum;
	}
	
	public LastOrder(String time, String id, String addr, String disp,
			 Date ordTime, int stat, String r, String arrIn,
			 String operator, String lastUpdater, String orderNote,
			 String tripRemark, String destination, String purchaseOrder,
			 String customerNum, String dispatchType, String types,
			 Context ct){
			this(time, id, addr, disp, ordTime, stat, r, arrIn, operator,
					lastUpdater, orderNote, tripRemark, destination, ct);
			
			this.purchaseOrder = purchaseOrder.compareTo("-") == 0? "" : purchaseOrder;
			this.customerNum = customerNum.compareTo("-") == 0? "" : customerNum;
			this.dispatchType = dispatchType.compareTo("-") == 0? "" : dispatchType;
			this.types = types.compareTo("-") == 0? "" : types;
	}
	
	public LastOrder(String time, String id, String addr, String disp,
			 Date ordTime, int stat, String r, String arrIn,
			 String operator, String lastUpdater, String orderNote,
			 String tripRemark, String destination, String purchaseOrder,
			 String customerNum, String dispatchType, String types, String discountedPrice, 
			 Context ct){
			this(time, id, addr, disp, ordTime, stat, r, arrIn, operator,
					lastUpdater, orderNote, tripRemark, destination, ct);
			
			this.purchaseOrder = purchaseOrder.compareTo("-") == 0? "" : purchaseOrder;
			this.customerNum = customerNum.compareTo("-") == 0? "" : customerNum;
			this.dispatchType = dispatchType.compareTo("-") == 0? "" : dispatchType;
			this.types = types.compareTo("-") == 0? "" : types;
			// equals("-") gives the same test as the compareTo form used above.
			this.discountedPrice = discountedPrice.equals("-") ? "" : discountedPrice;
	}
	

	public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}
	
	public void setDispatchTime(String time){
		this.dispatchTime = time;
	}
	
	public String getDispatchTime(){
		return this.dispatchTime;
	}
	
	public void setOrderTime(Date time){
		this.orderTime = time;
	}

	public Date getOrderTime(){
		return this.orderTime;
	}
	
	public void setAddress(String addr){
		this.address = addr;
	}

	public String getAddress(){
		return this.address;
	}
	
	public void setDispatcher(String disp){
		this.dispatcher = disp;
	}

	public String getDispatcher(){
		return this.dispatcher;
	}
	
	/**
	 * Only the number changes here; getStatusString keeps returning the old text until
	 * setStatusString is called.
	 */
	public void setStatus(int st){
		this.status = st;
	}
	
	public int getStatus(){
		return this.status;
	}
	
	public void setRemark(String remark){
		this.remark = remark;
	}

	public String getRemark(){
		return this.remark;
	}
	
	public void setArrivingIn(String arrIn){
		this.arrivingIn = arrIn;
	}
	
	public String getArrivingIn(){
		return this.arrivingIn;
	}

	/**
	 * Maps codes 0 to 8 to the matching string resources. Any other code leaves statusString
	 * unchanged, so a constructor given code 9 leaves it null.
	 */
	public void setStatusString(int status) {
		 switch (status){
         case 0:
             this.statusString = ctx.getResources().getString(R.string.target_status_0);
             break;
         case 1:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_1);
             break;
         case 2:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_2);
             break;
         case 3:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_3);
             break;
         case 4:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_4);
             break;
         case 5:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_5);
             break;
         case 6:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_6);
             break;
         case 7:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_7);
             break;
         case 8:
        	 this.statusString = ctx.getResources().getString(R.string.target_status_8);
             break;
		 }
	}
	
	/**
	 * Returns the text from the last setStatusString call that matched a code from 0 to 8.
	 */
	public String getStatusString(){
		return this.statusString;
	}
	
	public void setOperator(String op){
		this.operator = op;
	}
	
	public String getOperator(){
		return this.operator;
	}
	
	public void setLastUpdater(String lastUpd){
		this.lastUpdater = lastUpd;
	}
	
	public String getLastUpdater(){
		return this.lastUpdater;
	}
	
	public void setDestination(String dest){
		this.destination = dest;
	}
	
	public String getDestination(){
		return this.destination;
	}

	public void setOrderNote(String note){
		this.orderNote = note;
	}
	
	public String getOrderNote(){
		return this.orderNote;
	}
	
	public void setTripRemark(String tripRem){
		this.tripRemark = tripRem;
	}
	
	public String getTripRemark(){
		return this.tripRemark;
	}
	
	public String getPurchaseOrder() {
		return this.purchaseOrder;
	}
	public String getCustomerNum() {
		return this.customerNum;
	}
	
	public String getDispatchType() {
		return this.dispatchType;
	}
	public String getTypes() {
		return this.types;
	}
	public String getDiscountedPrice(){
		return discountedPrice;
	}
}
