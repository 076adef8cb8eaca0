/*
 * Abstract base for taximeter protocols. Subclasses supply the framing through startComm,
 * sendCommand, sendAck, endComm and processTraffic, and may change direction and connection type
 * through the protected fields. Decoded records leave through the default methods, which forward
 * to static TaxiMeterInterface methods.
 */
package android.taxi.meterinterface.protocol;

import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.service.NetCabService;

public abstract class BaseProtocol {

    public static final int DIRECTION_ONEWAY = 0;
    public static final int DIRECTION_TWOWAY = 1;

    public static final int CONNECTION_SYNC = 0;
    public static final int CONNECTION_ASYNC = 1;

    /**
     * Defaults are one-way and asynchronous until a subclass assigns other values.
     */
    protected int protocolDirection = DIRECTION_ONEWAY;
    protected int connectionType = CONNECTION_ASYNC;

    public int getProtocolDirection() {
        return protocolDirection;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public interface BaseProtocolInterface {
        void sendCommand(byte command[]);
        void sendAck(byte command[]);
        
    }

    public boolean hasStartCommand() {
        return false;
    }

    public abstract byte[] startComm();
    public abstract void sendCommand(byte command[]);
    public abstract byte[] sendAck();
    public abstract byte[] endComm();

    public abstract void processTraffic(byte[] bytes, int len);

    /**
     * Goes straight to the server, with no check on the current trip record.
     */
    public void sendTripRecord(TripRecord tr) {
        TaxiMeterInterface.sendTripRecordToServer(tr);
    }

    public void sendShiftRecord(ShiftRecord sr) {
        TaxiMeterInterface.sendShiftRecordToServer(sr);
    }

    /**
     * A trip arriving while NetCabService has no current taximeter trip record is dropped, not
     * queued.
     */
    public void tripRecordReceived(TripRecord tr) {
        // ignore trips when currentTaximeterTripRecord is null
        if (NetCabService.currentTaximeterTripRecord !=null) {
            TaxiMeterInterface.tripRecordReceived(tr);
        }
    }

    public void shiftRecordReceived(ShiftRecord sr) {
        TaxiMeterInterface.shiftRecordReceived(sr);
    }

}
