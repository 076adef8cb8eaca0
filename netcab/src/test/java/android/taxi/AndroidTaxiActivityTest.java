/*
 * Drives the app end to end under Robolectric. setUp starts the local dispatch and web-service
 * servers with port 0, writes the ports they report into the app's settings, binds NetCabService
 * to the activity, and waits until the unit has sent its identify frame and reached the logged-out
 * login screen. Each test then taps through the real dialogs and checks the exact dispatch frames
 * the app sends, such as $Z for login and $X for logout, along with the fragment left in the main
 * container. Model and BaseSettings are static and shared between tests, so setUp re-initializes
 * the settings and tearDown destroys the activity, the service and both servers.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.taxi.dialog.DriverVehicleLoginDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.FragmentActionBarBottom;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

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
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * The app's first jobs through the real activity and service, against the dispatch and web-service
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTaxiActivityTest {

    /**
     * Written as ANDROID_ID in setUp. Every expected dispatch frame below embeds it, so the app
     * must report this exact id.
     */
    private static final String DEVICE = "device-1";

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
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // Dispatch takes its host and port separately, while the web service takes a single
        // host:port string.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        // A short interval makes reconnection after a dropped connection happen quickly under
        // test.
        BaseSettings.reconnectionInterval = 200;
        // Every optional login and logout step is switched off here; individual tests switch on
        // the one they exercise, such as loginDriverWithSelectedVehicle or
        // enableEndShiftDialogDistance.
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableVehicleDistanceReport = false;
        BaseSettings.enableVehicleDistanceReportAtLogout = false;
        BaseSettings.enableRequestLogout = false;

        // The service is built but not yet created. Registering its binder means that when the
        // activity binds to NetCabService, Robolectric hands back this instance's onBind result.
        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        // setup() takes the activity through create, start and resume before the service's own
        // onCreate runs on the next step.
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        // The service must have sent a frame starting with $ZI followed by the device id before
        // any test runs.
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        // Both conditions are polled together: the model must report LoggedOut, and the main
        // container must hold the login screen.
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
    }

    @Test
    public void startsOnTheLoginScreen() {
        // The top and bottom action bars sit in their own containers, separate from the
        // flFragmentContainer that screen() reads.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flActionBarTop) instanceof FragmentActionBarTop);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flActionBarBottom) instanceof FragmentActionBarBottom);
        assertEquals("127.0.0.1", android.taxi.util.NetCabSettings.getHost());
        // The app must have written something to log.log in its files directory by the end of
        // startup.
        assertTrue(new File(activity.getFilesDir(), "log.log").length() > 0);
    }

    @Test
    public void logsInWithPassword() throws Exception {
        LoginDialog dialog = openLoginDialog();
        // Cancelling the login dialog must leave the login screen in place.
        dialog.findViewById(R.id.btnLoginCancel).performClick();
        idle();
        assertTrue(screen() instanceof LoginFragment);

        logIn("1234", null);
        // Login frame as asserted: $Z and the device id, then password, mileage and vehicle
        // separated by ||, with - for each field not given, closed by *. Here the password is
        // 1234, the mileage is - and the vehicle is -.
        assertEquals("$Z" + DEVICE + "||1234||-||-*", received(dispatch, "$Z"));
        waitFor(() -> screen() instanceof AvailableFragment);
        assertEquals("101", Model.getUnitId());
        // With the codes setting left as initialized, the driver and vehicle code row is hidden.
        assertEquals(View.GONE, screen().getView().findViewById(R.id.availableFragmentDriverAndVehicleCodeParent).getVisibility());
    }

    @Test
    public void availableScreenShowsTheCodesOfTheUnitAndItsVehicle() throws Exception {
        BaseSettings.showDriverAndVehicleCodesInAvailableFragment = true;
        logIn("1234", null);
        assertEquals("$J{msg:\"LoggedInVehicleDataRequest\", imei:\"" + DEVICE + "\"}*", received(dispatch, "$J"));
        waitFor(() -> screen() instanceof AvailableFragment && Model.getVehicleData() != null);
        View view = screen().getView();
        // Vehicle data arrives asynchronously, so the vehicle code text is polled instead of being
        // read once.
        waitFor(() -> "101".equals(((TextView) view.findViewById(R.id.availableFragmentVehicleCode)).getText().toString()));
        assertEquals("101", ((TextView) view.findViewById(R.id.availableFragmentDriverCode)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.availableFragmentDriverAndVehicleCodeParent).getVisibility());
    }

    @Test
    public void logsInWithChosenVehicle() throws Exception {
        // With vehicle selection on, the password first goes out inside an
        // AvailableVehiclesRequest JSON frame on $J.
        BaseSettings.loginDriverWithSelectedVehicle = true;
        logIn("1234", null);
        assertEquals("$J{msg:\"AvailableVehiclesRequest\", imei:\"" + DEVICE + "\", password:\"1234\"}*",
                received(dispatch, "$J"));
        // The test answers as the dispatch server with one available vehicle, id 7, which the
        // dialog then lists at adapter position 0.
        dispatch.send("$J{\"msg\":\"AvailableVehiclesResponse\",\"result\":{\"IdCompany\":1,"
                + "\"AvailableVehicles\":[{\"IdVehicle\":7,\"LicensePlate\":\"ZG-123\"}]}}*");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DriverVehicleLoginDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.confirmVehicleSelectionButton).performClick();
        // Confirming before any vehicle is chosen shows this toast.
        assertEquals("Please select vehicle", ShadowToast.getTextOfLatestToast());

        RecyclerView vehicles = dialog.findViewById(R.id.driverVehicleLoginRecyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out, so the list is
        // given a 480x800 size by hand before position 0 can be found and clicked.
        vehicles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        vehicles.layout(0, 0, 480, 800);
        vehicles.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.findViewById(R.id.confirmVehicleSelectionButton).performClick();
        // The chosen vehicle id 7 fills the fourth field of the login frame and then becomes the
        // unit id.
        assertEquals("$Z" + DEVICE + "||1234||-||7*", received(dispatch, "$Z"));
        waitFor(() -> screen() instanceof AvailableFragment);
        assertEquals("7", Model.getUnitId());
    }

    @Test
    public void opensContinuesAndEndsShiftWithMileage() throws Exception {
        BaseSettings.enableEndShiftDialogDistance = true;
        logIn("1234", "12000");
        // Mileage 12000 fills the third field of the $Z frame.
        assertEquals("$Z" + DEVICE + "||1234||12000||-*", received(dispatch, "$Z"));
        waitFor(() -> screen() instanceof AvailableFragment);

        // log out without ending the shift, then continue it
        activity.onLogoutSelected();
        idle();
        // There are two btnLogout taps: the first on the logout dialog and the second on the
        // dialog it opens. Each is looked up as the latest dialog after idling.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        // A logout that does not end the shift sends - in place of a distance.
        assertEquals("$X" + DEVICE + "||-*", received(dispatch, "$X"));
        waitFor(() -> screen() instanceof LoginFragment);
        LoginDialog dialog = openLoginDialog();
        // When continuing an open shift, the mileage row is hidden and the title names vehicle
        // 101.
        assertEquals(View.GONE, dialog.findViewById(R.id.llMileage).getVisibility());
        assertEquals("Continue the shift on vehicle 101", ((TextView) dialog.findViewById(R.id.tvLoginTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("1234");
        dialog.findViewById(R.id.btnLogin).performClick();
        // Continuing the shift sends 0 as mileage, unlike a plain login without mileage, which
        // sends -.
        assertEquals("$Z" + DEVICE + "||1234||0||-*", received(dispatch, "$Z"));
        waitFor(() -> screen() instanceof AvailableFragment);

        // end the shift
        activity.onLogoutSelected();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEndShift).performClick();
        // The distance dialog appears asynchronously, so the wait checks both that the latest
        // dialog has etDistance and that it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etDistance) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog endShift = ShadowDialog.getLatestDialog();
        ((EditText) endShift.findViewById(R.id.etDistance)).setText("12150");
        ((androidx.appcompat.app.AlertDialog) endShift).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The entered distance of 12150 takes the place of - in the $X frame.
        assertEquals("$X" + DEVICE + "||12150*", received(dispatch, "$X"));
        waitFor(() -> screen() instanceof LoginFragment);
    }

    @Test
    public void recoversSessionAfterConnectionDrop() throws Exception {
        logIn("1234", null);
        waitFor(() -> screen() instanceof AvailableFragment);
        dispatch.dropConnection();
        // After the server drops the connection, the app must identify itself again with $ZI.
        assertEquals("$ZI" + DEVICE + "*", received(dispatch, "$ZI"));
        // A condition that never holds waits out the full timeout of 500, so any late change of
        // screen or unit would show in the checks that follow.
        waitFor(() -> false, 500);
        assertTrue(screen() instanceof AvailableFragment);
        assertEquals("101", Model.getUnitId());
    }

    @Test
    public void logsOut() throws Exception {
        logIn("1234", null);
        waitFor(() -> screen() instanceof AvailableFragment);
        // Logout here starts from the bottom bar's login button instead of onLogoutSelected.
        activity.findViewById(R.id.action_bottom_login).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        assertEquals("$X" + DEVICE + "||-*", received(dispatch, "$X"));
        waitFor(() -> screen() instanceof LoginFragment);
        // After logout the unit id is the empty string, not null.
        assertEquals("", Model.getUnitId());
    }

    /**
     * The fragment in the main container, which the tests treat as the current screen.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private LoginDialog openLoginDialog() {
        activity.findViewById(R.id.rlLogin).performClick();
        // The dialog can appear after the click, so the wait requires it to be both the latest
        // dialog and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the login screen and logs in with the password and, where asked, the mileage.
     */
    private void logIn(String password, String mileage) {
        LoginDialog dialog = openLoginDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // A null mileage leaves etDistance as the dialog set it.
        if (mileage != null) {
            ((EditText) dialog.findViewById(R.id.etDistance)).setText(mileage);
        }
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
