/*
 * Runs payment flows through the real AndroidTaxiActivity and NetCabService against a local
 * DispatchServer and WebServiceServer. The flows are driver payment data, ride-payment dialogs,
 * the fixed-price route flow and the IPS setup screen. setUp stores unit 101 so the service
 * attempts a session recovery, then waits for the $ZI frame and for the unit id to empty. It then
 * sets 101 again, so payment requests carry that unit. Tests combine dispatch frames, web-service
 * state and the looper clock, which some advance in large steps to reach timed checks. tearDown
 * dismisses leftover dialogs and clears the unit id.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.taxi.dialog.Alt4cReportWebViewDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.FixedPricePaymentDialog;
import android.taxi.dialog.FixedRouteDialog;
import android.taxi.dialog.MonriPaymentDialog;
import android.taxi.dialog.TaxiBlokRideIdDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.payment.IPayDriverPaymentData;
import android.taxi.payment.IPayDriverPaymentDataActivity;
import android.taxi.payment.IPSSetupActivity;
import android.taxi.service.NetCabService;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Payments against the web-service stand-in, whose payment gateway answers unpaid until a test
 * marks a ride paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Longer than NetCabTesting.WAIT; this class's own waitFor uses it for both its deadline and
     * its final assertion.
     */
    private static final long WAIT = 8000;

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
        // The device id that the expected $J frames below carry as imei.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        // the unit of an earlier session, which the server's answer to the session recovery ends
        Model.setUnitId("101");
        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        // the dispatch stand-in answers the session recovery with a logout; the driver then logs in
        String recovery = null;
        // Polls for the $ZI frame for up to WAIT, running the looper between 20 ms polls, like
        // NetCabTesting.received with its shorter limit.
        for (long end = System.currentTimeMillis() + WAIT; recovery == null && System.currentTimeMillis() < end; ) {
            idle();
            recovery = dispatch.awaitReceived("$ZI", 20);
        }
        assertNotNull(recovery);
        // An empty unit id marks the recovery as finished. 101 is set back so requests that carry
        // the unit have one, as the saved IdUnit check expects.
        waitFor(() -> Model.getUnitId().isEmpty());
        Model.setUnitId("101");
    }

    @After
    public void tearDown() throws Exception {
        // Dismisses dialogs still open from the test before the activity goes;
        // NetCabTesting.dismissOpenDialogs says why.
        NetCabTesting.dismissOpenDialogs();
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
        // The unit id is static model state, so it is cleared to keep it out of the next test's
        // setUp.
        Model.setUnitId("");
    }

    @Test
    public void driverPaymentDataIsCheckedSavedAndRemoved() {
        // fromMenu checks which screen the menu starts and builds it from the menu's own intent.
        IPayDriverPaymentDataActivity screen = fromMenu(R.id.menuPaymentData, IPayDriverPaymentDataActivity.class);
        ((EditText) screen.findViewById(R.id.iPayBeneficiaryFullName)).setText("Ana Novak");
        ((EditText) screen.findViewById(R.id.iPayBeneficiaryAddress)).setText("Test street 2");
        ((EditText) screen.findViewById(R.id.iPayBeneficiaryCity)).setText("Beograd");
        ((Switch) screen.findViewById(R.id.iPaySwitchBankAccount)).setChecked(true);
        EditText account = screen.findViewById(R.id.iPayBeneficiaryBankAccount);

        // the control number of this account is 13, not 14
        account.setText("105000000000123414");
        // A failed account check puts an error on the field and sends nothing: after idle() the
        // server still holds no payment data.
        screen.findViewById(R.id.iPaySavePaymentData).performClick();
        assertNotNull(account.getError());
        idle();
        assertTrue(webService.getPaymentData().isEmpty());

        // With a valid number the server stores exactly one object. Its BankAccount comes from the
        // form and its IdUnit from Model's unit.
        account.setText("105000000000123413");
        screen.findViewById(R.id.iPaySavePaymentData).performClick();
        waitFor(() -> webService.getPaymentData().size() == 1);
        JsonObject saved = webService.getPaymentData().values().iterator().next();
        assertEquals("105000000000123413", saved.get("BankAccount").getAsString());
        assertEquals("101", saved.get("IdUnit").getAsString());
        // The saved data is read back for unit 101 through IPayDriverPaymentData; this may take a
        // while, hence the wait.
        waitFor(() -> new IPayDriverPaymentData(screen).getDriversIPayPaymentData("101") != null);

        // A second screen deletes the data through its options menu and the confirming
        // AlertDialog. Afterwards both the server and the read-back must report none.
        IPayDriverPaymentDataActivity again = fromMenu(R.id.menuPaymentData, IPayDriverPaymentDataActivity.class);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_payments));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> webService.getPaymentData().isEmpty());
        waitFor(() -> new IPayDriverPaymentData(again).getDriversIPayPaymentData("101") == null);
    }

    @Test
    public void taxiBlokRideStaysUnpaidUntilTheGatewayConfirms() {
        // A one-element array, so the lambda can record the flag the dialog passes when it closes.
        boolean[] closedPaid = {false};
        // Built for ride 1001, the id later marked paid with setPaid; the callback receives the
        // paid flag when the dialog is closed.
        TaxiBlokRideIdDialog dialog = new TaxiBlokRideIdDialog(activity, AndroidTaxiActivity.selectedTheme,
                R.layout.dialog_taxi_blok_ride_id, true, activity, 1001, 5, paid -> closedPaid[0] = paid);
        TextView status = dialog.findViewById(R.id.tvTaxiBlokPaymentStatus);
        // One second of looper time is enough for the first check to show the waiting status.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.taxi_blok_status_waiting), status.getText().toString());
        // the gateway answers unpaid for as long as it is asked
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        // The looper's clock moves only when told, while the HTTP answer needs real time. waitFor
        // with a false condition just runs the looper for 300 ms before the next five-second step.
        waitFor(() -> false, 300);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.taxi_blok_status_waiting), status.getText().toString());
        // The completion image stays hidden while the ride is unpaid.
        assertEquals(View.GONE, dialog.findViewById(R.id.ivTaxiBlokPaymentComplete).getVisibility());

        // Each round of the loop advances the clock five seconds, so the periodic check keeps
        // firing until the status reads successful.
        webService.setPaid(1001);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            return activity.getString(R.string.taxi_blok_status_payment_successful).equals(status.getText().toString());
        });
        // Closing the dialog after the payment must report true to the callback.
        dialog.findViewById(R.id.btnCloseTaxiBlokRideID).performClick();
        assertTrue(closedPaid[0]);
    }

    @Test
    public void taxiBlokPaymentChecksStopWhenTheDialogIsCancelled() {
        TaxiBlokRideIdDialog dialog = new TaxiBlokRideIdDialog(activity, AndroidTaxiActivity.selectedTheme,
                R.layout.dialog_taxi_blok_ride_id, true, activity, 1001, 5, paid -> { });
        // back, before the first check is due; each check first shows that it is waiting
        dialog.cancel();
        // Twelve seconds of looper time pass and the status text stays empty, so no check ran
        // after the cancel.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals("", ((TextView) dialog.findViewById(R.id.tvTaxiBlokPaymentStatus)).getText().toString());
    }

    @Test
    public void monriCardPaymentIsDeclinedUntilTheGatewayTakesIt() throws Exception {
        // Opened with null; the request below must carry IdTarget "0".
        activity.showMonriPaymentDialog(null);
        MonriPaymentDialog dialog = (MonriPaymentDialog) ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.monriAmount);
        // digits are typed as cents
        for (String digit : new String[]{"1", "2", "5", "0"}) amount.append(digit);
        // The four digits 1, 2, 5 and 0, typed one by one, read as 12.50, and the request sends
        // the amount as 12.5.
        assertEquals("12.50", amount.getText().toString());
        dialog.findViewById(R.id.btnMonriProcessPayment).performClick();
        assertEquals("$J{msg:\"ExecuteMonriTransactionRequest\", imei:\"device-1\", PaymentAmount:\"12.5\", IdTarget:\"0\"}*",
                received(dispatch, "$J{msg:\"ExecuteMonriTransactionRequest\""));

        // the gateway declines: the driver may take cash, and the result is logged
        TextView cancel = dialog.findViewById(R.id.btnMonriCancel);
        // Until setMonriPaid is called the dispatch server declines, so the cancel button must
        // turn into pay-in-cash.
        waitFor(() -> activity.getString(R.string.ipay_dialog_pay_in_cash).equals(cancel.getText().toString()));
        assertEquals(activity.getString(R.string.payment_declined), ((TextView) dialog.findViewById(R.id.tvMonriPaymentStatus)).getText().toString());
        assertFalse(dialog.isTransactionSuccessful());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnMonriFinish).getVisibility());
        // The decline is also logged to the web service; the expected ResponseCode 8 is compared
        // as it stands, with PaidAmount 0.
        waitFor(() -> webService.getPaymentGatewayLog().size() == 1);
        assertEquals("8", webService.getPaymentGatewayLog().get(0).get("ResponseCode").getAsString());
        assertEquals(0, webService.getPaymentGatewayLog().get(0).get("PaidAmount").getAsDouble(), 0);

        // after 15 s the driver may try again; now the gateway takes the payment
        ShadowLooper.idleMainLooper(15000, TimeUnit.MILLISECONDS);
        // After those 15 s of looper time, the process button must read try again.
        assertEquals(activity.getString(R.string.try_again), ((TextView) dialog.findViewById(R.id.btnMonriProcessPayment)).getText().toString());
        // From here the dispatch server takes the payment. The second try must succeed, show the
        // finish button and log a second entry with PaidAmount 12.5.
        dispatch.setMonriPaid(0);
        dialog.findViewById(R.id.btnMonriProcessPayment).performClick();
        waitFor(dialog::isTransactionSuccessful);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnMonriFinish).getVisibility());
        waitFor(() -> webService.getPaymentGatewayLog().size() == 2);
        assertEquals(12.5, webService.getPaymentGatewayLog().get(1).get("PaidAmount").getAsDouble(), 0);
    }

    @Test
    public void declinedCardRidePaidInCashEnds() throws Exception {
        // Lets dialogs open during a ride, since this test runs inside one.
        BaseSettings.enableDialogsFragmentsDuringRide = true;
        // A manual hired meter status puts the model in Driving, as the next assertion confirms.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
        assertEquals(Model.DriverState.Driving, Model.getDriverState());
        activity.showMonriPaymentDialog(null);
        MonriPaymentDialog dialog = (MonriPaymentDialog) ShadowDialog.getLatestDialog();
        for (String digit : new String[]{"1", "2", "5", "0"}) ((EditText) dialog.findViewById(R.id.monriAmount)).append(digit);
        dialog.findViewById(R.id.btnMonriProcessPayment).performClick();
        TextView cancel = dialog.findViewById(R.id.btnMonriCancel);
        waitFor(() -> activity.getString(R.string.ipay_dialog_pay_in_cash).equals(cancel.getText().toString()));

        // Paying in cash after a decline must send one $TR report beginning with 12.50 and 2, and
        // return the driver to Available. No second $TR may follow within 500 ms.
        cancel.performClick();
        String report = received(dispatch, "$TR");
        assertTrue(report, report.startsWith("$TR12.50||-||2||"));
        assertEquals(Model.DriverState.Available, Model.getDriverState());
        assertNull(dispatch.awaitReceived("$TR", 500));
    }

    @Test
    public void confirmedPaymentClosesItsDialog() {
        activity.showMonriPaymentDialog(null);
        android.app.Dialog payment = ShadowDialog.getLatestDialog();
        // ConfirmPaymentDialog is told which dialog to close; its positive button must dismiss the
        // payment dialog too.
        ConfirmPaymentDialog confirm = new ConfirmPaymentDialog();
        confirm.setDialogToClose(payment);
        confirm.show(activity.getSupportFragmentManager(), "ConfirmPaymentDialog");
        idle();
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(payment.isShowing());
    }

    @Test
    public void iPayGatewayCodeIsFetchedAtLogin() {
        // With enableIPayRs on, a $Z frame for unit 101 must bring that unit's gateway code from
        // the web service into Model. Both are static, so both are reset afterwards.
        BaseSettings.enableIPayRs = true;
        dispatch.send("$Z101*");
        waitFor(() -> webService.getIPayGatewayCode("101").equals(Model.getIPayGatewayCode()));
        BaseSettings.enableIPayRs = false;
        Model.setIPayGatewayCode("");
    }

    @Test
    public void ipsSetupKeepsThePinAndRetriesAFailedDownload() throws Exception {
        BaseSettings.enableIpsPaymentAppDownload = true;
        // the app-download host does not answer
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        BaseSettings.updateHost = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        IPSSetupActivity screen = fromMenu(R.id.menuIpsSetup, IPSSetupActivity.class);

        ((EditText) screen.findViewById(R.id.ipsSetupPinCodeEditText)).setText("2468");
        // The PIN must be saved in the IPSLoginData preferences under IPSDriverPinCode.
        screen.findViewById(R.id.ipsSetupSavePinCodeButton).performClick();
        assertEquals("2468", screen.getSharedPreferences("IPSLoginData", 0).getString("IPSDriverPinCode", ""));

        View download = screen.findViewById(R.id.ipsSetupDownloadButton);
        assertEquals(View.VISIBLE, download.getVisibility());
        // The button is disabled while the download runs and enabled again once it fails, and no
        // apk is left in the downloads folder.
        download.performClick();
        assertFalse(download.isEnabled());
        waitFor(download::isEnabled);
        assertFalse(new java.io.File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "IPSInstantPlacanje.apk").exists());
    }

    @Test
    public void fixedPriceRouteIsPickedAndPaidByQrCodeReport() throws Exception {
        // Turned on for the report-page payment chosen later in this test.
        BaseSettings.enableAlt4cPaymentReports = true;
        // the end-ride button of the ride's screen asks for the route
        Model.setDriverState(Model.DriverState.Driving);
        // The route list is requested and answered with two routes. Position 1 is Station with id
        // 4, which the selection request must carry.
        activity.onFixedPriceRoute();
        assertEquals("$J{msg:\"FixedPriceRouteListRequest\", imei:\"device-1\"}*", received(dispatch, "$J{msg:\"FixedPriceRouteList"));
        dispatch.send("$J{\"msg\":\"FixedPriceRouteListResponse\",\"FixedPriceRoutesList\":[{\"IdFixedPriceRoute\":3,"
                + "\"Location\":\"Airport\",\"Price\":25.0},{\"IdFixedPriceRoute\":4,\"Location\":\"Station\",\"Price\":10.0}]}*");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FixedRouteDialog);
        RecyclerView routes = ShadowDialog.getLatestDialog().findViewById(R.id.rvFixedRouteButtons);
        // A view holder exists only once the RecyclerView has laid out its rows, so the test waits
        // for it.
        waitFor(() -> routes.findViewHolderForAdapterPosition(1) != null);
        routes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnFixedRouteListItem).performClick();
        assertEquals("$J{msg:\"FixedPriceRouteSelectedRequest\", imei:\"device-1\", IdFixedPriceRoute:\"4\"}*",
                received(dispatch, "$J{msg:\"FixedPriceRouteSelected"));

        // Each answer from dispatch must trigger the next request. The selected-route answer leads
        // to the payment-options request, whose answer opens FixedPricePaymentDialog showing the
        // fare 10.5 as 10.50.
        dispatch.send("$J{\"msg\":\"FixedPriceRouteSelectedResponse\"}*");
        assertNotNull(received(dispatch, "$J{msg:\"FixedPriceRoutePaymentOptionsRequest\""));
        dispatch.send("$J{\"msg\":\"FixedPriceRoutePaymentOptionsResponse\",\"Destination\":\"Station\",\"Fare\":10.5,"
                + "\"CompanyList\":[{\"IdCompany\":7,\"Name\":\"Acme\"}]}*");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FixedPricePaymentDialog);
        FixedPricePaymentDialog payment = (FixedPricePaymentDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) payment.findViewById(R.id.tvFixedPriceRouteFare)).getText().toString().startsWith("10.50"));

        // the QR-code payment: the payment service's report page tells whether the customer paid
        payment.findViewById(R.id.rbFixedPriceAlt4cPayment).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Alt4cReportWebViewDialog);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.alt4cReportWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the start and end of the report URL are checked. Its tail holds 0, the fare 10.5,
        // 101 twice, an empty segment and the destination.
        assertTrue(url, url.startsWith("http://127.0.0.1:18409/report/") && url.endsWith("/0/10.5/101/101//Station"));
        // Sending the URL plus /exit through the WebViewClient must make the app send the
        // payment-selected request with PaymentId and CompanyId 0, and close the payment dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "/exit");
        assertEquals("$J{msg:\"FixedPriceRoutePaymentSelectedRequest\", imei:\"device-1\", PaymentId:\"0\", CompanyId:\"0\"}*",
                received(dispatch, "$J{msg:\"FixedPriceRoutePaymentSelected"));
        assertFalse(payment.isShowing());
    }

    @Test
    public void ipsSetupDownloadsTheAppAndOpensItsInstaller() throws Exception {
        // Cleared before the download, so the installer's file URI is built from this test's
        // folders.
        NetCabTesting.forgetFileProviderFolders();
        BaseSettings.enableIpsPaymentAppDownload = true;
        // A local update server serves these bytes under the apk name, and its port goes into
        // updateHost. The finally block stops it even when an assertion fails.
        stubs.update.UpdateServer updateHost = new stubs.update.UpdateServer(0);
        byte[] app = "IPS app".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        updateHost.putFile("IPSInstantPlacanje.apk", app);
        BaseSettings.updateHost = "127.0.0.1:" + updateHost.getPort();
        try {
            IPSSetupActivity screen = fromMenu(R.id.menuIpsSetup, IPSSetupActivity.class);
            screen.findViewById(R.id.ipsSetupDownloadButton).performClick();
            TextView progress = screen.findViewById(R.id.ipsSetupDownloadProgressText);
            // Once the progress text reads download complete, the file must hold exactly the
            // served bytes, and the screen must have started an installer intent typed as a
            // package archive.
            waitFor(() -> screen.getString(R.string.download_complete).equals(progress.getText().toString()));
            java.io.File apk = new java.io.File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "IPSInstantPlacanje.apk");
            assertEquals("IPS app", new String(java.nio.file.Files.readAllBytes(apk.toPath()), java.nio.charset.StandardCharsets.UTF_8));
            Intent install = shadowOf(screen).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            updateHost.stop();
        }
    }

    /**
     * The screen an item of the main screen's options menu starts, given what the menu hands it.
     */
    private <T extends android.app.Activity> T fromMenu(int item, Class<T> type) {
        // clickMenuItem records the started intent instead of launching it. The test checks the
        // target class and builds that activity from the same intent, so it gets whatever extras
        // the menu set.
        shadowOf(activity).clickMenuItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Same as NetCabTesting.waitFor, but bounded by this class's longer WAIT.
     */
    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, WAIT);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Unlike NetCabTesting's version, this checks the condition before the first idle(), so a
     * condition already true returns without running the looper. An interrupt ends the wait early.
     */
    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
