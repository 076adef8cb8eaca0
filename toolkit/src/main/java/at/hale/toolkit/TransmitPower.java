package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the firmware version (V\r) and the current transmit power (GY\r) of the module.
 */
class TransmitPower extends CommandSequence {

	/**
	 * For old firmware versions, we use this table to translate the cryptic output to valid values.
	 */
	protected static final Map<String, Integer> sOldVersionTable = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 3135260460373407075L;
		{
			put("4", 12);
			put("0", 6);
			put("fffc", 2);
			put("fff8", 0);
			put("fff4", -5);
			put("fff0", -10);
			put("ffe8", -20);
		}
	};
	private static final Pattern sVersionDatePattern = Pattern.compile("\\d+/\\d+/\\d+");

	protected final LinkedHashMap<String, String> mStartQueue = new LinkedHashMap<String, String>();
	protected final LinkedHashMap<String, String> mEndQueue = new LinkedHashMap<String, String>();

	/**
	 * Executes this TransmitPower and returns the current transmit power in dBm.
	 * 
	 * @param in Input stream opened from the bluetooth socket
	 * @param out Output stream opened from the bluetooth socket
	 * @return Current transmit power in dBm if successful, null if otherwise
	 * @throws IOException Thrown with original IOException as cause.
	 * @throws UnexpectedResponseException If the answer from the module is not as expected.
	 * @throws TimeoutException Thrown if timed out waiting for any response.
	 */
	@Override
	String execute(final InputStream in, final OutputStream out, final boolean brief) throws IOException,
			UnexpectedResponseException, TimeoutException {

		mStartQueue.clear();
		if (!brief) {
			// Unless brief, the sequence is wrapped in $$$ … ---\r, each with its fixed reply.
			// Brief sends only V\r and GY\r.
			mStartQueue.put("$$$", "CMD\r\n");
			mStartQueue.put("\r", "?\r\n");
		}
		mStartQueue.put("V\r", "**RESPONSE**");

		mEndQueue.clear();
		mEndQueue.put("GY\r", "**RESPONSE**");
		if (!brief) {
			mEndQueue.put("---\r", "END\r\n");
		}

		// Set before the one-argument processQueue calls below, which take no streams.
		mIn = in;
		mOut = out;

		String powerValue;
		// Order matters: the start queue's result, the V\r reply, decides how the later GY\r reply
		// is read.
		final boolean oldVersion = isOldVersion(processQueue(mStartQueue));
		final String version = processQueue(mEndQueue);

		if (oldVersion) {
			// Old firmware replies are looked up in the table, e.g. "fff4" gives -5. An unlisted
			// reply yields null.
			powerValue = version == null ? null : sOldVersionTable.get(version.trim()) == null ? null : String
					.valueOf(sOldVersionTable.get(version.trim()));

		} else {
			final int shortValue;
			try {
				shortValue = Integer.parseInt(version.trim(), 16);
			} catch (final NumberFormatException e) {
				Log.e(e);
				return null;
			}

			// Narrowing to short restores the sign of a 16-bit value: "fff4" parses to 65524 and
			// becomes -12.
			powerValue = String.valueOf((short) shortValue);
		}

		return powerValue;
	}

	/**
	 * Determines if the firmware version output indicates that this is an old firmware version.
	 * 
	 * @return True if this is an old firmware.
	 */
	protected boolean isOldVersion(final String firmwareVersionOutput) {

		final Matcher matcher = sVersionDatePattern.matcher(firmwareVersionOutput);

		if (matcher.find()) { // select the date
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
			Date firmwareVersion = null;
			try {
				firmwareVersion = dateFormat.parse(matcher.group());
			} catch (final ParseException e) {
				Log.w(e);
			}

			if (firmwareVersion != null) {
				try {
					// Firmware dated before 08/01/12 counts as old. Output without a date, or with
					// an unparsable one, counts as new.
					return firmwareVersion.before(dateFormat.parse("08/01/12"));
				} catch (final ParseException e) {
					// will never happen
				}
			}
		}

		return false;
	}

}
