/*
 * Stand-in for the HALE printer with the taximeter behind it (the fiscal app's TPD printer,
 * NetCab's HALE taximeter with its printer), paired with the phone: the toolkit's simulated device
 * (at.hale.toolkit.test.MockInputStream answering what test.MockOutputStream queues) on the far
 * end of Robolectric's Bluetooth serial socket. The app connects to it through the platform's
 * Bluetooth classes, as to a real printer. start() pairs one under the fiscal app's printer name
 * and prints on standard output what the app gives it to print.
 */
package stubs.devices;

import android.bluetooth.BluetoothAdapter;

import at.hale.toolkit.test.MockInputStream;
import at.hale.toolkit.test.MockOutputStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;

public class HalePrinter extends SerialDevice {

    public static final String MAC = "00:06:66:12:34:56";
    public static final String NAME = "HALE TPD 01";

    private static HalePrinter sStarted;

    /**
     * The simulated device: taxi status, stored trip, paper.
     */
    public final MockInputStream device;

    private final MockOutputStream deviceIn;
    private final Thread sender;
    private volatile boolean on = true;

    public HalePrinter(String mac, String name) throws IOException {
        this(BluetoothAdapter.getDefaultAdapter(), mac, name);
    }

    /**
     * Paired with this adapter (an app that keeps the adapter of an earlier test's).
     */
    public HalePrinter(BluetoothAdapter adapter, String mac, String name) throws IOException {
        super(adapter, mac, name);
        LinkedList<String> commands = new LinkedList<>();
        device = new MockInputStream(commands);
        // a Central European printer, which has the Slovenian letters
        device.setPrinterCharset("ISO-8859-2");
        deviceIn = new MockOutputStream(commands);
        sender = new Thread(() -> {
            while (on) {
                try {
                    int n = device.available();
                    if (n > 0) {
                        byte[] answer = new byte[n];
                        for (int i = 0; i < n; i++) {
                            answer[i] = (byte) device.read();
                        }
                        send(answer);
                    } else {
                        Thread.sleep(2);
                    }
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "HALE printer");
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * Pairs one printer, NAME at MAC, which the fiscal app finds by its name.
     */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new HalePrinter(MAC, NAME);
        sStarted.show("HALE printer");
        System.out.println("HALE printer stand-in paired: " + NAME + " (" + MAC + ")");
    }

    /** The stand-in start() made, or null. */
    public static HalePrinter started() {
        return sStarted;
    }

    @Override
    protected void onReceived(byte[] bytes) {
        if (on) {
            deviceIn.write(bytes, 0, bytes.length);
        }
    }

    /**
     * The text the app sent the printer, without the control characters of commands and line
     * ends, so that lines broken at the paper's width read on.
     */
    public String printed() {
        return new String(received(), charset()).replaceAll("[\\x00-\\x1f]", "");
    }

    /** A Central European printer, which has the Slovenian letters. */
    @Override
    protected Charset charset() {
        return Charset.forName("ISO-8859-2");
    }

    /**
     * The device stops answering.
     */
    public void off() {
        on = false;
        sender.interrupt();
    }
}
