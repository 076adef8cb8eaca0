/*
 * Runs NetCabService end to end against device objects from stubs.devices, all created at one
 * Bluetooth address. Each test builds a device, starts the service through startService, and waits
 * until TaxiMeterInterface reports the expected protocol. It then drives the device and checks two
 * things: the meter statuses the service sends to a registered Messenger client, which are
 * collected in screen, and the $TR and $SR frames that reach a local DispatchServer. setUp points
 * the app's settings at that server and sends the app's AsyncTasks through a counting executor.
 * tearDown uses that count to wait until background work, such as closing a link, has finished
 * before the next test. Printer tests send Messenger requests and then look for the expected text
 * in what the device received.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.HaleMCT06Protocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.meterinterface.protocol.InterElektronik;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocol;
import android.taxi.meterinterface.protocol.MiniTaxV5EnglishProtocolPlusPlus;
import android.taxi.meterinterface.protocol.MiniTaxV5Protocol;
import android.taxi.meterinterface.protocol.NetCabProtocol;
import android.taxi.meterinterface.protocol.TypBT04Protocol;
import android.taxi.model.Model;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.MeterOffFragment;
import android.taxi.util.NetCabSettings;
import android.taxi.util.QRCodeGenerator;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import at.hale.toolkit.HaleDevice;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.devices.DigitaxMeter;
import stubs.devices.HalePrinter;
import stubs.devices.ITaksiIPrintMeter;
import stubs.devices.InterElektronikMeter;
import stubs.devices.MiniTaxV5Meter;
import stubs.devices.NetCabBox;
import stubs.devices.TypBT04Meter;
import stubs.devices.SerialDevice;
import stubs.dispatch.DispatchServer;

/**
 * Each taximeter protocol and printer kind through the service's own path: the service starts the
 * taximeter interface, which connects to the paired device stand-in and picks the protocol from its
 * name.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterPrinterTest {

    /**
     * Written into Settings.Secure as ANDROID_ID in setUp, so the app reads the same device id in
     * every test.
     */
    private static final String DEVICE = "device-1";
    /**
     * Each test creates its device at this address, and digitaxBleLinkClosesWithTheService looks
     * the device up again through the default adapter by the same value.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /** Room for a machine shared with other builds; the waits end as soon as the app is there. */
    private static final long WAIT = 15000;

    /**
     * Created with port 0 and then asked for its port, which setUp copies into BaseSettings.port;
     * received() polls it for the frames the app sends.
     */
    private DispatchServer dispatch;
    /**
     * Built lazily in startService unless a test has already built it, as netCabBoxAndTaximeterOff
     * does so the activity can bind to it; tearDown destroys it only when it is set.
     */
    private ServiceController<NetCabService> service;
    /**
     * Built only by the NetCab box test; tearDown destroys it only when present.
     */
    private ActivityController<AndroidTaxiActivity> activity;
    /**
     * Every MSG_METER_STATUS value the service sends to the client registered in startService, in
     * arrival order; last() reads the newest entry. A CopyOnWriteArrayList lets the waits read it
     * while the main-looper handler appends, without a concurrent modification failure.
     */
    private final List<SetMeterStatus.MeterStatus> screen = new CopyOnWriteArrayList<>();
    /** The app's background tasks (a link's connect and close among them) not yet done. */
    private final AtomicInteger tasks = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port to the server, so tests never depend on a fixed port
        // being free.
        dispatch = new DispatchServer(0);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // The app connects to the loopback address and the server's port, so every $TR and $SR
        // frame lands in dispatch.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        // A short reconnection interval keeps retries inside the test waits.
        BaseSettings.reconnectionInterval = 200;
        // Bluetooth is the default link; the two Digitax tests switch to CONNECTION_BLE before
        // starting the service.
        BaseSettings.connectionMode = TaxiMeterInterface.CONNECTION_BLUETOOTH;
        BaseSettings.companyId = 1;
        // The counter goes up before a task is queued on the real thread pool and down in a
        // finally block, so it also drops when a task throws. tearDown waits for it to reach zero.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            // The activity goes first, so nothing on screen is still bound to the service while it
            // is being destroyed.
            activity.destroy();
        }
        if (service != null) {
            service.destroy();
            // the link to a meter closes on a thread of its own; the next test starts once it has
            // closed and told the app so
            waitFor(() -> tasks.get() == 0);
            // After the background tasks end, idle() runs what they posted back to the main looper
            // before the next test begins.
            idle();
        }
        // The server stops only after the service that talks to it is gone.
        dispatch.stop();
    }

    @Test
    public void miniTaxV5() throws Exception {
        MiniTaxV5Meter meter = new MiniTaxV5Meter(MAC, "BROS 17", MiniTaxV5Meter.Variant.V5);
        // The protocol is picked from the device name, so "BROS 17" with the V5 variant must
        // select MiniTaxV5Protocol.
        startService(MiniTaxV5Protocol.class);

        meter.hire(2, "3.00");
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // Tariff 2 given to hire() must come back unchanged as the current tariff.
        assertEquals(2, TaxiMeterInterface.getCurrentTariff());
        meter.pay(2, "15.50");
        waitFor(() -> last() == SetMeterStatus.MeterStatus.PaymentInProgress);
        // The formatted fare is the same text the meter sent with pay(), "15.50".
        assertEquals("15.50", TaxiMeterInterface.getCurrentTaxiFareFormatted());
        tripAndShift(meter, "BROS 17");
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void miniTaxV5HiredWithBadTariffKeepsTheMeterRead() throws Exception {
        MiniTaxV5Meter meter = new MiniTaxV5Meter(MAC, "BROS 17", MiniTaxV5Meter.Variant.V5);
        startService(MiniTaxV5Protocol.class);
        // This hire line carries a tariff that is not a number. Reaching Hired and then ForHire
        // afterwards shows that the line is still acted on and the link keeps reading.
        meter.send("Z;X;3.00\r");
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void miniTaxV5English() throws Exception {
        MiniTaxV5Meter meter = new MiniTaxV5Meter(MAC, "EMTAXI 3", MiniTaxV5Meter.Variant.ENGLISH);
        startService(MiniTaxV5EnglishProtocol.class);
        meter.hire(1, "2.00");
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        tripAndShift(meter, "EMTAXI 3");
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void miniTaxV5EnglishPlusPlus() throws Exception {
        // The only test that runs with company id 680; the others keep 1 from setUp, except the
        // NetCab box test, which uses 111.
        BaseSettings.companyId = 680;
        MiniTaxV5Meter meter = new MiniTaxV5Meter(MAC, "PG01 9", MiniTaxV5Meter.Variant.ENGLISH_PLUS_PLUS);
        startService(MiniTaxV5EnglishProtocolPlusPlus.class);
        meter.hire(1, "2.00");
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        tripAndShift(meter, "PG01 9");
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    /**
     * The bill of a ride and the shift totals reach the dispatch server as $TR and $SR frames
     * ending with the meter's name.
     */
    private void tripAndShift(MiniTaxV5Meter meter, String name) throws Exception {
        // The last amount given to bill(), 16.50, is what the trip frame starts with, as
        // "$TR16.50||".
        meter.bill(2, 42, "12.5", "1.20", "0.50", "15.00", "1.00", "16.50");
        String trip = received("$TR16.50||");
        assertNotNull(trip);
        // Passing the frame as the assertion message prints it when the check fails.
        assertTrue(trip, trip.startsWith("$TR16.50||"));
        assertTrue(trip, trip.endsWith("||" + name + "*"));

        // Takes 14 and "250.00" from totals(), each of which must appear in the shift frame, with
        // 14 set between "||" separators.
        meter.totals("250.00", "180.4", "120.2", 14);
        String shift = received("$SR");
        assertNotNull(shift);
        assertTrue(shift, shift.contains("||14||") && shift.contains("250.00") && shift.endsWith(name + "*"));
    }

    @Test
    public void netCabBoxAndTaximeterOff() throws Exception {
        // Company 111 and the unplugged notification are set before the service starts, so the
        // loss of the box leads the screen to MeterOffFragment.
        BaseSettings.companyId = 111;
        BaseSettings.enableTaxiMeterUnpluggedNotification = true;
        NetCabBox box = new NetCabBox(MAC, "NETCAB0100012345AB");
        // the driver's screen, logged in
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NetCabService.class);
        // The shadow hands the service's own binder to anyone binding to NetCabService, so the
        // activity built next talks to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        activity = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        // startService reuses the controller built above, because service is no longer null, and
        // only calls create and registers the status client.
        startService(NetCabProtocol.class);
        // Logs in through the service's Messenger with a password; the screen reaches
        // AvailableFragment only after this.
        Message login = Message.obtain(null, NetCabService.MSG_LOGIN);
        login.getData().putString("password", "1234");
        new Messenger(service.get().onBind(null)).send(login);
        waitFor(() -> screen() instanceof AvailableFragment);
        box.setHired(true);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // Shows that the app answered the box's hired report.
        assertTrue(box.receivedText(), box.receivedText().contains("OK"));
        box.setHired(false);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);

        // the box stops answering: after about 12 s of silence the link is dropped
        box.setSilent(true);
        // The two-argument waitFor only waits and never asserts, so it gets 20000 to cover the
        // silence and the assertion on the next line does the check.
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Disconnected, 20000);
        assertEquals(SetMeterStatus.MeterStatus.Disconnected, last());
        waitFor(() -> screen() instanceof MeterOffFragment);
    }

    private Fragment screen() {
        // Returns the fragment currently shown in flFragmentContainer of the activity, or null if
        // none.
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    @Test
    public void typBT04() throws Exception {
        // The name "HC-05" is what selects TypBT04Protocol.
        TypBT04Meter meter = new TypBT04Meter(MAC, "HC-05");
        startService(TypBT04Protocol.class);
        meter.hire();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        meter.endOfRide("120000171226", 42, "12.5", "0.00", "16.50", "123000171226");
        String trip = received("$TR16.50||");
        assertNotNull(trip);
        assertTrue(trip, trip.startsWith("$TR16.50||") && trip.contains("2026-12-17 12:30:00") && trip.endsWith("||HC-05*"));
        // The report's trip count 14 and the amount "250.00" must appear in the $SR frame.
        meter.meterReport("80.2", "180.4", "120.2", 14, "250.00");
        String shift = received("$SR");
        assertNotNull(shift);
        assertTrue(shift, shift.contains("||14||") && shift.contains("250.00") && shift.endsWith("HC-05*"));
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void interElektronik() throws Exception {
        InterElektronikMeter meter = new InterElektronikMeter(MAC, "IBEOGRADSKI 5");
        startService(InterElektronik.class);
        meter.hire();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // With this protocol the payment alone yields the $TR frame, which starts with the paid
        // amount 16.50.
        meter.pay(1, "16.50");
        String trip = received("$TR16.50||");
        assertNotNull(trip);
        assertTrue(trip, trip.startsWith("$TR16.50||") && trip.endsWith("||IBEOGRADSKI 5*"));
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void interElektronikReportWithoutFareKeepsTheMeterRead() throws Exception {
        InterElektronikMeter meter = new InterElektronikMeter(MAC, "IBEOGRADSKI 5");
        startService(InterElektronik.class);
        meter.hire();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // A report line with no fare still produces a $TR frame, and the meter can still be freed
        // afterwards, so the link survived it.
        meter.send("R;\r\n");
        assertNotNull(received("$TR"));
        meter.free();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
    }

    @Test
    public void digitaxBle() throws Exception {
        BaseSettings.connectionMode = TaxiMeterInterface.CONNECTION_BLE;
        DigitaxMeter meter = new DigitaxMeter(MAC, "DIGITAXBT 1");
        // Started without a protocol class, so there is no wait on getTaximeterProtocolInUse;
        // readiness is judged by the first ForHire status instead.
        startService();
        // the meter answers the phone's status request
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
        meter.setStatus(DigitaxMeter.HIRED);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // The fare 1650 appears in the frame zero-padded to eight digits, as "$TR00001650||", and
        // 42 appears as "||00000042||".
        meter.trip("E12", "17122026", 42, 213, 1650, 0, "1200", "1230", 125, 100);
        String trip = received("$TR00001650||");
        assertNotNull(trip);
        assertTrue(trip, trip.contains("||00000042||") && trip.endsWith("||DIGITAXBT 1*"));
        meter.setStatus(DigitaxMeter.FOR_HIRE);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
        meter.off();
        // Switching the meter off must end in Disconnected, not just stop the status updates.
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Disconnected);
    }

    @Test
    public void digitaxBleLinkClosesWithTheService() throws Exception {
        BaseSettings.connectionMode = TaxiMeterInterface.CONNECTION_BLE;
        // The device is never used again by reference; creating it is enough to make it available
        // at MAC.
        new DigitaxMeter(MAC, "DIGITAXBT 1");
        startService();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
        // The service is destroyed inside the test, so its close of the BLE link can be checked
        // before tearDown runs.
        service.destroy();
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The first GATT client the shadow recorded for the address must be closed once the
        // service is gone.
        assertTrue(shadowOf(shadowOf(meter).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void haleMct06() throws Exception {
        // as with the setting use_hale_taximeter_without_fiscal_register, which keeps HALE in the device list
        BaseSettings.useHaleTaximeterWithoutFiscalRegister = true;
        NetCabSettings.DEVICE_NAMES[6] = "HALE";
        HalePrinter hale = new HalePrinter(MAC, "HALE 01");
        startService(HaleMCT06Protocol.class);
        // This meter reports ForHire by itself once connected, before any status is set.
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);

        hale.device.setTaxiStatus(HaleDevice.Status.HIRED);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        // the ride ends: the meter stops, then is free again and the phone reads the stored trip
        hale.device.setTaxiStatus(HaleDevice.Status.STOPPED);
        // The condition never holds, so this is a plain pause of 1500 that keeps the stopped state
        // visible before the meter is freed.
        waitFor(() -> false, 1500);
        hale.device.setTaxiStatus(HaleDevice.Status.FOR_HIRE);
        // The trip is read only after the meter is free again, so this wait gets 10000 rather than
        // the shorter default.
        String trip = received("$TR5.8||", 10000);
        assertNotNull(trip);
        assertTrue(trip, trip.startsWith("$TR5.8||") && trip.endsWith("||HALE 01*"));

        // HalePrinter is accepted by testPrint as a SerialDevice, so the same device serves as
        // both meter and printer.
        testPrint(hale);
        // Confirms the print service chose the HALE printer kind for this device, not a generic
        // Bluetooth printer.
        assertEquals(PrintService.PrinterType.HaleMCT06, NetCabService.printService.activePrinterType);

        hale.off();
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Disconnected, 20000);
        assertEquals(SetMeterStatus.MeterStatus.Disconnected, last());
    }

    @Test
    public void iTaksiIPrint() throws Exception {
        ITaksiIPrintMeter meter = new ITaksiIPrintMeter(MAC, "ITAKSI 7");
        startService(ITaksiIPrintProtocol.class);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
        // Status characters drive the meter: '2' leads to Hired here and '0' back to ForHire
        // below.
        meter.setStatus('2');
        waitFor(() -> last() == SetMeterStatus.MeterStatus.Hired);
        meter.trip(1650, 50, 125, 42, "17122026", "120000", "123000");
        // back for hire: the phone sends the trip it read
        meter.setStatus('0');
        // The trip frame is expected only after the status returns to for-hire, when the phone has
        // read the stored trip.
        String trip = received("$TR16.00||");
        assertNotNull(trip);
        assertTrue(trip, trip.startsWith("$TR16.00||") && trip.contains("||00000042||") && trip.endsWith("||ITAKSI 7*"));

        testPrint(meter);
        assertEquals(PrintService.PrinterType.ITaksiIPrint, NetCabService.printService.activePrinterType);
        meter.off();
    }

    @Test
    public void iTaksiIPrintReadsAMessageOnceWholeAndDropsOneThatDoesNotParse() throws Exception {
        ITaksiIPrintMeter meter = new ITaksiIPrintMeter(MAC, "ITAKSI 7");
        startService(ITaksiIPrintProtocol.class);
        waitFor(() -> last() == SetMeterStatus.MeterStatus.ForHire);
        // a current-rate report whose tariff is not a number
        meter.send(new byte[] {2, 122, 0, 5, 'X', '0', '0', '0', '1', 'X', 3});
        // A fixed pause of 1000 gives the unparsable message time to be read and dropped before
        // the next one is sent.
        waitFor(() -> false, 1000);
        // the status out of order, its last byte (ETX) a while later
        synchronized (meter) {
            meter.send(new byte[] {2, 119, 0, 1, '4', '4'});
            waitFor(() -> false, 1000);
            // With the closing byte still unsent, the status must not have changed, so a partial
            // message is not acted on.
            assertEquals(SetMeterStatus.MeterStatus.ForHire, last());
            meter.send(new byte[] {3});
        }
        // Checked with contains rather than last(), because other statuses may follow Disabled
        // once the whole message is read.
        waitFor(() -> screen.contains(SetMeterStatus.MeterStatus.Disabled));
        meter.off();
    }

    @Test
    public void mpt58PrinterPrintsTestPage() throws Exception {
        SerialDevice printer = new SerialDevice(MAC, "MPT-II 58");
        startService();
        // "MPT-II 58" is a plain printer name, so testPrint also waits until the print service has
        // connected to it.
        testPrint(printer);
        assertEquals(PrintService.PrinterType.MPT58, NetCabService.printService.activePrinterType);
    }

    @Test
    public void mpt58PrinterPrintsInvoiceOrderFormAndDailyStatistics() throws Exception {
        SerialDevice printer = new SerialDevice(MAC, "MPT-II 58");
        startService();
        testPrint(printer);
        printInvoiceAndStatistics(printer::receivedText, invoice());
        // "PP1-N1-12" is the premise id, the device id and the invoice number joined with dashes,
        // as set in printInvoiceAndStatistics and invoice().
        assertTrue(printer.receivedText(), printer.receivedText().contains("Taxi Test d.o.o.") && printer.receivedText().contains("PP1-N1-12"));

        Invoice invoice = invoice();
        Message orderForm = Message.obtain(null, NetCabService.MSG_PRINT_ORDER_FORM);
        // The order form reuses a fresh invoice and changes it to document type 2 and number 13,
        // which the wait below looks for in the printed text.
        invoice.documentType = 2;
        invoice.invoiceNumber = 13;
        orderForm.getData().putParcelable("Invoice", invoice);
        new Messenger(service.get().onBind(null)).send(orderForm);
        waitFor(() -> printer.receivedText().contains("13"));
    }

    // Invoice and daily statistics on the other printer kinds, each with its own formatter.

    @Test
    public void iTaksiIPrintPrintsInvoiceAndDailyStatistics() throws Exception {
        ITaksiIPrintMeter meter = new ITaksiIPrintMeter(MAC, "ITAKSI 7");
        startService(ITaksiIPrintProtocol.class);
        testPrint(meter);
        printInvoiceAndStatistics(meter::receivedText, invoice());
        // the totals follow; the link closes once they are printed
        waitFor(() -> !ITaksiIPrintProtocol.printingInProgress, WAIT);
        meter.off();
    }

    @Test
    public void haleMct06PrintsInvoiceAndDailyStatistics() throws Exception {
        BaseSettings.useHaleTaximeterWithoutFiscalRegister = true;
        NetCabSettings.DEVICE_NAMES[6] = "HALE";
        HalePrinter hale = new HalePrinter(MAC, "HALE 01");
        startService(HaleMCT06Protocol.class);
        testPrint(hale);
        Invoice invoice = invoice();
        // the QR code as the invoice dialog makes it; this printer prints it as a picture
        invoice.qrCode = QRCodeGenerator.GenerateQRCode(invoice.qrCodeString, 160, 160);
        printInvoiceAndStatistics(hale::printed, invoice);
        // switched off in the middle of a job, the printer would cut it short (the toolkit gives up at
        // a second unanswered buffer read): it goes off once a test page after the statistics has printed
        int printed = hale.printed().length();
        new Messenger(service.get().onBind(null)).send(Message.obtain(null, NetCabService.MSG_TEST_PRINT));
        // Only text printed after the earlier length counts, so the first test page does not
        // satisfy this wait.
        waitFor(() -> hale.printed().substring(printed).contains("Test"));
        hale.off();
    }

    @Test
    public void bluetoothPrinterPrintsInvoiceAndDailyStatistics() throws Exception {
        SerialDevice printer = new SerialDevice(MAC, "RPP02N");
        startService();
        testPrint(printer);
        printInvoiceAndStatistics(printer::receivedText, invoice());
    }

    /**
     * Prints an invoice (Messenger code 22) and the daily statistics (code 25), as the invoice
     * dialog asks, for the fiscal register the dialog works with.
     */
    private void printInvoiceAndStatistics(Supplier<String> printed, Invoice invoice) throws RemoteException {
        // The register is stored globally through Model.setFiscalRegister and stays there for
        // later print requests in the same test.
        FiscalRegister register = new FiscalRegister();
        register.LegalEntityTitle = "Taxi Test d.o.o.";
        register.LegalEntityAddress = "Glavna 1";
        register.LegalEntityPost = "1000 Ljubljana";
        register.LegalEntityVATNumber = "12345678";
        register.LegalEntityTaxableEntity = true;
        register.LegalEntityTaxableEntityTaxRate = new BigDecimal("22.00");
        register.OperatorTitle = "Janez";
        register.BusinessPremiseID = "PP1";
        register.ElectronicDeviceID = "N1";
        Model.setFiscalRegister(register);
        // Each request goes through the binder the service returns, the same way a bound client
        // reaches it.
        Messenger messenger = new Messenger(service.get().onBind(null));

        Message print = Message.obtain(null, NetCabService.MSG_PRINT_INVOICE);
        print.getData().putParcelable("Invoice", invoice);
        messenger.send(print);
        // the iTaksi formatter waits between lines for the meter's printer
        waitFor(() -> printed.get().contains(invoice.zoi), 2 * WAIT);
        // Both the ZOI and the EOR of the invoice must be on the printed page.
        assertTrue(printed.get(), printed.get().contains(invoice.eor) && printed.get().contains(invoice.zoi));

        Message statistics = Message.obtain(null, NetCabService.MSG_PRINT_DAILY_STATISTICS);
        // 77 must come back in the report preceded by a space, as " 77".
        statistics.getData().putInt("ConsecutiveNumber", 77);
        ArrayList<Invoice> invoices = new ArrayList<>();
        // The statistics carry a freshly built invoice, so their total is again 16.50, and the
        // wait below keys on that amount.
        invoices.add(invoice());
        statistics.getData().putParcelableArrayList("Invoices", invoices);
        // Remembers the current output length, so the checks below see only the report and not the
        // invoice printed before it.
        int before = printed.get().length();
        messenger.send(statistics);
        waitFor(() -> printed.get().substring(before).contains("16.50"), 2 * WAIT);
        String report = printed.get().substring(before);
        assertTrue(report, report.contains(" 77") && report.contains("PP1-N1-12") && report.contains("16.50"));
    }

    private static Invoice invoice() {
        // Builds a fresh invoice on each call, so tests can change one copy without affecting the
        // next.
        Invoice invoice = new Invoice();
        // Issued at the current time, so no printed check depends on a fixed date.
        invoice.issueDateTime = Calendar.getInstance();
        invoice.invoiceNumber = 12;
        invoice.invoiceYear = 2026;
        invoice.documentType = 1;
        invoice.paymentType = 1;
        invoice.value = new BigDecimal("16.50");
        invoice.amount = new BigDecimal("16.50");
        invoice.setAmountWithDiscount(16.50);
        invoice.zoi = "0123456789abcdef0123456789abcdef";
        invoice.eor = "6d3a1c5e-0000-4000-8000-000000000001";
        invoice.qrCodeString = "123456789012345678901234567890123456789012345612345678";
        invoice.items = new ArrayList<>();
        // The quantity 5.5 times the price 3.00 gives the 16.50 passed after the currency,
        // matching value and amount.
        invoice.items.add(new InvoiceItem(1, "Voznja", new BigDecimal("5.5"), "km", new BigDecimal("3.00"), "EUR",
                new BigDecimal("16.50"), new BigDecimal("22.00")));
        InvoiceTaxItem tax = new InvoiceTaxItem();
        tax.taxRate = "22.00";
        // The tax split is consistent: 16.50 / 1.22 is about 13.52 at the 22.00 rate, and 16.50 -
        // 13.52 = 2.98.
        tax.taxableAmount = new BigDecimal("13.52");
        tax.taxAmount = new BigDecimal("2.98");
        invoice.taxItems = new ArrayList<>();
        invoice.taxItems.add(tax);
        return invoice;
    }

    @Test
    public void bluetoothPrinterPrintsTestPage() throws Exception {
        SerialDevice printer = new SerialDevice(MAC, "RPP02N");
        startService();
        testPrint(printer);
        // "RPP02N" is not one of the named printer kinds checked above, so it falls to the generic
        // Bluetooth printer type.
        assertEquals(PrintService.PrinterType.BlueToothPrinter, NetCabService.printService.activePrinterType);
    }

    /**
     * Asks the service for a test page (Messenger code 31, as the invoice dialog does) until the
     * printer has connected and printed it.
     */
    private void testPrint(SerialDevice printer) throws RemoteException {
        Messenger messenger = new Messenger(service.get().onBind(null));
        // The request is resent every 300 until "Test" shows up or WAIT runs out, because the
        // first requests may arrive before the printer link is open.
        long end = System.currentTimeMillis() + WAIT;
        while (!printer.receivedText().contains("Test") && System.currentTimeMillis() < end) {
            messenger.send(Message.obtain(null, NetCabService.MSG_TEST_PRINT));
            waitFor(() -> printer.receivedText().contains("Test"), 300);
        }
        // Fails with everything the printer received when no test page arrived within WAIT.
        assertTrue(printer.receivedText(), printer.receivedText().contains("Test"));
    }

    /**
     * Starts the service and waits until it has connected to the paired device with this protocol.
     */
    private void startService(Class<? extends BaseProtocol> protocol) throws RemoteException {
        startService();
        // isInstance also accepts a subclass of the given protocol. Waiting here means each test
        // starts driving the device only after the link is up.
        waitFor(() -> protocol.isInstance(TaxiMeterInterface.getTaximeterProtocolInUse()));
    }

    private void startService() throws RemoteException {
        // Reuses a controller built earlier by the test, as netCabBoxAndTaximeterOff does before
        // binding the activity.
        if (service == null) {
            service = Robolectric.buildService(NetCabService.class);
        }
        service.create();
        // The handler runs on the main looper, so statuses reach screen only when that looper gets
        // to run its messages.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == NetCabService.MSG_METER_STATUS) {
                    screen.add((SetMeterStatus.MeterStatus) msg.obj);
                }
            }
        });
        Message register = Message.obtain(null, NetCabService.MSG_REGISTER_CLIENT);
        // replyTo is the client the service sends MSG_METER_STATUS back to; without it, screen
        // stays empty and every status wait times out.
        register.replyTo = client;
        new Messenger(service.get().onBind(null)).send(register);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Unlike the two-argument form, this one fails the test when the condition is still false
        // after WAIT.
        waitFor(condition, WAIT);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        // Waits up to millis and returns without asserting, which is why passing a condition that
        // is always false works as a fixed pause.
        NetCabTesting.waitFor(condition, millis);
    }

    private SetMeterStatus.MeterStatus last() {
        // Null before the first status arrives, so waits comparing it to a status simply keep
        // waiting.
        return screen.isEmpty() ? null : screen.get(screen.size() - 1);
    }

    private String received(String prefix) throws InterruptedException {
        // Returns null when nothing arrives within WAIT; callers check the result with
        // assertNotNull.
        return received(prefix, WAIT);
    }

    private String received(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round first lets the main looper run, so work the app has posted can send its
            // frame, then asks the server briefly for a frame starting with prefix.
            idle();
            String frame = dispatch.awaitReceived(prefix, 20);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }
}
