/*
 * Pairs a timer's text value with a flag that blocks no-customer requests.
 */
package android.taxi.model;

public class DrivingTimerAtLocationData {
	public String timerVStringValue;
	public boolean noCustomerRequestCanBeSent;
	
	public DrivingTimerAtLocationData(String timerVStringValue, boolean noCustomerRequestCanBeSent){
		this.timerVStringValue = timerVStringValue;
		this.noCustomerRequestCanBeSent = noCustomerRequestCanBeSent;
	}
}
