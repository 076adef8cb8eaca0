/*
 * Drives a Bluetooth-connected receipt printer that also reports taximeter status and trips. The
 * printer's connection task loops over the shared command queue: it turns off echo once, then
 * queues a status query every polling interval. Each finished command comes back through
 * onCommandResult, which dispatches on the command class. Status answers drive the automatic trip
 * fetch. A change from HIRED or STOPPED to FOR_HIRE schedules StoredPrintout then StoredTrip, and
 * StoredTrip answers are retried until a new trip arrives. The public fetch and print methods only
 * queue commands; their results reach registered listeners asynchronously.
 */
package at.hale.toolkit;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

public class Printer
    extends HaleDevice
{
    /**
     * Called from onCommandResult with the device's answer to every Print command.
     */
    public interface OnFinishedListener
    {
        public void onFinished(final HaleDevice device, final String lastPrintout);
    }

    /**
     * Receives the fields parsed from the three-line PrinterFirmwareInfo result; name, charset and
     * releaseDate are each null when that line is missing, empty or not a number.
     */
    public interface OnFirmwareInfoListener
    {
        public void onFirmwareInfo(
            final HaleDevice device,
            final String name,
            final Charset charset,
            final Calendar releaseDate);
    }

    /**
     * Background loop for one connection: it reuses the base connect step, then keeps the command
     * queue running until the task is cancelled, the queue reports failure or the thread is
     * interrupted.
     */
    protected class MyConnectionTask
        extends HaleDevice.ConnectionTask
    {
        protected MyConnectionTask()
        {
        }

        @Override
        protected Exception doInBackground(final BluetoothDeviceProvider... params)
        {
            final Exception simpleResult = super.doInBackground(params);
            // A non-null base result means the connection failed, so no commands are queued or
            // polled.
            if (simpleResult != null)
            {
                return simpleResult;
            }

            // The check keeps a second TurnOffEcho out of the queue if one is still waiting from
            // an earlier connection attempt.
            if (!isCommandQueued(TurnOffEcho.class))
            {
                mCommands.add(new TurnOffEcho());
            }

            while (!isCancelled())
            {
                final long currentTime = System.nanoTime();
                // mNextPoll is compared with System.nanoTime, so STATUS_POLLING_INTERVAL is in
                // nanoseconds here; at most one status query waits in the queue at a time.
                if (currentTime > mNextPoll)
                {
                    if (!isCommandQueued(TaxiStatusViaPrinter.class))
                    {
                        mCommands.add(new TaxiStatusViaPrinter());
                    }
                    mNextPoll = System.nanoTime() + STATUS_POLLING_INTERVAL;
                }

                // A false return ends the loop, but the task still returns null rather than an
                // exception.
                if (!workCommandQueue())
                {
                    break;
                }

                try
                {
                    // Short pause between queue passes, one hundredth of READ_DATA_TIMEOUT, so the
                    // loop does not spin.
                    Thread.sleep(READ_DATA_TIMEOUT / 100);
                }
                catch (final InterruptedException e)
                {
                    break;
                }
            }
            return null;
        }
    }

    protected class MyWatchThread
        extends HaleDevice.WatchThread
    {
        @Override
        protected HaleDevice.ConnectionTask getNewConnectionTask()
        {
            return new MyConnectionTask();
        }
    }

    /**
     * True while a trip fetch was started by a status change rather than by the caller; while set,
     * trip errors are not reported and empty or repeated trips are fetched again.
     */
    protected boolean mIsAutoTripTrigger = false;

    protected final Handler mHandler = new Handler();

    /**
     * Retry target posted on mHandler by the StoredTrip branch and removed by the FOR_HIRE branch;
     * a NotYetConnectedException during a retry is dropped.
     */
    protected final Runnable mFetchStoredTripCallback = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                fetchStoredTrip();
            }
            catch (final NotYetConnectedException e)
            {
            }
        }
    };

    /**
     * Keyed by listener.hashCode(), so adding the same listener twice keeps one entry, and a
     * listener with an equal hash code replaces the one already stored.
     */
    protected final ConcurrentHashMap<Integer, OnFinishedListener> mOnFinishedListeners =
        new ConcurrentHashMap<Integer, Printer.OnFinishedListener>();

    protected final ConcurrentHashMap<Integer, OnFirmwareInfoListener> mOnFirmwareInfoListeners =
        new ConcurrentHashMap<Integer, Printer.OnFirmwareInfoListener>();

    /**
     * Both bytes stay null until a TaximeterVersion answer passes the header check; together they
     * choose which Trip constructor parses stored trips.
     */
    private Byte deviceCategoryByte;
    private Byte deviceTypeByte;

    public Printer(
        final Context context,
        final android.bluetooth.BluetoothAdapter adapter,
        final android.bluetooth.BluetoothDevice device)
    {
        super(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(device));
    }

    public Printer(
        final Context context,
        final android.bluetooth.BluetoothAdapter adapter,
        final String macAdress)
    {
        super(context, new AndroidBluetoothAdapter(adapter), macAdress);
    }

    public Printer(
        final Context context,
        final android.bluetooth.BluetoothDevice device)
    {
        super(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(device));
    }

    public Printer(
        final Context context,
        final BluetoothAdapterProvider adapter,
        final BluetoothDeviceProvider device)
    {
        super(context, adapter, device);
    }

    public Printer(
        final Context context,
        final BluetoothAdapterProvider adapter,
        final String macAdress)
    {
        super(context, adapter, macAdress);
    }

    public Printer(
        final Context context,
        final String macAdress)
    {
        super(context, new AndroidBluetoothAdapter(), macAdress);
    }

    /**
     * Only used for logging. It turns CRs into line breaks and returns the last space-separated
     * token of the first line that starts with "CENA VOZNJE", e.g. "CENA VOZNJE 12.50" gives
     * "12.50"; with no such line it returns a fixed marker text.
     */
    private String getAmount(final String printout)
    {
        final String cleanPrintoutText = printout.replace("\r", "\n");
        final String[] splittedPrintout = cleanPrintoutText.split("\n");
        for (int i = 0; i < splittedPrintout.length; i++)
        {
            final String line = splittedPrintout[i];
            if (line != null && line.indexOf("CENA VOZNJE") == 0)
            {
                final String[] amount = line.split(" ");

                return amount[amount.length - 1];
            }
        }

        return "Missing amount !!!";
    }

    public void addOnFinishedListener(final OnFinishedListener listener)
    {
        mOnFinishedListeners.put(listener.hashCode(), listener);
    }

    public void addOnFirmwareInfoListener(final OnFirmwareInfoListener listener)
    {
        mOnFirmwareInfoListeners.put(listener.hashCode(), listener);
    }

    @Override
    public void fetchBluetoothVersion()
        throws NotYetConnectedException,
            CommandCurrentlyUnavailableException
    {
        super.fetchBluetoothVersion();
    }

    public void fetchFirmwareInfo()
        throws NotYetConnectedException
    {
        execute(new PrinterFirmwareInfo());
    }

    /**
     * Returns at once; after a 3000 ms delay the runnable queues StoredPrintout before StoredTrip,
     * so mLastPrintout is normally set by the time the trip is handed to OnTripListener.
     */
    @Override
    public void fetchStoredTrip() throws NotYetConnectedException
    {
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {

                    execute(new StoredPrintout());
                    execute(new StoredTrip());
                }
                catch (NotYetConnectedException e)
                {
                    e.printStackTrace();
                    // The exception is thrown inside the delayed runnable, so it cannot reach the
                    // caller and goes to the error listeners instead.
                    for (final OnErrorListener listener : mOnErrorListeners.values())
                    {
                        listener.onError(Printer.this, e);
                    }
                }
            }
        }, 3 * 1000);
    }

    public void fetchTaximeterVersion()
        throws NotYetConnectedException
    {
        execute(new TaximeterVersion());
    }

    @Override
    public void fetchTransmitPower()
        throws NotYetConnectedException,
            CommandCurrentlyUnavailableException
    {
        super.fetchTransmitPower();
    }

    @Override
    public void fixBluetoothModuleConf()
        throws NotYetConnectedException
    {
        // FixConfMode is queued with the extra flag before the base class adds its own steps.
        execute(new FixConfMode(), true);
        super.fixBluetoothModuleConf();
    }

    @Override
    protected HaleDevice.WatchThread getNewWatchThread()
    {
        return new MyWatchThread();
    }

    @Override
    protected void onCommandResult(
        final Class<?> commandType,
        final String result)
    {
        super.onCommandResult(commandType, result);

        // Every status answer goes to OnStatusListener; only a change from mLastStatus reaches
        // OnStatusChangeListener.
        if (commandType == TaxiStatusViaPrinter.class)
        {
            final Status answer = Status.valueOf(result);
            for (final OnStatusListener listener : mOnStatusListeners.values())
            {
                listener.onStatus(this, answer);
            }

            if (mLastStatus != answer)
            {
                // A trip that ends without a reported stop passes through STOPPED first.
                if (mLastStatus == Status.HIRED && answer == Status.FOR_HIRE)
                {
                    // After this assignment the next check sees STOPPED, so HIRED to FOR_HIRE also
                    // starts the automatic fetch, and listeners get STOPPED followed by FOR_HIRE.
                    mLastStatus = Status.STOPPED;
                    for (final OnStatusChangeListener listener : mOnStatusChangeListeners.values())
                    {
                        listener.onStatusChange(this, mLastStatus);
                    }
                }
                if (mLastStatus == Status.STOPPED && answer == Status.FOR_HIRE)
                {
                    try
                    {
                        // The flag is set before fetchStoredTrip, so the StoredTrip answer is
                        // treated as automatic even if fetching fails.
                        mIsAutoTripTrigger = true;
                        fetchStoredTrip();
                    }
                    catch (final NotYetConnectedException ignore)
                    {
                    }

                    mLastStatus = answer;
                    for (final OnStatusChangeListener listener : mOnStatusChangeListeners.values())
                    {
                        listener.onStatusChange(this, mLastStatus);
                    }
                }
                else if (mLastStatus == Status.FOR_HIRE && mIsAutoTripTrigger)
                {
                    mHandler.removeCallbacks(mFetchStoredTripCallback);
                    mIsAutoTripTrigger = false;

                    mLastStatus = answer;
                    for (final OnStatusChangeListener listener : mOnStatusChangeListeners.values())
                    {
                        listener.onStatusChange(this, mLastStatus);
                    }
                }
                else
                {
                    mLastStatus = answer;
                    for (final OnStatusChangeListener listener : mOnStatusChangeListeners.values())
                    {
                        listener.onStatusChange(this, mLastStatus);
                    }
                }
            }
        }
        else
            if (commandType == StoredTrip.class)
            {
                Log.d("--x-- received trip");

                Trip answer = null;
                try
                {
                    // Byte is signed, so deviceTypeByte >= 0x08 covers 8 through 127; category 1
                    // or 2 with such a type uses the two-argument Trip constructor.
                    if (deviceCategoryByte != null && deviceTypeByte != null
                        && (deviceCategoryByte == 0x01 || deviceCategoryByte == 0x02)
                        && deviceTypeByte >= 0x08)
                    {
                        answer = new Trip(result, true);
                    }
                    else
                    {
                        answer = new Trip(result);
                    }
                    // Sanitizing runs only when the "trip_auto_sanitize" setting is on; any
                    // exception it throws is handled like a parse failure.
                    if (Settings.getBoolean("trip_auto_sanitize"))
                    {
                        answer.sanitize(mContext);
                    }
                }
                catch (final Exception exception)
                {
                    Log.w(exception);

                    Exception exceptionCopy = exception;

                    // With no trip received yet, invalid data is reported as TripNotFoundException
                    // with the original exception as its cause.
                    if (mLastTrip == null && exceptionCopy instanceof InvalidTripDataException)
                    {
                        exceptionCopy =
                            new TripNotFoundException("There is no stored trip, yet!", exceptionCopy);
                    }

                    // Errors from automatic fetches stay silent, because the retry below handles
                    // them.
                    if (!mIsAutoTripTrigger)
                    {
                        for (final OnErrorListener listener : mOnErrorListeners.values())
                        {
                            listener.onError(this, exceptionCopy);
                        }
                    }
                }

                if (mIsAutoTripTrigger)
                {
                    // A failed parse or a trip equal to mLastTrip means the printer has not stored
                    // the new trip yet, so the fetch is tried again and no listener is called.
                    if (answer == null || answer.equals(mLastTrip))
                    {
                        // Dividing the nanosecond interval by 1000000 gives milliseconds, so the
                        // retry waits five polling intervals (e.g. 2 s becomes 10000 ms), plus the
                        // 3 s delay inside fetchStoredTrip.
                        mHandler.postDelayed(
                            mFetchStoredTripCallback,
                            (STATUS_POLLING_INTERVAL / 1000000) * 5);
                        return;
                    }

                    // A new trip ends the automatic cycle.
                    mIsAutoTripTrigger = false;
                }

                if (answer != null)
                {
                    mLastTrip = answer;

                    Log.i(answer.toString());
                    for (final OnTripListener listener : mOnTripListeners.values())
                    {
                        // mLastPrintout comes from the StoredPrintout answer handled earlier; it
                        // may be null if none has arrived.
                        listener.onTrip(this, answer, mLastPrintout);
                    }
                }
            }
            else
                if (commandType == Print.class)
                {
                    for (final OnFinishedListener listener : mOnFinishedListeners.values())
                    {
                        listener.onFinished(this, result);
                    }
                }
                else
                    if (commandType == PrinterFirmwareInfo.class)
                    {
                        String name = null;
                        Charset charset = null;
                        Calendar releaseDate = null;

                        // The result is the text PrinterFirmwareInfo.execute builds: name, charset
                        // name and release time in milliseconds, one per line.
                        if (result != null)
                        {
                            final String[] values = result.split("\n");
                            if (values.length > 0)
                            {
                                name = values[0];
                            }
                            // An empty second line means the firmware name had no charset mapping,
                            // so charset stays null.
                            if (values.length > 1 && !TextUtils.isEmpty(values[1]))
                            {
                                charset = Charset.forName(values[1]);
                            }
                            if (values.length > 2)
                            {
                                releaseDate = new GregorianCalendar();
                                try
                                {
                                    releaseDate.setTimeInMillis(Long.parseLong(values[2]));
                                }
                                catch (final NumberFormatException e)
                                {
                                    // A release time that is not a number gives a null date
                                    // instead of an exception.
                                    releaseDate = null;
                                }
                            }
                        }

                        for (final OnFirmwareInfoListener listener : mOnFirmwareInfoListeners.values())
                        {
                            listener.onFirmwareInfo(this, name, charset, releaseDate);
                        }
                    }
                    else if (commandType == TaximeterVersion.class)
                    {
                        // Only an answer of at least five bytes with this three-byte header sets
                        // the device bytes; any other answer leaves the previous values as they
                        // were.
                        if (result.getBytes().length >= 5
                            && result.getBytes()[0] == 0x04 && result.getBytes()[1] == 0x21 && result.getBytes()[2] > 0x02)
                        {
                            deviceCategoryByte = result.getBytes()[3];
                            deviceTypeByte = result.getBytes()[4];
                        }
                    }
                    else if (commandType == StoredPrintout.class)
                    {
                        Log.d("--x-- received printout " + getAmount(result));
                        // Stored for the next trip callback; StoredPrintout is queued ahead of
                        // StoredTrip so this normally arrives first.
                        mLastPrintout = result;
                    }
    }

    @Override
    protected void onData(final String data)
    {
        Log.i("Printer sent unsolicited data for an unknown reason: \"%s\"", data);
    }

    public void print(final PrintJob job)
        throws NotYetConnectedException
    {
        execute(new Print(job));
    }

    /**
     * Works in two steps: it registers a one-shot firmware listener and requests firmware info.
     * When the answer arrives, the listener removes itself and prints a test page in that charset.
     */
    public void printTest()
        throws NotYetConnectedException
    {
        addOnFirmwareInfoListener(new OnFirmwareInfoListener()
        {
            @Override
            public void onFirmwareInfo(final HaleDevice device, final String name, final Charset charset,
                final Calendar releaseDate)
            {
                if (device.equals(Printer.this))
                {
                    removeOnFirmwareInfoListener(this);

                    final PrintJob job = new PrintJob();
                    job.setSpacingLines(10);
                    // Without a known charset, a fixed character list is printed.
                    if (charset == null)
                    {
                        job.append(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~˛€üéâäàåçêëèïîìÄÅÉÆ"
                            + "ɔôöòûùÿÖÜ¢£¥Âƒáíóúñ"
                            + "Ñ\u0151\u0171ÓÚ\u0150½¼\u0170«»ÍÁ▓│┤ĀĊĒĪĶṠĢŅ¿¡┐└┴┬├─┼\u00c0"
                            + "Ç\u255a\u2554╩╦╠═╬¸ðÐÊËÈıøÎÏ┘"
                            + "┌█▄¦Ì▀æßÔÒΣ@µþÞØÛÙýÝ"
                            + "¯´\u2a2a±≥≤¾§÷≈\u00ba¨·¹³²©ˇ");
                    }
                    else
                    {
                        // Decodes each byte value from 0 through 254 with the reported charset and
                        // keeps only results that are one printable character after trimming.
                        for (int i = 0; i < 255; i++)
                        {
                            final String aChar = new String(new byte[] { (byte) i }, charset).trim();
                            if (aChar.length() == 1 && !Character.isISOControl(aChar.charAt(0)))
                            {
                                job.append(aChar);
                            }
                        }
                    }
                    try
                    {
                        // A disconnect between the firmware answer and printing is ignored, so no
                        // page is printed and no error is reported.
                        Printer.this.print(job);
                    }
                    catch (final NotYetConnectedException e)
                    {
                    }
                }
            }
        });
        fetchFirmwareInfo();
    }

    public void removeOnFinishedListener(final OnFinishedListener listener)
    {
        mOnFinishedListeners.remove(listener.hashCode());
    }

    public void removeOnFirmwareInfoListener(final OnFirmwareInfoListener listener)
    {
        mOnFirmwareInfoListeners.remove(listener.hashCode());
    }

    @Override
    public void setTransmitPower(final int dBm)
        throws NotYetConnectedException,
            CommandCurrentlyUnavailableException
    {
        // Uses the SetTransmitPower command sequence instead of the base implementation.
        execute(new SetTransmitPower(dBm));
    }

    @Override
    public void setTransmitPower(final Power power)
        throws NotYetConnectedException,
            CommandCurrentlyUnavailableException
    {
        super.setTransmitPower(power);
    }
}
