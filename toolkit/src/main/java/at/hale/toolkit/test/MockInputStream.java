package at.hale.toolkit.test;

import at.hale.toolkit.Commands;
import at.hale.toolkit.HaleDevice;

import java.io.InputStream;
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
	 * The printout of the stored trip, read from its 22 bytes as Trip reads them: trip
	 * number, start and end time, distance, and fare in cents, e.g. for the default trip
	 * "TAXI No.               6\n08:36 - 08:37\nkm                   0,4\nCENA VOZNJE       EUR 5,80\n".
	 */
	private String printout()
	{
		final String trip = mStoredTrip;
		final int distance = trip.charAt(10) * 256 * 256 + trip.charAt(11) * 256 + trip.charAt(12)
				- (trip.charAt(5) * 256 * 256 + trip.charAt(6) * 256 + trip.charAt(7));
		final int fare = trip.charAt(18) * 256 + trip.charAt(19);
		return String.format(Locale.US, "TAXI No.%16d\n%02d:%02d - %02d:%02d\nkm%22s\nCENA VOZNJE%15s\n",
				(int) trip.charAt(2), (int) trip.charAt(3), (int) trip.charAt(4), (int) trip.charAt(8),
				(int) trip.charAt(9), distance / 10 + "," + distance % 10,
				String.format(Locale.US, "EUR %d,%02d", fare / 100, fare % 100));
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
	
	public synchronized void setTaxiStatus(final HaleDevice.Status status)
	{
		mTaxiStatus = status;
	}
}
