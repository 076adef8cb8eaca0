/*
 * Wraps an Android BluetoothDevice as a BluetoothDeviceProvider and turns its RFCOMM
 * service-record sockets into AndroidBluetoothSocket objects. Each socket is tagged with whether
 * it is secure, so that a failed connect can fall back to a socket of the same kind.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

public class AndroidBluetoothDevice implements BluetoothDeviceProvider {
    private final BluetoothDevice mBluetoothDevice;

    public AndroidBluetoothDevice(final BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    @Override
    public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(final UUID uuidOfPrinterDevice)
            throws IOException {
        // The false flag makes a later connect fallback reflect the insecure variant.
        return new AndroidBluetoothSocket(
                mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuidOfPrinterDevice),
                false);
    }

    @Override
    public BluetoothSocketProvider createRfcommSocketToServiceRecord(final UUID uuidOfPrinterDevice)
            throws IOException {
        return new AndroidBluetoothSocket(
                mBluetoothDevice.createRfcommSocketToServiceRecord(uuidOfPrinterDevice),
                true);
    }

    @Override
    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }
}
