package at.hale.fiscalslovenia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import at.hale.appcommon.Bluetooth;
import at.hale.toolkit.test.MockInputStream;
import at.hale.toolkit.test.MockOutputStream;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The HALE TPD printer, with the taximeter behind it, paired with this phone: the toolkit's
 * simulated device (test.MockInputStream answering what test.MockOutputStream queues) on the far
 * end of Robolectric's Bluetooth serial socket. The app connects to it through the platform's
 * Bluetooth classes, as to a real printer.
 */
final class TpdPrinter {
	static final String MAC = "00:06:66:12:34:56";
	static final String NAME = "HALE TPD 01";

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * The simulated device: taxi status, stored trip, paper.
	 */
	final MockInputStream device;

	private final StringBuffer mReceived = new StringBuffer();
	private final Thread mSender;
	private volatile boolean mOn = true;

	TpdPrinter() throws IOException {
		final LinkedList<String> commands = new LinkedList<>();
		device = new MockInputStream(commands);
		// a Central European printer, which has the Slovenian letters
		device.setPrinterCharset("ISO-8859-2");
		final MockOutputStream deviceIn = new MockOutputStream(commands);

		final BluetoothDevice bluetoothDevice = Bluetooth.adapter.getRemoteDevice(MAC);
		shadowOf(bluetoothDevice).setName(NAME);
		shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(Bluetooth.adapter).setBondedDevices(Collections.singleton(bluetoothDevice));

		// Robolectric hands the app this same socket.
		final BluetoothSocket socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
		final ShadowBluetoothSocket shadow = shadowOf(socket);

		// What the app writes reaches the device write by write, as over the air.
		shadow.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				mReceived.append(new String(b, off, len, StandardCharsets.ISO_8859_1));
				deviceIn.write(b, off, len);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		// What the device answers goes back to the app.
		final PipedOutputStream toApp = shadow.getInputStreamFeeder();
		mSender = new Thread(() -> {
			while (mOn) {
				try {
					final int n = device.available();
					if (n > 0) {
						final byte[] answer = new byte[n];
						for (int i = 0; i < n; i++) {
							answer[i] = (byte) device.read();
						}
						toApp.write(answer);
						toApp.flush();
					} else {
						Thread.sleep(2);
					}
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		}, "TPD printer");
		mSender.setDaemon(true);
		mSender.start();
	}

	/**
	 * @return the text the app sent the printer, without the control characters of commands and
	 *         line ends, so that lines broken at the paper's width read on
	 */
	String printed() {
		final String text = new String(mReceived.toString().getBytes(StandardCharsets.ISO_8859_1), Charset.forName("ISO-8859-2"));
		return text.replaceAll("[\\x00-\\x1f]", "");
	}

	void off() {
		mOn = false;
		mSender.interrupt();
	}
}
