package at.hale.toolkit;

import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;
import at.hale.toolkit.HaleDevice.Status;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses one framed taximeter notification: STX, command code 'B', DLE-escaped payload, ETX, then
 * an XOR checksum char. Equality and ordering use status, timestamp, odometer, tariff, fare and
 * extras.
 */
class TaximeterEvent implements Comparable<TaximeterEvent> {

	/**
	 * Start of text. This is used by taximeters as the magic event start character.
	 */
	static final String STX = new String(new byte[] { 0x2 });

	/**
	 * End of text. This is used by taximeters as the magic event end character.
	 */
	static final String ETX = new String(new byte[] { 0x3 });

	/**
	 * Data link escape. Escapes the following character.
	 */
	static final String DLE = new String(new byte[] { 0x10 });

	/**
	 * Acknowledgment.
	 */
	static final String ACK = new String(new byte[] { 0x6 });

	/**
	 * Negative acknowledgment.
	 */
	static final String NAK = new String(new byte[] { 0x15 });

	/**
	 * Control code XON (device control one).
	 */
	static final String XON = new String(new byte[] { 0x11 });

	/**
	 * Control code XOFF (device control three).
	 */
	static final String XOFF = new String(new byte[] { 0x13 });

	/**
	 * This is the control code and identifier for the taximeter event notification.
	 */
	static final String COMMAND_CODE = "B";

	/**
	 * Semantic interpretations of the event type character within an event data stream.
	 */
	static final Map<String, Status> EVENT_TYPES = new HashMap<String, Status>() {
		private static final long serialVersionUID = 4265694082751256481L;
		{
			put(STX, Status.HIRED);
			put(ETX, Status.FOR_HIRE);
		}
	};

	/**
	 * Verifies the XOR checksum stored in the last character of the packet against all characters between the first and the last one.
	 */
	private static void checkLrc(final String data) throws InvalidEventDataException {

		int lrc = 0;

		// Skips the leading STX and the trailing checksum; the command code and ETX are included.
		// E.g. STX 'B' x ETX c is valid when c == 'B' ^ x ^ ETX.
		for (int i = 1; i < data.length() - 1; ++i) {
			lrc ^= data.codePointAt(i);
		}

		if (lrc != data.codePointAt(data.length() - 1)) {
			throw new InvalidEventDataException(String.format(Locale.US, "LRC check error. Actual: %d, expected: %d", lrc, data.codePointAt(data.length() - 1)));
		}
	}

	/**
	 * Calculates the relative index of the needle in the provided haystack that is not escaped by a {@link #DLE DLE} character.
	 */
	private static int findIndex(final String needle, final String haystack, final int fromIndex) {

		// Starts one before fromIndex because the loop increments first. A match preceded by an odd
		// number of DLEs is skipped and the search resumes after it. Returns -1 if there is none.
		int index = fromIndex - 1;
		do {
			++index;
			index = haystack.indexOf(needle, index);
		} while ((index > 0) && isEscaped(haystack, index));

		return index;
	}

	/**
	 * Tells whether the character at the given index is preceded by an odd number of {@link #DLE DLE} characters.
	 */
	private static boolean isEscaped(final String haystack, final int index) {
		int count = 0;
		for (int i = index - 1; i >= 0 && haystack.substring(i, i + 1).equals(DLE); --i) {
			++count;
		}
		return count % 2 == 1;
	}

	/**
	 * Removes escape sequences from escaped content.
	 * 
	 * @return Unescaped content.
	 */
	private static String unescape(final String escaped) {

		boolean skip = false;
		final StringBuilder unescaped = new StringBuilder();

		for (int i = 0; i < escaped.length(); ++i) {
			final String s = escaped.substring(i, i + 1);
			// A DLE is dropped and the next char is kept literally, even if it is another DLE, so
			// DLE DLE yields one DLE.
			if (!skip && DLE.equals(s)) {
				skip = true;
			} else {
				skip = false;
				unescaped.append(s);
			}
		}

		return unescaped.toString();
	}

	private String mData;
	private final int mEndIndex;
	private final int mOdometer;
	private final Status mStatus;

	private final Calendar mTimestamp;

	private Integer mTariff = null;
	private Double mFare = null;
	private Double mExtras = null;

	/**
	 * Creates a new TaximeterEvent representing a HALE taximeter unit event by parsing the provided data.
	 * <p>
	 * Flow of operation:<br />
	 * 1. Search for magic header<br />
	 * 2. Search for magic footer, omitting escape sequences; the checksum byte after it must exist<br />
	 * 3. Check the LRC checksum (throws exception if invalid)<br />
	 * 4. Check the command code<br />
	 * 5. Unescape data<br />
	 * 6. Parse contents
	 * 
	 * @param data Taximeter data stream.
	 */
	TaximeterEvent(final String data) throws EventNotFoundException, InvalidEventDataException {
		// seek start
		final int startIndex = findIndex(STX, data, 0);

		if (startIndex < 0) {
			throw new EventNotFoundException("Could not find magic event data header in data stream.");
		}

		// seek stop, skipping escaped characters
		final int endIndex = findIndex(ETX, data, startIndex + 1);

		// The ETX must be followed by at least one more char, the checksum; otherwise the frame is
		// treated as incomplete rather than invalid.
		if (endIndex < 0 || endIndex >= data.length() - 1) {
			throw new EventNotFoundException("Could not find magic event data footer in data stream.");
		}

		// Index of the checksum char, the last char of this frame in data.
		mEndIndex = endIndex + 1;

		// get complete taximeter data including the checksum byte
		final String rawTaximeterPacket = data.substring(startIndex, endIndex + 1 + 1);

		// check taximeter packet; throws exception if invalid
		checkLrc(rawTaximeterPacket);

		// read command/sub system code
		final String commandCode = rawTaximeterPacket.substring(1, 2);
		if (!COMMAND_CODE.equals(commandCode)) {
			throw new InvalidEventDataException(String.format("Unknown command code \"%s\", expected it to be \"%s\"!", commandCode, COMMAND_CODE));
		}

		// unescape contents
		mData = unescape(rawTaximeterPacket.substring(2, rawTaximeterPacket.length() - 2));

		// get type of event from buffer
		final String eventTypeString = mData.substring(0, 1);
		// Type chars are matched against STX and ETX. Anything else is UNKNOWN, which leaves
		// tariff, fare and extras null.
		mStatus = EVENT_TYPES.containsKey(eventTypeString) ? EVENT_TYPES.get(eventTypeString) : Status.UNKNOWN;

		if (mStatus != Status.FOR_HIRE && mStatus != Status.HIRED) {
			// set default values for unknown events
			mTimestamp = new GregorianCalendar();
			mOdometer = 0;

		} else {
			// parse packet further
			// note: get time from packet, because we don't know when the taxi was
			// actually hired/stopped
			mTimestamp = new GregorianCalendar(2000 + fromBcd(6), fromBcd(5) - 1, fromBcd(4), fromBcd(1), fromBcd(2), fromBcd(3));
			// Three BCD pairs, e.g. 0x01 0x23 0x45 give 12345.
			mOdometer = fromBcd(7) * 10000 + fromBcd(8) * 100 + fromBcd(9);

			if (mStatus == Status.FOR_HIRE) {
				// these next fields are only available in FOR_HIRE
				mTariff = fromBcd(10);
				// Value in hundredths: 0x00 0x12 0x34 give 1234 / 100 = 12.34. Extras work
				// likewise: 0x05 0x50 give 5.50.
				mFare = (fromBcd(11) * 10000 + fromBcd(12) * 100 + fromBcd(13)) / 100.0;
				mExtras = (fromBcd(14) * 100 + fromBcd(15)) / 100.0;
			}
		}
	}

	/**
	 * Converts a two-digit BCD number into an int.
	 * 
	 * @param offset The offset in the data where the information resides.
	 * @return Two-digit BCD converted into an int.
	 */
	private int fromBcd(final int offset) {
		final char c = mData.charAt(offset);
		// Each nibble is one decimal digit: 0x47 gives 4 * 10 + 7 = 47. Nibbles above 9 are not
		// rejected.
		return ((c & 0xf) + 10 * ((c & 0xf0) >> 4));
	}

	/**
	 * @see Comparable#compareTo(Object)
	 */
	@Override
	public int compareTo(final TaximeterEvent another) {
		// first by status
		int compareValue = mStatus.compareTo(another.getStatus());

		if (compareValue == 0) { // same status
			// then by timestamp
			compareValue = mTimestamp.compareTo(another.getTimestamp());
		}

		if (compareValue == 0) { // same timestamp
			// then by odometer
			compareValue = mOdometer - another.getOdometer();
		}

		if (compareValue == 0) { // same odometer
			// then by tariff
			compareValue = mTariff == null ? (another.getTariff() == null ? 0 : -1) : mTariff.compareTo(another.getTariff());
		}

		if (compareValue == 0) { // same tariff
			// then by fare
			compareValue = mFare == null ? (another.getFare() == null ? 0 : -1) : mFare.compareTo(another.getFare());
		}

		if (compareValue == 0) { // same fare
			// then by extras
			compareValue = mExtras == null ? (another.getExtras() == null ? 0 : -1) : mExtras.compareTo(another.getExtras());
		}

		return compareValue;
	}

	@Override
	public boolean equals(final Object other) {

		if (other == null) {
			return false;

		} else if (other == this) {
			return true;

		} else if (!(other instanceof TaximeterEvent)) {
			return false;
		}

		return (compareTo((TaximeterEvent) other) == 0);
	}

	/**
	 * Gets the relative position of the actually used last byte of the provided data in the input data stream.
	 * 
	 * @return The last relative array position used by this event data.
	 */
	int getEndIndex() {
		return mEndIndex;
	}

	/**
	 * Gets the extras price from this TaximeterEvent, if available. May be null.
	 * 
	 * @return Extras price.
	 */
	Double getExtras() {
		return mExtras;
	}

	/**
	 * Gets the fare price from this TaximeterEvent, if available. May be null.
	 * 
	 * @return Fare price.
	 */
	Double getFare() {
		return mFare;
	}

	/**
	 * Gets the odometer value of this event. Defaults to zero unless the status is {@link Status#HIRED HIRED} or {@link Status#FOR_HIRE FOR_HIRE}.
	 * 
	 * @return The odometer value of this event.
	 */
	int getOdometer() {
		return mOdometer;
	}

	/**
	 * May be one of {@link Status#HIRED HIRED}, {@link Status#FOR_HIRE FOR_HIRE} and {@link Status#UNKNOWN UNKNOWN}.
	 * 
	 * @return EPS-specific status.
	 */
	Status getStatus() {
		return mStatus;
	}

	/**
	 * Gets the tariff, if available. May be null.
	 * 
	 * @return Tariff.
	 */
	Integer getTariff() {
		return mTariff;
	}

	/**
	 * Gets the timestamp when this event occurred.
	 * 
	 * @return Timestamp when this event occurred
	 */
	Calendar getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Returns a hash code value.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 17;

		hash = 31 * hash + mStatus.hashCode();
		hash = 31 * hash + mTimestamp.hashCode();

		// mOdometer is boxed here and is never null. A null tariff, fare or extras adds nothing to
		// the hash.
		for (final Integer i : new Integer[] { mOdometer, mTariff }) {
			if (i != null) {
				hash = 31 * hash + i;
			}
		}

		for (final Double d : new Double[] { mFare, mExtras }) {
			if (d != null) {
				final long l = Double.doubleToLongBits(d);
				hash = 31 * hash + (int) (l ^ (l >>> 32));
			}
		}

		return hash;
	}

	/**
	 * Creates a preformatted string representation of this event.
	 * 
	 * @return Preformatted string representation of this event.
	 */
	@Override
	public String toString() {
		final String dateFormat = "yyyy-MM-dd HH:mm";

		String fareInfo = "";
		if (mStatus == Status.FOR_HIRE) {
			// Only FOR_HIRE events carry fare, extras and tariff.
			fareInfo = String.format(Locale.US, " Fare %.2f + surcharges %.2f at tariff %d.", mFare, mExtras, mTariff);
		}

		return String.format(Locale.US, "%s: Status changed to %s on %s at %.1f km.%s", this.getClass().getName(), mStatus.name(), new SimpleDateFormat(dateFormat, Locale.US).format(mTimestamp.getTime()),
				(double) mOdometer, fareInfo);
	}

}
