/*
 * Stand-in for the Digitax taximeter, a Bluetooth LE device paired with the phone, on the far end
 * of Robolectric's GATT shadows. Its service 0003CDD0-... has a characteristic the phone writes
 * (...CDD2) and one that notifies the phone (...CDD1). A frame is SOH, STX, 8 address characters,
 * the command and the sub-command each as two hex digits, two characters the phone skips (here the
 * body's length), the body with each byte as two hex digits, and two characters the phone skips
 * (here "00"); it goes in notifications of up to 20 bytes, then ETX in a notification of its own.
 * The phone's status request ("RM") is answered with the status frame "SM", whose body is the
 * status byte (1 for hire, 2 hired, 3 stopped); a status a test sets is notified at once, and a
 * finished trip is sent as "ST" with the 111-character trip record as body.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DigitaxMeter {

    public static final UUID SERVICE = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");
    public static final UUID NOTIFYING = UUID.fromString("0003CDD1-0000-1000-8000-00805F9B0131");
    public static final UUID WRITABLE = UUID.fromString("0003CDD2-0000-1000-8000-00805F9B0131");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public static final int FOR_HIRE = 1;
    public static final int HIRED = 2;
    public static final int STOPPED = 3;

    private static final int SOH = 1, STX = 2, ETX = 3;
    private static final int CHUNK = 20;

    private final String mac;
    private final BluetoothGattCharacteristic notifying;
    // the meter's radio: connection, answers and notifications come from this thread
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Digitax");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int status = FOR_HIRE;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback phone;

    /**
     * Pairs a Bluetooth LE device of this name with the phone's adapter, which is switched on. The
     * device accepts the phone's GATT connection at once.
     */
    public DigitaxMeter(String mac, String name) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying = new BluetoothGattCharacteristic(NOTIFYING, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITABLE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notifying);
            phone = shadow.getGattCallback();
            shadow.setGattCallback(new Link());
            gatt = newGatt;
            radio.execute(() -> shadow.notifyConnection(mac));
        });
    }

    /** FOR_HIRE, HIRED or STOPPED; told to a connected phone at once. */
    public void setStatus(int status) {
        this.status = status;
        radio.execute(this::sendStatus);
    }

    /**
     * The finished trip: date "ddMMyyyy", times "HHmm", amounts in cents, distances in 100 m;
     * paid in cash, no card.
     */
    public void trip(String car, String date, int driver, int number, long fareCents, long extrasCents, String start,
                     String end, long totalDistance, long hiredDistance) {
        String record = car + "0000000" + date + digits(driver, 8) + digits(number, 6) + digits(fareCents, 8)
                + digits(extrasCents, 8) + "0000" + start + end + digits(totalDistance, 5) + digits(hiredDistance, 5)
                + "1" + "0" + digits(0, 20) + "0000" + digits(0, 8) + "0000" + "000";
        radio.execute(() -> send('S', 'T', record.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The meter is switched off: the link drops. */
    public void off() {
        radio.execute(() -> {
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(mac);
            }
        });
    }

    private void sendStatus() {
        send('S', 'M', new byte[] {(byte) status});
    }

    private void onWritten(byte[] value) {
        // the status request: command R, sub-command M
        if (value != null && value.length > 13 && value[10] == '5' && value[11] == '2' && value[12] == '4'
                && value[13] == 'D') {
            radio.execute(this::sendStatus);
        }
    }

    private void send(char command, char subcommand, byte[] body) {
        BluetoothGatt g = gatt;
        if (g == null || !shadowOf(g).isConnected()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append((char) SOH).append((char) STX).append("01000200").append(hex(command)).append(hex(subcommand))
                .append(hex(body.length));
        for (byte b : body) {
            text.append(hex(b & 0xFF));
        }
        text.append("00");
        byte[] frame = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < frame.length; ) {
            int n = Math.min(CHUNK, frame.length - i);
            // a value of two bytes would tell the phone to drop the frame
            if (n == 2 || frame.length - i - n == 2) {
                n--;
            }
            notify(g, Arrays.copyOfRange(frame, i, i + n));
            i += n;
        }
        notify(g, new byte[] {ETX});
    }

    private void notify(BluetoothGatt g, byte[] value) {
        notifying.setValue(value);
        phone.onCharacteristicChanged(g, notifying, value);
    }

    private static String hex(int value) {
        return String.format("%02X", value);
    }

    private static String digits(long value, int width) {
        return String.format("%0" + width + "d", value);
    }

    /** Hands the phone what the shadow reports, and hears what the phone writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(g, characteristic, status);
            onWritten(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }
    }
}
