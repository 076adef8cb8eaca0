package at.hale.appcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.regex.Pattern;

public class Bluetooth {

	/**
	 * Null on devices without Bluetooth. Every method here checks for that before use.
	 */
	public static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Request code for startActivityForResult. The activity result has to be matched against it.
	 */
	public static final int REQUEST_ENABLE = 666;

	/**
	 * Names must match whole and case-insensitively. The trailing .* lets any suffix through.
	 */
	public static final Pattern sTpdPattern = Pattern.compile("^HALE.*TPD.*", Pattern.CASE_INSENSITIVE);

	public static final Pattern sMctPattern = Pattern.compile("^HALE.*FDS.*", Pattern.CASE_INSENSITIVE);

	public static final Pattern sBixolonPattern = Pattern.compile("^SPP-R\\d+.*", Pattern.CASE_INSENSITIVE);

	public static void enable(final Activity activity) {
		activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
	}

	public static BluetoothDevice getSingleBondedBixolon() {
		return getSingleBondedMatching(sBixolonPattern);
	}

	private static BluetoothDevice getSingleBondedMatching(final Pattern pattern) {
		if (Bluetooth.adapter == null) {
			return null;
		}

		// Devices with a null name are skipped. The loop stops at the second match and returns
		// null, so zero matches and several matches both give null.
		int count = 0;
		BluetoothDevice last = null;

		for (final BluetoothDevice device : Bluetooth.adapter.getBondedDevices()) {
			final String name = device.getName();

			if ((name != null) && pattern.matcher(name).matches()) {
				++count;

				if (count > 1) {
					return null;
				}

				last = device;
			}
		}

		return last;
	}

	/**
	 * Find any single MCT among the already paired Bluetooth devices.
	 *
	 * @return A MCT BluetoothDevice, or {@code null} if devices is not exactly 1.
	 */
	public static BluetoothDevice getSingleBondedMct() {
		return getSingleBondedMatching(sMctPattern);
	}

	/**
	 * Find any single TPD among the already paired Bluetooth devices.
	 *
	 * @return A TPD BluetoothDevice, or {@code null} if devices is not exactly 1.
	 */
	public static BluetoothDevice getSingleBondedTpd() {
		return getSingleBondedMatching(sTpdPattern);
	}

	/**
	 * Only NONE, OFF or ON come from here, never UNCONFIGURED or CONNECTED.
	 */
	public static Status getStatus() {
		Status status = Status.NONE;

		if (Bluetooth.adapter != null) {
			status = Bluetooth.adapter.isEnabled() ? Status.ON : Status.OFF;
		}

		return status;
	}

	public enum Status {
		NONE, OFF, ON, UNCONFIGURED, CONNECTED
	}

	public enum Type {
		HALE, BIXOLON
	}
}
