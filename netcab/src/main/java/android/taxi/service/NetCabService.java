package android.taxi.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.db.entity.TariffData;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.softwaretaximeter.ISoftwareTaximeter;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import at.hale.toolkit.Printer;
import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the TCP connection to the dispatch server, whose frames are "$<code><payload>*". Every
 * received frame goes to Model.messageReceived on the main thread; the activity talks to the
 * service through a Messenger with the MSG_* codes below and gets the driver state back. A lost
 * connection is opened again after the reconnection interval, and the session is then recovered
 * with "$ZI<device id>*".
 */
@AndroidEntryPoint(Service.class)
public class NetCabService extends Hilt_NetCabService implements Model.ModelInterfaceService,
        TaxiMeterInterface.TaxiMeterInterfaceCallback, ISoftwareTaximeter {

    /**
     * Activity to service. The dialogs send 19, 22, 25-28, 30, 31, 41, 42 and 50 themselves.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /** Bundle "password", optional "distance" and "vehicleId" */
    public static final int MSG_LOGIN = 3;
    /** optional obj = distance */
    public static final int MSG_LOGOUT = 4;
    /** obj = a whole frame */
    public static final int MSG_SEND_TO_SERVER = 5;
    /** obj = password */
    public static final int MSG_AVAILABLE_VEHICLES_REQUEST = 6;
    /** Bundle "Invoice" */
    public static final int MSG_PRINT_INVOICE = 22;
    /** Bundle "ConsecutiveNumber", "Invoices" */
    public static final int MSG_PRINT_DAILY_STATISTICS = 25;
    /** Bundle "Invoice" */
    public static final int MSG_PRINT_ORDER_FORM = 28;
    public static final int MSG_TEST_PRINT = 31;
    /**
     * Service to activity.
     */
    public static final int MSG_DRIVER_STATE_CHANGED = 101;
    /** arg1 = 1 connected, 0 not */
    public static final int MSG_CONNECTION_STATE = 102;
    /** obj = AvailableVehiclesResponse */
    public static final int MSG_AVAILABLE_VEHICLES_RESPONSE = 103;
    /** obj = SetMeterStatus.MeterStatus */
    public static final int MSG_METER_STATUS = 104;

    /**
     * Login: "$Z<device id>||<password>||<distance>||<vehicle id>*", "-" for a value not given.
     * Session recovery: "$ZI<device id>*". Logout: "$X<device id>||<distance>*".
     */
    private static final String FRAME_LOGIN = "$Z%s||%s||%s||%s*";
    private static final String FRAME_RECOVER = "$ZI%s*";
    private static final String FRAME_LOGOUT = "$X%s||%s*";

    public static Logger log = LoggerFactory.getLogger(NetCabService.class);
    public static boolean mPosAppIsOpened = false;
    public static String usernameSos = "";
    public static TripRecord currentTaximeterTripRecord;
    public static PrintService printService;
    /** The GPS taximeter, where the setting enables it; fed with the driver's positions. */
    public static SoftwareTaximeter softwareTaximeter;
    private static BaseProtocol.BaseProtocolInterface bluetoothProtocolCallback;
    private static Location currentLocation;
    private static boolean refuseAllNewRides = false;
    private static SharedPreferences auctionDistancePreferences;

    @Inject
    AndroidTaxiDatabase database;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new IncomingHandler());
    private HandlerThread writerThread;
    private Handler writer;
    private volatile boolean running;
    private volatile Socket socket;
    private boolean connected = false;
    private String pendingLogoutDistance;
    private Thread connectionThread;
    private boolean softwareTaximeterStopped = false;

    public static Logger getClassLogger(Class<?> cls) {
        return LoggerFactory.getLogger(cls);
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public static int getMaximumAuctionDistanceLimit() {
        return auctionDistancePreferences == null ? 0 : auctionDistancePreferences.getInt("auctionDistanceFilterValue", 0);
    }

    public static boolean isRefuseAllNewRidesActive() {
        return refuseAllNewRides;
    }

    /**
     * printerType: 0 iTaksi iPrint, 1 MPT58, 2 HALE MCT06, 3 Bluetooth printer.
     */
    public static void initializePrintingService(int printerType, BaseProtocol.BaseProtocolInterface callback, BluetoothDevice device, Printer printer) {
        PrintService.PrinterType[] types = {PrintService.PrinterType.ITaksiIPrint, PrintService.PrinterType.MPT58,
                PrintService.PrinterType.HaleMCT06, PrintService.PrinterType.BlueToothPrinter};
        printService = new PrintService();
        printService.InitializePrintService(types[printerType], callback, device, printer);
    }

    public static void setBluetoothProtocolCallback(int connectionType, BaseProtocol.BaseProtocolInterface callback) {
        bluetoothProtocolCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsFactory.getInstance(this);
        auctionDistancePreferences = getSharedPreferences("AuctionDistanceSetting", Context.MODE_PRIVATE);
        Model.initializeServiceConn(this);
        writerThread = new HandlerThread("NetCabWriter");
        writerThread.start();
        writer = new Handler(writerThread.getLooper());
        running = true;
        connectionThread = new Thread(this::keepConnection, "NetCabConnection");
        connectionThread.start();
        if (NetCabSettings.getEnableSoftwareTaximeter()) {
            softwareTaximeter = new SoftwareTaximeter(log, this, database.softwareTaximeterTargetDataDao(), database.tariffDataDao(), this);
        }
        TaxiMeterInterface.initializeAndRun(this);
        log.info("NetCabService created, dispatch server " + NetCabSettings.getHost() + ":" + NetCabSettings.getPort());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        TaxiMeterInterface.shutdown();
        printService = null;
        softwareTaximeter = null;
        running = false;
        closeSocket();
        connectionThread.interrupt();
        writerThread.quitSafely();
        super.onDestroy();
    }

    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs on its own thread: connects, reads frames up to '*' and hands them to the main thread,
     * and after a lost connection waits the reconnection interval before the next try.
     */
    private void keepConnection() {
        while (running) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(NetCabSettings.getHost(), Integer.parseInt(NetCabSettings.getPort())), 10000);
                socket = s;
                mainHandler.post(() -> onConnectionChanged(true));
                Reader reader = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder buffer = new StringBuilder();
                char[] chars = new char[1024];
                int n;
                while ((n = reader.read(chars)) > 0) {
                    buffer.append(chars, 0, n);
                    int end = buffer.lastIndexOf("*");
                    if (end >= 0) {
                        String frames = buffer.substring(0, end + 1);
                        buffer.delete(0, end + 1);
                        mainHandler.post(() -> onFramesReceived(frames));
                    }
                }
            } catch (IOException | RuntimeException e) {
                log.warn("Dispatch connection: " + e.getMessage());
            }
            socket = null;
            mainHandler.post(() -> onConnectionChanged(false));
            try {
                Thread.sleep(NetCabSettings.getReconnectionInterval());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                log.warn("close: " + e.getMessage());
            }
        }
    }

    private void onConnectionChanged(boolean isConnected) {
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        log.info(isConnected ? "Connected to the dispatch server" : "Disconnected from the dispatch server");
        if (isConnected) {
            // The server answers "$ZI<unit>*" while this device has a session, else "$X*".
            sendMessageToServer(String.format(FRAME_RECOVER, getAndroidId()));
        }
        sendToClients(Message.obtain(null, MSG_CONNECTION_STATE, isConnected ? 1 : 0, 0));
    }

    private void onFramesReceived(String frames) {
        log.debug("Received: " + frames);
        Model.messageReceived(frames);
        // Model leaves the vehicle list to the service.
        for (String frame : frames.split("\\*")) {
            if (frame.startsWith("$J")) {
                DriverCommunicationProtocolMessage m = DriverCommunicationProtocol.parseJson(frame.substring(2));
                if (m instanceof DriverCommunicationProtocolMessage.DCPMAvailableVehiclesResponse) {
                    sendToClients(Message.obtain(null, MSG_AVAILABLE_VEHICLES_RESPONSE,
                            ((DriverCommunicationProtocolMessage.DCPMAvailableVehiclesResponse) m).response));
                }
            }
        }
    }

    /**
     * Writes one frame on the writer thread; without a connection the frame is dropped.
     */
    public void sendMessageToServer(String frame) {
        writer.post(() -> {
            Socket s = socket;
            if (s == null) {
                log.warn("Not connected, not sent: " + frame);
                return;
            }
            try {
                OutputStream os = s.getOutputStream();
                os.write(frame.getBytes(StandardCharsets.UTF_8));
                os.flush();
                log.debug("Sent: " + frame);
            } catch (IOException e) {
                log.warn("Send failed: " + e.getMessage());
                closeSocket();
            }
        });
    }

    private void sendToClients(Message msg) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    private static String orDash(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }

    private void sendLogout(String distance) {
        sendMessageToServer(String.format(FRAME_LOGOUT, getAndroidId(), orDash(distance)));
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    sendToClients(Message.obtain(null, MSG_CONNECTION_STATE, connected ? 1 : 0, 0));
                    sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
                    sendToClients(Message.obtain(null, MSG_METER_STATUS, TaxiMeterInterface.getMeterStatus()));
                    break;
                case MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                case MSG_LOGIN:
                    Bundle b = msg.getData();
                    sendMessageToServer(String.format(FRAME_LOGIN, getAndroidId(), b.getString("password"),
                            orDash(b.getString("distance")), b.containsKey("vehicleId") ? String.valueOf(b.getInt("vehicleId")) : "-"));
                    break;
                case MSG_LOGOUT:
                    if (NetCabSettings.getEnableRequestLogout()) {
                        // The logout frame follows once the server grants the request.
                        pendingLogoutDistance = (String) msg.obj;
                        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
                        sendMessageToServer(m.new DCPMLogoutRequest(getAndroidId()).ToJsonString());
                    } else {
                        sendLogout((String) msg.obj);
                    }
                    break;
                case MSG_SEND_TO_SERVER:
                    sendMessageToServer((String) msg.obj);
                    break;
                case MSG_AVAILABLE_VEHICLES_REQUEST:
                    DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
                    sendMessageToServer(m.new DCPMAvailableVehiclesRequest(getAndroidId(), (String) msg.obj).ToJsonString());
                    break;
                case MSG_PRINT_INVOICE:
                case MSG_PRINT_ORDER_FORM:
                case MSG_PRINT_DAILY_STATISTICS:
                case MSG_TEST_PRINT:
                    print(msg.what, msg.getData());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Prints on the printer that the taximeter connection set up; without one nothing is printed.
     */
    private void print(int what, Bundle data) {
        PrintService ps = printService;
        if (ps == null) {
            log.warn("No printer, print request " + what + " dropped");
            return;
        }
        data.setClassLoader(Invoice.class.getClassLoader());
        new Thread(() -> {
            switch (what) {
                case MSG_PRINT_INVOICE:
                    ps.PrintInvoice(this, data.getParcelable("Invoice"));
                    break;
                case MSG_PRINT_ORDER_FORM:
                    ps.PrintOrderForm(this, data.getParcelable("Invoice"));
                    break;
                case MSG_PRINT_DAILY_STATISTICS:
                    ArrayList<Invoice> invoices = data.getParcelableArrayList("Invoices");
                    ps.PrintDailyStatistics(this, invoices, data.getInt("ConsecutiveNumber"));
                    break;
                default:
                    ps.TestPrint(this);
            }
        }, "NetCabPrint").start();
    }

    // ---------------------------------------------------------------------------------------
    // TaxiMeterInterface.TaxiMeterInterfaceCallback; the protocols call these from their threads.
    // ---------------------------------------------------------------------------------------

    @Override
    public void updateTaxiMeterStatus(SetMeterStatus.MeterStatus meterStatus) {
        log.info("Taximeter status: " + meterStatus);
        SoftwareTaximeter st = softwareTaximeter;
        if (st != null) {
            // The driver's meter buttons run the software taximeter.
            switch (meterStatus) {
                case HiredManual:
                    if (softwareTaximeterStopped) {
                        st.resumeTrip();
                    } else {
                        st.startTrip();
                    }
                    softwareTaximeterStopped = false;
                    break;
                case StoppedManual:
                    st.stopTrip();
                    softwareTaximeterStopped = true;
                    break;
                case ForHireManual:
                    st.stopTrip();
                    st.endTrip();
                    softwareTaximeterStopped = false;
                    break;
                default:
                    break;
            }
        }
        mainHandler.post(() -> sendToClients(Message.obtain(null, MSG_METER_STATUS, meterStatus)));
    }

    @Override
    public void bluetoothCommand(String command) {
        sendMessageToServer(command);
    }

    @Override
    public void sendTripRecordToServer(String s) {
        sendMessageToServer("$TR" + s);
    }

    @Override
    public void sendShiftRecordToServer(String s) {
        sendMessageToServer("$SR" + s);
    }

    @Override
    public void tripRecordReceived(TripRecord tripRecord) {
        // The HALE and iTaksi iPrint meters hand over the finished trip here instead of sending it.
        currentTaximeterTripRecord = tripRecord;
        TaxiMeterInterface.sendTripRecordToServer(tripRecord);
    }

    @Override
    public void shiftRecordReceived(ShiftRecord shiftRecord) {
        PrintService ps = printService;
        if (ps != null) {
            ps.PrintShiftReport(this, shiftRecord);
        }
    }

    @Override
    public void bluetoothConnectionState(String state) {
        log.info("Taximeter connection: " + state);
    }

    @Override
    public void writeLogInfo(String message) {
        log.info(message);
    }

    @Override
    public void updateTaxiFare() {
        mainHandler.post(() -> sendToClients(Message.obtain(null, MSG_METER_STATUS, TaxiMeterInterface.getMeterStatus())));
    }

    @Override
    public void wakeScreen(boolean wake) {
    }

    // ---------------------------------------------------------------------------------------
    // Model.ModelInterfaceService
    // ---------------------------------------------------------------------------------------

    @Override
    public void onDriverLogout() {
        Model.setDriverState(Model.DriverState.LoggedOut);
    }

    @Override
    public void onDriverLogin() {
        Model.setDriverState(Model.DriverState.Available);
    }

    @Override
    public void onDriverRecover() {
        // A recovered session keeps the state the driver was in; after a restart it starts free.
        if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
            Model.setDriverState(Model.DriverState.Available);
        }
    }

    @Override
    public void onDriverStateChanged() {
        log.info("Driver state: " + Model.getDriverState());
        sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
    }

    @Override
    public void onUnitId(String unitId) {
        log.info("Unit id: " + unitId);
    }

    // The rides, fiscal, SMS, zone and shared-ride screens answer these with their own issues.

    @Override
    public void onShiftReportConfirmed() {
    }

    @Override
    public void onSendRedrawDriverMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse r) {
    }

    @Override
    public void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse r) {
    }

    @Override
    public void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse r) {
    }

    @Override
    public void onRefreshFiscalRegister() {
    }

    @Override
    public void sendSMSMessage(String phone, String message, int idSms) {
    }

    @Override
    public void sendRequestSMSList() {
    }

    @Override
    public void onZoneInfoResponse(DriverCommunicationProtocolMessage.DCPMZoneInfoResponse r) {
    }

    @Override
    public void onLogoutResponse(DriverCommunicationProtocolMessage.DCPMLogoutResponse r) {
        if (r.RequestGranted) {
            sendLogout(pendingLogoutDistance);
        } else {
            log.info("Logout refused by the server");
        }
    }

    @Override
    public void onPauseResponse(DriverCommunicationProtocolMessage.DCPMPauseResponse r) {
    }

    @Override
    public void onStreetPickupResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupResponse r) {
    }

    @Override
    public void onStreetPickupMultipleCustomersResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse r) {
    }

    @Override
    public void onDestinationTariffResponse(DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse r) {
    }

    @Override
    public void onInterventionResponse(DriverCommunicationProtocolMessage.DCPMInterventionResponse response) {
    }

    @Override
    public void onMultipleCustomersEndRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse r) {
    }

    @Override
    public void onMultipleCustomersNoCustomerResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse r) {
    }

    @Override
    public void onMultipleCustomersStartRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse r) {
    }

    @Override
    public void onMultipleCustomersChangeDestinationResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationResponse r) {
    }

    @Override
    public void onTariffDataResponse(List<TariffData> tariffData) {
        if (tariffData == null) {
            return;
        }
        // The server's list replaces the stored one; the software taximeter reads it at each start.
        database.tariffDataDao().deleteAllTariffs().andThen(database.tariffDataDao().insertAll(tariffData))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> log.info("Stored " + tariffData.size() + " tariffs"),
                        e -> log.error("Storing the tariffs failed", e));
    }

    @Override
    public void sendSoftwareTaximeterTargetDataToServer(SoftwareTaximeterTargetData data) {
        sendMessageToServer(new DriverCommunicationProtocolMessage.DCPMSoftwareTaximeterData(getAndroidId(), data).jsonToSend());
    }
}
