/*
 * Derives a four-digit pairing password from a meter's Bluetooth name, and decides whether a
 * paired device's name marks it as a supported meter. getDevicePasword cuts a serial and a
 * trailing number out of the name and hands both to getPassword, which turns their sum into four
 * digits. isDeviceValid checks the name against every prefix in NetCabSettings.DEVICE_NAMES.
 */
package android.taxi.meterinterface;

import android.bluetooth.BluetoothDevice;
import android.taxi.util.NetCabSettings;
import android.util.Log;

public class BluetoothDeviceChooser {

    private static final String TAG = "BluetoothDeviceChooser";

	public static String getDevicePasword(String deviceName)
	{
		if (deviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[0]))
		{
			try
			{
				// The four characters right after the prefix are skipped. The next four are the
				// serial and everything after them is the date, so a name shorter than the prefix
				// plus eight characters, or with non-digits in those places, throws.
				int serialNumber = Integer.parseInt(deviceName.substring(NetCabSettings.DEVICE_NAMES[0].length()+4, NetCabSettings.DEVICE_NAMES[0].length()+8));
				int date = Integer.parseInt(deviceName.substring(NetCabSettings.DEVICE_NAMES[0].length()+8, deviceName.length()));

				return getPassword(serialNumber, date);
			}
			catch (Exception e)
			{
				// Any parse or substring failure yields an empty password instead of an exception.
				return "";
			}
		}

		if (deviceName.startsWith(NetCabSettings.DEVICE_NAMES[1]))
		{

		}

		// Any name that does not start with the first configured prefix ends here with an empty
		// string.
		return "";
	}

	private static String getPassword(int serialNm, int date)
	{
		Log.d(TAG, "serial " + serialNm + " date " + date);

		int total = serialNm+date;
		// The sum is split into a thousands part and three single digits. For example 1234 + 5678
		// = 6912 gives 6, 9, 1, 2, and a sum of 10000 or more leaves the first part above 9.
		int nTotalQuotedByThousand = (int)(total/1000);
		int nRemainderQuotedByThousand = total - nTotalQuotedByThousand*1000;
		int nTotalQuotedByHundred = (int)(nRemainderQuotedByThousand/100);
		int nRemainderQuotedByHundred = nRemainderQuotedByThousand - nTotalQuotedByHundred*100;
		int nTotalQuotedByTen = (int)(nRemainderQuotedByHundred/10);
		int nRemainderQuotedByTen = nRemainderQuotedByHundred - nTotalQuotedByTen*10;

		int nx1 = nTotalQuotedByThousand;
		int nx2 = nTotalQuotedByHundred;
		int nx3 = nTotalQuotedByTen;
		int nx4 = nRemainderQuotedByTen;

		// Each output digit is a weighted sum of those parts taken mod 10. For 6, 9, 1, 2 the sums
		// are 53, 55, 92 and 71, so the password is "3521".
		int np1 = 1*nx1 + 3*nx2 + 6*nx3 + 7*nx4;
		int np2 = 4*nx1 + 2*nx2 + 3*nx3 + 5*nx4;
		int np3 = 2*nx1 + 7*nx2 + 5*nx3 + 6*nx4;
		int np4 = 9*nx1 + 1*nx2 + 2*nx3 + 3*nx4;

		Log.d(TAG, "x1 " + nx1 + " x2 " + nx2 + " x3 " + nx3 + " x4 " + nx4);
		Log.d(TAG, "p1 " + np1 + " p2 " + np2 + " p3 " + np3 + " p4 " + np4);


		return Integer.toString(np1 % 10) + Integer.toString(np2 % 10) + Integer.toString(np3 % 10) + Integer.toString(np4 % 10);
	}


	public static boolean isDeviceValid(BluetoothDevice device)
	{
		String rawName = device.getName();
		if (rawName == null)
		{
			return false;
		}
		// Upper-casing first makes the comparison case-insensitive for prefixes held in upper
		// case; the first prefix that matches returns true.
		String deviceName = rawName.toUpperCase();
		for (int i=0; i<NetCabSettings.DEVICE_NAMES.length; i++)
		{
			if (deviceName.startsWith(NetCabSettings.DEVICE_NAMES[i]))
        	{
				Log.d(TAG, "Validated device " + deviceName);
        		return true;
        	}
		}

		return false;
	}


	

}
