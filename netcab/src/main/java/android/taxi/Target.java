/*
 * Holds one taxi order that arrives as a text message and is parsed into typed fields, plus state
 * the app updates while the order is handled. The main constructor splits a "||"-separated message
 * into positional fields, treats "-" (or "null" at some later positions) as an absent value, and
 * converts numbers, flags, the payment kind, a voucher and an estimated price. While parsing it
 * can also rebuild a static list of dispatch times shared by every instance, derived from
 * Model._allDispatchTimes and the order's maximum pickup minutes. The remaining members are
 * accessors, a few of which normalise their input: the address setter, the payment-kind setter and
 * the played-alarm counter.
 */
package android.taxi;

import android.taxi.model.Model;
import android.taxi.model.TargetCompanyData;
import android.taxi.model.Voucher;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Target {
	private String address;
    private String remark = null;
    private String orderCompany = null;
    private String preorder = null;
    private String destination = null;
    private String timeToTarget = null;
    private String passenger = null;
    private String client = null;
    private String comapnyOrderNote = null;
    private int driverPickupMin;
    /**
     * Defaults to 3, the same value the constructor falls back to when field 10 is not a valid
     * integer.
     */
    private int dispatchType = 3;
    /**
     * Defaults to 5, which is also the fallback when field 12 is not a valid integer.
     */
    private int maximumDriverPickupMinutes = 5;
    private boolean delayedPayment;
    private boolean isPreorder;
    private BigDecimal defaultTaxRate;
    private String tripRemark;
    private String dispatchAt;
    private Boolean noCustomerRequest = false;
    private Boolean unitNotifyPending = false;
    private Boolean driverAtLocation = false;
    private String driverAtLocationTime;
    /**
     * Wall-clock milliseconds taken at the start of the parsing constructor; it has no setter,
     * unlike millisTargetReceived.
     */
    private long received;
    private double latitude;
    private double longitude;
    private double latitudeDest;
    private double longitudeDest;
    /**
     * Kept at 4.6 when field 19 is absent or "-".
     */
    private float voucherPrice = 4.6f;
    private String idTarget;
    private String phoneNumber;
    private String unitId;
    private String dispatcher;
    private int status;
    private String typeOfPayment;
    private int typeOfPaymentNumber;
    private String preferedTariff;
    private String category;
    private String comment;
    /**
     * Stays -1 unless field 20 supplies a value.
     */
    private int targetCancelTime = -1;
    private boolean manualPickup;
    private String zone;
    private String stand;
    private int idTariff;
    private int driverAnnouncedPickupMin;
    private int secondsToTarget;
    private long millisTargetReceived;
    private boolean signatureInvoice;
    private String dispatchTypeTargetAcceptTimes;
    private int targetVehicleCustomerNum;
    private int targetVehicleKidsNum;
    private double estimatedPrice;
    private int idClient;
    private String customerEmail = "";
    private Voucher voucher;
    private TargetCompanyData companyData;
    /**
     * Positional indices into the split message; positions 20 to 27 are read with literal numbers
     * in the constructor instead of constants.
     */
    private static int ADDRESS_INDEX; //0
    private static int ORDER_COMPANY_INDEX = 1;
    private static int PREORDER_INDEX = 2;
    private static int LATITUDE_INDEX = 3;
    private static int LONGITUDE_INDEX = 4;
    private static int DESTINATION_INDEX = 5;
    private static int REMARK_INDEX = 6;
    private static int TIME_TO_TARGET_INDEX = 7;
    private static int CLIENT_INDEX = 8;
    private static int COMPANY_ORDER_NOTE_INDEX = 9;
    private static int DISPATCH_TYPE_INDEX = 10;
    private static int DELAYED_PAYMENT_INDEX = 11;
    private static int MAXIMUM_TARGET_PICKUP_MINUTES_INDEX = 12;
    private static int PASSENGER_INDEX = 13;
    private static int TYPE_OF_PAYMENT = 14;
    private static int PREFERED_TARIFF = 15;
    private static int CATEGORY = 16;
    private static int COMMENT = 17;
    private static int TARGET_ID = 18;
    private static int COUPON_VALUE_INDEX = 19;
    private static int EXPECTED_DATA_LENGTH = 20;
    /**
     * Static, so each parse that reads field 12 replaces the list seen through every instance; it
     * stays null until the first such parse.
     */
    private static ArrayList<Integer> dispatchTimes;
    private static final String TAG = "Target";
    private int minus = 2;

    private boolean streetPickup;

    //COUNTER
    private int playedAlarms;

    //TARGET STATUS RELATED CONSTANT
    public enum TargetStatus {
        NEW_TARGET, ASSIGNING_UNIT, DRIVING_TO_TARGET, CUSTOMER_IN_VEHICLE, TARGET_DONE, NO_CUSTOMER, CANCELLED, UNHANDLED, DELETED
    }

    /**
     * Each optional field is read only when the array is long enough to hold its index, so shorter
     * messages leave later fields at their defaults. String.split drops trailing empty strings, so
     * "addr||-||" yields two elements and every field from index 2 on keeps its default. Latitude,
     * longitude, voucher price, cancel time, payment number and tariff id are parsed without a
     * catch, so a present but non-numeric value there makes the constructor throw.
     */
    public Target(String t) {
        Log.d(TAG, t);
        // fields are separated by "||"
        String[] array = t.split("\\|\\|");

        received = new Date().getTime();
        manualPickup = false;
        // The id starts as the first field and is replaced only when field 18 is present and not
        // "-".
        idTarget = array[ADDRESS_INDEX];

        if (array.length >= 0) {
            address = array[ADDRESS_INDEX];
        }

        if (array.length >= ORDER_COMPANY_INDEX + 1) {
            if (!array[ORDER_COMPANY_INDEX].equalsIgnoreCase("-")) {
                orderCompany = array[ORDER_COMPANY_INDEX];
                Log.d(TAG, "orderCompany "+orderCompany);
            }
        }
        if (array.length >= PREORDER_INDEX + 1) {
            if (!array[PREORDER_INDEX].equalsIgnoreCase("-")) {
                // For comma parts p0,p1,p2,p3,p4 the text becomes "p2.p1.p0 p3:p4", with a
                // one-digit last part padded; parts A,B,C,7,5 give "C.B.A 7:05".
                String split[] = array[PREORDER_INDEX].split(",");
                // Any other number of parts leaves preorder null.
                if (split.length == 5) {
                    preorder = split[2] + "." + split[1] + "." + split[0] + " " + split[3] + ":" + (split[4].length() == 1 ? "0"+split[4] : split[4]);
                    Log.d(TAG, "preorder "+preorder);
                }
            }
        }

        if (array.length >= LATITUDE_INDEX + 1) {
            // No "-" check here or for longitude: a present coordinate must be a parsable double.
            latitude = Double.parseDouble(array[LATITUDE_INDEX]);
        }
        if (array.length >= LONGITUDE_INDEX + 1) {
            longitude = Double.parseDouble(array[LONGITUDE_INDEX]);
        }
        if (array.length >= DESTINATION_INDEX + 1) {
            if (!array[DESTINATION_INDEX].equalsIgnoreCase("-")) {
                destination = array[DESTINATION_INDEX];
                Log.d(TAG, "destination "+destination);
            }
        }

        if (array.length >= REMARK_INDEX + 1) {
            if (!array[REMARK_INDEX].equalsIgnoreCase("-")) {
                remark = array[REMARK_INDEX];
                Log.d(TAG, "remark "+remark);
            }
        }

        if (array.length >= TIME_TO_TARGET_INDEX + 1) {
            if (!array[TIME_TO_TARGET_INDEX].equalsIgnoreCase("-")) {
                timeToTarget = array[TIME_TO_TARGET_INDEX];
                Log.d(TAG, "time_to_target "+timeToTarget);
            }
        }

        if (array.length >= CLIENT_INDEX + 1) {
            if (!array[CLIENT_INDEX].equalsIgnoreCase("-")) {
                client = array[CLIENT_INDEX];
                Log.d(TAG, "client "+client);
            }
        }

        if (array.length >= COMPANY_ORDER_NOTE_INDEX + 1) {
            if (!array[COMPANY_ORDER_NOTE_INDEX].equalsIgnoreCase("-")) {
                comapnyOrderNote = array[COMPANY_ORDER_NOTE_INDEX];
                Log.d(TAG, "comapnyOrderNote "+comapnyOrderNote);
            }
        }

        if (array.length >= DISPATCH_TYPE_INDEX + 1) {
            if (!array[DISPATCH_TYPE_INDEX].equalsIgnoreCase("-")) {
                try {
                    dispatchType = Integer.parseInt(array[DISPATCH_TYPE_INDEX]);
                }
                catch (Exception e) {
                    // A non-numeric value falls back to 3, matching the field default.
                    dispatchType = 3;
                }
                Log.d(TAG, "dispatchType "+dispatchType);
            }
        }

        if (array.length >= DELAYED_PAYMENT_INDEX + 1) {
            if (!array[DELAYED_PAYMENT_INDEX].equalsIgnoreCase("-")) {
                try {
                    // parseBoolean gives true only for "true" in any letter case and false for any
                    // other text.
                    delayedPayment = Boolean.parseBoolean(array[DELAYED_PAYMENT_INDEX]);
                }
                catch (Exception e) {
                    delayedPayment = false;
                }
                Log.d(TAG, "delayedPayment "+delayedPayment);
            }
        }

        if (array.length >= MAXIMUM_TARGET_PICKUP_MINUTES_INDEX + 1) {
            if (!array[MAXIMUM_TARGET_PICKUP_MINUTES_INDEX].equalsIgnoreCase("-")) {
                try {
                    // A valid value rebuilds the shared dispatch-time list; when the field is
                    // absent or "-" the list from an earlier parse is kept as it was.
                    maximumDriverPickupMinutes = Integer.parseInt(array[MAXIMUM_TARGET_PICKUP_MINUTES_INDEX]);
                    //inicijaliziranje liste za dispatch target
                    updateCurrentDispatchTimes(maximumDriverPickupMinutes);
                }
                catch (Exception e) {
                    maximumDriverPickupMinutes = 5; // default value for max waiting time
                    updateCurrentDispatchTimes(maximumDriverPickupMinutes);
                }
                Log.d(TAG, "maximumDriverPickupMinutes " + maximumDriverPickupMinutes);
            }
        }

        if (array.length >= PASSENGER_INDEX + 1) {
            if (!array[PASSENGER_INDEX].equalsIgnoreCase("-")) {
                passenger = array[PASSENGER_INDEX];
                Log.d(TAG, "passenger "+passenger);
            }
        }

        if (array.length >= TYPE_OF_PAYMENT + 1) {
            if (!array[TYPE_OF_PAYMENT].equalsIgnoreCase("-")) {
                typeOfPayment = array[TYPE_OF_PAYMENT];
                // Exact matches map to numbers 1 to 5; after those, any text containing lowercase
                // "na" but not "gotovina" maps to 1, and that test runs before the "iPay" check
                // that gives 7. Text matching none leaves the number unchanged, which is 0 on a
                // fresh instance.
                if (typeOfPayment.equals("na ra\u0414\u040cun")) {
                    typeOfPaymentNumber = 1;
                }
                else if (typeOfPayment.equals("gotovina")) {
                    typeOfPaymentNumber = 2;
                }
                else if (typeOfPayment.equals("moneta")) {
                    typeOfPaymentNumber = 3;
                }
                else if (typeOfPayment.equals("kartica")) {
                    typeOfPaymentNumber = 4;
                }
                else if (typeOfPayment.equals("kupon")) {
                    typeOfPaymentNumber = 5;
                }
                else if (typeOfPayment.contains("na") && !typeOfPayment.contains("gotovina")) {
                    // na zase u sebi sadrže i na racun, to nam treba ako tako nastane greška sa enkodingom
                    typeOfPaymentNumber = 1;
                }
                else if (typeOfPayment.equals("iPay")) {
					typeOfPaymentNumber = 7;
                }
                Log.d(TAG, "typeOfPayment "+typeOfPayment);
            }
        }

        if (array.length >= PREFERED_TARIFF + 1) {
            if (!array[PREFERED_TARIFF].equalsIgnoreCase("-")) {
                preferedTariff = array[PREFERED_TARIFF];
                Log.d(TAG, "preferedTariff "+preferedTariff);
            }
        }

        if (array.length >= CATEGORY + 1) {
            if (!array[CATEGORY].equalsIgnoreCase("-")) {
                category = array[CATEGORY];
                Log.d(TAG, "category "+category);
            }
        }

        if (array.length >= COMMENT + 1) {
            if (!array[COMMENT].equalsIgnoreCase("-")) {
                comment = array[COMMENT];
                Log.d(TAG, "comment "+comment);
            }
        }

        if (array.length >= TARGET_ID + 1) {
            if (!array[TARGET_ID].equalsIgnoreCase("-")) {
                // Replaces the id taken from the first field.
                idTarget = array[TARGET_ID];
                Log.d(TAG, "TARGET_ID "+idTarget);
            }
        }
        if (array.length >= COUPON_VALUE_INDEX + 1) {
            if (!array[COUPON_VALUE_INDEX].equalsIgnoreCase("-")) {
                // Must be a parsable float when present and not "-".
                voucherPrice = Float.parseFloat(array[COUPON_VALUE_INDEX]);
                Log.d(TAG, "Voucher price "+voucherPrice);
            }
        }

        if (array.length >= 21) {
            if (!array[20].equalsIgnoreCase("-")) {
                // From here on positions are literal numbers rather than named constants.
                targetCancelTime = Integer.parseInt(array[20]);
                Log.d(TAG, "targetCancelTime "+targetCancelTime);
            }
        }

        if (array.length >= 22) {
            if (!array[21].equalsIgnoreCase("-")) {
                // Overrides whatever number the payment text at field 14 produced.
                typeOfPaymentNumber = Integer.parseInt(array[21]);
                Log.d(TAG, "typeOfPaymentNumber "+typeOfPaymentNumber);
            }
        }

        if (array.length >= 23) {
            if (!array[22].equalsIgnoreCase("-")) {
                idTariff = Integer.parseInt(array[22]);
                Log.d(TAG, "idTariff "+idTariff);
            }
        }

        if (array.length >= 24) {
            if (!array[23].equalsIgnoreCase("-")) {
                signatureInvoice = Boolean.parseBoolean(array[23]);
                Log.d(TAG, "signatureInvoice "+signatureInvoice);
            }
        }

        if (array.length >= 26) {
            // At this position the text "null", not "-", marks the value as absent.
            if (!array[25].equalsIgnoreCase("null")) {
                dispatchTypeTargetAcceptTimes = array[25];
                Log.d(TAG, "dispatchTypeTargetAcceptTimes "+dispatchTypeTargetAcceptTimes);
            }
        }

        if (array.length >= 27) {
            try {
                // "12.50" parses directly; "12,50" fails first and then parses as 12.5 after the
                // comma becomes a dot; anything else, including "-" or "null", gives 0.
                estimatedPrice = Double.parseDouble(array[26]);
            } catch (NumberFormatException e) {
                try {
                    estimatedPrice = Double.parseDouble(array[26].replace(',', '.'));
                } catch (NumberFormatException e2) {
                    estimatedPrice = 0;
                }
            } catch (Exception e) {
                estimatedPrice = 0;
            }
        }

        if (array.length >= 28) {
            if (!array[27].equalsIgnoreCase("null")) {
                try {
                    // A value that fails to deserialize leaves the voucher null, the same as the
                    // literal "null".
                    voucher = Voucher.deserializeToVoucher(array[27]);
                } catch (Exception e) {
                    voucher = null;
                }
            }
        }

        // Taken at the end of parsing, so it can be slightly later than received; unlike received
        // it can be overwritten through its setter.
        millisTargetReceived = System.currentTimeMillis();
    }

    /**
     * Returns the shared static list object itself, or null when no parse has read field 12 yet.
     */
    public ArrayList<Integer> getCurrentDispatchTimes() {
        return dispatchTimes;
    }

    /**
     * Picks up to numberOfElements values not above maxValueWaitingTime from the end of
     * Model._allDispatchTimes, restores their order, and pads with the entries that follow.
     * Example: all times [1,2,3,5,10,15,20], max 5, count 6 first gives [1,2,3,5]; padding then
     * starts after 5 and adds 10, 15 and 20, returning seven values.
     */
    public ArrayList<Integer> getNumberOfDispatchTimes(int maxValueWaitingTime, int numberOfElements) {
        if (Model._allDispatchTimes != null) {
            ArrayList<Integer> returnList = new ArrayList<>();
            // Scanning from the end keeps the last qualifying entries in list order; the reverse
            // below restores that order.
            for (int i=Model._allDispatchTimes.size()-1; i > -1 && returnList.size() < numberOfElements; i--) {
                if (Model._allDispatchTimes.get(i) <= maxValueWaitingTime) {
                    returnList.add(Model._allDispatchTimes.get(i));
                }
            }
            Collections.reverse(returnList);
            if (returnList.size() < numberOfElements) {
                // nemamo dovoljno vremena, dodaj vremena koja su vece od max waiting time kako bi napunili listu
                int idx = 0;
                if (returnList.size() > 0) {
                    // indexOf finds the first occurrence, so with duplicate values padding resumes
                    // after that first match; when nothing qualified, padding starts at the first
                    // entry.
                    idx = Model._allDispatchTimes.indexOf(returnList.get(returnList.size() - 1)) + 1;
                }
                // Padding stops at ten entries or at the end of the source list, whichever comes
                // first.
                for (int i=idx; i < Model._allDispatchTimes.size() && returnList.size() < 10; i++) {
                    returnList.add(Model._allDispatchTimes.get(i));
                }

            }
            return returnList;
        }
        else {
            // A fresh empty list when no global dispatch times are loaded.
            return new ArrayList<>();
        }
    }

    //inicijalizranje liste sa svim vremenima do maximalne vrijednosti pickup vremena vozila
    private static void updateCurrentDispatchTimes(int maxValueWaitingTime) {
        // Rebuilds the shared list from scratch with at most seven values not above
        // maxValueWaitingTime, taken from the end of Model._allDispatchTimes and then reversed
        // back to source order. Example: all times [1,2,3,4,5,6,7,8,9,10] with max 10 gives
        // [4,5,6,7,8,9,10].
        dispatchTimes = new ArrayList<>();
        if (Model._allDispatchTimes != null) {
            for (int i=Model._allDispatchTimes.size()-1; i > -1 ; i--) {
                // The loop still visits every entry after seven are taken, but the size test stops
                // any further additions.
                if (Model._allDispatchTimes.get(i) <= maxValueWaitingTime && dispatchTimes.size() < 7) {
                    dispatchTimes.add(Model._allDispatchTimes.get(i));
                }
            }
            Collections.reverse(dispatchTimes);
        }
        else {
            // Without global times the list is simply 1 to 7.
            for (int i=0; i<7;i++) {
                dispatchTimes.add(i+1);
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        // Any address containing "street pickup" in any letter case is stored as empty text, and a
        // null address throws at toLowerCase. The parsing constructor assigns the field directly,
        // so this blanking happens only through the setter.
        if (address.toLowerCase().contains("street pickup")) {
            this.address = "";
        }
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTripRemark() {
        return tripRemark;
    }

    public void setTripRemark(String remark) {
        this.tripRemark = remark;
    }

    public String getDispatchAt() {
        return dispatchAt;
    }

    public void setDispatchAt(String remark) {
        this.dispatchAt = remark;
    }

    /**
     * These Boolean wrappers start as false, but the setters accept null, so callers may get null
     * back.
     */
    public Boolean getNoCustomerRequest() {
        return noCustomerRequest;
    }

    public void setNoCustomerRequest(Boolean remark) {
        this.noCustomerRequest = remark;
    }

    public Boolean getUnitNotifyPending() {
        return unitNotifyPending;
    }

    public void setUnitNotifyPending(Boolean notif) {
        this.unitNotifyPending = notif;
    }

    public Boolean getDriverAtLocation() {
        return driverAtLocation;
    }

    public void setDriverAtLocation(Boolean dat) {
        this.driverAtLocation = dat;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zo) {
        this.zone = zo;
    }

    public String getStand() {
        return stand;
    }

    public void setStand(String st) {
        this.stand = st;
    }

    public String getOrderCompany() {
        return orderCompany;
    }

    public void setOrderCompany(String orderCompany) {
        this.orderCompany = orderCompany;
    }

    public Boolean getIsPreorder() {
        return isPreorder;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsPreorder(Boolean p) {
        this.isPreorder = p;
    }

    public String getPreorder() {
        return preorder;
    }

    public void setPreorder(String p) {
        this.preorder = p;
    }

    public long getReceived() {
        return received;
    }

    public void setLatitude(double la) {
        this.latitude = la;
    }

    public void setLongitude(double lo) {
        this.longitude = lo;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setDestinationLatitude(double la) {
        this.latitudeDest = la;
    }

    public void setDestinationLongitude(double lo) {
        this.longitudeDest = lo;
    }

    public double getDestinationLatitude() {
        return this.latitudeDest;
    }

    public double getDestinationLongitude() {
        return this.longitudeDest;
    }

    public void setVoucherPrice (float vp) {
        this.voucherPrice = vp;
    }

    public float getVoucherPrice() {
        return this.voucherPrice;
    }


    public String getDestination() {
        return destination;
    }

    public void setDestination(String de) {
        this.destination = de;
    }

    public String getTimeToTarget() {
        return timeToTarget;
    }

    public void setTimeToTarget(String ttt) {
        this.timeToTarget = ttt;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String pss) {
        this.passenger = pss;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String cl) {
        this.client = cl;
    }

    public String getComapnyOrderNote() {
        return comapnyOrderNote;
    }

    public void setComapnyOrderNote(String con) {
        this.comapnyOrderNote = con;
    }

    public int getDriverPickupMin() {
        return driverPickupMin;
    }

    public void setDriverPickupMin(int dpm) {
        this.driverPickupMin = dpm;
    }

    public int getDispatchType() {
        return dispatchType;
    }

    public void setDispatchType(int dt) {
        this.dispatchType = dt;
    }

    public boolean getDelayedPayment() {
        return delayedPayment;
    }

    public void setDelayedPayment(boolean dp) {
        this.delayedPayment = dp;
    }

    /**
     * Has no setter, so only the parsing constructor changes it from its default.
     */
    public int getMaximumDriverPickupMinutes() {
        return maximumDriverPickupMinutes;
    }

    public String getTypeOfPayment() {
        return typeOfPayment;
    }

    public int getTargetCancelTime() {
        return targetCancelTime;
    }

    public void setTargetCancelTime(int tct) {
        this.targetCancelTime = tct;
    }

    public void setTypeOfPayment(String top) {
        this.typeOfPayment = top;
        // Uses the same matching as the constructor except that no "iPay" case exists here; text
        // matching none keeps the previous number, and a null argument throws at equals.
        if (top.equals("na ra\u0414\u040cun")) {
        	typeOfPaymentNumber = 1;
        }
        else if (typeOfPayment.equals("gotovina")) {
        	typeOfPaymentNumber = 2;
        }
        else if (typeOfPayment.equals("moneta")) {
        	typeOfPaymentNumber = 3;
        }
        else if (typeOfPayment.equals("kartica")) {
        	typeOfPaymentNumber = 4;
        }
        else if (typeOfPayment.equals("kupon")) {
        	typeOfPaymentNumber = 5;
        }
        else if (typeOfPayment.contains("na") && !typeOfPayment.contains("gotovina")) {
        	// na zase u sebi sadrže i na racun, to nam treba ako tako nastane greška sa enkodingom
        	typeOfPaymentNumber = 1;
        }
    }

    public void setTypeOfPaymentNumber(int topn) {
        this.typeOfPaymentNumber = topn;
    }

    public int getTypeOfPaymentNumber() {
        return typeOfPaymentNumber;
    }

    public String getPreferedTariff() {
        return preferedTariff;
    }

    public void setPreferedTariff(String pt) {
        this.preferedTariff = pt;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String ca) {
        this.category = ca;
    }

    public String getComment() {
        return comment;
    }

    public boolean getManualPickup() {
        return manualPickup;
    }

    public void setManualPickup(boolean manualPickup) {
        this.manualPickup = manualPickup;
    }

    public void setIdTariff(int idTariff) {
        this.idTariff = idTariff;
    }

    public int getIdTariff() {
        return idTariff;
    }

    public void setIdTarget(String idTarget) {
        this.idTarget = idTarget;
    }

    public void setPhoneNumber(String pn) {
        this.phoneNumber = pn;
    }

    public void setUnitId(String ui) {
        this.unitId = ui;
    }

    public void setDispatcher(String disp) {
        this.dispatcher = disp;
    }

    public String getIdTarget() {
        return idTarget;
    }

    /**
     * A null id is treated as "0", and an id that is not an integer is logged and also gives 0.
     */
    public int getIdTargetInt() {
        try {
            return Integer.parseInt(this.idTarget == null ? "0" : this.idTarget);
        }
        catch (Exception e) {
            Log.d(TAG, "Failed converting target id to int value, returning 0", e);
            return 0;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    public void setStatus(int st) {
        this.status = st;
    }

    public int getStatus() {
        return status;
    }

    public void increasePlayedAlarms() {
        // A negative counter, possible through setPlayedAlarms, restarts at 1 rather than counting
        // up from below zero.
        if (playedAlarms >= 0) {
            playedAlarms++;
        } else {
            playedAlarms = 1;
        }
    }

    public void setPlayedAlarms(int i) {
        playedAlarms = i;
    }

    public int getPlayedAlarms() {
        // Negative stored values are reported as 0.
        return playedAlarms >= 0 ? playedAlarms : 0;
    }

    public void setDriverAnnouncedPickupMin(int dapm) {
        driverAnnouncedPickupMin = dapm;
    }

    public int getDriverAnnouncedPickupMin() {
        return driverAnnouncedPickupMin;
    }

    public void setSecondsToTarget(int stt) {
        secondsToTarget = stt;
    }

    public int getSecondsToTarget() {
        return secondsToTarget;
    }

    /**
     * Overwrites the timestamp set at the end of the parsing constructor.
     */
    public void setMillisTargetReceived(long csttfdts) {
        millisTargetReceived = csttfdts;
    }

    public long getMillisTargetReceived() {
        return millisTargetReceived;
    }

    public void setSignatureInvoice(boolean si) {
        signatureInvoice = si;
    }

    public boolean getSignatureInvoice() {
        return signatureInvoice;
    }

    public void setDefaultTaxRate(BigDecimal taxRate) {
        defaultTaxRate = taxRate;
    }

    public BigDecimal getDefaultTaxRate() {
        return defaultTaxRate;
    }

    public void setDispatchTypeTargetAcceptTimes(String dttat) {dispatchTypeTargetAcceptTimes = dttat;}

    public String getDispatchTypeTargetAcceptTimes() {return dispatchTypeTargetAcceptTimes;}

    public void setVehicleCustomerNum(int num) {targetVehicleCustomerNum = num;}

    public int getVehicleCustomerNum() {return targetVehicleCustomerNum;}

    public int getTargetVehicleKidsNum() {
        return targetVehicleKidsNum;
    }

    public void setTargetVehicleKidsNum(int targetVehicleKidsNum) {
        this.targetVehicleKidsNum = targetVehicleKidsNum;
    }

    public void setEstimatedPrice(double estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }

    public double getEstimatedPrice() {
        return estimatedPrice;
    }


    /**
     * Leaves every field at its declared default, including both timestamps at 0, and does not
     * touch the shared dispatch-time list.
     */
    public Target() {
	}

    public int getIdClient() {
        return idClient;
    }

    public void setIdClient(int idClient) {
        this.idClient = idClient;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public TargetCompanyData getCompanyData() {
        return companyData;
    }

    public void setCompanyData(TargetCompanyData companyData) {
        this.companyData = companyData;
    }

    public String getDriverAtLocationTime() {
        return driverAtLocationTime;
    }

    public void setDriverAtLocationTime(String driverAtLocationTime) {
        this.driverAtLocationTime = driverAtLocationTime;
    }

    /**
     * Set only through its setter and independent of the address blanking done in setAddress.
     */
    public boolean isStreetPickup() {
        return streetPickup;
    }

    public void setStreetPickup(boolean streetPickup) {
        this.streetPickup = streetPickup;
    }
}
