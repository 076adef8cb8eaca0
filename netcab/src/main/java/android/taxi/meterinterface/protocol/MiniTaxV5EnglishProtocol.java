/*
 * Decodes a one-way taximeter text protocol in which each message is a type letter followed by
 * ';'-separated fields and ended by CR. processTraffic keeps only a whitelist of characters, turns
 * CR into '>' and appends the result to trafficQueue, which is static and so shared by every
 * instance. processMessage then handles each complete '>'-ended message in arrival order and
 * deletes it from the queue, keeping an unfinished tail for the next read. Free and hired messages
 * change the meter status, a billing report becomes a trip record, and a trip report becomes a
 * shift record. Test, paying and total messages are only logged, and nothing is ever sent to the
 * meter.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import java.util.regex.Pattern;

public class MiniTaxV5EnglishProtocol extends BaseProtocol {

    private static final String TAG = "MiniTaxV5EnglishProtocol";


    /**
     * Holds filtered text not yet handled. When a read stops mid-message, it ends with the start
     * of that unfinished message.
     */
    private static String trafficQueue = "";

    // Messages
    //
    // Messages are in following format: <Type>;[Attr1;[Attr2...]]>
    // CR ends a message and is queued as '>'
    //
    // <0x00>, <0x0a> - discard


    private static final int MESSAGE_LENGTH_TEST = 1;
    /**
     * This value is compared with the message's character length, whereas the counts below are
     * compared with the number of ';'-separated fields, type letter included.
     */
    private static final int MESSAGE_LENGTH_FREE = 2;
    /**
     * 'O;1;3.00' splits into O, 1 and 3.00, which is three fields. Because split drops trailing
     * empty strings, 'O;1;' gives only two.
     */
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
     * Meter-driven status changes are switched on for every company.
     */
    public MiniTaxV5EnglishProtocol(BaseProtocolInterface protocolCB) {
        protocolDirection = DIRECTION_ONEWAY;
        connectionType = CONNECTION_SYNC;
        TaxiMeterInterface.taximeterStatusAutomatized = true;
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

        StringBuilder appendBuilder = new StringBuilder();

        for (int i = 0; i < byteCount; i++) {

            switch (streamBuffer[i]) {
                case '0':
                    appendBuilder.append('0');
                    break;
                case '1':
                    appendBuilder.append('1');
                    break;
                case '2':
                    appendBuilder.append('2');
                    break;
                case '3':
                    appendBuilder.append('3');
                    break;
                case '4':
                    appendBuilder.append('4');
                    break;
                case '5':
                    appendBuilder.append('5');
                    break;
                case '6':
                    appendBuilder.append('6');
                    break;
                case '7':
                    appendBuilder.append('7');
                    break;
                case '8':
                    appendBuilder.append('8');
                    break;
                case '9':
                    appendBuilder.append('9');
                    break;
                case '.':
                    appendBuilder.append('.');
                    break;
                case 'A':
                    appendBuilder.append('A');
                    break;
                case 'C':
                    appendBuilder.append('C');
                    break;
                case 'D':
                    appendBuilder.append('D');
                    break;
                case 'E':
                    appendBuilder.append('E');
                    break;
                case 'F':
                    appendBuilder.append('F');
                    break;
                case 'O':
                    appendBuilder.append('O');
                    break;
                case 'P':
                    appendBuilder.append("P");
                    break;
                case 'p':
                    // lowercase 'p' is a hire message only for one company
                    if (NetCabSettings.getCompanyId() == 520) {
                        // The byte is queued as 'O', so 'p;1;3.00' is handled like a hire message.
                        // For any other company id the byte is dropped, and the remaining
                        // ';1;3.00' is later discarded for lacking a leading letter.
                        appendBuilder.append('O');
                    }
                    break;
                case 'R':
                    appendBuilder.append('R');
                    break;
                case 'S':
                    appendBuilder.append('S');
                    break;
                case 'T':
                    appendBuilder.append('T');
                    break;
                case 'U':
                    appendBuilder.append('U');
                    break;
                case 'X':
                    appendBuilder.append('X');
                    break;
                case 'Z':
                    appendBuilder.append("Z");
                    break;
                case ';':
                    appendBuilder.append(';');
                    break;
                case '*':
                    appendBuilder.append('*');
                    break;
                case 0x00:
                    // don't queue NUL
                    break;
                case 0x0D:
                    // CR ends a message
                    appendBuilder.append('>');
                    break;
                case 0x0A:
                    // don't queue LF
                    break;
                case ' ':
                    appendBuilder.append(' ');
                    break;
                // Any other byte, for example 'B' or a lowercase letter other than 'p', is logged
                // with its signed byte value and left out of the queue.
                default:
                    TaxiMeterInterface.log("BYTE " + Byte.toString(streamBuffer[i]));
                    break;
            }
        }

        // The queue grows only after the whole read has been filtered; then every complete message
        // in it is handled at once.
        trafficQueue += appendBuilder.toString();

        processMessage();
    }

    /**
     * Logs the whole queue, then walks the complete messages in order. Each one is validated,
     * dispatched on its first letter and removed from the queue.
     */
    private void processMessage() {

        TaxiMeterInterface.log(trafficQueue);
        // For 'F;1>O;1;3.00' the split gives two pieces, of which only the first is complete.
        // 'F;1>' gives one complete piece, since the trailing empty string is dropped.
        String[] trafficMessages = trafficQueue.split(">");
        // A trailing piece without '>' is an unfinished message and stays queued for the next read.
        int completeCount = trafficQueue.endsWith(">") ? trafficMessages.length : trafficMessages.length - 1;

        for (int i = 0; i < completeCount; i++) {

            // Empty pieces, such as the one between '>>', carry nothing to handle.
            if(trafficMessages[i].length()<=0)
                continue;

            // A message must be at least three characters long, start with a letter and have ';'
            // as its second character. So 'F;' alone or '1;2' is logged and removed without being
            // acted on.
            if(trafficMessages[i].length()<=2 || !Character.isLetter(trafficMessages[i].charAt(0)) || trafficMessages[i].charAt(1)!=';') {
                TaxiMeterInterface.log("message to be DISCARDED: "+trafficMessages[i]);
                // Pattern.quote makes '.' and '*' in the message match literally. replaceFirst
                // removes just one copy, so a later identical message stays queued for its own
                // turn.
                trafficQueue = trafficQueue.replaceFirst(Pattern.quote(trafficMessages[i] + ">"), ""); // remove message from traffic queue
                continue; // if message is discarded get to next > string
            }
            TaxiMeterInterface.log("Message: "+trafficMessages[i]);


            String[] messageData;
            switch (trafficMessages[i].charAt(0)) {

                case MESSAGE_TEST:
                    TaxiMeterInterface.log("Test");
                    break;

                case MESSAGE_FREE:
                    if (trafficMessages[i].length() > MESSAGE_LENGTH_FREE && trafficMessages[i].charAt(1) != ';') {
                        break;
                    }

                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    break;

                case MESSAGE_HIRED:
                    // Cab is hired
                    TaxiMeterInterface.log("CAB TAKEN");
                    messageData = trafficMessages[i].split(";");
                    // The tariff and starting fee are only logged, and the status still changes to
                    // hired when the field count differs.
                    if (messageData.length == MESSAGE_LENGTH_HIRED) {
                        TaxiMeterInterface.log("Tariff " + messageData[1]);
                        TaxiMeterInterface.log("Starting fee " + messageData[2]);
                    }

                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                    break;

                // A paying message is only logged and does not change the meter status.
                case MESSAGE_PAYING:
                    TaxiMeterInterface.log("PAYING");
                    messageData = trafficMessages[i].split(";");
                    if (messageData.length == MESSAGE_LENGTH_PAYING) {
                        TaxiMeterInterface.log("Tariff " + messageData[1]);
                        TaxiMeterInterface.log("Taxi fare " + messageData[2]);
                    }
                    break;

                case MESSAGE_BILLING:
                    TaxiMeterInterface.log("BILLING REPORT");
                    // A report whose last fields are empty, such as
                    // 'R;1;45;12.3;1.50;2.00;20.00;;', splits into only seven pieces, so no record
                    // is sent.
                    messageData = trafficMessages[i].split(";");
                    // "R;tariff;bill no;distance;price per unit;addition;fare;tip;total" has nine
                    // fields.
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

                        // Bill number, total, addition, tip, distance and tariff go into the
                        // record together with the target id of the first job in the model, or
                        // null without jobs. The unit price and field six are only logged. For
                        // 'R;1;45;12.3;1.50;2.00;20.00;1.00;23.00' the record's fare is set to the
                        // total, 23.00.
                        TripRecord trpData = new TripRecord(null, null, null, messageData[2], messageData[8], messageData[5], messageData[7],
                                null, null, messageData[3], null, messageData[1], null, null, null, null, null, null, null, null, null, (Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null));
                        trpData.setFare(messageData[8]);
                        sendTripRecord(trpData);
                    }
                    break;

                case MESSAGE_TOTAL:
                    TaxiMeterInterface.log("TOTAL");
                    messageData = trafficMessages[i].split(";");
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
                    messageData = trafficMessages[i].split(";");
                    // 'U;250.00;180.5;120.0;14' gives five fields. The shift record gets 14 rides,
                    // total fare 250.00, total distance 180.5 and hired distance 120.0.
                    if (messageData.length == MESSAGE_LENGTH_TRIP) {
                        TaxiMeterInterface.log("Total fare " + messageData[1]);
                        TaxiMeterInterface.log("Total distance " + messageData[2] + "km");
                        TaxiMeterInterface.log("Total hired distance " + messageData[3] + "km");
                        TaxiMeterInterface.log("Total number of rides " + messageData[4]);

                        ShiftRecord trpData = new ShiftRecord(null, null, null, null, null, messageData[4], messageData[1], messageData[2], messageData[3], null, null, null, null, null, null, null, null, null, null, null);
                        sendShiftRecord(trpData);
                    }
                    break;

                // Other letters, such as 'A' or 'E', pass validation but are only removed from the
                // queue.
                default:
                    break;
            }

            // remove message from traffic queue
            trafficQueue = trafficQueue.replaceFirst(Pattern.quote(trafficMessages[i] + ">"), "");
        }
    }

    private void addLog(String logText) {
        TaxiMeterInterface.log("MiniTaxV5EnglishProtocol; " + logText);
    }
}
