package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.taxi.dialog.ChangeDriverCategoriesDialog;
import android.taxi.dialog.DriverDispatchTypesDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.splunk.mint.Mint;

import java.util.Set;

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

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Housekeeping through the real activity and service: crash reporting; the driver's categories
 * and dispatch types on the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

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
        BaseSettings.enableImr = false;
        BaseSettings.enableTaxiMeterUnpluggedNotification = false;
        BaseSettings.forceBluetoothConnection = false;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        logIn("1234");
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
    public void crashReportsNameTheDeviceAndTheUnit() {
        assertEquals(DEVICE, Mint.getExtraData().get("IMEI"));
        assertEquals("101", Mint.getExtraData().get("UnitId"));
        assertTrue(Mint.getUserIdentifier().startsWith("IMEI: " + DEVICE + ", UnitId: 101, CompanyId: "));
    }

    @Test
    public void driverCategoriesTickedAreKeptByTheServer() {
        webService.addCategory(1, "Van");
        webService.addCategory(2, "Pets");
        shadowOf(activity).clickMenuItem(R.id.menuDriverCategories);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangeDriverCategoriesDialog
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rvDriverCategories)).getChildCount() == 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rvDriverCategories);
        CheckBox pets = list.getChildAt(1).findViewById(R.id.cbxCategory);
        assertEquals("Pets", pets.getText().toString());
        pets.performClick();
        dialog.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(Set.of(2), webService.getCheckedCategories("101"));
    }

    @Test
    public void dispatchTypeSwitchedOffIsKeptByTheServer() {
        webService.addDispatchType(7, "Airport", true);
        webService.addDispatchType(8, "Company accounts", false);
        shadowOf(activity).clickMenuItem(R.id.menuDispatchTypes);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DriverDispatchTypesDialog
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rvDispatchTypes)).getChildCount() == 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rvDispatchTypes);
        Switch airport = list.getChildAt(0).findViewById(R.id.switchDispatchTypeEnabled);
        assertTrue(airport.isChecked());
        // a type the driver may not opt out of can't be switched
        assertFalse(((Switch) list.getChildAt(1).findViewById(R.id.switchDispatchTypeEnabled)).isEnabled());
        airport.performClick();
        waitFor(() -> webService.isOptedOut("101", 7));
        dialog.findViewById(R.id.btnClose).performClick();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private void logIn(String password) {
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
