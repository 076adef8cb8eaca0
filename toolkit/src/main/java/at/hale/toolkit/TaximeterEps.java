package at.hale.toolkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.EventNotFoundException;
import at.hale.toolkit.exceptions.InvalidEventDataException;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * TaximeterEps is an implementation of HaleDevice that handles the EPS taximeter protocol.
 */
public class TaximeterEps extends HaleDevice {

	private TaximeterEvent mLastEvent;

	protected final StringBuffer mData = new StringBuffer();

	public TaximeterEps(final Context context, final BluetoothAdapter adapter, final BluetoothDevice device) {
		super(context, new AndroidBluetoothAdapter(adapter), new AndroidBluetoothDevice(device));
	}

	public TaximeterEps(final Context context, final BluetoothAdapter adapter, final String address) {
		super(context, new AndroidBluetoothAdapter(adapter), address);
	}

	public TaximeterEps(final Context context, final BluetoothDevice device) {
		super(context, new AndroidBluetoothAdapter(), new AndroidBluetoothDevice(device));
	}

	public TaximeterEps(final Context context, final BluetoothAdapterProvider adapterProvider, final BluetoothDeviceProvider deviceProvider) {
		super(context, adapterProvider, deviceProvider);
	}

	public TaximeterEps(final Context context, final BluetoothAdapterProvider adapterProvider, final String address) {
		super(context, adapterProvider, address);
	}

	public TaximeterEps(final Context context, final String address) {
		super(context, new AndroidBluetoothAdapter(), address);
	}

	/**
	 * Notifies the status listeners of the given status and, if it differs from mLastStatus, stores it and notifies the status change listeners.
	 * 
	 * @param status The status reported by the taximeter
	 */
	private void setStatus(final Status status) {

		// onStatus fires for every event; onStatusChange fires only when the status differs from
		// mLastStatus.
		for (final OnStatusListener listener : mOnStatusListeners.values()) {
			listener.onStatus(this, status);
		}

		if (mLastStatus != status) {
			Log.i("Taxi status changed from: \"%s\" to \"%s\"", mLastStatus.toString(), status.toString());
			mLastStatus = status;

			for (final OnStatusChangeListener listener : mOnStatusChangeListeners.values()) {
				listener.onStatusChange(this, mLastStatus);
			}
		}
	}

	/**
	 * Executes an EPS taximeter specific version of {@link HaleDevice#fetchStoredTrip()}.
	 * <p>
	 * This version reports the last trip built from the taximeter events, or an error if there is none yet.
	 */
	@Override
	public void fetchStoredTrip() throws NotYetConnectedException {
		// Handler() binds to the calling thread's Looper, so the caller needs one. Listeners run
		// there about 10 ms later, not inside this call.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (mLastTrip == null) {
					final TripNotFoundException e = new TripNotFoundException("There is no stored trip, yet!");
					Log.w(e);

					for (final OnErrorListener listener : mOnErrorListeners.values()) {
						listener.onError(TaximeterEps.this, e);
					}

				} else {
					Log.i(mLastTrip.toString());

					for (final OnTripListener listener : mOnTripListeners.values()) {
						listener.onTrip(TaximeterEps.this, mLastTrip, mLastPrintout);
					}
				}
			}

		}, 10);
	}

	@Override
	protected WatchThread getNewWatchThread() {
		return new MyWatchThread();
	}

	/**
	 * Gets called by ConnectionTask inner class when a {@link Event#DATA} event is published.
	 * 
	 * @param data Data received by ConnectionTask.doInBackground()
	 */
	@Override
	protected void onData(final String data) {
		// Reads may split a frame, so data accumulates here until a whole STX…ETX plus checksum
		// frame is present.
		mData.append(data);

		TaximeterEvent event;
		do {
		try {
			event = new TaximeterEvent(mData.toString());

		} catch (final EventNotFoundException e) {
			// No complete frame yet; the buffer is kept so the next read can finish it.
			event = null;
		} catch (final InvalidEventDataException e) {
			Log.w(e);
			// A frame that fails its checksum or command-code check discards the whole buffer,
			// including any bytes after that frame, then reports the error.
			mData.setLength(0);
			for (final OnErrorListener listener : mOnErrorListeners.values()) {
				listener.onError(this, e);
			}
			event = null;
		}

		if (event != null) {
			// getEndIndex() is the checksum position, so this removes everything up to and
			// including the checksum; e.g. end index 6 deletes 7 chars.
			mData.delete(0, event.getEndIndex() + 1);

			// The taximeter may repeat an event. One equal to the last remembered event in status,
			// time, odometer, tariff, fare and extras is dropped before any listener sees it.
			if (event.equals(mLastEvent)) {
				continue;
			}
			Log.i(event.toString());
			// Status listeners hear every non-duplicate event, UNKNOWN included, even though
			// UNKNOWN events are not remembered below.
			setStatus(event.getStatus());

			if (event.getStatus() == Status.HIRED) {
				// not yet finished
			} else if (event.getStatus() == Status.FOR_HIRE) {
				// with incomplete trips allowed, a missing hired event is replaced by this one
				if (Settings.getBoolean("taximeter_eps_incomplete_trips")) {
					// Without a preceding HIRED event the trip starts and ends at this same event,
					// giving zero distance and duration.
					if (mLastEvent == null || mLastEvent.getStatus() != Status.HIRED) {
						mLastEvent = event;
					}
				}

				// finished. construct a trip
				if (mLastEvent != null) {
					// The trip runs from the remembered event (HIRED, or otherwise the previous
					// FOR_HIRE) to this one. Fare and extras only exist on FOR_HIRE events.
					mLastTrip = new Trip(
							0,
							mLastEvent.getTimestamp(),
							event.getTimestamp(),
							mLastEvent.getOdometer(),
							event.getOdometer(),
							0, // fuel liter: n/a
							event.getFare(),
							event.getExtras(),
							0, // toll: n/a
							false,
							false,
							false,
							false,
							false
							);

					if (Settings.getBoolean("trip_auto_sanitize")) {
						mLastTrip.sanitize(mContext);
					}
					Log.i(mLastTrip.toString());

					for (final OnTripListener listener : mOnTripListeners.values()) {
						listener.onTrip(this, mLastTrip, mLastPrintout);
					}
				}
			} else {
				// other events are not remembered
				continue;
			}

			// remember as start of the next trip and for duplicate detection
			mLastEvent = event;
		}
		} while (event != null);
	}

	@Override
	public void setTransmitPower(final int power) throws NotYetConnectedException, CommandCurrentlyUnavailableException {
		execute(new SetTransmitPower(power));
	}

	/**
	 * This inner class extends HaleDevice.ConnectionTask in order to add the initial FixUartBaudRate(BaudRate.BAUD_2400N) command to the queue.
	 */
	protected class MyConnectionTask extends ConnectionTask {

		protected MyConnectionTask() {
		}

		/**
		 * Handles the connection and the data read tasks; exiting this function will cause the task to finish.
		 */
		@Override
		protected Exception doInBackground(final BluetoothDeviceProvider... params) {
			final Exception connectionTaskException = super.doInBackground(params);

			if (connectionTaskException != null) {
				// connection error
				return connectionTaskException;
			}

			// line now connected if no exception occurred
			// get the fix baud rates out asap => immediately add command to queue
			if (!isCommandQueued(FixUartBaudRate.class)) {
				// Queued at most once per connection, before the loop starts working the queue.
				mCommands.add(new FixUartBaudRate(FixUartBaudRate.BaudRate.BAUD_2400N));
			}

			// continue working queue (read data, taximeter display events + send commands to taximeter)
			while (!isCancelled()) {
				String data = null;

				// read a little bit so it doesn't block forever
				try {
					// The read times out after READ_DATA_TIMEOUT so the command queue is still
					// worked while the taximeter is silent. A TimeoutException just means nothing
					// arrived.
					data = CommandSequence.read(mIn, READ_DATA_TIMEOUT, 0);
				} catch (final IOException e) {
					Log.w(e);
					// A read failure ends the task and hands the IOException back as its result.
					return e;
				} catch (final TimeoutException e) {
				}

				if (!TextUtils.isEmpty(data)) {
					publishProgress(Event.DATA, data);
				}

				// work the command queue
				if (!workCommandQueue()) {
					// workCommandQueue() returning false ends the task normally with a null
					// result.
					break;
				}
			}

			return null;
		}
	}

	/**
	 * Extends {@link WatchThread WatchThread} to use this class' reimplemented {@link MyConnectionTask ConnectionTask}.
	 * 
	 * <p>
	 * Special overrides for EPS taximeter.
	 */
	protected class MyWatchThread extends WatchThread {

		protected MyWatchThread() {
		}

		@Override
		protected ConnectionTask getNewConnectionTask() {
			return new MyConnectionTask();
		}
	}

}
