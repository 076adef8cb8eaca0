/*
 * Bridges a Bluetooth meter driven through the toolkit's Printer to the app's meter status and
 * trip records. The constructor opens the device, registers this object for each toolkit callback
 * and sets up printing, after which the toolkit drives everything through callbacks. onStatus maps
 * device statuses to meter statuses, keeping the meter Hired while a trip is being invoiced. It
 * also remembers the previous status and the current job's payment type. onTrip converts a
 * finished trip into a TripRecord, tags it with that payment type and the first job, stores it in
 * NetCabService and reports it.
 */
package android.taxi.meterinterface.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.Target;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Printer;
import at.hale.toolkit.Trip;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaleMCT06Protocol extends BaseProtocol implements HaleDevice.OnStatusChangeListener, HaleDevice.OnStatusListener, HaleDevice.OnBluetoothVersionListener, HaleDevice.OnCloseListener, HaleDevice.OnConnectListener, HaleDevice.OnErrorListener, HaleDevice.OnPowerListener, HaleDevice.OnTripListener {

    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);

    /**
     * Static and public, so it is shared by every instance; while it is true, FOR_HIRE reports do
     * not switch the meter to ForHire.
     */
    public static boolean tripInvoicingInProgress = false;

    /**
     * Marks that a FOR_HIRE report arrived while the meter was still Hired, so invoicing is
     * started only once for that change.
     */
    private boolean artificialHiredState = false;

    private BaseProtocolInterface callback;

    private Printer printer;
    private Context context;

    /**
     * Stays -1 until a HIRED report finds a job at position 0.
     */
    private int currentTargetPaymentType = -1;

    private HaleDevice.Status mLastReportedStatus = HaleDevice.Status.UNKNOWN;

    /**
     * Connects before the listeners are added and then initializes printing; onConnect initializes
     * printing again on every connection.
     */
    public HaleMCT06Protocol(BaseProtocolInterface protocol, Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice device) {
        this.protocolDirection = DIRECTION_ONEWAY;
        this.connectionType = CONNECTION_SYNC;
        this.callback = protocol;
        printer = new Printer(context, bluetoothAdapter, device);
        printer.connect(true);
        printer.addOnStatusChangeListener(this);
        printer.addOnStatusListener(this);
        printer.addOnBluetoothVersionListener(this);
        printer.addOnCloseListener(this);
        printer.addOnConnectListener(this);
        printer.addOnErrorListener(this);
        printer.addOnPowerListener(this);
        printer.addOnTripListener(this);
        this.context = context;
        NetCabService.initializePrintingService(0x02, callback, null, printer);
    }

    public Printer getPrinter() {
        return printer;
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
        // Ends the toolkit's connection and its reconnecting watcher.
        printer.close();
        return null;
    }

    @Override
    public void sendCommand(byte[] cmd) {

    }

    @Override
    public void processTraffic(byte[] incomingBytes, int byteCount) {

    }

    @Override
    public void onStatus(HaleDevice haleDevice, HaleDevice.Status status) {
        TaxiMeterInterface.log("HALE rcv: (" + haleDevice.toString() + ") status report: " + status.toString());

        switch (status) {
            case UNKNOWN:
                // An UNKNOWN report is resolved by asking the printer for its taxi status and
                // mapping that value instead.
                HaleDevice.Status taxiStatus = printer.getTaxiStatus();
                switch (taxiStatus) {
                    case UNKNOWN:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disabled);
                        break;
                    case HIRED:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        break;
                    case FOR_HIRE:
                        // A change to FOR_HIRE while the meter is Hired starts invoicing. The
                        // meter stays Hired, and the artificial state stops a repeated FOR_HIRE
                        // from starting invoicing again.
                        if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && !artificialHiredState) {
                            artificialHiredState = true;
                            tripInvoicingInProgress = true;
                        }

                        // Only when no invoicing is pending is ForHire reported and the artificial
                        // state cleared.
                        if (!tripInvoicingInProgress) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                            artificialHiredState = false;
                        }
                        break;
                    case STOPPED:
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                        break;
                }
                break;
            case HIRED:
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                // The first job's payment type is captured at hire time for the record that onTrip
                // builds later.
                Target t = Model.getMyJobsAtPosition(0);
                if (t != null) {
                    currentTargetPaymentType = t.getTypeOfPaymentNumber();
                }
                break;
            case FOR_HIRE:
                if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Hired && !artificialHiredState) {
                    artificialHiredState = true;
                    tripInvoicingInProgress = true;
                }

                if (!tripInvoicingInProgress) {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    artificialHiredState = false;
                }
                break;
            case STOPPED:
                // Wakes the screen and reports Hired, unless the previous report was FOR_HIRE, in
                // which case the meter status is left unchanged.
                TaxiMeterInterface.sendWakeScreenRequest();
                if (mLastReportedStatus != HaleDevice.Status.FOR_HIRE) {
                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Hired);
                }
                break;
        }

        // The status is saved only after the switch, so the STOPPED case compares against the
        // previous report.
        mLastReportedStatus = status;
    }

    @Override
    public void onTrip(HaleDevice haleDevice, Trip trip, String dbgData) {
        TaxiMeterInterface.log("HALE rcv: (" + haleDevice.toString() + ") trip report: " + trip.toString());

        TripRecord tripRecord = new TripRecord();

        // One minute-precision format is used for the date, start and end, so the date field also
        // carries the end time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        tripRecord.setDate(sdf.format(trip.getTimeEnd().getTime()));
        tripRecord.setEndTime(sdf.format(trip.getTimeEnd().getTime()));
        tripRecord.setStartTime(sdf.format(trip.getTimeStart().getTime()));
        tripRecord.setFare(String.valueOf(trip.getFare()));
        tripRecord.setExtraFare(String.valueOf(trip.getExtras()));
        tripRecord.setIsFixedPrice(String.valueOf(trip.isFixedPrice()));
        // The distance is multiplied by 1000, and 50 is subtracted only when the result exceeds
        // 50, e.g. 1.2 gives 1150.0 while 0.04 gives 40.0.
        double distance = trip.getDistance() * 1000.0;
        if (distance > 50) {
            distance -= 50;
        }
        tripRecord.setHiredDistance(String.valueOf(distance));
        tripRecord.setTripConsecutiveNo(String.valueOf(trip.getNumber()));

        /* Associate this trip record */
        if (Model.getMyJobsCount() > 0) {
            tripRecord.setIdTarget(Model.getMyJobsAtPosition(0).getIdTarget());
        } else {
            tripRecord.setIdTarget("-");
        }

        // currentTargetPaymentType is not reset here, so the next trip carries the same value
        // unless a HIRED report with a job changes it.
        tripRecord.setTargetPaymentType(currentTargetPaymentType);
        NetCabService.currentTaximeterTripRecord = tripRecord;

        tripRecordReceived(NetCabService.currentTaximeterTripRecord);
    }

    @Override
    public void onPower(HaleDevice haleDevice, HaleDevice.Power power, Integer integer) {

    }

    @Override
    public void onError(HaleDevice haleDevice, Exception e) {
        log.debug("HALE OnError: " + e.getMessage());
    }

    @Override
    public void onConnect(HaleDevice haleDevice) {
        log.debug("HALE OnConnect: initializing print service");
        NetCabService.initializePrintingService(0x02, callback, null, printer);
        // Each connection marks the meter status as automated.
        TaxiMeterInterface.taximeterStatusAutomatized = true;
    }

    @Override
    public void onClose(HaleDevice haleDevice) {
        log.debug("HALE OnClose:");
    }

    @Override
    public void onVersion(HaleDevice haleDevice, String s) {
        log.debug("HALE onVersion: " + s);
    }

    @Override
    public void onStatusChange(HaleDevice haleDevice, HaleDevice.Status status) {
        log.debug("HALE onStatusChange: " + status.toString());
    }
}
