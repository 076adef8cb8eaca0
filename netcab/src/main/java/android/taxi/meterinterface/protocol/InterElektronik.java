/*
 * Turns the one-way text stream from a taximeter into ride status changes and trip records.
 * Nothing is ever sent to the meter, because the start, end, ack and command hooks are empty or
 * return null. Each call to processTraffic filters the received bytes into trafficQueue.
 * processMessage then treats the whole queue as one message, acts on it by its first character and
 * clears it. Digits, the four state letters and ';' are kept, CR and LF are dropped, and every
 * other byte becomes 'X', which the paying case later reads as the decimal mark of a fare.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;

public class InterElektronik extends BaseProtocol {

    private static final String TAG = "InterElektronik";

    /**
     * These first characters pick the action in processMessage, and they are the only letters
     * processTraffic keeps.
     */
    private static final char STATE_FREE = 'S';
    private static final char STATE_HIRED = 'Z';
    private static final char STATE_PAYING = 'P';
    private static final char STATE_METER_REPORT = 'R';
    private static final String DELIMETER = ";";

    private static String ENCODING = "UTF-8";

    /**
     * Holds the filtered characters of the current read. processMessage resets it to empty at the
     * end of every call, so text is never carried from one read into the next.
     */
    private String trafficQueue = "";

    private BaseProtocolInterface callback;


    public InterElektronik(BaseProtocolInterface protocolCB) {
        Log.d(TAG, "InterElektronik");
        protocolDirection = DIRECTION_ONEWAY;
        connectionType = CONNECTION_SYNC;

        this.callback = protocolCB;
        // Meter-driven status changes are enabled only when the configured company id is 815; for
        // every other company the flag is set to false.
        TaxiMeterInterface.taximeterStatusAutomatized = (NetCabSettings.getCompanyId() == 815);
    }

    // P;1;21X62		plaćanje
    // R;

    @Override
    public void processTraffic(byte[] streamBuffer, int byteCount) {

        // Reads at most byteCount bytes and never past the end of the array, so a count larger
        // than the buffer is cut to the buffer's length.
        for (int i = 0; i < byteCount && i < streamBuffer.length; i++) {

            switch (streamBuffer[i]) {
                case '0':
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
                case STATE_FREE:
                    trafficQueue += STATE_FREE;
                    break;
                case STATE_HIRED:
                    trafficQueue += STATE_HIRED;
                    break;
                case STATE_PAYING:
                    trafficQueue += STATE_PAYING;
                    break;
                case STATE_METER_REPORT:
                    trafficQueue += STATE_METER_REPORT;
                    break;
                case ';':
                    trafficQueue += ";";
                    break;
                case '\n':
                case '\r':
                    // don't queue CR and LF
                    break;
                // Any byte not listed, such as a decimal point or a letter other than S, Z, P or
                // R, is queued as 'X', so '21.62' arrives as '21X62'.
                default:
                    trafficQueue += "X";
                    break;
            }
        }
        // The whole read is handled as one message: processMessage looks at the first queued
        // character and then clears the queue.
        processMessage();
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

    private void processMessage() {

        Log.d(TAG, trafficQueue);
        // An empty queue, for example after a read of only CR and LF, changes nothing.
        if (trafficQueue.length() == 0) {
            return;
        }

        String[] messageData;

        // A queue that starts with anything other than S, Z, P or R, such as a digit or 'X',
        // matches no case and is discarded by the reset at the end.
        switch (trafficQueue.charAt(0)) {

            case STATE_FREE:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                break;
            case STATE_HIRED:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                break;

            case STATE_PAYING:

                TaxiMeterInterface.log("PAYING");
                messageData = trafficQueue.split(DELIMETER);

                // A paying message is used only when exactly a tariff and a fare follow the
                // letter. 'P;1;21X62' splits into P, 1 and 21X62, so the tariff is 1 and the
                // logged fare reads '21.62'.
                if (messageData.length == 3) {
                    TaxiMeterInterface.log("Tariff " + messageData[1]);
                    TaxiMeterInterface.log("Taxi fare " + messageData[2].replace("X", "."));
                    if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter()) {
                        // Removing 'X' turns '21X62' into 2162. A value beyond int range throws,
                        // is logged and leaves taxiFare at 0.
                        String fare = messageData[2].replace("X", "");
                        int taxiFare = 0;
                        if (fare != null && !fare.isEmpty()) {
                            try {
                                taxiFare = Integer.parseInt(fare);
                                TaxiMeterInterface.log("Successfully converted Interelectronik amount " + fare + "to int with value " + taxiFare);
                            } catch (Exception ex) {
                                TaxiMeterInterface.log("Failed converting Interelectronik value from taximeter to int: " + fare);
                            }
                        }
                        // A zero or empty fare, or a failed parse, leaves the current fare
                        // unchanged, but the status still moves to payment in progress.
                        if (taxiFare > 0) {
                            TaxiMeterInterface.setCurrentTaxiFareInt(taxiFare);
                        }
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.PaymentInProgress);
                        addLog("Ride status set to payment in progress");
                    }
                    addLog("processMessage, MESSAGE_BILLING, sendTripRecordToServer");

                    // The record carries the fare with '.' restored, the tariff, and the target id
                    // of the first job in the model, or null when there are no jobs. It is sent
                    // whether or not the fare dialog setting is on.
                    TripRecord trpData = new TripRecord(null, null, null, null, messageData[2].replace("X", "."), null, null, null,
                            null, null, null, messageData[1], null, null, null, null, null, null, null, null, null, (Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null));
                    trpData.setFare(messageData[2].replace("X", "."));
                    sendTripRecord(trpData);

                }
                break;

            case STATE_METER_REPORT:
                TripRecord trpData = new TripRecord();
                // 'R;' splits to just 'R' because split drops trailing empty fields, so the record
                // is sent without a fare. 'R;2500' sets the fare to 2500, and an 'X' here is kept
                // as it is rather than turned into '.'.
                messageData = trafficQueue.split(DELIMETER);
                if (messageData.length > 1) {
                    trpData.setFare(messageData[1]);
                }
                addLog("processMessage, STATE_METER_REPORT, sendTripRecordToServer");
                sendTripRecord(trpData);
                break;
        }

        // The queue is cleared after every read, whether or not a case matched.
        trafficQueue = "";
    }

    private void addLog(String logText) {
        TaxiMeterInterface.log("InterElektronik; " + logText);
    }

    @Override
    public void sendCommand(byte[] data) {

    }
}
