/*
 * Decodes Digitax taximeter messages that arrive as lists of byte values and hands the results to
 * TaxiMeterInterface. setCurrentMessage turns each byte into a hex string and appends it to a
 * buffer that a leading SOH clears, so a message split across calls builds up until
 * processCurrentMessage reads it. That method maps the bytes back to characters and takes the
 * command and sub-command from two hex-digit pairs at fixed positions. For S/M it changes the
 * meter status. For S/T it decodes the hex body and parses a fixed-width trip report into a
 * TripRecord sent to the server. The class does not extend BaseProtocol.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DigitaxProtocol {

    /**
     * Debug log
     */
    private static final String TAG = "DigitaxProtocol";

    /**
     * DigitaxProtocolCallback Class
     */
    public DigitaxProtocolCallback protocolCallback;

    /**
     * Receives the protocol's log lines; the callback given to the constructor must be non-null,
     * since processCurrentMessage and resetCurrentMessage always write to it.
     */
    public interface DigitaxProtocolCallback {
        void writeToLog(String text);
    }

    public DigitaxProtocol(DigitaxProtocolCallback protocolCB) {
        Log.d(TAG, "DigitaxProtocol");
        protocolCallback = protocolCB;
    }

    /******************************************************************
     * PRIVATE VARIABLES
     ********************************************************************/

    private List<Integer> currentRawMessage =  new ArrayList<>() ;
    /**
     * Hex strings of every byte received since the last SOH or resetCurrentMessage;
     * processCurrentMessage reads it but does not clear it.
     */
    private List<String> currentHexMessage  =  new ArrayList<>() ;

    /**
     * Rebuilt from currentHexMessage on each processCurrentMessage call, one entry per received
     * byte.
     */
    private List<String> currentAsciiMessage = new ArrayList<>() ;


    /**********************************************************************
     * CONSTANTS
     **********************************************************************/

    /**
     * - Digitax device identifiers
     */
    private static final int DEVICE_MDT_DISPATCHER = 2 ;

    private static final int DEVICE_TAXIMETER      = 1 ;

    /**
     * - Taximeter status "on"
     * */
    private static final int METER_ON = 0;

    /**
     * - Single control characters
     */
    public static final int SOH = 0x01; // start of heading
    public static final int STX = 0x02; // start of text
    public static final int ETX = 0x03; // end of text - EOM
    public static final int EOT = 0x04; // end of transmission
    public static final int ACK = 0x06;
    public static final int NAK = 0x15;



    /**
     * - List of message digits in hex
     */
    private static final String DECIMAL_TO_HEX_DIGITS = "0123456789ABCDEF";

    /**
     * - Special Messages Digitax, used during debug and status processes
     */
    public static final byte[] TAXIMETER_STATUS_MESSAGE = {SOH, STX, 0x30, 0x32, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x35, 0x32, 0x34, 0x44, 0x30, 0x31, 0x44, 0x46, ETX};
    public static final byte[] END_OF_MESSAGE_SIGNAL = {ETX};
    public static final byte[] END_OF_TRANSMISSION_SIGNAL = {EOT};


    /**
     * - Bluetooth LE
     */
    public static final UUID PRIMARY_SERVICE        = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");
    public static final UUID WRITABLE_CHARACTERISTIC = UUID.fromString("0003CDD2-0000-1000-8000-00805F9B0131");


    public String buffer;
    public String tripRecord;
    private TripRecord tr;

    /*********************************************************************
     * Method Name 	: setCurrentMessage()
     * Description 	: Set current message
     **********************************************************************/
    public void setCurrentMessage(List <Integer> message){

        /**
         * Store the raw message; a message starting with SOH resets the hex message
         */
        currentRawMessage = new ArrayList<>();
        // message must hold at least one element, or get(0) below throws.
        currentRawMessage.addAll(message);

        // Only a leading SOH starts a new message; any other chunk is appended to the hex strings
        // already held.
        if (currentRawMessage.get(0) == SOH) {
            protocolCallback.writeToLog("HEX MESSAGE RESET IN setCurrentMessage");
            currentHexMessage  = new ArrayList<>();
        }


        /**
         * Build hex message with decimal2Hex conversion
         */
        for (int j : currentRawMessage){
            // Each message character goes one by one to the decoding algorithm
            currentHexMessage.add(decimal2Hex (j));
        }
    }

    /**
     * Empties the buffer, so the next chunk starts a new message even without a leading SOH.
     */
    public void resetCurrentMessage() {
        protocolCallback.writeToLog("HEX MESSAGE IS RESET");
        currentHexMessage  = new ArrayList<>();
    }

    /**********************************************************************
     * Method Name 	: processCurrentMessage()
     * Description 	: Public method to process the current data from received message
     **********************************************************************/
    public void processCurrentMessage() {

        protocolCallback.writeToLog("processCurrentMessage");
        protocolCallback.writeToLog("currentHexMessage: " + Arrays.toString(currentHexMessage.toArray()));

        // Initialize currentAsciiMessage
        currentAsciiMessage = new ArrayList<>();

        // Build ASCII message from the hex values
        for (String item : currentHexMessage) {
            // Each hex string turns back into a one-character string, undoing decimal2Hex.
            String itemAscii = convertHexToAscii(item);
            currentAsciiMessage.add(itemAscii);
        }

        protocolCallback.writeToLog("currentAsciiMessage: " + Arrays.toString(currentAsciiMessage.toArray()));

        // Indexes 10 to 13 are read next, so a message needs at least 14 bytes; a shorter one
        // throws IndexOutOfBoundsException.
        if (!currentAsciiMessage.isEmpty()){

            // Command and sub-command are each encoded as two hex digits
            String letterSab_1  = convertHexToAscii(currentHexMessage.get(10));
            String letterSab_2  = convertHexToAscii(currentHexMessage.get(11));
            String letterSab_3  = convertHexToAscii(currentHexMessage.get(12));
            String letterSab_4  = convertHexToAscii(currentHexMessage.get(13));

            // The characters at 10 and 11 are themselves hex digits, joined and parsed base 16.
            // For example, bytes 0x35 and 0x33 give "5" and "3", "53" is 0x53, and the command is
            // "S". Indexes 12 and 13 work the same way, so "4" and "D" give "M".
            String commandAsciiChar5 = String.valueOf((char) Integer.parseInt(letterSab_1 + letterSab_2 , 16)) ;
            String subcommandAsciiChar6 = String.valueOf((char) Integer.parseInt(letterSab_3 + letterSab_4, 16)) ;

            // Message body: from position 16 up to the last two characters
            String bodyMessageTemp = "" ;
            // Skips the 16 header bytes and the last two bytes. For example, 40 bytes give a body
            // from indexes 16 to 37, which is 22 characters, and 18 or fewer bytes give an empty
            // body.
            for (int i = 16; i < currentAsciiMessage.size() - 2 ; i++) {
                bodyMessageTemp = bodyMessageTemp + currentAsciiMessage.get(i);
            }

           // Commands other than S, and S with sub-commands other than M or T, do nothing beyond
           // the earlier log lines.
           if (commandAsciiChar5.equalsIgnoreCase("S")) {

               protocolCallback.writeToLog("Received command with S");

               if (subcommandAsciiChar6.equalsIgnoreCase("M")) {

                   protocolCallback.writeToLog("Received sub-command with M");

                   // For M the body is passed as it stands, without hex decoding; a null result
                   // leaves the status unchanged.
                   SetMeterStatus.MeterStatus newStatus = SetMeterStatus.MeterStatus.fromString(bodyMessageTemp);

                   if (newStatus != null) {
                       switch (newStatus) {

                           case ForHire:
                               protocolCallback.writeToLog("Changing status to ForHire");
                               TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
                               break;
                           case Hired:
                               protocolCallback.writeToLog("Changing status to Hired");
                               TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
                               break;
                           case Stopped:
                               protocolCallback.writeToLog("Changing status to Stopped");
                               TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
                               break;
                           // Logged but, unlike every other status, not passed to
                           // TaxiMeterInterface.
                           case SpecialFunction:
                               protocolCallback.writeToLog("Changing status to SpecialFunction");
                               break;
                           default:
                               protocolCallback.writeToLog("Changing status UNHANDLED");
                               TaxiMeterInterface.taxiMeterStatusChanged(newStatus);
                               break;
                       }
                   }
               }
               else if (subcommandAsciiChar6.equalsIgnoreCase("T")){
                   // Received trip report
                   protocolCallback.writeToLog("Received trip report");
                   // For T the body is hex text, decoded to one character per digit pair before
                   // the fixed-width parse.
                   String parsedMessageBody = parseMessageBody(bodyMessageTemp);
                   if (!parsedMessageBody.isEmpty()){
                       processTripReport(parsedMessageBody);
                   }
               }
            }

        }

    }


    /**********************************************************************
     * Method Name 	: decimal2Hex()
     * Description 	: Transforms numbers from decimal to hexadecimal
     **********************************************************************/
    public static String decimal2Hex(int decimal) {
        // Zero needs its own case because the loop below would produce an empty string; a negative
        // input also gives an empty string.
        if (decimal == 0) {
            return "0";
        }

        StringBuilder hexStringBuffer = new StringBuilder();
        // Builds digits from the least significant up, inserting each in front. For example, 77
        // gives 77 % 16 = 13 ("D"), then 4, so "4D". There is no zero padding, so 2 gives "2".
        while (decimal > 0) {
            int d = decimal % 16;
            hexStringBuffer.insert(0, DigitaxProtocol.DECIMAL_TO_HEX_DIGITS.charAt(d));
            decimal /= 16;
        }

        return hexStringBuffer.toString();
    }

    /**********************************************************************
     * Method Name 	: convertHexToAscii()
     * Description 	: Converts a hex value to its ASCII character
     **********************************************************************/
    public static String convertHexToAscii(String itemHex) {
    List<Byte> bytes = new ArrayList<>();
    // Integer.decode reads the text as hex and byteValue keeps the low 8 bits, e.g. "41" becomes
    // 65 and then "A". Text that is not hex throws NumberFormatException.
    bytes.add(0, Integer.decode("0x" + itemHex).byteValue());
    byte[] byteMsg = new byte[bytes.size()];
        for (int i = 0; i < byteMsg.length; ++i) {
        byteMsg[i] = bytes.get(i);
    }

       // A byte above 0x7F is not ASCII and decodes to the replacement character.
       return new String(byteMsg, StandardCharsets.US_ASCII);
    }

    /**********************************************************************
     * Method Name 	: parseMessageBody()
     * Description 	: Decodes the body two hex digits at a time
     **********************************************************************/
    private static String parseMessageBody(String messageBody){

        // Maps each pair of hex digits to one character, ignoring case: "30" to "39" give the
        // digits, "41" to "46" give A to F, "20" gives "N", and anything else gives "X". For
        // example, "303220" becomes "02N".
        StringBuilder temp = new StringBuilder() ;
        int idx = 0;
        while (idx < messageBody.length()) {
            // The input length must be even, or this substring throws
            // StringIndexOutOfBoundsException on the last pair.
            String pairMessageBody = messageBody.substring(idx, idx+2);

            if (pairMessageBody.equalsIgnoreCase("31")){
                temp.append("1");
            } else if (pairMessageBody.equalsIgnoreCase("30")){
                temp.append("0");
            } else if (pairMessageBody.equalsIgnoreCase("32")){
                temp.append("2");
            } else if (pairMessageBody.equalsIgnoreCase("33")){
                temp.append("3");
            } else if (pairMessageBody.equalsIgnoreCase("34")){
                temp.append("4");
            } else if (pairMessageBody.equalsIgnoreCase("35")){
                temp.append("5");
            } else if (pairMessageBody.equalsIgnoreCase("36")){
                temp.append("6");
            } else if (pairMessageBody.equalsIgnoreCase("37")){
                temp.append("7");
            } else if (pairMessageBody.equalsIgnoreCase("38")){
                temp.append("8");
            } else if (pairMessageBody.equalsIgnoreCase("39")){
                temp.append("9");
            } else if (pairMessageBody.equalsIgnoreCase("20")){
                temp.append("N");
            } else if (pairMessageBody.equalsIgnoreCase("41")){
                temp.append("A");
            } else if (pairMessageBody.equalsIgnoreCase("42")){
                temp.append("B");
            } else if (pairMessageBody.equalsIgnoreCase("43")){
                temp.append("C");
            } else if (pairMessageBody.equalsIgnoreCase("44")){
                temp.append("D");
            } else if (pairMessageBody.equalsIgnoreCase("45")){
                temp.append("E");
            } else if (pairMessageBody.equalsIgnoreCase("46")){
                temp.append("F");
            } else{
                temp.append("X");
            }

            // Increment idx to loop through string
            idx = idx + 2;
        }

        return temp.toString();
    }


    private static void processTripReport(String bodyMessage) {

        // Fixed-width fields, read one after the other

        // CarNumber
        int idx = 3;
        // carNumber is the first 3 characters; the 10-character cut below also drops characters 3
        // to 9, so the date starts at index 10.
        String header_firm = bodyMessage.substring(0, idx);
        String carNumber = header_firm;


        // skip the first 10 characters
        bodyMessage = bodyMessage.substring(10, bodyMessage.length());

        // Date
        idx = 8;
        // Each field is cut off the front of bodyMessage in turn, so these widths and their order
        // define the layout. After the first 10 characters come 101 characters of fields, 111 in
        // all. A shorter body throws StringIndexOutOfBoundsException, and anything past topSpeed
        // is ignored.
        String carTaximeterDate = bodyMessage.substring(0, idx);
        String date = carTaximeterDate;
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());


        // Driver number
        idx = 8;
        String driverNo = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Trip consecutive number
        idx = 6;
        String tripConsecutiveNo = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Fare
        idx = 8;
        String fare = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Extra fare
        idx = 8;
        String extraFare = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Tips
        idx = 4;
        String tips = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Start Time
        idx = 4;
        String startTime = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // End Time
        idx = 4;
        String endTime = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Total distance
        idx = 5;
        String totalDistance = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Hired distance
        idx = 5;
        String hiredDistance = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Trip type
        idx = 1;
        String tripType = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Payment Type
        idx = 1;
        String paymentType = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Credit card, expiration date, auth number and batch number
        idx = 20;
        String creditCardNo = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        idx = 4;
        String expirationDate = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        idx = 8;
        String authNo = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        idx = 4;
        String batchNo = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        // Top Speed
        idx = 3;
        String topSpeed = bodyMessage.substring(0, idx);
        bodyMessage = bodyMessage.substring(idx, bodyMessage.length());

        /**
         * Create TripRecord  Object
         */
        TaxiMeterInterface.sendTripRecordToServer(new TripRecord(carNumber, date, driverNo, tripConsecutiveNo, fare,
                                                  extraFare, tips, startTime, endTime, totalDistance, hiredDistance,
                                                  tripType, paymentType, creditCardNo, expirationDate, authNo, batchNo,
                                                  topSpeed, null, null,
                                                  null, getIdTarget()));

    }

    /**
     * Takes idTarget from the job at position 0 of Model's job list, or null when there are no
     * jobs.
     */
    private static String getIdTarget() {

        if (Model.getMyJobsCount() > 0) {
            return Model.getMyJobsAtPosition(0).getIdTarget();
        } else {
            return null;
        }

    }

    /**
     * Sends a fixed sample record whose values have the same widths processTripReport cuts, with
     * idTarget "1" instead of the first job's.
     */
    public static void sendTestTripReport() {
        TaxiMeterInterface.sendTripRecordToServer(new TripRecord("EXX", "26092022", "00000001", "000213", "00000300",
                "00000000", "0000", "1503", "1503", "00000", "00000", "2", "0", "00000000000000000000", "0000",
                "00000000", "0000", "000", null, null,
                null, "1"));


    }


}
