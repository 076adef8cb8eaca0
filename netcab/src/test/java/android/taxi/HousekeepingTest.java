/*
 * Runs the real AndroidTaxiActivity and NetCabService under Robolectric against local dispatch and
 * web-service servers, and checks the side features a logged-in driver reaches. setUp points
 * BaseSettings at those servers and registers the built service's binder so the activity's bind
 * reaches that instance. It then waits for the device greeting and the login screen, logs in and
 * waits for the available screen. Each test changes a BaseSettings flag, usually pausing and
 * resuming the activity so it reacts, then inspects the newest dialog or the next started
 * activity. BaseSettings fields are static and outlive a test, so tearDown puts back the flags
 * tests turn on.
 */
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
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.taxi.dialog.ChangeDriverCategoriesDialog;
import android.taxi.dialog.DriverDispatchTypesDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.WebHelpDialog;
import android.taxi.model.Model;
import android.taxi.readytowash.Ready2Wash;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.splunk.mint.Mint;

import java.io.File;
import java.util.Set;
import java.util.zip.ZipFile;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.update.UpdateServer;

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Housekeeping through the real activity and service: crash reporting; the driver's categories
 * and dispatch types on the web-service stand-in; the update check, the incompatible-apps check,
 * the log sent when the server asks, the Wi-Fi hotspot and its prompt, about, the user manual and
 * the Ready2Wash prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /**
     * Written as the secure ANDROID_ID in setUp; the tests expect it back in the greeting, the
     * crash-report data, the about dialog and the log reply.
     */
    private static final String DEVICE = "device-1";

    private DispatchServer dispatch;
    private WebServiceServer webService;
    /**
     * Built before the activity so its binder can be registered for bindService, but created only
     * after the activity is set up.
     */
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each server is opened on port 0, and the settings below read the real port back through
        // getPort.
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the activity starts, so the id the app reads is DEVICE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // These overrides come after initialize, so initialize can't replace them.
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
        // The shadow location manager reports GPS as enabled before the activity is built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        service = Robolectric.buildService(NetCabService.class);
        // When the activity binds to NetCabService, Robolectric returns this controller's binder
        // rather than creating a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        // The dispatch connection must carry the $ZI greeting with the device id before login is
        // attempted.
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        // Login is tried only once the model says LoggedOut and the container holds LoginFragment.
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        logIn("1234");
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @After
    public void tearDown() throws Exception {
        // The activity and service are destroyed before their servers stop.
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
        // 600000 for the update cycle and the rest off: each value a test may have changed.
        BaseSettings.updateCycleTime = 600000;
        BaseSettings.checkForIncompatibleApps = false;
        BaseSettings.enableAutomaticAccessPoint = false;
        BaseSettings.enableAccessPointDisabledNotification = false;
        BaseSettings.enableReady2Wash = false;
    }

    @Test
    public void crashReportsNameTheDeviceAndTheUnit() {
        // After login, IMEI holds the ANDROID_ID and UnitId holds 101, the unit this session runs
        // as.
        assertEquals(DEVICE, Mint.getExtraData().get("IMEI"));
        assertEquals("101", Mint.getExtraData().get("UnitId"));
        // Only the prefix is checked, so the company id after it is left open.
        assertTrue(Mint.getUserIdentifier().startsWith("IMEI: " + DEVICE + ", UnitId: 101, CompanyId: "));
    }

    @Test
    public void driverCategoriesTickedAreKeptByTheServer() {
        // The dialog's list is filled from the web service, so the categories must exist before
        // the menu is opened.
        webService.addCategory(1, "Van");
        webService.addCategory(2, "Pets");
        shadowOf(activity).clickMenuItem(R.id.menuDriverCategories);
        // The wait also needs two rows, because the list fills only after the web service answers.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangeDriverCategoriesDialog
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rvDriverCategories)).getChildCount() == 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rvDriverCategories);
        // Row 1 should be Pets, the second category added; the text check guards that order.
        CheckBox pets = list.getChildAt(1).findViewById(R.id.cbxCategory);
        assertEquals("Pets", pets.getText().toString());
        pets.performClick();
        dialog.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> !dialog.isShowing());
        // Only Pets was ticked, so the server must hold exactly {2} for unit 101, and Van (1)
        // stays out.
        assertEquals(Set.of(2), webService.getCheckedCategories("101"));
    }

    @Test
    public void dispatchTypeSwitchedOffIsKeptByTheServer() {
        // The flag is true for Airport (7) and false for Company accounts (8), and only the row
        // with false gets a disabled switch.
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
        // There is no accept step: switching Airport off reaches the server by itself, so the wait
        // is for unit 101 to be opted out of type 7.
        airport.performClick();
        waitFor(() -> webService.isOptedOut("101", 7));
        // Close only dismisses the dialog; nothing is checked after it.
        dialog.findViewById(R.id.btnClose).performClick();
    }

    @Test
    public void newerAppOnTheUpdateHostIsOffered() throws Exception {
        // This server belongs to this test alone, so it is stopped in finally rather than in
        // tearDown.
        UpdateServer updates = new UpdateServer(0);
        try {
            // The version file holds one more than the running build; a build with VERSION_CODE 40
            // would find "41" and count it as newer.
            updates.putFile(BuildConfig.APPLICATION_ID + ".txt", String.valueOf(BuildConfig.VERSION_CODE + 1).getBytes());
            BaseSettings.updateHost = "127.0.0.1:" + updates.getPort();
            // A cycle time of 0 removes the wait between checks; tearDown puts back 600000.
            BaseSettings.updateCycleTime = 0;
            // the monitor looks every 5 s
            waitFor(() -> message(R.string.update_available_message), 8000);
            assertTrue(message(R.string.update_available_message));
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Accepting opens the .apk that sits beside the .txt on the same host, named after the
            // application id, over plain http.
            assertEquals("http://127.0.0.1:" + updates.getPort() + "/" + BuildConfig.APPLICATION_ID + ".apk",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            updates.stop();
        }
    }

    @Test
    public void installedIncompatibleAppsAreOfferedForUninstalling() {
        // Both names are blacklisted, but only com.example.cheat is installed on the shadow
        // package manager, so only it may appear in the message.
        BaseSettings.checkForIncompatibleApps = true;
        webService.addBlacklistedApp("com.example.cheat");
        webService.addBlacklistedApp("com.example.absent");
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.example.cheat";
        cheat.applicationInfo = new ApplicationInfo();
        cheat.applicationInfo.packageName = cheat.packageName;
        shadowOf(activity.getPackageManager()).installPackage(cheat);
        // The setting is changed after setup, so a pause and resume is what runs the check again.
        controller.pause().resume();
        waitFor(() -> alert() != null && alert().isShowing());
        String text = ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.contains("com.example.cheat"));
        assertFalse(text.contains("com.example.absent"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button asks for an ACTION_DELETE whose data is the package: URI of the
        // installed app.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.cheat", uninstall.getDataString());
    }

    @Test
    public void hotspotIsSetUpForTheUnit() {
        // After resume, Wi-Fi is expected off and the first configured network is named after unit
        // 101.
        BaseSettings.enableAutomaticAccessPoint = true;
        controller.pause().resume();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Taxi 101", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void hotspotOffPromptLeadsToItsSettings() {
        // Every media source gets a duration of 1000 and no preparation delay, so any sound played
        // with the prompt can be prepared by the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BaseSettings.enableAccessPointDisabledNotification = true;
        controller.pause().resume();
        idle();
        waitFor(() -> message(R.string.accessPointMessage));
        // The neutral button, not the positive one, is the one that opens the tethering settings
        // screen.
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("com.android.settings.TetherSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutNamesTheDeviceAndVersion() {
        // The menu click shows the about dialog synchronously, so it is read without waiting.
        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(DEVICE, ((TextView) about.findViewById(R.id.aboutDialogIdValue)).getText().toString());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.aboutDialogAppVersionValue)).getText().toString());
    }

    @Test
    public void userManualIsTheWebServicesPage() {
        shadowOf(activity).clickMenuItem(R.id.menuUserManual);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof WebHelpDialog && help.isShowing());
        // The manual is ApplicationUserManual.aspx on the web-service host over plain http, and
        // the check is the URL the shadow web view last loaded.
        assertEquals("http://127.0.0.1:" + webService.getPort() + "/ApplicationUserManual.aspx",
                shadowOf((WebView) help.findViewById(R.id.adWebView)).getLastLoadedUrl());
        // The dialog is closed here; nothing is checked afterwards.
        help.findViewById(R.id.adWebViewCloseButton).performClick();
    }

    @Test
    public void ready2WashPromptOpensTheAppForTheUnit() {
        // After the positive button, the opened link must carry driverId=101 and the
        // never-show-again flag must be stored for this activity.
        BaseSettings.enableReady2Wash = true;
        controller.pause().resume();
        waitFor(() -> message(R.string.ready2wash_dialog_message));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("driverId=101"));
        assertTrue(Ready2Wash.getNeverShowAgain(activity));
    }

    @Test
    public void logAskedForGoesToDropboxAndTheServerHearsOfIt() throws Exception {
        NetCabTesting.forgetFileProviderFolders();
        // The request is a $J frame with a JSON body ending in *; the reply echoes msg and adds
        // the device id as imei and status "sent".
        dispatch.send("$J{msg:\"LogRequest\"}*");
        assertEquals("$J{msg:\"LogRequest\",imei:\"" + DEVICE + "\",status:\"sent\"}*", received(dispatch, "$J{msg:\"LogRequest\""));
        // The log is shared by an intent aimed at a single package, with the zip as the first
        // EXTRA_STREAM item.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dropbox.android", share.getPackage());
        Uri zip = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // the file behind the app's content address (read directly: Robolectric can't close its descriptors on Java 17)
        try (ZipFile log = new ZipFile(new File(activity.getCacheDir(), zip.getLastPathSegment()))) {
            assertNotNull(log.getEntry("log.log"));
        }
    }

    /**
     * Returns null when there is no latest dialog or it is not an appcompat AlertDialog, so
     * callers check for null instead of risking a cast error.
     */
    private AlertDialog alert() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Whether the latest dialog is an alert showing the message.
     */
    private boolean message(int text) {
        AlertDialog alert = alert();
        // Without a showing alert the message view stays null; contentEquals compares the string
        // resource with the view's CharSequence by its characters.
        TextView message = alert == null || !alert.isShowing() ? null : alert.findViewById(android.R.id.message);
        return message != null && activity.getString(text).contentEquals(message.getText());
    }

    private Fragment screen() {
        // The fragment now filling the main container, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private void logIn(String password) {
        // Opens the login dialog through the login area, types the password and taps login, then
        // idles so the main looper runs the tap's work; callers wait for the resulting screen
        // themselves.
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
