package at.hale.toolkit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: hands out the sockets of a simulated device (test.MockBluetoothDevice) and records
 * every write that reaches it, one entry per write.
 */
class RecordingDevice implements BluetoothDeviceProvider {
    private final BluetoothDeviceProvider mDevice;
    private final List<String> mWrites = Collections.synchronizedList(new ArrayList<String>());
    /** A command recorded but not passed on, so the device never answers it; null passes all. */
    volatile String unanswered;

    RecordingDevice(final BluetoothDeviceProvider device) {
        mDevice = device;
    }

    /**
     * Runs the main looper until the condition holds, failing after about 20 s.
     */
    static void await(final BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 2000) {
                fail("Timed out waiting for the device.");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(final UUID uuid) throws IOException {
        return record(mDevice.createInsecureRfcommSocketToServiceRecord(uuid));
    }

    @Override
    public BluetoothSocketProvider createRfcommSocketToServiceRecord(final UUID uuid) throws IOException {
        return record(mDevice.createRfcommSocketToServiceRecord(uuid));
    }

    @Override
    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * All bytes written so far, one character per byte.
     */
    String written() {
        synchronized (mWrites) {
            return String.join("", mWrites);
        }
    }

    /**
     * The print data: Print writes each chunk right after asking for the free buffer size.
     */
    String printed() {
        final StringBuilder sb = new StringBuilder();
        synchronized (mWrites) {
            for (int i = 1; i < mWrites.size(); i++) {
                if (mWrites.get(i - 1).equals(Commands.GET_BUFFER_SIZE)) {
                    sb.append(mWrites.get(i));
                }
            }
        }
        return sb.toString();
    }

    private BluetoothSocketProvider record(final BluetoothSocketProvider socket) {
        return new BluetoothSocketProvider() {
            @Override
            public void connect() throws IOException {
                socket.connect();
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                final OutputStream out = socket.getOutputStream();
                return new OutputStream() {
                    @Override
                    public void write(final int b) throws IOException {
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(final byte[] b, final int off, final int len) throws IOException {
                        // One write stays one write, as the device reads one command per write.
                        final String write = new String(b, off, len, StandardCharsets.ISO_8859_1);
                        mWrites.add(write);
                        if (!write.equals(unanswered)) {
                            out.write(b, off, len);
                        }
                    }

                    @Override
                    public void flush() throws IOException {
                        out.flush();
                    }
                };
            }

            @Override
            public boolean isConnected() {
                return socket.isConnected();
            }
        };
    }
}
