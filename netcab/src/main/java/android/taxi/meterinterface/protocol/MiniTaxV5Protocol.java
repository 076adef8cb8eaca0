/*
 * Decodes the one-way text stream from a taximeter into meter status, fare, trip and shift
 * updates. processTraffic filters each received byte through a whitelist into a static queue,
 * storing carriage return as '>' to end a message. It then calls processMessage, which splits the
 * queue into complete messages, dispatches each on its leading letter and removes it, leaving any
 * unterminated tail for the next call. Because the queue is static, every instance of this class
 * reads and writes the same buffer. Nothing is ever sent to the meter: startComm, endComm and
 * sendAck return null and sendCommand does nothing.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import java.util.Arrays;
import java.util.regex.Pattern;

public class MiniTaxV5Protocol extends BaseProtocol {

    /**
     * The callback argument is not stored. The constructor marks the link as one-way and
     * synchronous and sets the shared flag telling TaxiMeterInterface that status changes come
     * from the meter itself.
     */
    public MiniTaxV5Protocol(BaseProtocolInterface baseProtocolInterface) {
        protocolDirection = DIRECTION_ONEWAY;
        connectionType = CONNECTION_SYNC;

        TaxiMeterInterface.taximeterStatusAutomatized = true;
    }

    @Override
    public boolean hasStartCommand() {
        // Returning false tells the base layer there is no start command, which matches startComm
        // returning null.
        return false;
    }

    @Override
    public byte[] startComm() { return null; }

    @Override
    public byte[] endComm() { return null; }

    @Override
    public byte[] sendAck() { return null; }

    @Override
    public void sendCommand(byte[] command) {

    }

    /**
     * Expected token counts after splitting a message on ';', with the leading letter counted; for
     * example "Z;1;250" splits into three tokens and matches MESSAGE_LENGTH_HIRED.
     */
    private static final int MESSAGE_LENGTH_PAYING = 3;
    private static final int MESSAGE_LENGTH_HIRED = 3;
    private static final int MESSAGE_LENGTH_TOTAL = 5;
    private static final int MESSAGE_LENGTH_TRIP = 5;
    private static final int MESSAGE_LENGTH_BILLING = 9;
    private static final int MESSAGE_LENGTH_FREE = 2;
    private static final int MESSAGE_LENGTH_TEST = 1;

    /**
     * The first character of a message picks its handler in processMessage, and the second
     * character must be ';'.
     */
    private static final char MESSAGE_TRIP = 'D';
    private static final char MESSAGE_TOTAL = 'U';
    private static final char MESSAGE_PAYING = 'P';
    private static final char MESSAGE_HIRED = 'Z';
    private static final char MESSAGE_BILLING = 'R';
    private static final char MESSAGE_TEST = 'T';
    private static final char MESSAGE_FREE = 'S';

    /**
     * Holds received characters not yet consumed. It is static, so it survives across calls and is
     * shared by all instances.
     */
    private static String trafficQueue = "";

    private static final String TAG = "MiniTaxV5Protocol";

    @Override
    public void processTraffic(byte[] buffer, int count) {
        // Only the first count bytes are read, because the buffer may be longer than the data just
        // received.
        for (int i = 0; i < count; i++) {
            switch (buffer[i]) {
                // NUL and line feed are dropped, so a CR LF line ending leaves just one
                // terminator.
                case 0:
                    break;
                case '\n':
                    break;
                case '\r':
                    // Carriage return is stored as '>', the separator that processMessage splits
                    // on.
                    trafficQueue += ">";
                    break;
                case '0':
                    // Listed characters are copied unchanged; any other byte falls to default,
                    // where it is logged and dropped.
                    trafficQueue += "0";
                    break;
                case '1':
                    trafficQueue += "1";
                    break;
                case '2':
                    trafficQueue += "2";
                    break;
                case '3':
                    trafficQueue += "3";
                    break;
                case '4':
                    trafficQueue += "4";
                    break;
                case '5':
                    trafficQueue += "5";
                    break;
                case '6':
                    trafficQueue += "6";
                    break;
                case '7':
                    trafficQueue += "7";
                    break;
                case '8':
                    trafficQueue += "8";
                    break;
                case '9':
                    trafficQueue += "9";
                    break;
                case ';':
                    trafficQueue += ";";
                    break;
                case 'A':
                    trafficQueue += "A";
                    break;
                case 'C':
                    trafficQueue += "C";
                    break;
                case 'D':
                    trafficQueue += "D";
                    break;
                case 'E':
                    trafficQueue += "E";
                    break;
                case 'O':
                    trafficQueue += "O";
                    break;
                case 'P':
                    trafficQueue += "P";
                    break;
                case 'R':
                    trafficQueue += "R";
                    break;
                case 'S':
                    trafficQueue += "S";
                    break;
                case 'T':
                    trafficQueue += "T";
                    break;
                case 'U':
                    trafficQueue += "U";
                    break;
                case 'X':
                    trafficQueue += "X";
                    break;
                case 'Z':
                    trafficQueue += "Z";
                    break;
                case ' ':
                    trafficQueue += " ";
                    break;
                case '*':
                    trafficQueue += "*";
                    break;
                case '.':
                    trafficQueue += ".";
                    break;
                case 'p':
                    // Lower-case 'p' is stored as the hired letter 'Z' only when the company id is
                    // 520; for any other company it is dropped without logging.
                    if (NetCabSettings.getCompanyId() == 520)
                       trafficQueue += "Z";
                    break;
                default:
                    TaxiMeterInterface.log("BYTE " + Byte.toString(buffer[i]));
            }
        }

        // Parsing runs after every chunk, so a message split across two reads is handled once its
        // carriage return arrives.
        processMessage();
    }

    private void processMessage() {

        TaxiMeterInterface.log(trafficQueue);

        // String.split drops trailing empty strings, so a queue ending in '>' yields only complete
        // pieces; otherwise the last piece is a partial message kept for later. For example,
        // "S;0>Z;1;" gives ["S;0", "Z;1;"] with completeCount 1, so only "S;0" is handled and
        // "Z;1;" stays queued.
        String[] messages = trafficQueue.split(">");
        int completeCount = trafficQueue.endsWith(">") ? messages.length : messages.length - 1;
        for(int i = 0; i < completeCount; i++) {

            // Empty pieces come from two terminators in a row.
            if(messages[i].length() <= 0)
                continue;

            // A valid message is a letter, then ';', then at least one more character. Anything
            // shorter, such as a bare "S;", goes to the discard branch but is still removed from
            // the queue at the end of the loop.
            if(messages[i].length() > 2 &&
                    Character.isLetter(messages[i].charAt(0)) &&
                    messages[i].charAt(1) == ';') {


                TaxiMeterInterface.log("Message: " + messages[i]);
                switch (messages[i].charAt(0)) {
                    case MESSAGE_TOTAL:
                        TaxiMeterInterface.log("TOTAL");

                        String[] tokensTotal = messages[i].split(";");

                        // The four fields are fare, distance, hired distance and ride count. They
                        // fill the matching ShiftRecord slots and the record is sent; with any
                        // other token count the message is only logged.
                        if (tokensTotal.length == MESSAGE_LENGTH_TOTAL) {
                            TaxiMeterInterface.log("Total fare " + tokensTotal[1]);
                            TaxiMeterInterface.log("Total distance " + tokensTotal[2] + "km");
                            TaxiMeterInterface.log("Total hired distance " + tokensTotal[3] + "km");
                            TaxiMeterInterface.log("Total number of rides " + tokensTotal[4]);

                            ShiftRecord shiftRecord = new ShiftRecord(null, null, null,
                                    null, null, tokensTotal[4], null, tokensTotal[2], tokensTotal[3], null, null,
                                    null, null, null, null, tokensTotal[1], null, null, null, null);

                            sendShiftRecord(shiftRecord);
                        }
                        break;
                    case MESSAGE_TEST:
                        TaxiMeterInterface.log("Test");
                        break;
                    case MESSAGE_PAYING:
                        TaxiMeterInterface.log("PAYING");

                        String[] tokensPaying = messages[i].split(";");

                        if(tokensPaying.length == MESSAGE_LENGTH_PAYING) {
                            try {
                                TaxiMeterInterface.log("Tariff " + tokensPaying[1]);
                                TaxiMeterInterface.log("Taxi fare " + tokensPaying[2]);
                            } catch (Exception e) {
                                TaxiMeterInterface.log("Exception thrown while extracting tariff and taxi fare in " + MiniTaxV5Protocol.class.getName() + "\n" + e.getMessage());
                            }
                        }

                        // The fare is set even when the token count is wrong. With fewer than
                        // three tokens the index throws, the fare falls back to "0", and the
                        // status still moves to PaymentInProgress.
                        try {
                            TaxiMeterInterface.setCurrentTaxiFare(tokensPaying[2]);
                        } catch (Exception e) {
                            TaxiMeterInterface.log("Failed setting current taxi fare from message\n" + Arrays.toString(tokensPaying) + "\n" + MiniTaxV5Protocol.class.getName() + "\n" + e.getMessage());
                            TaxiMeterInterface.setCurrentTaxiFare("0");
                        }
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
                        break;
                    case MESSAGE_TRIP:
                        TaxiMeterInterface.log("TRIP REPORT");

                        String[] tokensTrip = messages[i].split(";");
                        // Trip reports are only logged and change no state.
                        if(tokensTrip.length == MESSAGE_LENGTH_TRIP) {
                            TaxiMeterInterface.log("Total fare " + tokensTrip[1]);
                            TaxiMeterInterface.log("Total distance " + tokensTrip[2] + "km");
                            TaxiMeterInterface.log("Total hired distance " + tokensTrip[3] + "km");
                            TaxiMeterInterface.log("Total number of rides " + tokensTrip[4]);
                        }

                        break;
                    case MESSAGE_HIRED:
                        TaxiMeterInterface.log("CAB TAKEN");

                        String[] tokensHired = messages[i].split(";");
                        // The tariff is parsed as an integer and passed on, and a non-numeric
                        // tariff is logged and skipped. The status still becomes Hired below for
                        // any token count.
                        if(tokensHired.length == MESSAGE_LENGTH_HIRED) {
                            try {
                                TaxiMeterInterface.taximeterTariffChanged(Integer.parseInt(tokensHired[1]));
                            } catch (NumberFormatException e) {
                                TaxiMeterInterface.log("Invalid tariff in hired message " + tokensHired[1]);
                            }
                            TaxiMeterInterface.log("Tariff " + tokensHired[1]);
                            TaxiMeterInterface.log("Starting fee " + tokensHired[2]);
                        }
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        break;
                    case MESSAGE_FREE:
                        if(messages[i].length() <= MESSAGE_LENGTH_FREE || messages[i].charAt(1) == ';') {

                            String[] tokensFree = messages[i].split(";");

                            // A free message returns the meter to ForHire and clears the current
                            // fare to "0".
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                            TaxiMeterInterface.setCurrentTaxiFare("0");
                        }
                        break;
                    case MESSAGE_BILLING:
                        TaxiMeterInterface.log("BILLING REPORT");

                        String[] tokensBilling = messages[i].split(";");
                        // Fields 1 to 8 are tariff, bill number, distance, unit price, addition,
                        // taxi fare, tip and total. The total becomes both the current fare and
                        // the trip fare, and a record with these fields is sent; any other token
                        // count is ignored.
                        if (tokensBilling.length == MESSAGE_LENGTH_BILLING) {
                            TaxiMeterInterface.log("Tariff " + tokensBilling[1]);
                            TaxiMeterInterface.log("Bill no " + tokensBilling[2]);
                            TaxiMeterInterface.log("Total distance " + tokensBilling[3] + "km");
                            TaxiMeterInterface.log("Fare price per unit " + tokensBilling[4] + "km");
                            TaxiMeterInterface.log("Addition " + tokensBilling[5]);
                            TaxiMeterInterface.log("Taxi fare " + tokensBilling[6]);
                            TaxiMeterInterface.log("Tip " + tokensBilling[7]);
                            TaxiMeterInterface.log("Total fare " + tokensBilling[8]);

                            try {
                                TaxiMeterInterface.setCurrentTaxiFare(tokensBilling[8]);
                            } catch (Exception e) {
                                TaxiMeterInterface.setCurrentTaxiFare("0");
                            }

                            addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");

                            // The last argument ties the trip to the first job in Model's list, or
                            // is null when there are no jobs.
                            TripRecord tripRecord = new TripRecord(null, null, null,
                                    tokensBilling[2], tokensBilling[8], tokensBilling[5],
                                    tokensBilling[7], null, null, tokensBilling[3], null,
                                    tokensBilling[1], null, null, null, null, null, null,
                                    null, null, null, Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null);
                            tripRecord.setFare(tokensBilling[8]);
                            sendTripRecord(tripRecord);
                        }
                        break;
                }

            } else {
                TaxiMeterInterface.log("message to be DISCARDED: " + messages[i]);
            }

            // Messages may contain regex metacharacters such as '*' and '.'
            trafficQueue = trafficQueue.replaceFirst(Pattern.quote(messages[i] + ">"), "");
        }
    }

    private void addLog(String log) {
        // Each line gets the class name as a prefix, so these entries stand out in the shared
        // meter log.
        TaxiMeterInterface.log("MiniTaxV5Protocol; " + log);
    }
}
