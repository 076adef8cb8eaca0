package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial (RFCOMM) socket as HaleDevice uses it, implemented by AndroidBluetoothSocket and the
 * simulated test.MockBluetoothSocket.
 */
public interface BluetoothSocketProvider {
    void connect() throws IOException;

    void close() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    boolean isConnected();
}
