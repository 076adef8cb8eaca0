/*
 * Wraps an Android BluetoothSocket and delegates streams and close to it, but makes connect more
 * tolerant. If the first connect fails, it reflectively builds a second socket of the same
 * security kind, and when that one connects it swaps it in for the original. Because
 * mBluetoothSocket can be replaced this way, streams fetched before a fallback connect belong to
 * the original, now closed socket.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidBluetoothSocket implements BluetoothSocketProvider {
    /**
     * Not final, because connect replaces it with the fallback socket on success.
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Picks createRfcommSocket or createInsecureRfcommSocket for the fallback.
     */
    private final boolean mSecure;

    public AndroidBluetoothSocket(final BluetoothSocket socket, final boolean secure) {
        mBluetoothSocket = socket;
        mSecure = secure;
    }



    @Override
    public void close() throws IOException {
        mBluetoothSocket.close();
    }

    @Override
    public void connect() throws IOException {
        try {
            try {
                mBluetoothSocket.connect();
            } catch (NullPointerException npe) {
                // Wraps a NullPointerException from the platform so it takes the same fallback
                // path as a connect IOException.
                throw new IOException(npe);
            }
        } catch (IOException ioe) {
            BluetoothSocket fallbackSocket;

            final BluetoothDevice blueDevice = mBluetoothSocket.getRemoteDevice();
            try {
                Method m = null;
                fallbackSocket = null;
                try {
                    m = blueDevice.getClass().getMethod(mSecure ? "createRfcommSocket" : "createInsecureRfcommSocket", int.class);
                    fallbackSocket = (BluetoothSocket) m.invoke(blueDevice, 1);
                    try {
                        fallbackSocket.connect();
                    } catch (IOException fallbackIoe) {
                        try {
                            fallbackSocket.close();
                        } catch (IOException ignored) {}
                        // The fallback's own failure is rethrown and replaces the original
                        // exception.
                        throw fallbackIoe;
                    }
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    //eat
                }
            } catch (NullPointerException e) {
                fallbackSocket = null;
            }

            // Null when reflection failed or a null pointer stopped the fallback; in that case the
            // original IOException is thrown.
            if(fallbackSocket != null) {
                try {
                    mBluetoothSocket.close();
                } catch (IOException ignored) {}
                mBluetoothSocket = fallbackSocket;
            } else {
                throw ioe;
            }
        }
    }

    @Override
    public void finalize() {
        try {
            // Exceptions from either step are ignored, so finalization never throws.
            super.finalize();
        } catch (Throwable ignored) {}
        try {
            close();
        } catch (IOException ignored) {}
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mBluetoothSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mBluetoothSocket.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        // Below API 14 this reports true without asking the socket.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || mBluetoothSocket.isConnected();
    }
}
