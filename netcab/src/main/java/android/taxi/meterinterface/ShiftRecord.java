/*
 * Holds the totals of one driver shift as twenty text fields and writes them out as a single line.
 * Values arrive through the full constructor, the setters or direct field access, and each of
 * these stores them unchanged. formatShiftRecord then joins them in declaration order with "||"
 * after each one. No parsing or checking of the values takes place here.
 */
package android.taxi.meterinterface;

public class ShiftRecord {

	/**
	 * Every field is public and may be null; formatShiftRecord treats null and an empty string
	 * alike.
	 */
	public String shiftNo;
	public String carNo;
	public String driverNo;
	/**
	 * Date and time values are kept as the given text, and no format is enforced.
	 */
	public String dateTimeShiftStart;
	public String dateTimeShiftEnd;
	/**
	 * Counts, distances, times and amounts are also plain strings, so any arithmetic on them needs
	 * parsing by the caller.
	 */
	public String tripsQty;
	public String unitsQty;
	public String totalDist;
	public String hiredDist;
	public String forhireDist;
	public String dailyDist;
	public String hiredDistTariff1;
	public String hiredDistTariff2;
	public String blackTripDist;
	public String waitingTime;
	public String fareAmount;
	public String extraCharges;
	public String creditCardAmount;
	public String taxAmount;
	public String tipsAmount;
	
	/**
	 * Leaves every field null. formatShiftRecord then prints twenty "-" fields, "-||-||...-||",
	 * which is 60 characters.
	 */
	public ShiftRecord() {		
	}
	
	/**
	 * Arguments follow the field declaration order, which is also the output order of
	 * formatShiftRecord. Swapping two arguments therefore still compiles but misplaces values.
	 */
	public ShiftRecord(String shiftNo, String carNo, String driverNo, String dateTimeShiftStart, String dateTimeShiftEnd,
						String tripsQty, String unitsQty, String totalDist, String hiredDist, String forhireDist, 
						String dailyDist, String hiredDistTariff1, String hiredDistTariff2, String blackTripDist,
						String waitingTime, String fareAmount, String extraCharges, String creditCardAmount,
						String taxAmount, String tipsAmount){
		this.shiftNo = shiftNo; 
		this.carNo = carNo; 
		this.driverNo = driverNo; 
		this.dateTimeShiftStart = dateTimeShiftStart;
		this.dateTimeShiftEnd = dateTimeShiftEnd;
		this.tripsQty = tripsQty; 
		this.unitsQty = unitsQty; 
		this.totalDist = totalDist; 
		this.hiredDist = hiredDist; 
		this.forhireDist = forhireDist; 
		this.dailyDist = dailyDist; 
		this.hiredDistTariff1 = hiredDistTariff1; 
		this.hiredDistTariff2 = hiredDistTariff2; 
		this.blackTripDist = blackTripDist; 
		this.waitingTime = waitingTime; 
		this.fareAmount = fareAmount; 
		this.extraCharges = extraCharges; 
		this.creditCardAmount = creditCardAmount; 
		this.taxAmount = taxAmount; 
		this.tipsAmount = tipsAmount;
	}
	
	/**
	 * Each field is written as itself if non-empty, otherwise as "-", and is always followed by
	 * "||", so the result holds exactly twenty fields and ends with the separator. For shiftNo
	 * "7", carNo "" and driverNo "15" with the rest null, the output starts "7||-||15||-||".
	 * Values are not escaped, so no field may contain "||" if the line is to split back into
	 * twenty parts. A literal "-" also cannot be told apart from a missing value.
	 */
	public String formatShiftRecord(){
		String formattedString = "";
		
		if (shiftNo != null && shiftNo.length() > 0)
			formattedString += shiftNo;
		else
			formattedString += "-";
		// The separator is appended outside the if/else, so it follows the field in both cases.
		formattedString += "||";
		
		if (carNo != null && carNo.length() > 0)
			formattedString += carNo;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (driverNo != null && driverNo.length() > 0)
			formattedString += driverNo;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (dateTimeShiftStart != null && dateTimeShiftStart.length() > 0)
			formattedString += dateTimeShiftStart;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (dateTimeShiftEnd != null && dateTimeShiftEnd.length() > 0)
			formattedString += dateTimeShiftEnd;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (tripsQty != null && tripsQty.length() > 0)
			formattedString += tripsQty;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (unitsQty != null && unitsQty.length() > 0)
			formattedString += unitsQty;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (totalDist != null && totalDist.length() > 0)
			formattedString += totalDist;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (hiredDist != null && hiredDist.length() > 0)
			formattedString += hiredDist;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (forhireDist != null && forhireDist.length() > 0)
			formattedString += forhireDist;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (dailyDist != null && dailyDist.length() > 0)
			formattedString += dailyDist;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (hiredDistTariff1 != null && hiredDistTariff1.length() > 0)
			formattedString += hiredDistTariff1;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (hiredDistTariff2 != null && hiredDistTariff2.length() > 0)
			formattedString += hiredDistTariff2;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (blackTripDist != null && blackTripDist.length() > 0)
			formattedString += blackTripDist;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (waitingTime != null && waitingTime.length() > 0)
			formattedString += waitingTime;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (fareAmount != null && fareAmount.length() > 0)
			formattedString += fareAmount;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (extraCharges != null && extraCharges.length() > 0)
			formattedString += extraCharges;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (creditCardAmount != null && creditCardAmount.length() > 0)
			formattedString += creditCardAmount;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (taxAmount != null && taxAmount.length() > 0)
			formattedString += taxAmount;
		else
			formattedString += "-";
		formattedString += "||";
		
		if (tipsAmount != null && tipsAmount.length() > 0)
			formattedString += tipsAmount;
		else
			formattedString += "-";
		// The last field gets a trailing separator too, so every field is terminated the same way.
		formattedString += "||";
				
		return formattedString;
	}

	/**
	 * Setters assign without checks; passing null or "" makes the field print as "-".
	 */
	public void setShiftNo(String shiftNo) {
		this.shiftNo = shiftNo;
	}
	
	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}
	
	public void setDriverNo(String driverNo) {
		this.driverNo = driverNo;
	}
	
	public void setDateTimeShiftStart(String dateTimeShiftStart) {
		this.dateTimeShiftStart = dateTimeShiftStart;
	}
	
	public void setDateTimeShiftEnd(String dateTimeShiftEnd) {
		this.dateTimeShiftEnd = dateTimeShiftEnd;
	}
	
	public void setTripsQty(String tripsQty) {
		this.tripsQty = tripsQty;
	}
	
	public void setUnitsQty(String unitsQty) {
		this.unitsQty = unitsQty;
	}
	
	public void setTotalDist(String totalDist) {
		this.totalDist = totalDist;
	}
	
	public void setHiredDist(String hiredDist) {
		this.hiredDist = hiredDist;
	}
	
	public void setForhireDist(String forhireDist) {
		this.forhireDist = forhireDist;
	}
	
	public void setDailyDist(String dailyDist) {
		this.dailyDist = dailyDist;
	}
	
	public void setHiredDistTariff1(String hiredDistTariff1) {
		this.hiredDistTariff1 = hiredDistTariff1;
	}
	
	public void setHiredDistTariff2(String hiredDistTariff2) {
		this.hiredDistTariff2 = hiredDistTariff2;
	}
	
	public void setBlackTripDist(String blackTripDist) {
		this.blackTripDist = blackTripDist;
	}
	
	public void setWaitingTime(String waitingTime) {
		this.waitingTime = waitingTime;
	}
	
	public void setFareAmount(String fareAmount) {
		this.fareAmount = fareAmount;
	}
	
	public void setExtraCharges(String extraCharges) {
		this.extraCharges = extraCharges;
	}
	
	public void setCreditCardAmount(String creditCardAmount) {
		this.creditCardAmount = creditCardAmount;
	}
	
	public void setTaxAmount(String taxAmount) {
		this.taxAmount = taxAmount;
	}
	
	public void setTipsAmount(String tipsAmount) {
		this.tipsAmount = tipsAmount;
	}
}
