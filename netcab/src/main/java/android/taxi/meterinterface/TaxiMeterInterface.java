/*
 * Links the taximeter hardware to the service that runs it, and keeps the meter state the rest of
 * the app reads. initializeAndRun stores the service and the callback the other methods use. It
 * then picks a transport from the configured connection mode. USB mode derives the meter status
 * from the phone's charger plug state. Bluetooth mode opens a BluetoothConnection to the first
 * valid paired device and reconnects on a delayed handler. BLE mode hands over to
 * BLEConnectionHandler, and manual or none mode do nothing. All state is static and shared
 * process-wide: meter status, tariff, the fare in three numeric forms, the current trip's top
 * speed and the Bluetooth flags. Protocol code reports through the public static methods, which
 * forward to the callback, and shutdown stops connections and unregisters the receivers.
 */
package android.taxi.meterinterface;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Set;

/**
 * Has no instance members, so every field below lives as long as the process and keeps its value
 * across a shutdown and a later initializeAndRun.
 */
public class TaxiMeterInterface {
    private static final String TAG = "TaxiMeterInterface";

    /**
     * Delay of ten seconds before a scheduled Bluetooth reconnect runs; used both after a device
     * ACL disconnect and after bluetoothConnectionHasShutDown.
     */
    private static final int RECONNECTION_TIME_BLUETOOTH = 10 * 1000;

    // Choose which taximeter interface to use
    public static final int CONNECTION_USB = 0;
    /**
     * These values are compared with NetCabSettings.getConnectionMode() in initializeAndRun; any
     * value not listed falls to the default branch, which runs the USB interface.
     */
    public static final int CONNECTION_BLUETOOTH = 1;
    public static final int CONNECTION_MANUAL = 2;
    public static final int CONNECTION_BLE = 3;
    /**
     * Because the switch's default branch starts USB, turning the meter link off needs a value of
     * its own with an empty case.
     */
    private static final int CONNECTION_NONE = 99;  // Important! Will not use USB as default for proper handling of "connection off" mode.

    /**
     * Set whenever bluetoothReconnectionRunnable is posted and cleared when it runs or on
     * shutdown; connectivityCheck reads it so it does not post a second attempt while one is
     * waiting.
     */
    private static boolean bluetoothReconnecting = false; // Is the app trying to reconnect BT?

    // A reference to our calling service.
    private static Service service;
    /**
     * Captured from the receivers' onReceive, so it stays null until one of them fires; until then
     * getBluetoothAdapter skips the bluetooth_switch preference check.
     */
    private static Context mContext;

    // Callback to the calling service for delegation.
    public static TaxiMeterInterfaceCallback callback;

    // Variables for current trip
    private static TripRecord currentTrip;
    /**
     * Guards currentTrip, which is replaced on meter status changes, updated from location fixes
     * and read when a trip record is sent.
     */
    private static final Object tripLock = new Object();

    // Set when the MPT58 printer has disconnected, so that a new Bluetooth connection gets created.
    public static boolean reconnectMPT58 = false;
    public static boolean reconnectBlueToothPrinter = false;

    /**
     * Updated through bluetoothConnectionStatus; while false, trip and shift records are suffixed
     * with "-*" instead of the device name.
     */
    private static boolean bluetoothConnected = false;
    /**
     * Last paired device chosen by getBluetoothDevice or set through setBluetoothDeviceName;
     * appended to records sent to the server.
     */
    private static String bluetoothDeviceName = "-";

    public static boolean taximeterStatusAutomatized = false;

    // USB connection state receiver for USB interface
    private static BroadcastReceiver usbConnectionStateReceiver;


    // Keeping track of Bluetooth state changes to know when to re-enable Bluetooth or find new device.
    private static Handler bluetoothReconnectionHandler = new Handler();
    /**
     * Clears the pending flag before connecting so that a failed attempt can be scheduled again,
     * then runs the full device search and connect.
     */
    private static Runnable bluetoothReconnectionRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothReconnecting = false;
            taxiMeterInterfaceBluetooth();
        }
    };

    // Public inner interface for the calling service to implement.
    public interface TaxiMeterInterfaceCallback {
        // Tell service that the TaxiMeter status has changed.
        void updateTaxiMeterStatus(SetMeterStatus.MeterStatus meterStatus);
        // Pass on a command message.
        void bluetoothCommand(String command);
        // Send a TripRecord / ShiftRecord to the server.
        void sendTripRecordToServer(String s);
        void sendShiftRecordToServer(String s);
        // Handle the data in TripRecord / ShiftRecord.
        void tripRecordReceived(TripRecord tripRecord);
        void shiftRecordReceived(ShiftRecord shiftRecord);
        // Report the bluetooth connection state.
        void bluetoothConnectionState(String state);
        // Saves/displays an info text to the log file.
        void writeLogInfo(final String message);
        // Update the fare.
        void updateTaxiFare();
        // Used to wake screen
        void wakeScreen(boolean wake);
    }

    // We need to keep this reference to the Bluetooth connection to let us stop it.
    private static BluetoothConnection btConnection = null;
    // The Bluetooth LE taximeter's connection (CONNECTION_BLE).
    private static BLEConnectionHandler bleConnectionHandler = null;

    // Helper to keep track of whether the Handler is disconnecting the taximeter.
    private static Handler disconnectTaxiMeterHandler = new Handler();
    /**
     * True while disconnectTaxiMeterRunnable is posted; repeated unplugged battery broadcasts
     * check it so they do not push the deadline further out.
     */
    private static boolean disconnectTaxiMeterPending = false;
    /**
     * Runs after the charger has stayed unplugged for NetCabSettings.getUnpluggedMaxTime(); a
     * manual Hired or Stopped status is left as it is, so a manually run trip is not cut off by
     * the cable.
     */
    private static final Runnable disconnectTaxiMeterRunnable = new Runnable() {
        public void run() {
            disconnectTaxiMeterPending = false;
            if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                // Nothing.
            } else {
                // Disconnect Taximeter as intended.
                meterStatus = SetMeterStatus.MeterStatus.Disconnected;
                callback.updateTaxiMeterStatus(meterStatus);
            }
        }
    };

    /**
     * Starts as Disabled; it is changed by the USB plug logic, by the delayed disconnect, and by
     * taxiMeterStatusChanged.
     */
    private static SetMeterStatus.MeterStatus meterStatus = SetMeterStatus.MeterStatus.Disabled;
    /**
     * Stored by taximeterTariffChanged and only read back through getCurrentTariff.
     */
    private static int currentTariff = 0;
    /**
     * The fare is held as int, float and double; setCurrentTaxiFare fills all three from one
     * string so they stay in step.
     */
    private static int currentTaxiFareInt = 0;
    private static float currentTaxiFareFloat = 0.0f;
    private static double currentTaxiFareDouble = 0.0;

    // Save a handle to our calling service and run the preferred interface.
    public static void initializeAndRun(Service service_) {
        Log.d(TAG, "initializeAndRun()");
        service = service_;

        // A service that does not implement the callback fails here with its own name in the
        // message, before any transport is started.
        try {
            callback = (TaxiMeterInterfaceCallback) service;
        } catch (final ClassCastException e) {
            throw new ClassCastException(service.toString() + " must implement TaxiMeterInterfaceCallback");
        }

        switch (NetCabSettings.getConnectionMode()) {
            case CONNECTION_USB:
                taxiMeterInterfaceUsb();
                break;
            case CONNECTION_BLUETOOTH:
                Log.d(TAG, "Registering broadcast receiver!");
                // The adapter state receiver is registered before connecting so that Bluetooth
                // being switched off and on again later triggers a new connect attempt.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                service.registerReceiver(bluetoothBroadcastReceiver, filter);
                // Check if we should force Bluetooth connection.
                if (NetCabSettings.getForceBluetoothConnection() && (getBluetoothAdapter() != null) && (!getBluetoothAdapter().isEnabled())) {
                    getBluetoothAdapter().enable();
                }
                taxiMeterInterfaceBluetooth();
                break;
            case CONNECTION_MANUAL: // Meter buttons
                break;
            case CONNECTION_BLE: // Taximeter Bluetooth Low Energy (BLE): the Digitax taximeter.
                // The BLE handler's log lines are routed through log(), so they reach
                // callback.writeLogInfo with this class's prefix.
                bleConnectionHandler = new BLEConnectionHandler(service, new BLEConnectionHandler.BLEConnectionHandlerInterface() {
                    @Override
                    public void writeLog(String msg) {
                        log(msg);
                    }

                    @Override
                    public void writeExceptionLog(String msg, Throwable e) {
                        log(msg + ": " + e);
                    }
                });
                bleConnectionHandler.startConnectionToKnownTaximeter();
                break;
            case CONNECTION_NONE: // No taximeter connection.
                break;
            default:
                taxiMeterInterfaceUsb();
        }
    }

    public static void shutdown() {
        Log.d(TAG, "shutdown()");

        // Read into a local so the null check and stopConnection act on the same object.
        BluetoothConnection connection = btConnection;
        if (connection != null) {
            connection.stopConnection();
        }
        // A service created again connects anew; a reconnection still pending would connect for
        // the service that has gone.
        btConnection = null;
        bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
        bluetoothReconnecting = false;
        if (bleConnectionHandler != null) {
            bleConnectionHandler.stopConnection();
        }
        bleConnectionHandler = null;

        // Unregister the receivers; failures are only logged.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for instance the Bluetooth receivers in USB mode; each call is wrapped
            // so one failure does not skip the others.
            service.unregisterReceiver(bluetoothBroadcastReceiver);
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }

        try {
            service.unregisterReceiver(usbConnectionStateReceiver);
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }

        try {
            service.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }
    }

    private static void taxiMeterInterfaceUsb() { // App is started with phone plugged in.
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // battery intent; nothing is registered by this call.
        Intent intent = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The mapping below is 0 (unplugged) to Disconnected, 1 (AC) to ForHire and 2 (USB) to
        // Hired, with ForHire and Hired swapped when getSwapUsbMode() is on; for example, a USB
        // cable with swap mode gives ForHire.
        int pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        switch(pluggedState) {
            case 0:         // Not plugged in when we started service.
                if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                    // Nothing.
                } else {
                    meterStatus = SetMeterStatus.MeterStatus.Disconnected;
                }
                break;

            case 1:         // Plugged in on AC when we started service.
                if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                    // Nothing.
                } else {
                    if (NetCabSettings.getSwapUsbMode()) {
                        meterStatus = SetMeterStatus.MeterStatus.Hired;
                    } else {
                        meterStatus = SetMeterStatus.MeterStatus.ForHire;
                    }
                }
                // Being plugged in cancels any countdown to Disconnected that was started by an
                // earlier unplug.
                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                disconnectTaxiMeterPending = false;
                break;

            case 2:         // Plugged in on USB when we started service.
                if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                    // Nothing.
                } else {
                    if (NetCabSettings.getSwapUsbMode()) {
                        meterStatus = SetMeterStatus.MeterStatus.ForHire;
                    } else {
                        meterStatus = SetMeterStatus.MeterStatus.Hired;
                    }
                }
                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                disconnectTaxiMeterPending = false;
                break;

            // Covers the missing extra (-1) and wireless charging (4); both report Disabled unless
            // a manual status is active.
            default:
                if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                    // Nothing.
                } else {
                    meterStatus = SetMeterStatus.MeterStatus.Disabled;
                }
        }

        // Report the status.
        callback.updateTaxiMeterStatus(meterStatus);

        // Set up the receiver for USB connection state changes.
        try {
            // Battery broadcasts arrive on every battery level change too, so the status checks
            // below keep the same plug state from being reported again on each one.
            usbConnectionStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // While a manual Hired or Stopped status is active, all plug changes are
                    // ignored, including unplugging.
                    if ((meterStatus == SetMeterStatus.MeterStatus.HiredManual) || (meterStatus == SetMeterStatus.MeterStatus.StoppedManual)) {
                        // Nothing.
                    } else {
                        if (intent == null) return;
                        if (context == null) return;
                        mContext = context;
                        String action = intent.getAction();
                        if (action == null) return;
                        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); // UMS = 2, AC = 1, none = 0, WIRELESS = 4
                            if (plugged == 1 && meterStatus != SetMeterStatus.MeterStatus.ForHire) {
                                if (NetCabSettings.getSwapUsbMode()) {
                                    meterStatus = SetMeterStatus.MeterStatus.Hired;
                                } else {
                                    meterStatus = SetMeterStatus.MeterStatus.ForHire;
                                }
                                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                                disconnectTaxiMeterPending = false;
                                // Update state in server.
                                callback.updateTaxiMeterStatus(meterStatus);
                            } else if (plugged == 2 && meterStatus != SetMeterStatus.MeterStatus.Hired) {
                                if (NetCabSettings.getSwapUsbMode()) {
                                    meterStatus = SetMeterStatus.MeterStatus.ForHire;
                                } else {
                                    meterStatus = SetMeterStatus.MeterStatus.Hired;
                                }
                                disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                                disconnectTaxiMeterPending = false;
                                // Update state in server.
                                callback.updateTaxiMeterStatus(meterStatus);
                            } else if (plugged == 0 && meterStatus != SetMeterStatus.MeterStatus.Disconnected) {
                                // Wait for some time, then set the status to "No Connection".
                                if (!disconnectTaxiMeterPending) {
                                    disconnectTaxiMeterHandler.removeCallbacks(disconnectTaxiMeterRunnable);
                                    disconnectTaxiMeterHandler.postDelayed(disconnectTaxiMeterRunnable, NetCabSettings.getUnpluggedMaxTime());
                                    disconnectTaxiMeterPending = true;
                                }
                            }
                        }
                    }
                }
            };

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            service.registerReceiver(usbConnectionStateReceiver, ifilter);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // Finds out if the device's Bluetooth is available, and if not return null.
    private static BluetoothAdapter getBluetoothAdapter() {
        // The bluetooth_switch preference defaults to true, so Bluetooth is used unless it was
        // explicitly turned off; this check is skipped while mContext is still null.
        if ((mContext != null)) {
            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("bluetooth_switch", true)) {
                Log.d(TAG, "getBluetoothAdapter() returned null as Bluetooth was disabled in settings");
                return null;
            }
        }
        Log.d(TAG, "getBluetoothAdapter()");

        // getDefaultAdapter returns null on hardware without Bluetooth; callers then treat
        // Bluetooth as unavailable.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Toast.makeText(service, "Bluetooth not supported", Toast.LENGTH_LONG).show();
            return null;
        } else {
            // enable() only starts switching the adapter on and returns at once, so the adapter
            // returned here may still be off; the STATE_ON broadcast later restarts the
            // connection.
            if (!btAdapter.isEnabled()) {
                // Activate bluetooth adapter; if the driver is logged out or unavailable, only when forced.
                if ((Model.getDriverState() != Model.DriverState.LoggedOut) && (Model.getDriverState() != Model.DriverState.Unavailable)) {
                    btAdapter.enable();
                } else {
                    if (NetCabSettings.getForceBluetoothConnection()) {
                        btAdapter.enable();
                        Log.d(TAG, "ENABLING BT!");
                    }
                }
            }

            return btAdapter;
        }
    }

    // Return null if no device is paired with the taximeter, else return the device.
    private static BluetoothDevice getBluetoothDevice(BluetoothAdapter btAdapter) {
        Log.d(TAG, "getBluetoothDevice()");

        if (btAdapter == null) {
            return null;
        } else {
            // Only set here; it controls whether paired devices whose names start with "HALE" are
            // passed over.
            Boolean skipHaleCheck = false;

            // Get paired devices.
            Set<BluetoothDevice> pairedDevices;

            // Skipping applies for company id 170 always, and for company ids 120 and 470 only
            // when the model has no fiscal register.
            if (NetCabSettings.getCompanyId() == 170 || ((NetCabSettings.getCompanyId() == 120 || NetCabSettings.getCompanyId() == 470) && Model.getFiscalRegister() == null)) {
                skipHaleCheck = true;
                log("WILL skip HALE check");
            } else {
                log("WONT skip HALE check");
            }

            pairedDevices = btAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                // The first device that passes validation and is not skipped wins; the bonded
                // set's iteration order decides which one when several qualify.
                for (BluetoothDevice device : pairedDevices) {
                    // Check if BT device is valid.
                    if (BluetoothDeviceChooser.isDeviceValid(device)) {
                        // When skipHaleCheck is set, devices named "HALE..." are passed over.
                        if (!skipHaleCheck || !device.getName().startsWith("HALE")) {
                            // Set the name we used to establish this connection.
                            bluetoothDeviceName = device.getName();

                            return device;
                        }
                    } else {
                        Log.d(TAG, "Invalid device: " + device.getName());
                        log("Invalid Bluetooth device: " + device.getName());
                    }
                }
            } else {
                Log.d(TAG, "There are no paired devices!");
                log("There are no paired Bluetooth devices!");
            }

            // Reached with no paired devices, or when every device was invalid or skipped.
            return null;
        }
    }

    public static void taxiMeterInterfaceBluetooth() {
        BluetoothDevice btDevice = getBluetoothDevice(getBluetoothAdapter());

        if (btDevice != null) {
            Log.d(TAG, "Connecting to bluetooth device " + btDevice.getName());
            log("Connecting to bluetooth device " + btDevice.getName());
        } else {
            Log.d(TAG, "Could not validate any of the paired devices.");
            log("Could not validate any of the paired devices.");
        }

        // With no usable device, nothing is registered or started; a later adapter turn-on, a
        // scheduled reconnect or connectivityCheck retries.
        if (btDevice != null) {
            // Set up the bluetooth device receiver for connect/disconnect events
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // The device receiver is registered on each attempt; it unregisters itself on an ACL
            // disconnect, so the next attempt registers it again.
            service.registerReceiver(bluetoothDeviceBroadcastReceiver, filter);

            // An existing connection is kept, so repeated calls (for example, from
            // connectivityCheck) do not open a second one unless an MPT58 reconnect was requested.
            if ((btConnection == null) || reconnectMPT58) {
                btConnection = new BluetoothConnection(btDevice, service);
            }
        }
    }


    // Values taken from the result codes of BluetoothAdapter.
    static private BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        // Set by a TURNING_ON broadcast, so that the following STATE_ON starts exactly one new
        // connect attempt and then clears it.
        private boolean bluetoothAboutToTurnOn = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            mContext = context;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields BluetoothAdapter.ERROR, which lands in the default
                // branch and is only logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    // The running connection is stopped, and getBluetoothAdapter is called to
                    // switch the adapter back on when the driver state or the force setting allows
                    // it.
                    case BluetoothAdapter.STATE_OFF:
                        if (btConnection != null) {
                            btConnection.stopConnection();
                        }
                        Log.d(TAG, "Bluetooth off");
                        log("Bluetooth off!");
                        
                        getBluetoothAdapter();

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Turning Bluetooth off...");
                        log("Turning Bluetooth off!");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth on");
                        log("Bluetooth on!");

                        if (bluetoothAboutToTurnOn) {
                            Log.d(TAG, "Restarting bluetooth");
                            log("Restarting Bluetooth!");
                            taxiMeterInterfaceBluetooth();
                            bluetoothAboutToTurnOn = false;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth on...");
                        log("Turning Bluetooth on!");
                        bluetoothAboutToTurnOn = true;
                        break;
                    default:
                            Log.d(TAG, "Unknown bluetooth action: " + state);
                            log("Unknown bluetooth action: " + state);
                        break;
                }
            }
        }
    };

    /**
     * Listens for the device ACL events registered in taxiMeterInterfaceBluetooth; only a
     * disconnect has an effect, the other branches just log.
     */
    static private BroadcastReceiver bluetoothDeviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "bluetoothDeviceBroadcastReceiver: " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Device found.
                Log.d(TAG, "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Device is now connected.
                Log.d(TAG, "Device is now connected");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Done searching.
                Log.d(TAG, "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // Device is about to disconnect.
                Log.d(TAG, "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Device has disconnected.
                Log.d(TAG, "Device has disconnected");

                // Unregisters itself so that the next connect attempt's registration starts fresh;
                // the failure of a duplicate unregister is only printed.
                try {
                    service.unregisterReceiver(bluetoothDeviceBroadcastReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An MPT58 printer disconnecting requests a brand-new BluetoothConnection and,
                // through bluetoothConnectionHasShutDown, clears the connection flag and schedules
                // a reconnect.
                if (NetCabService.printService != null){
                    if (NetCabService.printService.activePrinterType == PrintService.PrinterType.MPT58) {
                        // The MPT58 printer went away: mark for reconnection.
                        reconnectMPT58 = true;
                        bluetoothConnectionHasShutDown();
                    }
                }

                // Set oneTime Printservice to Null
                NetCabService.printService = null;

                // Schedule to reconnect in a number of seconds, but only if the driver is logged in and available.
                if ((getBluetoothAdapter() != null) && getBluetoothAdapter().isEnabled() && (Model.getDriverState() != Model.DriverState.LoggedOut) && (Model.getDriverState() != Model.DriverState.Unavailable) && !NetCabSettings.getForceBluetoothConnection()) {
                    // Schedule to start BluetoothConnection after ten seconds.
                    bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                    bluetoothReconnectionHandler.postDelayed(bluetoothReconnectionRunnable, RECONNECTION_TIME_BLUETOOTH);
                    bluetoothReconnecting = true;
                }
            }
        }
    };

    /**
     * Marks Bluetooth as not connected and drops btConnection so the next attempt builds a new
     * connection; a reconnect is scheduled whenever the adapter is on, regardless of driver state.
     * Also called from the device disconnect receiver for an MPT58.
     */
    public static void bluetoothConnectionHasShutDown() {
        bluetoothConnectionStatus(false);
        Log.d(TAG, "bluetoothConnectionHasShutDown()");
        btConnection = null;

        // Schedule to reconnect in a number of seconds if Bluetooth is enabled.
        if ((getBluetoothAdapter() != null) && getBluetoothAdapter().isEnabled()) {
            Log.d(TAG, "Should reconnect in " + RECONNECTION_TIME_BLUETOOTH + "ms");
            // Schedule to start BluetoothConnection after ten seconds.
            bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
            bluetoothReconnectionHandler.postDelayed(bluetoothReconnectionRunnable, RECONNECTION_TIME_BLUETOOTH);
            bluetoothReconnecting = true;
        }
    }

    /**
     * Only stores the tariff; nothing else in this class acts on a tariff change.
     */
    public static void taximeterTariffChanged(int tariff) {
        // Save the current tariff.
        currentTariff = tariff;
    }

    public static int getCurrentTariff() {
        return currentTariff;
    }

    public static int getCurrentTaxiFareInt() {
        return currentTaxiFareInt;
    }

    public static void setCurrentTaxiFareInt(int fare) {
        currentTaxiFareInt = fare;
    }

    public static float getCurrentTaxiFareFloat() {
        return currentTaxiFareFloat;
    }

    public static void setCurrentTaxiFareFloat(float fare) {
        currentTaxiFareFloat = fare;
    }

    public static double getCurrentTaxiFareDouble() {
        return currentTaxiFareDouble;
    }

    public static void setCurrentTaxiFareDouble(double fare) {
        currentTaxiFareDouble = fare;
    }

    /**
     * Parses the same fare string three ways through HelperMethods, so the int, double and float
     * getters all describe one fare.
     */
    public static void setCurrentTaxiFare(String fare) {
        setCurrentTaxiFareInt(HelperMethods.formatTaxiFareToInt(fare));
        setCurrentTaxiFareDouble(HelperMethods.formatTaxiFareToDouble(fare));
        setCurrentTaxiFareFloat(HelperMethods.formatTaxiFareToFloat(fare));
    }

    /**
     * Returns an empty string for a zero or negative fare. The "#0.00" pattern gives 12.5 as
     * "12.50" and 0.456 as "0.46"; in a locale with a comma decimal separator, "12,50" is turned
     * into "12.50".
     */
    public static String getCurrentTaxiFareFormatted() {
        String toReturn = "";

        if (TaxiMeterInterface.getCurrentTaxiFareDouble() > 0) {
            // Format with two decimals and a dot as separator.
            DecimalFormat df = new DecimalFormat("#0.00");
            toReturn = df.format(TaxiMeterInterface.getCurrentTaxiFareDouble()).replace(",", ".");
        }

        return toReturn;
    }

    public static void updateTaxiFare() {
        callback.updateTaxiFare();
    }

    /**
     * Acts only on a real change. Hired or HiredManual starts a new TripRecord, which resets the
     * tracked top speed; ForHire or ForHireManual drops it. Other statuses keep the current trip.
     */
    public static void taxiMeterStatusChanged(SetMeterStatus.MeterStatus status) {
        if (meterStatus != status) {
            meterStatus = status;
            // Update state in server.
            callback.updateTaxiMeterStatus(status);

            if(meterStatus == SetMeterStatus.MeterStatus.Hired || meterStatus == SetMeterStatus.MeterStatus.HiredManual) {
                synchronized (tripLock) {
                    currentTrip = new TripRecord();
                }
            } else if(meterStatus == SetMeterStatus.MeterStatus.ForHire || meterStatus == SetMeterStatus.MeterStatus.ForHireManual) {
                synchronized (tripLock) {
                    currentTrip = null;
                }
            }
        }
    }

    public static void sendMessageToServer(String jsonString) {
        callback.bluetoothCommand(jsonString);
    }

    /**
     * The record is suffixed with the device name and "*" when Bluetooth is connected, otherwise
     * with "-*"; the top speed comes from the location tracking in currentTrip when a trip is
     * active. A null record sends nothing.
     */
    public static void sendTripRecordToServer(TripRecord tripRecord) {
        String deviceName = "-*";
        if (bluetoothConnected) {
            deviceName = bluetoothDeviceName + "*";
        }

        if (tripRecord != null) {
            synchronized (tripLock) {
                if (currentTrip != null) {
                    tripRecord.setTopSpeed(currentTrip.getTopSpeed());
                }
            }
            callback.sendTripRecordToServer(tripRecord.formatTripRecord() + deviceName);
        }
    }

    /**
     * Uses the same device-name suffix as trip records; the record is formatted by ShiftRecord.
     */
    public static void sendShiftRecordToServer(ShiftRecord shiftRecord) {
        String deviceName = "-*";

        if (bluetoothConnected) {
            deviceName = bluetoothDeviceName + "*";
        }

        callback.sendShiftRecordToServer(shiftRecord.formatShiftRecord() + deviceName);
    }

    public static void tripRecordReceived(TripRecord tripRecord) {
        // Send the TripRecord on to the service layer for further processing.
        callback.tripRecordReceived(tripRecord);
    }

    public static void shiftRecordReceived(ShiftRecord shiftRecord) {
        // Send the ShiftRecord on to the service layer for further processing.
        callback.shiftRecordReceived(shiftRecord);
    }

    // Send bluetooth connection report.
    public static void connectionReport(String string) {
        callback.bluetoothConnectionState(string);
    }

    /**
     * Every log line goes to the callback's log file with this class's prefix; it needs the
     * callback set by initializeAndRun.
     */
    public static void log(String string) {
        callback.writeLogInfo("TaxiMeterInterface: " + string);
    }

    /**
     * Only works in Bluetooth mode. It posts an immediate connect attempt unless one is already
     * pending; a logged-out or unavailable driver needs the force setting. Because an existing
     * connection is kept, this is a cheap re-check while connected.
     */
    public static void connectivityCheck() {
        Log.d(TAG, "connectivityCheck: " + bluetoothReconnecting);
        if (NetCabSettings.getConnectionMode() == CONNECTION_BLUETOOTH) {
            // If the driver is logged out, do not reconnect Bluetooth without forcing it.
            if ((Model.getDriverState() != Model.DriverState.LoggedOut) && (Model.getDriverState() != Model.DriverState.Unavailable)) {
                if (!bluetoothReconnecting) {
                    bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                    bluetoothReconnectionHandler.post(bluetoothReconnectionRunnable);
                    bluetoothReconnecting = true;
                }
            } else {
                if (NetCabSettings.getForceBluetoothConnection() && !bluetoothReconnecting) {
                    // Start trying to (re)connect.
                    bluetoothReconnectionHandler.removeCallbacks(bluetoothReconnectionRunnable);
                    bluetoothReconnectionHandler.post(bluetoothReconnectionRunnable);
                    bluetoothReconnecting = true;
                }
            }
        }
    }

    /**
     * Package-private, so the connection code in this package reports its state here; the flag
     * only changes the suffix on sent records.
     */
    static void bluetoothConnectionStatus(boolean status) {
        bluetoothConnected = status;
    }

    public static void setBluetoothDeviceName(String name) {
        bluetoothDeviceName = name;
    }

    public static SetMeterStatus.MeterStatus getMeterStatus() {
        return meterStatus;
    }

    /**
     * Location speed is in metres per second and is converted to km/h; for example, 10 m/s becomes
     * 10 * 3600 / 1000 = 36 km/h. Only a higher value replaces the stored top speed. Fixes without
     * speed, and fixes with no trip active, are ignored.
     */
    public static void updateCurrentTrip(final Location location) {
        synchronized (tripLock) {
            if ((currentTrip != null) && location.hasSpeed()) {
                float latestSpeed = location.getSpeed() * 3600.0f / 1000.0f;
                Log.d(TAG, "Speed changed: " + latestSpeed);
                if (latestSpeed > currentTrip.getTopSpeed()) {
                    currentTrip.setTopSpeed(latestSpeed);
                }
            }
        }
    }

    public static void sendWakeScreenRequest() {
        try {
            // The screen is woken only when the first of the driver's jobs exists and its payment
            // type number is not 3; any exception from the model is printed and swallowed.
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getTypeOfPaymentNumber() != 3) {
                callback.wakeScreen(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BaseProtocol getTaximeterProtocolInUse() {
        // Read into a local so the null check and getProtocol use the same object; the result is
        // null when no Bluetooth connection exists, as in USB or BLE mode.
        BluetoothConnection connection = btConnection;
        return connection == null ? null : connection.getProtocol();
    }
}
