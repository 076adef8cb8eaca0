package android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.taxi.dialog.TargetCanceledDialog;
import android.taxi.dialog.TargetDetailDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.DrivingFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Rides from the job offer to the trip report, and pauses, through the real activity and service
 * against the dispatch and web-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {

    private static final String DEVICE = "device-1";
    private static final long WAIT = 5000;

    private DispatchServer dispatch;
    private WebServiceServer webService;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app);
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableVehicleDistanceReport = false;
        BaseSettings.enableVehicleDistanceReportAtLogout = false;
        BaseSettings.enableRequestLogout = false;
        BaseSettings.targetAcceptanceTimer = 60000;
        // the sounds the ride dialogs play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BaseSettings.enableNewRideBlockingInDrivingFragment = false;
        BaseSettings.enableMultipleCustomerPerVehicle = false;

        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        assertNotNull(received("$ZI" + DEVICE));
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        logIn("1234", null);
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
    }

    @Test
    public void offerShowsDetailsAndLapses() throws Exception {
        BaseSettings.targetAcceptanceTimer = 300;
        dispatch.offerJob(1001, "Ilica 1", "Vukovarska 5");
        waitFor(() -> Model.getDriverState() == Model.DriverState.TargetPending && offer() != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof TargetDetailDialog && d.isShowing()));
        assertEquals("$YR1001*", received("$YR"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available && screen() instanceof AvailableFragment);
        assertFalse(offer().isShowing());
    }

    @Test
    public void acceptsWithPickupTime() throws Exception {
        acceptJob(1001);
        assertTrue(screen() instanceof DrivingToTargetFragment);
    }

    @Test
    public void declinesOffer() throws Exception {
        dispatch.offerJob(1002, "Ilica 1", "Vukovarska 5");
        waitFor(() -> offer() != null);
        offer().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("$YR1002*", received("$YR"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available);
        assertEquals(0, Model.getMyJobsCount());
    }

    @Test
    public void refusesEveryOfferWhileRefuseAllIsOn() throws Exception {
        BaseSettings.enableNewRideBlockingInDrivingFragment = true;
        NetCabService.changeRefuseAllNewRidesStatus();
        try {
            dispatch.offerJob(1003, "Ilica 1", "Vukovarska 5");
            assertEquals("$YR-*", received("$YR"));
            assertEquals(Model.DriverState.Available, Model.getDriverState());
            assertEquals(0, Model.getMyJobsCount());
        } finally {
            NetCabService.changeRefuseAllNewRidesStatus();
        }
    }

    @Test
    public void dispatcherCancelsJob() throws Exception {
        acceptJob(1004);
        dispatch.cancelJob(1004);
        waitFor(() -> screen() instanceof AvailableFragment
                && activity.getSupportFragmentManager().findFragmentByTag("TargetCanceledDialog") instanceof TargetCanceledDialog);
        assertEquals(Model.DriverState.Available, Model.getDriverState());
    }

    @Test
    public void endsRideAndResendsTripReportUntilAcknowledged() throws Exception {
        acceptJob(1005);
        activity.onCustomerHandledDialogPositiveClick(null);
        assertEquals("$CH1005*", received("$CH"));
        waitFor(() -> screen() instanceof DrivingFragment);
        activity.onEndRide();
        idle();
        Dialog endRide = (Dialog) ShadowDialog.getLatestDialog();
        ((AlertDialog) endRide).getButton(Dialog.BUTTON_POSITIVE).performClick();
        String report = received("$TR");
        assertTrue(report, report.endsWith("||1005||-||-*"));
        waitFor(() -> screen() instanceof AvailableFragment);

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(report, received("$TR"));
        dispatch.acknowledgeReports();
        waitFor(() -> false, 500);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(dispatch.awaitReceived("$TR", 500));
    }

    @Test
    public void pausesAndEndsPause() throws Exception {
        activity.onStartPause();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$J{msg:\"PauseRequest\", imei:\"" + DEVICE + "\"}*", received("$J"));
        dispatch.send("$J{\"msg\":\"PauseResponse\",\"RequestGranted\":true}*");
        waitFor(() -> screen() instanceof OnPauseFragment);
        activity.onEndPause();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$PE*", received("$PE"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    private void acceptJob(int idTarget) throws InterruptedException {
        dispatch.offerJob(idTarget, "Ilica 1", "Vukovarska 5");
        waitFor(() -> offer() != null && offer().isShowing());
        offer().getListView().performItemClick(null, 1, 1);
        assertEquals("$YA" + idTarget + "||5*", received("$YA"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget);
        waitFor(() -> screen() instanceof DrivingToTargetFragment);
    }

    private AlertDialog offer() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * The next frame the app sent that starts with prefix; the main looper runs meanwhile.
     */
    private String received(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            idle();
            String frame = dispatch.awaitReceived(prefix, 20);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private LoginDialog openLoginDialog() {
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the login screen and logs in with the password and, where asked, the mileage.
     */
    private void logIn(String password, String mileage) {
        LoginDialog dialog = openLoginDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        if (mileage != null) {
            ((EditText) dialog.findViewById(R.id.etDistance)).setText(mileage);
        }
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    /**
     * Runs the main looper, with its clock 50 ms on so that window layout and short delays run.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, WAIT);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
