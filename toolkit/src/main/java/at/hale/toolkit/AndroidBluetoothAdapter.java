/*
 * Adapts an Android BluetoothAdapter to BluetoothAdapterProvider. It forwards discovery
 * cancellation and wraps each looked-up remote device in a new AndroidBluetoothDevice.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;

public class AndroidBluetoothAdapter implements BluetoothAdapterProvider {
    private final BluetoothAdapter mAdapter;

    public AndroidBluetoothAdapter() {
        // Uses the system default adapter.
        this(BluetoothAdapter.getDefaultAdapter());
    }

    public AndroidBluetoothAdapter(final BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean cancelDiscovery() {
        return mAdapter.cancelDiscovery();
    }

    @Override
    public BluetoothDeviceProvider getRemoteDevice(final String address) {
        return new AndroidBluetoothDevice(mAdapter.getRemoteDevice(address));
    }
}
