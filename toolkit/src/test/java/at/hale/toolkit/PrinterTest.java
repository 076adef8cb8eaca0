package at.hale.toolkit;

import static at.hale.toolkit.RecordingDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.hale.toolkit.HaleDevice.Power;
import at.hale.toolkit.HaleDevice.Status;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.test.MockBluetoothAdapter;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String MAC = "00:06:66:00:00:01";

    private MockBluetoothAdapter mAdapter;
    private RecordingDevice mDevice;
    private Printer mPrinter;
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<Exception> mErrors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        mAdapter = new MockBluetoothAdapter();
        mDevice = new RecordingDevice(mAdapter.getRemoteDevice(MAC));
        mPrinter = new Printer(RuntimeEnvironment.getApplication(), mAdapter, mDevice);
        mPrinter.addOnConnectListener(device -> mEvents.add("connect"));
        mPrinter.addOnCloseListener(device -> mEvents.add("close"));
        mPrinter.addOnErrorListener((device, e) -> mErrors.add(e));
    }

    @After
    public void tearDown() {
        final boolean open = mPrinter.isConnected() || mPrinter.isConnecting();
        final int closes = count("close");
        mPrinter.close();
        if (open) {
            await(() -> count("close") > closes);
        }
    }

    private int count(final String event) {
        int n = 0;
        for (final String e : mEvents) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    private void connect() {
        final int connects = count("connect");
        mPrinter.connect();
        await(() -> count("connect") > connects);
    }

    @Test
    public void connectsAndCloses() {
        final List<Status> changes = new CopyOnWriteArrayList<>();
        mPrinter.addOnStatusChangeListener((device, status) -> changes.add(status));

        connect();
        assertTrue(mPrinter.isConnected());
        await(() -> changes.contains(Status.FOR_HIRE));
        // The printer's echo is turned off first.
        assertTrue(mDevice.written().startsWith(Commands.TURN_OFF_ECHO));

        mPrinter.close();
        assertFalse(mPrinter.isConnected());
        await(() -> count("close") == 1);
        assertEquals(Status.UNKNOWN, changes.get(changes.size() - 1));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void readsTaxiStatusAndItsChanges() {
        final List<Status> statuses = new CopyOnWriteArrayList<>();
        final List<Status> changes = new CopyOnWriteArrayList<>();
        mPrinter.addOnStatusListener((device, status) -> statuses.add(status));
        mPrinter.addOnStatusChangeListener((device, status) -> changes.add(status));

        connect();
        await(() -> statuses.size() >= 2);
        assertEquals(Status.FOR_HIRE, mPrinter.getTaxiStatus());
        assertEquals(1, changes.size());

        mAdapter.setTaxiStatus(MAC, Status.HIRED);
        await(() -> changes.contains(Status.HIRED));
        // Hired straight back to for hire passes through stopped, which ends the trip.
        mAdapter.setTaxiStatus(MAC, Status.FOR_HIRE);
        await(() -> changes.size() == 4);
        assertEquals(List.of(Status.FOR_HIRE, Status.HIRED, Status.STOPPED, Status.FOR_HIRE), changes);
        assertTrue(mDevice.written().contains(Commands.GET_TAXI_STATUS_VIA_PRINTER));
    }

    @Test
    public void fetchesStoredTripAndPrintout() throws Exception {
        final List<Trip> trips = new ArrayList<>();
        final List<String> printouts = new ArrayList<>();
        mPrinter.addOnTripListener((device, trip, printout) -> {
            trips.add(trip);
            printouts.add(printout);
        });

        connect();
        mPrinter.fetchStoredTrip();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !trips.isEmpty());

        final Trip trip = trips.get(0);
        assertEquals(6, trip.getNumber());
        assertEquals(0.4, trip.getDistance(), 1e-9);
        assertEquals(5.80, trip.getFare(), 1e-9);
        assertEquals(104.40, trip.getTotalRevenue(), 1e-9);
        assertEquals(1, trip.getDuration());
        assertTrue(trip.isInEuro());
        // The printout comes first and goes with the trip, in the device's layout; the socket
        // carries bytes, so the sample's currency sign arrives as its low byte.
        assertEquals(StoredPrintout.mockStream.replace('\uFFFD', '\u00FD'), printouts.get(0));
        assertTrue(mDevice.written().contains(Commands.GET_STORED_PRINTOUT + Commands.GET_STORED_TRIP));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void acceptsJsonTripWhoseChecksumHasALowByte() throws Exception {
        // A taximeter of type 8 or later sends its trip as JSON after the trip number and the
        // JSON's length, closed by the CRC-16 of both in two characters: here 0x4508.
        final String json = "{\"trip\":{\"start\":1556606160,\"end\":1556606220,\"fare\":5800,\"dist\":400}}";
        final Trip trip = new Trip("\u0004\u000b\u000e\u0000\u0000" + (char) json.length() + json
                + (char) 0x45 + (char) 0x08, true);

        assertEquals(14, trip.getNumber());
        assertEquals(5.80, trip.getFare(), 1e-9);
        assertEquals(0.4, trip.getDistance(), 1e-9);
    }

    @Test
    public void printsJobAndTestPage() throws Exception {
        final List<String> finished = new CopyOnWriteArrayList<>();
        mPrinter.addOnFinishedListener((device, id) -> finished.add(String.valueOf(id)));
        connect();

        mPrinter.print(new PrintJob("job-1")
                .appendLine("HELLO", PrintJob.Align.RIGHT, false, false, false, false)
                .appendGfx(new byte[] {(byte) 0xF0, 0x0F}, 2, 1, 2)
                .setSpacingLines(1));
        await(() -> finished.contains("job-1"));
        assertEquals(String.format("%28s\r", "HELLO") + "\u0004\u0018\u0002\u0002\u0001\u0002\u00f0\u000f" + "\r",
                mDevice.printed());

        // The test page prints every printable character of the printer's charset.
        mAdapter.setPrinterCharset(MAC, "ISO-8859-2");
        final int printedBefore = mDevice.printed().length();
        mPrinter.printTest();
        await(() -> finished.size() == 2);
        final StringBuilder page = new StringBuilder();
        for (int c = 0x21; c < 0xFF; c++) {
            if (c < 0x7F || c >= 0xA0) {
                page.append((char) c);
            }
        }
        page.append("\r\r\r\r\r\r\r\r\r\r");
        assertEquals(page.toString(), mDevice.printed().substring(printedBefore));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void readsVersions() throws Exception {
        final List<Object[]> firmware = new CopyOnWriteArrayList<>();
        final List<String> bluetooth = new CopyOnWriteArrayList<>();
        mPrinter.addOnFirmwareInfoListener((device, name, charset, date) ->
                firmware.add(new Object[] {name, charset, date}));
        mPrinter.addOnBluetoothVersionListener((device, version) -> bluetooth.add(version));
        connect();
        mAdapter.setPrinterCharset(MAC, "windows-1251");

        mPrinter.fetchFirmwareInfo();
        mPrinter.fetchTaximeterVersion();
        mPrinter.fetchBluetoothVersion();
        await(() -> !firmware.isEmpty() && !bluetooth.isEmpty());

        assertEquals("RS0TPD101", firmware.get(0)[0]);
        assertEquals(Charset.forName("windows-1251"), firmware.get(0)[1]);
        final Calendar release = (Calendar) firmware.get(0)[2];
        assertEquals(2019, release.get(Calendar.YEAR));
        assertEquals(Calendar.APRIL, release.get(Calendar.MONTH));
        assertTrue(bluetooth.get(0).startsWith("Ver 4.77 11/26/10"));
        // The Bluetooth module is asked in its command mode, which is left again.
        assertTrue(mDevice.written().contains(Commands.GET_TAXIMETER_VERSION));
        assertTrue(mDevice.written().contains("$$$\rV\r---\r"));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void readsAndSetsTransmitPower() throws Exception {
        final List<Object[]> powers = new CopyOnWriteArrayList<>();
        mPrinter.addOnPowerListener((device, power, dBm) -> powers.add(new Object[] {power, dBm}));
        connect();

        // The old module firmware reports 4, which its table reads as 12 dBm.
        mPrinter.fetchTransmitPower();
        await(() -> powers.size() == 1);
        assertEquals(Power.HIGH, powers.get(0)[0]);
        assertEquals(12, powers.get(0)[1]);

        // Setting reboots the module, which ends the connection.
        mPrinter.setTransmitPower(Power.MEDIUM);
        await(() -> count("close") == 1);
        assertTrue(mDevice.written().contains("SY,fffc\rR,1\r"));

        connect();
        mPrinter.fetchTransmitPower();
        await(() -> powers.size() == 2);
        assertEquals(Power.MEDIUM, powers.get(1)[0]);
        assertEquals(2, powers.get(1)[1]);
    }

    @Test
    public void fixesBluetoothModuleConf() throws Exception {
        connect();
        mPrinter.fixBluetoothModuleConf();
        // The configuration timer is set to 60 s, and the module reboots to apply it.
        await(() -> count("close") == 1);
        assertTrue(mDevice.written().contains("$$$\rGT\rST,60\rR,1\r"));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void reportsErrors() throws Exception {
        try {
            mPrinter.print(new PrintJob().append("X"));
            fail("Printing without a connection must fail.");
        } catch (final NotYetConnectedException expected) {
        }

        // Out of paper is reported, and the printer stays connected.
        connect();
        mAdapter.setOutOfPaper(MAC, true);
        mPrinter.print(new PrintJob().append("X"));
        await(() -> !mErrors.isEmpty());
        assertTrue(mErrors.get(0) instanceof PrinterOutOfPaperException);
        assertEquals("", mDevice.printed());
        assertTrue(mPrinter.isConnected());
    }

    @Test
    public void endsPrintWhenPrinterStaysSilentOnBufferSize() throws Exception {
        connect();
        // The link stays open, but the printer never tells its free buffer size.
        mDevice.unanswered = Commands.GET_BUFFER_SIZE;
        mPrinter.print(new PrintJob().append("X"));
        await(() -> !mErrors.isEmpty());
        assertTrue(mErrors.get(0) instanceof TimeoutException);
    }
}
