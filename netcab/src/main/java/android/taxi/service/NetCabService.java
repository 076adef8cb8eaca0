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
import android.taxi.AndroidTaxiActivity;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.OfflineFiscalHandler;
import android.taxi.meterinterface.TripRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.Target;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.DriverAtLocationData;
import android.taxi.model.LastOrder;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
public class NetCabService extends Hilt_NetCabService implements Model.ModelInterfaceService, DreamCatcher.DreamCatcherCallback,
        TaxiMeterInterface.TaxiMeterInterfaceCallback, LocationMonitoring.LocationMonitoringListener, ISoftwareTaximeter {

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
    /** arg1 = pickup minutes */
    public static final int MSG_ACCEPT_TARGET = 7;
    public static final int MSG_REFUSE_TARGET = 8;
    public static final int MSG_DRIVER_AT_LOCATION = 9;
    public static final int MSG_NO_CUSTOMER = 10;
    public static final int MSG_CUSTOMER_HANDLED = 11;
    public static final int MSG_END_RIDE = 12;
    /** arg1 = reason */
    public static final int MSG_CANCEL_CUSTOMER = 13;
    public static final int MSG_STREET_PICKUP = 14;
    public static final int MSG_START_PAUSE = 15;
    public static final int MSG_END_PAUSE = 16;
    /** A shared ride's request, obj = the whole frame, arg1 = its job */
    public static final int MSG_SHARED_RIDE_REQUEST = 17;
    /** Address sign-up: the destination of the current job, Bundle "AddressSuggestion" */
    public static final int MSG_JOB_DESTINATION = 19;
    /** Address sign-up: obj = idTarget, Bundle "AddressSuggestion" */
    public static final int MSG_TARGET_DESTINATION = 50;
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
    public static final int MSG_TARGET_CANCELED = 104;
    /** Panic: arg1 = 1 raise, 0 clear */
    public static final int MSG_PANIC = 60;
    /** Push-to-talk: arg1 = 1 pressed, 0 released */
    public static final int MSG_PTT = 61;
    /** The voice app's sound: arg1 = 1 muted, 0 on */
    public static final int MSG_MUTE_IMR = 62;
    /** Text to the call centre (obj), what the SMS dialog sends */
    public static final int MSG_SMS_TO_CALL_CENTER = 30;
    /** Text to the client of the current job (obj), what the SMS dialog sends */
    public static final int MSG_SMS_TO_CLIENT = 41;
    /** arg1 = 1 panic on, 0 off */
    public static final int MSG_PANIC_STATE = 130;
    /** Voice server state: arg1 = status (0 offline, 1 idle, 2 other talking, 3 this unit talking), obj = name */
    public static final int MSG_IMR_STATUS = 131;
    /** SOS of a unit through the voice server: arg1 = level, obj = name */
    public static final int MSG_SOS_STATUS = 132;
    /** obj = SetMeterStatus.MeterStatus */
    public static final int MSG_METER_STATUS = 105;
    /** obj = DCPMStandLoggedUnitsResponse */
    public static final int MSG_STAND_LOGGED_UNITS = 140;
    /** Model.ZoneInfoList holds the zones */
    public static final int MSG_ZONE_INFO = 141;
    /** obj = DCPMDriverMapDataResponse */
    public static final int MSG_MAP_DATA = 142;
    /** obj = ArrayList of LastOrder */
    public static final int MSG_LAST_ORDERS = 143;
    /**
     * obj = the JSON of a "$Q{...}*" frame: the driver's zone, queue position and stand with the
     * zone and stand queues, {"Zone":"..","Position":"..","ZoneUnits":[{UnitId,NoCustomerStatus,ZoneOrder}],
     * "Stand":"..","StandRegistered":true,"StandUnits":[{UnitId,NoCustomerStatus,StandOrder}]}.
     */
    public static final int MSG_QUEUE = 144;
    /** obj = the fixed-price route answer: DCPMFixedPriceRouteListResponse, ...SelectedResponse or ...PaymentOptionsResponse */
    public static final int MSG_FIXED_PRICE_ROUTE = 180;
    /** obj = ExecuteMonriTransactionResponse, the card gateway's answer */
    public static final int MSG_MONRI_TRANSACTION = 181;
    /** obj = DCPMDriverClientSMSListResponse, the messages the server sent */
    public static final int MSG_MESSAGES = 145;
    /** obj = Location, the driver's new position */
    public static final int MSG_LOCATION = 146;
    /**
     * Activity to service, from ZoneArrayAdapter: obj = the stand id (long) whose logged units are asked for.
     */
    private static final int MSG_SHOW_STAND_LOGGED_UNITS = 42;
    /** TomTom tracking: positions per post, and the vehicle type every row names */
    private static final int TOMTOM_BATCH = 10;
    private static final String TOMTOM_VEHICLE_TYPE = "taxi";
    private final List<android.taxi.tomtom.TomTomDataModel> tomTomPositions = new ArrayList<>();

    /**
     * Login: "$Z<device id>||<password>||<distance>||<vehicle id>*", "-" for a value not given.
     * Session recovery: "$ZI<device id>*". Logout: "$X<device id>||<distance>*".
     */
    private static final String FRAME_LOGIN = "$Z%s||%s||%s||%s*";
    private static final String FRAME_RECOVER = "$ZI%s*";
    private static final String FRAME_LOGOUT = "$X%s||%s*";
    /**
     * Panic on / off, the codes the server answers with: "$SO1*" / "$SO2*".
     */
    private static final String FRAME_PANIC = "$SO%d*";
    /**
     * Text to the call centre: "$SM<device id>||<text>*"; to the client of a job:
     * "$SC<device id>||<job id>||<text>*".
     */
    private static final String FRAME_SMS_CALL_CENTER = "$SM%s||%s*";
    private static final String FRAME_SMS_CLIENT = "$SC%s||%s||%s*";
    /**
     * Position: "$P<device id>||<latitude>||<longitude>||<speed km/h>||<bearing, -1 none>||<altitude>*".
     */
    private static final String FRAME_POSITION = "$P%s||%.6f||%.6f||%.1f||%.0f||%.0f*";
    /**
     * Rides: accept "$YA<idTarget>||<minutes>*", refuse "$YR<idTarget>*" ("-" for an offer that
     * was refused before it was read), at the customer "$AL<idTarget>*", customer handled
     * "$CH<idTarget>*", no customer "$NC<idTarget>*", customer cancelled "$CC<idTarget>||<reason>*".
     * A pause starts with "$PS*" (or the PauseRequest where the server grants pauses) and ends with
     * "$PE*". The trip report "$TR...*" is queued by DreamCatcher until the
     * server answers with a "$TR...*" of its own. The activity sends the driver's pickup time
     * "$EP<idTarget>||<minutes>*", delay "$ED<idTarget>||<minutes>*" and a cab order
     * "$OC<idTarget>*" itself.
     */
    private static final String FRAME_ACCEPT = "$YA%s||%d*";
    private static final String FRAME_REFUSE = "$YR%s*";
    private static final String FRAME_AT_LOCATION = "$AL%s*";
    private static final String FRAME_CUSTOMER_HANDLED = "$CH%s*";
    private static final String FRAME_NO_CUSTOMER = "$NC%s*";
    private static final String FRAME_CANCEL_CUSTOMER = "$CC%s||%d*";
    private static final String FRAME_START_PAUSE = "$PS*";
    private static final String FRAME_END_PAUSE = "$PE*";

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
    /**
     * Set where the driver works the taximeter with the app's buttons.
     */
    public static boolean manualTaximeter = false;
    /**
     * The last position, as their readers take them: lon holds the latitude, lat the longitude.
     */
    public static double lat;
    public static double lon;
    private static final java.util.Map<Integer, DriverAtLocationData> driverAtLocationData = new java.util.HashMap<>();
    /**
     * Set while the driver is on a pause.
     */
    public static boolean onPause = false;
    /**
     * When the pause started (SystemClock.elapsedRealtime()): its screen counts down from there.
     */
    public static long pauseStarted;
    private static SharedPreferences auctionDistancePreferences;
    private static boolean taxiFareDialogOpened = false;
    /** Offline invoices are pushed to the fiscal-register server this often. */
    private static final int OFFLINE_INVOICE_PUSH_INTERVAL = 60000;
    private static Context fiscalContext;
    private OfflineFiscalHandler offlineFiscalHandler;

    @Inject
    AndroidTaxiDatabase database;

    /**
     * The push-to-talk client and the handler its callbacks run on.
     */
    public final Handler iVoIPHandler = new Handler(Looper.getMainLooper());
    public com.galdavex.ivoip.client.IVoIPClient iVoIPClient;
    /**
     * A phone call, from its ringing or dialling to its end, has the voice before SOS, SIP and
     * push-to-talk (CallStateReceiver hangs up a SIP call meanwhile).
     */
    private final android.taxi.util.PhoneCallListener phoneCallListener = new android.taxi.util.PhoneCallListener() {
        @Override
        public void onIncomingCallStarted(String number, java.util.Date start) {
            Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, true);
        }

        @Override
        public void onOutgoingCallStarted(String number, java.util.Date start) {
            Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, true);
        }

        @Override
        public void onIncomingCallEnded(String number, java.util.Date start, java.util.Date end) {
            Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, false);
        }

        @Override
        public void onOutgoingCallEnded(String number, java.util.Date start, java.util.Date end) {
            Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, false);
        }

        @Override
        public void onMissedCall(String number, java.util.Date timeMissed) {
            Model.hasVoicePriority(Model.VOICE_PRIORITY_GSM, false);
        }
    };
    private android.taxi.util.FusedLocationTracker locationTracker;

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
    /**
     * The job of a shared ride whose request waits for the server's answer.
     */
    private String pendingSharedRideTarget;
    /**
     * The driver state an offer interrupted, to go back to when it is refused.
     */
    private Model.DriverState stateBeforeOffer = Model.DriverState.Available;
    private Model.DriverState lastState = Model.DriverState.Unavailable;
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

    public static void changeRefuseAllNewRidesStatus() {
        refuseAllNewRides = !refuseAllNewRides;
    }

    public static DriverAtLocationData getDriverAtLocationData(int idTarget) {
        return driverAtLocationData.get(idTarget);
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

    public static void setTaxiFareDialogOpened(boolean opened) {
        taxiFareDialogOpened = opened;
    }

    /**
     * Asks the fiscal-register server, on a thread of its own, for its last invoice and order
     * form and the register's ids; offline invoices are numbered on from them.
     */
    public static void requestServerLastInvoices(String androidId) {
        new Thread(() -> {
            FiscalRegisterService.FRLastInvoiceAndOrderFormResponse r = new FiscalRegisterService().sendFRLastInvoiceAndOrderFormRequest(androidId);
            if (r == null) {
                return;
            }
            OfflineFiscalHandler handler = new OfflineFiscalHandler(fiscalContext);
            for (Invoice inv : r.InvoiceList) {
                handler.saveLastServerInvoiceToStorage(inv);
            }
            FiscalRegister fr = Model.getFiscalRegister();
            handler.saveRegisterDataToStorage(r.IDLegalEntity, r.IDBusinessPremise, r.IDRegister, fr == null ? null : fr.OperatorVATNumber);
        }, "FiscalLastInvoices").start();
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
        DreamCatcher.initializeAndRun(this);
        manualTaximeter = NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL || NetCabSettings.getEnableTaximeterManualSwitch();
        fiscalContext = getApplicationContext();
        writerThread = new HandlerThread("NetCabWriter");
        writerThread.start();
        writer = new Handler(writerThread.getLooper());
        running = true;
        connectionThread = new Thread(this::keepConnection, "NetCabConnection");
        connectionThread.start();
        if (NetCabSettings.getEnableImr()) {
            iVoIPClient = new com.galdavex.ivoip.client.IVoIPClient(this, new android.taxi.TaxiIVoIPClientInterface(this));
            iVoIPClient.setConnectionData(NetCabSettings.getImrHost(), NetCabSettings.getImrPort(), getAndroidId(), NetCabSettings.getImrPass());
            iVoIPClient.setConnected(true);
        }
        if (NetCabSettings.getEnableSoftwareTaximeter()) {
            softwareTaximeter = new SoftwareTaximeter(log, this, database.softwareTaximeterTargetDataDao(), database.tariffDataDao(), this);
        }
        android.taxi.permission.PermissionManager.setContext(this);
        locationTracker = new android.taxi.util.FusedLocationTracker(this, softwareTaximeter, this);
        // the call state needs the phone-state permission from Android 12 on
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ((android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneCallListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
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
        locationTracker.stopUsingGPS();
        ((android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneCallListener, android.telephony.PhoneStateListener.LISTEN_NONE);
        if (iVoIPClient != null) {
            iVoIPClient.unBind();
        }
        TaxiMeterInterface.shutdown();
        printService = null;
        softwareTaximeter = null;
        currentLocation = null;
        running = false;
        if (offlineFiscalHandler != null) {
            offlineFiscalHandler.stop();
        }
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
        int jobs = Model.getMyJobs().size();
        Model.messageReceived(frames);
        if (frames.contains("$TR")) {
            DreamCatcher.pop(frames, true);
        }
        if (frames.contains("$V") && jobs > Model.getMyJobs().size() && Model.getMyJobs().isEmpty()) {
            // The dispatcher cancelled the job: the driver is free again.
            Model.setDriverState(Model.DriverState.Available);
            sendToClients(Message.obtain(null, MSG_TARGET_CANCELED));
        }
        if (frames.contains("JobList") || frames.contains(DriverCommunicationProtocolMessage.DCPM_LOGIN_RESPONSE_VEHICLE_DATA)) {
            // the screens show the new jobs and the vehicle
            sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
        }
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
                if (m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRouteListResponse
                        || m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRouteSelectedResponse
                        || m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRoutePaymentOptionsResponse) {
                    sendToClients(Message.obtain(null, MSG_FIXED_PRICE_ROUTE, m));
                }
                if (m instanceof DriverCommunicationProtocolMessage.ExecuteMonriTransactionResponse) {
                    sendToClients(Message.obtain(null, MSG_MONRI_TRANSACTION, m));
                }
                if (m instanceof DriverCommunicationProtocolMessage.DCPMState) {
                    // the driver's state on the server: requested_status 1 to 4 is a pause, for its reason
                    Model.LastDriverRequestedState = ((DriverCommunicationProtocolMessage.DCPMState) m).requestedStatus;
                    Model.setDriverRequestedState(Model.driverRequestedStateFromInt(Model.LastDriverRequestedState));
                    boolean pause = Model.getDriverRequestedState() == Model.DriverRequestedState.OnPause;
                    if (pause != onPause) {
                        onPause = pause;
                        pauseStarted = android.os.SystemClock.elapsedRealtime();
                        sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
                    }
                }
                if (m instanceof DriverCommunicationProtocolMessage.DCPMFiscalUnlockPasswordResponse) {
                    Model.setFiscalUnlockPassword(((DriverCommunicationProtocolMessage.DCPMFiscalUnlockPasswordResponse) m).fiscalUnlockPassword);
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

    @Override
    public void sendMessageToServer(String serverMsg, boolean ackMessage) {
        sendMessageToServer(serverMsg);
    }

    /**
     * Sends the trip report and keeps it for resending until the server confirms it.
     */
    @Override
    public void sendTripRecordToServer(String record) {
        DreamCatcher.push("$TR" + record);
        sendMessageToServer("$TR" + record);
    }

    private static String currentIdTarget() {
        Target t = Model.getMyJobsAtPosition(0);
        return t == null ? "-" : t.getIdTarget();
    }

    /**
     * The job offered last: Model puts it at the end of the jobs.
     */
    private static Target offer() {
        return Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
    }

    /**
     * Ends the current job: the trip report goes to the server (the software taximeter sends its
     * own) and the driver is free again.
     */
    private void endRide() {
        TripRecord record = currentTaximeterTripRecord != null ? currentTaximeterTripRecord : new TripRecord();
        Target t = Model.getMyJobsAtPosition(0);
        if (t != null) {
            record.setIdTarget(t.getIdTarget());
        }
        if (softwareTaximeter == null) {
            TaxiMeterInterface.sendTripRecordToServer(record);
        }
        currentTaximeterTripRecord = null;
        AndroidTaxiActivity.setStreetPickup(false);
        finishJob();
    }

    private void finishJob() {
        if (!Model.getMyJobs().isEmpty()) {
            Model.getMyJobs().remove(0);
        }
        Model.setDriverState(Model.DriverState.Available);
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
                case MSG_SHOW_STAND_LOGGED_UNITS:
                    DriverCommunicationProtocolMessage units = new DriverCommunicationProtocolMessage();
                    sendMessageToServer(units.new DCPMStandLoggedUnitsRequest(getAndroidId(), (Long) msg.obj).jsonToSend());
                    break;
                case MSG_SEND_TO_SERVER:
                    sendMessageToServer((String) msg.obj);
                    break;
                case MSG_PANIC:
                    sendMessageToServer(String.format(java.util.Locale.US, FRAME_PANIC, msg.arg1 == 1 ? 1 : 2));
                    // The voice server carries the alarm to the other units as an SOS call.
                    if (iVoIPClient != null) {
                        if (msg.arg1 == 1) {
                            iVoIPClient.triggerSOSBroadcast();
                        } else {
                            iVoIPClient.endSOSBroadcast();
                        }
                    }
                    break;
                case MSG_PTT:
                    if (iVoIPClient != null) {
                        iVoIPClient.pressPTT(msg.arg1 == 1);
                    }
                    break;
                case MSG_MUTE_IMR:
                    if (iVoIPClient != null) {
                        iVoIPClient.setOutputMuted(msg.arg1 == 1);
                    }
                    break;
                case MSG_SMS_TO_CALL_CENTER:
                    sendMessageToServer(String.format(FRAME_SMS_CALL_CENTER, getAndroidId(), msg.obj));
                    break;
                case MSG_SMS_TO_CLIENT:
                    sendMessageToServer(String.format(FRAME_SMS_CLIENT, getAndroidId(), currentIdTarget(), msg.obj));
                    break;
                case MSG_AVAILABLE_VEHICLES_REQUEST:
                    DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
                    sendMessageToServer(m.new DCPMAvailableVehiclesRequest(getAndroidId(), (String) msg.obj).ToJsonString());
                    break;
                case MSG_ACCEPT_TARGET:
                    Target accepted = offer();
                    if (accepted == null) {
                        break;
                    }
                    accepted.setDriverAnnouncedPickupMin(msg.arg1);
                    sendMessageToServer(String.format(java.util.Locale.US, FRAME_ACCEPT, accepted.getIdTarget(), msg.arg1));
                    // a job accepted during another one waits its turn
                    Model.setDriverState(Model.getMyJobsCount() == 1 ? Model.DriverState.DrivingToTarget : stateBeforeOffer);
                    break;
                case MSG_REFUSE_TARGET:
                    // arg1 = 1: an offer refused unread, which Model did not keep
                    Target refused = msg.arg1 == 1 ? null : offer();
                    sendMessageToServer(String.format(FRAME_REFUSE, refused == null ? "-" : refused.getIdTarget()));
                    if (refused != null && Model.getDriverState() == Model.DriverState.TargetPending) {
                        Model.getMyJobs().remove(refused);
                        Model.setDriverState(stateBeforeOffer);
                    }
                    break;
                case MSG_DRIVER_AT_LOCATION:
                    sendMessageToServer(String.format(FRAME_AT_LOCATION, currentIdTarget()));
                    Target arrived = Model.getMyJobsAtPosition(0);
                    if (arrived != null) {
                        // the waiting time counts from here
                        arrived.setDriverAtLocation(true);
                        arrived.setDriverAtLocationTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new java.util.Date()));
                    }
                    Model.setDriverState(Model.DriverState.Waiting);
                    break;
                case MSG_CUSTOMER_HANDLED:
                    sendMessageToServer(String.format(FRAME_CUSTOMER_HANDLED, currentIdTarget()));
                    finishJob();
                    break;
                case MSG_NO_CUSTOMER:
                    sendMessageToServer(String.format(FRAME_NO_CUSTOMER, currentIdTarget()));
                    finishJob();
                    break;
                case MSG_CANCEL_CUSTOMER:
                    sendMessageToServer(String.format(java.util.Locale.US, FRAME_CANCEL_CUSTOMER, currentIdTarget(), msg.arg1));
                    finishJob();
                    break;
                case MSG_END_RIDE:
                    if (TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.ForHireManual) {
                        endRide();
                    } else {
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                    }
                    break;
                case MSG_STREET_PICKUP:
                    if (NetCabSettings.getEnableRequestStreetPickup()) {
                        // The ride starts once the server grants it.
                        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMStreetPickupRequest(getAndroidId()).ToJsonString());
                    } else {
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                    }
                    break;
                case MSG_START_PAUSE:
                    if (NetCabSettings.getEnableRequestPause()) {
                        // The pause starts once the server grants it.
                        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMPauseRequest(getAndroidId()).ToJsonString());
                    } else {
                        sendMessageToServer(FRAME_START_PAUSE);
                        onPause = true;
                        pauseStarted = android.os.SystemClock.elapsedRealtime();
                        sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
                    }
                    break;
                case MSG_SHARED_RIDE_REQUEST:
                    pendingSharedRideTarget = String.valueOf(msg.arg1);
                    sendMessageToServer((String) msg.obj);
                    break;
                case MSG_END_PAUSE:
                    sendMessageToServer(FRAME_END_PAUSE);
                    onPause = false;
                    Model.LastDriverRequestedState = 0;
                    sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
                    break;
                case MSG_JOB_DESTINATION:
                    AddressSuggestion a = msg.getData().getParcelable("AddressSuggestion");
                    sendMessageToServer("$J" + new DriverCommunicationProtocolMessage().new DCPMJobDestination(getAndroidId(), a.title, a.latitude, a.longitude).toJSONString() + "*");
                    break;
                case MSG_TARGET_DESTINATION:
                    AddressSuggestion dest = msg.getData().getParcelable("AddressSuggestion");
                    DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationRequest d =
                            new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersChangeDestinationRequest(getAndroidId());
                    d.IdTarget = Integer.parseInt((String) msg.obj);
                    d.DestinationAddress = dest.title;
                    d.DestinationLat = dest.latitude;
                    d.DestinationLon = dest.longitude;
                    sendMessageToServer(d.ToJsonString());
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
        // The taximeter starts the ride with the customer and ends it, on the main thread.
        Runnable rideState = () -> {
            if (meterStatus == SetMeterStatus.MeterStatus.Hired || meterStatus == SetMeterStatus.MeterStatus.HiredManual) {
                Model.setDriverState(Model.DriverState.Driving);
            } else if (meterStatus == SetMeterStatus.MeterStatus.ForHireManual && Model.getDriverState() == Model.DriverState.Driving) {
                endRide();
            } else if (meterStatus == SetMeterStatus.MeterStatus.ForHire && Model.getDriverState() == Model.DriverState.Driving) {
                // a taximeter reports its trip itself
                AndroidTaxiActivity.setStreetPickup(false);
                finishJob();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            rideState.run();
        else
            mainHandler.post(rideState);
        mainHandler.post(() -> sendToClients(Message.obtain(null, MSG_METER_STATUS, meterStatus)));
    }

    @Override
    public void bluetoothCommand(String command) {
        sendMessageToServer(command);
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

    /**
     * A position from the location tracker, which passes the longitude first (the convention of
     * lat and lon); while a driver is logged in it goes to the server.
     */
    @Override
    public void sendLocation(double latitude, double longitude, double speedKmh, int realFix, float bearing, double altitude) {
        lat = latitude;
        lon = longitude;
        Location location = new Location("fused");
        location.setLatitude(longitude);
        location.setLongitude(latitude);
        location.setSpeed((float) (speedKmh / 3.6));
        location.setAltitude(altitude);
        if (bearing >= 0) {
            location.setBearing(bearing);
        }
        currentLocation = location;
        sendToClients(Message.obtain(null, MSG_LOCATION, location));
        notifyWhenCloseToTarget(location);
        if (Model.getDriverState() != Model.DriverState.LoggedOut && Model.getDriverState() != Model.DriverState.Unavailable) {
            sendMessageToServer(String.format(java.util.Locale.US, FRAME_POSITION, getAndroidId(), longitude, latitude, speedKmh, bearing, altitude));
        }
        if (NetCabSettings.getSendingTomTomTrackingDataEnabled()) {
            trackForTomTom(location);
        }
    }

    /**
     * TomTom tracking: each position with the current job's id (0 without one), posted in batches
     * of TOMTOM_BATCH positions.
     */
    private void trackForTomTom(Location location) {
        Target job = Model.getMyJobsAtPosition(0);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        tomTomPositions.add(new android.taxi.tomtom.TomTomDataModel(job == null ? 0 : job.getIdTargetInt(),
                time.format(new java.util.Date()), location.getLatitude(), location.getLongitude(), TOMTOM_VEHICLE_TYPE));
        if (tomTomPositions.size() >= TOMTOM_BATCH) {
            List<android.taxi.tomtom.TomTomDataModel> batch = new ArrayList<>(tomTomPositions);
            tomTomPositions.clear();
            new android.taxi.tomtom.TomTomLocationTracker(this, batch,
                    received -> log.info("TomTom tracking data of {} positions taken: {}", batch.size(), received)).sendTrackingData();
        }
    }

    /**
     * Where the setting asks, the driver driving to a customer is told once, when within the
     * setting's distance of him: the driving-to-customer screen shows its at-location warning.
     */
    private void notifyWhenCloseToTarget(Location driver) {
        Target t = Model.getMyJobsAtPosition(0);
        if (!NetCabSettings.notifyDriverWhenCloseToTarget() || t == null || Model.getDriverState() != Model.DriverState.DrivingToTarget
                || driverAtLocationData.containsKey(t.getIdTargetInt())) {
            return;
        }
        Location target = new Location("target");
        target.setLatitude(t.getLatitude());
        target.setLongitude(t.getLongitude());
        float distance = driver.distanceTo(target);
        if (distance <= NetCabSettings.getDistanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState()) {
            DriverAtLocationData data = new DriverAtLocationData(t.getIdTargetInt(), t.getAddress(), target, driver, distance);
            data.setDriverWasNotifiedAboutBeingCloseToTarget(true);
            driverAtLocationData.put(t.getIdTargetInt(), data);
            sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
        }
    }

    @Override
    public void gpsInactive() {
        log.warn("No position available");
    }

    /**
     * The voice server's state from TaxiIVoIPClientInterface, for the push-to-talk button.
     */
    public void updateImrStatus(int status, String name) {
        sendToClients(Message.obtain(null, MSG_IMR_STATUS, status, 0, name));
    }

    /**
     * An SOS raised by a unit through the voice server.
     */
    public void updateSosStatus(int level, String name) {
        usernameSos = name;
        sendToClients(Message.obtain(null, MSG_SOS_STATUS, level, 0, name));
    }

    @Override
    public void onDriverLogout() {
        onPause = false;
        Model.setDriverState(Model.DriverState.LoggedOut);
    }

    @Override
    public void onDriverLogin() {
        Model.setDriverState(Model.DriverState.Available);
        if (NetCabSettings.getEnableIPayRs()) {
            // the unit's iPay payment gateway code, which the IPayGateway frame also brings
            android.taxi.service.webservice.request.GetIPayPaymentGatewayCode request = new android.taxi.service.webservice.request.GetIPayPaymentGatewayCode();
            request.UnitId = Model.getUnitId();
            new android.taxi.service.webservice.SendMessageTask((sent, response) -> {
                if (response != null) {
                    Model.setIPayGatewayCode(request.IPayPaymentGatewayCode);
                }
            }, this).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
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
        if (Model.getDriverState() == Model.DriverState.TargetPending && lastState != Model.DriverState.TargetPending) {
            boolean free = lastState == Model.DriverState.LoggedOut || lastState == Model.DriverState.Unavailable;
            stateBeforeOffer = free ? Model.DriverState.Available : lastState;
        }
        lastState = Model.getDriverState();
        sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
    }

    @Override
    public void onUnitId(String unitId) {
        log.info("Unit id: " + unitId);
        new android.taxi.util.CrashReporting(getApplicationContext()).addIdentifierExtraData(getAndroidId(), unitId);
        if (NetCabSettings.showDriverAndVehicleCodesInAvailableFragment()) {
            // the available screen shows the codes of the vehicle the unit is logged in with
            sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMLoggedInVehicleDataRequest(getAndroidId()).ToJsonString());
        }
    }

    @Override
    public void onShiftReportConfirmed() {
        DreamCatcher.pop("$SR*", true);
    }

    @Override
    public void sendShiftRecordToServer(String record) {
        DreamCatcher.push("$SR" + record);
        sendMessageToServer("$SR" + record);
    }

    @Override
    public void onSendRedrawDriverMapData(DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse r) {
        sendToClients(Message.obtain(null, MSG_MAP_DATA, r));
    }

    @Override
    public void onDriverClientSMSListResponse(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse r) {
        sendToClients(Message.obtain(null, MSG_MESSAGES, r));
    }

    @Override
    public void onStandLoggedUnitsResponse(DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse r) {
        sendToClients(Message.obtain(null, MSG_STAND_LOGGED_UNITS, r));
    }

    @Override
    public void onRefreshFiscalRegister() {
        // Model calls this on a thread of its own after a login.
        if (!NetCabSettings.getEnableFiscalRegister()) {
            return;
        }
        FiscalRegisterService frs = new FiscalRegisterService();
        FiscalRegister fr = frs.sendFRRegisterRequest(getAndroidId(), Model.getUnitIdFiscalLogin());
        if (fr != null) {
            Model.setFiscalRegister(fr);
            Model.setProductList(frs.sendFRProductListRequest(getAndroidId()));
        }
        requestServerLastInvoices(getAndroidId());
        if (NetCabSettings.getEnableFiscalOfflineMode() && offlineFiscalHandler == null) {
            offlineFiscalHandler = new OfflineFiscalHandler(getAndroidId(), OFFLINE_INVOICE_PUSH_INTERVAL, getApplicationContext());
        }
    }

    /**
     * The server asks this phone to text a customer; it hears back which message went out.
     */
    @Override
    public void sendSMSMessage(String phone, String message, int idSms) {
        try {
            android.telephony.SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
        } catch (RuntimeException e) {
            log.warn("SMS to " + phone + " not sent: " + e.getMessage());
            return;
        }
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        sendMessageToServer(m.new DCPMSMSOnDemandSent(idSms).ToJSONObject());
    }

    /**
     * Called from Model's own thread after a login: the predefined messages for the SMS dialog.
     */
    @Override
    public void sendRequestSMSList() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        sendMessageToServer(m.new DCPMRequestSMSList(getAndroidId()).jsonToSend());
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
        if (r.RequestGranted) {
            onPause = true;
            pauseStarted = android.os.SystemClock.elapsedRealtime();
            sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
        }
    }

    @Override
    public void onStreetPickupResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupResponse r) {
        if (r.RequestGranted) {
            AndroidTaxiActivity.setStreetPickup(true);
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
        }
    }

    @Override
    public void onStreetPickupMultipleCustomersResponse(DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersResponse r) {
        if (r.RequestGranted) {
            Model.setDriverState(Model.DriverState.Driving);
        }
    }

    @Override
    public void onDestinationTariffResponse(DriverCommunicationProtocolMessage.DCPMDestinationTariffResponse r) {
    }

    @Override
    public void onInterventionResponse(DriverCommunicationProtocolMessage.DCPMInterventionResponse response) {
    }

    @Override
    public void onMultipleCustomersEndRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideResponse r) {
        if (r.RequestGranted) {
            removeSharedRideTarget();
        }
    }

    @Override
    public void onMultipleCustomersNoCustomerResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerResponse r) {
        if (r.RequestGranted) {
            removeSharedRideTarget();
        }
    }

    @Override
    public void onMultipleCustomersStartRideResponse(DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideResponse r) {
        if (r.RequestGranted) {
            Model.setDriverState(Model.DriverState.Driving);
        }
    }

    /**
     * A shared ride's job is done; with the last one the driver is free again.
     */
    private void removeSharedRideTarget() {
        Target t = Model.myJobWithIdExists(pendingSharedRideTarget);
        if (t != null) {
            Model.getMyJobs().remove(t);
        }
        pendingSharedRideTarget = null;
        if (Model.getMyJobs().isEmpty()) {
            Model.setDriverState(Model.DriverState.Available);
        } else {
            sendToClients(Message.obtain(null, MSG_DRIVER_STATE_CHANGED));
        }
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
