/*
 * Decodes a one-way taximeter text protocol of a type letter plus ';'-separated fields, framing
 * messages by CR+LF rather than filtering characters. processTraffic appends each read to a static
 * buffer. Only once that buffer ends with CR+LF does it split the buffer into messages, hand each
 * to processMessage and start a new buffer. A hire message stores the target id of the first job
 * in the model in a static field, and later billing reports build their trip record with that
 * stored id. Nothing is ever sent to the meter.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;

import org.slf4j.Logger;

public class MiniTaxV5EnglishProtocolPlusPlus extends BaseProtocol {

    private static final String TAG = "MiniTaxV5EnglishProtocol";

    private static final Logger log = NetCabService.getClassLogger(MiniTaxV5EnglishProtocolPlusPlus.class);

    // Messages
    //
    // Messages are in following format: <Type>;[Attr1;[Attr2...]] and end with CR+LF


    private static final int MESSAGE_LENGTH_TEST = 1;
    /**
     * This value is compared with the message's character length; the other counts are compared
     * with the number of ';'-separated fields, type letter included.
     */
    private static final int MESSAGE_LENGTH_FREE = 2;
    private static final int MESSAGE_LENGTH_HIRED = 3;
    private static final int MESSAGE_LENGTH_PAYING = 3;
    private static final int MESSAGE_LENGTH_BILLING = 9;
    private static final int MESSAGE_LENGTH_TOTAL = 5;
    private static final int MESSAGE_LENGTH_TRIP = 5;

    // first character of a message
    private static final char MESSAGE_TEST = 'T';
    private static final char MESSAGE_FREE = 'F';
    private static final char MESSAGE_HIRED = 'O';
    private static final char MESSAGE_PAYING = 'S';
    private static final char MESSAGE_BILLING = 'R';
    private static final char MESSAGE_TOTAL = 'D';
    private static final char MESSAGE_TRIP = 'U';

    /**
     * Target id of the first job at the last hire message. It is null until a hire message arrives
     * and is not cleared after billing, so a billing report with no new hire before it reuses the
     * earlier id.
     */
    private static String mIdTargetDriving;

    // collecting bytes until a command end sign (CR+LF) come
    private static StringBuilder collectedBuffer = new StringBuilder();

    public MiniTaxV5EnglishProtocolPlusPlus(BaseProtocolInterface protocolCB) {
        protocolDirection = DIRECTION_ONEWAY;
        connectionType = CONNECTION_SYNC;
        // In the end the flag is true for every company except the six ids checked below.
        TaxiMeterInterface.taximeterStatusAutomatized = true;
        // these companies don't take the ride status from the taximeter
        if (NetCabSettings.getCompanyId() == 807 ||
            NetCabSettings.getCompanyId() == 750 ||
            NetCabSettings.getCompanyId() == 690 ||
            NetCabSettings.getCompanyId() == 700 ||
            NetCabSettings.getCompanyId() == 806 ||
            NetCabSettings.getCompanyId() == 710) {
            TaxiMeterInterface.taximeterStatusAutomatized = false;
        }
    }

    @Override
    public void sendCommand(byte[] data) {

    }

    @Override
    public byte[] startComm() {
        return null;
    }

    @Override
    public boolean hasStartCommand() {
        return false;
    }

    @Override
    public byte[] endComm() {
        return null;
    }

    @Override
    public byte[] sendAck() {
        return null;
    }

    @Override
    public void processTraffic(byte[] streamBuffer, int byteCount) {

        // Bytes are decoded with the platform default charset. A read may end in the middle of a
        // message, which then waits in the buffer.
        String messagePart = new String(streamBuffer, 0, byteCount);
        collectedBuffer.append(messagePart);

        log.info("collected buffer: " + collectedBuffer.toString());
        // Messages are handled only when a read leaves the buffer ending exactly on CR+LF. With
        // reads 'F;\r\nO;1' and ';3.00\r\n', both messages are handled after the second read.
        if (collectedBuffer.toString().endsWith("\r\n")) {
            // remove a leading CR and LF left over from the previous message
            if (collectedBuffer.toString().startsWith("\r")) {
                // remove first character that is \r
                collectedBuffer.delete(0, 1);
            }
            if (collectedBuffer.toString().startsWith("\n")) {
                // remove first character that is \n
                collectedBuffer.delete(0, 1);
            }
            // split drops the empty string after the final CR+LF. An empty piece from two CR+LF
            // pairs in a row reaches processMessage, which returns on it.
            String[] messages = collectedBuffer.toString().split("\r\n");
            for (String message : messages) {
                processMessage(message);
            }
            // The buffer ended on CR+LF, so every message in it has already been handled before it
            // is replaced.
            collectedBuffer = new StringBuilder();
        }

    }

    private void processMessage(String message) {

        TaxiMeterInterface.log(message);
        if (message.length() < 1) {
            return;
        }

        String[] messageData;
        switch (message.charAt(0)) {

            case MESSAGE_TEST:
                TaxiMeterInterface.log("Test");
                break;

            case MESSAGE_FREE:
                // 'F' alone or 'F;...' sets the status to for hire. A second character other than
                // ';', as in 'FX', makes the message ignored.
                if (message.length() >= MESSAGE_LENGTH_FREE && message.charAt(1) != ';') {
                    break;
                }
                messageData = message.split(";");
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                break;

            case MESSAGE_HIRED:
                // Cab is hired
                TaxiMeterInterface.log("CAB TAKEN");
                messageData = message.split(";");
                if (messageData.length == MESSAGE_LENGTH_HIRED) {
                    TaxiMeterInterface.log("Tariff " + messageData[1]);
                    TaxiMeterInterface.log("Starting fee " + messageData[2]);
                }

                // The status changes to hired whatever the field count. The first job's target id,
                // or null when there are no jobs, is saved for the billing report.
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                mIdTargetDriving = (Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null);
                break;

            // A paying message is only logged and does not change the meter status.
            case MESSAGE_PAYING:
                TaxiMeterInterface.log("PAYING");
                messageData = message.split(";");
                if (messageData.length == MESSAGE_LENGTH_PAYING) {
                    TaxiMeterInterface.log("Tariff " + messageData[1]);
                    TaxiMeterInterface.log("Taxi fare " + messageData[2]);
                }
                break;

            case MESSAGE_BILLING:
                TaxiMeterInterface.log("BILLING REPORT");
                messageData = message.split(";");
                log.debug("BILLING REPORT message: " + message + ", length: " + messageData.length);
                // A report with empty trailing fields splits into fewer than nine pieces and sends
                // nothing. 'R;1;45;12.3;1.50;2.00;20.00;1.00;23.00' sends a record whose fare is
                // the total, 23.00.
                if (messageData.length == MESSAGE_LENGTH_BILLING) {
                    TaxiMeterInterface.log("Tariff " + messageData[1]);
                    TaxiMeterInterface.log("Bill no " + messageData[2]);
                    TaxiMeterInterface.log("Total distance " + messageData[3] + "km");
                    TaxiMeterInterface.log("Fare price per unit " + messageData[4] + "km");
                    TaxiMeterInterface.log("Addition " + messageData[5]);
                    TaxiMeterInterface.log("Taxi fare " + messageData[6]);
                    TaxiMeterInterface.log("Tip " + messageData[7]);
                    TaxiMeterInterface.log("Total fare " + messageData[8]);
                    addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");

                    // Bill number, total, addition, tip, distance and tariff are stored with the
                    // id saved at the last hire message rather than the current job list. The unit
                    // price and field six are only logged.
                    TripRecord trpData = new TripRecord(null, null, null, messageData[2], messageData[8], messageData[5], messageData[7],
                            null, null, messageData[3], null, messageData[1], null, null, null, null, null, null, null, null, null, mIdTargetDriving);
                    trpData.setFare(messageData[8]);
                    sendTripRecord(trpData);
                }
                break;

            case MESSAGE_TOTAL:
                TaxiMeterInterface.log("TOTAL");
                messageData = message.split(";");
                // These totals are only logged, and nothing is sent.
                if (messageData.length == MESSAGE_LENGTH_TOTAL) {
                    TaxiMeterInterface.log("Total fare " + messageData[1]);
                    TaxiMeterInterface.log("Total distance " + messageData[2] + "km");
                    TaxiMeterInterface.log("Total hired distance " + messageData[3] + "km");
                    TaxiMeterInterface.log("Total number of rides " + messageData[4]);
                }
                break;

            case MESSAGE_TRIP:
                // Shift statistics, sent to the server as a shift record
                TaxiMeterInterface.log("TRIP REPORT");
                messageData = message.split(";");
                // 'U;250.00;180.5;120.0;14' gives the shift record 14 rides, total fare 250.00,
                // total distance 180.5 and hired distance 120.0.
                if (messageData.length == MESSAGE_LENGTH_TRIP) {
                    TaxiMeterInterface.log("Total fare " + messageData[1]);
                    TaxiMeterInterface.log("Total distance " + messageData[2] + "km");
                    TaxiMeterInterface.log("Total hired distance " + messageData[3] + "km");
                    TaxiMeterInterface.log("Total number of rides " + messageData[4]);

                    ShiftRecord trpData = new ShiftRecord(null, null, null, null, null, messageData[4], messageData[1], messageData[2], messageData[3], null, null, null, null, null, null, null, null, null, null, null);
                    sendShiftRecord(trpData);
                }
                break;

            // Any other first character, digits included, is ignored.
            default:
                break;
        }
    }

    private void addLog(String logText) {
        TaxiMeterInterface.log("MiniTaxV5EnglishProtocol; " + logText);
    }
}
