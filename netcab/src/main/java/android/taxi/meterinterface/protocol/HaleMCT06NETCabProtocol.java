/*
 * Parses trip-detail frames from the meter's one-way byte stream and turns each one into a trip
 * record. processTraffic appends each chunk to a static buffer and scans it for a 0x04 header
 * followed by 0x0B. It decodes every complete 22-byte frame and passes the record to
 * sendTripRecord and then tripRecordReceived. Only an incomplete trailing frame is kept for the
 * next call. The outgoing methods return null or do nothing, so no bytes are ever sent to this
 * meter.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Trip details frame (22 bytes):
 *   0      0x04 header
 *   1      0x0B message identifier
 *   2      trip number
 *   3-4    start hour, start minute
 *   5-7    start distance (24 bit)
 *   8-9    end hour, end minute
 *   10-12  end distance (24 bit)
 *   13-15  FWE (24 bit)
 *   16-17  extras (16 bit)
 *   18-19  fare (16 bit)
 */
public class HaleMCT06NETCabProtocol extends BaseProtocol {

    private static final String TAG = "HaleMCT06NETCabProtocol";

    /**
     * Static, so bytes left over from one call, such as the start of a frame not yet complete,
     * carry into the next call; each new instance starts with it empty.
     */
    private static byte[] messageBuffer = new byte[0];

    /**
     * Resetting the shared buffer discards any partial frame left behind by an earlier instance.
     */
    public HaleMCT06NETCabProtocol(BaseProtocol.BaseProtocolInterface protocol) {
        messageBuffer = new byte[0];
        this.protocolDirection = DIRECTION_ONEWAY;
        this.connectionType = CONNECTION_ASYNC;
    }

    @Override
    public byte[] sendAck() {
        return null;
    }

    @Override
    public byte[] startComm() {
        return null;
    }

    @Override
    public byte[] endComm() {
        return null;
    }

    @Override
    public void sendCommand(byte[] cmd) {

    }

    /**
     * Each call first appends exactly byteCount bytes of incomingBytes to the buffer, so a frame
     * split across several calls is joined before scanning.
     */
    @Override
    public void processTraffic(byte[] incomingBytes, int byteCount) {
        try {
            ByteBuffer concatBuffers = ByteBuffer.wrap(new byte[messageBuffer.length + byteCount]);
            concatBuffers.put(messageBuffer, 0, messageBuffer.length);
            concatBuffers.put(incomingBytes, 0, byteCount);
            messageBuffer = concatBuffers.array();

            int i = 0;
            int frameStartIndex;
            while (i < messageBuffer.length) {
                if (messageBuffer[i] == (byte) 0x04) { // Message starts with 0x04
                    frameStartIndex = i;
                    i++;
                    // If the header is the last buffered byte, the type is not known yet, so the
                    // length check fails and the frame is kept as incomplete. If the next byte is
                    // some other type, i already points past the header and scanning resumes from
                    // that byte.
                    if (i >= messageBuffer.length || (messageBuffer[i] & 0xFF) == 0x0B) { // Message type is 0x0B, or not yet received
                        // Check message length
                        if (messageBuffer.length - frameStartIndex >= 22) {
                            // The 22 frame bytes are copied out so the offsets below count from
                            // the header.
                            ByteBuffer m = ByteBuffer.wrap(new byte[22]);
                            m.put(messageBuffer, frameStartIndex, 22);
                            byte[] messagePrivate = m.array();

                            final int tripNumber = messagePrivate[2] & 0xFF;

                            final byte begHour = messagePrivate[3];
                            final byte begMinute = messagePrivate[4];

                            // A leading zero byte makes getInt read the three big-endian bytes as
                            // an unsigned 24-bit value, e.g. 0x01 0x02 0x03 gives 66051.
                            final byte[] begPrivate = ByteBuffer.wrap(new byte[]{0, messagePrivate[5], messagePrivate[6], messagePrivate[7]}).array();
                            final int begDistance = ByteBuffer.wrap(begPrivate).getInt();

                            final byte endHour = messagePrivate[8];
                            final byte endMinute = messagePrivate[9];

                            final byte[] endPrivate = ByteBuffer.wrap(new byte[]{0, messagePrivate[10], messagePrivate[11], messagePrivate[12]}).array();
                            final int endDistance = ByteBuffer.wrap(endPrivate).getInt();

                            final byte[] fwePrivate = ByteBuffer.wrap(new byte[]{0, messagePrivate[13], messagePrivate[14], messagePrivate[15]}).array();
                            final int fwe = ByteBuffer.wrap(fwePrivate).getInt();

                            // The same widening is used for the 16-bit fields, e.g. 0x01 0x2C
                            // gives 300.
                            final byte[] extPrivate = ByteBuffer.wrap(new byte[]{0, 0, messagePrivate[16], messagePrivate[17]}).array();
                            final int extFee = ByteBuffer.wrap(extPrivate).getInt();

                            final byte[] fcePrivate = ByteBuffer.wrap(new byte[]{0, 0, messagePrivate[18], messagePrivate[19]}).array();
                            final int fce = ByteBuffer.wrap(fcePrivate).getInt();

                            TaxiMeterInterface.log("Received TRIP COMMAND: "
                                    + " TN: " + tripNumber
                                    + ", BEGIN: " + begHour + ":" + begMinute
                                    + ", BDISTANCE: " + begDistance
                                    + ", END: " + endHour + ":" + endMinute
                                    + ", EDISTANCE: " + endDistance
                                    + ", FWE: " + fwe
                                    + ", EXT: " + extFee
                                    + ", FARE: " + fce);

                            // The record's date is the device's current date, not a value taken
                            // from the frame.
                            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            final Date date = new Date();

                            TripRecord tripRecord = new TripRecord();
                            tripRecord.setTripConsecutiveNo(Integer.toString(tripNumber));
                            tripRecord.setDate(dateFormat.format(date));
                            // The values are zero padded, so hour 9 and minute 5 give "09:05:00".
                            tripRecord.setStartTime(String.format(Locale.US, "%02d:%02d:00", begHour, begMinute));
                            tripRecord.setEndTime(String.format(Locale.US, "%02d:%02d:00", endHour, endMinute));
                            // The hired distance is the end distance minus the start distance,
                            // times 100, e.g. 1500 and 1520 give "2000".
                            tripRecord.setHiredDistance(Integer.toString((endDistance - begDistance) * 100));
                            // The fare is read as hundredths, so 1250 becomes "12.5".
                            tripRecord.setFare(Double.toString(fce / 100.0));

                            addLog("processTraffic, sendTripRecordToServer");
                            sendTripRecord(tripRecord);

                            tripRecordReceived(tripRecord);

                            // Everything up to the end of this frame is dropped, including any
                            // bytes before its header. Scanning then restarts at index 0 of the
                            // shortened buffer.
                            messageBuffer = rearrangeBuffer(messageBuffer, frameStartIndex + 22);

                            i = 0;
                        } else {
                            // The frame is incomplete, so bytes before its header are dropped,
                            // scanning stops and the rest stays buffered until more data is appended.
                            messageBuffer = rearrangeBuffer(messageBuffer, frameStartIndex);
                            return;
                        }
                    }
                } else {
                    i++;
                }
            }
            // This is reached only when no incomplete frame is pending, so any leftover bytes are
            // discarded.
            messageBuffer = new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
            messageBuffer = new byte[0];
        }
    }

    /**
     * Returns a new array holding the bytes of inputBuffer from index frameSize onward; frameSize
     * acts as an offset, so a 30-byte buffer with offset 22 gives its last 8 bytes.
     */
    private byte[] rearrangeBuffer(byte[] inputBuffer, int frameSize) {
        final ByteBuffer bb = ByteBuffer.wrap(new byte[inputBuffer.length - frameSize]);
        bb.put(inputBuffer, frameSize, inputBuffer.length - frameSize);
        return bb.array();
    }

    private void addLog(String log) {
        TaxiMeterInterface.log(TAG + "; " + log);
    }
}
