/*
 * Connects to a paired Bluetooth taxi meter or printer and runs the protocol that its name
 * selects. The constructor first calls determineProtocol, which also sets the HALE, MPT58 and
 * printer flags. Only when none of these flags is set does it open an RFCOMM socket on a
 * background ConnectBT task. Once connected, an InputOutput thread polls the socket, hands
 * received bytes to the protocol and re-sends its poll command every read interval. The protocol
 * writes back through sendAck and sendCommand, and a timeout or read failure starts a DisConnectBT
 * task. The protocol, the connected flag and the printer helper are static, so every instance and
 * the static printer callbacks share them.
 */
package android.taxi.meterinterface;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.ParcelUuid;
import android.taxi.R;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.meterinterface.protocol.ITaksiM12Protocol;
import android.taxi.meterinterface.protocol.InterElektronik;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocol;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocolPlusPlus;
import android.taxi.meterinterface.protocol.MiniTaxV5Protocol;
import android.taxi.meterinterface.protocol.NetCabProtocol;
import android.taxi.meterinterface.protocol.TypBT04Protocol;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection implements BaseProtocol.BaseProtocolInterface{
    private static String ENCODING_UTF8 = "UTF-8";
    /**
     * Milliseconds of counted silence after which the read loop stops a non-async connection.
     */
    private static final long BT_CONNECTION_TIMEOUT = 12000;

    private static final String TAG = "BluetoothConnection";

    private UUID uuid;
    private BluetoothSocket mBTSocket;
    /**
     * Static, so it is shared by all instances and by the static printer callbacks; ConnectBT and
     * PrinterConnected set it, and DisConnectBT's onPostExecute clears it.
     */
    private static boolean mIsBluetoothConnected = false;
    /**
     * Set on every construction, replacing any earlier instance's protocol; it is null when the
     * name maps to a printer, an MPT58 or no known device.
     */
    private static BaseProtocol protocol;
    private BluetoothDevice btDevice;

    /**
     * Index of the interface type character in a name with the NetCab prefix; it is read only when
     * the name is exactly NETCAB_EXPECTED_LENGTH characters long.
     */
    private static int NETCAB_VERSION_POSITION = 7;
    private static int NETCAB_EXPECTED_LENGTH = 18;
    private char netcabInterfaceType = '0';
    /**
     * Milliseconds of empty polling between repeated startComm calls, and the amount each such
     * interval adds to the timeout count.
     */
    private static final long READ_INTERVAL = 1000;

    private static final long READ_INTERVAL_HALE = 2000;

    private InputOutput ioThread = null;
    /**
     * The InputOutput constructor fills both streams from the socket; the read loop and write use
     * them, and the loop closes them when it ends.
     */
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    private Service service;

    /**
     * These flags mark devices that get no socket from this class; determineProtocol sets them and
     * the constructor and stopConnection read them.
     */
    private boolean haleProtocol = false;

    private boolean mpt58Protocol = false;
    private boolean blueToothPrinterProtocol = false;

    /**
     * Static, so the listener made for the latest HALE device replaces any earlier one.
     */
    private static PrinterHelper ph;

    public BluetoothConnection(BluetoothDevice device, Service service){
        Log.d(TAG, "BluetoothConnection");

        this.service = service;
        this.btDevice = device;

        // Cleared on every new connection, before the protocol is chosen.
        TaxiMeterInterface.reconnectMPT58 = false;

        // Must run before the flag check below, because determineProtocol is what sets
        // haleProtocol, mpt58Protocol and blueToothPrinterProtocol.
        protocol = determineProtocol(device);
        if (!haleProtocol && !mpt58Protocol && !blueToothPrinterProtocol){ // not HALE MCT06, MPT58 or Bluetooth printer
            try {
                // Only the first UUID the device reports is kept, because the break follows the
                // first assignment; an empty array leaves uuid unset.
                for (ParcelUuid uuid : device.getUuids()) {
                    Log.d(TAG, uuid.getUuid().toString());
                    try{
                        this.uuid = uuid.getUuid();
                        break;
                    }catch (Exception e){e.printStackTrace();}
                }
                startConnection();
            }catch (NullPointerException e){
                e.printStackTrace();
                NetCabService.log.error("BluetoothConnection..ctor() exception: " + e.getMessage(), e);
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    TaxiMeterInterface.log(stackTraceElement.toString());
                }
                TaxiMeterInterface.bluetoothConnectionHasShutDown();
            }
        }
    }

    /**
     * Marks the link as up for devices that have no socket here: it reports connected, stops
     * discovery, sets the flag and puts the meter in ForHire.
     */
    public static void PrinterConnected(){
        TaxiMeterInterface.bluetoothConnectionStatus(true);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        mIsBluetoothConnected = true;
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
    }

    /**
     * Ends communication through the shared protocol, then reports the meter as Disconnected and
     * the link as shut down.
     */
    public static void PrinterDisconnected(){
        protocol.endComm();
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
        TaxiMeterInterface.bluetoothConnectionHasShutDown();
    }


    /**
     * The branches are tried in order and the first name prefix that matches wins, so the order
     * decides a name that fits several prefixes. Every name is upper-cased before matching.
     */
    private BaseProtocol determineProtocol(BluetoothDevice device){
        haleProtocol = false;
        mpt58Protocol = false;
        String pairedDeviceName = device.getName();
        Log.d(TAG, "Determining protocol");
        TaxiMeterInterface.log("Determining protocol");


        // PROVERA ZA IZVOJAC

        String izvojacId = "";

        if ("PinkBeograd".toLowerCase().equals("naxisbeogradbt")) {
            if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[15])) {
                if ((pairedDeviceName.substring(pairedDeviceName.indexOf("_") + 1)).length() >= 6) {
                    izvojacId = (pairedDeviceName.substring(pairedDeviceName.indexOf("_") + 1));
                }
            }
        }


        // A name with this prefix selects a protocol only if it has exactly 18 characters and a
        // '0' or '1' at index 7. Any other length or character skips the later branches and
        // returns null. Example: an 18-character name with '1' at index 7 gives NetCabProtocol.
        if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[0])){
            if (pairedDeviceName.length() == NETCAB_EXPECTED_LENGTH) {
                netcabInterfaceType = pairedDeviceName.charAt(NETCAB_VERSION_POSITION);
                // With type '0' the company id decides: any company outside 160, 111, 121 and 101
                // gets TypBT04; 160 gets InterElektronik; 111, 121 and 101 get NetCabProtocol.
                if (netcabInterfaceType == '0') {
                    if (NetCabSettings.getCompanyId() != 160
                            && NetCabSettings.getCompanyId() != 111
                            && NetCabSettings.getCompanyId() != 121
                            && NetCabSettings.getCompanyId() != 101 ){
                        TaxiMeterInterface.log("Starting TypBT04 protocol");
                        return new TypBT04Protocol(this);
                    }
                    else{
                        if (NetCabSettings.getCompanyId() != 111
                                && NetCabSettings.getCompanyId() != 121
                                && NetCabSettings.getCompanyId() != 101){
                            TaxiMeterInterface.log("Starting InterElektronik protocol");
                            return new InterElektronik(this);
                        }
                        else{
                            TaxiMeterInterface.log("Starting NETCAB protocol");
                            return new NetCabProtocol(this);
                        }
                    }
                } else if (netcabInterfaceType == '1') {
                    TaxiMeterInterface.log("Starting NETCAB protocol");
                    return new NetCabProtocol(this);
                }
            }
        }
        else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[2]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[3]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[4]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[5]) ||
                (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[15])) && izvojacId.equals("") ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[20]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[21]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[23]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[24]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[25]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[27]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[29]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[30]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[31]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[32]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[34]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[35]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[36]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[37]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[38]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[39]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[40]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[41]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[42]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[43]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[44]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[45]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[46]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[47]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[49])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[50])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[51])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[52])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[53])
        ) {
            TaxiMeterInterface.log("Starting MiniTaxV5 protocol");
            return new MiniTaxV5Protocol(this);
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[5])) {
            TaxiMeterInterface.log("Starting iTaksi protocol");
            return new ITaksiM12Protocol(this);
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[6])) {
            TaxiMeterInterface.log("Starting HALE protocol");
            haleProtocol = true;
            // Unlike the other protocols, this one receives the application context, the default
            // adapter and the device itself.
            HaleMCT06Protocol haleMCT06Protocol = new HaleMCT06Protocol(this, this.service.getApplicationContext(), BluetoothAdapter.getDefaultAdapter(), device);
            // The device has no socket here: its connect and close mark the link up and down.
            ph = new PrinterHelper(this.service);
            // The helper listens for both connect and close so that it can track the link state.
            haleMCT06Protocol.getPrinter().addOnConnectListener(ph);
            haleMCT06Protocol.getPrinter().addOnCloseListener(ph);
            return haleMCT06Protocol;
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[7])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[10])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[18]) ) {
            TaxiMeterInterface.log("Starting iTaksiIPrint protocol");
            return new ITaksiIPrintProtocol(this);
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[8]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[11]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[54]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[56]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[57])) {
            // No protocol object is returned for this device; the flag keeps the constructor from
            // opening a socket, and the print service is created in mode 1 only if none exists
            // yet.
            mpt58Protocol = true;
            TaxiMeterInterface.log("Starting MPT58-LV protocol");
            if(NetCabService.printService == null){
                NetCabService.initializePrintingService(1,null, device, null);
            }
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[9]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[12]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[14])
                || pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[48])
                ) {
            // Handled like the MPT58 branch, but the print service is created in mode 3; the
            // method still returns null.
            blueToothPrinterProtocol = true;
            TaxiMeterInterface.log("Starting BlueTooth Printer protocol");
            if(NetCabService.printService == null){
                NetCabService.initializePrintingService(3,null, device, null);
            }
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[13]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[16]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[17]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[55])
        ) {
            TaxiMeterInterface.log("Starting MiniTaxV5English protocol");
            // Only the listed company ids get the PlusPlus variant; the read loop treats that
            // variant specially while the meter is Hired.
            if (NetCabSettings.getCompanyId() == 680
                    || NetCabSettings.getCompanyId() == 700 || NetCabSettings.getCompanyId() == 710 ||
                    NetCabSettings.getCompanyId() == 720 || NetCabSettings.getCompanyId() == 690 || NetCabSettings.getCompanyId() == 871
                    || NetCabSettings.getCompanyId() == 780  || NetCabSettings.getCompanyId() == 880
            ){
                return new MiniTaxV5EnglishProtocolPlusPlus(this);
            }
            else {
                return new MiniTaxV5EnglishProtocol(this);
            }
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[19])) {
            // Company 858 uses MiniTaxV5; every other company gets TypBT04, which is logged under
            // the name TypHC05.
            if (NetCabSettings.getCompanyId() == 858){
                TaxiMeterInterface.log("Starting MiniTaxV5 protocol");
                return new MiniTaxV5Protocol(this);
            }
            else{
                TaxiMeterInterface.log("Starting TypHC05 protocol");
                return new TypBT04Protocol(this);
            }
        } else if (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[22]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[26]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[28]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[33]) ||
                pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[47]) ||
                (pairedDeviceName.toUpperCase().startsWith(NetCabSettings.DEVICE_NAMES[15]) && izvojacId.length() >= 6)) {
            TaxiMeterInterface.log("Starting InterElektronik protocol");
            return new InterElektronik(this);
        } else {
            // An unmatched name only logs and falls through to null, and the constructor still
            // tries to open a socket.
            TaxiMeterInterface.log("UNKNOWN protocol");
            Log.e(TAG, "UNKNOWN protocol");
        }
        return null;
    }


    //-------------------------------------------------------
    public void startConnection(){
        Log.d(TAG, "startConnection");
        TaxiMeterInterface.log("Establishing Bluetooth connection!");
        if(mBTSocket == null || !mIsBluetoothConnected)
            new ConnectBT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from the read thread on timeout or read error, and from outside. It schedules
     * DisConnectBT only for a socket that is marked connected. For HALE, communication is ended
     * directly.
     */
    protected void stopConnection(){
        Log.d(TAG, "Terminating connection");
        TaxiMeterInterface.log("Terminating Bluetooth connection!");
        if(mBTSocket != null && mIsBluetoothConnected)
            new DisConnectBT().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The HALE device keeps its own connection.
        if (haleProtocol)
            protocol.endComm();
    }



    /**
     * Opens the socket off the main thread, then on the main thread either reports failure or
     * starts the InputOutput thread.
     */
    private class ConnectBT extends AsyncTask<Void, Void, Void>{
        /**
         * Starts true and is cleared only by an IOException from socket creation or connect.
         */
        private boolean mConnectSuccessful = true;
        private boolean isExecuting = false;

        @Override
        protected void onPreExecute(){Log.d(TAG, "ConnectBT onPreExecute()");}

        @Override
        protected Void doInBackground(Void... params){
            if(!isExecuting){
                isExecuting = true;
                Log.d(TAG, "ConnectBT doInBackground()");
                try{
                    // Checked again because the state can change between scheduling and running
                    // the task.
                    if(mBTSocket == null || !mIsBluetoothConnected){
                        mBTSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
                        if(mBTSocket != null)
                            Log.d(TAG, "Socket created");
                        // Discovery is cancelled before connect because an active discovery slows
                        // the connection.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        mBTSocket.connect();
                    }

                }catch (IOException e){
                    e.printStackTrace();
                    Log.d(TAG, "ConnectBT mConnectSuccessful = false");
                    mConnectSuccessful = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            Log.d(TAG, "ConnectBT onPostExecute()");
            if(!mConnectSuccessful){
                try{
                    // The socket may be null if creation failed, so a NullPointerException is
                    // caught along with IOException.
                    mBTSocket.close();
                }catch (IOException | NullPointerException e){e.printStackTrace();}
                Log.d(TAG, "ConnectBT failed to connect");
                TaxiMeterInterface.log("Bluetooth connection failed!");
                TaxiMeterInterface.bluetoothConnectionHasShutDown();
            }else{
                Toast.makeText(service, service.getApplicationContext().getText(R.string.bluetooth_connected), Toast.LENGTH_LONG).show();
                TaxiMeterInterface.log("Bluetooth connection established!");
                mIsBluetoothConnected = true;
                // Creating InputOutput takes the streams and starts the reading thread at once.
                ioThread = new InputOutput();
            }
            isExecuting = false;
        }
    }

    /**
     * Stops the reading thread, waits for it to finish, then closes the socket, so the thread
     * closes its streams before the socket goes.
     */
    private class DisConnectBT extends AsyncTask<Void, Void, Void>{

        private boolean isExecuting = false;

        @Override
        protected void onPreExecute(){}

        @Override
        protected Void doInBackground(Void... params){
            if(!isExecuting){
                isExecuting = true;
                if(ioThread != null){
                    // stop only sets a flag; the loop below spins until the thread has seen it and
                    // exited.
                    ioThread.stop();

                    while(ioThread != null && ioThread.isRunning());
                    ioThread = null;
                }
                try{
                    if(mBTSocket != null)
                        mBTSocket.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            // Runs on the main thread after the socket is closed; it clears the shared flag so
            // that a later startConnection can connect again.
            mIsBluetoothConnected = false;
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
            TaxiMeterInterface.bluetoothConnectionHasShutDown();
            isExecuting = false;

        }
    }

    /**
     * Owns the reading thread; its constructor publishes the socket streams into the outer fields
     * and starts the thread at once.
     */
    private class InputOutput implements Runnable{
        private Thread t;
        private boolean bStop = false;

        public InputOutput(){

            Log.d(TAG, "Comm channel open");
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Communication channel ON

            try{
                tmpIn = mBTSocket.getInputStream();
                tmpOut = mBTSocket.getOutputStream();
            }catch (IOException e){
                e.printStackTrace();
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            t = new Thread(this, "Input Thread");
            t.start();
        }

        public boolean isRunning(){
            return t.isAlive();
        }

        /**
         * With no protocol the thread returns at once, without reading or closing the streams.
         */
        public void run(){
            byte[] buffer = new byte[1024]; // buffer store for the stream
            int bytes = 0; // bytes returned from read()
            InputStream in = mmInStream;
            long timeCount = 0;
            long readTime = 0; // time slept since the last poll
            if (protocol != null){
                // A protocol with a start command is sent it now; startComm is also called again
                // every read interval as a poll.
                if(protocol.hasStartCommand()){
                    Log.d(TAG, "Writing start command");
                    protocol.startComm();
                }else{
                    Log.d(TAG, "Protocol does not have start command");
                    // For a one-way protocol with no start command and no jobs, the meter is
                    // assumed to be for hire.
                    if(protocol.getProtocolDirection() == BaseProtocol.DIRECTION_ONEWAY){
                        Log.d(TAG, "run: Number of targets:" + Model.getMyJobsCount());
                        if(Model.getMyJobsCount() == 0)
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
                    }
                }
                // Connected is reported only after the start command or the ForHire status.
                TaxiMeterInterface.bluetoothConnectionStatus(true);
                // Keep listening to the InputStream while connected
                while(!bStop){
                    // Silence is measured only in whole read intervals. For example, 10 empty
                    // polls of 100 ms add 1000 ms, and more than 12000 needs 13 such intervals
                    // with no data, about 13 s. A CONNECTION_ASYNC protocol never times out.
                    if(timeCount > BT_CONNECTION_TIMEOUT
                            && protocol.getConnectionType() != BaseProtocol.CONNECTION_ASYNC
                            && (!(protocol instanceof MiniTaxV5EnglishProtocolPlusPlus) || TaxiMeterInterface.getMeterStatus() != SetMeterStatus.MeterStatus.Hired || NetCabSettings.stopBluetoothConnectionOnConnectionTimeout())){
                        // The connection is stopped and the count reset, but the loop keeps
                        // running until DisConnectBT sets bStop.
                        Log.d(TAG, "stopping conn, timeout = " + timeCount);
                        TaxiMeterInterface.log("Stopping Bluetooth conn, timeout reached!");
                        TaxiMeterInterface.log("Timeout: " + BT_CONNECTION_TIMEOUT + "; time reached: " + timeCount);
                        stopConnection();
                        timeCount = 0;
                    }
                    try{
                        bytes = in.available();
                        // available() lets the loop poll without blocking, so bStop and the
                        // timeout are checked at least every 100 ms.
                        if(bytes > 0){
                            try{
                                bytes = in.read(buffer);
                                // Any data resets the silence count; readTime is not reset, so
                                // polling stays on its fixed one-second rhythm.
                                protocol.processTraffic(buffer, bytes);
                                timeCount = 0;
                                // A fresh buffer is made after each read, so the array passed to
                                // processTraffic is not overwritten by the next read.
                                buffer = new byte[1024];
                            }catch (IOException e){
                                TaxiMeterInterface.log("IOException " + e.getLocalizedMessage());
                                // A failed read starts a disconnect, ends the loop and closes the
                                // streams.
                                stopConnection();
                                break;
                            }
                        }else{
                            Thread.sleep(100);
                            readTime += 100;
                        }
                        // Example: ten empty 100 ms sleeps bring readTime to 1000, which resends
                        // the poll and adds 1000 to timeCount for a non-async protocol.
                        if(readTime >= READ_INTERVAL){
                            protocol.startComm();
                            readTime = 0;
                            if(protocol != null && protocol.getConnectionType() != BaseProtocol.CONNECTION_ASYNC){
                                timeCount += READ_INTERVAL;
                            }
                        }
                    }catch (IOException e){
                        // An IOException from available() also stops the connection, but without a
                        // break, so the loop keeps going until bStop is set.
                        e.printStackTrace();
                        TaxiMeterInterface.log("IOException 2 " + e.getLocalizedMessage());
                        stopConnection();
                    }catch (InterruptedException e){
                        // An interrupted sleep is logged and the loop simply continues.
                        TaxiMeterInterface.log("InterruptedException " + e.getLocalizedMessage());
                        e.printStackTrace();
                        Log.d(TAG, "InterruptedException");
                    }
                }try{
                    Log.d(TAG, "closing streams");
                    // The thread closes both streams itself once the loop ends, before
                    // DisConnectBT closes the socket.
                    mmInStream.close();
                    mmOutStream.close();
                }catch (IOException e){
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Write errors are printed and dropped, so the protocol gets no signal that a command was
         * lost.
         */
        public void write(byte[] bytes){
            try{
                mmOutStream.write(bytes);
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        /**
         * The flag is only polled, so the thread ends on its next loop pass, after at most one
         * read or one 100 ms sleep.
         */
        public void stop(){
            Log.d(TAG, "stop");
            bStop = true;
        }
    }

    @Override
    public void sendAck(byte[] ack){
        if(ioThread != null){
            ioThread.write(ack);
        }
    }

    @Override
    public void sendCommand(byte[] command){
        if(ioThread != null){
            ioThread.write(command);
        }
    }



    /**
     * Returns the shared static protocol, which is null for printer, MPT58 and unknown devices.
     */
    public BaseProtocol getProtocol(){
        return protocol;
    }
}
