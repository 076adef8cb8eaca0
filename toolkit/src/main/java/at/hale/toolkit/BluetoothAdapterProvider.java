package at.hale.toolkit;

/**
 * The Bluetooth adapter as HaleDevice uses it, implemented by AndroidBluetoothAdapter and the
 * simulated test.MockBluetoothAdapter.
 */
public interface BluetoothAdapterProvider {
    boolean cancelDiscovery();

    BluetoothDeviceProvider getRemoteDevice(String address);
}
