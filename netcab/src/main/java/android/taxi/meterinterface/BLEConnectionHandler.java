package android.taxi.meterinterface;

import android.content.Context;
import android.taxi.meterinterface.protocol.DigitaxProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private DigitaxProtocol taximeterProtocol;

    public BLEConnectionHandler(Context context, BLEConnectionHandlerInterface handlerInterface) {
        this.context = context;
        this.handlerInterface = handlerInterface;

        instantiateBluetoothCentralManager();
        instantiateTaximeterProtocol();
    }

    public void startConnectionToKnownTaximeter() {

        getKnownBluetoothDevicesAndTryConnection();
    }

    public void sendTaximeterStatusRequest() {
    }

    public void sendTaximeterEndRequest() {
    }

    private void getKnownBluetoothDevicesAndTryConnection() {

    }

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

                taximeterProtocol.setCurrentMessage(list);

            }
        } catch (Exception e) {
            // Any exception from parsing, including a null value, is logged and swallowed here, so
            // a bad chunk never reaches the BLE caller.
            handlerInterface.writeExceptionLog(BLE_LOG_TAG + "DIGITAX - FAILED processing new message", e);
        }
    }

    private void instantiateBluetoothCentralManager() {

    }

    private void instantiateTaximeterProtocol() {

    }

    public interface BLEConnectionHandlerInterface {
        void writeLog(String msg);

        void writeExceptionLog(String msg, Throwable e);


    }
}
