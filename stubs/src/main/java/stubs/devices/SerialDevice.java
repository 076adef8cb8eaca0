/*
 * Stand-in for a Bluetooth taximeter or printer paired with the phone: the device's end of
 * Robolectric's Bluetooth serial socket. It keeps what the app sends it and sends the app what a
 * test or a person gives it; the protocol devices in this package build their frames on it.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class SerialDevice {

    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final PipedOutputStream toApp;
    /** The name what the app writes is printed under, for a person to read the paper, or null. */
    private volatile String shownAs;

    /**
     * Pairs a device of this name with the phone's adapter, which is switched on.
     */
    public SerialDevice(String mac, String name) throws IOException {
        this(BluetoothAdapter.getDefaultAdapter(), mac, name);
    }

    public SerialDevice(BluetoothAdapter adapter, String mac, String name) throws IOException {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(SERIAL_PORT)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Robolectric hands the app this same socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] bytes = new byte[len];
                System.arraycopy(b, off, bytes, 0, len);
                synchronized (received) {
                    received.write(bytes, 0, len);
                }
                String text = shownAs == null ? "" : new String(bytes, charset()).replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "");
                if (!text.isEmpty()) System.out.println(shownAs + " prints: " + text);
                onReceived(bytes);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        toApp = shadow.getInputStreamFeeder();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends the app these bytes, as the device would.
     */
    public synchronized void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Sends the app the message the supplier gives every 5 s, from a thread of that name, until the app closes the link: a
     * meter keeps its line so. A pause either side, under this device's lock, gives the message a read of its own.
     */
    protected void keepSending(String name, java.util.function.Supplier<String> message) {
        Thread repeat = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5000);
                    synchronized (this) {
                        Thread.sleep(500);
                        send(message.get());
                        Thread.sleep(500);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the phone has closed the link
            }
        }, name);
        repeat.setDaemon(true);
        repeat.start();
    }

    /**
     * Everything the app has sent so far.
     */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public String receivedText() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }

    /** The charset the device prints text in. */
    protected Charset charset() {
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * From now on each write of the app is printed on standard output, "<name> prints: <text>"
     * without control characters but line ends, as a person running the app reads the paper.
     */
    public void show(String name) {
        shownAs = name;
    }

    /**
     * Called with each write of the app; a device that answers commands answers here.
     */
    protected void onReceived(byte[] bytes) {
    }
}
