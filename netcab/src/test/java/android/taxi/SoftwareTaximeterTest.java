/*
 * Robolectric tests that run the service's software taximeter by sending meter status changes and
 * feeding it positions with timestamps, then check the fare, distance and tariff and the frames a
 * local dispatch stub receives. setUp fixes the static settings (tariff 1: 3 start, 2 per km, 36
 * per hour; tariff 2: 5, 4, 72), binds the service, sets up the activity and only then creates the
 * service. tearDown puts the meter back to ForHire before closing everything. Positions come from
 * at(), which moves north from one fixed point, and received and waitFor poll against a deadline
 * while idling the main looper so that posted work can run.
 */
package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.dialog.ChangeTariffDialog;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.db.entity.TariffData;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.FusedLocationTracker;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.widget.EditText;

import androidx.room.Room;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.dispatch.DispatchServer;

/**
 * The software taximeter the service creates: the fare from the driver's positions and waiting
 * time, on the tariff the settings or the server give, a manual change of tariff or a fixed fare.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareTaximeterTest {

    /**
     * Written as the secure ANDROID_ID in setUp.
     */
    private static final String DEVICE = "device-1";
    /**
     * Deadline in milliseconds for each call to received and waitFor.
     */
    private static final long WAIT = 5000;
    /** About 1 km north of START. */
    private static final double ONE_KM = 1000 / 111195.0;
    /**
     * Base timestamp in milliseconds for the positions; the tests add offsets to it, so T0 +
     * 60_000 is one minute after the first fix.
     */
    private static final long T0 = 1_000_000;

    /**
     * A fresh stub per test, built with 0 and read back through getPort, and that port goes into
     * the settings.
     */
    private DispatchServer dispatch;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> activity;

    /**
     * The settings and the static tariff have to be set before service.create(), because
     * BaseSettings and SoftwareTaximeter are static and keep whatever an earlier test left in
     * them.
     */
    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer(0);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // Points the connection at the local stub; the 200 ms reconnection interval keeps a
        // reconnect short within WAIT.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.companyId = 1;
        BaseSettings.connectionMode = TaxiMeterInterface.CONNECTION_MANUAL;
        BaseSettings.enableSoftwareTaximeter = true;
        // With this false, the fees come from the settings below;
        // perRideFareWithTheServersTariffIsKeptAndSent turns it on.
        BaseSettings.softwareTaximeterShouldUseTariffsFromBackend = false;
        // the tariff follows the driver, not the clock
        BaseSettings.softwareTaximeterChangeTariffManual = true;
        BaseSettings.softwareTaximeterEnableFixedFare = true;
        // With tariff 1, a 1 km ride costs 3 + 2 × 1 = 5, the 5.00 the first test expects in the
        // trip frame.
        BaseSettings.softwareTaximeterFeeStartingTariff1 = 3;
        BaseSettings.softwareTaximeterFeePerKilometerTariff1 = 2;
        BaseSettings.softwareTaximeterFeeWaitingPerHourTariff1 = 36;
        BaseSettings.softwareTaximeterFeeStartingTariff2 = 5;
        BaseSettings.softwareTaximeterFeePerKilometerTariff2 = 4;
        BaseSettings.softwareTaximeterFeeWaitingPerHourTariff2 = 72;
        // tariffChange leaves tariff 2 selected, so each test starts again from tariff 1.
        SoftwareTaximeter.setTariffManual(1);
        // no Bluetooth meter here: a printer of an earlier test may leave its name on the records
        TaxiMeterInterface.setBluetoothDeviceName("-");
        // the screen the server's frames reach the model through
        service = Robolectric.buildService(NetCabService.class);
        // The binder is registered before the activity is set up, so the activity's bindService
        // reaches this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        activity = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        service.create();
        // The service is created with enableSoftwareTaximeter on, and this checks that it made the
        // static meter the tests use.
        assertNotNull(NetCabService.softwareTaximeter);
    }

    @After
    public void tearDown() throws Exception {
        // Meter status is static, so a test that ends mid-ride would otherwise leave the next test
        // starting hired.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHire);
        if (activity != null) {
            // Only destroyed when set up, which setUp always does unless it failed before that
            // point.
            activity.destroy();
        }
        // a ride start has the driving screen open the tariff dialog
        NetCabTesting.dismissOpenDialogs();
        service.destroy();
        dispatch.stop();
    }

    @Test
    public void rideFromTheMeterButtonsReachesTheServer() throws Exception {
        // the driver starts the meter on the screen; the positions come from the location tracker
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        // Right after the hire, the fare is just tariff 1's start fee.
        assertEquals(3, SoftwareTaximeter.GetFare(), 0.001);
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(ONE_KM), T0 + 60_000);
        // Ending the ride makes the app send the trip frame to the server.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        String trip = received("$TR");
        assertNotNull(trip);
        // 3 start + 2 for 1 km gives 5.00; the frame's last field must be the "-" name set in
        // setUp.
        assertTrue(trip, trip.startsWith("$TR5.00||") && trip.endsWith("||-*"));
    }

    @Test
    public void positionsFromTheLocationTrackerRunTheFare() throws Exception {
        startRide();
        // Play services (not under Robolectric) hands the positions to the callback of the service's
        // tracker, which passes one on each time its update interval has gone by
        ShadowLooper.idleMainLooper(NetCabSettings.getLocationUpdateInterval() + 1, TimeUnit.MILLISECONDS);
        // Reflection reaches the private tracker and its callback, which is the entry point that
        // Play services would call.
        Field tracker = NetCabService.class.getDeclaredField("locationTracker");
        tracker.setAccessible(true);
        Field callback = FusedLocationTracker.class.getDeclaredField("mLocationCallback");
        callback.setAccessible(true);
        LocationCallback playServices = (LocationCallback) callback.get(tracker.get(service.get()));
        // The first fix only sets the start point; the second, one interval later and 1 km away,
        // adds 2 to the fare.
        playServices.onLocationResult(LocationResult.create(List.of(at(0))));
        ShadowLooper.idleMainLooper(NetCabSettings.getLocationUpdateInterval() + 1, TimeUnit.MILLISECONDS);
        playServices.onLocationResult(LocationResult.create(List.of(at(ONE_KM))));
        // The 0.02 tolerance covers ONE_KM being only about one kilometre.
        assertEquals(3 + 2, SoftwareTaximeter.GetFare(), 0.02);
    }

    @Test
    public void oneTripReportPerRide() throws Exception {
        // Waits for the $ZI frame before any ride, so the rides run while the stub has a
        // connection.
        assertNotNull(received("$ZI"));
        // No positions are given, so each ride costs only the start fee of 3.
        for (int ride = 0; ride < 2; ride++) {
            startRide();
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        }
        // the report after the first ride's is the second ride's
        for (int ride = 0; ride < 2; ride++) {
            String trip = received("$TR");
            assertNotNull(trip);
            assertTrue(trip, trip.startsWith("$TR3.00||"));
        }
    }

    @Test
    public void distance() {
        startRide();
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(ONE_KM), T0 + 60_000);
        // 0 to 1 km, then 1 km to 3 km, makes 3 km in all, so the fare is 3 + 3 × 2 = 9.
        meter.locationChanged(at(3 * ONE_KM), T0 + 120_000);
        assertEquals(3.0, SoftwareTaximeter.getDistanceTravelled(), 0.01);
        assertEquals(3 + 3 * 2, SoftwareTaximeter.GetFare(), 0.02);
        // movements of up to 10 m are not distance
        meter.locationChanged(at(3 * ONE_KM + 0.00008), T0 + 121_000);
        assertEquals(3.0, SoftwareTaximeter.getDistanceTravelled(), 0.01);
    }

    @Test
    public void waiting() {
        startRide();
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        // two seconds standing still are not yet waiting
        meter.locationChanged(at(0), T0 + 2_000);
        assertEquals(3, SoftwareTaximeter.GetFare(), 0.001);
        // 36 per hour: 0.01 a second, counted from the last position
        meter.locationChanged(at(0), T0 + 100_000);
        assertEquals(3 + 1.0, SoftwareTaximeter.GetFare(), 0.001);
        // without a GPS fix all the time is waiting
        meter.gpsInactive(T0 + 150_000);
        assertEquals(3 + 1.5, SoftwareTaximeter.GetFare(), 0.001);
        // a stopped meter charges nothing
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.StoppedManual);
        meter.locationChanged(at(0), T0 + 250_000);
        meter.locationChanged(at(ONE_KM), T0 + 300_000);
        assertEquals(3 + 1.5, SoftwareTaximeter.GetFare(), 0.001);
    }

    @Test
    public void tariffChange() {
        // the driver picks tariff 2 (ChangeTariffDialog) before the ride
        SoftwareTaximeter.setTariffManual(2);
        // The tariff chosen before the ride is the one the ride uses.
        startRide();
        assertEquals(2, SoftwareTaximeter.GetTariff());
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(ONE_KM), T0 + 60_000);
        // The same spot 50 s later: 72 an hour is 0.02 a second, so 50 s costs 1.0.
        meter.locationChanged(at(ONE_KM), T0 + 110_000);
        // 5 start, 4 per km, 72 per hour
        assertEquals(5 + 4 + 1.0, SoftwareTaximeter.GetFare(), 0.02);
        // without the manual setting the tariff stays
        BaseSettings.softwareTaximeterChangeTariffManual = false;
        // setUp turns the flag back on for the next test.
        SoftwareTaximeter.setTariffManual(1);
        assertEquals(2, SoftwareTaximeter.GetTariff());
    }

    @Test
    public void fixedFare() {
        startRide();
        // Set after the hire, so the fixed fare replaces the metered one for this ride.
        SoftwareTaximeter.setFixedFare(20);
        assertTrue(SoftwareTaximeter.usingFixedFare());
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(ONE_KM), T0 + 60_000);
        // The 1 km drive does not change the fixed amount.
        assertEquals(20, SoftwareTaximeter.GetFare(), 0.001);
        // choosing a tariff again ends the fixed fare
        SoftwareTaximeter.setTariffManual(1);
        // The total is 2 km (0 to 1 to 2), so the distance kept counting under the fixed fare: 3 +
        // 2 × 2 = 7.
        meter.locationChanged(at(2 * ONE_KM), T0 + 120_000);
        assertEquals(3 + 2 * 2, SoftwareTaximeter.GetFare(), 0.02);
        // fixed fares off: the call does nothing
        BaseSettings.softwareTaximeterEnableFixedFare = false;
        SoftwareTaximeter.setFixedFare(20);
        // The earlier fixed fare already ended when tariff 1 was chosen again, so false here shows
        // that the second call set nothing.
        assertTrue(!SoftwareTaximeter.usingFixedFare());
    }

    @Test
    public void nextRideAfterAFixedFareMetersAgain() {
        startRide();
        SoftwareTaximeter.setFixedFare(20);
        // Ends the ride that had the fixed fare of 20.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        // no tariff is chosen for the next ride: it runs on the meter, not on the last fixed fare
        startRide();
        assertFalse(SoftwareTaximeter.usingFixedFare());
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(ONE_KM), T0 + 60_000);
        // 3 start + 2 for 1 km, the metered fare of tariff 1.
        assertEquals(3 + 2, SoftwareTaximeter.GetFare(), 0.02);
    }

    @Test
    public void changeTariffDialog() {
        // the driving screen asks for it (DrivingFragment -> onChangeTariff); the driver picks tariff 2
        activity.get().onChangeTariff();
        ChangeTariffDialog dialog = (ChangeTariffDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rdbSelectTariff2).performClick();
        dialog.findViewById(R.id.btnChangeTariffAccept).performClick();
        assertEquals(2, SoftwareTaximeter.GetTariff());
        // Accepting the choice also closes the dialog.
        assertFalse(dialog.isShowing());

        // then a fixed fare, whose field shows only for it
        activity.get().onChangeTariff();
        dialog = (ChangeTariffDialog) ShadowDialog.getLatestDialog();
        EditText fixedFare = dialog.findViewById(R.id.etFixedFare);
        // The fixed fare field stays hidden until the fixed option is picked.
        assertEquals(View.GONE, fixedFare.getVisibility());
        dialog.findViewById(R.id.rdbSelectTariffFixed).performClick();
        assertEquals(View.VISIBLE, fixedFare.getVisibility());
        fixedFare.setText("25");
        dialog.findViewById(R.id.btnChangeTariffAccept).performClick();
        // The fixed fare chosen in the dialog is already in effect when the ride starts, before
        // any position arrives.
        startRide();
        assertTrue(SoftwareTaximeter.usingFixedFare());
        assertEquals(25, SoftwareTaximeter.GetFare(), 0.001);
    }

    @Test
    public void destinationTariffFromTheServer() throws Exception {
        BaseSettings.companyId = 801;
        assertNotNull(received("$ZI"));
        // Sent as one $J frame with a JSON body that ends in "*", the form used for every server
        // message in these tests.
        dispatch.send("$J{\"msg\":\"DestinationTariffResponse\",\"tariff\":{\"IdTariff\":7,\"StartFee\":2.5,"
                + "\"PriceKm\":1.5,\"WaitTimeHour\":0,\"FlatPrice\":0}}*");
        // The response reaches the meter only through Model, so the ride must not start until
        // Model holds tariff 7.
        waitFor(() -> Model.getTariff() != null && Model.getTariff().getIdTariff() == 7);
        startRide();
        SoftwareTaximeter meter = NetCabService.softwareTaximeter;
        meter.locationChanged(at(0), T0);
        meter.locationChanged(at(2 * ONE_KM), T0 + 60_000);
        // The server's tariff id replaces the manual tariff 1 set in setUp.
        assertEquals(7, SoftwareTaximeter.GetTariff());
        // 2.5 start + 2 km × 1.5 = 5.5.
        assertEquals(2.5 + 2 * 1.5, SoftwareTaximeter.GetFare(), 0.02);
    }

    @Test
    public void tariffsFromTheServerAreStored() throws Exception {
        assertNotNull(received("$ZI"));
        dispatch.send("$J{\"msg\":\"TariffDataResponse\",\"tariffs\":[{\"IdTariff\":5,\"Title\":\"Day\",\"StartFee\":4,"
                + "\"PriceKm\":2,\"WaitTimeHour\":72,\"IsDefault\":true},{\"IdTariff\":6,\"Title\":\"Night\",\"StartFee\":6,"
                + "\"PriceKm\":3,\"WaitTimeHour\":72,\"IsDefault\":false}]}*");
        // the app's database, read as the software taximeter reads it
        AndroidTaxiDatabase database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AndroidTaxiDatabase.class,
                "android_taxi_database").allowMainThreadQueries().build();
        // Storing happens some time after the frame is sent, so this polls until both rows are
        // there.
        waitFor(() -> database.tariffDataDao().getAll().blockingGet().size() == 2);
        List<TariffData> stored = database.tariffDataDao().getAll().blockingGet();
        assertEquals("Night", stored.get(1).getTariffName());
        // Tariff 5 is the one sent with IsDefault true.
        assertEquals(5, database.tariffDataDao().getDefaultTariff().blockingGet().getIdTariff());
        database.close();
    }

    @Test
    public void perRideFareWithTheServersTariffIsKeptAndSent() throws Exception {
        BaseSettings.softwareTaximeterShouldUseTariffsFromBackend = true;
        assertNotNull(received("$ZI"));
        dispatch.send("$J{\"msg\":\"TariffDataResponse\",\"tariffs\":[{\"IdTariff\":5,\"Title\":\"Day\",\"StartFee\":4,"
                + "\"PriceKm\":2,\"WaitTimeHour\":72,\"IsDefault\":true}]}*");
        AndroidTaxiDatabase database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AndroidTaxiDatabase.class,
                "android_taxi_database").allowMainThreadQueries().build();
        // The meter can use tariff 5 only once it is stored, so this waits for the single row.
        waitFor(() -> database.tariffDataDao().getAll().blockingGet().size() == 1);
        // the customer of job 501, on tariff 5, is in the car
        Target job = new Target();
        job.setIdTarget("501");
        job.setIdTariff(5);
        job.setStatus(Target.TargetStatus.CUSTOMER_IN_VEHICLE.ordinal());
        // Job 501 with a customer in the vehicle is what links the ride to a target and a tariff.
        Model.addMyJob(job, -1);
        // The job list is static, so the finally block clears it and closes the database even if
        // an assert fails.
        try {
            startRide();
            SoftwareTaximeter meter = NetCabService.softwareTaximeter;
            meter.locationChanged(at(0), T0);
            // The first fix already sends a SoftwareTaximeterData frame.
            assertNotNull(received("$J{msg:\"SoftwareTaximeterData\""));
            // Room's Single fails while no row exists, so onErrorReturnItem returns a placeholder
            // with target 0 and the polling continues.
            waitFor(() -> database.softwareTaximeterTargetDataDao().getSoftwareTaximeterTargetData(501).onErrorReturnItem(
                    new SoftwareTaximeterTargetData(0, 0, 0, 0, 0, 0, 0)).blockingGet().getTargetId() == 501);
            meter.locationChanged(at(ONE_KM), T0 + 60_000);
            // 4 start, 2 per km
            String data = received("$J{msg:\"SoftwareTaximeterData\"");
            assertNotNull(data);
            assertTrue(data, data.contains("\"targetId\":501") && data.contains("\"tariffId\":5"));
            // 4 start + 2 for 1 km = 6.0, the fare stored for target 501.
            waitFor(() -> Math.abs(database.softwareTaximeterTargetDataDao().getSoftwareTaximeterTargetData(501).blockingGet()
                    .getTaxiFare() - 6.0) < 0.02);
        } finally {
            Model.getMyJobs().clear();
            database.close();
        }
    }

    private void startRide() {
        // HiredManual starts a ride on the software meter, the same call the meter buttons make.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
    }

    /**
     * The north offset is in degrees of latitude, added to a fixed point; ONE_KM degrees is about
     * a kilometre.
     */
    private static Location at(double north) {
        Location l = new Location("gps");
        l.setLatitude(45.8 + north);
        l.setLongitude(15.97);
        return l;
    }

    /**
     * Each pass idles the looper for 50 ms so that queued sends can run, then waits briefly for a
     * frame that starts with the prefix; it returns null at the deadline, and callers assert on
     * that.
     */
    private String received(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            String frame = dispatch.awaitReceived(prefix, 20);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /**
     * The loop also stops on an interrupt; the last assert checks the condition once more, so a
     * late success still passes.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
