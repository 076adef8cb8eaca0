package at.hale.toolkit;

import java.io.IOException;
import java.util.UUID;

/**
 * A remote Bluetooth device as HaleDevice uses it, implemented by AndroidBluetoothDevice and the
 * simulated test.MockBluetoothDevice.
 */
public interface BluetoothDeviceProvider {
    BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;

    BluetoothSocketProvider createRfcommSocketToServiceRecord(UUID uuid) throws IOException;

    String getAddress();
}
