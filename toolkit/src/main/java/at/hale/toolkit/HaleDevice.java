package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcelable;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;
import at.hale.toolkit.test.MockBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * Represents a HALE or compatible device.
 * </p>
 * <p>
 * A HALE device communicates with external software via a serial profile over Bluetooth.
 * </p>
 * <p>
 * After instantiation a connection must be established calling {@link #connect()}.
 * Connection tasks will be performed in a background thread.
 * Commands can be sent to the device with the respective methods.
 * Listeners can be registered for receiving data, status or connection updates.
 * </p>
 * <p>
 * Data from the devices or connection management eventually trigger publishing of such {@link Event}s:
 * <ul>
 * <li>{@link Event#CONNECTED} &rarr; {@link OnConnectListener#onConnect(HaleDevice)}</li>
 * <li>{@link Event#COMMAND} &rarr; {@link OnBluetoothVersionListener#onVersion(HaleDevice, String)}</li>
 * <li>{@link Event#COMMAND} &rarr; {@link OnPowerListener#onPower(HaleDevice, Power, Integer)}</li>
 * <li>{@link Event#DATA} &rarr; {@link #onData(String)}</li>
 * <li>{@link Event#ERROR} &rarr; {@link OnErrorListener#onError(HaleDevice, Exception)}</li>
 * </ul>
 * </p>
 * <p>
 * To disconnect again, {@link #close()} must be invoked.
 * Only one {@link HaleDevice} instance per physical device should be connected at any time.
 * </p>
 */
public abstract class HaleDevice extends BroadcastReceiver implements Closeable {
    /**
     * The maximum number of connection establishment retries.
     */
    private static final int MAX_RETRIES;
    /**
     * After how many retries on reconnect attempts, try to connect to an insecure serial device connection.
     */
    private static final int TRY_INSECURE_CONNECTION_AFTER_X_RETRIES;
    /**
     * Serial device profile.
     */
    private static final UUID sSerialDevice = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The version of this toolkit.
     */
    public static final String VERSION = "2.5.0.36";
    /**
     * <p>
     * Interval in milliseconds to check for connection state and re-connect.
     * </p>
     */
    protected static final int WATCH_INTERVAL;
    /**
     * <p>
     * Interval in nanoseconds to request the devices status.
     * </p>
     */
    protected static final long STATUS_POLLING_INTERVAL;
    /**
     * Time to wait for data to be read.
     */
    protected static final long READ_DATA_TIMEOUT;
    static {
        // Read once when the class loads, so later settings changes have no effect on these
        // constants. WATCH_INTERVAL is in milliseconds.
        MAX_RETRIES = Settings.getInt("max_retries");
        TRY_INSECURE_CONNECTION_AFTER_X_RETRIES = Settings.getInt("try_insecure_connection_after_x_retries");
        WATCH_INTERVAL = Settings.getInt("watch_interval");
        // Milliseconds from the settings are turned into nanoseconds to compare with
        // System.nanoTime(), e.g. 500 ms becomes 500,000,000 ns. The long literal makes the
        // product a long; with an int factor, any value from 2148 ms up would overflow.
        STATUS_POLLING_INTERVAL = Settings.getInt("polling_interval") * 1000000L;
        READ_DATA_TIMEOUT = Settings.getLong("read_data_timeout");
    }
    /**
     * <p>
     * The actual connection task running in the background.
     * </p>
     * <p>
     * It's <code>volatile</code> to allow stopping it from {@link #onReceive(Context, Intent)} from the UI thread.
     * </p>
     */
    protected volatile ConnectionTask mConnectionTask;
    /**
     * The background thread to check for connection and re-connect when necessary.
     * On {@link #connect()} it's (re-)started if not alive or on {@link #close()} it's stopped.
     */
    protected WatchThread mWatchThread;
    /**
     * <p>
     * The Bluetooth module representing this physical device (MAC address).
     * </p>
     * <p>
     * Our serial profile connection or connection attempt links to this device.
     * </p>
     */
    protected final BluetoothDeviceProvider mDevice;
    /**
     * <p>
     * Bluetooth adapter provider, used to cancel discovery before connecting.
     * </p>
     */
    protected final BluetoothAdapterProvider mBluetoothAdapter;
    /**
     * <p>
     * Application's context.
     * </p>
     */
    protected final Context mContext;
    /**
     * Whether this instance has been registered as broadcast receiver.
     */
    protected boolean mReceiverRegistered = false;
    /**
     * <p>
     * Type of events published by the {@link ConnectionTask}.
     * </p>
     */
    protected enum Event {
        /**
         * The connection was established.
         */
        CONNECTED,
        /**
         * A command returned a result.
         */
        COMMAND,
        /**
         * Data was received from the device.
         */
        DATA,
        /**
         * An error occurred.
         */
        ERROR
    }

    /**
     * <p>
     * Connects to the device in the background and works off the queued commands.
     * </p>
     * <p>
     * Meant to be implemented in each subclass wrapping specific commands.
     * </p>
     */
    public abstract class ConnectionTask extends AsyncTask<BluetoothDeviceProvider, Object, Exception> {
        /**
         * <p>
         * Whether a connection retry loop is currently in progress in this object.
         * </p>
         * <p>
         * This gets unset when the connection loop ends or the task finishes.
         * </p>
         * <p>
         * Do not confuse this with {@link #isConnected()} - the connection loop can be run without a connection
         * present.
         * </p>
         */
        volatile boolean isConnecting = true;

        /**
         * The device specific commands to execute in the background.
         */
        protected volatile ConcurrentLinkedQueue<CommandSequence> mCommands = new ConcurrentLinkedQueue<CommandSequence>();

        /**
         * <p>
         * The socket of this connection task.
         * </p>
         */
        private volatile BluetoothSocketProvider mSocket = null;

        /**
         * <p>
         * The output stream to write to the socket.
         * </p>
         * <p>
         * It's initialized by {@link #doInBackground(BluetoothDeviceProvider...)}.
         * </p>
         */
        protected volatile OutputStream mOut = null;

        /**
         * <p>
         * The input stream to read from the socket.
         * </p>
         * <p>
         * It's initialized by {@link #doInBackground(BluetoothDeviceProvider...)}.
         * </p>
         */
        protected volatile InputStream mIn = null;

        /**
         * <p>
         * When to issue the next poll.
         * </p>
         */
        protected long mNextPoll = System.nanoTime();

        /**
         * Whether currently in command mode in {@link #workCommandQueue()}.
         */
        protected boolean mInCommandMode = false;

        /**
         * <p>
         * Constructs the {@code ConnectionTask}.
         * </p>
         */
        protected ConnectionTask() {
            super();
        }

        /**
         * <p>
         * Schedules the {@link CommandSequence} for execution.
         * </p>
         * 
         * @param command
         *            {@link CommandSequence} to schedule.
         */
        protected void addCommand(CommandSequence command) {
            mCommands.add(command);
        }

        /**
         * <p>
         * Connects to the given {@link BluetoothDeviceProvider}, retrying up to {@link #MAX_RETRIES} times.
         * </p>
         * <p>
         * After {@link #TRY_INSECURE_CONNECTION_AFTER_X_RETRIES} failed attempts, insecure connections are tried.
         * </p>
         * 
         * @return The last exception if no connection could be established, otherwise <code>null</code>.
         */
        @Override
        @SuppressWarnings("resource")
        protected Exception doInBackground(BluetoothDeviceProvider... args) {
            // Every connection starts with the flag cleared. CommandSequence.execute receives it
            // with each command in workCommandQueue().
            mInCommandMode = false;
            Exception lastError = null;
            BluetoothDeviceProvider dev = args[0];
            // isConnected() ends the loop after the first successful connect. With MAX_RETRIES at
            // 0 or below no attempt is made, lastError stays null and the method returns null, so
            // no ERROR event is published.
            for (int tries = 0; !isCancelled() && !isConnected() && tries < MAX_RETRIES; tries++) {
                Log.i(
                        "%s connection attempt %d of %d for device %s.",
                        (tries + 1 > TRY_INSECURE_CONNECTION_AFTER_X_RETRIES) ? "Insecure" : "Secure",
                        tries + 1,
                        MAX_RETRIES,
                        dev.getAddress()
                        );
                try {
                    // Attempts are counted from 1, so with a threshold of 3 and MAX_RETRIES of 5,
                    // attempts 1 to 3 are secure and 4 and 5 insecure. A threshold of 0 makes
                    // every attempt insecure, and one at or above MAX_RETRIES makes none insecure.
                    mSocket = (tries + 1 > TRY_INSECURE_CONNECTION_AFTER_X_RETRIES)
                            ? dev.createInsecureRfcommSocketToServiceRecord(sSerialDevice)
                            : dev.createRfcommSocketToServiceRecord(sSerialDevice);
                    // A null socket is neither connected nor an IOException, so the loop moves to
                    // the next attempt at once, without the retry wait and without setting
                    // lastError.
                    if (mSocket != null) {
                        mSocket.connect();
                    }
                } catch (IOException e) {
                    lastError = e;
                    Log.w(
                            "%s connection attempt %d of %d for device %s FAILED!",
                            (tries + 1 > TRY_INSECURE_CONNECTION_AFTER_X_RETRIES) ? "Insecure" : "Secure",
                            tries + 1,
                            MAX_RETRIES,
                            dev.getAddress()
                            );
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException e2) {
                        }
                    }
                    mSocket = null;
                    // Wait before the next attempt
                    try {
                        // The wait follows failed attempts only. AsyncTask.cancel(false) does not
                        // interrupt this thread, so a cancel is noticed only at the loop check
                        // after the wait ends.
                        Thread.sleep(Settings.getLong("retry_wait"));
                    } catch (InterruptedException e1) {
                        // Do not loop further if interrupted
                        break;
                    }
                }
            }
            // Cleared before the streams are fetched. From here on, callers see the task as
            // connected or as neither connecting nor connected.
            isConnecting = false;
            if (isConnected()) {
                try {
                    mOut = mSocket.getOutputStream();
                    mIn = mSocket.getInputStream();
                } catch (IOException e1) {
                    lastError = e1;
                    Log.w(lastError);
                }
            }
            // Both streams are required. Without them, the last connect or stream exception is
            // returned, or null if no attempt threw.
            if (mOut == null || mIn == null) {
                return lastError;
            }
            // CONNECTED is posted before this method returns, so listeners get it before
            // onPostExecute. Returning from doInBackground leads to onPostExecute or onCancelled,
            // which closes mSocket. The link therefore lasts only while doInBackground is still
            // running.
            publishProgress(Event.CONNECTED);
            return null;
        }

        /**
         * <p>
         * Whether a {@link CommandSequence} of the same class is already queued in the connection task.
         * </p>
         * 
         * @param command
         *            {@link CommandSequence} to check.
         * @return Whether the command is already queued for execution.
         */
        protected boolean isCommandQueued(CommandSequence command) {
            return isCommandQueued(command.getClass());
        }

        /**
         * <p>
         * Whether a {@link CommandSequence} of the specified class is already queued in the connection task.
         * </p>
         * 
         * @param command
         *            {@link CommandSequence} class to check.
         * @return Whether the command is already queued for execution.
         */
        protected boolean isCommandQueued(Class<? extends CommandSequence> command) {
            for (CommandSequence c : mCommands) {
                // Exact class match, so a subclass of the queued command's class does not count as
                // queued.
                if (c.getClass() == command) {
                    return true;
                }
            }
            return false;
        }

        /**
         * <p>
         * Whether the connection task has managed to acquire and connect a serial connection socket.
         * </p>
         * <p>
         * Do not confuse this with {@link #isConnecting} - the connection loop can be run without a connection
         * present.
         * </p>
         * 
         * @return Whether the specified device is connected.
         */
        protected boolean isConnected() {
            boolean hasSocket = mSocket != null && mSocket.isConnected();
            boolean isConnected = hasSocket;
            if (hasSocket) {
                // Check that the input stream is still usable
                try {
                    InputStream istrm = mSocket.getInputStream();
                    // available() throws IOException once the stream is closed, and such a stream
                    // counts as disconnected. The > -1 test only excludes a null stream or an
                    // exception.
                    isConnected = istrm != null && (istrm.available() > -1);
                } catch (IOException e) {
                    isConnected = false;
                }
            }
            return isConnected;
        }

        /**
         * <p>
         * Handles cancellation like a regular finish.
         * </p>
         * 
         * @see #onPostExecute(Exception)
         */
        @Override
        protected void onCancelled(Exception e) {
            // On cancel, AsyncTask passes the doInBackground result here, so a cancelled task
            // still reports its error, resets the status and closes the socket.
            onPostExecute(e);
        }

        /**
         * <p>
         * Reports the error if any, resets the status and closes the socket.
         * </p>
         * <p>
         * The {@link Event#ERROR} event is fired prior to invoking {@link BluetoothSocketProvider#close()}.
         * </p>
         * 
         * @see #onProgressUpdate(Object...)
         */
        @Override
        protected void onPostExecute(Exception e) {
            isConnecting = false;
            if (e != null) {
                // Called directly, not via publishProgress, because onPostExecute already runs on
                // the UI thread. The error is delivered before the socket closes.
                onProgressUpdate(Event.ERROR, e);
            }
            // Reset status and notify the receivers
            if (mLastStatus != HaleDevice.Status.UNKNOWN) {
                mLastStatus = HaleDevice.Status.UNKNOWN;
                for (OnStatusChangeListener listener : mOnStatusChangeListeners.values()) {
                    listener.onStatusChange(HaleDevice.this, mLastStatus);
                }
            }
            // Close failures are ignored and the socket is dropped anyway. onClose fires only if
            // this task ever held a socket, so a task whose socket was never created or was
            // dropped after a failed attempt fires no onClose.
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e1) {
                }
                mSocket = null;
                // Notify the receivers
                for (OnCloseListener listener : mOnCloseListeners.values()) {
                    listener.onClose(HaleDevice.this);
                }
            }
        }

        /**
         * <p>
         * Dispatches the published {@link Event} to the respective handlers and listeners.
         * </p>
         * 
         * @param progress
         *            First parameter contains the {@link Event}, the following ones the respective data.
         * 
         * @see #onPostExecute(Exception)
         */
        @Override
        protected void onProgressUpdate(Object... progress) {
            // progress[0] must be an Event. The other slots follow a fixed layout: COMMAND is
            // [Event, Class, String], DATA is [Event, String] and ERROR is [Event, Exception].
            switch ((Event) progress[0]) {
            case CONNECTED:
                for (OnConnectListener listener : mOnConnectListeners.values()) {
                    listener.onConnect(HaleDevice.this);
                }
                break;
            case COMMAND:
                // The result is null when the command threw an exception that did not stop the
                // queue.
                HaleDevice.this.onCommandResult((Class<?>) progress[1], (String) progress[2]);
                break;
            case DATA:
                HaleDevice.this.onData((String) progress[1]);
                break;
            case ERROR:
                for (OnErrorListener listener : mOnErrorListeners.values()) {
                    listener.onError(HaleDevice.this, (Exception) progress[1]);
                }
                break;
            default:
                break;
            }
        }

        /**
         * <p>
         * Executes the queued commands on the serial profile connection and publishes their results.
         * </p>
         * 
         * @return <code>false</code> if a command failed with a connection error or triggers a reboot, otherwise
         *         <code>true</code>.
         */
        protected boolean workCommandQueue() {
            // peek() followed by poll() is sound only while this task is the sole consumer of
            // mCommands. Otherwise next could be null.
            while (!isCancelled() && mCommands.peek() != null) {
                CommandSequence next = mCommands.poll();
                Class<? extends CommandSequence> command = next.getClass();
                String response = null;
                try {
                    response = next.execute(mIn, mOut, mInCommandMode);
                    Log.d("Command \"%s\" succeeded: \"%s\"", command.getSimpleName(), response);
                } catch (Exception e) {
                    Log.w(e);
                    publishProgress(Event.ERROR, e);
                    // Connection-level failures stop the queue and return false. Any other
                    // exception is only reported: the mode flags below still apply and COMMAND is
                    // published with a null response.
                    if (e instanceof IOException
                            || e instanceof TimeoutException
                            || e instanceof UnexpectedResponseException) {
                        return false;
                    }
                }
                if (next.staysInCommandMode) {
                    mInCommandMode = true;
                }
                // Checked after staysInCommandMode, so a command with both flags leaves command
                // mode cleared.
                if (next.leavesCommandMode) {
                    mInCommandMode = false;
                }
                publishProgress(Event.COMMAND, command, response);
                // The result is published before stopping. Commands still queued stay in this
                // task's own queue, and a replacement ConnectionTask starts with an empty one.
                if (next.triggersReboot) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * <p>
     * Instantiates a {@link HaleDevice} with the specified MAC address.
     * </p>
     * 
     * @param context
     *            Application's context.
     * @param bluetooth
     *            The Bluetooth adapter provider.
     * @param mac
     *            MAC address of the {@link BluetoothDevice}/{@link BluetoothDeviceProvider}.
     */
    HaleDevice(Context context, BluetoothAdapterProvider bluetooth, final String mac) {
        this(context, bluetooth, bluetooth.getRemoteDevice(mac));
    }

    /**
     * <p>
     * Instantiates a {@link HaleDevice} with the specified Bluetooth adapter and device.
     * </p>
     * 
     * @param context
     *            Application's context.
     * @param bluetooth
     *            The Bluetooth adapter provider.
     * @param dev
     *            The Bluetooth device.
     */
    protected HaleDevice(final Context context, final BluetoothAdapterProvider bluetooth, final BluetoothDeviceProvider dev) {
        // The application context keeps the receiver registered in connect() tied to the
        // application rather than to a caller's Activity.
        mContext = context.getApplicationContext();
        mBluetoothAdapter = bluetooth;
        mDevice = dev;
        // Static call, so each new instance applies the configured level again.
        Log.setLogLevel(Settings.getInt("log_level"));
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Events:
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnBluetoothVersionListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnBluetoothVersionListener> mOnBluetoothVersionListeners =
            new ConcurrentHashMap<Integer, HaleDevice.OnBluetoothVersionListener>();
    /**
     * <p>
     * Event listener interface for the Bluetooth module version.
     * </p>
     */
    public interface OnBluetoothVersionListener {
        /**
         * <p>
         * Receives the Bluetooth module version.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param version
         *            Bluetooth module's version information.
         * 
         * @see HaleDevice#fetchBluetoothVersion()
         */
        public void onVersion(HaleDevice device, String version);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnCloseListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnCloseListener> mOnCloseListeners = new ConcurrentHashMap<Integer, HaleDevice.OnCloseListener>();

    /**
     * <p>
     * Event listener interface for closed connections.
     * </p>
     */
    public interface OnCloseListener {
        /**
         * <p>
         * Triggered when the connection socket got closed.
         * </p>
         * 
         * @param device
         *            The source of this event.
         */
        public void onClose(HaleDevice device);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnConnectListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnConnectListener> mOnConnectListeners = new ConcurrentHashMap<Integer, HaleDevice.OnConnectListener>();

    /**
     * <p>
     * Event listener interface for established connections.
     * </p>
     */
    public interface OnConnectListener {
        /**
         * <p>
         * Triggered when the connection is established and the streams are available.
         * </p>
         * 
         * @param device
         *            The source of this event.
         */
        public void onConnect(final HaleDevice device);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnErrorListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnErrorListener> mOnErrorListeners = new ConcurrentHashMap<Integer, HaleDevice.OnErrorListener>();

    /**
     * <p>
     * Event listener interface for errors.
     * </p>
     */
    public interface OnErrorListener {
        /**
         * <p>
         * Triggered by connection failures and failed commands.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param e
         *            Reporting the error.
         */
        public void onError(HaleDevice device, Exception e);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnPowerListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnPowerListener> mOnPowerListeners = new ConcurrentHashMap<Integer, HaleDevice.OnPowerListener>();

    /**
     * <p>
     * Event listener interface for the transmit power.
     * </p>
     */
    public interface OnPowerListener {
        /**
         * <p>
         * Receives the current transmit power level of the Bluetooth module.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param power
         *            Estimated transmit power tier, or <code>null</code> if unknown.
         * @param requested
         *            Bluetooth module's transmit power in dBm, or <code>null</code> if unknown.
         * 
         * @see HaleDevice#fetchTransmitPower()
         */
        public void onPower(HaleDevice device, Power power, Integer requested);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnStatusChangeListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnStatusChangeListener> mOnStatusChangeListeners =
            new ConcurrentHashMap<Integer, HaleDevice.OnStatusChangeListener>();

    /**
     * <p>
     * Event listener interface for status changes.
     * </p>
     */
    public interface OnStatusChangeListener {
        /**
         * <p>
         * Triggered when taximeter status changed.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param status
         *            Current reported taxi status.
         * 
         * @see HaleDevice#getTaxiStatus()
         */
        public void onStatusChange(HaleDevice device, Status status);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnStatusListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnStatusListener> mOnStatusListeners = new ConcurrentHashMap<Integer, HaleDevice.OnStatusListener>();

    /**
     * <p>
     * Event listener interface for received status.
     * </p>
     */
    public interface OnStatusListener {
        /**
         * <p>
         * Triggered upon receiving a status from the taximeter.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param status
         *            Current reported taxi status.
         * 
         * @see HaleDevice#getTaxiStatus()
         */
        void onStatus(HaleDevice device, Status status);
    }

    /**
     * <p>
     * Events will be passed to classes implementing {@link OnTripListener}.
     * </p>
     */
    protected final ConcurrentHashMap<Integer, OnTripListener> mOnTripListeners = new ConcurrentHashMap<Integer, HaleDevice.OnTripListener>();

    /**
     * <p>
     * Event listener interface for trips.
     * </p>
     */
    public interface OnTripListener {
        /**
         * <p>
         * Receives a trip from the taximeter.
         * </p>
         * 
         * @param device
         *            The source of this event.
         * @param trip
         *            Trip data.
         * @param source
         *            The raw data of the trip.
         */
        public void onTrip(final HaleDevice device, final Trip trip, final String source);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Types:
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * State of the taximeter.
     * </p>
     */
    public enum Status {
        /**
         * The taximeter status is not known.
         */
        UNKNOWN,
        /**
         * The taxi is currently not hired.
         */
        FOR_HIRE,
        /**
         * The taxi is hired.
         */
        HIRED,
        /**
         * The taxi is stopped.
         */
        STOPPED
    }

    /**
     * <p>
     * Tiers of the transmit power of the Bluetooth module.
     * </p>
     */
    public enum Power {
        /**
         * Low transmit power.
         */
        LOW,
        /**
         * Medium transmit power.
         */
        MEDIUM,
        /**
         * High transmit power.
         */
        HIGH
    }

    /**
     * <p>
     * Background thread to (re-)connect the device.
     * </p>
     * <p>
     * The implementations just provide a {@link ConnectionTask} which gets executed asynchronously.
     * </p>
     */
    public abstract class WatchThread extends Thread {
        /**
         * Whether {@link Thread#run()} should loop or is to run only once.
         */
        protected volatile boolean runOnce = false;

        /**
         * <p>
         * Creates a new connection task for the device.
         * </p>
         * 
         * @return The new background task.
         */
        protected abstract ConnectionTask getNewConnectionTask();

        /**
         * <p>
         * (Re-)Attempts the connection every {@link HaleDevice#WATCH_INTERVAL} milliseconds, or once if
         * {@link #runOnce} is set.
         * </p>
         * 
         * @see #runOnce
         * @see HaleDevice#mConnectionTask
         */
        @Override
        public void run() {
            while (!isInterrupted()) {
                // mConnectionTask is volatile and may be cleared from the UI thread by onReceive,
                // so every read checks it for null again.
                boolean connectionTaskAlive = mConnectionTask != null && !mConnectionTask.isCancelled();
                boolean isConnected = connectionTaskAlive && mConnectionTask != null && mConnectionTask.isConnected();
                boolean isConnecting = connectionTaskAlive && mConnectionTask != null && mConnectionTask.isConnecting;
                // With runOnce set, a new task is started even if the current one is connected or
                // still connecting.
                if (!runOnce && connectionTaskAlive && (isConnected || isConnecting)) {
                    // Nothing to do, connection task intact
                } else {

                    Log.i(
                            runOnce
                                    ? (isConnected
                                            ? "Force reconnect of apparently connected device %s."
                                            : isConnecting
                                                    ? "Force reconnect while already trying to connect device %s."
                                                    : connectionTaskAlive
                                                            ? "Reconnect disconnected device %s."
                                                            : "Connect device %s.")
                                    : "Watcher: (Re-)connect disconnected device %s.",
                            mDevice.getAddress()
                            );
                    // The old task is cancelled first so that only one task ever holds a socket to
                    // the device. Discovery is cancelled because a running Bluetooth discovery
                    // disturbs RFCOMM connects.
                    cancelConnectionTask();
                    mBluetoothAdapter.cancelDiscovery();
                    final ConnectionTask task = getNewConnectionTask();
                    mConnectionTask = task;
                    // The thread pool executor keeps this long-running task from blocking
                    // AsyncTasks on the default serial executor. mDevice becomes args[0] in
                    // doInBackground.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDevice);

                }
                // A runOnce pass ends the thread after starting at most one task.
                if (runOnce) {
                    return;
                }

                try {
                    // Wait before checking the connection again
                    Thread.sleep(WATCH_INTERVAL);
                } catch (InterruptedException e) {
                    // close() interrupts the thread. An interrupt during the wait ends it here,
                    // and one at any other time ends it at the loop check.
                    break;
                }
            }
            Log.i("Watcher: Got stopped.");
        }
    };

    ///////////////////////////////////////////////////////////////////////////////
    // Getters/Setters:
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Latest known taximeter status.
     * </p>
     */
    protected Status mLastStatus = Status.UNKNOWN;

    /**
     * <p>
     * Latest fetched trip.
     * </p>
     */
    protected Trip mLastTrip = null;

    /**
     * <p>
     * Latest printout, or <code>null</code> if none.
     * </p>
     */
    protected String mLastPrintout = null;

    /**
     * <p>
     * Returns the MAC address of the device.
     * </p>
     * 
     * @return The MAC address.
     */
    public String getMac() {
        return mDevice.getAddress();
    }

    /**
     * <p>
     * Returns the latest known taximeter status.
     * </p>
     * 
     * @return The status as {@link Status}.
     */
    public Status getTaxiStatus() {
        return mLastStatus;
    }

    /**
     * <p>
     * Whether the {@link ConnectionTask} is alive, was not {@link AsyncTask#cancel(boolean) cancelled} and is
     * connected.
     * </p>
     * 
     * @return Whether the device is connected.
     */
    public boolean isConnected() {
        final ConnectionTask task = mConnectionTask;
        return task != null && !task.isCancelled() && task.isConnected();
    }

    /**
     * <p>
     * Whether the {@link ConnectionTask} is alive, was not {@link AsyncTask#cancel(boolean) cancelled} and is
     * still trying to connect.
     * </p>
     * 
     * @return Whether a connection attempt is in progress.
     */
    public boolean isConnecting() {
        final ConnectionTask task = mConnectionTask;
        return task != null && !task.isCancelled() && task.isConnecting;
    }

    /**
     * <p>
     * Method invoked from {@link ConnectionTask#onProgressUpdate(Object[])} on returns from {@link CommandSequence}s.
     * </p>
     * 
     * @param clazz
     *            The class of the returning command.
     * @param result
     *            The result of the command.
     */
    protected void onCommandResult(Class<?> clazz, String result) {
        if (clazz == BluetoothVersion.class) {
            for (OnBluetoothVersionListener listener : mOnBluetoothVersionListeners.values()) {
                listener.onVersion(this, result);
            }
        } else if (clazz == TransmitPower.class) {
            // result must be a decimal integer string such as "4". A null result gives both power
            // and dBm as null.
            Integer dBm = result == null ? null : Integer.valueOf(result);
            Power power = null;
            if (dBm != null) {
                // Tiers: 6 and up is HIGH, -4 and below is LOW, anything else is MEDIUM. For
                // example, 6 gives HIGH, 5 gives MEDIUM and -4 gives LOW.
                power = dBm.intValue() >= 6 ? Power.HIGH : dBm.intValue() <= -4 ? Power.LOW : Power.MEDIUM;
            }
            for (OnPowerListener listener : mOnPowerListeners.values()) {
                listener.onPower(this, power, dBm);
            }
        }
    }

    /**
     * <p>
     * Method invoked from {@link ConnectionTask#onProgressUpdate(Object[])} on received data.
     * </p>
     * 
     * @param raw
     *            The raw data received from the specific device.
     */
    protected abstract void onData(String raw);

    ///////////////////////////////////////////////////////////////////////////////
    // Callback receiver methods:
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Cancels the connection task when this device disconnects or Bluetooth gets turned off.
     * </p>
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // MockBluetoothDevice extras are accepted alongside real ones so that test intents
            // take the same path.
            Parcelable extra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = null;
            if (extra instanceof BluetoothDevice) {
                mac = ((BluetoothDevice) extra).getAddress();
            } else if (extra instanceof MockBluetoothDevice) {
                mac = ((MockBluetoothDevice) extra).getAddress();
            }
            // Ignore disconnects of other devices
            if (extra == null || mac == null || !mac.equals(mDevice.getAddress())) {
                return;
            }
        } else {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                return;
            }
            // A missing state extra defaults to STATE_OFF and so also cancels the task.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
        }
        // Only the task is cancelled. A looping watch thread starts a new one on its next pass.
        cancelConnectionTask();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Operation methods which control the device:
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Add a new listener to receive the Bluetooth module version.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnBluetoothVersionListener(OnBluetoothVersionListener listener) {
        // Listeners are keyed by hashCode, so adding the same listener twice keeps one entry. A
        // different listener with an equal hashCode replaces the earlier one, and any object with
        // that hashCode removes it. A null listener throws NullPointerException.
        mOnBluetoothVersionListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Add a new {@link OnCloseListener}.
     * </p>
     * 
     * @param listener
     *            The listener to add.
     */
    public void addOnCloseListener(final OnCloseListener listener) {
        mOnCloseListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Add a new {@link OnConnectListener}.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnConnectListener(final OnConnectListener listener) {
        mOnConnectListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Add a new {@link OnErrorListener}.
     * </p>
     * 
     * @param listener
     *            The listener to add.
     */
    public void addOnErrorListener(final OnErrorListener listener) {
        mOnErrorListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Add a new listener to receive the transmit power of the Bluetooth module.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnPowerListener(OnPowerListener listener) {
        mOnPowerListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Adds a new {@link OnStatusChangeListener}.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnStatusChangeListener(final OnStatusChangeListener listener) {
        mOnStatusChangeListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Adds a new {@link OnStatusListener}.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnStatusListener(final OnStatusListener listener) {
        mOnStatusListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Add a new listener to receive trips from the taximeter.
     * </p>
     * 
     * @param listener
     *            The listener that will be called.
     */
    public void addOnTripListener(OnTripListener listener) {
        mOnTripListeners.put(listener.hashCode(), listener);
    }

    /**
     * <p>
     * Cancels the connection task if one is alive.
     * </p>
     */
    protected void cancelConnectionTask() {
        if (mConnectionTask != null) {
            // cancel(false) does not interrupt the background thread. The field is cleared so
            // isConnected() and isConnecting() report false at once, while the socket is closed
            // later in onCancelled.
            mConnectionTask.cancel(false);
            mConnectionTask = null;
        }
    }

    /**
     * <p>
     * Frees the resources.
     * </p>
     * <p>
     * Unregisters the broadcast receiver, stops the watch thread and cancels the connection task.
     * </p>
     */
    @Override
    public void close() {
        // The receiver is unregistered first so no broadcast can cancel or race the teardown. The
        // watch thread is stopped before the task so it does not start a replacement. Each step is
        // guarded, so close() can run repeatedly, as finalize() does.
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(this);
            mReceiverRegistered = false;
        }
        if (mWatchThread != null) {
            mWatchThread.interrupt();
            mWatchThread = null;
        }
        cancelConnectionTask();
    }

    /**
     * <p>
     * Connects the device once.
     * </p>
     * 
     * @see #connect(boolean)
     */
    public void connect() {
        connect(false);
    }

    /**
     * <p>
     * Starts a thread for connecting the device.
     * </p>
     * <p>
     * With <code>force</code> set, a watch thread is started that re-connects on connection loss, unless one is
     * already running. Otherwise a single (re-)connect is performed.
     * </p>
     * 
     * @param force
     *            Whether to keep the connection supervised.
     */
    public void connect(boolean force) {
        // Registered once per instance on the application context and unregistered only by
        // close().
        if (!mReceiverRegistered) {
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            mContext.registerReceiver(this, filter);
            mReceiverRegistered = true;
        }

        if (force) {
            // A live watcher is kept as it is, including one started with runOnce, which still
            // ends after its pass.
            if (mWatchThread != null && mWatchThread.isAlive() && !mWatchThread.isInterrupted()) {
                return;
            }
            mWatchThread = getNewWatchThread();
        } else {
            if (mWatchThread != null && mWatchThread.isAlive() && !mWatchThread.isInterrupted()) {
                // A looping watcher given runOnce does one forced reconnect on its next pass,
                // after up to WATCH_INTERVAL, and then exits. Calling connect() therefore ends
                // supervision started by connect(true).
                mWatchThread.runOnce = true;
                return;
            } else {
                mWatchThread = getNewWatchThread();
                // Set before start() so the first pass already sees it.
                mWatchThread.runOnce = true;
            };
        }
        mWatchThread.start();
    }

    /**
     * <p>
     * Queues the specified command.
     * </p>
     * <p>
     * The {@link CommandSequence}s can only be queued when connecting or connected, otherwise a
     * {@link NotYetConnectedException} is thrown.
     * </p>
     * 
     * @param command
     *            Command to execute on the connected device.
     * @throws NotYetConnectedException
     */
    protected void execute(CommandSequence command) throws NotYetConnectedException {
        execute(command, false);
    }

    /**
     * <p>
     * Queues the specified command.
     * </p>
     * <p>
     * The {@link CommandSequence}s can only be queued when connecting or connected, otherwise a
     * {@link NotYetConnectedException} is thrown.
     * </p>
     * 
     * @param command
     *            Command to execute on the connected device.
     * @param once
     *            If true, the command is not queued if a command of the same class is already queued.
     * 
     * @throws NotYetConnectedException
     */
    protected void execute(CommandSequence command, boolean once) throws NotYetConnectedException {
        // Commands are accepted while connecting, so they may wait in the queue until the link is
        // up. They belong to the current task and are dropped with it if the watcher replaces it.
        final ConnectionTask task = mConnectionTask;
        if (task == null || task.isCancelled() || (!task.isConnecting && !task.isConnected())) {
            throw new NotYetConnectedException();
        }
        // Duplicates are judged by exact class, e.g. a second SetTransmitPower with another value
        // is skipped.
        if (once && task.isCommandQueued(command)) {
            return;
        }
        task.addCommand(command);
    };

    /**
     * <p>
     * Queues the command to fetch the software version of the Bluetooth module.
     * </p>
     * <p>
     * The result is passed to the registered {@link OnBluetoothVersionListener}s.
     * </p>
     * 
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     * 
     * @see #addOnBluetoothVersionListener(OnBluetoothVersionListener)
     */
    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new BluetoothVersion());
    }

    /**
     * <p>
     * Fetches the trip stored in the device.
     * </p>
     * 
     * @throws NotYetConnectedException
     */
    abstract public void fetchStoredTrip() throws NotYetConnectedException;

    /**
     * <p>
     * Queues commands to fix the UART baud rate and the transmit power of the Bluetooth module, unless such
     * commands are already queued.
     * </p>
     * 
     * @throws NotYetConnectedException
     */
    public void fixBluetoothModuleConf() throws NotYetConnectedException {
        // The baud rate command is queued ahead of the power command, and each is skipped only if
        // its own class is already queued.
        execute(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_1200N), true);
        execute(new SetTransmitPower(6), true);
    }

    /**
     * <p>
     * Queues the command to fetch the transmit power of the Bluetooth module.
     * </p>
     * <p>
     * The result is passed to the registered {@link OnPowerListener}s.
     * </p>
     * 
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     * 
     * @see #addOnPowerListener(OnPowerListener)
     */
    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        execute(new TransmitPower());
    }

    /**
     * <p>
     * Logs an error if {@link #close()} was not called before and frees the resources.
     * </p>
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Any of these still set means close() was not called.
        if (mReceiverRegistered || mWatchThread != null || mConnectionTask != null) {
            Log.e(
                    "You should call #close when you don't need this %s instance anymore! " +
                            "Issues will arise if you connect multiple instances to the same physical device!",
                            getClass().getName()
                            );
        }
        close();
    }

    /**
     * Factory method to create a new watch thread.
     * 
     * @return New watch thread.
     */
    protected abstract WatchThread getNewWatchThread();

    /**
     * <p>
     * Sets the transmit power of the Bluetooth module in dBm.
     * </p>
     * 
     * @param power
     *            The transmit power in dBm.
     * @throws NotYetConnectedException
     * @throws CommandCurrentlyUnavailableException
     */
    abstract public void setTransmitPower(final int power) throws NotYetConnectedException, CommandCurrentlyUnavailableException;

    /**
     * <p>
     * Sets the transmit power of the Bluetooth module in defined tiers.
     * </p>
     * 
     * @see #fetchTransmitPower()
     */
    public void setTransmitPower(Power power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        // These values fall into the matching tiers of onCommandResult: -5 is at most -4 (LOW), 2
        // is MEDIUM and 6 is at least 6 (HIGH). A null power throws NullPointerException at the
        // switch.
        int dBm = 2;
        switch (power) {
        case LOW:
            dBm = -5;
            break;
        case MEDIUM:
            dBm = 2;
            break;
        case HIGH:
            dBm = 6;
            break;
        default:
            break;
        }
        setTransmitPower(dBm);
    }

    /**
     * <p>
     * Remove this {@link OnBluetoothVersionListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnBluetoothVersionListener(OnBluetoothVersionListener listener) {
        mOnBluetoothVersionListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Remove this {@link OnCloseListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnCloseListener(OnCloseListener listener) {
        mOnCloseListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Remove this {@link OnConnectListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnConnectListener(OnConnectListener listener) {
        mOnConnectListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Remove this {@link OnErrorListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnErrorListener(OnErrorListener listener) {
        mOnErrorListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Remove this {@link OnPowerListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnPowerListener(OnPowerListener listener) {
        mOnPowerListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Removes the specified {@link OnStatusChangeListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Removes the specified {@link OnStatusListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnStatusListener(OnStatusListener listener) {
        mOnStatusListeners.remove(listener.hashCode());
    }

    /**
     * <p>
     * Remove this {@link OnTripListener}.
     * </p>
     * 
     * @param listener
     *            The event listener to be removed.
     */
    public void removeOnTripListener(OnTripListener listener) {
        mOnTripListeners.remove(listener.hashCode());
    }
}
