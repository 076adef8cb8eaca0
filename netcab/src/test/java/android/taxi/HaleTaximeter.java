package android.taxi;

import at.hale.toolkit.test.MockInputStream;
import at.hale.toolkit.test.MockOutputStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import stubs.devices.SerialDevice;

/**
 * The HALE MCT06 taximeter with its printer, paired with this phone: the toolkit's simulated
 * device (test.MockInputStream answering what test.MockOutputStream queues) on the far end of
 * Robolectric's Bluetooth serial socket.
 */
final class HaleTaximeter extends SerialDevice {

    /**
     * The simulated device: taxi status, stored trip, paper.
     */
    final MockInputStream device;

    private final MockOutputStream deviceIn;
    private volatile boolean on = true;

    HaleTaximeter(String mac, String name) throws IOException {
        super(mac, name);
        LinkedList<String> commands = new LinkedList<>();
        device = new MockInputStream(commands);
        device.setPrinterCharset("ISO-8859-2");
        deviceIn = new MockOutputStream(commands);
        Thread sender = new Thread(() -> {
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
        }, "HALE taximeter");
        sender.setDaemon(true);
        sender.start();
    }

    @Override
    protected void onReceived(byte[] bytes) {
        if (on) {
            deviceIn.write(bytes, 0, bytes.length);
        }
    }

    /**
     * The text the phone sent, without control characters.
     */
    String printed() {
        return new String(received(), Charset.forName("ISO-8859-2")).replaceAll("[\\x00-\\x1f]", "");
    }

    /**
     * The device stops answering.
     */
    void off() {
        on = false;
    }
}
