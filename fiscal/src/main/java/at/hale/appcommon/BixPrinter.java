/*
 * Drives a Bixolon Bluetooth printer as a HaleDevice and serves as a PrintInterface for
 * BasePrintout. mBixolonHandler turns the printer library's messages into the volatile connecting
 * and connected flags and into connect, close and error listener calls. The watch thread creates
 * and connects a fresh BixolonPrinter whenever none exists or it is neither connected nor
 * connecting. cancelConnectionTask tears it down, which happens on Bluetooth disconnect or adapter
 * shutdown, and the watcher then reconnects. The print methods call mPrinter directly, so they
 * assume a connected printer.
 */
package at.hale.appcommon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;
import at.hale.toolkit.exceptions.CommandCurrentlyUnavailableException;
import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.test.MockBluetoothDevice;

import com.bixolon.printer.BixolonPrinter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;

public class BixPrinter extends HaleDevice implements PrintInterface {

	/**
	 * Stored image key codes reported by the printer. Index 0 is used by appendHeader and index 1
	 * by appendFooter. The array stays null until the printer reports them.
	 */
	private int[] imageAddresses = null;

	/**
	 * Replaced and cleared only under the lock on this object, and volatile so the watcher and the
	 * message handler see the current instance.
	 */
	private volatile BixolonPrinter mPrinter;

	private volatile boolean mPrinterConnecting = false;

	private volatile boolean mPrinterConnected = false;

	private final String mMacAddress;

	public BixPrinter(final Context context, final String macAddress) {
		super(context, null, null);

		mMacAddress = macAddress;
	}

	/**
	 * A Handler built with only a callback is bound to the looper of the thread that constructs
	 * this object. Returning true marks a message as handled, and false leaves it to Handler's
	 * default handling.
	 */
	private final Handler mBixolonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			switch (msg.what) {

				// state change
				case 1:
					switch (msg.arg1) {
						// connected
						case 2:
							Log.d("Bixolon printer connected.");

							mPrinterConnecting = false;
							mPrinterConnected = true;

							for (final OnConnectListener listener : mOnConnectListeners.values()) {
								listener.onConnect(BixPrinter.this);
							}

							// Asks for the stored image key codes on each connect. They are stored
							// when a read message with arg1 18 arrives, and header and footer
							// print nothing until then.
							mPrinter.getDefinedNvImageKeyCodes();

							mPrinter.setSingleByteFont(19);
							mPrinter.automateStatusBack(true);

							return true;

						// connecting
						case 1:
							Log.d("Bixolon printer connecting.");

							mPrinterConnecting = true;
							mPrinterConnected = false;

							return true;

						// disconnected
						case 0:
							Log.d("Bixolon printer disconnected.");

							mPrinterConnecting = false;
							mPrinterConnected = false;

							for (final OnCloseListener listener : mOnCloseListeners.values()) {
								listener.onClose(BixPrinter.this);
							}

							return true;

						default:
							Log.d("Unhandled BixolonPrinter.MESSAGE_STATE_CHANGE: %d", msg.arg1);
					}
					break;
				// device name
				case 4:
					Log.i(msg.getData().getString("device_name"));

					return true;
				// read
				case 2:
					switch (msg.arg1) {
						// printer status: cover open and no paper
						case 6:
							// Only reported when both bits of 0xc are set. An arg2 of 0x4, for
							// example, gives 0x4, which is not 0xc, so nothing is reported and the
							// handler returns false.
							if ((msg.arg2 & 0xc) == 0xc) {
								final PrinterOutOfPaperException e = new PrinterOutOfPaperException();

								for (final OnErrorListener listener : mOnErrorListeners.values()) {
									listener.onError(BixPrinter.this, e);
								}

								return true;
							}
							break;
						// stored NV image key codes
						case 18:
							imageAddresses = msg.getData().getIntArray("nv_image_key_codes");

							return true;
						default:
							Log.d("Unhandled BixolonPrinter.MESSAGE_READ: %d", msg.arg1);
					}
					break;
				// toast
				case 5: {
					// Text delivered by the printer library as a toast is wrapped in an
					// IOException and passed to every error listener.
					final IOException e = new IOException(msg.getData().getString("toast"));

					Log.i(e);

					for (final OnErrorListener listener : mOnErrorListeners.values()) {
						listener.onError(BixPrinter.this, e);
					}

					return true;
				}
				default:
					Log.d("Unhandled message: what: %d arg1: %d", msg.what, msg.arg1);
			}

			return false;
		}
	});

	private static int getAlign(final BasePrintout.Align a) {
		int align;

		// left, and any value not listed, map to 0.
		switch (a) {
			case center:
				align = 1;
				break;
			case right:
				align = 2;
				break;
			case left:
			default:
				align = 0;
		}

		return align;
	}

	@Override
	public void appendFooter() {
		// Without a known second key code the footer is silently skipped.
		if (imageAddresses != null && imageAddresses.length > 1) {
			mPrinter.printNvImage(imageAddresses[1], false);
		}
	}

	@Override
	public void appendHeader() {
		if (imageAddresses != null && imageAddresses.length > 0) {
			mPrinter.printNvImage(imageAddresses[0], false);
		}
	}

	@Override
	public void appendLine(String line, BasePrintout.Align align, boolean bold, boolean doubleHeight, boolean underline, boolean draft) {
		// A null line prints as an empty line, and every line gets its own trailing newline.
		if (line == null) {
			line = "";
		}

		// Flags are OR-ed, so double height with underline gives 16 | 1 = 17. Bold is passed as a
		// separate argument.
		int attribute = 0;

		if (doubleHeight) {
			attribute |= 16;
		}

		if (underline) {
			attribute |= 1;
		}

		mPrinter.printText(line + "\n", getAlign(align), bold ? 16 : 0, attribute, false);
	}

	@Override
	public void appendQr(String text, double mm, BasePrintout.Align align, ErrorCorrectionLevel level) {
		int ecl;
		// no level given: use the highest error correction
		switch (level != null ? level : ErrorCorrectionLevel.H) {
			// L, M and Q map to 48, 49 and 50, while H and anything else get 51.
			case L:
				ecl = 48;
				break;
			case M:
				ecl = 49;
				break;
			case Q:
				ecl = 50;
				break;
			default:
				ecl = 51;
		}

		if (text != null) {
			// The size in millimetres is multiplied by 8 and truncated, e.g. 25.5 mm gives 204. A
			// null text prints nothing.
			mPrinter.printQrCode(text, getAlign(align), 0x32, (int) (mm * 8d), ecl, false);
		}
	}

	@Override
	protected synchronized void cancelConnectionTask() {
		if (this.mPrinter != null) {
			this.mPrinter.disconnect();
			this.mPrinter.shutDown();
			this.mPrinter = null;
		}
	}

	@Override
	public void fetchBluetoothVersion() throws CommandCurrentlyUnavailableException {
		// Not supported by this device, so callers always get this exception.
		throw new CommandCurrentlyUnavailableException();
	}

	@Override
	public void fetchStoredTrip() {
	}

	@Override
	public void fetchTransmitPower() throws CommandCurrentlyUnavailableException {
		throw new CommandCurrentlyUnavailableException();
	}

	@Override
	public boolean finishJob() {
		// Feeds 4 lines after the receipt and always reports success.
		mPrinter.lineFeed(4, false);
		return true;
	}

	@Override
	public boolean finishJob(String password) {
		// The password variant prints nothing and reports failure.
		return false;
	}

	public BixolonPrinter getBixolonPrinter() {
		return mPrinter;
	}

	@Override
	public String getMac() {
		return mMacAddress;
	}

	@Override
	protected WatchThread getNewWatchThread() {
		return new MyWatchThread();
	}

	@Override
	public boolean isConnected() {
		// Both checks need a non-null printer, so stale flags left after cancelConnectionTask
		// cannot report a connection.
		return this.mPrinter != null && mPrinterConnected;
	}

	@Override
	public boolean isConnecting() {
		return this.mPrinter != null && mPrinterConnecting;
	}

	@Override
	protected void onData(final String s) {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// Only a disconnect of this printer's own address tears the connection down.
		// MockBluetoothDevice extras are accepted too.
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			final Object o = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String macAddress = null;

			if (o instanceof BluetoothDevice) {
				macAddress = ((BluetoothDevice) o).getAddress();
			} else if (o instanceof MockBluetoothDevice) {
				macAddress = ((MockBluetoothDevice) o).getAddress();
			}

			if (o != null && macAddress != null && macAddress.equals(this.mMacAddress)) {
				cancelConnectionTask();
			}
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing state extra counts as STATE_OFF and also cancels the connection.
			final int adapterNewState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			switch (adapterNewState) {
				case BluetoothAdapter.STATE_TURNING_OFF:
				case BluetoothAdapter.STATE_OFF:
					cancelConnectionTask();

					break;
			}
		}
	}

	@Override
	public void setTransmitPower(final int transmitPower) throws CommandCurrentlyUnavailableException {
		throw new CommandCurrentlyUnavailableException();
	}

	@Override
	public int width() {
		// Line width in characters, which BasePrintout uses for rules and two-column lines.
		return 32;
	}

	private class MyWatchThread extends WatchThread {

		@Override
		protected ConnectionTask getNewConnectionTask() {
			// This watcher connects by itself in run and supplies no connection task.
			return null;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				final boolean hasPrinter = mPrinter != null;
				final boolean isConnected = hasPrinter && mPrinterConnected;
				final boolean isConnecting = hasPrinter && mPrinterConnecting;

				// A runOnce pass always reconnects. Otherwise a reconnect happens only when there
				// is no printer, or when it is neither connected nor connecting.
				if (this.runOnce || !hasPrinter || !isConnected && !isConnecting) {
					Log.i(
							this.runOnce ?
									isConnected ?
											"Force reconnect of apparently connected device %s." :
											isConnecting ?
													"Force reconnect while already trying to connect device %s." :
													hasPrinter ?
															"Reconnect disconnected device %s." :
															"Connect device %s." :
									"Watcher: (Re-)connect disconnected device %s.",
							mMacAddress);

					// Holds the same lock as cancelConnectionTask, so the old printer is shut down
					// before the new one is assigned and only one instance is live. The new
					// printer posts its messages through mBixolonHandler on the main looper.
					synchronized (BixPrinter.this) {
						BixPrinter.this.cancelConnectionTask();

						mPrinter = new BixolonPrinter(mContext, mBixolonHandler, Looper.getMainLooper());
						mPrinter.connect(mMacAddress);
					}
				}

				// A single forced attempt ends the thread here, without sleeping.
				if (this.runOnce) {
					return;
				}

				try {
					//noinspection BusyWait
					Thread.sleep(WATCH_INTERVAL);
				} catch (final InterruptedException ignore) {
					// Thread.sleep clears the interrupt flag when it throws, so without this break
					// the while condition would never see the interrupt and the loop would keep
					// running.
					break;
				}
			}

			Log.i("Watcher: Got stopped.");
		}
	}
}
