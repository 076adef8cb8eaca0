/*
 * Holds one taximeter trip as string fields and turns it into two outgoing forms: a JSON string
 * from createJSONObject and a "||"-delimited line from formatTripRecord. A record is filled either
 * all at once through a constructor, as the Digitax trip-report parser does, or piece by piece
 * through the setters. setFare is the one setter with logic. It reads the trip fare discount from
 * NetCabSettings and also writes the static totalFare and finalFare. Those statics are shared by
 * every instance, so they hold whatever the most recent setFare call on any record left there.
 */
package android.taxi.meterinterface;

import android.taxi.util.NetCabSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class TripRecord {


    /**
     * Shared across all instances: the fare passed to the most recent setFare call, before any
     * discount.
     */
    public static String totalFare;
    /**
     * Shared across all instances: the fare after discount from the most recent setFare call. It
     * is the same string as totalFare when the discount setting is zero.
     */
    public static String finalFare;

    /**
     * Sets every string field except softwareTaximeterFare, which stays null; targetPaymentType
     * stays 0. Values are stored exactly as given, with no parsing, so a fare passed here skips
     * the discount that setFare applies.
     */
    public TripRecord(String carNumber, String date, String driverNo, String tripConsecutiveNo, String fare,
                      String extraFare, String tips, String startTime, String endTime, String totalDistance,
                      String hiredDistance, String tripType, String  paymentType, String creditCardNo,
                      String expirationDate, String authNo, String batchNo, String topSpeed, String discount,
                      String coupon, String isFixedPrice, String idTarget) {
        this.carNumber = carNumber;
        this.date = date;
        this.driverNo = driverNo;
        this.tripConsecutiveNo = tripConsecutiveNo;
        this.fare = fare;
        this.extraFare = extraFare;
        this.tips = tips;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDistance = totalDistance;
        this.hiredDistance = hiredDistance;
        this.tripType = tripType;
        this.paymentType = paymentType;
        this.creditCardNo = creditCardNo;
        this.expirationDate = expirationDate;
        this.authNo = authNo;
        this.batchNo = batchNo;
        this.topSpeed = topSpeed;
        this.discount = discount;
        this.coupon = coupon;
        this.isFixedPrice = isFixedPrice;
        this.idTarget = idTarget;
    }

    /**
     * Same as the 22-argument constructor plus softwareTaximeterFare, which createJSONObject and
     * formatTripRecord both write out.
     */
    public TripRecord(String carNumber, String date, String driverNo, String tripConsecutiveNo, String fare,
                      String extraFare, String tips, String startTime, String endTime, String totalDistance,
                      String hiredDistance, String tripType, String  paymentType, String creditCardNo,
                      String expirationDate, String authNo, String batchNo, String topSpeed, String discount,
                      String coupon, String isFixedPrice, String idTarget, String softwareTaximeterFare) {
        this.carNumber = carNumber;
        this.date = date;
        this.driverNo = driverNo;
        this.tripConsecutiveNo = tripConsecutiveNo;
        this.fare = fare;
        this.extraFare = extraFare;
        this.tips = tips;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDistance = totalDistance;
        this.hiredDistance = hiredDistance;
        this.tripType = tripType;
        this.paymentType = paymentType;
        this.creditCardNo = creditCardNo;
        this.expirationDate = expirationDate;
        this.authNo = authNo;
        this.batchNo = batchNo;
        this.topSpeed = topSpeed;
        this.discount = discount;
        this.coupon = coupon;
        this.isFixedPrice = isFixedPrice;
        this.idTarget = idTarget;
        this.softwareTaximeterFare = softwareTaximeterFare;
    }

    /**
     * Leaves every string field null and targetPaymentType 0, for callers that fill fields through
     * the setters.
     */
    public TripRecord() {}

    private String carNumber;
    private String date;
    private String driverNo;
    private String tripConsecutiveNo;
    private String fare;
    private String extraFare;
    private String tips;
    private String startTime;
    private String endTime;
    private String totalDistance;
    private String hiredDistance;
    private String tripType;
    private String paymentType;
    private String creditCardNo;
    private String expirationDate;
    private String authNo;
    private String batchNo;
    private String topSpeed;
    /**
     * Written by formatTripRecord but not included in createJSONObject.
     */
    private String discount;
    private String coupon;
    private String isFixedPrice;
    private String idTarget;

    /**
     * Kept as an int apart from the string fields; neither createJSONObject nor formatTripRecord
     * includes it.
     */
    private int targetPaymentType;

    private String softwareTaximeterFare;


    /**
     * Writes one key per field, named after the field; discount and targetPaymentType are not
     * written. A null field leaves its key out, because JSONObject.put with a null value removes
     * the name. On a JSONException the stack trace is printed, and the keys put up to that point
     * are still returned.
     */
    public String createJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("carNumber", carNumber);
            obj.put("date", date);
            obj.put("driverNo", driverNo);
            obj.put("tripConsecutiveNo", tripConsecutiveNo);
            obj.put("fare", fare);
            obj.put("softwareTaximeterFare", softwareTaximeterFare);
            obj.put("extraFare", extraFare);
            obj.put("tips", tips);
            obj.put("startTime", startTime);
            obj.put("endTime", endTime);
            obj.put("totalDistance", totalDistance);
            obj.put("hiredDistance", hiredDistance);
            obj.put("tripType", tripType);
            obj.put("paymentType", paymentType);
            obj.put("creditCardNo", creditCardNo);
            obj.put("expirationDate", expirationDate);
            obj.put("authNo", authNo);
            obj.put("batchNo", batchNo);
            obj.put("topSpeed", topSpeed);
            obj.put("coupon", coupon);
            obj.put("isFixedPrice", isFixedPrice);
            obj.put("idTarget", idTarget);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Returns a string with all fields of the trip separated by ||, empty fields shown as "-"
     */
    public String formatTripRecord() {
        // Field order here differs from the constructor order, and whatever splits the line
        // depends on it. Null and empty both become "-", and every field, the last included, is
        // followed by "||". For example, fare "300" with all else null gives "300||-||-||…",
        // covering 22 fields and ending in "||".
        String str = "";
        if (fare!=null && fare.length()>0) { str+=fare; } else { str+="-"; }
        str+="||";
        if (expirationDate!=null && expirationDate.length()>0) { str+=expirationDate; } else { str+="-"; }
        str+="||";
        if (paymentType!=null && paymentType.length()>0) { str+=paymentType; } else { str+="-"; }
        str+="||";
        if (authNo!=null && authNo.length()>0) { str+=authNo; } else { str+="-"; }
        str+="||";
        if (tripType!=null && tripType.length()>0) { str+=tripType; } else { str+="-"; }
        str+="||";
        if (topSpeed!=null && topSpeed.length()>0) { str+=topSpeed; } else { str+="-"; }
        str+="||";
        if (creditCardNo!=null && creditCardNo.length()>0) { str+=creditCardNo; } else { str+="-"; }
        str+="||";
        if (extraFare!=null && extraFare.length()>0) { str+=extraFare; } else { str+="-"; }
        str+="||";
        if (batchNo!=null && batchNo.length()>0) { str+=batchNo; } else { str+="-"; }
        str+="||";
        if (hiredDistance!=null && hiredDistance.length()>0) { str+=hiredDistance; } else { str+="-"; }
        str+="||";
        if (driverNo!=null && driverNo.length()>0) { str+=driverNo; } else { str+="-"; }
        str+="||";
        if (totalDistance!=null && totalDistance.length()>0) { str+=totalDistance; } else { str+="-"; }
        str+="||";
        if (carNumber!=null && carNumber.length()>0) { str+=carNumber; } else { str+="-"; }
        str+="||";
        if (tips!=null && tips.length()>0) { str+=tips; } else { str+="-"; }
        str+="||";
        if (tripConsecutiveNo!=null && tripConsecutiveNo.length()>0) { str+=tripConsecutiveNo; } else { str+="-"; }
        str+="||";
        if (discount!=null && discount.length()>0) { str+=discount; } else { str+="-"; }
        str+="||";
        if (startTime!=null && startTime.length()>0) { str+=startTime; } else { str+="-"; }
        str+="||";
        if (endTime!=null && endTime.length()>0) { str+=endTime; } else { str+="-"; }
        str+="||";
        if (coupon!=null && coupon.length()>0) { str+=coupon; } else { str+="-"; }
        str+="||";
        if (isFixedPrice!=null && isFixedPrice.length()>0) { str+=isFixedPrice; } else { str+="-"; }
        str+="||";
        if (idTarget!=null && idTarget.length()>0) { str+=idTarget; } else { str+="-"; }
        str+="||";
        if (softwareTaximeterFare!=null && softwareTaximeterFare.length()>0) { str+=softwareTaximeterFare; } else { str+="-"; }
        str+="||";
        return str;
    }

    public void setDate(String d) {
        date = d;
    }
    public void setStartTime(String st) {
        startTime = st;
    }
    public void setTripConsecutiveNo(String tcn) {
        tripConsecutiveNo = tcn;
    }

    public void setEndTime(String et) {
        endTime = et;
    }

    public void setFare(String f) {

        // Zero means no discount; any other value is taken as a percentage off, read fresh on
        // every call.
        if (NetCabSettings.getTripFareDiscount() == 0) {
            // No discount: use the value as it is
            this.fare = f;
            TripRecord.totalFare = f;
            TripRecord.finalFare = f;
        } else {
            // With discount: keep the full value as extra fare and apply the discount to the fare
            TripRecord.totalFare = f;
            this.extraFare = f;
            // Example: discount 10 and f "300" give 300 * 90 / 100 = 270.0, stored as "270.0",
            // while extraFare and totalFare keep "300". f must parse as a float, otherwise a
            // NumberFormatException is thrown after totalFare and extraFare were already
            // overwritten.
            this.fare = String.valueOf((Float.parseFloat(this.extraFare) * (100 - NetCabSettings.getTripFareDiscount())) / 100);
            TripRecord.finalFare = this.fare;

            // Debug
            TaxiMeterInterface.log("extraFare:" + extraFare);
            TaxiMeterInterface.log("fare:" + fare);
        }
    }

    public void setSoftwareTaximeterFare(String softwareTaximeterFare) {
        this.softwareTaximeterFare = softwareTaximeterFare;
    }

    public void setDiscount(String d) {
        discount = d;
    }

    public void setHiredDistance(String hd) {
        hiredDistance = hd;
    }

    /**
     * Returns 0 when topSpeed is null or not a number, since either parse exception is caught. For
     * example, the parser's three-character "085" reads as 85.0.
     */
    public float getTopSpeed() {
        float ts = 0f;
        try {
            ts = Float.parseFloat(topSpeed);
        } catch (Exception e) {

        }
        return ts;
    }

    public void setTopSpeed(float f) {
        // Stores the float's decimal form, e.g. 85f becomes "85.0", not the three-digit text the
        // Digitax parser supplies.
        topSpeed = String.valueOf(f);
    }

    public String getTripRecordMessage() {
        return "";
    }


    public String getDriverNo() { return driverNo; }

    public String getHiredDistance() {
        return hiredDistance;
    }

    public String getTripConsecutiveNo() {
        return tripConsecutiveNo;
    }

    public String getFare() {
        return fare;
    }

    public String getExtraFare() { return extraFare; }

    public void setExtraFare(String ef) {
        extraFare = ef;
    }

    /**
     * Writes paymentType, the field sent under the "paymentType" JSON key and third in
     * formatTripRecord.
     */
    public void setPaymentMethod(String pm) {
        paymentType = pm;
    }


    public void setCoupon(String cp) {
        coupon = cp;
    }

    public void setIsFixedPrice(String fp) {
        isFixedPrice = fp;
    }

    public String getIsFixedPrice() {
        return isFixedPrice;
    }

    public void setTripType(String tt) {
        tripType = tt;
    }

    public String getTripType() {
        return tripType;
    }

    public String getIdTarget() {
        return idTarget;
    }

    public void setIdTarget(String idTarget) {
        this.idTarget = idTarget;
    }

    public int getTargetPaymentType() {
        return targetPaymentType;
    }

    public void setTargetPaymentType(int targetPaymentType) {
        this.targetPaymentType = targetPaymentType;
    }


}
