package at.hale.toolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import at.hale.toolkit.exceptions.IncompleteTripException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.TripNotFoundException;
import com.github.snksoft.crc.CRC;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing one taximeter trip/ride.
 */
public class Trip implements Serializable, Comparable<Trip>, Parcelable {
	private static final String STATE_STORE = "at.hale.toolkit.state";

	private static final String LAST_ODOMETER = "last_odometer";

	private static final String LAST_TOTAL_REVENUE = "last_total_revenue";

	private static final String LAST_TRIP_NO = "last_trip_no";
	/**
	 * Length of trip data.
	 */
	final static int TRIP_DATA_LENGTH = 22;
	/**
	 * Synchronizing bytes of trip data.
	 */
	final static String TRIP_HEADER;
	private static final int START_INDEX = 6;
	private static final double TRIP_DISTANCE_RESOLUTION = 0.1;
	/**
	 * Read once when the class loads; all currency fields are whole multiples of it.
	 */
	private static final double TRIP_CURRENCY_RESOLUTION = Settings.getDouble("trip_currency_resolution");
	private static final long serialVersionUID = 3676080416926640011L;
	/**
	 * Limit for fare and extras (greater than usual).
	 */
	public final static int FARE_LIMIT = 256 * 256;
	/**
	 * Limit for odometer.
	 */
	public final static int ODOMETER_LIMIT = 1000000;
	/**
	 * Limit for number.
	 */
	public final static int NUMBER_LIMIT = 256;
	/**
	 * Limit for revenue.
	 */
	public final static int REVENUE_LIMIT = 1000000;
	/**
	 * Parcelable stuff.
	 */
	public final static Creator<Trip> CREATOR = new Creator<Trip>() {
		@Override
		public Trip createFromParcel(Parcel source) {
			return new Trip(source);
		}

		@Override
		public Trip[] newArray(int size) {
			return new Trip[size];
		}
	};
 
	static {
		char[] tripHeader = { 4, 11 };
		TRIP_HEADER = new String(tripHeader);
	}

	protected final String mRaw;

	protected int mNumber;

	protected final Calendar mTimeStart;

	protected final Calendar mTimeEnd;

	protected long mOdometerStart;

	protected long mOdometerEnd;

	protected final long mExtras;

	protected long mToll;

	protected long mFare;

	protected long mTotalRevenue;

	protected boolean mInEuro;

	protected boolean mFixedPrice;

	protected boolean mOnCredit;

	protected boolean mSeatSensor;

	/**
	 * volatile so that isSanitized sees the flag without taking the lock.
	 */
	protected volatile boolean mSanitized;
	private boolean fromJson;

	/**
	 * Constructor that takes start and end time of this trip as well as its
	 * trip number, odometer stands at the beginning and end of the trip,
	 * current total revenue of the taximeter, fare and extras for this trip,
	 * and additional flags.
	 * 
	 * @param number
	 *            Trip number.
	 * @param starttime
	 *            Trip start time.
	 * @param endtime
	 *            Trip end time.
	 * @param odometer_start
	 *            Odometer stand at beginning of trip.
	 * @param odometer_end
	 *            Odometer stand at end of trip.
	 * @param revenue
	 *            Total revenue/fares over the taximeter's lifetime until this
	 *            trip went past it.
	 * @param fare
	 *            Fare charged for this trip.
	 * @param extras
	 *            Extras/surcharges for this trip.
	 * @param toll
	 *            Toll for this trip.
	 * @param currency_euro
	 *            Whether this trip was logged in EUR.
	 * @param fixed
	 *            Whether this trip was a charged using a fixed price.
	 * @param credit
	 *            Whether this trip was charged using a credit card.
	 * @param seat_sensor
	 *            Whether this trip was charged with the seat sensor active.
	 */
	public Trip(final int number, final Calendar starttime, final Calendar endtime, final double odometer_start,
			final double odometer_end, final double revenue, final double fare, final double extras,
			final double toll, final boolean currency_euro, final boolean fixed, final boolean credit,
			final boolean seat_sensor) {
		this(number, starttime, endtime, odometer_start, odometer_end, revenue, fare, extras, toll, currency_euro,
				fixed, credit, seat_sensor, true);
	}

	/**
	 * Constructor that takes start and end time of this trip as well as its
	 * trip number, odometer stands at the beginning and end of the trip,
	 * current total revenue of the taximeter, fare and extras for this trip,
	 * and additional flags.
	 * 
	 * @param number
	 *            Trip number.
	 * @param starttime
	 *            Trip start time.
	 * @param endtime
	 *            Trip end time.
	 * @param odometer_start
	 *            Odometer stand at beginning of trip.
	 * @param odometer_end
	 *            Odometer stand at end of trip.
	 * @param revenue
	 *            Total revenue/fares over the taximeter's lifetime until this
	 *            trip went past it.
	 * @param fare
	 *            Fare charged for this trip.
	 * @param extras
	 *            Extras/surcharges for this trip.
	 * @param toll
	 *            Toll for this trip.
	 * @param currency_euro
	 *            Whether this trip was logged in EUR.
	 * @param fixed
	 *            Whether this trip was a charged using a fixed price.
	 * @param credit
	 *            Whether this trip was charged using a credit card.
	 * @param seat_sensor
	 *            Whether this trip was charged with the seat sensor active.
	 */
	public Trip(final int number, final Calendar starttime, final Calendar endtime, final double odometer_start,
			final double odometer_end, final double revenue, final double fare, final double extras,
			final double toll, final boolean currency_euro, final boolean fixed, final boolean credit,
			final boolean seat_sensor, final boolean sanitized) {
		this(null, number, starttime, endtime, odometer_start, odometer_end, revenue, fare, extras, toll,
				currency_euro, fixed, credit, seat_sensor, sanitized);
	}

	/**
	 * Constructor for parcelable.
	 * 
	 * @param parcel
	 */
	public Trip(final Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them, so changing one requires
		// changing both. Times travel as epoch milliseconds and come back in the default time
		// zone.
		this(parcel.readString(), parcel.readInt(), fromEpoch(parcel.readLong()), fromEpoch(parcel.readLong()),
				parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(),
				parcel.readLong(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
				parcel.readInt() != 0, parcel.readInt() != 0);

	}

	/**
	 * Constructor that takes the raw data directly.
	 * 
	 * @param raw
	 *            Data package describing the trip.
	 * @throws TripNotFoundException
	 *             When no trip data was found in the given input.
	 * @throws IncompleteTripException
	 *             When trip data was found, but not enough bytes were available
	 *             for a complete trip.
	 * @throws InvalidTripDataException
	 */
	public Trip(final String raw) throws TripNotFoundException, IncompleteTripException, InvalidTripDataException {
		this.fromJson = false;
		// The header may sit anywhere in the stream. Leading characters are skipped and only the
		// first occurrence is used.
		final int index = raw.indexOf(TRIP_HEADER);

		if (index < 0) {
			throw new TripNotFoundException("Could not find magic trip data header in data stream.");
		}

		final int end = index + TRIP_DATA_LENGTH;

		// Fewer than 22 characters from the header onward means the packet was cut off, which is
		// reported separately from a missing header.
		if (end > raw.length()) {
			throw new IncompleteTripException(String.format(Locale.US,
					"Trip data expected to be of length %d, but was only %d!", TRIP_DATA_LENGTH, raw.length() - index));
		}

		final String tripdata = raw.substring(index, end);
		checkValidity(tripdata, true);
		mRaw = tripdata;

		// Fetch fields from trip data.
		mNumber = mRaw.charAt(2);
		final GregorianCalendar nowgc = new GregorianCalendar();
		// Only hour and minute come from the data. Year, month and day are the phone's current
		// date and are corrected by sanitizeStartEnd below.
		mTimeStart = new GregorianCalendar(nowgc.get(Calendar.YEAR), nowgc.get(Calendar.MONTH),
				nowgc.get(Calendar.DATE), mRaw.charAt(3), mRaw.charAt(4));
		mTimeEnd = new GregorianCalendar(nowgc.get(Calendar.YEAR), nowgc.get(Calendar.MONTH), nowgc.get(Calendar.DATE),
				mRaw.charAt(8), mRaw.charAt(9));
		// The 30 minute margin lets a taximeter clock running slightly ahead of the phone still
		// count as today. Only an end more than 30 minutes ahead is moved to the previous day.
		final Calendar now = (Calendar) nowgc.clone();
		now.add(Calendar.MINUTE, 30);
		sanitizeStartEnd(mTimeStart, mTimeEnd, now);
		if (nowgc.before(mTimeEnd)) {
			Log.i("ATTENTION: Taximeter clock seems to differ from phone's clock - trip ended in the future, from perspective of phone!");
		}

		// Three characters form a big-endian base-256 number in units of 0.1 km. Characters 1, 2,
		// 3 give 65536 + 512 + 3 = 66051, that is 6605.1 km.
		mOdometerStart = mRaw.charAt(5) * 256 * 256 + mRaw.charAt(6) * 256 + mRaw.charAt(7);

		mOdometerEnd = mRaw.charAt(10) * 256 * 256 + mRaw.charAt(11) * 256 + mRaw.charAt(12);

		// Same three-character layout as the odometers, in units of TRIP_CURRENCY_RESOLUTION.
		mTotalRevenue = mRaw.charAt(13) * 256 * 256 + mRaw.charAt(14) * 256 + mRaw.charAt(15);

		// Two-character big-endian value. checkValidity caps the high character at 39, so it is at
		// most 39 * 256 + 255 = 10239 units.
		mExtras = mRaw.charAt(16) * 256 + mRaw.charAt(17);

		mFare = mRaw.charAt(18) * 256 + mRaw.charAt(19);

		// Character 20 carries the four flags in its top bits: 0x80 euro, 0x40 fixed price, 0x20
		// credit, 0x10 seat sensor. The low four bits are not read.
		mInEuro = (mRaw.charAt(20) & 0x80) > 0;

		mFixedPrice = (mRaw.charAt(20) & 0x40) > 0;

		mOnCredit = (mRaw.charAt(20) & 0x20) > 0;

		mSeatSensor = (mRaw.charAt(20) & 0x10) > 0;
	}

	/**
	 * Constructor that takes raw data and additional fields together with a trip
	 * number, start and end time of the trip, odometer stands at the beginning and
	 * end of the trip, current total revenue of the taximeter, fare and extras for
	 * this trip, and additional flags.
	 * 
	 * @param raw
	 *            Data package describing the trip.
	 * @param number
	 *            Trip number.
	 * @param starttime
	 *            Trip start time.
	 * @param endtime
	 *            Trip end time.
	 * @param odometer_start
	 *            Odometer stand at beginning of trip.
	 * @param odometer_end
	 *            Odometer stand at end of trip.
	 * @param revenue
	 *            Total revenue/fares over the taximeter's lifetime until this
	 *            trip went past it.
	 * @param fare
	 *            Fare charged for this trip.
	 * @param extras
	 *            Extras/surcharges for this trip.
	 * @param toll
	 *            Toll for this trip.
	 * @param currency_euro
	 *            Whether this trip was logged in EUR.
	 * @param fixed
	 *            Whether this trip was a charged using a fixed price.
	 * @param credit
	 *            Whether this trip was charged using a credit card.
	 * @param seat_sensor
	 *            Whether this trip was charged with the seat sensor active.
	 */
	public Trip(final String raw, final int number, final Calendar starttime, final Calendar endtime,
			final double odometer_start, final double odometer_end, final double revenue, final double fare,
			final double extras, final double toll, final boolean currency_euro, final boolean fixed,
			final boolean credit, final boolean seat_sensor, final boolean sanitized) {
		// Physical values are turned into integer units and rounded, so an odometer stand of
		// 1234.5 km becomes 12345.
		this(raw, number, starttime, endtime, Math.round(odometer_start / TRIP_DISTANCE_RESOLUTION), Math.round(odometer_end
				/ TRIP_DISTANCE_RESOLUTION), Math.round(revenue / TRIP_CURRENCY_RESOLUTION), Math.round(fare
				/ TRIP_CURRENCY_RESOLUTION), Math.round(extras / TRIP_CURRENCY_RESOLUTION), Math.round(toll
				/ TRIP_CURRENCY_RESOLUTION), currency_euro, fixed, credit, seat_sensor, sanitized);
	}

	public Trip(final String raw, final int number, final Calendar starttime, final Calendar endtime,
			final long odometer_start, final long odometer_end, final long revenue, final long fare,
			final long extras, final long toll, final boolean currency_euro, final boolean fixed,
			final boolean credit, final boolean seat_sensor, final boolean sanitized) {
		this.fromJson = false;
		mRaw = raw;
		mNumber = number;
		if (starttime == null) {
			throw new NullPointerException("timeStart shall not be null!");
		}
		mTimeStart = starttime;
		if (endtime == null) {
			throw new NullPointerException("timeEnd shall not be null!");
		}
		mTimeEnd = endtime;
		mOdometerStart = odometer_start;
		mOdometerEnd = odometer_end;
		mTotalRevenue = revenue;
		mFare = fare;
		mExtras = extras;
		mToll = toll;
		mInEuro = currency_euro;
		mFixedPrice = fixed;
		mOnCredit = credit;
		mSeatSensor = seat_sensor;
		mSanitized = sanitized;
	}

	public Trip(String msg, boolean fromJson) throws InvalidTripDataException, JSONException {
		this.fromJson = false;
		checkValidityCrc16(msg);
		this.mRaw = msg;
		this.fromJson = fromJson;
		byte[] bytes = msg.getBytes(Charset.forName("ISO-8859-1"));
		// Characters 4 and 5 hold the JSON length, big-endian. 0x01 and 0x2C give 300, so the JSON
		// spans indices 6 to 305.
		int jsonLength = (((bytes[4] & 0xFF) << 8) | bytes[5] & 0xFF);
		JSONObject jtrip = new JSONObject(msg.substring(START_INDEX, START_INDEX + jsonLength)).getJSONObject("trip");
		this.mNumber = msg.charAt(2);
		Calendar tripStart = GregorianCalendar.getInstance();
		// start and end are seconds since the epoch; the factor 1000 turns them into milliseconds.
		tripStart.setTimeInMillis(1000l *  jtrip.getLong("start"));
		mTimeStart = tripStart;
		Calendar tripEnd = GregorianCalendar.getInstance();
		tripEnd.setTimeInMillis(1000l *  jtrip.getLong("end"));
		mTimeEnd = tripEnd;
		final GregorianCalendar nowgc = new GregorianCalendar();
		final Calendar now = (Calendar) nowgc.clone();
		now.add(Calendar.MINUTE, 30);
		sanitizeStartEnd(mTimeStart, mTimeEnd, now);
		if (nowgc.before(mTimeEnd)) {
			Log.i("ATTENTION: Taximeter clock seems to differ from phone's clock - trip ended in the future, from perspective of phone!");
		}

		// Integer division truncates, so a fare of 1234 becomes 123. extras and total-revenue
		// default to 0 when absent, while fare and dist are required.
		this.mExtras = jtrip.optLong("extras") / 10;
		this.mFare = jtrip.getLong("fare") / 10;
		this.mTotalRevenue = jtrip.optLong("total-revenue");
		this.mOdometerStart = 0;
		// The start stand is fixed at 0, so the distance equals dist / 100 in 0.1 km units. A dist
		// of 1530 gives 15, that is 1.5 km.
		this.mOdometerEnd = jtrip.getLong("dist") / 100;
		this.mInEuro = true;
		this.mFixedPrice = false;
		this.mOnCredit = false;
		this.mSeatSensor = false;
	}

	/**
	 * Validity checks for import of raw trip data.
	 * 
	 * @param raw
	 *            Packaged trip to check for validity.
	 * @throws InvalidTripDataException
	 */
	protected static void checkValidity(final String raw, final boolean inline) throws InvalidTripDataException {
		// The last character acts as an XOR checksum: all characters XORed together must give 0,
		// so any single changed character is rejected.
		int check = 0;
		for (int i = 0; i < raw.length(); ++i) {
			check = check ^ raw.charAt(i);
		}
		if (check != 0) {
			throw new InvalidTripDataException("CRC error.");
		}
		// Hours (characters 3 and 8) may not exceed 23 and minutes (4 and 9) not 59. The high
		// characters of the three-byte values (5, 10, 13) may not exceed 15.
		if (inline && (raw.charAt(0) != TRIP_HEADER.charAt(0)) || (raw.charAt(1) != TRIP_HEADER.charAt(1))
				|| (raw.charAt(3) > 23) || (raw.charAt(4) > 59) || (raw.charAt(5) > 15) || (raw.charAt(8) > 23)
				|| (raw.charAt(9) > 59) || (raw.charAt(10) > 15) || (raw.charAt(13) > 15) || (raw.charAt(16) > 39)) {
			throw new InvalidTripDataException("Boundary markers invalid.");
		}
	}

	/**
	 * Checks the CRC-16 trailer (last two characters) of a JSON trip message.
	 * 
	 * @param raw
	 * @throws InvalidTripDataException
	 */
	protected static void checkValidityCrc16(String raw) throws InvalidTripDataException {
		// The checksum covers everything between the first two and the last two characters, read
		// as ISO-8859-1 so each character maps to one byte.
		final CRC crc16 = new CRC(new CRC.Parameters(16, 0x8005, 0x0000, false, false, 0xffff));
		long check = 0;
		try {
			check = crc16.calculateCRC(raw.substring(2, raw.length() - 2).
				        getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The two trailer characters are each written as lowercase hex and joined, then compared
		// with the lowercase hex of the checksum. Trailer characters 0x12 and 0x34 must match a
		// checksum of 0x1234.
		if (!(String.format(Locale.US, "%02x%02x", (int) raw.charAt(raw.length() - 2),
				(int) raw.charAt(raw.length() - 1)).equals(String.format(Locale.US, "%04x", check)))) {
			throw new InvalidTripDataException("CRC error.");
		}
	}

	/**
	 * Backs up the state of this app (parts of which are required for
	 * correct/reliable trip logging).
	 * 
	 * @param ctxt
	 * @return
	 */
	public static String exportState(final Context ctxt) {
		final SharedPreferences prefs = ctxt.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
		final int lastTripNo = prefs.getInt(LAST_TRIP_NO, 0);
		final long lastOdometer = prefs.getLong(LAST_ODOMETER, 0);
		final long lastTotalRevenue = prefs.getLong(LAST_TOTAL_REVENUE, 0);

		// The state text is "trip|odometer|revenue", for example "0|0|0" when nothing is stored
		// yet. The result is 32 uppercase hex digits of the MD5 of that text, then '#', then the
		// text.
		final String exstat = String.format(Locale.US, "%d|%d|%d", lastTripNo, lastOdometer, lastTotalRevenue);
		String digest = "";
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(exstat.getBytes());
			digest = String.format("%032X", new BigInteger(1, md5.digest()));
		} catch (NoSuchAlgorithmException e) {
		}
		return digest + '#' + exstat;
	}

	protected static Calendar fromEpoch(final long epoch) {
		GregorianCalendar result = new GregorianCalendar();
		result.setTimeInMillis(epoch);
		return result;
	}

	/**
	 * Collects the line starting with "TARIFA" and all following lines up to, but not including,
	 * one starting with ten dashes. Without a TARIFA line the list is empty.
	 */
	private static List<String> getTariffLines(String[] lines) {
		final List<String> rlist = new ArrayList<String>();
		boolean active = false;
		for (final String line : lines) {
			if (active) {
				if (line.indexOf("----------") == 0) {
					// End of tariff!
					break;
				} else {
					rlist.add(line);
				}
			} else if (line.indexOf("TARIFA") == 0) {
				rlist.add(line);
				active = true;
			}
		}
		return rlist;
	}

	public static String getTariffPrintout(String taxiprint) {
		String rv = "";
		// CR is turned into LF first, so CRLF endings yield empty lines, which are kept in the
		// output.
		for (final String line : getTariffLines(taxiprint.replace("\r", "\n").split("\n"))) {
			rv += line + "\n";
		}
		return rv;
	}

	/**
	 * Restores to a configuration obtained through {@link #exportState(Context)}.
	 * 
	 * @param ctxt
	 * @param state
	 * @throws IllegalArgumentException
	 */
	public static void importState(final Context ctxt, final String state) throws IllegalArgumentException {
		// Exactly one '#' is allowed, and the digest before it must match the MD5 of the text
		// after it.
		final String parts[] = state.split("#");

		final IllegalArgumentException ex = new IllegalArgumentException(
				"This is not a valid trip state fetched from Trip#exportState!");
		if (parts.length != 2) {
			throw ex;
		}

		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(parts[1].getBytes());
			final String digest = String.format("%032X", new BigInteger(1, md5.digest()));
			if (!parts[0].equals(digest)) {
				throw ex;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		// Exactly three '|'-separated numbers are allowed. Any parse failure is rethrown as
		// IllegalArgumentException with the same message.
		final String[] items = parts[1].split("\\|");
		if (items.length != 3) {
			throw ex;
		}

		int tripnumber;
		long odometer;
		long totalrevenue;
		try {
			tripnumber = Integer.parseInt(items[0]);
			odometer = Long.parseLong(items[1]);
			totalrevenue = Long.parseLong(items[2]);
		} catch (NumberFormatException parsingException) {
			throw new IllegalArgumentException(ex.getMessage(), parsingException);
		}

		final SharedPreferences prefs = ctxt.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
		prefs.edit().putInt(LAST_TRIP_NO, tripnumber).putLong(LAST_ODOMETER, odometer)
				.putLong(LAST_TOTAL_REVENUE, totalrevenue).apply();
	}

	public static void resetState(final Context ctxt) {
		final SharedPreferences prefs = ctxt.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
		prefs.edit().clear().apply();
	}

	/**
	 * Shifts the given calendars in place, because the taximeter only reports hour and minute and
	 * the date was taken as today. If end precedes start, the trip crossed midnight, so start
	 * moves back a day: 23:50 to 00:10 becomes yesterday 23:50 to today 00:10. If end still lies
	 * after now, both move back one day.
	 */
	protected static void sanitizeStartEnd(final Calendar start, final Calendar end, final Calendar now) {
		if (end.before(start)) {
			start.add(Calendar.DAY_OF_MONTH, -1);
		}
		if (now.before(end)) {
			start.add(Calendar.DAY_OF_MONTH, -1);
			end.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	@Override
	public int compareTo(Trip another) {
		// Trips are ordered by trip number, then start time of day, then the counters, then the
		// flags with false before true.
		int cmp = mNumber - another.getNumber();
		if (cmp == 0) {
			cmp = mTimeStart.get(Calendar.HOUR_OF_DAY) - another.mTimeStart.get(Calendar.HOUR_OF_DAY);
		}
		if (cmp == 0) {
			cmp = mTimeStart.get(Calendar.MINUTE) - another.mTimeStart.get(Calendar.MINUTE);
		}
		if (cmp == 0) {
			cmp = mTimeStart.get(Calendar.HOUR) - another.mTimeStart.get(Calendar.HOUR);
		}
		if (cmp == 0) {
			cmp = mTimeStart.get(Calendar.MINUTE) - another.mTimeStart.get(Calendar.MINUTE);
		}
		if (cmp == 0) {
			cmp = (int) (mOdometerStart - another.getRawOdometerStart());
		}
		if (cmp == 0) {
			cmp = (int) (mOdometerEnd - another.getRawOdometerEnd());
		}
		if (cmp == 0) {
			cmp = (int) (mTotalRevenue - another.getRawTotalRevenue());
		}
		if (cmp == 0) {
			cmp = (int) (mFare - another.getRawFare());
		}
		if (cmp == 0) {
			cmp = (int) (mExtras - another.getRawExtras());
		}
		if (cmp == 0) {
			if (another.isInEuro()) {
				cmp = mInEuro ? 0 : -1;
			} else {
				cmp = mInEuro ? 1 : 0;
			}
		}
		if (cmp == 0) {
			if (another.isFixedPrice()) {
				cmp = mFixedPrice ? 0 : -1;
			} else {
				cmp = mFixedPrice ? 1 : 0;
			}
		}
		if (cmp == 0) {
			if (another.isOnCredit()) {
				cmp = mOnCredit ? 0 : -1;
			} else {
				cmp = mOnCredit ? 1 : 0;
			}
		}
		if (cmp == 0) {
			if (another.isSeatSensorActivated()) {
				cmp = mSeatSensor ? 0 : -1;
			} else {
				cmp = mSeatSensor ? 1 : 0;
			}
		}
		return cmp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!(o instanceof Trip)) {
			return false;
		}
		// Equality means compareTo gives 0, so mRaw and the date part of the times are not
		// compared.
		return (compareTo((Trip) o) == 0);
	}

	/**
	 * Computes the distance driven on this trip (without picking up any /
	 * letting off any more fares on the way).
	 * 
	 * @return
	 */
	public double getDistance() {
		// Resolution is 0.1 km, so stands of 66051 and 66100 give 4.9 km.
		return TRIP_DISTANCE_RESOLUTION * (mOdometerEnd - mOdometerStart);
	}

	/**
	 * 
	 * @return Duration of the trip in minutes.
	 */
	public long getDuration() {
		// Whole minutes, truncated, so 90 seconds gives 1.
		return (mTimeEnd.getTimeInMillis() - mTimeStart.getTimeInMillis()) / 60000;
	}

	public double getExtras() {
		return mExtras * TRIP_CURRENCY_RESOLUTION;
	}

	public double getFare() {
		return mFare * TRIP_CURRENCY_RESOLUTION;
	}

	public int getNumber() {
		return mNumber;
	}

	public double getOdometerEnd() {
		return TRIP_DISTANCE_RESOLUTION * mOdometerEnd;
	}

	public double getOdometerStart() {
		return TRIP_DISTANCE_RESOLUTION * mOdometerStart;
	}

	/**
	 * 
	 * @return Raw package describing the trip.
	 */
	public String getRaw() {
		return mRaw;
	}

	public long getRawExtras() {
		return mExtras;
	}

	/**
	 * 
	 * @return Raw fares charged for this trip, in given currency.
	 */
	public long getRawFare() {
		return mFare;
	}

	/**
	 * 
	 * @return The odometer stand at the end of the trip (in units of 0.1 km).
	 */
	public long getRawOdometerEnd() {
		return mOdometerEnd;
	}

	/**
	 * 
	 * @return The odometer stand at the beginning of the trip (in units of 0.1 km).
	 */
	public long getRawOdometerStart() {
		return mOdometerStart;
	}

	public long getRawToll() {
		return 0;
	}

	/**
	 * 
	 * @return Revenue as publicly displayed on the taximeter (accumulated fare prices since
	 * taximeter activation, in given currency).
	 */
	public long getRawTotalRevenue() {
		return mTotalRevenue;
	}

	/**
	 * 
	 * @return End time of the trip - beware of possible time zones involved!
	 */
	public Calendar getTimeEnd() {
		return mTimeEnd;
	}

	/**
	 * 
	 * @return Start time of the trip - beware of possible time zones involved!
	 */
	public Calendar getTimeStart() {
		return mTimeStart;
	}

	public double getToll() {
		return 0 * TRIP_CURRENCY_RESOLUTION;
	}

	/**
	 * 
	 * @param extras Whether to include extras/surcharges into the sum.
	 * @param toll Whether to include tolls into the sum.
	 * @return Total fare/price for this trip.
	 */
	public double getTotal(boolean extras, boolean toll) {
		return TRIP_CURRENCY_RESOLUTION * (mFare + (extras ? mExtras : 0) + (toll ? mToll : 0));
	}

	/**
	 * 
	 * @return Revenue as publicly displayed on the taximeter (accumulated fare prices since
	 * taximeter activation). NOTE: Beware of possible resets of the taximeter!
	 */
	public double getTotalRevenue() {
		return TRIP_CURRENCY_RESOLUTION * mTotalRevenue;
	}

	@Override
	public int hashCode() {
		int seed = 17;
		seed = 31 * seed + mNumber;
		seed = 31 * seed + mTimeStart.get(Calendar.HOUR_OF_DAY);
		seed = 31 * seed + mTimeStart.get(Calendar.MINUTE);
		for (final long l : new long[] { mOdometerStart, mOdometerEnd, mTotalRevenue, mFare, mExtras }) {
			seed = 31 * seed + (int) (l ^ (l >>> 32));
		}
		for (final boolean b : new boolean[] { mInEuro, mFixedPrice, mOnCredit, mSeatSensor }) { // TODO
																									// Should
																									// toll
																									// be
																									// handled
																									// as
																									// well?
			seed = 31 * seed + (b ? 1 : 0);
		}
		return seed;
	}

	public boolean isFixedPrice() {
		return mFixedPrice;
	}

	public boolean isFromJson() {
		return fromJson;
	}

	public boolean isInEuro() {
		return mInEuro;
	}

	public boolean isOnCredit() {
		return mOnCredit;
	}

	/**
	 * 
	 * @return Whether this trip was already sanitized by
	 *         {@link #sanitize(Context)}.
	 */
	public boolean isSanitized() {
		return mSanitized;
	}

	public boolean isSeatSensorActivated() {
		return mSeatSensor;
	}

	/**
	 * Optimistically sanitizes this trip object: Corrects for known
	 * malfunctions of taximeter such as decimal overflows, duplicate numbers
	 * and revenue totals. WARNING: Should only be used when raw data originates
	 * from a trustworthy source.
	 * 
	 * Calling this method fixes fields of this trip object accordingly and
	 * modifies values in the taxi's shared preferences. These are then reset,
	 * when the user chooses to import a backed-up state via
	 * {@link #importState(Context, String)}.
	 * 
	 * @param context
	 */
	public Trip sanitize(final Context context) {
		// The lock and the flag together make sanitizing happen once per object, because it both
		// rewrites fields and advances the stored state.
		synchronized (this) {
			if (!mSanitized) {
				final SharedPreferences prefs = context.getSharedPreferences(STATE_STORE, Context.MODE_PRIVATE);
				final int last_trip_no = prefs.getInt(LAST_TRIP_NO, 0);
				final long last_odometer = prefs.getLong(LAST_ODOMETER, 0);
				final long last_total_revenue = prefs.getLong(LAST_TOTAL_REVENUE, 0);

				// The trip number wraps at 256, so it is lifted past the last stored number. A
				// last number of 250 and a trip number of 3 give 259.
				while (mNumber < last_trip_no) {
					mNumber += NUMBER_LIMIT;
				}
				// An end below the start means the odometer wrapped during the trip.
				if (mOdometerEnd < mOdometerStart) {
					mOdometerEnd += ODOMETER_LIMIT;
				}
				// Both stands are lifted together, so the trip distance is kept while they are
				// brought past the last stored odometer.
				while (mOdometerEnd < last_odometer) {
					mOdometerStart += ODOMETER_LIMIT;
					mOdometerEnd += ODOMETER_LIMIT;
				}
				while (mTotalRevenue < last_total_revenue) {
					mTotalRevenue += REVENUE_LIMIT;
				}
				// Only for the directly following trip can the revenue increase be put down to
				// this trip, and then the fare is raised to that increase. Last revenue 5000, new
				// 5350 and fare 300 give a fare of 350.
				if (((mTotalRevenue - last_total_revenue) > mFare) && ((last_trip_no + 1) == mNumber)) {
					mFare = mTotalRevenue - last_total_revenue;
				}

				// Set before storing, so a second call does nothing. The stored values become the
				// baseline for the next trip; apply writes them asynchronously.
				mSanitized = true;
				prefs.edit().putInt(LAST_TRIP_NO, mNumber).putLong(LAST_ODOMETER, mOdometerEnd)
						.putLong(LAST_TOTAL_REVENUE, mTotalRevenue).apply();
			}
		}
		return this;
	}

	@Override
	public String toString() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// U+20AC is the euro sign and 164 is the generic currency sign.
		final int currencySign = mInEuro ? 0x20ac : 164;
		return String.format(
				Locale.US,
				"%s #%d between %s and %s (%d minutes), from %.1f km to %.1f km (distance: %.1f km), fare %.2f%c + surcharges %.2f%c = total %.2f%c (total fares over lifetime: %.2f%c), flags: %s %s %s",
				this.getClass().getName(), mNumber, sdf.format(mTimeStart.getTime()), sdf.format(mTimeEnd.getTime()),
				getDuration(), getOdometerStart(), getOdometerEnd(), getDistance(), getFare(), (char) currencySign, getExtras(),
				(char) currencySign, getTotal(true, true), (char) currencySign, getTotalRevenue(), (char) currencySign, mFixedPrice ? "fixed price" : "-",
				mOnCredit ? "on credit" : "-", mSeatSensor ? "seat sensor" : "-");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mRaw);
		dest.writeInt(mNumber);
		dest.writeLong(mTimeStart.getTimeInMillis());
		dest.writeLong(mTimeEnd.getTimeInMillis());
		dest.writeLong(mOdometerStart);
		dest.writeLong(mOdometerEnd);
		dest.writeLong(mTotalRevenue);
		dest.writeLong(mFare);
		dest.writeLong(mExtras);
		dest.writeLong(mToll);
		dest.writeInt(mInEuro ? 1 : 0);
		dest.writeInt(mFixedPrice ? 1 : 0);
		dest.writeInt(mOnCredit ? 1 : 0);
		dest.writeInt(mSeatSensor ? 1 : 0);
		dest.writeInt(mSanitized ? 1 : 0);

	}
}
