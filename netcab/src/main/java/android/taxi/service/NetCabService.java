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
import android.taxi.db.entity.TariffData;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.model.LastOrder;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.protocol.DriverCommunicationProtocol;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import at.hale.toolkit.Printer;
import dagger.hilt.android.AndroidEntryPoint;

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
public class NetCabService extends Hilt_NetCabService implements Model.ModelInterfaceService {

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
    /**
     * Service to activity.
     */
    public static final int MSG_DRIVER_STATE_CHANGED = 101;
    /** arg1 = 1 connected, 0 not */
    public static final int MSG_CONNECTION_STATE = 102;
    /** obj = AvailableVehiclesResponse */
    public static final int MSG_AVAILABLE_VEHICLES_RESPONSE = 103;
    /** obj = DCPMStandLoggedUnitsResponse */
    public static final int MSG_STAND_LOGGED_UNITS = 104;
    /** Model.ZoneInfoList holds the zones */
    public static final int MSG_ZONE_INFO = 105;
    /** obj = DCPMDriverMapDataResponse */
    public static final int MSG_MAP_DATA = 106;
    /** obj = ArrayList of LastOrder */
    public static final int MSG_LAST_ORDERS = 107;
    /**
     * obj = the JSON of a "$Q{...}*" frame: the driver's zone, queue position and stand with the
     * zone and stand queues, {"Zone":"..","Position":"..","ZoneUnits":[{UnitId,NoCustomerStatus,ZoneOrder}],
     * "Stand":"..","StandRegistered":true,"StandUnits":[{UnitId,NoCustomerStatus,StandOrder}]}.
     */
    public static final int MSG_QUEUE = 108;
    /**
     * Activity to service, from ZoneArrayAdapter: obj = the stand id (long) whose logged units are asked for.
     */
    private static final int MSG_SHOW_STAND_LOGGED_UNITS = 42;

    /**
     * Login: "$Z<device id>||<password>||<distance>||<vehicle id>*", "-" for a value not given.
     * Session recovery: "$ZI<device id>*". Logout: "$X<device id>||<distance>*".
     */
    private static final String FRAME_LOGIN = "$Z%s||%s||%s||%s*";
    private static final String FRAME_RECOVER = "$ZI%s*";
    private static final String FRAME_LOGOUT = "$X%s||%s*";

    public static Logger log = LoggerFactory.getLogger(NetCabService.class);
    public static boolean mPosAppIsOpened = false;
    /**
     * The last known latitude and longitude.
     */
    public static double lat;
    public static double lon;
    public static String usernameSos = "";
    public static TripRecord currentTaximeterTripRecord;
    public static PrintService printService;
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
        log.info("NetCabService created, dispatch server " + NetCabSettings.getHost() + ":" + NetCabSettings.getPort());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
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
        // Model leaves the vehicle list and the driver list to the service.
        for (String frame : frames.split("\\*")) {
            if (frame.startsWith("$Q{")) {
                sendToClients(Message.obtain(null, MSG_QUEUE, frame.substring(2)));
            }
            if (frame.startsWith("$BO")) {
                sendToClients(Message.obtain(null, MSG_LAST_ORDERS, parseLastOrders(frame.substring(3))));
            }
            if (frame.startsWith("$BL")) {
                // "$BL<unit>&&<name>&&<last name>&&<master 1/0>&&<status>&&<last login>||...*"
                try {
                    Model.updateDriverList(frame.substring(3));
                } catch (RuntimeException e) {
                    log.warn("Bad driver list: " + frame);
                }
            }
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
     * "$BO<order>||<order>...*", an order being time&&id&&address&&dispatcher&&status&&remark&&
     * arriving in&&operator&&last updater&&order note&&trip remark&&destination&&purchase order&&
     * customer number&&dispatch type&&types&&discounted price, "-" for a value not given and
     * the time as yyyy-MM-dd HH:mm:ss. An order that doesn't parse is left out.
     */
    private ArrayList<LastOrder> parseLastOrders(String payload) {
        ArrayList<LastOrder> orders = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        for (String entry : payload.split("\\|\\|")) {
            String[] f = entry.split("&&");
            try {
                orders.add(new LastOrder(f[0], f[1], f[2], f[3], format.parse(f[0]), Integer.parseInt(f[4]), f[5], f[6], f[7], f[8],
                        f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16], this));
            } catch (ParseException | RuntimeException e) {
                if (!entry.isEmpty()) {
                    log.warn("Bad last order: " + entry);
                }
            }
        }
        return orders;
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
                case MSG_SHOW_STAND_LOGGED_UNITS:
                    DriverCommunicationProtocolMessage units = new DriverCommunicationProtocolMessage();
                    sendMessageToServer(units.new DCPMStandLoggedUnitsRequest(getAndroidId(), (Long) msg.obj).jsonToSend());
                    break;
                case MSG_SEND_TO_SERVER:
                    sendMessageToServer((String) msg.obj);
                    break;
                case MSG_AVAILABLE_VEHICLES_REQUEST:
                    DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
                    sendMessageToServer(m.new DCPMAvailableVehiclesRequest(getAndroidId(), (String) msg.obj).ToJsonString());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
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
        sendToClients(Message.obtain(null, MSG_MAP_DATA, r));
    }

    @Override
    public void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse r) {
    }

    @Override
    public void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse r) {
        sendToClients(Message.obtain(null, MSG_STAND_LOGGED_UNITS, r));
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
        sendToClients(Message.obtain(null, MSG_ZONE_INFO));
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
    }
}
