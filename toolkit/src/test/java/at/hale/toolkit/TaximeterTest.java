/*
 * Drives a Taximeter over a simulated Bluetooth adapter in a single Robolectric test: it connects,
 * moves the simulated taxi status from hired back to for hire, then feeds a raw trip record and
 * checks the parsed trip and the bytes sent. Listeners append to lists that await polls while
 * idling the main looper, so each step waits for its event before the next state change.
 * RecordingDevice sits between taximeter and simulated device to capture every write.
 */
package at.hale.toolkit;

import static at.hale.toolkit.RecordingDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.hale.toolkit.HaleDevice.Status;
import at.hale.toolkit.test.MockBluetoothAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    private static final String MAC = "00:06:66:00:00:02";

    /**
     * Trip no. 7 from 09:10 to 09:25, odometer 1234.9 to 1240.0 km, fare 12.50 EUR, ending with
     * its XOR check character.
     */
    private static final String TRIP = new String(new char[] {
        0x04, 0x0B, 7, 9, 10, 0x00, 0x30, 0x3D, 9, 25, 0x00, 0x30, 0x70,
        0x00, 0x2D, 0xAA, 0x00, 0x00, 0x04, 0xE2, 0x80, 0xB7});

    @Test
    public void followsTaxiStatusAndReceivesTrips() {
        final MockBluetoothAdapter adapter = new MockBluetoothAdapter();
        // Wrapping the remote device makes written() show the commands the taximeter sent.
        final RecordingDevice device = new RecordingDevice(adapter.getRemoteDevice(MAC));
        final Taximeter taximeter = new Taximeter(RuntimeEnvironment.getApplication(), adapter, device);
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Status> changes = new CopyOnWriteArrayList<>();
        final List<Trip> trips = new CopyOnWriteArrayList<>();
        taximeter.addOnConnectListener(d -> events.add("connect"));
        taximeter.addOnCloseListener(d -> events.add("close"));
        taximeter.addOnErrorListener((d, e) -> events.add("error"));
        taximeter.addOnStatusChangeListener((d, status) -> changes.add(status));
        taximeter.addOnTripListener((d, trip, printout) -> trips.add(trip));

        taximeter.connect();
        await(() -> events.contains("connect"));
        adapter.setTaxiStatus(MAC, Status.HIRED);
        await(() -> changes.contains(Status.HIRED));
        adapter.setTaxiStatus(MAC, Status.FOR_HIRE);
        // Hired to for hire is reported as STOPPED, the trip's end, so awaiting it confirms the
        // transition was handled before the trip arrives.
        await(() -> changes.contains(Status.STOPPED));

        // The taximeter sends the finished trip by itself.
        adapter.mockData(MAC, TRIP);
        await(() -> !trips.isEmpty());
        assertEquals(7, trips.get(0).getNumber());
        assertEquals(12.50, trips.get(0).getFare(), 1e-9);
        // 1240.0 minus 1234.9 km gives 5.1, and 09:10 to 09:25 gives the 15 below.
        assertEquals(5.1, trips.get(0).getDistance(), 1e-9);
        assertEquals(15, trips.get(0).getDuration());
        assertEquals(Status.FOR_HIRE, taximeter.getTaxiStatus());

        // The module is set to 1200 baud first; the status is read in command mode.
        assertTrue(device.written().startsWith("$$$\rU,1200,N\r"));
        // Two status queries in a row show the status was asked for repeatedly.
        assertTrue(device.written().contains("G&\rG&\r"));
        assertFalse(events.contains("error"));

        // The close event is awaited so the connection ends inside the test.
        taximeter.close();
        await(() -> events.contains("close"));
    }
}
