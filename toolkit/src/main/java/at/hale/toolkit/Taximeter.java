/*
 * Tracks a taximeter's status over Bluetooth and turns its data stream into trips.
 * MyConnectionTask polls TaxiStatus while the status is not STOPPED. onCommandResult maps the
 * reported level onto HIRED, FOR_HIRE or STOPPED using the previous status. setStatus notifies
 * listeners, runs the STOPPED timeout and switches command mode. Raw data collects in mData until
 * onData parses a Trip, which sets FOR_HIRE and goes to trip listeners.
 */
package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.IncompleteTripException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper class for Hale taximeters.
 */
public class Taximeter extends HaleDevice {
    /**
     * Read once when the class loads, so a later Settings.set has no effect here.
     * TRIP_AUTO_SANITIZE differs: onData reads it for each trip.
     */
    protected static final long
    STOPPED_TIMEOUT = Settings.getLong(Settings.STOPPED_TIMEOUT);

    protected static final boolean
    READ_TRIP_IN_FOR_HIRE = Settings.getBoolean(Settings.TAXIMETER_READ_TRIP_IN_FOR_HIRE);

    /**
     * Holds received text across chunks. It is cleared on invalid trip data and when the
     * connection task is cancelled.
     */
    protected final StringBuffer mData = new StringBuffer();

    /**
     * Non-null only while the STOPPED timeout is counting down.
     */
    protected CountDownTimer mStoppedCountDown;

    public Taximeter(final Context ctx, final BluetoothAdapterProvider adp, final BluetoothDeviceProvider dp) {
        super(ctx, adp, dp);
    }

    public Taximeter(final Context ctx, final BluetoothAdapter adapter, final BluetoothDevice d) {
        this(ctx, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(d));
    }

    public Taximeter(final Context ctx, final BluetoothAdapter adapter, final String address) {
        this(ctx, new AndroidBluetoothAdapter(adapter), address);
    }

    public Taximeter(final Context ctx, final BluetoothDevice d) {
        this(ctx, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(d));
    }

    public Taximeter(final Context ctx, final BluetoothAdapterProvider adp, final String address) {
        super(ctx, adp, address);
    }

    public Taximeter(final Context ctx, final String address) {
        this(ctx, new AndroidBluetoothAdapter(), address);
    }

    /**
     * OnStatusListeners hear every reported status, even a repeat. Everything after the change
     * check runs only on a real change, and mLastStatus is updated before command mode is switched
     * and before OnStatusChangeListeners run.
     */
    private void setStatus(final Status s) {
        // notify listeners
        for (final OnStatusListener l : this.mOnStatusListeners.values()) {
            l.onStatus(this, s);
        }

        if (this.mLastStatus != s) {
            Log.i(
                "Taxi status changed from: \"%s\" to \"%s\"",
                this.mLastStatus.toString(),
                s.toString()
            );

            // start/stop STOPPED timeout if necessary

            if ((this.mLastStatus != Status.STOPPED) && (s == Status.STOPPED)) {
                // Started only on entering STOPPED. Because the tick interval equals the total,
                // there is no intermediate tick, and onFinish moves to FOR_HIRE after
                // STOPPED_TIMEOUT milliseconds. No new status poll is queued while STOPPED, so
                // this timer and onData are the ways out of that state.
                this.mStoppedCountDown = new CountDownTimer(Taximeter.STOPPED_TIMEOUT, Taximeter.STOPPED_TIMEOUT) {
                    @Override
                    public void onFinish() {
                        Taximeter.this.setStatus(Status.FOR_HIRE);
                    }

                    @Override
                    public void onTick(final long millisUntilFinished) {
                    }
                }.start();
            } else if (this.mStoppedCountDown != null) {
                // Any other change cancels a running timer. This includes the FOR_HIRE set by
                // onFinish itself, which then drops the finished timer.
                this.mStoppedCountDown.cancel();
                this.mStoppedCountDown = null;
            }

            // set status upon success

            this.mLastStatus = s;

            // enter/leave Command Mode if necessary

            if ((this.mLastStatus == Status.HIRED) || ((!Taximeter.READ_TRIP_IN_FOR_HIRE) && (this.mLastStatus == Status.FOR_HIRE))) {
                // Command mode is entered when HIRED, and also in FOR_HIRE when trips are not read
                // there; it is left when STOPPED. If execute throws NotYetConnectedException, the
                // switch is skipped.
                try {
                    this.execute(new EnterCommandMode(), true);
                } catch (final NotYetConnectedException e) {}
            } else if (this.mLastStatus == Status.STOPPED) {
                try {
                    this.execute(new LeaveCommandMode(), true);
                } catch (final NotYetConnectedException e) {}
            }

            // notify listeners
            for (final OnStatusChangeListener l : this.mOnStatusChangeListeners.values()) {
                l.onStatusChange(this, this.mLastStatus);
            }
        }
    }

    @Override
    protected void cancelConnectionTask() {
        // Drops partial trip data so it cannot combine with data from a later connection.
        this.mData.setLength(0);
        super.cancelConnectionTask();
    }

    /**
     * Attempt to fetch the Bluetooth version. Unavailable while the taximeter
     * is stopped.
     */
    @Override
    public void fetchBluetoothVersion() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        if (this.mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        this.execute(new BluetoothVersion());
    }

    /**
     * Attempt to fetch {@link #mLastTrip}. If there is one, notify
     * {@link OnTripListener}s, otherwise notify {@link OnErrorListener}s.
     */
    @Override
    public void fetchStoredTrip() throws NotYetConnectedException {
        // Listeners run about 10 ms later on the calling thread's Looper, not inside this call,
        // and they see mLastTrip as it is at that time. new Handler() throws on a thread without a
        // Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Taximeter.this.mLastTrip == null) {
                    final TripNotFoundException e = new TripNotFoundException("There is no stored trip, yet!");

                    Log.w(e);

                    for (final OnErrorListener l : Taximeter.this.mOnErrorListeners.values()) {
                        l.onError(Taximeter.this, e);
                    }
                } else {
                    Log.i(Taximeter.this.mLastTrip.toString());

                    for (final OnTripListener l : Taximeter.this.mOnTripListeners.values()) {
                        l.onTrip(Taximeter.this, Taximeter.this.mLastTrip, Taximeter.this.mLastPrintout);
                    }
                }
            }
        }, 10);
    }

    /**
     * Attempt to fetch the transmit power. Unavailable while the taximeter is
     * stopped.
     */
    @Override
    public void fetchTransmitPower() throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        if (this.mLastStatus == Status.STOPPED) {
            throw new CommandCurrentlyUnavailableException();
        }

        this.execute(new TransmitPower());
    }

    @Override
    protected WatchThread getNewWatchThread() {
        return new MyWatchThread();
    }

    @Override
    protected void onCommandResult(final Class<?> cmdCls, final String result) {
        super.onCommandResult(cmdCls, result);

        // LOW always means HIRED. HIGH keeps FOR_HIRE and UNKNOWN as they are but turns HIRED or
        // STOPPED into STOPPED, so a HIRED meter going HIGH starts the STOPPED timeout. A
        // TaxiStatus UNKNOWN, or a previous status not listed, leaves the status unchanged.
        if (cmdCls == TaxiStatus.class) {
            final TaxiStatus.Status ts = TaxiStatus.Status.valueOf(result);
            final Status s;

            if (ts == TaxiStatus.Status.LOW) {
                s = Status.HIRED;
            } else if (ts == TaxiStatus.Status.HIGH) {
                switch (this.mLastStatus) {
                    case FOR_HIRE:
                        s = Status.FOR_HIRE;
                        break;
                    case HIRED:
                    case STOPPED:
                        s = Status.STOPPED;
                        break;
                    case UNKNOWN:
                        s = Status.UNKNOWN;
                        break;
                    default:
                        return;
                }
            } else {
                return;
            }

            this.setStatus(s);
        }
    }

    @Override
    protected void onData(final String chunk) {
        // The whole buffer is parsed again on every chunk, a trip after another until none is left.
        // Not-found and incomplete results keep the buffer, so later chunks can complete the trip.
        this.mData.append(chunk);

        Trip trip;
        do {
        trip = null;
        try {
            // Parses the buffer from its start. A not-found or incomplete result leaves trip null,
            // which ends the loop.
            trip = new Trip(this.mData.toString());

            // sanitize
            if (Settings.getBoolean(Settings.TRIP_AUTO_SANITIZE)) {
                trip.sanitize(this.mContext);
            }
        } catch (final TripNotFoundException e) {
        } catch (final IncompleteTripException e) {
        } catch (final InvalidTripDataException e) {
            // Invalid data discards the whole buffer, including any later partial trip, then sets
            // UNKNOWN and reports the error. trip stays null, so the loop stops.
            Log.w(e);

            this.mData.setLength(0);

            this.setStatus(Status.UNKNOWN);

            for (final HaleDevice.OnErrorListener l : this.mOnErrorListeners.values()) {
                l.onError(this, e);
            }
        }

        if (trip != null) { // successfully decoded trip
            Log.i(trip.toString());

            // discard the consumed trip data
            int headerIndex = this.mData.indexOf(Trip.TRIP_HEADER);
            // Removes everything up to the end of the trip's data. With the header at index 12,
            // the first 12 + TRIP_DATA_LENGTH characters go, and the next pass starts at whatever
            // followed.
            this.mData.delete(0, headerIndex + Trip.TRIP_DATA_LENGTH);

            // set status
            this.setStatus(Status.FOR_HIRE);

            // Assigned after setStatus, so status listeners run before mLastTrip changes and
            // before trip listeners hear of this trip.
            this.mLastTrip = trip;

            // notify listeners
            for (final OnTripListener l : this.mOnTripListeners.values()) {
                l.onTrip(this, trip, this.mLastPrintout);
            }
        }
        } while (trip != null);
    }

    /**
     * Set transmit power value.
     *
     * @param power
     * The transmit power value to set.
     */
    @Override
    public void setTransmitPower(final int power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        // Both setTransmitPower overloads refuse while HIRED or STOPPED, whereas the fetch methods
        // refuse only while STOPPED.
        if ((this.mLastStatus == Status.HIRED) || (this.mLastStatus == Status.STOPPED)) {
            throw new CommandCurrentlyUnavailableException();
        }

        this.execute(new SetTransmitPower(power));
    }

    /**
     * Set transmit power value.
     *
     * @param power
     * A {@link Power} enum constant.
     * @throws CommandCurrentlyUnavailableException
     * if the taximeter is hired or stopped.
     */
    @Override
    public void setTransmitPower(final Power power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
        if ((this.mLastStatus == Status.HIRED) || (this.mLastStatus == Status.STOPPED)) {
            throw new CommandCurrentlyUnavailableException();
        }

        super.setTransmitPower(power);
    }

    /**
     * Background connection loop. After the base connection succeeds, it queues a baud-rate fix
     * and a first status query. It then alternates between reading data, polling status and
     * working the command queue until cancelled, until an IOException occurs, or until
     * workCommandQueue returns false.
     */
    protected class MyConnectionTask extends HaleDevice.ConnectionTask {
        @Override
        protected Exception doInBackground(final BluetoothDeviceProvider... ds) {
            Exception ex = super.doInBackground(ds);
            if (ex != null) {
                return ex;
            }

            // isCommandQueued keeps a reconnect from queueing a duplicate of a pending command.
            if (!isCommandQueued(FixUartBaudRate.class)) {
                addCommand(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_1200N));
            }

            if (!isCommandQueued(TaxiStatus.class)) {
                addCommand(new TaxiStatus());
            }

            while (!this.isCancelled()) {
                String data = null;

                try {
                    data = CommandSequence.read(mIn, HaleDevice.READ_DATA_TIMEOUT, 0);
                } catch (final IOException e) {
                    Log.w(e);

                    // A read error ends the task with that exception, while a timeout only means
                    // nothing arrived within READ_DATA_TIMEOUT.
                    return e;
                } catch (final TimeoutException e) {
                    // data timed out
                }

                if (!TextUtils.isEmpty(data)) {
                    this.publishProgress(HaleDevice.Event.DATA, data);
                }

                // send a TaxiStatus command but not when STOPPED
                if ((Taximeter.this.mLastStatus != HaleDevice.Status.STOPPED) && (System.nanoTime() > mNextPoll)) {
                    if (!isCommandQueued(TaxiStatus.class)) {
                        mCommands.add(new TaxiStatus());
                    }

                    // mNextPoll is compared with System.nanoTime and advances by
                    // STATUS_POLLING_INTERVAL on each poll, even when a TaxiStatus was already
                    // queued.
                    mNextPoll = System.nanoTime() + STATUS_POLLING_INTERVAL;
                }

                if (!workCommandQueue()) {
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * Makes each connection that the watch thread starts use the taximeter loop above.
     */
    protected class MyWatchThread extends HaleDevice.WatchThread {
        @Override
        protected HaleDevice.ConnectionTask getNewConnectionTask() {
            return new MyConnectionTask();
        }
    }
}
