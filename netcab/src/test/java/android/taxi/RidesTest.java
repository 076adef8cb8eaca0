/*
 * Drives whole rides through the real AndroidTaxiActivity and NetCabService under Robolectric,
 * with local dispatch and web-service servers on their own ports. setUp points BaseSettings at
 * those servers and switches optional features off. It binds the service before the activity
 * starts, clears statics left by earlier tests and logs in, so each test begins on the available
 * screen. Each test sends frames from the dispatch server or clicks views, then waits for the
 * Model state, the fragment in the container and the frames the dispatch server received. Private
 * helpers accept or drive a job, end a ride, load a fiscal register and find the shown offer or
 * dialog.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.taxi.database.DataManager;
import android.taxi.dialog.AddressSignupDialog;
import android.taxi.dialog.CancelCustomerReasonDialog;
import android.taxi.dialog.ChangeTariffDialog;
import android.taxi.dialog.InterventionDialog;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.dialog.MultipleCustomerJobDetailsDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.MeterOffFragment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.ncorti.slidetoact.SlideToActView;
import org.robolectric.shadows.ShadowToast;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.dispatch.DispatchServer;
import stubs.fiscalregister.FiscalRegisterServer;
import stubs.webservice.WebServiceServer;

/**
 * Rides from the job offer to the trip report, and pauses, through the real activity and service
 * against the dispatch and web-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {

    /**
     * Written as the device's ANDROID_ID, so it appears in the first frame, in the JSON requests
     * and in the logout frame.
     */
    private static final String DEVICE = "device-1";
    /**
     * Longer wait passed to waitFor where reaching a screen can take more than the default wait.
     */
    private static final long WAIT = 5000;

    /**
     * Receives every frame the app sends and pushes offers, cancellations, job lists and JSON
     * replies to it.
     */
    private DispatchServer dispatch;
    /**
     * Answers the address lookups that addAddress fills.
     */
    private WebServiceServer webService;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0; the port actually in use is read back with getPort when setting BaseSettings.
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service starts, because the "$ZI" frame checked below carries it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Reloads the app's settings; the fields set below then override them for this run only.
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableVehicleDistanceReport = false;
        BaseSettings.enableVehicleDistanceReportAtLogout = false;
        BaseSettings.enableRequestLogout = false;
        // Long enough that an offer doesn't lapse while a test is still clicking it;
        // offerShowsDetailsAndLapses shortens it.
        BaseSettings.targetAcceptanceTimer = 60000;
        // the sounds the ride dialogs play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // All these features default to off here, so each test enables only what it exercises.
        BaseSettings.enableNewRideBlockingInDrivingFragment = false;
        BaseSettings.enableMultipleCustomerPerVehicle = false;
        BaseSettings.enableRequestPause = false;
        BaseSettings.enableCustomerHandled = false;
        BaseSettings.enableIntervention = false;
        BaseSettings.enableNewCabOrder = false;
        BaseSettings.enableAddressAnnounce = false;
        BaseSettings.enableEndRideConfirmation = false;
        BaseSettings.enableTaxiMeterUnpluggedNotification = false;
        BaseSettings.forceBluetoothConnection = false;
        BaseSettings.cancelCustomerButtonDelay = 0;
        BaseSettings.enablePickupTimeEstimation = false;
        BaseSettings.enableDelayTimeEstimation = false;
        BaseSettings.notifyDriverWhenCloseToTarget = false;
        BaseSettings.enablePauseTimer = false;

        // Built but not yet created, so its binder can be handed to the shadow application before
        // the activity binds.
        service = Robolectric.buildService(NetCabService.class);
        // Without this registration the activity's bindService call would not reach this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        // GPS starts on, so the app doesn't open the GPS-off screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        // Created after the activity is set up; the connection then sends "$ZI" plus the device
        // id, and the app must land on the login screen while logged out.
        service.create();
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        // what an earlier test left in the app's statics: a job, a running taximeter
        Model.getMyJobs().clear();
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        // No mileage is passed; with loginDriverWithSelectedVehicle off the password alone is
        // entered.
        logIn("1234", null);
        waitFor(() -> screen() instanceof AvailableFragment, WAIT);
        // The message is the actual fragment, so a failed login shows which screen came up
        // instead.
        assertTrue(String.valueOf(screen()), screen() instanceof AvailableFragment);
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes before the service it is bound to; the servers stop last so the
        // service can disconnect cleanly.
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
    }

    @Test
    public void offerShowsDetailsAndLapses() throws Exception {
        // Shortened so the offer lapses within the wait below.
        BaseSettings.targetAcceptanceTimer = 1500;
        dispatch.offerJob(1001, "Ilica 1", "Vukovarska 5");
        waitFor(() -> Model.getDriverState() == Model.DriverState.TargetPending && offer() != null
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof TargetDetailDialog && d.isShowing()));
        AlertDialog offer = offer();
        // The first list item of the offer reads "1 min"; cancellingOneOfTwoJobsKeepsTheOther
        // shows that clicking it accepts with 1 minute.
        assertEquals("1 min", offer.getListView().getAdapter().getItem(0));
        // A lapsed offer is refused with "$YR" and the job id, as if the driver had declined.
        assertEquals("$YR1001*", received(dispatch, "$YR"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available && screen() instanceof AvailableFragment);
        assertFalse(offer.isShowing());
    }

    @Test
    public void acceptsWithPickupTimeThenEstimatesPickupAndDelay() throws Exception {
        // Both flags make the pickup and delay buttons work on the driving-to-target screen.
        BaseSettings.enablePickupTimeEstimation = true;
        BaseSettings.enableDelayTimeEstimation = true;
        acceptJob(1001);
        View view = screen().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnAtLocation).getVisibility());

        view.findViewById(R.id.btnCustomerPickup).performClick();
        idle();
        PopupWindow pickup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Button 3 of the pickup popup sends "$EP", the job id and 3.
        pickup.getContentView().findViewById(R.id.btn3).performClick();
        assertEquals("$EP1001||3*", received(dispatch, "$EP"));
        assertFalse(pickup.isShowing());

        view.findViewById(R.id.btnDelay).performClick();
        idle();
        PopupWindow delay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Button 2 of the delay popup reads "2 min" and sends 2 after the job id.
        assertEquals("2 min", ((TextView) delay.getContentView().findViewById(R.id.btn2)).getText().toString());
        delay.getContentView().findViewById(R.id.btn2).performClick();
        assertEquals("$ED1001||2*", received(dispatch, "$ED"));
    }

    @Test
    public void pickupCountdownRunsFromTheAcceptance() throws Exception {
        // the company whose screen counts the announced minutes down from the acceptance
        BaseSettings.companyId = 815;
        // acceptJob announces 2 minutes (list item 1). In the seconds after acceptance the counter
        // reads 1:59 down to 1:50, which the pattern "1:5" plus a digit accepts. A counter started
        // later or from the full value would fail it.
        BaseSettings.enableTimerDesc = true;
        acceptJob(1018);
        TextView countdown = screen().getView().findViewById(R.id.tvDTCTimeout);
        waitFor(() -> countdown.getText().toString().matches("1:5\\d"));
    }

    @Test
    public void shortOfferFrameIsIgnored() throws Exception {
        // a "$Y" piece of 20 characters or fewer carries no job
        dispatch.send("$Y1||-||-||45||15*");
        dispatch.offerJob(1020, "Ilica 1", "Vukovarska 5");
        waitFor(() -> Model.getDriverState() == Model.DriverState.TargetPending);
        // Exactly one job proves the short frame added no empty Target.
        assertEquals(1, Model.getMyJobsCount());
        assertEquals("1020", Model.getMyJobsAtPosition(0).getIdTarget());
    }

    @Test
    public void cancellingOneOfTwoJobsKeepsTheOther() throws Exception {
        acceptJob(1021);
        dispatch.offerJob(1022, "Ilica 9", "Savska 3");
        // The second offer appears while the first job is being driven.
        waitFor(() -> offer() != null && offer().isShowing());
        // Item 0 answers with 1 minute, as the "$YA1022||1*" frame shows.
        offer().getListView().performItemClick(null, 0, 0);
        assertEquals("$YA1022||1*", received(dispatch, "$YA"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget);

        // Cancelling one of two jobs must leave the other and the driving-to-target state.
        dispatch.cancelJob(1022);
        waitFor(() -> Model.getMyJobsCount() == 1);
        assertEquals("1021", Model.getMyJobsAtPosition(0).getIdTarget());
        assertEquals(Model.DriverState.DrivingToTarget, Model.getDriverState());
        // No cancellation dialog appears when another job remains.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TargetCanceledDialog"));
    }

    @Test
    public void declinesOffer() throws Exception {
        dispatch.offerJob(1002, "Ilica 1", "Vukovarska 5");
        waitFor(() -> offer() != null);
        // The negative button declines and sends "$YR" with the job id.
        offer().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("$YR1002*", received(dispatch, "$YR"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available);
        assertEquals(0, Model.getMyJobsCount());
    }

    @Test
    public void refusesEveryOfferWhileRefuseAllIsOn() throws Exception {
        // Turns on the button for blocking new rides on the ride screen.
        BaseSettings.enableNewRideBlockingInDrivingFragment = true;
        // the toggle is on the ride screen
        activity.findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
        // The toggle asks for confirmation first; the positive button below switches refusal on.
        screen().getView().findViewById(R.id.drivingFragmentBlockNewRidesImageButton).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        try {
            assertTrue(NetCabService.isRefuseAllNewRidesActive());
            dispatch.offerJob(1003, "Ilica 1", "Vukovarska 5");
            // With refusal on, the offer is refused at once with "$YR-*", no job id, and no offer
            // dialog opens.
            assertEquals("$YR-*", received(dispatch, "$YR"));
            assertEquals(Model.DriverState.Driving, Model.getDriverState());
            assertNull(offer());
        } finally {
            // The refusal flag is static, so it is toggled back even if an assertion fails, or
            // later tests would refuse every offer.
            NetCabService.changeRefuseAllNewRidesStatus();
        }
    }

    @Test
    public void refusesAnOfferWhileThePaymentAppIsOpen() throws Exception {
        // Static flag read by the service; set directly for this test and reset in finally so
        // later tests get offers.
        NetCabService.mPosAppIsOpened = true;
        try {
            dispatch.offerJob(1004, "Ilica 1", "Vukovarska 5");
            // Refused like the refuse-all case with "$YR-*", and no job is stored.
            assertEquals("$YR-*", received(dispatch, "$YR"));
            assertEquals(Model.DriverState.Available, Model.getDriverState());
            assertEquals(0, Model.getMyJobsCount());
        } finally {
            NetCabService.mPosAppIsOpened = false;
        }
    }

    @Test
    public void confirmsArrivalBySliding() throws Exception {
        acceptJob(1006);
        // The at-location button opens a popup showing the pickup address and a slider instead of
        // sending at once.
        screen().getView().findViewById(R.id.btnAtLocation).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Ilica 1", ((TextView) popup.getContentView().findViewById(R.id.at_location_address_text)).getText().toString());
        SlideToActView slider = popup.getContentView().findViewById(R.id.driver_at_location_slider);
        // Calls the slider's listener directly, as completing the slide would.
        slider.getOnSlideCompleteListener().onSlideComplete(slider);
        assertEquals("$AL1006*", received(dispatch, "$AL"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Waiting);
        assertFalse(popup.isShowing());
        assertTrue(screen() instanceof DrivingToTargetFragment);
        // After "$AL" the job's pending at-location data is gone.
        assertNull(NetCabService.getDriverAtLocationData(1006));
    }

    @Test
    public void warnsNearTheCustomerAndConfirmsArrivalFromTheWarning() throws Exception {
        BaseSettings.notifyDriverWhenCloseToTarget = true;
        // The 100 lies between the two distances below, so only the second fix, about 20 m away,
        // is close enough for the warning.
        BaseSettings.distanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState = 100;
        acceptJob(1014);
        View warning = screen().getView().findViewById(R.id.atLocationWarning);
        // the tracker passes the longitude first; 1.7 km from the customer, then 20 m
        service.get().sendLocation(15.982, 45.830, 30, 1, 0, 0);
        idle();
        // At about 1.7 km the warning stays hidden.
        assertEquals(View.GONE, warning.getVisibility());
        service.get().sendLocation(15.982, 45.8152, 10, 1, 0, 0);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);

        // The warning opens the same slider popup as the at-location button.
        warning.performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SlideToActView slider = popup.getContentView().findViewById(R.id.driver_at_location_slider);
        slider.getOnSlideCompleteListener().onSlideComplete(slider);
        assertEquals("$AL1014*", received(dispatch, "$AL"));
        waitFor(() -> warning.getVisibility() == View.GONE);
        // Confirming from the warning marks the job as driver-at-location and hides the warning
        // again.
        assertTrue(Model.getMyJobsAtPosition(0).getDriverAtLocation());
    }

    @Test
    public void noCustomer() throws Exception {
        acceptJob(1007);
        // The no-customer button asks for confirmation through the "NoCustomerDialog" fragment
        // before sending "$NC".
        screen().getView().findViewById(R.id.btnNoCustomer).performClick();
        idle();
        positive("NoCustomerDialog");
        assertEquals("$NC1007*", received(dispatch, "$NC"));
        waitFor(() -> screen() instanceof AvailableFragment);
        // The job is dropped once "$NC" is sent, and the app returns to the available screen.
        assertEquals(0, Model.getMyJobsCount());
    }

    @Test
    public void cancelsCustomerWithReason() throws Exception {
        acceptJob(1008);
        screen().getView().findViewById(R.id.btnDenyCustomer).performClick();
        idle();
        // Confirming the cancel opens the reason dialog; reason button 3 sends "$CC", the job id
        // and 3.
        positive("CancelCustomerDialog");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CancelCustomerReasonDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReason3).performClick();
        assertEquals("$CC1008||3*", received(dispatch, "$CC"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void cancellingCustomerTooEarlyIsRefused() throws Exception {
        // Makes the cancel-customer button refuse any attempt this soon after acceptance.
        BaseSettings.cancelCustomerButtonDelay = 600000;
        acceptJob(1009);
        screen().getView().findViewById(R.id.btnDenyCustomer).performClick();
        idle();
        // Only a toast appears and no confirmation dialog fragment is added.
        assertEquals(activity.getString(R.string.cancel_customer_too_early), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CancelCustomerDialog"));
    }

    @Test
    public void customerHandled() throws Exception {
        BaseSettings.enableCustomerHandled = true;
        acceptJob(1010);
        // The customer-handled button appears only with enableCustomerHandled on, and asks for
        // confirmation before sending "$CH".
        screen().getView().findViewById(R.id.btnCustomerHandled).performClick();
        idle();
        positive("CustomerHandledDialog");
        assertEquals("$CH1010*", received(dispatch, "$CH"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void interventionAndBreakdown() throws Exception {
        BaseSettings.enableIntervention = true;
        acceptJob(1011);
        screen().getView().findViewById(R.id.btnIntervention).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InterventionDialog);
        // Reason four is sent as a JSON "$J" request with the reason INTERVENTION_TRAFFIC_JAM, the
        // device id and the job id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInterventionReasonFour).performClick();
        assertEquals("$J{msg:\"InterventiontRequest\", imei:\"" + DEVICE + "\", Reason:\"INTERVENTION_TRAFFIC_JAM\", IdTarget:\"1011\"}*", received(dispatch, "$J"));

        // a breakdown is confirmed first
        screen().getView().findViewById(R.id.btnIntervention).performClick();
        // Also waits for isShowing, since the latest dialog can still be the first, closed
        // intervention dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InterventionDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInterventionReasonOne).performClick();
        idle();
        positive("BreakdownDialog");
        // Reason one becomes INTERVENTION_BROKEN only after the "BreakdownDialog" confirmation.
        assertEquals("$J{msg:\"InterventiontRequest\", imei:\"" + DEVICE + "\", Reason:\"INTERVENTION_BROKEN\", IdTarget:\"1011\"}*", received(dispatch, "$J"));
    }

    @Test
    public void ordersAnotherCab() throws Exception {
        BaseSettings.enableNewCabOrder = true;
        acceptJob(1012);
        // The button shows only with enableNewCabOrder on; after confirmation it sends "$OC" with
        // the job id.
        screen().getView().findViewById(R.id.btnOrderNewCab).performClick();
        idle();
        positive("CabOrderDialog");
        assertEquals("$OC1012*", received(dispatch, "$OC"));
    }

    @Test
    public void dispatcherCancelsJob() throws Exception {
        acceptJob(1004);
        dispatch.cancelJob(1004);
        // Cancelling the only job returns to the available screen and shows the cancellation
        // dialog fragment.
        waitFor(() -> screen() instanceof AvailableFragment
                && activity.getSupportFragmentManager().findFragmentByTag("TargetCanceledDialog") instanceof TargetCanceledDialog);
        assertEquals(Model.DriverState.Available, Model.getDriverState());
    }

    @Test
    public void dispatcherCancelsJobWhileTheAppIsInTheBackground() throws Exception {
        acceptJob(1024);
        // Saving instance state before stop puts the activity in the state it has in the
        // background, where committing a fragment can fail.
        controller.pause().saveInstanceState(new Bundle()).stop();
        dispatch.cancelJob(1024);
        // Even in the background the state changes and the cancellation dialog is added, ready for
        // when the driver returns.
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available
                && activity.getSupportFragmentManager().findFragmentByTag("TargetCanceledDialog") instanceof TargetCanceledDialog);
        // Brought back to the foreground so tearDown destroys a resumed activity.
        controller.start().resume();
    }

    @Test
    public void streetPickupFromAvailableAndGpsOffScreens() throws Exception {
        activity.findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
        // The manual start without a job sets the street-pickup flag.
        assertTrue(AndroidTaxiActivity.streetPickup);
        endRide();
        // The street-pickup report carries "Street pickup" where a job's report carries its id
        // (compare "||1005||-||-*").
        assertTrue(received(dispatch, "$TR").endsWith("||Street pickup||-||-*"));

        // The GPS-off screen has its own manual button, which must start a ride too.
        setGps(false);
        waitFor(() -> screen() instanceof GpsOffFragment);
        screen().getView().findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
    }

    @Test
    public void streetPickupWithSeveralCustomers() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        // Gives the destination box a suggestion to match "vukov".
        webService.addAddress("Vukovarska 5", 45.80, 15.99);
        activity.onStreetPickupMultipleCustomers();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // rb3 picks three customers, sent as NumberOfCustomers "3".
        dialog.findViewById(R.id.rb3).performClick();
        ((TextView) dialog.findViewById(R.id.actvDestination)).setText("vukov");
        // The first suggestion gets view id 1000 and appears only after the web-service reply.
        waitFor(() -> dialog.findViewById(1000) != null);
        dialog.findViewById(1000).performClick();
        idle();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$J{msg:\"StreetPickupMultipleCustomersRequest\", imei:\"" + DEVICE + "\", NumberOfCustomers:\"3\", "
                + "DestinationAddress:\"Vukovarska 5\", DestinationLat:\"45.8\", DestinationLon:\"15.99\"}*", received(dispatch, "$J"));
        // The ride starts only after the server grants the request.
        dispatch.send("$J{\"msg\":\"StreetPickupMultipleCustomersResponse\",\"RequestGranted\":true}*");
        waitFor(() -> Model.getDriverState() == Model.DriverState.Driving && screen() instanceof DrivingMultipleCustomersFragment);
    }

    @Test
    public void endsRideAndResendsTripReportUntilAcknowledged() throws Exception {
        acceptJob(1005);
        // The manual button on the driving-to-target screen picks the customer up and opens the
        // ride screen.
        screen().getView().findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
        endRide();
        String report = received(dispatch, "$TR");
        // The report ends with the job id, where a street pickup has "Street pickup".
        assertTrue(report, report.endsWith("||1005||-||-*"));
        waitFor(() -> screen() instanceof AvailableFragment);

        // Fifteen idle seconds without an acknowledgement bring the same "$TR" frame again from
        // the resend queue.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(report, received(dispatch, "$TR"));
        dispatch.acknowledgeReports();
        // The acknowledgement removes the report from the queue of unconfirmed messages.
        waitFor(() -> new DataManager(activity).selectUnconfirmedMessages().isEmpty());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Null here means no "$TR" arrived within 500 after the acknowledgement, so nothing was
        // resent.
        assertNull(dispatch.awaitReceived("$TR", 500));
    }

    @Test
    public void rideEndOpensTheFiscalInvoiceAndEndsWhenItCloses() throws Exception {
        FiscalRegisterServer fiscal = loadFiscalRegister();
        try {
            acceptJob(1016);
            screen().getView().findViewById(R.id.btnManual).performClick();
            waitFor(() -> screen() instanceof DrivingFragment);
            // Stopping the taximeter and then pressing the manual button ends the ride. With a
            // fiscal register loaded, an invoice dialog opens first.
            screen().getView().findViewById(R.id.btnStopManual).performClick();
            screen().getView().findViewById(R.id.btnManual).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvoiceDialog && ShadowDialog.getLatestDialog().isShowing());
            // The driver is still Driving while the invoice is open; the ride ends only when the
            // invoice closes.
            assertEquals(Model.DriverState.Driving, Model.getDriverState());

            // Cancelling the invoice still sends the trip report and returns to the available
            // screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnInvoiceCancel).performClick();
            assertTrue(received(dispatch, "$TR").endsWith("||1016||-||-*"));
            waitFor(() -> screen() instanceof AvailableFragment);
        } finally {
            // The fiscal settings and Model statics are reset even when the test fails.
            unloadFiscalRegister(fiscal);
        }
    }

    @Test
    public void invoiceOnTariffTwoTakesItsProducts() throws Exception {
        FiscalRegisterServer fiscal = loadFiscalRegister();
        try {
            // The job list gives the job tariff 2, which selects which products the invoice uses.
            driveJob(1031, "\"id_tariff\":2");
            screen().getView().findViewById(R.id.btnStopManual).performClick();
            screen().getView().findViewById(R.id.btnManual).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvoiceDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog invoice = ShadowDialog.getLatestDialog();
            ((EditText) invoice.findViewById(R.id.etDistance)).setText("5");
            ((EditText) invoice.findViewById(R.id.etValue)).setText("12.00");
            invoice.findViewById(R.id.btnInvoiceConfirm).performClick();
            waitFor(() -> !fiscal.getInvoices().isEmpty());
            // The first invoice item the register received is titled "Start T2", taken from the
            // tariff-2 products.
            assertEquals("Start T2", fiscal.getInvoices().get(0).getAsJsonArray("InvoiceItems").get(0).getAsJsonObject().get("Title").getAsString());
            // the send has ended (here at the tax authority, which this class doesn't run): one send runs at a time
            waitFor(() -> invoice.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        } finally {
            unloadFiscalRegister(fiscal);
        }
    }

    @Test
    public void cardRideEndsWhereItsPaymentDialogMayNotShow() throws Exception {
        // Turns on card payment, the payment dialog of the type this ride would open.
        BaseSettings.enableMonriPayment = true;
        // a client's ride paid by card; dialogs of its kind don't show during a ride
        driveJob(1032, "\"id_client\":7,\"id_payment_type\":8");
        screen().getView().findViewById(R.id.btnStopManual).performClick();
        screen().getView().findViewById(R.id.btnManual).performClick();
        // With no dialog shown, the ride ends straight away with the report.
        assertTrue(received(dispatch, "$TR").endsWith("||1032||-||-*"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void confirmedRideEndAlsoOpensTheFiscalInvoice() throws Exception {
        FiscalRegisterServer fiscal = loadFiscalRegister();
        try {
            acceptJob(1017);
            screen().getView().findViewById(R.id.btnManual).performClick();
            waitFor(() -> screen() instanceof DrivingFragment);
            // The ride end confirmed through "EndRideDialog" also opens the invoice and stays
            // Driving until it closes.
            endRide();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvoiceDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(Model.DriverState.Driving, Model.getDriverState());
            // Dismissed directly; this test checks only that the invoice opens.
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            unloadFiscalRegister(fiscal);
        }
    }

    @Test
    public void sharedRideWithSeveralCustomers() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        // Two jobs: 2001 with status 3, the customer in the car, and 2002 with status 2, not
        // picked up yet. Shared-ride mode shows them together on one screen.
        dispatch.jobList("{\"id_target\":2001,\"address\":\"Ilica 1\",\"lat\":45.815,\"lon\":15.982,\"status\":3,\"dispatch_at\":\"2026-01-01 10:00:00\"},"
                + "{\"id_target\":2002,\"address\":\"Ilica 9\",\"lat\":45.815,\"lon\":15.97,\"status\":2,\"dispatch_at\":\"2026-01-01 10:01:00\"}");
        waitFor(() -> Model.getMyJobsCount() == 2 && screen() instanceof DrivingMultipleCustomersFragment);

        // the second customer is not in the car yet: no end of the ride
        openSharedRideJob(1, 2);
        // The end-ride entry of the status-2 job is disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.llEndRide).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();

        openSharedRideJob(0, 2);
        // Ending job 2001 sends a JSON request; the job is removed only after the granted
        // response.
        ShadowDialog.getLatestDialog().findViewById(R.id.llEndRide).performClick();
        assertTrue(received(dispatch, "$J").startsWith("$J{msg:\"MultipleCustomersEndRideRequest\""));
        dispatch.send("$J{\"msg\":\"MultipleCustomersEndRideResponse\",\"RequestGranted\":true}*");
        waitFor(() -> Model.getMyJobsCount() == 1);
        // The job left is 2002, still waiting for its customer.
        assertEquals("2002", Model.getMyJobsAtPosition(0).getIdTarget());
    }

    @Test
    public void sharedRideRowStopsCountingDownOnceItsScreenCloses() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        dispatch.jobList("{\"id_target\":2004,\"address\":\"Ilica 9\",\"lat\":45.815,\"lon\":15.97,\"status\":2,\"dispatch_at\":\"2026-01-01 10:01:00\"}");
        waitFor(() -> Model.getMyJobsCount() == 1 && screen() instanceof DrivingMultipleCustomersFragment);
        // Row 0's time-to-address text, which counts down while the shared-ride screen is shown.
        TextView countdown = sharedRideList(1).getChildAt(0).findViewById(R.id.tvTimeToAddress);
        waitFor(() -> countdown.getText().length() > 0);

        // an offer takes the screen while the job stays: the row it left counts no more
        dispatch.offerJob(1031, "Ilica 5", "Vukovarska 5");
        waitFor(() -> offer() != null && screen() instanceof AvailableFragment);
        // Cleared by hand; if the row's timer still ran, the two idle seconds would write into it
        // again.
        countdown.setText("");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", countdown.getText().toString());
        offer().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The offer is declined so it doesn't lapse after the test.
        assertEquals("$YR1031*", received(dispatch, "$YR"));
    }

    @Test
    public void rideStartAsksForTheZoneTheDestinationAndTheTariff() throws Exception {
        BaseSettings.enableZoneAnnounce = true;
        BaseSettings.forceZoneAnnounce = true;
        BaseSettings.forceAddressAnnounce = true;
        BaseSettings.enableSoftwareTaximeter = true;
        BaseSettings.softwareTaximeterChangeTariffManual = true;
        BaseSettings.enableDialogsFragmentsDuringRide = true;
        // Clearing the zone list makes the ride start ask the server for zones again.
        Model.ZoneInfoList = null;
        try {
            // a job without a destination
            dispatch.offerJob(1023, "Ilica 1", "");
            waitFor(() -> offer() != null && offer().isShowing());
            // Item 1 accepts with 2 minutes, as acceptJob does.
            offer().getListView().performItemClick(null, 1, 1);
            waitFor(() -> screen() instanceof DrivingToTargetFragment);
            screen().getView().findViewById(R.id.btnManual).performClick();
            waitFor(() -> screen() instanceof DrivingFragment);
            // Matched by the longer prefix, since other "$J" frames can arrive at ride start.
            assertEquals("$J{msg:\"ZoneInfoRequest\", imei:\"" + DEVICE + "\"}*", received(dispatch, "$J{msg:\"ZoneInfo"));
            // The destination and tariff dialogs are both shown; only the tariff one is answered
            // here.
            waitFor(() -> shown(AddressSignupDialog.class) != null && shown(ChangeTariffDialog.class) != null);
            Dialog tariff = shown(ChangeTariffDialog.class);
            tariff.findViewById(R.id.btnChangeTariffAccept).performClick();
            // Accepting the tariff closes that dialog.
            assertFalse(tariff.isShowing());
        } finally {
            // The destination dialog is still open and would stay behind for the next test.
            NetCabTesting.dismissOpenDialogs();
        }
    }

    @Test
    public void destinationOfCurrentJob() throws Exception {
        BaseSettings.enableAddressAnnounce = true;
        // "vukov" matches only "Vukovarska 5", so one suggestion appears below.
        webService.addAddress("Vukovarska 5", 45.80, 15.99);
        webService.addAddress("Savska 3", 45.80, 15.96);
        acceptJob(1013);
        screen().getView().findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
        screen().getView().findViewById(R.id.ibAddressAnnounce).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddressSignupDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // nothing chosen yet: confirming does nothing
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.actvAddress)).setText("vukov");
        waitFor(() -> dialog.findViewById(1000) != null);
        // No view 1001 exists, so "Savska 3" gave no second suggestion.
        assertNull(dialog.findViewById(1001));
        dialog.findViewById(1000).performClick();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The chosen address is sent as a JSON "JobDestination" with its coordinates and stored as
        // the current job's destination.
        assertEquals("$J{\"address\":{\"address\":\"Vukovarska 5\",\"lat\":45.8,\"lon\":15.99},\"imei\":\"" + DEVICE + "\",\"msg\":\"JobDestination\"}*",
                received(dispatch, "$J"));
        assertEquals("Vukovarska 5", Model.getMyJobsAtPosition(0).getDestination());
    }

    @Test
    public void destinationOfOneJobOfASharedRide() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        webService.addAddress("Savska 3", 45.80, 15.96);
        // One job with status 2 is enough for the shared-ride screen, because
        // enableMultipleCustomerPerVehicle is on.
        dispatch.jobList("{\"id_target\":2003,\"address\":\"Ilica 1\",\"lat\":45.815,\"lon\":15.982,\"status\":2,\"dispatch_at\":\"2026-01-01 10:00:00\"}");
        waitFor(() -> Model.getMyJobsCount() == 1 && screen() instanceof DrivingMultipleCustomersFragment);
        openSharedRideJob(0, 1);
        // The change-destination entry in the job's details opens the same address dialog as for a
        // single job.
        ShadowDialog.getLatestDialog().findViewById(R.id.llChangeDestination).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddressSignupDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.actvAddress)).setText("sav");
        waitFor(() -> dialog.findViewById(1000) != null);
        dialog.findViewById(1000).performClick();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Here the request carries the job id, and the result goes to that job only.
        assertEquals("$J{msg:\"MultipleCustomersChangeDestinationRequest\", imei:\"" + DEVICE + "\", IdTarget:\"2003\", "
                + "DestinationAddress:\"Savska 3\", DestinationLat:\"45.8\", DestinationLon:\"15.96\"}*", received(dispatch, "$J"));
        assertEquals("Savska 3", Model.getMyJobsAtPosition(0).getDestination());
    }

    @Test
    public void navigationToOneJobOfASharedRide() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        BaseSettings.enableNavigation = true;
        dispatch.jobList("{\"id_target\":2004,\"address\":\"Ilica 1\",\"lat\":45.815,\"lon\":15.982,\"status\":2,\"dispatch_at\":\"2026-01-01 10:00:00\"}");
        waitFor(() -> Model.getMyJobsCount() == 1 && screen() instanceof DrivingMultipleCustomersFragment);
        openSharedRideJob(0, 1);
        // Navigation starts an activity with a geo URI built from the job's address.
        ShadowDialog.getLatestDialog().findViewById(R.id.llNavigation).performClick();
        // The address is URL-encoded, so the space in "Ilica 1" becomes %20.
        assertEquals("geo:0,0?q=Ilica%201", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pausesAndEndsPause() throws Exception {
        activity.findViewById(R.id.btnOnPause).performClick();
        // The pause button asks for confirmation; the positive button sends "$PS".
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$PS*", received(dispatch, "$PS"));
        waitFor(() -> screen() instanceof OnPauseFragment);
        screen().getView().findViewById(R.id.btnEndPause).performClick();
        // Ending the pause is confirmed too and sends "$PE".
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$PE*", received(dispatch, "$PE"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void pauseScreenOpenedAgainCountsDownFromThePauseStart() throws Exception {
        BaseSettings.enablePauseTimer = true;
        activity.onStartPause();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen() instanceof OnPauseFragment);
        // Two minutes pass on the pause screen before the activity is rebuilt.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        // the driver leaves the app and comes back
        controller.pause().stop().destroy();
        // A new activity instance, as when the app is opened again; the service and Model keep the
        // pause.
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        waitFor(() -> screen() instanceof OnPauseFragment && screen().getView() != null);
        String left = ((TextView) screen().getView().findViewById(R.id.tvPauseTimer)).getText().toString();
        // The time left starts with "57:" after about two minutes, so the new screen counts from
        // the pause's start rather than starting the countdown over.
        assertTrue(left, left.startsWith("57:"));
    }

    @Test
    public void pauseTheServerReportsShowsItsReason() throws Exception {
        // requested_status 2 in a server state makes the app show the pause screen without the
        // driver asking.
        dispatch.send("$J{\"msg\":\"State\",\"status\":1,\"requested_status\":2,\"driver_at_location\":false}*");
        waitFor(() -> screen() instanceof OnPauseFragment && screen().getView() != null);
        // That requested status picks the pause_reason_two text.
        assertEquals(activity.getString(R.string.pause_reason_two),
                ((TextView) screen().getView().findViewById(R.id.tvAvailable)).getText().toString());
        // requested_status 0 ends the server's pause and returns to the available screen.
        dispatch.send("$J{\"msg\":\"State\",\"status\":1,\"requested_status\":0,\"driver_at_location\":false}*");
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void pauseWaitsForTheServerWhereItGrantsPauses() throws Exception {
        // The pause is asked of the server through "PauseRequest" instead of being taken at once.
        BaseSettings.enableRequestPause = true;
        activity.onStartPause();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$J{msg:\"PauseRequest\", imei:\"" + DEVICE + "\"}*", received(dispatch, "$J"));
        dispatch.send("$J{\"msg\":\"PauseResponse\",\"RequestGranted\":false}*");
        // Never true, so it just lets 300 pass for the refusal to be handled.
        waitFor(() -> false, 300);
        // A refused request keeps the driver available.
        assertTrue(screen() instanceof AvailableFragment);
        dispatch.send("$J{\"msg\":\"PauseResponse\",\"RequestGranted\":true}*");
        waitFor(() -> screen() instanceof OnPauseFragment);
    }

    @Test
    public void gpsOffScreenWithLogout() throws Exception {
        // Turning GPS off and broadcasting the change brings up the GPS-off screen.
        setGps(false);
        waitFor(() -> screen() instanceof GpsOffFragment);
        screen().getView().findViewById(R.id.btnLogout).performClick();
        idle();
        // The logout button inside the dialog sends "$X", the device id and "-".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        assertEquals("$X" + DEVICE + "||-*", received(dispatch, "$X"));
        waitFor(() -> screen() instanceof LoginFragment);
    }

    @Test
    public void taximeterOffAndConnectingScreens() throws Exception {
        BaseSettings.enableTaxiMeterUnpluggedNotification = true;
        // A disconnected taximeter with the unplugged notification on gives the taximeter-off
        // screen.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.Disconnected);
        // GPS stays on; the broadcast only makes the activity choose its screen again.
        setGps(true);
        waitFor(() -> screen() instanceof MeterOffFragment);
        BaseSettings.forceBluetoothConnection = true;
        // forceBluetoothConnection changes the choice to the connecting screen on the next
        // broadcast.
        setGps(true);
        waitFor(() -> screen() instanceof BluetoothConnectingFragment);
        screen().getView().findViewById(R.id.btnLogout).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
        assertEquals("$X" + DEVICE + "||-*", received(dispatch, "$X"));
        waitFor(() -> screen() instanceof LoginFragment);
    }

    /**
     * Ends the ride on the ride screen: stop the taximeter, end, confirm.
     */
    private void endRide() {
        // Set here so the confirmation fragment that positive waits for exists.
        BaseSettings.enableEndRideConfirmation = true;
        screen().getView().findViewById(R.id.btnStopManual).performClick();
        screen().getView().findViewById(R.id.btnManual).performClick();
        idle();
        positive("EndRideDialog");
    }

    /**
     * The fiscal register, loaded from its stand-in as the server's fiscal login asks.
     */
    private FiscalRegisterServer loadFiscalRegister() throws Exception {
        FiscalRegisterServer fiscal = new FiscalRegisterServer(0);
        // Storage is marked mounted for the fiscal register's loading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseSettings.fiscalRegisterHost = fiscal.getUrl();
        BaseSettings.enableFiscalRegister = true;
        // The fiscal login frame from the server starts loading the register from
        // fiscalRegisterHost.
        dispatch.send("$J{\"msg\":\"FiscalLogin\",\"IdUnit\":\"101\"}*");
        // The product list appears once loading has ended, so the invoice can offer products.
        waitFor(() -> Model.getProductList() != null);
        return fiscal;
    }

    /**
     * Reverses loadFiscalRegister's statics so later tests run without a fiscal register.
     */
    private void unloadFiscalRegister(FiscalRegisterServer fiscal) {
        BaseSettings.enableFiscalRegister = false;
        Model.setFiscalRegister(null);
        Model.setProductList(null);
        fiscal.stop();
    }

    /**
     * Opens the details of a job in the shared ride's list of count jobs.
     */
    private void openSharedRideJob(int position, int count) {
        // A long click on a row opens that job's details dialog.
        sharedRideList(count).getChildAt(position).performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MultipleCustomerJobDetailsDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The shared ride's list once it holds count jobs, laid out with its rows.
     */
    private ListView sharedRideList(int count) {
        // The list of jobs on the shared-ride screen.
        ListView list = screen().getView().findViewById(R.id.lvMultipleCustomers);
        // Waits until the adapter holds count jobs, so a row at a given position exists.
        waitFor(() -> list.getAdapter().getCount() == count);
        // A ListView creates its child rows only during layout, so without measure and layout
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void positive(String tag) {
        // The dialog fragment is added asynchronously, so the test waits for its tag first.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Switches the GPS on or off, as the device's settings would.
     */
    private void setGps(boolean on) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // The activity reacts to the broadcast rather than to the provider switch alone.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
    }

    /**
     * The driver takes the job, the server's job list gives its details, and the customer gets in.
     */
    private void driveJob(int idTarget, String details) throws InterruptedException {
        acceptJob(idTarget);
        // status 3 marks the customer as in the car, and details adds the test's fields, such as a
        // tariff or client, to the job.
        dispatch.jobList("{\"id_target\":" + idTarget + ",\"address\":\"Ilica 1\",\"status\":3," + details
                + ",\"dispatch_at\":\"2026-01-01 10:00:00\"}");
        // The job's status must come from the list before the ride starts, since the ride's ending
        // depends on it.
        waitFor(() -> Model.getMyJobsAtPosition(0).getStatus() == 3 && screen() instanceof DrivingToTargetFragment);
        screen().getView().findViewById(R.id.btnManual).performClick();
        waitFor(() -> screen() instanceof DrivingFragment);
    }

    private void acceptJob(int idTarget) throws InterruptedException {
        dispatch.offerJob(idTarget, "Ilica 1", "Vukovarska 5");
        waitFor(() -> offer() != null && offer().isShowing());
        // Item 1 accepts with 2 minutes, hence "||2" after the job id.
        offer().getListView().performItemClick(null, 1, 1);
        assertEquals("$YA" + idTarget + "||2*", received(dispatch, "$YA"));
        // The state changes before the screen, so both are waited for.
        waitFor(() -> Model.getDriverState() == Model.DriverState.DrivingToTarget);
        waitFor(() -> screen() instanceof DrivingToTargetFragment);
    }

    /**
     * Returns the first shown dialog of the type that is still showing, or null if none is.
     */
    private Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Any showing AlertDialog with a list view counts as the offer, so another such dialog would
     * be taken for it.
     */
    private AlertDialog offer() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * The fragment in the main container, which is what the tests treat as the current screen.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    /**
     * Tapping the login area opens the login dialog; the test waits until it shows.
     */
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
        // The mileage field is filled only when a mileage is given; null leaves it untouched.
        if (mileage != null) {
            ((EditText) dialog.findViewById(R.id.etDistance)).setText(mileage);
        }
        dialog.findViewById(R.id.btnLogin).performClick();
        // Idled so the login frame is sent before the caller waits for the screen.
        idle();
    }
}
