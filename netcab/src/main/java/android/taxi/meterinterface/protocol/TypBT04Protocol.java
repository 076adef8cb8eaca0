/*
 * Reads a taximeter's one-way serial stream, turns it into text messages, and maps each message to
 * a meter status change, a shift report or a trip record. Incoming bytes are translated one by one
 * in processTraffic and appended to a queue kept between calls; a few control bytes change the
 * status at once without being queued. After each chunk, processMessage cuts out the first
 * complete "$T"…"#X" frame and dispatches on its state letter. Report and end-of-drive frames are
 * split into numbered fields and passed on through the inherited sendShiftRecord and
 * sendTripRecord.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Meter link in which the device only talks and the app only listens, so every outgoing-frame
 * method returns nothing.
 */
public class TypBT04Protocol extends BaseProtocol {

    private static final String TAG = "TypBT04Protocol";

    /**
     * These letters appear as the third character of a frame, right after "$T", and select how
     * processMessage handles it.
     */
    private static final char STATE_POWERED         = 'P';
    private static final char STATE_METER_REPORT    = 'R';
    private static final char STATE_FREE            = 'F';
    private static final char STATE_HIRED           = 'S';
    private static final char STATE_DRIVING_TO_TARGET = 'A';
    private static final char STATE_END_DRIVE       = 'E';

    /**
     * A frame runs from "$T" to "#X"; the X is what a carriage return becomes in the queue, so the
     * end marker is '#' followed by a carriage return.
     */
    private static final String MESSAGE_START = "$T";
    private static final String MESSAGE_END = "#X";
    private static final String DELIMITER = ":";

    /**
     * Translated characters that persist across processTraffic calls, so a frame split over
     * several reads is completed later; only processMessage removes text from it.
     */
    private String trafficQueue = "";

    /**
     * The direction and connection-type fields set here are inherited and read outside this class.
     */
    public TypBT04Protocol(BaseProtocolInterface protocolInterface) {

        protocolDirection = DIRECTION_ONEWAY;
        connectionType = CONNECTION_SYNC;

        // The automated-status flag is shared through TaxiMeterInterface and is true only for the
        // single company id tested here.
        TaxiMeterInterface.taximeterStatusAutomatized = NetCabSettings.getCompanyId() == 815;
    }

    @Override
    public byte[] endComm() {
        // No closing bytes are sent, matching the one-way direction set in the constructor.
        return null;
    }

    @Override
    public boolean hasStartCommand() {
        return false;
    }

    @Override
    public byte[] sendAck() {
        return null;
    }

    @Override
    public void processTraffic(byte[] buffer, int length) {

        // Only the first length bytes are read, so a reused buffer with stale data after them is
        // safe to pass.
        for (int i = 0; i < length; i++) {
            switch (buffer[i]) {
                // Zero bytes are padding and add nothing to the queue.
                case 0: {
                    break;
                }
                case 13:{
                    // carriage return separates the fields of a message
                    trafficQueue += "X";
                    break;
                }
                case 80: {
                    trafficQueue += "P";
                    Log.d(TAG, "STATE_POWERED " + STATE_POWERED);
                    break;
                }
                case 83: {
                    trafficQueue += "S";
                    Log.d(TAG, "STATE_HIRED " + STATE_HIRED);
                    break;
                }
                case 84: {
                    trafficQueue += "T";
                    break;
                }
                case 69: {
                    trafficQueue += "E";
                    Log.d(TAG, "STATE_END_DRIVE " + STATE_END_DRIVE);
                    break;
                }
                case 70: {
                    trafficQueue += "F";
                    Log.d(TAG, "STATE_FREE " + STATE_FREE);
                    break;
                }
                case 65: {
                    trafficQueue += "A";
                    Log.d(TAG, "STATE_END_DRIVE " + STATE_DRIVING_TO_TARGET);
                    break;
                }
                case 36: {
                    trafficQueue += "$";
                    break;
                }
                case 35: {
                    trafficQueue += "#";
                    break;
                }
                case 82: {
                    trafficQueue += "R";
                    Log.d(TAG, "STATE_METER_REPORT " + STATE_METER_REPORT);
                    break;
                }
                // A line feed becomes a space rather than a separator, so only carriage returns
                // split fields.
                case 10: {
                    trafficQueue += " ";
                    break;
                }
                case 46: {
                    trafficQueue += ".";
                    break;
                }
                case 58: {
                    trafficQueue += ":";
                    break;
                }
                case 48: {
                    trafficQueue += "0";
                    break;
                }
                case 49: {
                    trafficQueue += "1";
                    break;
                }
                case 50: {
                    trafficQueue += "2";
                    break;
                }
                case 51: {
                    trafficQueue += "3";
                    break;
                }
                case 52: {
                    trafficQueue += "4";
                    break;
                }
                case 53: {
                    trafficQueue += "5";
                    break;
                }
                case 54: {
                    trafficQueue += "6";
                    break;
                }
                case 55: {
                    trafficQueue += "7";
                    break;
                }
                case 56: {
                    trafficQueue += "8";
                    break;
                }
                case 57: {
                    trafficQueue += "9";
                    break;
                }
                // These three byte values are dropped without a log entry.
                case 100: case 102: case 108:{
                    break;
                }
                // The '@' and '>' bytes change the meter status immediately instead of entering
                // the queue, even when they arrive in the middle of a frame.
                case 64: {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    break;
                }
                case 62: {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                    break;
                }
                // Every other byte is logged and discarded, including a literal 'X', so any X in
                // the queue comes only from a carriage return and splitting fields on X stays
                // unambiguous.
                default: {
                    Log.d(TAG, "UNKNOWN BYTE: " + Byte.toString(buffer[i]));
                }
            }
        }

        // Runs once per chunk, and each run handles at most one complete frame, so a second
        // complete frame in the same chunk stays queued until more traffic arrives.
        processMessage();
    }

    /**
     * Finds the first frame start and the first frame end in the queue and, when they form a
     * frame, removes it from the queue and acts on it.
     */
    private void processMessage() {

        int start = trafficQueue.indexOf(MESSAGE_START);
        int end = trafficQueue.indexOf(MESSAGE_END);

        // If either marker is still missing, the queue is left untouched until a later call adds
        // the rest.
        if (start >= 0 && end >= 0) {
            if (start < end) {
                // end + 2 keeps the two-character "#X" inside the extracted message.
                String message = trafficQueue.substring(start, end + 2);
                // The text before and after the frame stays in the queue so partial data around it
                // is not lost.
                trafficQueue = trafficQueue.substring(0, start) + trafficQueue.substring(end + 2);

                // Index 2 is the state letter; a frame with an unhandled letter is still removed
                // but otherwise ignored.
                switch (message.charAt(2)) {
                    case STATE_METER_REPORT: {

                        Log.d(TAG, "METER_REPORT: " + message);

                        ShiftRecord record = new ShiftRecord();

                        // For "$TR1:120.5X2:34X#X", removing "$T" and the letter and then "#X"
                        // leaves "1:120.5X2:34X", which splits into "1:120.5" and "2:34"; split
                        // drops the trailing empty entry.
                        String[] fields = message.replace("$T", "").substring(1).replace("#X", "").split("X");
                        String[] values;
                        for (String field : fields) {
                            values = field.split(":");
                            // Fields without exactly one colon, such as the empty field left when
                            // a carriage return follows the state letter, are skipped.
                            if (values.length == 2) {
                                // The number before the colon selects which ShiftRecord value
                                // receives the text after it; the text is stored as received,
                                // without conversion.
                                switch (Integer.parseInt(values[0])) {
                                    case 1: {
                                        Log.d(TAG, "Dnevno prevo\u0415\u0455eno: " + values[1] + "km");
                                        record.setDailyDist(values[1]);
                                        break;
                                    }
                                    case 2: {
                                        Log.d(TAG, "Dnevno enot: " + values[1] + "din");
                                        record.setUnitsQty(values[1]);
                                        break;
                                    }
                                    case 3: {
                                        Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + values[1] + "km v tarifi 1");
                                        record.setHiredDistTariff1(values[1]);
                                        break;
                                    }
                                    case 4: {
                                        Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + values[1] + "km v tarifi 2");
                                        record.setHiredDistTariff2(values[1]);
                                        break;
                                    }
                                    case 5: {
                                        Log.d(TAG, "Skupaj prevo\u0415\u0455enih: " + values[1] + "km");
                                        record.setTotalDist(values[1]);
                                        break;
                                    }
                                    case 6: {
                                        Log.d(TAG, "Skupaj pla\u0414\u040canih prevo\u0415\u0455enih: " + values[1] + "km");
                                        record.setHiredDist(values[1]);
                                        break;
                                    }
                                    case 7: {
                                        Log.d(TAG, "Skupno \u0415\u040etevilo pla\u0414\u040canih vo\u0415\u0455enj: " + values[1]);
                                        record.setTripsQty(values[1]);
                                        break;
                                    }
                                    case 8: {
                                        Log.d(TAG, "Vsota pla\u0414\u040canih minut mirovanja: " + values[1]);
                                        record.setWaitingTime(values[1]);
                                        break;
                                    }
                                    case 9: {
                                        Log.d(TAG, "Skupen zaslu\u0415\u0455ek: " + values[1]);
                                        record.setFareAmount(values[1]);
                                        break;
                                    }
                                    default: {
                                        Log.d(TAG, "Neznano: " + field);
                                    }
                                }
                            }
                        }

                        // The record is sent even when no field matched, carrying only whatever
                        // setters were called.
                        sendShiftRecord(record);
                        break;
                    }
                    // A free frame resets the shown fare to "0" along with setting ForHire, so the
                    // next trip does not start from the previous fare.
                    case STATE_FREE: {
                        addLog(message);
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                        TaxiMeterInterface.setCurrentTaxiFare("0");
                        break;
                    }
                    case STATE_HIRED: {
                        addLog(message);

                        // A hired frame that arrives while payment is pending is only logged, so
                        // it cannot replace the PaymentInProgress status set at the end of a
                        // drive.
                        if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress)
                        {
                            addLog("Tried to set status as Hired while status is PaymentInProgress");
                        }
                        else
                        {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        }

                        break;
                    }
                    case STATE_END_DRIVE: {
                        Log.d(TAG, message);
                        addLog(message);

                        // Trip fields use the same number-colon layout as the meter report, plus
                        // one field without a number that holds the end time.
                        TripRecord record = new TripRecord();

                        String[] fields = message.replace("$T", "").substring(1).replace("#X", "").split("X");
                        String[] values;
                        for (String field : fields) {
                            Log.d(TAG, field);
                            values = field.split(":");
                            // Numbered fields other than 1 to 5 fall through the switch and are
                            // ignored.
                            if (values.length == 2) {
                                switch (Integer.parseInt(values[0])) {
                                    case 1: {
                                        Log.d(TAG, "Za\u0414\u040cetek vo\u0415\u0455nje: " + values[1]);
                                        // value is HHMMSSDDMMYY
                                        String date = "20" + values[1].substring(10, values[1].length()) + "-" + values[1].substring(8, 10) + "-" + values[1].substring(6, 8);
                                        Log.d(TAG, "date: " + date);

                                        // The first six digits give the time, so a value starting
                                        // "143005" becomes "14:30:05"; digits 6–8, 8–10 and 10
                                        // onward give day, month and the two-digit year, which is
                                        // prefixed with "20".
                                        String time = values[1].substring(0, 2) + ":" + values[1].substring(2, 4) + ":" + values[1].substring(4, 6);
                                        Log.d(TAG, "time: " + time);

                                        // The date field keeps the raw digit string, while the
                                        // start time gets the formatted "date time" form.
                                        record.setDate(values[1]);
                                        record.setStartTime(date + " " + time);
                                        break;
                                    }
                                    case 2: {
                                        Log.d(TAG, "Ra\u0414\u040cun \u0415\u040et: " + values[1]);
                                        record.setTripConsecutiveNo(values[1]);
                                        break;
                                    }
                                    case 3: {
                                        Log.d(TAG, "Prevo\u0415\u0455enih km: " + values[1]);
                                        record.setHiredDistance(values[1]);
                                        break;
                                    }
                                    case 4: {
                                        Log.d(TAG, "Popust: " + values[1]);
                                        record.setDiscount(values[1]);
                                        break;
                                    }
                                    case 5: {
                                        Log.d(TAG, "Za pla\u0414\u040cilo: " + values[1]);
                                        record.setFare(values[1]);

                                        try {
                                            // Only the part before the decimal point is shown, so
                                            // "12.50" becomes "12"; a value without a point is
                                            // passed unchanged.
                                            TaxiMeterInterface.setCurrentTaxiFare(StringUtils.substringBefore(values[1], "."));
                                        }
                                        catch (Exception ex)
                                        {
                                            // If setting the fare throws, the displayed fare falls
                                            // back to "0" and parsing continues with the next
                                            // field.
                                            TaxiMeterInterface.setCurrentTaxiFare("0");
                                        }
                                        break;
                                    }
                                }
                            } else if (!values[0].isEmpty()) {
                                // a field without a number holds the end time
                                Log.d(TAG, "End time: " + values[0]);
                                // The unnumbered value uses the same digit positions as the start
                                // time in field 1.
                                String date = "20" + values[0].substring(10, values[0].length()) + "-" + values[0].substring(8, 10) + "-" + values[0].substring(6, 8);
                                Log.d(TAG, "date: " + date);

                                String time = values[0].substring(0, 2) + ":" + values[0].substring(2, 4) + ":" + values[0].substring(4, 6);
                                Log.d(TAG, "time: " + time);

                                record.setEndTime(date + " " + time);
                            }
                        }

                        addLog("processMessage, STATE_END_DRIVE, sendTripRecordToServer");

                        // The trip is linked to the first job in the model; if that job or its
                        // target is missing, the failure is logged and the record is sent without
                        // a target id.
                        if (Model.getMyJobsCount() > 0) {
                            try {
                                record.setIdTarget(Objects.requireNonNull(Model.getMyJobsAtPosition(0)).getIdTarget());
                                addLog("Set target id for trip" + Model.getMyJobsAtPosition(0).getIdTarget());
                            }
                            catch (Exception ex) {
                                addLog("Setting target id for trip report failed with message " + ex.getMessage());
                            }
                        }

                        // The record is sent whether or not a target id could be set.
                        sendTripRecord(record);
                        addLog("Sent trip record for target " + record.getIdTarget());

                        // Entering PaymentInProgress here is what makes later hired frames be
                        // ignored until another status replaces it.
                        if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter()) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
                            addLog("Ride status set to payment in progress");
                        }

                        break;
                    }
                }
            } else {
                // When an end marker precedes the start, the stale text before the start is
                // dropped and the search repeats; start then sits at index 0, so the repeat can
                // only extract a frame or wait.
                trafficQueue = trafficQueue.substring(start);
                processMessage();
            }
        }
    }

    /**
     * Each entry is prefixed with the protocol name so these lines can be told apart in the shared
     * meter log.
     */
    private void addLog(String text) {
        TaxiMeterInterface.log("TypBT04Protocol; " + text);
    }

    @Override
    public void sendCommand(byte[] commandBytes) {

    }

    @Override
    public byte[] startComm() {
        return null;
    }
}
