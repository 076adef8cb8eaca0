/*
 * Runs the real taxi activity and its bound service under Robolectric against a local dispatch
 * socket server and a web-service server, and checks auctions, the call-centre tabs, phoned-in
 * jobs, zones, stands, the map and the frames the app sends back. setUp points the static settings
 * at both servers' ports, clears the shared static Model, binds the built service, sets up the
 * activity and waits for the device's first frame and the logged-out state. tearDown dismisses
 * dialogs, destroys the activity and service, then stops both servers. Most tests call logIn, push
 * frames with dispatch.send and poll with waitFor or received. A few feed Model.messageReceived
 * directly to check frame parsing without the UI.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.taxi.dialog.AddressSignupDialog;
import android.taxi.dialog.AuctionDetailDialog;
import android.taxi.dialog.AuctionDialog;
import android.taxi.dialog.AuctionListDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.uifragments.AuctionListFragment;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.MapFragment;
import android.widget.CheckBox;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;
import stubs.webservice.WebServiceServer;

/**
 * Auctions and the mobile call centre through the real activity and service, against the dispatch
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionsCallCentreTest {

    /**
     * Written as the ANDROID_ID in setUp, so it is the device id in every frame the tests expect,
     * such as the first "$ZI" frame, "$BD", "$BM" and the imei field of the JSON requests.
     */
    private static final String DEVICE = "device-1";
    /**
     * Milliseconds that received keeps polling before it gives up and returns null.
     */
    private static final long WAIT = 5000;
    /** address, company, preorder, lat, lon, destination, remark, time to target, auction id */
    private static final String AUCTION = "$LIIlica 1||Taxi||-||45815000||15981000||Airport||-||5||77*";
    /** The stand list, and an auction at its stand with its own pickup times, as the new auction display shows them. */
    private static final String STANDS = "${\"StandList\":[{\"IdStand\":5,\"Title\":\"Kolodvor\"}]}*";
    /**
     * Keeps id 77 but appends the optional fields. Going by the parse test below, the maximum
     * pickup time here is 10, the selectable times are 3, 5, 10, 15 and 20, and the stand is the
     * one in STANDS. The rows' radio1 to radio5 offer these times, so radio1 bids 3 and radio3
     * bids 10.
     */
    private static final String STAND_AUCTION = AUCTION.replace("||77*", "||77||-||10||1||3,5,10,15,20||Kolodvor*");

    /**
     * Created with port 0, and the port it then reports is written into the settings, so the app
     * connects to this instance.
     */
    private DispatchServer dispatch;
    private WebServiceServer webService;
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh pair of servers per test, so frames queued by one test cannot reach the next.
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service or activity starts, so whatever reads ANDROID_ID gets DEVICE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // These overrides follow initialize so that they, and not the app's defaults, are the
        // values in force for the test.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableRequestLogout = false;
        // The feature flags every test starts from; a test that needs another mode changes them
        // before logIn.
        BaseSettings.enableAuction = true;
        BaseSettings.auctionTimeSelectable = false;
        BaseSettings.auctionDistanceSettingsEnabled = false;
        BaseSettings.enableNewAuctionDisplay = false;
        BaseSettings.enableMobileDispatch = false;
        // Model is static and outlives a single test in the same JVM, so its lists and cached
        // arrays are emptied here.
        Model.auctions.clear();
        Model.drivers.clear();
        Model.lastOrdersArray = null;
        Model.ZoneInfoList = null;
        Model.getMyJobs().clear();
        // a street pickup an earlier test left running
        AndroidTaxiActivity.setStreetPickup(false);
        BaseSettings.enableMultipleCustomerPerVehicle = false;
        BaseSettings.enableDriverInfoMap = false;

        service = Robolectric.buildService(NetCabService.class);
        // Registers the built service's binder with the shadow application, so a bindService for
        // NetCabService from the activity connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        // Created only after the activity is set up and the binder is registered; the "$ZI" frame
        // with the device id shows that the service reached the dispatch server.
        service.create();
        assertNotNull(received("$ZI" + DEVICE));
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut);
    }

    @After
    public void tearDown() throws Exception {
        // Open dialogs go first, because later tests look at ShadowDialog.getLatestDialog and must
        // not see a dialog left from this one.
        NetCabTesting.dismissOpenDialogs();
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
    }

    @Test
    public void auctionArrivesIsBidOnDeclinedAndEnds() throws Exception {
        logIn();
        // With the default flags the auction opens an AuctionDialog.
        dispatch.send(AUCTION);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuctionDialog);
        AuctionDialog dialog = (AuctionDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.lvAuctionList);
        // A RecyclerView only creates and binds its rows after measure and layout; without this,
        // findViewHolderForAdapterPosition would return null.
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());

        CheckBox applied = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.auctionArrayItemAppliedIndicator);
        // The applied indicator toggles: the first press sends a bid for 77 and the second
        // withdraws it, after which the auction is gone from the model.
        press(applied);
        assertEquals("$LB77||0*", received("$LB"));
        press(applied);
        assertEquals("$LD77||3*", received("$LD"));
        assertTrue(Model.auctions.isEmpty());

        // A second auction, id 78, arrives into the still-open dialog, and its end frame "$LE78"
        // empties both the model and the dialog's adapter.
        dispatch.send(AUCTION.replace("||77*", "||78*"));
        waitFor(() -> Model.auctions.size() == 1);
        dispatch.send("$LE78*");
        waitFor(() -> Model.auctions.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void recycledAuctionRowShowsItsSixthTimeAgain() throws Exception {
        logIn();
        // 77 carries five selectable times and 78 none, so the two rows are bound differently
        // before 77 ends.
        dispatch.send(STAND_AUCTION);
        dispatch.send(AUCTION.replace("||77*", "||78*"));
        waitFor(() -> Model.auctions.size() == 2 && ShadowDialog.getLatestDialog() instanceof AuctionDialog);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvAuctionList);
        layout(list);
        // 78 with ten times moves up into the row where 77 with five hid the sixth
        dispatch.send("$LE77*");
        waitFor(() -> Model.auctions.size() == 1);
        // Laying out again rebinds position 0 to the remaining auction, so the row that showed 77
        // is reused.
        layout(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio6).getVisibility());
    }

    @Test
    public void mobileCallCentreListsAndAcceptsScheduledJobs() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        // With mobile dispatch on, logging in makes the app ask for scheduled jobs with an empty
        // "$BS" frame.
        assertEquals("$BS*", received("$BS"));
        // Fields are joined by "&&" and the first is the job id 17; the reply is what fills the
        // model's scheduled jobs.
        dispatch.send("$BS17&&0911234567&&Ilica 1&&-&&2026-12-17 09:30:00&&3&&-&&0*");
        waitFor(() -> Model.getScheduledJobsCount() == 1);
        // "f0" is the tag ViewPager2's FragmentStateAdapter gives the fragment at position 0, so
        // this finds the first call-centre tab.
        CallCenterTabFragment tab = (CallCenterTabFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
        ListView jobs = tab.getView().findViewById(R.id.lvScheduledJobsList);
        layout(jobs);
        assertEquals(1, jobs.getAdapter().getCount());
    }

    @Test
    public void onlyTheFirstCallCentreTabTakesTheScheduledJobUpdates() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        dispatch.send("$BS17&&0911234567&&Ilica 1&&-&&2026-12-17 09:30:00&&3&&-&&0*");
        waitFor(() -> Model.getScheduledJobsCount() == 1);
        // the driver looks at the second tab, which the pager makes only then, and comes back
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2)
                ((android.view.ViewGroup) activity.findViewById(R.id.flFragmentContainer).getParent()).getChildAt(2);
        // Showing tab 1 makes the pager create that fragment only now; going back to tab 0 then
        // checks that the later update still reaches the first tab.
        pager.setCurrentItem(1, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        ListView jobs = ((CallCenterTabFragment) activity.getSupportFragmentManager().findFragmentByTag("f0")).getView()
                .findViewById(R.id.lvScheduledJobsList);
        // Same job id 17 with a changed address; the wait passes only once the first tab's row
        // shows the new address.
        dispatch.send("$BS17&&0911234567&&Ilica 9&&-&&2026-12-17 09:30:00&&3&&-&&0*");
        waitFor(() -> "Ilica 9".equals(((TextView) jobs.getChildAt(0).findViewById(R.id.tvSchedJobsAddress)).getText().toString()));
    }

    @Test
    public void auctionExpiresAfterFifteenSeconds() throws Exception {
        logIn();
        dispatch.send(AUCTION);
        waitFor(() -> Model.auctions.size() == 1);
        // After 14 seconds of looper time the auction is still there; 3 more seconds, 17 in all,
        // take it past the expiry and remove it.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(1, Model.auctions.size());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Model.auctions.isEmpty());
    }

    @Test
    public void wonAuctionBecomesTheJob() throws Exception {
        logIn();
        dispatch.send(AUCTION);
        waitFor(() -> Model.auctions.size() == 1);
        // The won-auction frame ends with id 77, which becomes the new job's target id and moves
        // the driver to the driving-to-target screen.
        dispatch.send("$LAIlica 1||Taxi||-||45.815||15.981||Airport||-||5||-||-||3||false||10||-||-||-||-||-||77*");
        waitFor(() -> Model.getMyJobsCount() == 1);
        assertEquals("77", Model.getMyJobsAtPosition(0).getIdTarget());
        // the driver drives to the customer, as after an accepted offer
        waitFor(() -> screen() instanceof DrivingToTargetFragment && screen().getView() != null);
        assertEquals(Model.DriverState.DrivingToTarget, Model.getDriverState());
        // The target address shown comes from the first field of the won-auction frame.
        assertEquals("Ilica 1", ((TextView) screen().getView().findViewById(R.id.tvDTCTargetAddress)).getText().toString());
    }

    @Test
    public void distanceFilterDropsAuctionsWithoutAKnownPosition() throws Exception {
        BaseSettings.auctionDistanceSettingsEnabled = true;
        logIn();
        dispatch.send(AUCTION);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuctionDialog);
        // Opens the distance setting from the auction dialog and picks the first option in the
        // dialog it shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.auctionDistanceSettingButton).performClick();
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) settings.findViewById(R.id.rbOptionOne)).performClick();
        idle();

        dispatch.send(AUCTION.replace("||77*", "||79*"));
        dispatch.send(AUCTION.replace("||77*", "||80*"));
        // This wait is given only 1000 ms and the count is then asserted to be 1, so the test
        // expects the two new frames to leave a single auction in the model.
        waitFor(() -> Model.auctions.size() == 2, 1000);
        assertEquals(1, Model.auctions.size());
    }

    @Test
    public void newAuctionDisplayListsAuctionsOnTheAvailableScreen() throws Exception {
        // One auction, 77, listed on the available screen as AuctionListFragment.
        RecyclerView auctions = auctionListScreen("77");
        assertEquals(1, auctions.getAdapter().getItemCount());
        // radio1 is the first selectable time of STAND_AUCTION, so the bid frame carries 3.
        press(auctions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio1));
        assertEquals("$LB77||3*", received("$LB"));
        // The end frame removes the row from the fragment's list as well as from the model.
        dispatch.send("$LE77*");
        waitFor(() -> auctions.getAdapter().getItemCount() == 0);
    }

    @Test
    public void selectedAuctionBoundToAnotherOnesRowShowsItsOwnTimeWithoutBidding() throws Exception {
        RecyclerView auctions = auctionListScreen("77", "78");
        // Row 0 is 77 and row 1 is 78; radio1 on 77 bids 3, radio3 on 78 bids 10.
        press(auctions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio1));
        press(auctions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radio3));
        // The prefix names 78, so only the frame for 78's bid can match here.
        assertEquals("$LB78||10*", received("$LB78"));
        // 78 moves up into the row that showed 77's time
        dispatch.send("$LE77*");
        waitFor(() -> auctions.getAdapter().getItemCount() == 1);
        // After 77 ends, position 0 is rebound to 78 in the row that showed 77's selection.
        layout(auctions);
        // The rebound row shows 78's own choice, radio3, and not 77's radio1.
        assertTrue(((android.widget.RadioButton) auctions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio3)).isChecked());
        // No bid frame within 500 ms: rebinding the selection must not send a new bid.
        assertNull(dispatch.awaitReceived("$LB", 500));
    }

    @Test
    public void auctionDetailsOpenFromItsRow() throws Exception {
        RecyclerView auctions = auctionListScreen("77");
        // A tap on the row itself, not on a time, opens the details, which show the first two
        // fields of the auction frame.
        press(auctions.findViewHolderForAdapterPosition(0).itemView);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof AuctionDetailDialog);
        assertEquals("Ilica 1", ((TextView) details.findViewById(R.id.tvAuctionAddress)).getText().toString());
        assertEquals("Taxi", ((TextView) details.findViewById(R.id.tvAuctionOrderCompany)).getText().toString());
    }

    @Test
    public void newAuctionDisplayOffTheAvailableScreenIsADialog() throws Exception {
        // With mobile dispatch on, the available screen is not the auction list, so auctions show
        // in an AuctionListDialog.
        BaseSettings.enableNewAuctionDisplay = true;
        BaseSettings.enableMobileDispatch = true;
        // The stands are loaded before login, as auctionListScreen also does.
        dispatch.send(STANDS);
        waitFor(() -> Model.getStands().size() == 1);
        logIn();
        dispatch.send(STAND_AUCTION);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuctionListDialog);
        RecyclerView auctions = ShadowDialog.getLatestDialog().findViewById(R.id.rvAuctions);
        layout(auctions);
        assertEquals(1, auctions.getAdapter().getItemCount());
        press(auctions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio1));
        assertEquals("$LB77||3*", received("$LB"));

        // btnShowStands opens a list whose first item is the one stand from STANDS.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShowStands).performClick();
        idle();
        // The list is the first child of the AlertDialog's custom frame.
        ListView stands = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Kolodvor", ((android.taxi.model.ZoneStatus) stands.getAdapter().getItem(0)).getName());
    }

    @Test
    public void secondAuctionsDetailsWaitUntilTheFirstAreClosed() throws Exception {
        RecyclerView auctions = auctionListScreen("77", "78");
        // Details for 77 open first; the tap on 78's row must leave them showing and open nothing
        // above them.
        press(auctions.findViewHolderForAdapterPosition(0).itemView);
        Dialog first = ShadowDialog.getLatestDialog();
        press(auctions.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(first.isShowing() && ShadowDialog.getLatestDialog() == first);
    }

    @Test
    public void scheduledJobIsAcceptedDeletedAndEdited() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        assertEquals("$BS*", received("$BS"));
        dispatch.send("$BS17&&0911234567&&Ilica 1&&-&&2026-12-17 09:30:00&&3&&-&&0*");
        waitFor(() -> Model.getScheduledJobsCount() == 1);
        ListView jobs = ((CallCenterTabFragment) activity.getSupportFragmentManager().findFragmentByTag("f0")).getView()
                .findViewById(R.id.lvScheduledJobsList);
        layout(jobs);
        // The same row view is used for the accept and then the delete below.
        View row = jobs.getChildAt(0);

        // Accepting opens a JobAcceptDialog fragment; its positive button sends "$BD" with the
        // device and the job id 17.
        row.findViewById(R.id.action_job_finished).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("JobAcceptDialog") != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$BD" + DEVICE + "||17||3*", received("$BD"));

        // Deleting asks through a JobDeleteDialog fragment; confirming sends "$BC" with the device
        // and job id 17.
        row.findViewById(R.id.action_job_cancelled).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("JobDeleteDialog") != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$BC" + DEVICE + "||17*", received("$BC"));
    }

    @Test
    public void masterRoleAndDriverAlarms() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        // Asking for the master role opens MasterDialog; confirming sends "$BM" with the device
        // id, and "$BF" then sets the master id to 101.
        activity.requestMasterSelected();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MasterDialog") != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$BM" + DEVICE + "*", received("$BM"));
        dispatch.send("$BF101*");
        waitFor(() -> "101".equals(Model.getMasterId()));

        // Entries are separated by "||" and their fields by "&&", giving two drivers with the unit
        // codes 101 and 102.
        dispatch.send("$BL101&&Ana&&Horvat&&1&&0&&-||102&&Ivo&&Kovac&&0&&0&&-*");
        waitFor(() -> Model.drivers.size() == 2);
        // "$BP102" marks the second driver's alarm, and the driver list shown after it colours row
        // 0 green and the alarmed row 1 red.
        dispatch.send("$BP102*");
        waitFor(() -> Model.drivers.get(1).getAlarm());
        Dialog drivers = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((android.view.ViewGroup) drivers.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(list);
        assertEquals(android.graphics.Color.GREEN, ((android.graphics.drawable.ColorDrawable) list.getChildAt(0).findViewById(R.id.rlDriverListContainer).getBackground()).getColor());
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.ColorDrawable) list.getChildAt(1).findViewById(R.id.rlDriverListContainer).getBackground()).getColor());
        // An alarm frame with no units clears the alarm again.
        dispatch.send("$BP*");
        waitFor(() -> !Model.drivers.get(1).getAlarm());
    }

    @Test
    public void scheduledJobDetailsAndEdit() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        // The seventh field is the remark, which the info dialog shows.
        dispatch.send("$BS17&&0911234567&&Ilica 1&&-&&2026-12-17 09:30:00&&3&&Two bags&&0*");
        waitFor(() -> Model.getScheduledJobsCount() == 1);
        ListView jobs = ((CallCenterTabFragment) activity.getSupportFragmentManager().findFragmentByTag("f0")).getView()
                .findViewById(R.id.lvScheduledJobsList);
        layout(jobs);
        View row = jobs.getChildAt(0);

        // Tapping the address opens the job's info dialog.
        row.findViewById(R.id.tvSchedJobsAddress).performClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Two bags", ((android.widget.TextView) info.findViewById(R.id.tvJobInfoDialogRemark)).getText().toString());
        info.dismiss();

        // Edit opens the phoned-in job form already filled with the job's address.
        row.findViewById(R.id.action_job_edit).performClick();
        waitFor(() -> screen() instanceof HandlePhonecall);
        android.widget.AutoCompleteTextView address = screen().getView().findViewById(R.id.autoCompleteTv);
        assertEquals("Ilica 1", address.getText().toString());
        address.setText("Ilica 2");
        screen().getView().findViewById(R.id.btnJobEdited).performClick();
        // The edit frame carries job id 17, the new address, the original time and the remark.
        assertEquals("$BE17||Ilica 2||2026-12-17 09:30:00||-||-||Two bags||1*", received("$BE"));
    }

    @Test
    public void phonedInJobIsDispatchedByHand() throws Exception {
        logIn();
        // The add-job button in the action bar opens the phoned-in job form.
        activity.findViewById(R.id.action_bar_add_job).performClick();
        waitFor(() -> screen() instanceof HandlePhonecall);
        ((EditText) screen().getView().findViewById(R.id.autoCompleteTv)).setText("Vlaska 5");
        screen().getView().findViewById(R.id.btnJobDispatched).performClick();
        String frame = received("$BN");
        // Only the start, with the typed address, and the fixed end of the frame are checked; the
        // middle fields are left unchecked.
        assertTrue(frame, frame.startsWith("$BNVlaska 5||") && frame.endsWith("||-||-||-||-||1||false*"));
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void masterButtonStillAsksAfterThePhonedInJobForm() throws Exception {
        logIn();
        activity.findViewById(R.id.action_bar_add_job).performClick();
        waitFor(() -> screen() instanceof HandlePhonecall);
        // btnNoJob leaves the form without sending a job.
        screen().getView().findViewById(R.id.btnNoJob).performClick();
        waitFor(() -> screen() instanceof AvailableFragment);
        // After the form, the master button must still open MasterDialog.
        activity.findViewById(R.id.action_bar_master).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MasterDialog") != null);
    }

    @Test
    public void phonedInJobTakesItsAddressFromTheAddressSearch() throws Exception {
        // The web-service server answers address searches with this one entry.
        webService.addAddress("Vukovarska 5", 45.80, 15.99);
        logIn();
        activity.findViewById(R.id.action_bar_add_job).performClick();
        waitFor(() -> screen() instanceof HandlePhonecall);
        // Tapping the address field opens the address search dialog instead of typing into the
        // field.
        screen().getView().findViewById(R.id.autoCompleteTv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddressSignupDialog);
        Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.actvAddress)).setText("vukov");
        // Typing part of the name starts a search; the test waits until the dialog has a view with
        // id 1000 and then clicks it.
        waitFor(() -> search.findViewById(1000) != null);
        search.findViewById(1000).performClick();
        search.findViewById(R.id.btnConfirm).performClick();
        // Confirming copies the chosen address into the form, and the dispatched frame begins with
        // it.
        assertEquals("Vukovarska 5", ((TextView) screen().getView().findViewById(R.id.autoCompleteTv)).getText().toString());
        screen().getView().findViewById(R.id.btnJobDispatched).performClick();
        assertTrue(received("$BN").startsWith("$BNVukovarska 5||"));
    }

    @Test
    public void standListShowsTheUnitsLoggedOnAStand() throws Exception {
        // Stand registration through the list dialog with the logged-units display on.
        BaseSettings.simpleStandRegistration = false;
        BaseSettings.enableStandLoggedUnitsDisplay = true;
        // The stand list reaches the model before login; NumberOfSignedUpUnits is what the row
        // shows as its count of 2.
        dispatch.send("${\"StandList\":[{\"IdStand\":5,\"Title\":\"Kolodvor\",\"NumberOfSignedUpUnits\":2}]}*");
        waitFor(() -> Model.getStands().size() == 1);
        logIn();
        waitFor(() -> screen() instanceof AvailableFragment && screen().getView() != null);
        screen().getView().findViewById(R.id.ibRegisterToStand).performClick();
        idle();
        ListView stands = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(stands);
        assertEquals("Kolodvor", ((android.widget.TextView) stands.getChildAt(0).findViewById(R.id.tvStandId)).getText().toString());
        assertEquals("2", ((android.widget.TextView) stands.getChildAt(0).findViewById(R.id.tvStandVehicleNo)).getText().toString());

        // The button sends a JSON request for the units on stand 5, the IdStand from the stand
        // list.
        stands.getChildAt(0).findViewById(R.id.btnStandShowLoggedUnits).performClick();
        assertEquals("$J{msg:\"StandLoggedUnitsRequest\",imei:\"" + DEVICE + "\",idStand:\"5\"}*", received("$J{msg:\"StandLogged"));
        Dialog standDialog = ShadowDialog.getLatestDialog();
        // The reply opens a new dialog listing the unit codes in the order given, so item 1 is
        // 102.
        dispatch.send("$J{\"msg\":\"StandLoggedUnitsResponse\",\"units\":[{\"UnitCode\":\"101\"},{\"UnitCode\":\"102\"}]}*");
        // The stand dialog's reference is kept so the wait can tell when a different dialog is the
        // latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != standDialog);
        ListView units = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("102", units.getAdapter().getItem(1));
    }

    @Test
    public void queuePositionAndQueuesShowOnTheAvailableScreen() throws Exception {
        logIn();
        waitFor(() -> screen() instanceof AvailableFragment && screen().getView() != null);
        // A queue frame: zone and position, the zone's units, the stand name, whether the driver
        // is registered on it and the stand's units.
        dispatch.send("$Q{\"Zone\":\"Centar\",\"Position\":\"2\",\"ZoneUnits\":[{\"UnitId\":\"102\",\"ZoneOrder\":1},"
                + "{\"UnitId\":\"101\",\"ZoneOrder\":2,\"NoCustomerStatus\":true}],\"Stand\":\"Kolodvor\",\"StandRegistered\":false,"
                + "\"StandUnits\":[{\"UnitId\":\"103\",\"StandOrder\":1}]}*");
        View view = screen().getView();
        waitFor(() -> view.findViewById(R.id.tvZoneAvailable).getVisibility() == View.VISIBLE);
        assertEquals("Centar", ((android.widget.TextView) view.findViewById(R.id.tvZoneAvailable)).getText().toString());
        RecyclerView zoneQueue = view.findViewById(R.id.rvZoneUnitOrder);
        assertEquals(2, zoneQueue.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvZonePosition).getVisibility());
        // With StandRegistered false the stand queue stays hidden even though the frame lists
        // stand units.
        assertEquals(View.GONE, view.findViewById(R.id.rvStandUnitOrder).getVisibility());

        // The second frame registers the driver on the stand, which shows the stand queue and
        // shrinks the zone queue to one unit.
        dispatch.send("$Q{\"Zone\":\"Centar\",\"Position\":\"1\",\"ZoneUnits\":[{\"UnitId\":\"101\",\"ZoneOrder\":1}],"
                + "\"Stand\":\"Kolodvor\",\"StandRegistered\":true,\"StandUnits\":[{\"UnitId\":\"101\",\"StandOrder\":1}]}*");
        waitFor(() -> view.findViewById(R.id.rvStandUnitOrder).getVisibility() == View.VISIBLE);
        assertEquals("Kolodvor", ((android.widget.TextView) view.findViewById(R.id.tvStandAvailable)).getText().toString());
        assertEquals(1, zoneQueue.getAdapter().getItemCount());
    }

    @Test
    public void zoneInformationShows() throws Exception {
        logIn();
        // The zone reply alone opens a dialog; its row shows Busy as the taken count, and
        // BusyDriving of -1 hides the driving count.
        dispatch.send("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Centar\",\"InQueue\":2,\"Busy\":3,\"BusyDriving\":-1,\"IdZone\":1}]}*");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom) != null);
        ListView zones = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(zones);
        View row = zones.getChildAt(0);
        assertEquals("Centar", ((android.widget.TextView) row.findViewById(R.id.tvZoneId)).getText().toString());
        assertEquals("3", ((android.widget.TextView) row.findViewById(R.id.tvZoneTaken)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tvZoneTakenDriving).getVisibility());
    }

    @Test
    public void zoneSignupSendsTheHighlightedZoneForTheJob() throws Exception {
        logIn();
        dispatch.send(AUCTION);
        waitFor(() -> Model.auctions.size() == 1);
        // The won auction makes job 77, whose target id the zone request below carries.
        dispatch.send("$LAIlica 1||Taxi||-||45.815||15.981||Airport||-||5||-||-||3||false||10||-||-||-||-||-||77*");
        waitFor(() -> Model.getMyJobsCount() == 1);
        // Zone signup first asks the server for the zones.
        activity.onZoneSignupSelected();
        assertEquals("$J{msg:\"ZoneInfoRequest\", imei:\"" + DEVICE + "\"}*", received("$J{msg:\"ZoneInfo"));
        dispatch.send("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Centar\",\"IdZone\":1},{\"Title\":\"Dubrava\",\"IdZone\":2}]}*");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom) != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView zones = (ListView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(zones);
        assertEquals("Dubrava", ((TextView) zones.getChildAt(1).findViewById(R.id.tvZoneSignupId)).getText().toString());
        // Clicking list position 1 picks the second zone, IdZone 2, which the positive button then
        // sends.
        zones.performItemClick(zones.getChildAt(1), 1, 0);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$J{msg:\"ZoneDestinationRequest\", imei:\"" + DEVICE + "\", IdZone:\"2\", targetId:\"77\"}*",
                received("$J{msg:\"ZoneDestination"));
    }

    @Test
    public void zoneSignupWithSeveralCustomersListsTheZonesInZoneSignupAdapter() throws Exception {
        logIn();
        // The zone list is stored in the model first, because this path opens the dialog from the
        // stored list.
        dispatch.send("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"Centar\",\"IdZone\":1},{\"Title\":\"Dubrava\",\"IdZone\":2}]}*");
        waitFor(() -> Model.ZoneInfoList != null);
        // With no job there is no target, and the frame carries the text "null" as targetId.
        activity.onZoneAnnounceForMultipleCustomers();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Here the dialog lists the zones in a RecyclerView instead of a ListView.
        RecyclerView zones = (RecyclerView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(zones);
        zones.findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("$J{msg:\"ZoneDestinationRequest\", imei:\"" + DEVICE + "\", IdZone:\"2\", targetId:\"null\"}*",
                received("$J{msg:\"ZoneDestination"));
    }

    @Test
    public void mapShowsTheUnitsFromTheServer() throws Exception {
        // The driver-list button opens the map only with enableDriverInfoMap on.
        BaseSettings.enableDriverInfoMap = true;
        logIn();
        activity.findViewById(R.id.action_bar_driver_list).performClick();
        waitFor(() -> screen() instanceof MapFragment);
        assertEquals("$J{msg:\"DriverMapDataRequest\",imei:\"" + DEVICE + "\"}*", received("$J{msg:\"DriverMap"));
        // Three units, the third with a non-numeric Lat; the map must end with two overlays of one
        // item each.
        dispatch.send("$J{\"msg\":\"DriverMapDataResponse\",\"units\":[{\"UnitCode\":\"101\",\"Lat\":45.81,\"Lon\":15.98,\"Status\":1},"
                + "{\"UnitCode\":\"102\",\"Lat\":45.80,\"Lon\":15.97,\"Status\":2},{\"UnitCode\":\"103\",\"Lat\":\"x\"}]}*");
        org.osmdroid.views.MapView map = screen().getView().findViewById(R.id.mapView);
        waitFor(() -> map.getOverlays().size() == 2);
        assertEquals(1, ((org.osmdroid.views.overlay.ItemizedOverlayWithFocus<?>) map.getOverlays().get(0)).size());
        assertEquals(1, ((org.osmdroid.views.overlay.ItemizedOverlayWithFocus<?>) map.getOverlays().get(1)).size());

        // Closing the map returns to the available screen.
        screen().getView().findViewById(R.id.btnCloseFragment).performClick();
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @Test
    public void callHistoryRowsAreColouredByTypeAndOpenThePhonedInJobForm() throws Exception {
        // The permission is granted so the app can read the call log through the provider
        // registered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALL_LOG);
        android.database.MatrixCursor calls = new android.database.MatrixCursor(new String[]{"date", "number", "type", "name"});
        // Columns date, number, type and name; the second row has type "3" and no name.
        calls.addRow(new Object[]{1797500000000L, "0911234567", "1", "Ana"});
        calls.addRow(new Object[]{1797400000000L, "0987654321", "3", null});
        // Registered under the call-log authority, so the app's query returns these two rows.
        ShadowContentResolver.registerProviderInternal(android.provider.CallLog.AUTHORITY, new PhoneProvider(calls));
        logIn();
        activity.findViewById(R.id.action_botom_call_history).performClick();
        idle();
        ListView rows = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(rows);
        assertEquals("Ana", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCallHistoryContactInfo)).getText().toString());
        android.util.TypedValue warning = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(R.attr.color_schedule_job_warning, warning, true);
        // The second row's background must equal the colour the theme resolves for
        // color_schedule_job_warning.
        assertEquals(warning.data, ((android.graphics.drawable.ColorDrawable) rows.getChildAt(1).findViewById(R.id.rlCallHistoryMain).getBackground()).getColor());

        // Clicking a call opens the phoned-in job form with that call's number.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        waitFor(() -> screen() instanceof HandlePhonecall);
        assertEquals("0911234567", ((TextView) screen().getView().findViewById(R.id.tvPhoneNumber)).getText().toString());
    }

    @Test
    public void phoneBookListsTheContacts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        android.database.MatrixCursor contacts = new android.database.MatrixCursor(new String[]{"number", "name"});
        contacts.addRow(new Object[]{"0911234567", "Ana"});
        // Same approach for the contacts authority, with columns number and name.
        ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new PhoneProvider(contacts));
        logIn();
        activity.findViewById(R.id.action_botom_phonebook).performClick();
        idle();
        ListView rows = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        layout(rows);
        assertEquals("Ana", ((TextView) rows.getChildAt(0).findViewById(R.id.tvContactListContactInfo)).getText().toString());
        assertEquals("0911234567", ((TextView) rows.getChildAt(0).findViewById(R.id.tvContactListContactNumber)).getText().toString());
    }

    @Test
    public void lastOrdersWithTabsAndSums() throws Exception {
        BaseSettings.enableMultipleCustomerPerVehicle = true;
        logIn();
        activity.findViewById(R.id.action_botom_last_orders_list).performClick();
        idle();
        // Opening the list asks for the driver's own orders with ONLY_MINE.
        assertEquals("$BO" + DEVICE + "||ONLY_MINE*", received("$BO"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Orders are separated by "||" and fields by "&&"; the third entry, "bad", does not parse
        // and is left out, so two rows remain.
        dispatch.send("$BO2026-12-17 08:10:00&&501&&Ilica 1&&3&&4&&-&&-&&-&&-&&-&&-&&Airport&&12,50&&-&&-&&-&&10,00"
                + "||2026-12-17 08:40:00&&502&&Vlaska 5&&3&&4&&-&&-&&-&&-&&-&&-&&-&&7.50&&-&&-&&-&&0.00||bad*");
        RecyclerView orders = dialog.findViewById(R.id.rvLastOrders);
        waitFor(() -> orders.getAdapter().getItemCount() == 2);
        // The amounts 12,50 and 7.50 add to 20.00, so both comma and dot decimals are read; the
        // discounts 10,00 and 0.00 give 10.00.
        assertEquals("20.00", ((android.widget.TextView) dialog.findViewById(R.id.tvSumTotal)).getText().toString());
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.tvDiscountSum)).getText().toString().endsWith("10.00"));

        com.google.android.material.tabs.TabLayout tabs = dialog.findViewById(R.id.tabLayout);
        // The second tab asks for all orders with ALL.
        tabs.getTabAt(1).select();
        assertEquals("$BO" + DEVICE + "||ALL*", received("$BO"));
    }

    @Test
    public void callCentreTabShowsTheLastOrders() throws Exception {
        BaseSettings.enableMobileDispatch = true;
        logIn();
        activity.findViewById(R.id.action_botom_last_orders_list).performClick();
        assertEquals("$BO" + DEVICE + "||ONLY_MINE*", received("$BO"));
        dispatch.send("$BO2026-12-17 08:10:00&&501&&Ilica 1&&3&&4&&-&&-&&-&&-&&-&&-&&Airport&&-&&-&&-&&-&&-*");
        // The reply is stored in Model.lastOrdersArray, which the call-centre tab lists after the
        // dialog is dismissed.
        waitFor(() -> Model.lastOrdersArray != null && Model.lastOrdersArray.getCount() == 1);
        ShadowDialog.getLatestDialog().dismiss();

        androidx.viewpager2.widget.ViewPager2 pager = null;
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(R.id.flFragmentContainer).getParent();
        // Here the pager is found by type among the container's siblings rather than by position.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof androidx.viewpager2.widget.ViewPager2) {
                pager = (androidx.viewpager2.widget.ViewPager2) root.getChildAt(i);
            }
        }
        pager.setCurrentItem(1, false);
        layout(pager);
        // "f1" is the FragmentStateAdapter tag of the second tab, which exists once the pager has
        // shown it and been laid out.
        ListView orders = activity.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.lvCCLastOrders);
        assertEquals(1, orders.getAdapter().getCount());
    }

    @Test
    public void auctionFrameNeedsNineFieldsAndReadsTheOptionalOnes() {
        // Eight fields are too few and no auction is added; with "x" as the ninth field none is
        // added either.
        Model.messageReceived("$LIIlica 1||Taxi||-||45815000||15981000||Airport||-||5*");
        assertTrue(Model.auctions.isEmpty());
        Model.messageReceived("$LIIlica 1||Taxi||-||45815000||15981000||Airport||-||5||x*");
        assertTrue(Model.auctions.isEmpty());
        // "#NL" in the address becomes a line break; the optional fields give maximum pickup time
        // 12, the stand and the five selectable times.
        Model.messageReceived("$LIIlica 1#NL2||Taxi||-||45815000||15981000||Airport||-||5||90||B||12||2||3,5,10,15,20||Kolodvor||Centar*");
        assertEquals(1, Model.auctions.size());
        android.taxi.model.Auction auction = Model.auctions.get(0);
        assertEquals("Ilica 1\n2", auction.getAddress());
        assertEquals(12, auction.getLicMaxPickupTime());
        assertEquals("Kolodvor", auction.getStand());
        assertEquals(java.util.Arrays.asList(3, 5, 10, 15, 20), auction.getAuctionTimes());
        // Another frame with the same id 90 does not add a second auction.
        Model.messageReceived("$LIother||Taxi||-||1||2||-||-||5||90*");
        assertEquals(1, Model.auctions.size());
    }

    @Test
    public void scheduledJobsFrameReplacesTheListOnlyWhenEveryEntryParses() {
        // Two entries separated by "||" both parse, so the list holds two jobs.
        Model.messageReceived("$BS17&&091&&Ilica 1&&-&&2026-12-17 09:30:00&&3&&-&&0||18&&092&&Vlaska 5&&101&&2026-12-17 10:00:00&&3&&-&&1*");
        assertEquals(2, Model.getScheduledJobsCount());
        // The last field "x" fails to parse, and the list keeps its two jobs instead of being
        // replaced.
        Model.messageReceived("$BS19&&093&&Ilica 9&&-&&2026-12-17 11:00:00&&3&&-&&x*");
        assertEquals(2, Model.getScheduledJobsCount());
        // An empty frame replaces the list with nothing.
        Model.messageReceived("$BS*");
        assertEquals(0, Model.getScheduledJobsCount());
    }

    @Test
    public void alarmFrameMarksListedUnitsAndAnEmptyOneClearsThem() throws Exception {
        logIn();
        dispatch.send("$BL101&&Ana&&Horvat&&0&&0&&-||102&&Ivo&&Kovac&&0&&0&&-*");
        waitFor(() -> Model.drivers.size() == 2);
        // "$BP" lists the units whose alarm is on: first 101 only, then both.
        Model.messageReceived("$BP101*");
        assertTrue(Model.drivers.get(0).getAlarm());
        assertTrue(!Model.drivers.get(1).getAlarm());
        Model.messageReceived("$BP101||102*");
        assertTrue(Model.drivers.get(0).getAlarm() && Model.drivers.get(1).getAlarm());
        // An unparsable unit leaves 101's alarm on; only the empty frame clears it.
        Model.messageReceived("$BPx*");
        assertTrue(Model.drivers.get(0).getAlarm());
        Model.messageReceived("$BP*");
        assertTrue(!Model.drivers.get(0).getAlarm());
    }

    @Test
    public void zoneInfoKeepsTheFirstZoneOfEachName() {
        // Zone A appears three times with ids 1, 3 and 4; only the first is kept, so two zones
        // remain.
        Model.messageReceived("$J{\"msg\":\"ZoneInfoResponse\",\"ZoneList\":[{\"Title\":\"A\",\"InQueue\":2,\"IdZone\":1},"
                + "{\"Title\":\"B\",\"InQueue\":0,\"IdZone\":2},{\"Title\":\"A\",\"InQueue\":5,\"IdZone\":3},{\"Title\":\"A\",\"IdZone\":4}]}*");
        assertEquals(2, Model.ZoneInfoList.size());
        assertEquals(1, Model.ZoneInfoList.get(0).getId());
        // The kept A has InQueue 2, which getFreeNo returns.
        assertEquals(2, Model.ZoneInfoList.get(0).getFreeNo());
        assertEquals("B", Model.ZoneInfoList.get(1).getName());
    }

    /** The phone's call log or contacts as the test gives them. */
    private static final class PhoneProvider extends android.content.ContentProvider {
        /**
         * The same cursor answers every query, whatever the uri, projection, selection or order.
         */
        private final android.database.Cursor rows;

        PhoneProvider(android.database.Cursor rows) {
            this.rows = rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is returned as is; it holds only the rows the test added.
            return rows;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The next frame the app sent that starts with prefix; the main looper runs meanwhile.
     */
    private String received(String prefix) throws InterruptedException {
        // Each round runs the main looper first, so the app's queued work can send frames, and
        // then waits up to 20 ms for a matching one.
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            idle();
            String frame = dispatch.awaitReceived(prefix, 20);
            if (frame != null) {
                return frame;
            }
        }
        // Returning null after WAIT makes the caller's assertEquals or assertNotNull fail rather
        // than hang.
        return null;
    }

    private Fragment screen() {
        // The fragment now in the main container, which is the screen the driver sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    /** Logs in with the new auction display, which lists the stand's auctions of these ids. */
    private RecyclerView auctionListScreen(String... ids) throws InterruptedException {
        // The flag is set before login so the available screen becomes AuctionListFragment; the
        // stands come first because the auctions name a stand.
        BaseSettings.enableNewAuctionDisplay = true;
        dispatch.send(STANDS);
        waitFor(() -> Model.getStands().size() == 1);
        logIn();
        waitFor(() -> screen() instanceof AuctionListFragment);
        for (String id : ids) {
            // Only the "||77||" id field is replaced, so every auction keeps the same times and
            // stand.
            dispatch.send(STAND_AUCTION.replace("||77||", "||" + id + "||"));
        }
        // Waits until every id has reached the model before laying out the list.
        waitFor(() -> Model.auctions.size() == ids.length);
        RecyclerView auctions = screen().getView().findViewById(R.id.rvAuctions);
        layout(auctions);
        return auctions;
    }

    private void logIn() throws InterruptedException {
        // Tapping the login area opens LoginDialog; the test waits until it is actually showing
        // before typing the password.
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("1234");
        dialog.findViewById(R.id.btnLogin).performClick();
        // Any frame starting with "$Z" after the button shows the login reached the server; the
        // Available state then confirms the reply.
        assertNotNull(received("$Z"));
        waitFor(() -> Model.getDriverState() == Model.DriverState.Available);
    }

    /** A tap as the driver makes it: the view is pressed while it is clicked. */
    private static void press(View view) {
        // The pressed flag is set for the click only and cleared again, so the next tap starts
        // from an unpressed view.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Idling lets work the click posted, such as a bid frame or a dialog, run before the
        // caller checks.
        idle();
    }

    private static void layout(View view) {
        // An exact 480 by 800 measure and layout makes list views create and bind their rows,
        // which getChildAt and findViewHolderForAdapterPosition need.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        idle();
    }
}
