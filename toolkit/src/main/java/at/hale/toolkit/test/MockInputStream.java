package at.hale.toolkit.test;

import at.hale.toolkit.Commands;
import at.hale.toolkit.HaleDevice;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("javadoc")
/**
 * The receiving side of the simulated socket, and the simulated device
 * itself: it takes the commands MockOutputStream queued and answers them
 * like the Bluetooth module (in command mode, entered with "$$$") and the
 * printer or taximeter behind it (otherwise). Anything else written outside
 * command mode is printed or passed on, and gets no answer.
 *
 */
public class MockInputStream extends InputStream
{
	public interface OnEchoChangeListener
	{
		void onEchoChange(boolean enabled);
	}
	
	public interface OnPowerChangeListener
	{
		void onPowerChange(String power);
	}
	
	/**
	 * Queued by MockBluetoothSocket#mockData: the device then sends rawData unasked.
	 */
	static final String SEND_DATA = "test-SEND_DATA";
	
	/**
	 * Printer names start with a country code that selects the charset; see PrinterFirmwareInfo.
	 * Other charsets get a code the toolkit does not know.
	 */
	private static final Map<String, String> sCountryCodes = new HashMap<String, String>()
	{
		private static final long serialVersionUID = -2297446702962417383L;

		{
			put("ISO-8859-2", "CZ0");
			put("windows-1253", "GR0");
			put("windows-1251", "RS0");
			put("ISO-8859-9", "TR0");
			put("ISO-8859-13", "LT0");
		}
	};
	
	private static final String UNKNOWN_COUNTRY_CODE = "XX0";
	
	/**
	 * Module versions dated before and after 08/01/12, the date TransmitPower tells them apart by.
	 */
	private static final String OLD_FIRMWARE_VERSION = "Ver 4.77 11/26/10\r\n";
	private static final String NEW_FIRMWARE_VERSION = "Ver 6.15 04/26/13\r\n";
	
	/**
	 * Free space in the printer's receive buffer, reported as one byte.
	 */
	private static final char BUFFER_SIZE = 200;
	
	/**
	 * Taximeter version: prefix 0x04 '!', length, device category 1 and type 1, which stores
	 * trips in the 22-byte format.
	 */
	private static final String TAXIMETER_VERSION = new String(new char[] { 0x04, '!', 0x03, 0x01, 0x01 });
	
	/**
	 * Trip no. 6 from 08:36 to 08:37, odometer 1234.5 to 1234.9 km, fare 5.80 EUR, no extras,
	 * lifetime revenue 104.40.
	 */
	private static final String STORED_TRIP = withChecksum(new char[] {
			0x04, 0x0B, 6, 8, 36, 0x00, 0x30, 0x39, 8, 37, 0x00, 0x30, 0x3D,
			0x00, 0x28, 0xC8, 0x00, 0x00, 0x02, 0x44, 0x80 });
	
	/**
	 * What the meter counted on the stored trip no. 6 at its tariff's prices, which the trip's 22
	 * bytes don't carry: the metres charged by distance, and the seconds of each line charged by
	 * time. A trip of a hire the device ends is charged its whole distance and time.
	 */
	private static final int CHARGED_METRES = 351;
	private static final int[] CHARGED_SECONDS = { 2, 2, 3 };
	
	/**
	 * The date, driver and vehicle the device prints with the stored trip.
	 */
	private static final String TRIP_DATE = "30.04.19";
	private static final int DRIVER = 1;
	private static final int VEHICLE = 1;
	
	/**
	 * The tariff every simulated device charges by: its number, start fee, and prices per km and
	 * per minute, in cents.
	 */
	private static volatile int[] sTariff = { 1, 500, 210, 50 };
	
	volatile OnEchoChangeListener elistener;
	volatile OnPowerChangeListener pListener;
	volatile String rawData;
	
	private final LinkedList<String> mCommandQueue;
	private final StringBuilder mPending = new StringBuilder();
	private boolean mCommandMode = false;
	private String mConfTimer = "255";
	private boolean mEcho = false;
	private boolean mOldFirmware = true;
	private boolean mOutOfPaper = false;
	private String mPower = "4";
	private String mPrinterCharset;
	private String mStoredTrip = STORED_TRIP;
	private HaleDevice.Status mTaxiStatus = HaleDevice.Status.FOR_HIRE;
	private Calendar mHireStart = Calendar.getInstance();
	
	public MockInputStream(final LinkedList<String> commandQueue)
	{
		mCommandQueue = commandQueue;
	}
	
	/**
	 * Appends the character that makes the XOR of all characters 0, as Trip checks.
	 */
	private static String withChecksum(final char[] data)
	{
		char check = 0;
		for (char c : data)
		{
			check ^= c;
		}
		return new String(data) + check;
	}
	
	/**
	 * Answers every queued command, in order.
	 */
	private void answerCommands()
	{
		String command;
		while (true)
		{
			synchronized (mCommandQueue)
			{
				command = mCommandQueue.poll();
			}
			if (command == null)
			{
				return;
			}
			
			if (SEND_DATA.equals(command))
			{
				if (rawData != null)
				{
					mPending.append(rawData);
				}
			}
			else if (mCommandMode)
			{
				mPending.append(answerModule(command));
			}
			else
			{
				answerDevice(command);
			}
		}
	}
	
	private String answerModule(final String command)
	{
		if (command.equals(Commands.END_COMMAND_MODE))
		{
			mCommandMode = false;
			return Commands.RES_END_COMMAND_MODE;
		}
		if (command.equals(Commands.GET_VERSION))
		{
			return mOldFirmware ? OLD_FIRMWARE_VERSION : NEW_FIRMWARE_VERSION;
		}
		if (command.equals(Commands.GET_TRANSMIT_POWER))
		{
			return mPower + "\r\n";
		}
		if (command.equals(Commands.GET_CONF_MODE_TIMEOUT))
		{
			return mConfTimer + "\r\n";
		}
		if (command.equals(Commands.GET_TAXI_STATUS))
		{
			// GPIO status in hex: bit 6 is low while the taxi is hired.
			return (mTaxiStatus == HaleDevice.Status.HIRED ? "00" : "40") + "\r\n";
		}
		if (command.equals(Commands.SET_UART_BAUD_RATE_TO_1200N)
				|| command.equals(Commands.SET_UART_BAUD_RATE_TO_2400N))
		{
			// The new rate applies at once, and the module leaves command mode.
			mCommandMode = false;
			return Commands.RES_SET_UART_BAUD_RATE;
		}
		if (command.equals(Commands.REBOOT))
		{
			mCommandMode = false;
			return Commands.RES_REBOOT;
		}
		if (command.startsWith("ST,") && command.endsWith("\r"))
		{
			mConfTimer = command.substring(3, command.length() - 1);
			return Commands.RES_SET_CONF_MODE_60_SECONDS;
		}
		if (command.startsWith("SY,") && command.endsWith("\r"))
		{
			final int value;
			try
			{
				value = Integer.parseInt(command.substring(3, command.length() - 1), 16) & 0xFFFF;
			}
			catch (final NumberFormatException e)
			{
				return Commands.RES_FLUSH_COMMAND_MODE;
			}
			// Old firmware reports the value without leading zeros, new firmware with four digits.
			mPower = mOldFirmware ? Integer.toHexString(value) : String.format("%04x", value);
			if (pListener != null)
			{
				pListener.onPowerChange(mPower);
			}
			return Commands.RES_SET_TRANSMIT_POWER;
		}
		// Unknown commands, the bare "\r" included
		return Commands.RES_FLUSH_COMMAND_MODE;
	}
	
	private void answerDevice(final String command)
	{
		if (command.equals(Commands.START_COMMAND_MODE))
		{
			mCommandMode = true;
			mPending.append(Commands.RES_START_COMMAND_MODE);
			return;
		}
		if (command.equals(Commands.TURN_OFF_ECHO))
		{
			// Acknowledged with the command itself, echo or not.
			mPending.append(Commands.RES_TURN_OFF_ECHO);
			setEcho(false);
			if (elistener != null)
			{
				elistener.onEchoChange(false);
			}
			return;
		}
		
		final String answer;
		if (command.equals(Commands.GET_TAXI_STATUS_VIA_PRINTER))
		{
			answer = mTaxiStatus == HaleDevice.Status.FOR_HIRE ? "1"
					: mTaxiStatus == HaleDevice.Status.HIRED ? "2"
					: mTaxiStatus == HaleDevice.Status.STOPPED ? "3"
					: "0";
		}
		else if (command.equals(Commands.GET_STORED_TRIP))
		{
			answer = mStoredTrip;
		}
		else if (command.equals(Commands.GET_STORED_PRINTOUT))
		{
			answer = printout();
		}
		else if (command.equals(Commands.GET_PRINTER_VERSION))
		{
			answer = printerVersion();
		}
		else if (command.equals(Commands.GET_TAXIMETER_VERSION))
		{
			answer = TAXIMETER_VERSION;
		}
		else if (command.equals(Commands.CHECK_PAPER))
		{
			// Bit 3 set means out of paper.
			answer = String.valueOf((char) (mOutOfPaper ? 0x08 : 0x00));
		}
		else if (command.equals(Commands.GET_BUFFER_SIZE))
		{
			answer = String.valueOf(BUFFER_SIZE);
		}
		else if (command.equals(Commands.CLEAR_RX_BUFFER))
		{
			answer = "";
		}
		else
		{
			// Printed or passed on; no answer.
			return;
		}
		
		if (mEcho)
		{
			mPending.append(command);
		}
		mPending.append(answer);
	}
	
	/**
	 * The printout of the stored trip in the device's layout: trip number, start and end time,
	 * distance and fare read from its 22 bytes as Trip reads them, the tariff block from the
	 * tariff and what the meter counted, and the fare's net and 21 % VAT. Each amount is rounded
	 * half to even, as the device prints 3 s at 0,50 per minute (0,025) as 0,02. The byte before
	 * each amount is the device's currency sign.
	 */
	private String printout()
	{
		final String trip = mStoredTrip;
		final int[] tariff = sTariff;
		final int distance = get(trip, 10, 3) - get(trip, 5, 3);
		final int fare = get(trip, 18, 2);
		final boolean sample = trip.equals(STORED_TRIP);
		final int metres = sample ? CHARGED_METRES : distance * 100;
		final int[] seconds = sample ? CHARGED_SECONDS : new int[] { minutes(trip) * 60 };
		final StringBuilder sb = new StringBuilder(String.format(Locale.US,
				"     TAKSI RACUN ST.%7d\n\n\u00040%02d:%02d - %02d:%02d       %s\n\n"
				+ "STEVILKA VOZNIKA%8d\nSTEVILKA VOZILA%9d\n\nPREVOZENO km%16s\n\n\n"
				+ "OD: ......................\n\n\nDO: ......................\n\n"
				+ "TARIFA%8d\n\nSTARTNINA          \uFFFD%8s\n\nT.   KM     \uFFFD/KM\n"
				+ "%d    %d,%03d  %s   \uFFFD%8s\nT. min:sec  \uFFFD/MIN\n",
				(int) trip.charAt(2), (int) trip.charAt(3), (int) trip.charAt(4), (int) trip.charAt(8),
				(int) trip.charAt(9), TRIP_DATE, DRIVER, VEHICLE, distance / 10 + "," + distance % 10,
				tariff[0], money(tariff[1]), tariff[0], metres / 1000, metres % 1000,
				money(tariff[2]), money(Math.rint(metres * tariff[2] / 1000.0))));
		for (int i = 0; i < seconds.length; i++)
		{
			sb.append(String.format(Locale.US, "%d    %d:%02d   %s   \uFFFD%8s\n", i + 1, seconds[i] / 60,
					seconds[i] % 60, money(tariff[3]), money(Math.rint(seconds[i] * tariff[3] / 60.0))));
		}
		final double net = Math.rint(fare / 1.21);
		return sb.append(String.format(Locale.US, "----------------------------\nCENA VOZNJE        \uFFFD%8s\n"
				+ "----------------------------\n\n NETO            \uFFFD%8s\n  21,0 %% ddv     \uFFFD%8s\n\n\n"
				+ "\u00041\n\n\n\n\n\n", money(fare), money(net), money(fare - net))).toString();
	}
	
	/**
	 * The value that many characters of the trip from the index hold, big-endian.
	 */
	private static int get(final String trip, final int index, final int length)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
		{
			value = value * 256 + trip.charAt(index + i);
		}
		return value;
	}
	
	/**
	 * Writes the value big-endian into that many characters of the trip from the index.
	 */
	private static void put(final char[] trip, final int index, final int value, final int length)
	{
		for (int i = 0; i < length; i++)
		{
			trip[index + i] = (char) (value >> 8 * (length - 1 - i) & 0xFF);
		}
	}
	
	/**
	 * The minutes from the trip's start to its end.
	 */
	private static int minutes(final String trip)
	{
		return ((trip.charAt(8) - trip.charAt(3)) * 60 + trip.charAt(9) - trip.charAt(4) + 24 * 60) % (24 * 60);
	}
	
	/**
	 * Cents as the device prints them, e.g. 580 as "5,80".
	 */
	private static String money(final double cents)
	{
		final long value = (long) cents;
		return String.format(Locale.US, "%d,%02d", value / 100, value % 100);
	}
	
	/**
	 * 0x04 '!' and the length 0x13, then the name (country code, "TPD1", "01"), the release date
	 * 30.04.2019 as day, month and two year bytes, and padding to the full length.
	 */
	private String printerVersion()
	{
		final String code = mPrinterCharset != null && sCountryCodes.containsKey(mPrinterCharset)
				? sCountryCodes.get(mPrinterCharset) : UNKNOWN_COUNTRY_CODE;
		final StringBuilder sb = new StringBuilder()
				.append((char) 0x04).append('!').append((char) 0x13)
				.append(code).append("TPD1").append("01")
				.append((char) 30).append((char) 4).append((char) 0x07).append((char) 0xE3);
		while (sb.length() < 3 + 0x13)
		{
			sb.append(' ');
		}
		return sb.toString();
	}
	
	@Override
	public synchronized int available()
	{
		answerCommands();
		return mPending.length();
	}
	
	/**
	 * Returns -1 when nothing is to be read, instead of blocking.
	 */
	@Override
	public synchronized int read()
	{
		answerCommands();
		if (mPending.length() == 0)
		{
			return -1;
		}
		final char c = mPending.charAt(0);
		mPending.deleteCharAt(0);
		return c & 0xFF;
	}
	
	public synchronized void setEcho(final boolean enabled)
	{
		mEcho = enabled;
	}
	
	public synchronized void setOldFirmware(final boolean enabled)
	{
		mOldFirmware = enabled;
	}
	
	public synchronized void setOutOfPaper(final boolean enabled)
	{
		mOutOfPaper = enabled;
	}
	
	public synchronized void setPower(final String power)
	{
		mPower = power;
	}
	
	public synchronized void setPrinterCharset(final String charset)
	{
		mPrinterCharset = charset;
	}
	
	public synchronized void setStoredTrip(final String trip)
	{
		mStoredTrip = trip;
	}
	
	/**
	 * Sets the tariff every simulated device charges by, in cents.
	 */
	public static void setTariff(final int number, final int startFee, final int pricePerKm,
			final int pricePerMinute)
	{
		sTariff = new int[] { number, startFee, pricePerKm, pricePerMinute };
	}
	
	public synchronized void setTaxiStatus(final HaleDevice.Status status)
	{
		if (status == HaleDevice.Status.HIRED && mTaxiStatus != HaleDevice.Status.HIRED)
		{
			mHireStart = Calendar.getInstance();
		}
		mTaxiStatus = status;
	}
	
	/**
	 * Turns the meter to the status; a hire this ends, of the distance given in 0.1 km, becomes
	 * the stored trip, numbered next, from the hire's start to now, at the tariff's fare.
	 */
	public synchronized void setTaxiStatus(final HaleDevice.Status status, final int distance)
	{
		if (mTaxiStatus == HaleDevice.Status.HIRED && status != HaleDevice.Status.HIRED)
		{
			final String last = mStoredTrip;
			final int[] tariff = sTariff;
			final Calendar end = Calendar.getInstance();
			final int odometer = get(last, 10, 3);
			final char[] trip = { 0x04, 0x0B, (char) (last.charAt(2) + 1), (char) mHireStart.get(Calendar.HOUR_OF_DAY),
					(char) mHireStart.get(Calendar.MINUTE), 0, 0, 0, (char) end.get(Calendar.HOUR_OF_DAY),
					(char) end.get(Calendar.MINUTE), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80 };
			final int fare = (int) (tariff[1] + Math.rint(distance * 100 * tariff[2] / 1000.0))
					+ minutes(new String(trip)) * tariff[3];
			put(trip, 5, odometer, 3);
			put(trip, 10, odometer + distance, 3);
			put(trip, 13, get(last, 13, 3) + fare, 3);
			put(trip, 18, fare, 2);
			mStoredTrip = withChecksum(trip);
		}
		setTaxiStatus(status);
	}
}
