/*
 * Exercises the app's fiscal invoice path end to end under Robolectric against local servers for
 * dispatch, the web service, the fiscal register and the tax authority. setUp wires those servers'
 * ports into the static BaseSettings, builds the service and activity, logs a driver in and waits
 * until the register, product list and register data file are loaded. Each test then drives
 * FiscalRegisterService, FURS, Zoi and OfflineFiscalHandler directly or through InvoiceDialog, and
 * checks what the servers recorded. Model's static register and product list are shared across
 * tests, so tearDown clears them and closes the dialogs left open.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.fiscal.FURS;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.OfflineFiscalHandler;
import android.taxi.fiscal.Zoi;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.DrivingFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;
import stubs.fiscalregister.FiscalRegisterServer;
import stubs.furs.TaxAuthorityServer;
import stubs.webservice.WebServiceServer;

/**
 * Fiscal invoices: the register is loaded at login from the fiscal-register stand-in, invoices
 * are numbered there and signed with the tax-authority stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalTest {

    /**
     * Written into Settings.Secure.ANDROID_ID in setUp; the loaded register is expected to carry
     * it as its IMEI, and dispatch is asked for this device's unlock password.
     */
    private static final String DEVICE = "device-1";
    /**
     * Upper bound in milliseconds for every poll loop in waitFor and received.
     */
    private static final long WAIT = 8000;

    /**
     * The four servers are rebuilt in every setUp and stopped in tearDown, so each test sees empty
     * invoice lists and numbering from 1.
     */
    private DispatchServer dispatch;
    private WebServiceServer webService;
    private FiscalRegisterServer fiscalRegister;
    private TaxAuthorityServer taxAuthority;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each server is created with port 0, and its actual port or URL is read back below, so
        // BaseSettings always points at the servers of this run.
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        fiscalRegister = new FiscalRegisterServer(0);
        ClassLoader loader = getClass().getClassLoader();
        // Server-side key store for the tax authority's HTTPS endpoint, loaded from test resources
        // with the password that is passed to the server again below.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = loader.getResourceAsStream("furs/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        X509Certificate client;
        try (InputStream in = loader.getResourceAsStream("furs/client.cer")) {
            client = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The server is given the key store and a one-element list holding the client certificate
        // read above.
        taxAuthority = new TaxAuthorityServer(keys, "standin".toCharArray(), Collections.singletonList(client), 0).open();

        Application app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted because the register data file and the offline queue
        // live under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // BaseSettings fields are static, so they are set only after initialize, or initialize
        // would overwrite them.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.fiscalRegisterHost = fiscalRegister.getUrl();
        // The app is given the tax authority's base address: the server URL with its PATH part
        // replaced by a single slash.
        BaseSettings.fursHost = taxAuthority.getUrl().replace(TaxAuthorityServer.PATH, "/");
        // Offline mode starts off, so a failed register request is not queued; the offline test
        // turns it on itself.
        BaseSettings.enableFiscalRegister = true;
        BaseSettings.enableFiscalOfflineMode = false;
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableRequestLogout = false;

        // The service is built but not created yet; its binder is registered first so that any
        // bind the activity makes to NetCabService while being set up resolves to this instance.
        service = Robolectric.buildService(NetCabService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        // The meter host uses the test's MeterHost, not the app service; the unlock test rebinds
        // it to the service where a ride needs meter reports.
        service.create();
        // the taximeter's host; the meter itself is worked with the app's buttons (no device)
        TaxiMeterInterface.initializeAndRun(Robolectric.setupService(MeterHost.class));
        // Login is only attempted once the model reports LoggedOut, so the login button click
        // below reaches a ready screen.
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut);

        // the register is loaded after the login
        activity.findViewById(R.id.rlLogin).performClick();
        // The login dialog is opened asynchronously, so the test waits for it to be both the
        // latest dialog and showing before filling in the password.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.etPassword)).setText("1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Login is done only when all four hold: the available screen, a register, a product list
        // and the register data file on disk; tests rely on each of them.
        waitFor(() -> screen() instanceof AvailableFragment && Model.getFiscalRegister() != null
                && Model.getProductList() != null && registerDataFile().exists());
    }

    @After
    public void tearDown() throws Exception {
        // an invoice or duplicate still being sent finishes first (its dialog stops loading): only
        // one is sent at a time; a dialog left open would keep the next one of its kind from showing
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // waitFor on progressBar1 being GONE is how the test sees that an invoice dialog's
            // pending request has finished before it is dismissed.
            if (d instanceof InvoiceDialog) waitFor(() -> d.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
            if (d.isShowing()) d.dismiss();
        }
        // Activity before service, then the servers, so nothing left in the app is still talking
        // to a stopped server.
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
        fiscalRegister.stop();
        taxAuthority.stop();
        // These are static; without clearing them the next setUp's wait for a non-null register
        // and product list would pass before its own login completes.
        Model.setFiscalRegister(null);
        Model.setProductList(null);
    }

    @Test
    public void loadsRegisterProductsAndLastInvoicesAtLogin() {
        // Every value checked here comes from the fiscal register server's login answer, except
        // IMEI, which must echo the device id set in setUp.
        FiscalRegister fr = Model.getFiscalRegister();
        assertEquals(FiscalRegisterServer.LEGAL_ENTITY_VAT_NUMBER, fr.LegalEntityVATNumber);
        assertEquals(FiscalRegisterServer.BUSINESS_PREMISE_ID, fr.BusinessPremiseID);
        assertEquals(DEVICE, fr.IMEI);
        assertEquals("Driver 101", fr.OperatorTitle);
        assertTrue(fr.RegisterCertificateSubject.contains("CN=Test Taxi d.o.o."));
        assertEquals(6, Model.getProductList().size());
        assertEquals(2, Model.getTaxRateList().size());
        // The entity's rate is compared as BigDecimal with scale 2, so "9.5" would fail; 9.50 is
        // also the rate put on each test invoice item.
        assertEquals(new BigDecimal("9.50"), fr.LegalEntityTaxableEntityTaxRate);
    }

    @Test
    public void signsInvoiceWithTaxAuthority() {
        FiscalRegister fr = Model.getFiscalRegister();
        Invoice inv = invoice("12.00");
        // On a fresh register server the first invoice gets number 1; the ZOI has to be computed
        // after numbering because the number is part of the signed data.
        assertTrue(new FiscalRegisterService().sendFRInvoiceRequest(inv, fr));
        assertEquals(1, inv.invoiceNumber);
        inv.zoi = Zoi.zoiString(inv, activity, fr);

        FURS furs = new FURS(activity);
        // FURSInvoiceRequest is an inner class, so it is created through the furs instance.
        FURS.FURSInvoiceResponse response = furs.SendInvoiceRequest(activity, furs.new FURSInvoiceRequest(inv, fr), fr);

        assertNotNull(response.uniqueInvoiceID);
        // The tax authority records each request body; the first one must carry the app's ZOI as
        // ProtectedID and return its UniqueInvoiceID to the app.
        JsonObject signed = taxAuthority.getInvoices().get(0);
        assertEquals(response.uniqueInvoiceID, signed.get("UniqueInvoiceID").getAsString());
        assertEquals(inv.zoi, signed.get("ProtectedID").getAsString());
        assertEquals("1", signed.getAsJsonObject("InvoiceIdentifier").get("InvoiceNumber").getAsString());
    }

    @Test
    public void protectionCodeIsTheDigestOfTheSignedInvoiceData() throws Exception {
        FiscalRegister fr = Model.getFiscalRegister();
        // "7.5" is used so the test proves the amount is signed with two decimals, as "7.50".
        Invoice inv = invoice("7.5");
        inv.invoiceNumber = 42;
        String zoi = Zoi.zoiString(inv, activity, fr);

        // The company's signing key from client.p12; the test rebuilds the ZOI independently and
        // expects the same string.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("furs/client.p12")) {
            ks.load(in, "company".toCharArray());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) ks.getKey("company", "company".toCharArray()));
        // Signed text is the plain concatenation of VAT number, issue time as dd.MM.yyyy HH:mm:ss,
        // invoice number, premise id, device id and amount, with no separators.
        signature.update((FiscalRegisterServer.LEGAL_ENTITY_VAT_NUMBER
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(inv.issueDateTime.getTime())
                + "42" + FiscalRegisterServer.BUSINESS_PREMISE_ID + FiscalRegisterServer.ELECTRONIC_DEVICE_ID + "7.50").getBytes());
        // MD5 of the RSA signature as unsigned hex; %032x keeps leading zeros so the ZOI is always
        // 32 characters.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature.sign())));
        assertEquals(expected, zoi);

        // QR: 39 digits of the ZOI, the tax number, yyMMddHHmmss and a check digit
        String qr = Zoi.generateQRcodeString(zoi, fr, inv);
        // 39 + 8 + 12 + 1 = 60; a 128-bit digest is at most 39 decimal digits, so the ZOI part is
        // padded to 39.
        assertEquals(60, qr.length());
        // Compared as numbers, not strings, so left padding with zeros in the QR is allowed.
        assertEquals(new BigInteger(zoi, 16), new BigInteger(qr.substring(0, 39)));
        assertEquals(FiscalRegisterServer.LEGAL_ENTITY_VAT_NUMBER, qr.substring(39, 47));
        // Check digit: the digit sum of the first 59 characters modulo 10, e.g. a sum of 273 gives
        // 3.
        int sum = 0;
        for (char c : qr.substring(0, 59).toCharArray()) sum += c - '0';
        assertEquals(sum % 10, qr.charAt(59) - '0');
    }

    @Test
    public void invoiceAtRideEndIsNumberedSignedAndTaxed() {
        // Confirming the dialog sends the invoice through the register and then to the tax
        // authority; EOR is filled in on the register's record only after signing, so the wait
        // covers both steps.
        InvoiceDialog dialog = openInvoiceDialog();
        ((EditText) dialog.findViewById(R.id.etDistance)).setText("5");
        ((EditText) dialog.findViewById(R.id.etValue)).setText("12.00");
        dialog.findViewById(R.id.btnInvoiceConfirm).performClick();

        waitFor(() -> !fiscalRegister.getInvoices().isEmpty()
                && !fiscalRegister.getInvoices().get(0).get("EOR").getAsString().isEmpty());
        JsonObject kept = fiscalRegister.getInvoices().get(0);
        assertEquals(1, kept.get("InvoiceNumber").getAsInt());
        assertEquals(2, kept.get("PaymentType").getAsInt());
        assertEquals(32, kept.get("ZOI").getAsString().length());
        JsonObject signed = taxAuthority.getInvoices().get(0);
        assertEquals(kept.get("EOR").getAsString(), signed.get("UniqueInvoiceID").getAsString());
        // 12.00 with 9.5 % tax in it: a base of 10.96 and tax of 1.04
        JsonObject vat = signed.getAsJsonArray("TaxesPerSeller").get(0).getAsJsonObject().getAsJsonArray("VAT").get(0).getAsJsonObject();
        assertEquals("10.96", vat.get("TaxableAmount").getAsString());
        assertEquals("1.04", vat.get("TaxAmount").getAsString());
        // compareTo ignores scale, so "12", "12.0" and "12.00" all pass.
        assertEquals(0, new BigDecimal("12").compareTo(signed.get("InvoiceAmount").getAsBigDecimal()));
    }

    @Test
    public void customerCompanyIsFoundByVatNumberAndInvoiced() {
        // Without this flag the VAT lookup button is not expected to fill the company fields.
        BaseSettings.enableSearchForCompanyDataByVatNumberInInvoiceDialog = true;
        webService.addCompany("11223344", "Client d.o.o.", "Main street 5", "2000 Maribor");
        InvoiceDialog dialog = openInvoiceDialog();
        ((EditText) dialog.findViewById(R.id.etVatNumber)).setText("11223344");
        dialog.findViewById(R.id.checkVatNumberDataButton).performClick();
        EditText title = dialog.findViewById(R.id.etTitle);
        // The lookup answer arrives asynchronously, so the title field is polled until it holds
        // the company's name.
        waitFor(() -> "Client d.o.o.".equals(title.getText().toString()));
        assertEquals("Main street 5", ((EditText) dialog.findViewById(R.id.etAddress)).getText().toString());

        ((EditText) dialog.findViewById(R.id.etDistance)).setText("5");
        ((EditText) dialog.findViewById(R.id.etValue)).setText("12.00");
        dialog.findViewById(R.id.btnInvoiceConfirm).performClick();
        waitFor(() -> !taxAuthority.getInvoices().isEmpty());
        // The customer's VAT number must reach the tax authority and the company title must reach
        // the register record.
        assertEquals("11223344", taxAuthority.getInvoices().get(0).get("CustomerVATNumber").getAsString());
        assertEquals("Client d.o.o.", fiscalRegister.getInvoices().get(0).get("Title").getAsString());
    }

    @Test
    public void offlineInvoiceIsNumberedOnAndSentWhenServerAnswersAgain() throws Exception {
        BaseSettings.enableFiscalOfflineMode = true;
        // one invoice while the server answers, so the device knows the last number
        FiscalRegister fr = Model.getFiscalRegister();
        Invoice first = invoice("10.00");
        // The first invoice is sent online and saved as the last server invoice, giving the
        // offline handler a number to continue from.
        assertTrue(new FiscalRegisterService().sendFRInvoiceRequest(first, fr));
        OfflineFiscalHandler handler = new OfflineFiscalHandler(activity);
        handler.saveLastServerInvoiceToStorage(first);

        // The register stops answering, so confirming queues the invoice in the offline list
        // instead of sending it.
        fiscalRegister.setAnswering(false);
        InvoiceDialog dialog = openInvoiceDialog();
        ((EditText) dialog.findViewById(R.id.etDistance)).setText("5");
        ((EditText) dialog.findViewById(R.id.etValue)).setText("12.00");
        dialog.findViewById(R.id.btnInvoiceConfirm).performClick();
        // The queue file holds a JSON array; more than two bytes means it is no longer an empty
        // "[]".
        waitFor(() -> queueFile().exists() && queueFile().length() > 2);
        // Still only the online invoice on the server while it is not answering.
        assertEquals(1, fiscalRegister.getInvoices().size());

        fiscalRegister.setAnswering(true);
        // Once the server answers again the queue is pushed; a file of at most two bytes means the
        // list was emptied.
        assertTrue(handler.pushOfflineInvoicesToServer(OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST));
        waitFor(() -> queueFile().length() <= 2);
        List<JsonObject> kept = fiscalRegister.getInvoices();
        assertEquals(2, kept.size());
        // The queued invoice keeps the number it got offline, 2, one after the online invoice's 1.
        assertEquals(2, kept.get(1).get("InvoiceNumber").getAsInt());
        assertEquals(32, kept.get(1).get("ZOI").getAsString().length());
        assertFalse(kept.get(1).get("Offline") == null);
    }

    @Test
    public void offlineInvoiceAfterLastYearsQueuedOneContinuesThisYearsNumbers() throws Exception {
        // Numbers are expected to continue from this year's entries only: the last server invoice
        // is id 1, number 501, and the queue holds last year's 500/500 and this year's id 2,
        // number 502.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Invoice last = invoice("10.00");
        last.idInvoice = 1;
        last.invoiceNumber = 501;
        last.invoiceYear = year;
        OfflineFiscalHandler handler = new OfflineFiscalHandler(activity);
        assertTrue(handler.saveLastServerInvoiceToStorage(last));
        // The queue is written directly, with one entry from last year first, to check that it
        // does not steer the new numbers.
        Files.write(queueFile().toPath(), ("[{\"Invoice\":{\"idInvoice\":500,\"invoiceNumber\":500,\"invoiceYear\":" + (year - 1)
                + "}},{\"Invoice\":{\"idInvoice\":2,\"invoiceNumber\":502,\"invoiceYear\":" + year + "}}]").getBytes());
        Invoice inv = invoice("5.00");
        assertTrue(handler.generateOfflineInvoice(inv));
        // Id and number continue from this year's highest queued invoice, 2 and 502, giving 3 and
        // 503.
        assertEquals(3, inv.idInvoice);
        assertEquals(503, inv.invoiceNumber);
    }

    @Test
    public void offlineInvoiceAfterLastYearsServerInvoiceStartsTheIdsAnew() throws Exception {
        // The last server invoice is from last year, with id 7 and number 507, and no queue
        // exists.
        Invoice last = invoice("10.00");
        last.idInvoice = 7;
        last.invoiceNumber = 507;
        last.invoiceYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        OfflineFiscalHandler handler = new OfflineFiscalHandler(activity);
        assertTrue(handler.saveLastServerInvoiceToStorage(last));
        Invoice inv = invoice("5.00");
        assertTrue(handler.generateOfflineInvoice(inv));
        // The expected result is an id restarting at 1 in the new year while the invoice number
        // continues to 508.
        assertEquals(1, inv.idInvoice);
        assertEquals(508, inv.invoiceNumber);
    }

    @Test
    public void invoiceReplyWithoutItsNumbersFailsTheRequest() throws Exception {
        // A one-off HTTP server on an ephemeral port answers every request with a result that has
        // an empty ZOI and no invoice numbers.
        HttpServer register = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        register.createContext("/", exchange -> {
            byte[] reply = "{\"InvoiceRequestResult\":{\"ZOI\":\"\"}}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        register.start();
        BaseSettings.fiscalRegisterHost = "http://127.0.0.1:" + register.getAddress().getPort() + "/";
        try {
            // The request must report failure for such a reply; the finally block stops the server
            // even if the assertion fails.
            assertFalse(new FiscalRegisterService().sendFRInvoiceRequest(invoice("10.00"), Model.getFiscalRegister()));
        } finally {
            register.stop(0);
        }
    }

    @Test
    public void unlockWithPasswordOpensDuplicatesOfAnyInvoice() {
        // Duplicates of any invoice are allowed, manual input at ride end is locked, and ending a
        // ride asks no confirmation.
        BaseSettings.enableAllFiscalDuplicatesPrinting = true;
        // the invoice entered by hand at the end of a ride is locked
        BaseSettings.enableLockFiscalManualInput = true;
        BaseSettings.enableEndRideConfirmation = false;
        // Sends one invoice first so that invoice id 1 exists for the duplicate request below.
        assertTrue(new FiscalRegisterService().sendFRInvoiceRequest(invoice("12.00"), Model.getFiscalRegister()));
        // a street pickup, its meter reporting to the service as the service sets it up
        TaxiMeterInterface.initializeAndRun(service.get());
        // A manual ride is started and stopped; pressing btnManual on the driving screen then asks
        // dispatch for an unlock password.
        activity.findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
        screen().getView().findViewById(R.id.btnStopManual).performClick();

        // The latest dialog is captured so unlockWith can tell the new password dialog from older
        // ones.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        screen().getView().findViewById(R.id.btnManual).performClick();
        // The whole frame is compared, so it must carry exactly this device's id.
        assertEquals("$J{msg:\"RequestFiscalUnlockPassword\",imei:\"" + DEVICE + "\"}*", received("$J{msg:\"RequestFiscalUnlockPassword\""));
        String password = dispatch.fiscalUnlockPassword(DEVICE);
        // The model must hold dispatch's password before the test answers, or the wrong-password
        // check would compare against nothing.
        waitFor(() -> password.equals(Model.fiscalUnlockPassword));
        // Chooses a password certain to differ from dispatch's, which must give a toast and no
        // invoice dialog.
        unlockWith(before, password.equals("1111") ? "2222" : "1111");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof InvoiceDialog);

        before = ShadowDialog.getLatestDialog();
        screen().getView().findViewById(R.id.btnManual).performClick();
        // The returned frame is not checked; waiting for it makes sure dispatch has issued a new
        // password before it is read.
        received("$J{msg:\"RequestFiscalUnlockPassword\"");
        String again = dispatch.fiscalUnlockPassword(DEVICE);
        waitFor(() -> again.equals(Model.fiscalUnlockPassword));
        unlockWith(before, again);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvoiceDialog);
        InvoiceDialog dialog = (InvoiceDialog) ShadowDialog.getLatestDialog();
        // Lists every invoice, asks for id 1, and expects one matching row; the second child of
        // that row requests its duplicate.
        dialog.findViewById(R.id.ivShowAllFiscalDuplicates).performClick();
        ((EditText) dialog.findViewById(R.id.etInvoiceId)).setText("1");
        dialog.findViewById(R.id.llConfirmDuplicate).performClick();
        ViewGroup found = dialog.findViewById(R.id.llDuplicateData);
        waitFor(() -> found.getChildCount() == 1);
        ((ViewGroup) found.getChildAt(0)).getChildAt(1).performClick();
        // The register counts duplicates per invoice; the first duplicate of invoice 1 must be
        // numbered 1.
        waitFor(() -> fiscalRegister.getInvoices().get(0).get("DuplicateConsecutiveNumber").getAsInt() == 1);

        // closing the invoice ends the ride
        dialog.findViewById(R.id.btnInvoiceCancel).performClick();
        // With end-ride confirmation off, cancelling the invoice dialog returns the driver to the
        // available screen.
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void dailyReportListsTheDaysInvoicesAndStartsAnew() {
        FiscalRegister fr = Model.getFiscalRegister();
        // One invoice is sent first so the day has something to report.
        assertTrue(new FiscalRegisterService().sendFRInvoiceRequest(invoice("12.00"), fr));
        InvoiceDialog dialog = openInvoiceDialog();
        dialog.findViewById(R.id.ivDailyStatistics).performClick();
        waitFor(() -> dialog.findViewById(R.id.showDailyReportLayout).getVisibility() == View.VISIBLE);

        // Ending the daily report asks for confirmation; after confirming, a new report is
        // expected with consecutive number 2 and no invoices yet.
        dialog.findViewById(R.id.btnShowDailyReportEnd).performClick();
        dialog.findViewById(R.id.btnConfirmDialogConfirm).performClick();
        waitFor(() -> {
            // The statistics request is repeated inside the poll because the closing of the report
            // happens asynchronously.
            FiscalRegisterService.FRDailyStatisticsResponse r = new FiscalRegisterService().sendFRDailyStatisticsRequest(fr, 24);
            return r.dailyReportConsecutiveNumber == 2 && r.invoices.isEmpty();
        });
    }

    @Test
    public void taxAuthorityAnswersTheEcho() {
        // a long press on the test print sends an echo to the tax authority
        openInvoiceDialog().findViewById(R.id.btnTestPrint).performLongClick();
        // The toast shows the tax authority's echo reply as raw JSON.
        waitFor(() -> "{\"EchoResponse\":\"test1\"}".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next frame the app sent that starts with prefix; the main looper runs meanwhile. */
    private String received(String prefix) {
        try {
            // Each round runs idle() and then waits up to 20 ms on dispatch's received frames, so
            // the app can keep sending while the test waits.
            for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; ) {
                idle();
                String frame = dispatch.awaitReceived(prefix, 20);
                if (frame != null) return frame;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and null is returned just as after a timeout.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void unlockWith(android.app.Dialog before, String password) {
        // The password dialog must be new (not before), an AlertDialog, and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) unlock.findViewById(R.id.etPassword)).setText(password);
        // idle() after the click lets the app check the password and show the toast or invoice
        // dialog.
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Receives what the taximeter interface reports. */
    public static class MeterHost extends Service implements TaxiMeterInterface.TaxiMeterInterfaceCallback {
        /**
         * Returns null, so the host cannot be bound; it is only handed to TaxiMeterInterface
         * directly.
         */
        @Override public IBinder onBind(Intent intent) { return null; }
        @Override public void updateTaxiMeterStatus(SetMeterStatus.MeterStatus meterStatus) { }
        @Override public void bluetoothCommand(String command) { }
        @Override public void sendTripRecordToServer(String s) { }
        @Override public void sendShiftRecordToServer(String s) { }
        @Override public void tripRecordReceived(TripRecord tripRecord) { }
        @Override public void shiftRecordReceived(ShiftRecord shiftRecord) { }
        @Override public void bluetoothConnectionState(String state) { }
        @Override public void writeLogInfo(String message) { System.out.println(message); }
        @Override public void updateTaxiFare() { }
        @Override public void wakeScreen(boolean wake) { }
    }

    /**
     * Value and amount are the same, paid with payment type 2, with a single item carrying the
     * whole value at a 9.50 tax rate.
     */
    private static Invoice invoice(String value) {
        Invoice inv = new Invoice();
        inv.value = new BigDecimal(value);
        inv.amount = inv.value;
        inv.setPaymentType(2);
        inv.items.add(new InvoiceItem(4, "Agreed price", BigDecimal.ONE, " ", inv.value, " ", inv.value, new BigDecimal("9.50")));
        return inv;
    }

    private InvoiceDialog openInvoiceDialog() {
        // One Messenger on the service's binder is passed for both messenger arguments.
        Messenger toService = new Messenger(service.get().onBind(new Intent(activity, NetCabService.class)));
        InvoiceDialog dialog = new InvoiceDialog(activity, AndroidTaxiActivity.selectedTheme, true, null, null, toService, toService, true, -1);
        // idle() after show lets the dialog finish its setup before the test touches its views.
        dialog.show();
        idle();
        return dialog;
    }

    private File registerDataFile() {
        // Its existence is the last condition setUp waits for after login.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "__fr");
    }

    private File queueFile() {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), OfflineFiscalHandler.FISCAL_OFFLINE_INVOICE_LIST);
    }

    private Fragment screen() {
        // Whatever fragment currently fills the main container; tests use it to see which screen
        // is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to WAIT, running idle() each round, then asserts once more so a
        // timeout fails the test.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
