/*
 * Handles a two-way AT-style text link with a meter. It sends start and end commands through the
 * callback and collects received characters in a queue owned by each instance. Each complete
 * 13-character status frame becomes a Hired or ForHire status change, followed by an "OK"
 * acknowledgement. processTraffic maps each byte into a small alphabet and then calls
 * processMessage, which strips OK replies, splits the queue on spaces and consumes the pieces.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.util.Log;

import java.nio.charset.Charset;

public class NetCabProtocol extends BaseProtocol {

    /**
     * All outgoing bytes go through this channel; startComm and endComm send their commands
     * through it rather than returning them.
     */
    private BaseProtocolInterface callback;
    private static String START_COMMUNICATION = "AT&1000";
    private static String END_COMMUNICATION = "AT&0000";
    private static String ACK = "OK";
    private static String DELIMETER = " ";
    private static String ENCODING = "UTF-8";
    private static String RECEIVED_STATUS_PREFIX = "AT";
    /**
     * A status frame is "AT" followed by eleven more characters; pieces of any other length are
     * consumed without effect.
     */
    private static int FULL_STATUS_LENGTH = 13;

    private static int STATUS_METER = 6;
    private static int STATUS_STANDBY = 7;
    private static int STATUS_CONTACT = 8;
    private static int STATUS_ENGINE = 9;
    private static int STATUS_BATTERY = 10;
    private static int STATUS_BT_STANDBY = 11;

    private String trafficQueue = "";

    private static final String TAG = "NetCabProtocol";

    public NetCabProtocol(BaseProtocolInterface protocolCB) {
        Log.d(TAG, "NetCabProtocol");

        protocolDirection = DIRECTION_TWOWAY;
        connectionType = CONNECTION_SYNC;
        callback = protocolCB;
    }

    @Override
    public byte[] startComm() {
        // Send AT command to initiate the communication
        callback.sendCommand(START_COMMUNICATION.getBytes(Charset.forName(ENCODING)));
        // The start command has already gone out through the callback, so null is returned and
        // callers get no bytes back.
        return null;
    }

    @Override
    public byte[] endComm() {
        callback.sendCommand(END_COMMUNICATION.getBytes(Charset.forName(ENCODING)));
        return null;
    }

    @Override
    public boolean hasStartCommand() {
        return true;
    }

    @Override
    public byte[] sendAck() {
        return ACK.getBytes(Charset.forName(ENCODING));
    }

    @Override
    public void processTraffic(byte[] buffer, int count) {
        // The loop is bounded by both count and buffer length, so a count larger than the array
        // cannot overrun it. Bytes outside the alphabet become 'X' rather than being dropped, so
        // each frame keeps its length and its flags stay at fixed positions.
        for (int i = 0; (i < count) && (i < buffer.length); i++) {
            byte readByte = buffer[i];
            if (readByte == '0') {
                trafficQueue += "0";
            } else if (readByte == '1') {
                trafficQueue += "1";
            } else if (readByte == '2') {
                trafficQueue += "2";
            } else if (readByte == '3') {
                trafficQueue += "3";
            } else if (readByte == '4') {
                trafficQueue += "4";
            } else if (readByte == '5') {
                trafficQueue += "5";
            } else if (readByte == '6') {
                trafficQueue += "6";
            } else if (readByte == '7') {
                trafficQueue += "7";
            } else if (readByte == '8') {
                trafficQueue += "8";
            } else if (readByte == '9') {
                trafficQueue += "9";
            } else if (readByte == 'A') {
                trafficQueue += "A";
            } else if (readByte == 'T') {
                trafficQueue += "T";
            } else if (readByte == '&') {
                trafficQueue += "&";
            } else if (readByte == 'O') {
                trafficQueue += "O";
            } else if (readByte == 'K') {
                trafficQueue += "K";
            } else if (readByte == ' ') {
                trafficQueue += " ";
            } else {
                trafficQueue += "X";
            }
        }

        Log.d(TAG, "PRE: ." + trafficQueue + ".");
        // The PRE and POS log lines show the queue before and after parsing, which reveals what
        // stays behind for the next chunk.
        processMessage();
        Log.d(TAG, "POS: ." + trafficQueue + ".");
    }

    private void processMessage() {

        // Discard commands OKs
        trafficQueue = trafficQueue.replaceAll("OK", "");

        // Each piece is removed together with its trailing space. A final piece without a space
        // stays in the queue for the next call, unless it is a complete status frame.
        String[] messages = trafficQueue.split(DELIMETER);
        for(String message : messages) {
            // The queue holds only digits, A, T, &, O, K, space and X, and none of these is a
            // regex metacharacter, so the piece works as a pattern without quoting.
            trafficQueue = trafficQueue.replaceFirst(message + DELIMETER, "");

            if (!message.equals(ACK) &&
                    message.startsWith(RECEIVED_STATUS_PREFIX) &&
                    message.length() == FULL_STATUS_LENGTH) {

                if (trafficQueue.equals(message))
                    trafficQueue = "";

                // Characters 2 to 4 must be digits; for "AT123..." the code parses to 123 and
                // divides to 12. A non-numeric code skips the frame with no status change and no
                // ack, although the frame has already been removed from the queue.
                String statusCode = message.substring(2,5);
                int status;
                try {
                    status = Integer.parseInt(statusCode)/10;
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid status code: " + statusCode);
                    continue;
                }

                // Character 6 is the meter flag: '0' means Hired and any other value means
                // ForHire.
                if(message.charAt(STATUS_METER) == '0')
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                else
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);

                // The ack is sent once for each accepted frame, after the status change.
                callback.sendAck(sendAck());
            }
        }
    }

    @Override
    public void sendCommand(byte[] command) {

    }
}
