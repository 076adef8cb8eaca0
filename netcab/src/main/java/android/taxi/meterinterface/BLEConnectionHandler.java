/*
 * Finds a bonded taximeter through the system Bluetooth adapter, opens a GATT link to it, and
 * passes the byte chunks it notifies to a DigitaxProtocol parser. Link state goes to
 * TaxiMeterInterface, and log text goes to the caller's interface. Control runs from
 * startConnectionToKnownTaximeter to connectGatt and then through the callback: on connect,
 * services are discovered and notification descriptors are written one at a time. Only after the
 * last write is the link reported up and a status request sent. The send methods, stopConnection
 * and the callback all share the bluetoothGatt field.
 */
package android.taxi.meterinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.taxi.meterinterface.protocol.DigitaxProtocol;
import android.taxi.util.NetCabSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Class that handles the BLE connection to a Taximeter.
 */
public class BLEConnectionHandler {
    /**
     * The trailing space separates the tag from the text appended after it.
     */
    private static final String BLE_LOG_TAG = "BLE_TAXIMETER ";

    private final Context context;
    private final BLEConnectionHandlerInterface handlerInterface;
    /**
     * Built once in the constructor and fed only by processMessageValue.
     */
    private DigitaxProtocol taximeterProtocol;

    /**
     * The standard descriptor that switches a characteristic's notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Null when the system has no Bluetooth service or adapter, in which case a connection attempt
     * only logs.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectGatt and again on connect, and cleared by stopConnection and on disconnect;
     * writeToTaximeter treats null as not connected.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Descriptors still to be written, because GATT operations go one at a time:
     * onServicesDiscovered writes the first and onDescriptorWrite sends each next one.
     */
    private final List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<BluetoothGattDescriptor>();

    /**
     * The adapter and parser are created here, so a connection can be started right after
     * construction.
     */
    public BLEConnectionHandler(Context context, BLEConnectionHandlerInterface handlerInterface) {
        this.context = context;
        this.handlerInterface = handlerInterface;

        instantiateBluetoothCentralManager();
        instantiateTaximeterProtocol();
    }

    /**
     * Returns once the attempt is started; the outcome arrives later through gattCallback.
     */
    public void startConnectionToKnownTaximeter() {

        getKnownBluetoothDevicesAndTryConnection();
    }

    // Closes the link, also one still connecting; the callback then reports nothing more.
    public void stopConnection() {
        // Clearing the field before close makes any later send log as not connected instead of
        // using the closed link.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.close();
        }
    }

    public void sendTaximeterStatusRequest() {
        writeToTaximeter(DigitaxProtocol.TAXIMETER_STATUS_MESSAGE);
    }

    public void sendTaximeterEndRequest() {
        writeToTaximeter(DigitaxProtocol.END_OF_TRANSMISSION_SIGNAL);
    }

    // The taximeter is the paired device whose name starts with DIGITAXBT.
    private void getKnownBluetoothDevicesAndTryConnection() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            handlerInterface.writeLog(BLE_LOG_TAG + "BLUETOOTH IS OFF");
            return;
        }
        // Only the first bonded device whose name matches is tried; any later matches are skipped.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // Names are upper-cased before the prefix test, so a lower-case device name also
            // matches.
            if (device.getName() != null && device.getName().toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[1])) {
                handlerInterface.writeLog(BLE_LOG_TAG + "CONNECTING TO " + device.getName());
                TaxiMeterInterface.setBluetoothDeviceName(device.getName());
                // With autoConnect false this is a direct connection attempt, and its result comes
                // back in onConnectionStateChange.
                bluetoothGatt = device.connectGatt(context, false, gattCallback);
                return;
            }
        }
        handlerInterface.writeLog(BLE_LOG_TAG + "NO KNOWN TAXIMETER");
    }

    private void writeToTaximeter(byte[] message) {
        BluetoothGatt gatt = bluetoothGatt;
        // A missing link and a link whose services are not yet discovered both give a null
        // service, so the message is only logged.
        BluetoothGattService service = gatt == null ? null : gatt.getService(DigitaxProtocol.PRIMARY_SERVICE);
        if (service == null) {
            handlerInterface.writeLog(BLE_LOG_TAG + "NOT CONNECTED, NOT SENT " + Arrays.toString(message));
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(DigitaxProtocol.WRITABLE_CHARACTERISTIC);
        characteristic.setValue(message);
        // The write is queued on the link, and its outcome is not checked here.
        gatt.writeCharacteristic(characteristic);
    }

    // Connected: find the service, switch on the notifications of its characteristics that notify,
    // then ask for the status. Each notified value goes to processMessageValue.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states act; any other state change is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handlerInterface.writeLog(BLE_LOG_TAG + "CONNECTED");
                bluetoothGatt = gatt;
                // Discovery must finish before the service can be looked up, and
                // onServicesDiscovered continues the sequence.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handlerInterface.writeLog(BLE_LOG_TAG + "DISCONNECTED");
                bluetoothGatt = null;
                // Closing frees the link, so reconnecting needs another call to
                // startConnectionToKnownTaximeter.
                gatt.close();
                TaxiMeterInterface.bluetoothConnectionStatus(false);
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(DigitaxProtocol.PRIMARY_SERVICE);
            if (service == null) {
                handlerInterface.writeLog(BLE_LOG_TAG + "NO TAXIMETER SERVICE");
                return;
            }
            // Clearing drops descriptors left from an earlier discovery, so the queue holds only
            // this service's.
            pendingDescriptors.clear();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // A characteristic is queued only if the notify bit is set in its properties.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    pendingDescriptors.add(descriptor);
                }
            }
            // With no notifying characteristic nothing is written, so onDescriptorWrite does not
            // run and the link is not reported up.
            if (!pendingDescriptors.isEmpty()) {
                gatt.writeDescriptor(pendingDescriptors.get(0));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The head entry is the one just written, and it is removed whatever the status; with
            // three descriptors, the third callback empties the list and the status request
            // follows.
            if (!pendingDescriptors.isEmpty()) {
                pendingDescriptors.remove(0);
            }
            if (!pendingDescriptors.isEmpty()) {
                gatt.writeDescriptor(pendingDescriptors.get(0));
                return;
            }
            TaxiMeterInterface.bluetoothConnectionStatus(true);
            sendTaximeterStatusRequest();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is one chunk, and processMessageValue decides how chunks form a
            // message.
            processMessageValue(characteristic.getValue());
        }
    };

    // Two-byte values reset the current message, the end signal processes it,
    // anything else becomes the current message.
    private void processMessageValue(byte[] value) {
        try {
            // This is checked first, so any two-byte value resets the message, even one equal to
            // the end signal.
            if (value.length == 2) {
                handlerInterface.writeLog(BLE_LOG_TAG + "RECEIVED IGNORE MESSAGE " + Arrays.toString(value));
                taximeterProtocol.resetCurrentMessage();

            } else if (Arrays.equals(value, DigitaxProtocol.END_OF_MESSAGE_SIGNAL)) {
                handlerInterface.writeLog(BLE_LOG_TAG + "RECEIVED END MESSAGE [3]");
                taximeterProtocol.processCurrentMessage();
            } else {
                handlerInterface.writeLog(BLE_LOG_TAG + "RECEIVED MESSAGE VALUE: " + Arrays.toString(value));
                List<Integer> list = new ArrayList<Integer>();

                for (byte b : value) {
                    // The cast keeps the byte's sign, so 0xFF is added as -1, not 255.
                    list.add((int) b);
                }

                // For example, the chunk 0x41 0x20 is handed over as the list 65, 32.
                taximeterProtocol.setCurrentMessage(list);

            }
        } catch (Exception e) {
            // Any exception from parsing, including a null value, is logged and swallowed here, so
            // a bad chunk never reaches the BLE caller.
            handlerInterface.writeExceptionLog(BLE_LOG_TAG + "DIGITAX - FAILED processing new message", e);
        }
    }

    private void instantiateBluetoothCentralManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager gives a null adapter rather than an exception.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    private void instantiateTaximeterProtocol() {
        // Protocol log text goes to the same log, with the BLE tag put in front.
        taximeterProtocol = new DigitaxProtocol(new DigitaxProtocol.DigitaxProtocolCallback() {
            @Override
            public void writeToLog(String text) {
                handlerInterface.writeLog(BLE_LOG_TAG + text);
            }
        });
    }

    /**
     * Implemented by the owner to receive every log line this class writes, both plain and with an
     * exception.
     */
    public interface BLEConnectionHandlerInterface {
        void writeLog(String msg);

        void writeExceptionLog(String msg, Throwable e);


    }
}
