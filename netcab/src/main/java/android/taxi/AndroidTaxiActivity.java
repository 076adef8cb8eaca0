/*
 * Hosts the driver's screens and passes the driver's actions on to NetCabService. onCreate sets
 * the theme from preferences, adds the top and bottom bars, starts and binds the service, and
 * registers a Messenger so the service's replies reach ServiceResponseHandler on the main thread.
 * showScreen picks the fragment for Model's driver state (login, pause, ride, GPS or meter off,
 * available, call-centre pages, auction list); it runs again when the service reports a state or
 * meter change and when location providers change. Dialog callbacks either send a Message to the
 * service through send or a text frame to the dispatch server through sendMessageToServer, and
 * web-service requests run on SendMessageTask. Much of the state lives in static fields of Model
 * and NetCabService, shared with them.
 */
package android.taxi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.taxi.db.AndroidTaxiDatabase;
import android.location.LocationManager;
import android.taxi.dialog.AddressSignupDialog;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CallHistoryArrayAdapter;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.CancelCustomerReasonDialog;
import android.taxi.dialog.ChangeTariffDialog;
import android.taxi.dialog.ChooseLogoutEndShiftDialog;
import android.taxi.dialog.ContactListArrayAdapter;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverAtLocationPopupWindow;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.InterventionDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.StreetPickupMultipleCustomersDialog;
import android.taxi.dialog.TargetCanceledDialog;
import android.taxi.dialog.TargetDetailDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.DriverAtLocationData;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.DrivingFragment;
import android.taxi.uifragments.DrivingFragmentInterface;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.MeterOffFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.util.CrashReporting;
import android.taxi.util.GoogleMapHandler;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.maps.model.LatLng;
import android.taxi.dialog.DriverVehicleLoginAdapter;
import android.taxi.dialog.DriverVehicleLoginDialog;
import android.taxi.dialog.EndShiftDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.fiscal.Invoice;
import android.taxi.dialog.AuctionDialog;
import android.taxi.dialog.AuctionListDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.IAuctionDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.LastOrdersDialog;
import android.taxi.dialog.LastOrdersInterface;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.MonriPaymentDialog;
import android.taxi.payment.PaymentType;
import android.taxi.meterinterface.TripRecord;
import android.taxi.dialog.LogoutDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.dialog.MasterDialog;
import android.taxi.adapter.ZoneSignupAdapter;
import android.taxi.dialog.ZoneArrayAdapter;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AvailableVehiclesResponse;
import android.taxi.model.ContactInfo;
import android.taxi.model.LastOrder;
import android.taxi.model.Model;
import android.taxi.model.ZoneStatus;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.taxilibrary.Stand;
import android.taxi.taxilibrary.StandUnitOrder;
import android.taxi.taxilibrary.ZoneUnitOrder;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.service.webservice.request.ShiftReportDriverFinish;
import android.taxi.service.webservice.request.ShiftReportDriverStart;
import android.taxi.uifragments.AuctionListFragment;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.FragmentActionBarBottom;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MeterOffFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.PredifinedTargetsFragment;
import android.taxi.util.LogbackConfigurator;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The driver's main screen: the top and bottom action bars around the screen that fits the
 * driver state (login, available ...). It binds NetCabService and talks to it through a Messenger;
 * the service sends the frames to the dispatch server and reports the driver state back.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class AndroidTaxiActivity extends Hilt_AndroidTaxiActivity implements Model.ModelInterface,
        FragmentActionBarTop.ActionBarFragmentInterface, LoginFragment.LoginFragmentInterface, AvailableFragmentInterface,
        LoginDialog.LoginDialogListener, LogoutDialog.LogoutDialogListener, EndShiftDialog.EndShiftDialogListener,
        ChooseLogoutEndShiftDialog.ChooseLogoutEndShiftDialogListener, DriverVehicleLoginAdapter.DriverVehicleLoginAdapterListener,
        ActivityInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener, DrivingToTargetFragment.DrivingToTargetInterface,
        DrivingFragmentInterface, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
        OnPauseFragment.OnPauseFragmentInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface,
        DriverAtLocationPopupWindow.DriverAtLocationPopupWindowInterface, NoCustomerDialog.NoCustomerDialogListener,
        CancelCustomerDialog.CancelCustomerDialogListener, CancelCustomerReasonDialog.ICancelCustomerReason,
        CustomerHandledDialog.CustomerHandledDialogListener, InterventionDialog.IInterventionDialog,
        BreakdownDialog.BreakdownDialogListener, CabOrderDialog.CabOrderDialogListener, EndRideDialog.EndRideDialogListener,
        StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener,
        StreetPickupMultipleCustomersDialog.StreetPickupMultipleCustomersInterface, AddressSignupDialog.AddressSignUpInterface,
        android.taxi.dialog.SOSClearDialog.SOSClearDialogListener, android.taxi.uifragments.AdvertisementFragmentInterface,
        FiscalUnlockDialog.FiscalUnlockDialogListener, MonriPaymentDialog.MonriPaymentDialogInterface,
        AuctionArrayInterface, AuctionAcceptanceInterface, CallCenterTabFragment.HandleCallCenterTabFragment,
        JobAcceptDialog.JobAcceptDialogListener, JobDeleteDialog.JobDeleteDialogListener, HandlePhonecall.HandlePhonecallInterface,
        MasterDialog.MasterDialogListener, MapFragment.MapFragmentInterface, LastOrdersInterface,
        android.taxi.dialog.FixedRouteDialog.FixedRouteDialogListener, android.taxi.dialog.FixedPricePaymentDialog.FixedRoutePaymentDialogListener,
        android.taxi.dialog.ConfirmPaymentDialog.ConfirmPaymentDialogListener {

    // Name of the private preferences file (mode 0) that holds the theme choice and the job
    // acceptance times.
    public static final String PREFS_NAME = "AndroidTaxiPrefs";
    /**
     * 0 is the day theme, 1 the night theme.
     */
    public static int selectedTheme = 0;
    /**
     * Set while the current ride was picked up in the street.
     */
    public static boolean streetPickup = false;
    /**
     * Index of the zone row picked in the zone sign-up list.
     */
    public static int counter = 0;
    /**
     * Auction bid: "$LB<auction id>||<minutes>*"; declined auction: "$LD<auction id>||<time>*".
     * Scheduled job taken: the "$BD" frame of the call-centre pages; deleted: "$BC<device id>||<job id>*".
     * Phoned-in job: "$BN<fields of HandlePhonecall>", edited one: "$BE<fields>".
     */
    private static final String FRAME_AUCTION_BID = "$LB%d||%d*";
    private static final String FRAME_AUCTION_DECLINE = "$LD%d||%d*";
    // The three fields are the Android ID, the job id and its dispatcher id, taken from
    // JobAcceptDialog.
    private static final String FRAME_JOB_DISPATCH = "$BD%s||%s||%s*";
    private static final String FRAME_JOB_DELETE = "$BC%s||%s*";
    /**
     * Master role asked for: "$BM<device id>*"; the server answers "$BM1*" or "$BM0*" and "$BF<master>*".
     */
    private static final String FRAME_MASTER_REQUEST = "$BM%s*";
    /**
     * Last orders asked for: "$BO<device id>||<tab: ONLY_MINE, ALL, TAXI_BLOK or E-PAY>*"; the
     * server answers with "$BO<orders>*" (NetCabService).
     */
    private static final String FRAME_LAST_ORDERS = "$BO%s||%s*";

    private final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    @Inject
    AndroidTaxiDatabase database;

    // Messenger to the bound service, null until onServiceConnected and again after a disconnect;
    // send checks it, so messages sent meanwhile are logged and dropped.
    private Messenger mService;
    // Given to the service as replyTo at registration, and to the dialogs that talk to the
    // service, so their replies come back through ServiceResponseHandler on the main looper.
    private final Messenger mServiceResponse = new Messenger(new ServiceResponseHandler());
    private FragmentActionBarTop actionBarTop;
    private FragmentActionBarBottom actionBarBottom;
    // The open-shift check's answer from onLoginSelected; under the mileage setting the login
    // dialog is created only after it has arrived, so the mileage callback can read it.
    private ShiftReportDriverExistsOnVehicle shiftData;
    // Password and mileage held from login until initiateDriverLogin, while the vehicle list is
    // fetched and a vehicle picked; cleared when the login dialog is cancelled.
    private String pendingPassword;
    private String pendingDistance;
    // The offer's choice dialog; non-null means an offer is open, which disableTargetAcceptance
    // checks before refusing it.
    private androidx.appcompat.app.AlertDialog targetOfferDialog;
    private TargetDetailDialog targetDetailDialog;
    private DriverAtLocationPopupWindow driverAtLocationPopupWindow;
    // A breakdown intervention held while BreakdownDialog asks for confirmation; it is sent on yes
    // and dropped on no.
    private DriverCommunicationProtocolMessage.DCPMInterventionRequest pendingBreakdown;
    // Re-picks the screen when a location provider is switched, so with no ride on the GPS-off
    // screen comes and goes with the GPS.
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showScreen();
        }
    };
    /**
     * The voice server's last state and SOS level, for the push-to-talk and SOS buttons.
     */
    private int imrStatus = -1;
    private int sosStatus = 0;
    // Whichever auction display is open: the old dialog, the list dialog or the list fragment on
    // the available screen; newAuctionPending forgets it once it is closed or detached.
    private IAuctionDialog auctionDialog;
    // Non-null exactly while the call-centre pages are shown; showCallCenter creates and removes
    // it, and showAdvert stays away while it exists.
    private ViewPager2 callCenterPager;
    // Adapter of the open driver list dialog, reset to null when that dialog is dismissed; alarms
    // redraw it, or open the list when it is null.
    private DriverArrayAdapter driverList;
    // Kept so the service's last-order replies update the open dialog as well as Model's adapter.
    private LastOrdersDialog lastOrdersDialog;
    private final Handler advertHandler = new Handler(Looper.getMainLooper());
    // A single Runnable instance, so removeCallbacks in scheduleAdvert and onDestroy finds the one
    // that was posted.
    private final Runnable showAdvert = this::showAdvert;
    // The logged-in state as showScreen last saw it; the change from logged out to logged in runs
    // checkAfterLogin once, and onResume repeats that check while it holds.
    private boolean loggedIn;
    // Background loop that calls checkForUpdate; onDestroy stops it through its shouldRun flag.
    private UpdateMonitoring updateMonitoring;
    // Kept so checkIncompatibleApps doesn't open a second dialog over one still showing.
    private androidx.appcompat.app.AlertDialog incompatibleAppsDialog;
    /**
     * The zone sign-up that awaits the zones it asked for.
     */
    private Runnable zoneSignupPending;
    // The open messages dialog; new messages from the server are fed into it instead of opening
    // another.
    private android.taxi.dialog.SMSToCallCenterDialog messagesDialog;
    private final android.taxi.util.AudioPlayer sosAlert = new android.taxi.util.AudioPlayer();
    // Created in onMapReady; null until a map has loaded, so location and route updates before
    // that are only stored.
    private GoogleMapHandler googleMapHandler;
    // Last route target, kept with its type so a map that becomes ready later still draws it;
    // clearGoogleMap clears it.
    private LatLng googleMapDestination;
    private GoogleMapHandler.GoogleMapType googleMapType;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Without a binder there is no Messenger, so mService stays null and send keeps
            // dropping messages.
            if (service == null) {
                return;
            }
            mService = new Messenger(service);
            // Registration hands the service mServiceResponse as the channel for all its reports
            // to this activity.
            Message msg = Message.obtain(null, NetCabService.MSG_REGISTER_CLIENT);
            msg.replyTo = mServiceResponse;
            send(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service's process is gone, sends are dropped until it connects again.
            mService = null;
        }
    };

    public static int getAppTheme() {
        return selectedTheme;
    }

    public static void setStreetPickup(boolean isStreetPickup) {
        streetPickup = isStreetPickup;
    }

    /**
     * May be called from any thread.
     */
    public static void toast(String text, Context ctx) {
        // Posting to the main looper lets web-service callbacks and other threads show a toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before the NetCabSettings reads below, starting with the button-size default.
        SettingsFactory.getInstance(this);
        selectedTheme = getSharedPreferences(PREFS_NAME, 0).getInt("selectedTheme", 0);
        boolean largeButtons = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", NetCabSettings.largeButtonsAreEnabledByDefault());
        // The theme is set before super.onCreate and setContentView so the views are inflated with
        // it; for example theme 1 with large buttons off gives Theme_Night_SmallButtons.
        setTheme(selectedTheme == 0 ? (largeButtons ? R.style.Theme_Light : R.style.Theme_Light_SmallButtons)
                : (largeButtons ? R.style.Theme_Night : R.style.Theme_Night_SmallButtons));
        super.onCreate(savedInstanceState);

        PermissionManager.setContext(this);
        android.taxi.model.SmsMessage.initialize(this);
        LogbackConfigurator.setup(NetCabSettings.getLoggingfolder(), getFilesDir());
        // Storage permission is asked for with request code 1, after the log folder has already
        // been set up.
        if (!PermissionManager.checkStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        log.info("AndroidTaxiActivity created");
        new CrashReporting(getApplicationContext()).initCrashReporting(getApplication(), getAndroidId());

        // Model is initialized with this activity before the layout and the first screen are
        // built, since showScreen reads its driver state.
        Model.initialize(this);
        setContentView(R.layout.activity_main);
        // After a recreate, such as a theme switch, the fragment manager restores the bars itself,
        // and adding them again would stack a second pair.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flActionBarTop, new FragmentActionBarTop())
                    .add(R.id.flActionBarBottom, new FragmentActionBarBottom())
                    .commitNow();
        }
        // commitNow above makes the new bars findable at once; after a recreate these lookups find
        // the restored ones.
        actionBarTop = (FragmentActionBarTop) getSupportFragmentManager().findFragmentById(R.id.flActionBarTop);
        actionBarBottom = (FragmentActionBarBottom) getSupportFragmentManager().findFragmentById(R.id.flActionBarBottom);
        // The first screen is picked from Model's state alone, before the service is bound and
        // reports anything.
        showScreen();

        // Unregistered in onDestroy.
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        Intent intent = new Intent(this, NetCabService.class);
        // Starting the service as well as binding it keeps it running after onDestroy unbinds.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // on the clock UpdateMonitoring reads
        UpdateMonitoring.lastUpdateCheck = new Date(System.currentTimeMillis());
        // The loop runs on its own thread and calls checkForUpdate, whose reply comes back through
        // a main-looper handler before any dialog is shown.
        updateMonitoring = new UpdateMonitoring(this::checkForUpdate, this);
        new Thread(updateMonitoring, "UpdateMonitoring").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the app checks for incompatible apps again; the hotspot check needs a
        // logged-in driver.
        checkIncompatibleApps();
        if (loggedIn) {
            checkAfterLogin();
        }
    }

    /**
     * Once logged in, and on each return to the app: the Wi-Fi hotspot, turned on or asked for where
     * the settings say, and the Ready2Wash prompt where the setting asks.
     */
    private void checkAfterLogin() {
        // Either setting makes the hotspot matter; with the hotspot already on, nothing is done.
        boolean hotspotAsked = NetCabSettings.getEnableAutomaticAccessPoint() || NetCabSettings.getEnableAccessPointDisabledNotification();
        if (hotspotAsked && !android.taxi.util.WifiAccessPointmanager.isWifiAPEnabled(this)) {
            // The automatic switch wins when both settings are on; the prompt is added only if no
            // SettingsDialog is already there, and commitAllowingStateLoss lets it be added after
            // the state is saved.
            if (NetCabSettings.getEnableAutomaticAccessPoint()) {
                android.taxi.util.WifiAccessPointmanager.setWifiApState(this, true, Model.getUnitId());
            } else if (NetCabSettings.getEnableAccessPointDisabledNotification() && getSupportFragmentManager().findFragmentByTag("SettingsDialog") == null) {
                android.taxi.dialog.SettingsDialog prompt = new android.taxi.dialog.SettingsDialog();
                prompt.wSetting = android.taxi.dialog.SettingsDialog.SET_ACCESS_POINT;
                getSupportFragmentManager().beginTransaction().add(prompt, "SettingsDialog").commitAllowingStateLoss();
            }
        }
        android.taxi.readytowash.Ready2Wash.displayReady2WashInstallationDialog(this,
                () -> startActivity(android.taxi.readytowash.Ready2Wash.callAppBindIntent()));
    }

    /**
     * Where the setting asks, the apps the web service names that are installed here are offered
     * for uninstalling.
     */
    private void checkIncompatibleApps() {
        // With the setting off, or while the dialog of an earlier check is still up, no request is
        // sent.
        if (!NetCabSettings.getCheckForIncompatibleApps() || (incompatibleAppsDialog != null && incompatibleAppsDialog.isShowing())) {
            return;
        }
        // The blacklist is fetched on the thread pool; the callback returns without a reply or
        // once the activity is finishing, so no dialog opens on a closing screen.
        new SendMessageTask((request, response) -> {
            if (response == null || isFinishing()) {
                return;
            }
            List<String> installed = new ArrayList<>();
            // Only the listed packages installed on this phone are kept, by package identifier.
            for (android.taxi.model.BlacklistedApp app : ((android.taxi.service.webservice.request.GetBlacklistedApps) response).BlacklistedApps) {
                if (android.taxi.util.HelperMethods.isPackageInstalled(app.blacklistedAppIdentifier, getPackageManager())) {
                    installed.add(app.blacklistedAppIdentifier);
                }
            }
            // Checked again because another check may have opened the dialog while this request
            // was running.
            if (!installed.isEmpty() && (incompatibleAppsDialog == null || !incompatibleAppsDialog.isShowing())) {
                incompatibleAppsDialog = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.incompatible_apps_title)
                        .setMessage(getString(R.string.incompatible_apps_message, android.text.TextUtils.join("\n", installed)))
                        .setPositiveButton(R.string.incompatible_apps_uninstall, (d, w) -> {
                            // One uninstall screen starts per package, and each asks the user to
                            // confirm.
                            for (String app : installed) {
                                startActivity(new Intent(Intent.ACTION_DELETE, android.net.Uri.parse("package:" + app)));
                            }
                        }).show();
            }
        }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new android.taxi.service.webservice.request.GetBlacklistedApps());
    }

    /**
     * Called by UpdateMonitoring every update_cycle_time ms: the update host keeps the app's latest
     * version code in "<application id>.txt" and the app in "<application id>.apk"; a newer one is
     * offered for download.
     */
    private void checkForUpdate() {
        String app = "http://" + NetCabSettings.getUpdateHost() + "/" + BuildConfig.APPLICATION_ID;
        new android.taxi.net.DownloadString(new Handler(Looper.getMainLooper(), msg -> {
            // The reply is trimmed and must be all digits: "412\n" becomes 412 and is offered if
            // above BuildConfig.VERSION_CODE, while an error page or empty text matches nothing.
            String latest = ((String) msg.obj).trim();
            if (latest.matches("\\d+") && Integer.parseInt(latest) > BuildConfig.VERSION_CODE && !isFinishing()) {
                new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.update_available_title)
                        .setMessage(R.string.update_available_message)
                        .setPositiveButton(R.string.update_available_install,
                                (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app + ".apk"))))
                        .show();
            }
            // Returning true marks the message handled.
            return true;
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app + ".txt");
    }

    @Override
    protected void onDestroy() {
        // The service is told first to stop replying to this Messenger, then the binding and the
        // receiver are released.
        if (mService != null) {
            Message msg = Message.obtain(null, NetCabService.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mServiceResponse;
            send(msg);
        }
        unbindService(serviceConnection);
        unregisterReceiver(gpsReceiver);
        // A pending advert is dropped so it can't replace fragments of a destroyed activity.
        advertHandler.removeCallbacks(showAdvert);
        // Asks the update thread to stop through its flag.
        updateMonitoring.shouldRun = false;
        // a lapsing offer timer finds no offer left to refuse
        closeTargetOffer();
        super.onDestroy();
    }

    // Single path to the service: when it is unbound or gone the message is logged and dropped,
    // not queued, so callers can't count on delivery.
    private void send(Message msg) {
        if (mService == null) {
            log.warn("Service not bound, message " + msg.what + " not sent");
            return;
        }
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            log.warn("Service gone", e);
        }
    }

    // The service forwards the frame; while unbound it is dropped like any other send.
    public void sendMessageToServer(String msg) {
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER, msg));
    }

    // Used as the device id in the frames and shift requests built here.
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows the screen of the driver state: the login screen while logged out, else the
     * available screen.
     */
    private void showScreen() {
        Model.DriverState state = Model.getDriverState();
        // Unavailable counts as logged out, so it also shows the login screen.
        boolean loggedOut = state == Model.DriverState.LoggedOut || state == Model.DriverState.Unavailable;
        Fragment screen = screenFor(state, loggedOut);
        // With the mobile call centre the call-centre pages stand in for the available screen.
        boolean callCenter = screen instanceof AvailableFragment && NetCabSettings.getMobileDispatch();
        // Runs on every call so the pager is taken down as soon as another screen is due.
        showCallCenter(callCenter);
        // With the new auction display the auction list takes the available screen's place; it is
        // built on each call but installed only when the shown class differs.
        if (screen instanceof AvailableFragment && NetCabSettings.getEnableNewAuctionDisplay()) {
            AuctionListFragment auctionList = new AuctionListFragment();
            auctionList.setContext(this);
            auctionList.bindListeners(this, this, this);
            screen = auctionList;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        // Comparing classes keeps a screen of the same kind already shown, so repeated calls in
        // one state don't reset it, and the newly built one is dropped.
        if (!callCenter && (current == null || current.getClass() != screen.getClass())) {
            // Remembered as the auction display, so newAuctionPending feeds new auctions into the
            // list on screen.
            if (screen instanceof AuctionListFragment) {
                auctionDialog = (AuctionListFragment) screen;
            }
            // commitAllowingStateLoss because service replies can arrive after the state has been
            // saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flFragmentContainer, screen)
                    .commitAllowingStateLoss();
        }
        // the pause screen, new or shown, counts down from the pause's start
        if (screen instanceof OnPauseFragment) {
            ((OnPauseFragment) (current instanceof OnPauseFragment ? current : screen)).setTimerTime(
                    ((OnPauseFragment) screen).timer - (int) (SystemClock.elapsedRealtime() - NetCabService.pauseStarted));
        }
        // the warning of a driver near the customer, where the service told him so
        if (current instanceof DrivingToTargetFragment && current.getView() != null) {
            ((DrivingToTargetFragment) current).checkAtLocationState();
        }
        // the codes of the unit's vehicle, once the server sent them
        if (current instanceof AvailableFragment && current.getView() != null) {
            ((AvailableFragment) current).setDriverAndVehicleCodes(Model.getUnitId(), Model.getVehicleData());
        }
        // Until their views exist the bars take the state from Model themselves.
        if (actionBarBottom != null && actionBarBottom.getView() != null) {
            // Redraws the login button for the current orientation.
            actionBarBottom.updateLoginButton(getResources().getConfiguration().orientation);
        }
        if (actionBarTop != null && actionBarTop.getView() != null) {
            if (loggedOut) {
                actionBarTop.setLoggedOut();
            } else {
                actionBarTop.setMasterButtonColor();
            }
        }
        // Every screen change restarts the advert countdown; showAdvert itself only acts over the
        // available screen.
        scheduleAdvert();
        // Runs checkAfterLogin only on the change from logged out to logged in; returns to the app
        // are covered by onResume.
        if (!loggedOut && !loggedIn) {
            checkAfterLogin();
        }
        loggedIn = !loggedOut;
    }

    /**
     * The screen of a driver state: a pause has its own screen; shared rides (where the setting
     * asks) one screen for all; else while driving to a customer or with one the ride screens, a
     * switched-off GPS or taximeter and a connecting taximeter their own screens, else the
     * available screen.
     */
    private Fragment screenFor(Model.DriverState state, boolean loggedOut) {
        // While logged out no other state matters.
        if (loggedOut) {
            return new LoginFragment();
        }
        // The pause flag on NetCabService wins over the driver state, so a logged-in driver on
        // pause sees the pause screen whatever the state.
        if (NetCabService.onPause) {
            return new OnPauseFragment();
        }
        // Shared rides keep one screen: the list of the jobs, or the free driver's buttons.
        if (NetCabSettings.getEnableMultipleCustomerPerVehicle() && state != Model.DriverState.TargetPending) {
            DrivingMultipleCustomersFragment f = new DrivingMultipleCustomersFragment();
            f.setCallBack(this);
            return f;
        }
        // The first job is the current one; when it is null the ride screens show without its
        // details.
        Target t = Model.getMyJobsAtPosition(0);
        if (state == Model.DriverState.DrivingToTarget || state == Model.DriverState.Waiting) {
            DrivingToTargetFragment f = new DrivingToTargetFragment();
            f.bindInterfaces(this, this);
            if (t != null) {
                f.setAddress(t.getAddress());
                f.setCompany(t.getOrderCompany());
                f.setPreorder(t.getPreorder());
                f.setDestination(t.getDestination());
                f.setRemark(t.getRemark());
                f.setTripRemark(t.getTripRemark());
                f.setTimeReceived(t.getReceived());
                f.setTypeOfPayment(t.getTypeOfPayment());
                f.setPreferedTariff(t.getPreferedTariff());
                f.setCategory(t.getCategory());
                f.setComment(t.getComment());
                f.setTimeToTarget(t.getTimeToTarget());
                f.setMaximumTargetPickupMinutes(t.getMaximumDriverPickupMinutes());
                f.setCustomer(t.getClient());
                f.setPassenger(t.getPassenger());
                f.setComapnyOrderNote(t.getComapnyOrderNote());
                f.setDelayedPayment(t.getDelayedPayment());
                f.setDispatchTimes(t.getCurrentDispatchTimes());
            }
            return f;
        }
        if (state == Model.DriverState.Driving) {
            DrivingFragment f = new DrivingFragment();
            f.bindInterfaces(this, this);
            // the ride starts: the steps its settings ask for run once the screen shows
            f.resetExtras();
            if (t != null) {
                f.setTarget(t);
                f.setAddress(t.getAddress());
                f.setCompany(t.getOrderCompany());
                f.setDestination(t.getDestination());
                f.setRemark(t.getRemark());
                f.setTripRemark(t.getTripRemark());
                f.setTimeReceived(t.getReceived());
                f.setCustomer(t.getClient());
                f.setPassenger(t.getPassenger());
                f.setTypeOfPayment(t.getTypeOfPayment());
                f.setPreferedTariff(t.getPreferedTariff());
                f.setCategory(t.getCategory());
                f.setComment(t.getComment());
                f.setCompanyOrderNote(t.getComapnyOrderNote());
            }
            return f;
        }
        // Checked only when no ride screen applies, so a driver on a ride keeps the ride screen
        // with GPS off.
        if (!isGpsOn()) {
            return new GpsOffFragment();
        }
        // No status at all counts as disconnected.
        boolean meterOff = TaxiMeterInterface.getMeterStatus() == null || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disconnected;
        // The connecting screen takes precedence over the meter-off notice when both settings are
        // on.
        if (NetCabSettings.getForceBluetoothConnection() && meterOff) {
            return new BluetoothConnectingFragment();
        }
        if (NetCabSettings.getEnableTaxiMeterUnpluggedNotification() && meterOff) {
            return new MeterOffFragment();
        }
        return new AvailableFragment();
    }

    /**
     * The three call-centre pages in a pager in place of the screen container.
     */
    private void showCallCenter(boolean show) {
        // The pager is created once and kept until show is false; a view made in code has no id,
        // so one is generated.
        if (show && callCenterPager == null) {
            callCenterPager = new ViewPager2(this);
            callCenterPager.setId(View.generateViewId());
            callCenterPager.setAdapter(new FragmentStateAdapter(this) {
                @Override
                public Fragment createFragment(int position) {
                    // Each of the three positions gets the same kind of page, told its position
                    // through ARG_OBJECT; the predefined-target list replaces the tabs where the
                    // setting asks.
                    Fragment page = NetCabSettings.getEnablePredifinedTargetList() ? new PredifinedTargetsFragment() : new CallCenterTabFragment();
                    Bundle args = new Bundle();
                    args.putInt(CallCenterTabFragment.ARG_OBJECT, position);
                    page.setArguments(args);
                    return page;
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            ((android.view.ViewGroup) findViewById(R.id.flFragmentContainer).getParent()).addView(callCenterPager, 2,
                    findViewById(R.id.flFragmentContainer).getLayoutParams());
        } else if (!show && callCenterPager != null) {
            ((android.view.ViewGroup) callCenterPager.getParent()).removeView(callCenterPager);
            // Dropping the reference lets the next show build a fresh pager.
            callCenterPager = null;
        }
        // The screen container is hidden, not removed, so its fragment stays attached under the
        // pager.
        findViewById(R.id.flFragmentContainer).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // Runs a shift web request on the thread pool; the callers check the answer's class, so a
    // missing or unexpected answer takes their error branch.
    private void runShiftRequest(TaxiMessage request, SendMessageTask.SendMessageTaskListener listener) {
        new SendMessageTask(listener, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private class ServiceResponseHandler extends Handler {
        /**
         * Bound to the main looper, so service replies are handled on the UI thread whatever
         * thread delivered them.
         */
        ServiceResponseHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetCabService.MSG_DRIVER_STATE_CHANGED:
                case NetCabService.MSG_METER_STATUS:
                    showScreen();
                    break;
                case NetCabService.MSG_CONNECTION_STATE:
                    // Only a lost connection (arg1 0) is drawn here.
                    if (msg.arg1 == 0 && actionBarTop != null && actionBarTop.getView() != null) {
                        actionBarTop.setDisconnected();
                    }
                    break;
                case NetCabService.MSG_IMR_STATUS:
                    // The voice and SOS states are kept together so each update redraws the
                    // push-to-talk button from both.
                    imrStatus = msg.arg1;
                    if (actionBarTop != null && actionBarTop.getView() != null) {
                        actionBarTop.setPttButtonColor(imrStatus, sosStatus);
                        actionBarTop.setImrUser((String) msg.obj);
                    }
                    break;
                case NetCabService.MSG_SOS_STATUS:
                    sosStatus = msg.arg1;
                    if (actionBarTop != null && actionBarTop.getView() != null) {
                        actionBarTop.setPttButtonColor(imrStatus, sosStatus);
                    }
                    break;
                case NetCabService.MSG_TARGET_CANCELED:
                    // A canceled job first closes an open offer so the two dialogs don't stack.
                    closeTargetOffer();
                    getSupportFragmentManager().beginTransaction().add(new TargetCanceledDialog(), "TargetCanceledDialog")
                            .commitAllowingStateLoss();
                    break;
                case NetCabService.MSG_AVAILABLE_VEHICLES_RESPONSE:
                    AvailableVehiclesResponse vehicles = (AvailableVehiclesResponse) msg.obj;
                    if (vehicles != null && vehicles.getAvailableVehicles() != null) {
                        // The vehicle dialog calls initiateDriverLogin with the vehicle picked.
                        new DriverVehicleLoginDialog(AndroidTaxiActivity.this, selectedTheme, vehicles, AndroidTaxiActivity.this);
                    } else {
                        log.warn("No vehicle list in the AvailableVehiclesResponse");
                    }
                    break;
                case NetCabService.MSG_STAND_LOGGED_UNITS:
                    // The units signed up on a stand, as plain text rows in a list dialog.
                    showList(null, new android.widget.ArrayAdapter<>(AndroidTaxiActivity.this, android.R.layout.simple_list_item_1,
                            ((DriverCommunicationProtocolMessage.DCPMStandLoggedUnitsResponse) msg.obj).units));
                    break;
                case NetCabService.MSG_MESSAGES:
                    onMessagesReceived((DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse) msg.obj);
                    break;
                case NetCabService.MSG_MAP_DATA:
                    Fragment map = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
                    if (map instanceof MapFragment && map.getView() != null) {
                        ((MapFragment) map).redrawMapData((DriverCommunicationProtocolMessage.DCPMDriverMapDataResponse) msg.obj);
                    }
                    break;
                case NetCabService.MSG_LOCATION:
                    if (googleMapHandler != null && getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer) instanceof com.google.android.gms.maps.SupportMapFragment) {
                        googleMapHandler.updateDriverLocationOnMap((android.location.Location) msg.obj);
                    }
                    break;
                case NetCabService.MSG_LAST_ORDERS:
                    @SuppressWarnings("unchecked")
                    List<LastOrder> orders = (List<LastOrder>) msg.obj;
                    // The adapter lives in Model and is created on the first reply; later replies
                    // only swap its rows.
                    if (Model.lastOrdersArray == null) {
                        Model.lastOrdersArray = new LastOrdersArrayAdapter(AndroidTaxiActivity.this, orders);
                    } else {
                        Model.lastOrdersArray.updateOrders(orders);
                        Model.lastOrdersArray.notifyDataSetChanged();
                    }
                    // The open dialog gets the same orders, so the list on screen changes too.
                    if (lastOrdersDialog != null && lastOrdersDialog.isShowing()) {
                        lastOrdersDialog.updateOrders(orders);
                    }
                    break;
                case NetCabService.MSG_QUEUE:
                    showQueue((String) msg.obj);
                    break;
                case NetCabService.MSG_MONRI_TRANSACTION:
                    onMonriTransaction((DriverCommunicationProtocolMessage.ExecuteMonriTransactionResponse) msg.obj);
                    break;
                case NetCabService.MSG_FIXED_PRICE_ROUTE:
                    onFixedPriceRouteResponse((DriverCommunicationProtocolMessage) msg.obj);
                    break;
                case NetCabService.MSG_ZONE_INFO:
                    // A waiting zone sign-up resumes once zones have arrived, and running it
                    // clears it, since zonesAskedFor sets it to null when zones are known.
                    if (zoneSignupPending != null && !Model.ZoneInfoList.isEmpty()) {
                        zoneSignupPending.run();
                        break;
                    }
                    // If the reply brought no zones, a waiting sign-up is dropped rather than left
                    // to fire on a later reply.
                    zoneSignupPending = null;
                    showList(null, new ZoneArrayAdapter(AndroidTaxiActivity.this, 0, Model.ZoneInfoList, ZoneArrayAdapter.ZONE_INFO_LIST));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The zone, the queue position and the stand with their queues on the available screen.
     */
    private void showQueue(String json) {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        // Queue updates are only drawn on an available screen with a view; otherwise the frame is
        // ignored, not kept.
        if (!(screen instanceof AvailableFragment) || screen.getView() == null) {
            return;
        }
        AvailableFragment available = (AvailableFragment) screen;
        com.google.gson.JsonObject queue;
        try {
            // A malformed frame is logged and dropped instead of escaping the handler.
            queue = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            log.warn("Bad queue frame: " + json);
            return;
        }
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Without a zone, or a stand the driver is signed up on, the setters hide the queue again.
        available.setZoneOrder(gson.fromJson(queue.get("ZoneUnits"), new com.google.gson.reflect.TypeToken<ArrayList<ZoneUnitOrder>>() { }.getType()));
        available.setZone(queue.has("Zone") ? queue.get("Zone").getAsString() : null);
        available.setPosition(queue.has("Position") ? queue.get("Position").getAsString() : null);
        available.setStandOrder(gson.fromJson(queue.get("StandUnits"), new com.google.gson.reflect.TypeToken<ArrayList<StandUnitOrder>>() { }.getType()));
        // StandRegistered counts as false when absent.
        available.setStand(queue.has("Stand") ? queue.get("Stand").getAsString() : null,
                queue.has("StandRegistered") && queue.get("StandRegistered").getAsBoolean());
    }

    // A one-off list dialog; a null title shows none.
    private void showList(String title, android.widget.ListAdapter adapter) {
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title).setView(list).show();
    }

    /**
     * Messages from the server. An open messages dialog shows them; otherwise the setting
     * "message_action_pref" says whether the app comes to the front and whether the dialog opens;
     * not set, the dialog opens while the app is in front.
     */
    private void onMessagesReceived(DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse messages) {
        // A reply without messages changes nothing.
        if (messages.messages == null) {
            return;
        }
        // With the dialog already up the preference is skipped and the messages go straight to it.
        if (messagesDialog == null || !messagesDialog.isShowing()) {
            android.taxi.preferences.MessageAction action = new android.taxi.preferences.MessageAction(this);
            boolean bringAndDisplay = action.isPreferenceSet(android.taxi.preferences.MessageActionPreference.BringToFrontAndDisplay);
            // BringToFront only reorders the activity to the front; BringToFrontAndDisplay also
            // opens the dialog whether or not the app was in front.
            if (bringAndDisplay || action.isPreferenceSet(android.taxi.preferences.MessageActionPreference.BringToFront)) {
                startActivity(new Intent(this, AndroidTaxiActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            // Otherwise the dialog opens only for DisplayIfForeground or an unset preference, and
            // only while the activity is resumed; BringToFront alone returns here, leaving the
            // messages unshown.
            if (!bringAndDisplay && !((action.isPreferenceSet(android.taxi.preferences.MessageActionPreference.DisplayIfForeground)
                    || action.isPreferenceSet(android.taxi.preferences.MessageActionPreference.NotSet))
                    && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))) {
                return;
            }
            // The dialog gets the service's Messenger and the reply channel, so it sends and
            // receives its own requests.
            messagesDialog = new android.taxi.dialog.SMSToCallCenterDialog(this, selectedTheme, true, mService, mServiceResponse, false);
            messagesDialog.show();
        }
        messagesDialog.onDriverClientMessageListResponse(messages);
    }

    // ---------------------------------------------------------------------------------------
    // Login
    // ---------------------------------------------------------------------------------------

    @Override
    public void onLoginSelected() {
        if (NetCabSettings.getEnableEndShiftDialogDistance()) {
            // The login dialog shows whether a shift is open on this vehicle.
            ShiftReportDriverExistsOnVehicle request = new ShiftReportDriverExistsOnVehicle();
            request.DeviceId = getAndroidId();
            runShiftRequest(request, (message, response) -> {
                // A failed or unexpected answer shows the web-service error, and no login dialog
                // opens.
                if (response instanceof ShiftReportDriverExistsOnVehicle) {
                    shiftData = (ShiftReportDriverExistsOnVehicle) response;
                    new LoginDialog(this, selectedTheme, R.layout.dialog_login, false, this, shiftData);
                } else {
                    toast(getString(R.string.web_service_unavailable), this);
                }
            });
        } else {
            new LoginDialog(this, selectedTheme, R.layout.dialog_login, false, this);
        }
    }

    @Override
    public void onLoginDialogPositiveClick(String password) {
        // Without mileage the login goes on with a null distance.
        login(password, null);
    }

    /**
     * A new shift is opened with the mileage before the login; a continued one logs in at once.
     */
    @Override
    public void onLoginDialogPositiveClick(String password, String distance) {
        // Under the same setting onLoginSelected stored shiftData before it opened this dialog, so
        // it is set here.
        if (NetCabSettings.getEnableEndShiftDialogDistance() && !shiftData.ShiftExists) {
            ShiftReportDriverStart request = new ShiftReportDriverStart();
            request.DeviceId = getAndroidId();
            request.Password = password;
            request.ShiftStartMileage = distance;
            runShiftRequest(request, (message, response) -> {
                // Only an audited start logs in; a refused one shows the server's error message,
                // and no answer shows the generic error.
                if (response instanceof ShiftReportDriverStart && ((ShiftReportDriverStart) response).AuditSuccess) {
                    login(password, distance);
                } else {
                    toast(response instanceof ShiftReportDriverStart ? ((ShiftReportDriverStart) response).ErrorMessage
                            : getString(R.string.web_service_unavailable), this);
                }
            });
        } else {
            login(password, distance);
        }
    }

    @Override
    public void onLoginDialogNegativeClick() {
        pendingPassword = null;
        pendingDistance = null;
    }

    /**
     * Where the driver picks the vehicle, the login waits for the vehicle list and the choice.
     */
    private void login(String password, String distance) {
        // The vehicle list comes back as MSG_AVAILABLE_VEHICLES_RESPONSE, whose dialog leads to
        // initiateDriverLogin.
        if (NetCabSettings.driverShouldLoginWithSelectedVehicle()) {
            pendingPassword = password;
            pendingDistance = distance;
            send(Message.obtain(null, NetCabService.MSG_AVAILABLE_VEHICLES_REQUEST, password));
        } else {
            sendLogin(password, distance, null);
        }
    }

    @Override
    public void initiateDriverLogin(int vehicleId) {
        // Uses the credentials held by login; they stay set afterwards until the login dialog is
        // cancelled.
        sendLogin(pendingPassword, pendingDistance, vehicleId);
    }

    // The credentials travel in the message's data Bundle; vehicleId is left out entirely when no
    // vehicle was picked.
    private void sendLogin(String password, String distance, Integer vehicleId) {
        Message msg = Message.obtain(null, NetCabService.MSG_LOGIN);
        Bundle b = new Bundle();
        b.putString("password", password);
        b.putString("distance", distance);
        if (vehicleId != null) {
            b.putInt("vehicleId", vehicleId);
        }
        msg.setData(b);
        send(msg);
    }

    /**
     * The invoice of a ride (null for one the driver enters by hand), numbered, signed and printed
     * through the service.
     */
    public void showInvoiceDialog(Invoice invoice, Target target, boolean manual, double fareWithDiscount) {
        // The dialog talks to the service through mService and mServiceResponse; callers here pass
        // -1 for fareWithDiscount.
        new InvoiceDialog(this, selectedTheme, true, invoice, target, mService, mServiceResponse, manual, fareWithDiscount);
    }

    /**
     * Asks the dispatch server for the fiscal register's unlock password and the driver for it.
     */
    public void requestFiscalUnlock() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        // The request goes to the server first; the driver's entry is later compared with
        // Model.fiscalUnlockPassword.
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER,
                m.new DCPMRequestFiscalUnlockPassword(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).jsonToSend()));
        new FiscalUnlockDialog().show(getSupportFragmentManager(), "FiscalUnlockDialog");
    }

    /**
     * The right password opens the invoice dialog with every fiscal duplicate to print.
     */
    @Override
    public void onFiscalUnlockPositiveClick(androidx.fragment.app.DialogFragment dialog, String password) {
        // An empty stored password never matches, not even an empty entry.
        if (Model.fiscalUnlockPassword.isEmpty() || !Model.fiscalUnlockPassword.equals(password)) {
            toast(getString(R.string.fiscal_unlock_wrong_password), this);
            return;
        }
        // The flag is set before the invoice dialog opens.
        Model.invoiceDialogOpenedWithPassword = true;
        showInvoiceDialog(null, Model.getMyJobsAtPosition(0), true, -1);
    }

    @Override
    public void onFiscalUnlockNegativeClick(androidx.fragment.app.DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * A card payment of the current ride through the Monri gateway, which the dispatch server runs.
     */
    public void showMonriPaymentDialog(Invoice invoice) {
        // Kept so card-gateway replies update the open dialog.
        monriPaymentDialog = new MonriPaymentDialog(this, selectedTheme, this, invoice);
    }

    private MonriPaymentDialog monriPaymentDialog;
    // Amount of the last payment sent, which the gateway log records as asked for and, on success,
    // as paid.
    private float monriPaymentAmount;

    /**
     * A confirmed payment closes the dialog ConfirmPaymentDialog was given (setDialogToClose).
     */
    @Override
    public void onConfirmPaymentDialogPositiveClick(android.app.Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The card gateway's answer: the payment dialog shows it, and the payment gateway log of the
     * web services keeps it.
     */
    private void onMonriTransaction(DriverCommunicationProtocolMessage.ExecuteMonriTransactionResponse response) {
        // A reply with no open dialog is still logged to the web service.
        if (monriPaymentDialog != null) {
            monriPaymentDialog.updatePaymentProgress(response.TransactionStatus);
        }
        android.taxi.service.webservice.request.WritePaymentGatewayDriverLog gatewayLog = new android.taxi.service.webservice.request.WritePaymentGatewayDriverLog();
        gatewayLog.UnitId = Model.getUnitId();
        gatewayLog.IdTarget = response.IdTarget;
        gatewayLog.PaymentAmount = (double) monriPaymentAmount;
        gatewayLog.ResponseCode = String.valueOf(response.TransactionStatus);
        // Only the success status counts the amount as paid: a 12.50 payment that fails logs
        // PaymentAmount 12.5 and PaidAmount 0.
        gatewayLog.PaidAmount = response.TransactionStatus == android.taxi.payment.PaymentType.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue()
                ? (double) monriPaymentAmount : 0;
        // The log's answer is ignored.
        new SendMessageTask((request, reply) -> { }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gatewayLog);
    }

    @Override
    public void executePayment(float amount) {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.ExecuteMonriTransactionRequest request =
                m.new ExecuteMonriTransactionRequest(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        request.PaymentAmount = amount;
        // Stored for onMonriTransaction, which logs the amount when the gateway answers.
        monriPaymentAmount = amount;
        // The payment is tied to the current job when there is one; otherwise IdTarget keeps its
        // default.
        if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null) {
            request.IdTarget = Integer.parseInt(Model.getMyJobsAtPosition(0).getIdTarget());
        }
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER, request.ToJsonString()));
    }

    /**
     * Ends the ride with its payment: its method and fare go on the trip record the ride ends with
     * (Finish, which ends it too after this, then finds the meter free already).
     */
    @Override
    public void endRide(int method, String paymentPrice, double discountedFare, boolean isManual) {
        // The service's shared trip record is created when no meter trip is open, so an end
        // without the meter still carries the payment.
        if (NetCabService.currentTaximeterTripRecord == null) {
            NetCabService.currentTaximeterTripRecord = new TripRecord();
        }
        NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(method));
        NetCabService.currentTaximeterTripRecord.setFare(paymentPrice);
        // The change to ForHireManual is reported as the meter's own, which ends the ride.
        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
    }

    // ---------------------------------------------------------------------------------------
    // Logout and end of shift
    // ---------------------------------------------------------------------------------------

    @Override
    public void onLogoutSelected() {
        // With mileage entry the driver first picks between logout and end of shift, which arrives
        // in isLogoutOrEndShift.
        if (NetCabSettings.getEnableEndShiftDialogDistance()) {
            new ChooseLogoutEndShiftDialog(this, selectedTheme, true, this);
        } else {
            new LogoutDialog(this, selectedTheme, R.layout.dialog_logout, false, this).show();
        }
    }

    @Override
    public void isLogoutOrEndShift(int value) {
        // 0 is a plain logout; any other value ends the shift and asks for the end mileage.
        if (value == 0) {
            new LogoutDialog(this, selectedTheme, R.layout.dialog_logout, false, this).show();
        } else {
            EndShiftDialog dialog = new EndShiftDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "EndShiftDialog");
        }
    }

    @Override
    public void onEndShiftPositiveClick(String distance) {
        ShiftReportDriverFinish request = new ShiftReportDriverFinish();
        request.DeviceId = getAndroidId();
        request.UnitId = Model.getUnitId();
        request.ShiftEndMileage = distance;
        // Only an audited finish logs out, with the end mileage; a refused one shows the server's
        // message, and no answer the generic error.
        runShiftRequest(request, (message, response) -> {
            if (response instanceof ShiftReportDriverFinish && ((ShiftReportDriverFinish) response).AuditSuccess) {
                logout(distance);
            } else {
                toast(response instanceof ShiftReportDriverFinish ? ((ShiftReportDriverFinish) response).ErrorMessage
                        : getString(R.string.web_service_unavailable), this);
            }
        });
    }

    @Override
    public void onLogoutPositiveClick() {
        logout(null);
    }

    @Override
    public void onLogoutPositiveClick(String distance) {
        logout(distance);
    }

    @Override
    public void onLogoutNegativeClick() {
    }

    private void logout(String distance) {
        // The service does the logout; the screen changes when it reports the new state.
        send(Message.obtain(null, NetCabService.MSG_LOGOUT, distance));
    }

    // ---------------------------------------------------------------------------------------
    // Action bars
    // ---------------------------------------------------------------------------------------

    @Override
    public void switchApplicationTheme() {
        // Toggles between 0 and 1 and saves it; recreate() runs onCreate again, which reads it
        // before setTheme.
        selectedTheme = selectedTheme == 0 ? 1 : 0;
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt("selectedTheme", selectedTheme);
        editor.apply();
        recreate();
    }

    @Override
    public void muteIMR() {
        Model.muteIMR();
        // arg1 1 mutes and 0 unmutes the voice stream in the service; Model keeps the flag
        // playSosAlert reads.
        send(Message.obtain(null, NetCabService.MSG_MUTE_IMR, 1, 0));
    }

    @Override
    public void unmuteIMR() {
        Model.unmuteIMR();
        send(Message.obtain(null, NetCabService.MSG_MUTE_IMR, 0, 0));
    }

    @Override
    public void muteSIP() {
        Model.muteSIP();
    }

    @Override
    public void unmuteSIP() {
        Model.unmuteSIP();
    }

    /**
     * Manual dispatch of a phoned-in job.
     */
    @Override
    public void onAddJobSelected() {
        // The same routine takes a phone number in showContacts and a job id in
        // onScheduledJobEdit; here the number is empty for a job typed by hand.
        Model.startDispatchingRoutine("", new Date(), Model.DISPATCHING_MANUAL_JOB);
    }

    @Override
    public void pttButtonAction(boolean pressedDown) {
        // arg1 is 1 while the button is held and 0 on release.
        send(Message.obtain(null, NetCabService.MSG_PTT, pressedDown ? 1 : 0, 0));
    }

    /**
     * 0 from the idle SOS button raises the alarm; 1 from a shown alarm asks before clearing it.
     */
    @Override
    public void panicButtonAction(int state) {
        if (state == 0) {
            // arg1 1 raises the alarm; onSOSClearPositiveClick sends 0 to clear it.
            send(Message.obtain(null, NetCabService.MSG_PANIC, 1, 0));
        } else {
            new android.taxi.dialog.SOSClearDialog().show(getSupportFragmentManager(), "SOSClearDialog");
        }
    }

    /**
     * A tap on an advert leaves it for the screen of the driver's state.
     */
    @Override
    public void onAdvertSelected() {
        showScreen();
    }

    /**
     * Where the setting asks, an untouched available screen gives way to the adverts after
     * advertisement_timeout ms: the image adverts or the advert web page, as the setting picks.
     */
    private void scheduleAdvert() {
        // Any pending advert is cancelled first, so each call restarts the full timeout instead of
        // adding a second one.
        advertHandler.removeCallbacks(showAdvert);
        if (NetCabSettings.getEnableAdverts()) {
            advertHandler.postDelayed(showAdvert, NetCabSettings.getAdvertisementTimeout());
        }
    }

    private void showAdvert() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        // with the mobile call centre its pages stand in for the available screen
        if (isFinishing() || callCenterPager != null || !(current instanceof AvailableFragment || current instanceof AuctionListFragment)) {
            return;
        }
        Fragment advert = NetCabSettings.getOldAdvertisementFragment() ? new android.taxi.uifragments.AdvertisementFragment()
                : new android.taxi.uifragments.AdvertisementWebViewFragment();
        ((android.taxi.uifragments.IAdvertisementFragment) advert).bindInterfaces(this, this);
        // The advert replaces the screen; onAdvertSelected or the next showScreen brings the
        // screen back, as the classes differ.
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, advert).commitAllowingStateLoss();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the advert countdown.
        scheduleAdvert();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Categories, dispatch types and messages are the logged-in driver's, each where its setting
     * asks; the user manual where help is on and on the web.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Evaluated each time the menu is prepared, so items follow loggedIn as showScreen last
        // set it.
        menu.findItem(R.id.menuDriverCategories).setVisible(loggedIn && NetCabSettings.getEnableDriverCategoriesSettings());
        menu.findItem(R.id.menuDispatchTypes).setVisible(loggedIn && NetCabSettings.getEnableDriverDispatchTypeChanging());
        menu.findItem(R.id.menuMessages).setVisible(loggedIn && (NetCabSettings.getEnableSmsToCallCenter() || NetCabSettings.getEnableSmsToClient()));
        menu.findItem(R.id.menuUserManual).setVisible(NetCabSettings.getEnableHelp() && NetCabSettings.getUseWebHelp());
        menu.findItem(R.id.menuPaymentData).setVisible(loggedIn && NetCabSettings.getEnableIPayRs());
        menu.findItem(R.id.menuIpsSetup).setVisible(NetCabSettings.ipsAppPaymentIsEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.menuDriverCategories) {
            android.taxi.service.webservice.request.GetDriverCategories request = new android.taxi.service.webservice.request.GetDriverCategories();
            request.UnitId = Model.getUnitId();
            // The dialog opens only with an answer and a live activity, for the same unit the
            // request named.
            new SendMessageTask((sent, response) -> {
                if (response != null && !isFinishing()) {
                    new android.taxi.dialog.ChangeDriverCategoriesDialog(this, selectedTheme,
                            ((android.taxi.service.webservice.request.GetDriverCategories) response).DriverCategories, request.UnitId);
                }
            }, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if (item.getItemId() == R.id.menuDispatchTypes) {
            android.taxi.service.webservice.request.DispatchTypes request = new android.taxi.service.webservice.request.DispatchTypes();
            request.UnitId = Model.getUnitId();
            new SendMessageTask((sent, response) -> {
                if (response != null && !isFinishing()) {
                    new android.taxi.dialog.DriverDispatchTypesDialog(this, selectedTheme,
                            ((android.taxi.service.webservice.request.DispatchTypes) response).DriverDispatchTypes);
                }
            }, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if (item.getItemId() == R.id.menuMessages) {
            // the call centre's tab, or the client's where only that is on
            messagesDialog = new android.taxi.dialog.SMSToCallCenterDialog(this, selectedTheme, true, mService, mServiceResponse,
                    !NetCabSettings.getEnableSmsToCallCenter());
        } else if (item.getItemId() == R.id.menuUserManual) {
            new android.taxi.dialog.WebHelpDialog(this, selectedTheme);
        } else if (item.getItemId() == R.id.menuPaymentData) {
            // The payment screen gets the theme and the button-size choice as extras, read with
            // the same default as in onCreate.
            startActivity(new Intent(this, android.taxi.payment.IPayDriverPaymentDataActivity.class).putExtra("selectedTheme", selectedTheme)
                    .putExtra("largeButtonsEnabled", PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", NetCabSettings.largeButtonsAreEnabledByDefault())));
        } else if (item.getItemId() == R.id.menuIpsSetup) {
            startActivity(new Intent(this, android.taxi.payment.IPSSetupActivity.class).putExtra("selectedTheme", selectedTheme));
        } else if (item.getItemId() == R.id.menuAbout) {
            new android.taxi.dialog.AboutAppDialog(this).showAboutBottomSheetDialog(getAndroidId(), BuildConfig.VERSION_NAME,
                    android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER);
        } else {
            // Unknown items go to the default handling and report its result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSOSClearPositiveClick(DialogFragment dialog) {
        // arg1 0 clears the alarm, the counterpart of panicButtonAction.
        send(Message.obtain(null, NetCabService.MSG_PANIC, 0, 0));
    }

    @Override
    public void onSOSClearNegativeClick(DialogFragment dialog) {
    }

    /**
     * Called by the map every few seconds, off the main thread.
     */
    @Override
    public void onRequestMapData() {
        // Each request is a new frame built with the device id.
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMDriverMapDataRequest(getAndroidId()).jsonToSend());
    }

    @Override
    public void onCloseMapData() {
        Fragment map = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        if (map != null) {
            // The map is removed at once, so showScreen finds an empty container and installs the
            // state's screen.
            getSupportFragmentManager().beginTransaction().remove(map).commitNow();
        }
        showScreen();
    }

    @Override
    public void requestMasterSelected() {
        new MasterDialog().show(getSupportFragmentManager(), "MasterDialog");
    }

    @Override
    public void onMasterPositiveClick(DialogFragment dialog) {
        // The server's answer reaches the app through the service, not this callback.
        sendMessageToServer(String.format(FRAME_MASTER_REQUEST, getAndroidId()));
    }

    @Override
    public void onMasterNegativeClick(DialogFragment dialog) {
    }

    /**
     * The phone's calls, newest first, coloured by their type (1 incoming, 2 outgoing, 3 missed,
     * 4 voicemail).
     */
    @Override
    public void openCallHistroyDialog() {
        List<ContactInfo> calls = new ArrayList<>();
        // Call times are shown as year-month-day hour:minute.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK);
        // The column order fixes the indexes read below: 0 date, 1 number, 2 type, 3 cached name,
        // newest first by the default order.
        try (Cursor cursor = queryPhone(Manifest.permission.READ_CALL_LOG, CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.DATE,
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME}, CallLog.Calls.DEFAULT_SORT_ORDER)) {
            // A null cursor, when the permission is missing, leaves the list empty;
            // try-with-resources skips closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                // Calls without a number are skipped, since a row opens the job form with its
                // number.
                if (!cursor.isNull(1)) {
                    calls.add(new ContactInfo(format.format(new Date(cursor.getLong(0))), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                }
            }
        }
        showContacts(new CallHistoryArrayAdapter(this, 0, calls), calls);
    }

    @Override
    public void openLastOrdersDialog() {
        // The dialog opens empty; the first tab's orders arrive as MSG_LAST_ORDERS and fill it
        // through lastOrdersDialog.
        lastOrdersDialog = new LastOrdersDialog(this, selectedTheme, new ArrayList<>(), this);
        onTabChanged("ONLY_MINE");
    }

    @Override
    public void onTabChanged(String tab) {
        // The tab name goes out as it is, as the frame's second field.
        sendMessageToServer(String.format(FRAME_LAST_ORDERS, getAndroidId(), tab));
    }

    /**
     * The phone's contacts by name.
     */
    @Override
    public void openContactList() {
        List<ContactInfo> contacts = new ArrayList<>();
        // Sorted by display name; index 0 is the number and 1 the name.
        try (Cursor cursor = queryPhone(Manifest.permission.READ_CONTACTS, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                // Contacts without a number are skipped.
                if (!cursor.isNull(0)) {
                    contacts.add(new ContactInfo(cursor.getString(0), cursor.getString(1)));
                }
            }
        }
        showContacts(new ContactListArrayAdapter(this, 0, contacts), contacts);
    }

    /**
     * The rows of the phone's own list; without the permission to read it, the permission is asked
     * for and the list shows empty.
     */
    private Cursor queryPhone(String permission, android.net.Uri uri, String[] columns, String order) {
        // Asking with request code 2 returns at once, so the driver has to open the list again
        // after granting.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
            return null;
        }
        return getContentResolver().query(uri, columns, null, null, order);
    }

    /**
     * Calls or contacts; a row opens the phoned-in job form with its number.
     */
    private void showContacts(android.widget.ListAdapter adapter, List<ContactInfo> contacts) {
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // show() returns the dialog, so the click listener can dismiss it.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(list).show();
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // The position indexes the same list the adapter was built on, so the number matches
            // the tapped row.
            Model.startDispatchingRoutine(contacts.get(position).getNumber(), new Date(), Model.DISPATCHING_HANDLE_CALL);
        });
    }

    /**
     * The units of the company; red rows have an alarm on, green is the master.
     */
    @Override
    public void showDriverInfo() {
        // The map variant replaces the screen, taking down the call-centre pages first so the map
        // is visible.
        if (NetCabSettings.getEnableDriverInfoMap()) {
            showCallCenter(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, new MapFragment()).commitAllowingStateLoss();
            return;
        }
        ListView list = new ListView(this);
        driverList = new DriverArrayAdapter(this, R.layout.driver_list_item, Model.drivers, null);
        list.setAdapter(driverList);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.action_bar_driver_list_btn).setView(list)
                .setOnDismissListener(d -> driverList = null).show();
    }

    /**
     * Another unit's alarm, unless the voice app's sound is muted.
     */
    @Override
    public void playSosAlert() {
        // The voice app's mute flag in Model also silences this alert.
        if (!Model.imrMuted) {
            sosAlert.play(this, R.raw.sos_alert);
        }
    }

    @Override
    public void onOrderNewCab() {
        new CabOrderDialog().show(getSupportFragmentManager(), "CabOrderDialog");
    }

    @Override
    public void onStartPause() {
        new StartPauseDialog().show(getSupportFragmentManager(), "StartPauseDialog");
    }

    @Override
    public void onStreetPickupMultipleCustomers() {
        StreetPickupMultipleCustomersDialog dialog = new StreetPickupMultipleCustomersDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "StreetPickupMultipleCustomersDialog");
    }

    @Override
    public void onRequestStreetPickup() {
        send(Message.obtain(null, NetCabService.MSG_STREET_PICKUP));
    }

    /**
     * The stands, the nearest five first where the position is known, with the units signed up on
     * each; a stand that shows its units asks the service for them (code 42).
     */
    @Override
    public void showStandRegisterPopup(boolean isRequired) {
        List<ZoneStatus> stands = new ArrayList<>();
        // Up to five stands, nearest first to the current location.
        for (Stand stand : Stand.getNearestStands(NetCabService.getCurrentLocation(), getString(R.string.position), 5)) {
            if (stand.IdStand > 0) {
                stands.add(new ZoneStatus(stand.Title, stand.NumberOfSignedUpUnits, 0, -1, stand.IdStand, "1"));
            }
        }
        showList(null, new ZoneArrayAdapter(this, stands, ZoneArrayAdapter.STAND_INFO_LIST, mService, mServiceResponse));
    }

    @Override
    public void registerToCurrentStand() {
    }

    @Override
    public void onPanicOn() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            // panicState 1 shows the alarm on the top bar, onPanicOff's 2 shows it off.
            actionBarTop.panicState(1);
        }
    }

    @Override
    public void onPanicOff() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            actionBarTop.panicState(2);
        }
    }

    /**
     * A job the free driver got without an offer, a won auction, is his customer, as an accepted
     * offer is; a street pickup starts the ride itself.
     */
    @Override
    public void onJobListUpdated() {
        // A job that arrives for an available driver makes him drive to the customer; during a
        // street pickup the state is left alone.
        if (Model.getDriverState() == Model.DriverState.Available && !streetPickup) {
            Model.setDriverState(Model.DriverState.DrivingToTarget);
        }
    }

    /**
     * The phoned-in job form: for a call or a job by hand with the number (targetId), or loaded
     * with the scheduled job to edit. The form leaves edit mode when it resumes, so the job is
     * loaded once it shows.
     */
    @Override
    public void unitDispatching(String targetId, Date prepareSince, int type) {
        HandlePhonecall form = new HandlePhonecall();
        // For an edit, commitNow in showPhonecallForm resumes the form first, and only then are
        // the job id set and setFragment called to load it.
        if (type == Model.DISPATCHING_EDIT_JOB) {
            showPhonecallForm(form);
            form.setJobId(targetId);
            form.setFragment();
        } else {
            // For a call the number is set before the form is shown.
            form.setPhoneNumber(targetId);
            showPhonecallForm(form);
        }
    }

    /**
     * The form closes for the screen of the driver's state.
     */
    @Override
    public void unitStoppedDispatching() {
        // The screen of the driver's state replaces the form.
        showScreen();
    }

    @Override
    public void updateUI() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            actionBarTop.setMasterId(Model.getMasterId());
        }
    }

    @Override
    public void noMasterPresent() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            actionBarTop.setMasterId(null);
        }
    }

    /**
     * When the driver took the job (TargetAcceptTimes: job id to time in ms, as JSON): the
     * driving-to-customer screen counts the announced pickup minutes down from there.
     */
    @Override
    public void saveTargetAcceptedTime(String idTarget) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        // The stored JSON map is read (empty when absent), the id's entry set to the current time
        // in ms and written back.
        java.util.HashMap<String, String> times = new com.google.gson.Gson().fromJson(prefs.getString("TargetAcceptTimes", "{}"),
                new com.google.gson.reflect.TypeToken<java.util.HashMap<String, String>>() {}.getType());
        // A second acceptance of the same job overwrites its time; entries of earlier jobs are
        // kept.
        times.put(idTarget, String.valueOf(System.currentTimeMillis()));
        prefs.edit().putString("TargetAcceptTimes", new com.google.gson.Gson().toJson(times)).apply();
    }

    /**
     * A unit raised an alarm: the driver list shows it in red.
     */
    @Override
    public void onAlarmReceived() {
        // With no list open the alarm opens it, or the map where set; an open list is only
        // redrawn.
        if (driverList == null) {
            showDriverInfo();
        } else {
            driverList.notifyDataSetChanged();
        }
    }

    @Override
    public void onAlarmHandled() {
        if (driverList != null) {
            driverList.notifyDataSetChanged();
        }
    }

    /**
     * An offer that comes while the payment app takes a payment is refused.
     */
    @Override
    public void denyTargetIfPaymentIsInProcess() {
        // The same refusal, arg1 1, as refuseTargetOnTargetRefusalEnabled sends.
        send(Message.obtain(null, NetCabService.MSG_REFUSE_TARGET, 1, 0));
    }

    @Override
    public void onFuelTypesRefresh() {
    }

    /**
     * A job offer: its details and the pickup-time choice; it lapses after the acceptance time.
     */
    @Override
    public void onNewJobReceived() {
        // The newest job is the last in Model's list.
        Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
        if (target == null) {
            return;
        }
        // An offer still open is closed first, so only the newest shows.
        closeTargetOffer();
        targetDetailDialog = new TargetDetailDialog(this, selectedTheme, target, this);
        // the pickup times the job allows; a job without them offers its longest pickup time
        List<Integer> minutes = target.getCurrentDispatchTimes();
        // A job without dispatch times and a 10-minute maximum offers the single choice "10 min".
        if (minutes == null || minutes.isEmpty()) {
            minutes = java.util.Collections.singletonList(target.getMaximumDriverPickupMinutes());
        }
        // An effectively final copy for the click lambda.
        List<Integer> offered = minutes;
        String[] choices = new String[minutes.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = minutes.get(i) + " min";
        }
        // Not cancelable, so Back can't dismiss the offer unanswered; it ends by a choice, a
        // refusal or the timer.
        targetOfferDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(target.getAddress())
                .setItems(choices, (d, which) -> acceptTarget(offered.get(which)))
                .setNegativeButton(R.string.refuseText, (d, which) -> refuseTarget())
                .setCancelable(false)
                .show();
        // A new timer thread starts for each offer.
        new Thread(new TargetAcceptanceTimer(this, this, this)).start();
    }

    private void acceptTarget(int minutes) {
        // The offer is closed before the job is read; the chosen minutes travel as arg1.
        closeTargetOffer();
        Target offered = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
        if (offered != null) {
            // Stored locally for the pickup countdown of the driving screen.
            saveTargetAcceptedTime(offered.getIdTarget());
        }
        send(Message.obtain(null, NetCabService.MSG_ACCEPT_TARGET, minutes, 0));
    }

    private void refuseTarget() {
        closeTargetOffer();
        send(Message.obtain(null, NetCabService.MSG_REFUSE_TARGET));
    }

    private void closeTargetOffer() {
        if (targetOfferDialog != null && targetOfferDialog.isShowing()) {
            targetOfferDialog.dismiss();
        }
        if (targetDetailDialog != null && targetDetailDialog.isShowing()) {
            targetDetailDialog.dismiss();
        }
        // targetDetailDialog keeps its reference, but a null targetOfferDialog is what marks that
        // no offer is open.
        targetOfferDialog = null;
    }

    /**
     * The offer lapsed: it is refused, unless the driver answered it in time.
     */
    @Override
    public void disableTargetAcceptance() {
        // After an answer targetOfferDialog is null, so a lapse that follows does nothing.
        if (targetOfferDialog != null && Model.getDriverState() == Model.DriverState.TargetPending) {
            refuseTarget();
        }
    }

    /**
     * The auction list shows with the first pending auction; the new display is the available
     * screen itself, and off that screen its dialog (AuctionListDialog).
     */
    @Override
    public void newAuctionPending() {
        // A display the driver closed, a dialog no longer showing or a fragment no longer added,
        // is forgotten so a new one opens.
        if (auctionDialog instanceof android.app.Dialog && !((android.app.Dialog) auctionDialog).isShowing()
                || auctionDialog instanceof AuctionListFragment && !((AuctionListFragment) auctionDialog).isAdded()) {
            auctionDialog = null;
        }
        if (auctionDialog == null && NetCabSettings.getEnableNewAuctionDisplay()) {
            AuctionListDialog dialog = new AuctionListDialog(this, selectedTheme, this, this, NetCabService.getCurrentLocation());
            dialog.setActivityListener(this);
            auctionDialog = dialog;
        } else if (auctionDialog == null) {
            auctionDialog = new AuctionDialog(this, selectedTheme, this, this);
        } else {
            // An open display takes the new auction itself.
            auctionDialog.newAuctionPending();
        }
    }

    @Override
    public void auctionRemoved(long auction_id) {
        if (auctionDialog != null) {
            auctionDialog.auctionRemoved();
        }
    }

    @Override
    public void auctionStatusChange(long auctionId, int minutes) {
        // The US locale keeps ASCII digits whatever the phone's language: auction 812 with 5
        // minutes gives "$LB812||5*".
        sendMessageToServer(String.format(java.util.Locale.US, FRAME_AUCTION_BID, auctionId, minutes));
        if (auctionDialog != null) {
            auctionDialog.auctionStatusChanged();
        }
    }

    @Override
    public void onDeclined(long auctionId, int time) {
        // The declined auction is also removed from Model's list.
        sendMessageToServer(String.format(java.util.Locale.US, FRAME_AUCTION_DECLINE, auctionId, time));
        Model.removeAuction(auctionId);
    }

    // ---------------------------------------------------------------------------------------
    // Mobile call centre
    // ---------------------------------------------------------------------------------------

    public void onScheduledJobAccept(String idTarget, String idDispatcher, String address) {
        JobAcceptDialog dialog = new JobAcceptDialog();
        dialog.setJobId(idTarget);
        dialog.setJobIdDispatcher(idDispatcher);
        dialog.setJobAddress(address);
        dialog.show(getSupportFragmentManager(), "JobAcceptDialog");
    }

    public void onScheduledJobCancelled(String idTarget) {
        JobDeleteDialog dialog = new JobDeleteDialog();
        dialog.setJobId(idTarget);
        dialog.show(getSupportFragmentManager(), "JobDeleteDialog");
    }

    /**
     * The phoned-in job form, loaded with the scheduled job, in place of the call-centre pages.
     */
    public void onScheduledJobEdit(String idTarget) {
        Model.startDispatchingRoutine(idTarget, new Date(), Model.DISPATCHING_EDIT_JOB);
    }

    private void showPhonecallForm(HandlePhonecall form) {
        // The pages are taken down first so the form is visible; commitNow resumes the form before
        // the caller goes on.
        showCallCenter(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, form).commitNow();
    }

    @Override
    public void onJobAcceptPositiveClick(DialogFragment dialog) {
        JobAcceptDialog accept = (JobAcceptDialog) dialog;
        sendMessageToServer(String.format(FRAME_JOB_DISPATCH, getAndroidId(), accept.getJobId(), accept.getJobIdDispatcher()));
    }

    @Override
    public void onJobAcceptNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onJobDeletePositiveClick(DialogFragment dialog) {
        sendMessageToServer(String.format(FRAME_JOB_DELETE, getAndroidId(), ((JobDeleteDialog) dialog).getJobId()));
    }

    @Override
    public void onJobDeleteNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDispatchFinished(String params) {
        // The form's fields go out behind the new-job prefix; the screen of the driver's state
        // then replaces the form.
        sendMessageToServer("$BN" + params);
        showScreen();
    }

    @Override
    public void onDispatchEditFinished(String params) {
        sendMessageToServer("$BE" + params);
        showScreen();
    }

    /**
     * The phoned-in job form (type 1) takes its address from the address search, which writes the
     * chosen one into the form.
     */
    @Override
    public void onAddressSignupSelected(int type) {
        // Type 0 is used for the other address search, in onAddressSignupSelected without
        // arguments.
        new AddressSignupDialog(this, selectedTheme, true, mService, mServiceResponse, type, this);
    }

    /**
     * The server asked for the log: the log files go to the Dropbox app on the phone, and the
     * server hears whether they went ("$J{msg:"LogRequest",imei:..,status:"sent"|"failed"}*"). The
     * files are the zips Model made, or, above API 28 where Model zips nothing, the app's own log
     * zipped here.
     */
    @Override
    public void onSendLogToDropBox(String[] logFilePaths) {
        // Runs on the UI thread, whichever thread the request came from.
        runOnUiThread(() -> {
            try {
                ArrayList<android.net.Uri> logs = new ArrayList<>();
                // Paths from Model are used as given, skipping empty ones; without paths the app's
                // own log is zipped.
                for (java.io.File file : logFilePaths != null ? toFiles(logFilePaths) : zipAppLog()) {
                    // FileProvider gives each file a content URI the receiving app can read with
                    // the granted permission; a file outside the provider's paths throws, which
                    // reports failure.
                    logs.add(androidx.core.content.FileProvider.getUriForFile(this, "com.example.cabapp.fileprovider", file));
                }
                if (logs.isEmpty()) {
                    onSendLogFailed();
                    return;
                }
                // setPackage sends the share to that one app only; if it isn't installed
                // startActivity throws, and the catch reports failure.
                startActivity(new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage("com.dropbox.android").setType("application/zip")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMLogRequest(getAndroidId(), "sent").jsonToSendLog());
            } catch (Exception e) {
                log.warn("Log not sent", e);
                onSendLogFailed();
            }
        });
    }

    @Override
    public void onSendLogFailed() {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMLogRequest(getAndroidId(), "failed").jsonToSendLog());
    }

    /**
     * The files of the paths that name one ("" names none).
     */
    private static java.io.File[] toFiles(String[] paths) {
        List<java.io.File> files = new ArrayList<>();
        for (String path : paths) {
            if (!path.isEmpty()) {
                files.add(new java.io.File(path));
            }
        }
        return files.toArray(new java.io.File[0]);
    }

    /**
     * The log and its daily archives (LogbackConfigurator) in one zip in the cache; none while
     * there is no log.
     */
    private java.io.File[] zipAppLog() throws java.io.IOException {
        java.io.File[] files = getFilesDir().listFiles((dir, name) -> name.startsWith("log"));
        if (files == null || files.length == 0) {
            return new java.io.File[0];
        }
        // One fixed name in the cache dir, overwritten on each request.
        java.io.File zip = new java.io.File(getCacheDir(), "log.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (java.io.File file : files) {
                out.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
                java.nio.file.Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        return new java.io.File[]{zip};
    }

    @Override
    public void refuseTargetOnTargetRefusalEnabled() {
        send(Message.obtain(null, NetCabService.MSG_REFUSE_TARGET, 1, 0));
    }

    // ---------------------------------------------------------------------------------------
    // Rides
    // ---------------------------------------------------------------------------------------

    private int currentIdTarget() {
        // 0 when there is no current job, and the frames built from it then carry 0.
        Target t = Model.getMyJobsAtPosition(0);
        return t == null ? 0 : t.getIdTargetInt();
    }

    /**
     * The route from the driver's position to the target, drawn once the map is ready.
     */
    @Override
    public void updateDestinationOnGoogleMap(LatLng target, GoogleMapHandler.GoogleMapType type) {
        // Stored even without a map, so onMapReady can draw it later.
        googleMapDestination = target;
        googleMapType = type;
        if (googleMapHandler != null) {
            googleMapHandler.updateDestination(target, type);
        }
    }

    @Override
    public void clearGoogleMap() {
        googleMapDestination = null;
        if (googleMapHandler != null) {
            googleMapHandler.clearMap();
        }
    }

    /**
     * The Google map over the current screen; Back leaves it.
     */
    @Override
    public void showGoogleMap() {
        // A second call while the map shows does nothing.
        if (getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer) instanceof com.google.android.gms.maps.SupportMapFragment) {
            return;
        }
        com.google.android.gms.maps.SupportMapFragment map = com.google.android.gms.maps.SupportMapFragment.newInstance();
        // Added to the back stack, so Back restores the screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, map).addToBackStack(null).commitAllowingStateLoss();
        map.getMapAsync(this::onMapReady);
    }

    /**
     * The renderer's map shows the driver and the route to the destination given meanwhile.
     */
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        googleMapHandler = new GoogleMapHandler(this, map);
        // The driver's position is drawn at once, and then a destination given before the map was
        // ready.
        googleMapHandler.updateDriverLocationOnMap(NetCabService.getCurrentLocation());
        if (googleMapDestination != null) {
            googleMapHandler.updateDestination(googleMapDestination, googleMapType);
        }
    }

    @Override
    public void setKeepAuctionDialogOpen(boolean keepOpen) {
    }

    @Override
    public void showTargetInformation(Target t) {
        new TargetDetailDialog(this, selectedTheme, t, this);
    }

    @Override
    public void showStandInfoDialog() {
        showStandRegisterPopup(false);
    }

    @Override
    public void onCancelCustomerInReservationSelected(String customerGSMNo) {
        new CancelCustomerReasonDialog(this, selectedTheme, customerGSMNo, this);
    }

    @Override
    public void onInterventionSelected(int interventionId) {
        new InterventionDialog(this, selectedTheme, getAndroidId(), Model.getMyJobsAtPosition(0), currentIdTarget(), this);
    }

    /**
     * A breakdown is confirmed before the intervention goes out.
     */
    @Override
    public void onInterventionSelected(DriverCommunicationProtocolMessage.DCPMInterventionRequest request) {
        // Only the breakdown reason waits for confirmation; other reasons go out at once.
        if ("INTERVENTION_BROKEN".equals(request.Reason)) {
            pendingBreakdown = request;
            new BreakdownDialog().show(getSupportFragmentManager(), "BreakdownDialog");
        } else {
            sendMessageToServer(request.ToJsonString());
        }
    }

    @Override
    public void setEstimatedPickupTime(int delay) {
        // Job 345 with 7 minutes gives "$EP345||7*"; the delay variant below uses "$ED".
        sendMessageToServer("$EP" + currentIdTarget() + "||" + delay + "*");
    }

    @Override
    public void setEstimatedDelayTime(int delay) {
        sendMessageToServer("$ED" + currentIdTarget() + "||" + delay + "*");
    }

    @Override
    public void onDriverAtLocationClicked() {
        Target t = Model.getMyJobsAtPosition(0);
        if (t == null) {
            return;
        }
        // The popup is created once and reused for later jobs.
        if (driverAtLocationPopupWindow == null) {
            driverAtLocationPopupWindow = new DriverAtLocationPopupWindow(getLayoutInflater(), this);
        }
        driverAtLocationPopupWindow.showPopupWindow(t.getAddress(), t.getIdTargetInt());
    }

    @Override
    public void onDriverAtLocationWarningClicked(DriverAtLocationData data) {
        onDriverAtLocationClicked();
    }

    @Override
    public void onDriverConfirmed(int targetId) {
        send(Message.obtain(null, NetCabService.MSG_DRIVER_AT_LOCATION));
    }

    @Override
    public void onNoTargetSelected() {
        NoCustomerDialog dialog = new NoCustomerDialog();
        // The dialog gets the current job's id, 0 when there is none.
        dialog.setIdTarget(currentIdTarget());
        dialog.show(getSupportFragmentManager(), "NoCustomerDialog");
    }

    @Override
    public void onNoCustomerDialogPositiveClick(DialogFragment dialog) {
        send(Message.obtain(null, NetCabService.MSG_NO_CUSTOMER));
    }

    @Override
    public void onNoCustomerDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onNoCustomerDialogPositiveClickIdTarget(int idTarget) {
        send(Message.obtain(null, NetCabService.MSG_NO_CUSTOMER));
    }

    @Override
    public void onCancelCustomerSelected(boolean timerPassed, long timeReceivedAtTime) {
        // Cancelling is refused with a toast until the screen's timer has passed.
        if (!timerPassed) {
            toast(getString(R.string.cancel_customer_too_early), this);
            return;
        }
        new CancelCustomerDialog().show(getSupportFragmentManager(), "CancelCustomerDialog");
    }

    @Override
    public void onCancelCustomerPositiveClick(DialogFragment dialog) {
        // The job id, as text, goes where onCancelCustomerInReservationSelected passes the
        // reservation number.
        new CancelCustomerReasonDialog(this, selectedTheme, String.valueOf(currentIdTarget()), this);
    }

    @Override
    public void onCancelCustomerNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onCancelCustomerReason(int reason, String inReservationId) {
        // The chosen reason travels as arg1.
        send(Message.obtain(null, NetCabService.MSG_CANCEL_CUSTOMER, reason, 0));
    }

    @Override
    public void onCustomerHandledSelected() {
        new CustomerHandledDialog().show(getSupportFragmentManager(), "CustomerHandledDialog");
    }

    @Override
    public void onCustomerHandledDialogPositiveClick(DialogFragment dialog) {
        send(Message.obtain(null, NetCabService.MSG_CUSTOMER_HANDLED));
    }

    @Override
    public void onCustomerHandledDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onBreakdownDialogPositiveClick(DialogFragment dialog) {
        // Sent only if a breakdown was held; cleared either way.
        if (pendingBreakdown != null) {
            sendMessageToServer(pendingBreakdown.ToJsonString());
        }
        pendingBreakdown = null;
    }

    @Override
    public void onBreakdownDialogNegativeClick(DialogFragment dialog) {
        pendingBreakdown = null;
    }

    @Override
    public void onCabOrderPositiveClick(DialogFragment dialog) {
        // The current job's id, 0 without one, goes in the frame.
        sendMessageToServer("$OC" + currentIdTarget() + "*");
    }

    @Override
    public void onCabOrderNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDrivingScreenSelected() {
    }

    @Override
    public void onTimeEstimationSelected() {
    }

    /**
     * Zone sign-up for the current job: the zones the server sent, the highlighted one (counter)
     * is signed up; while none are known they are asked for first.
     */
    @Override
    public void onZoneSignupSelected() {
        // With no zones known the request goes out, and this method runs again from the service's
        // reply.
        if (zonesAskedFor(this::onZoneSignupSelected)) {
            return;
        }
        List<ZoneStatus> zones = Model.ZoneInfoList;
        // counter is reset so the first zone is preselected; tapping a row moves it and redraws
        // the highlight.
        counter = 0;
        ListView list = new ListView(this);
        ZoneArrayAdapter adapter = new ZoneArrayAdapter(this, 0, zones, ZoneArrayAdapter.ZONE_SELECTOR);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            counter = position;
            adapter.notifyDataSetChanged();
        });
        showZoneSignup(list, zones);
    }

    /**
     * Asks the server for the zones while none are known; signUp runs when they arrive.
     */
    private boolean zonesAskedFor(Runnable signUp) {
        // Set or cleared on each call, so a later call with zones known cancels a waiting resume.
        zoneSignupPending = Model.ZoneInfoList == null || Model.ZoneInfoList.isEmpty() ? signUp : null;
        if (zoneSignupPending != null) {
            sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMZoneInfoRequest(getAndroidId()).ToJsonString());
        }
        return zoneSignupPending != null;
    }

    private void showZoneSignup(View list, List<ZoneStatus> zones) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setView(list).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    DriverCommunicationProtocolMessage.DCPMZoneDestinationRequest request =
                            new DriverCommunicationProtocolMessage().new DCPMZoneDestinationRequest(getAndroidId());
                    // counter is read when OK is pressed, so the row last tapped is sent.
                    request.IdZone = zones.get(counter).getId();
                    // The current job's id, or null without a job.
                    request.targetId = Model.getMyJobsCount() > 0 ? Model.getMyJobsAtPosition(0).getIdTarget() : null;
                    sendMessageToServer(request.ToJsonString());
                }).show();
    }

    @Override
    public void onChangeTariff() {
        new ChangeTariffDialog(this, selectedTheme, true, TaxiDialog.TaxiDialogType.ChangeTariffDialog);
    }

    /**
     * A ride the driving screen ends with its receipt or card payment: where the fiscal register
     * is loaded the invoice, entered by hand (where that input is locked, after the fiscal unlock's
     * password); else a client's card ride goes to the card payment, where TaxiDialog lets it show
     * during the ride. The ride ends when either closes; without either it ends at once. A
     * confirmed end goes the same way.
     */
    @Override
    public void onDrivingFareReport() {
        Target t = Model.getMyJobsAtPosition(0);
        // The fiscal path needs the setting, a loaded register and at least one product; otherwise
        // the card path is tried.
        if (NetCabSettings.getEnableFiscalRegister() && Model.getFiscalRegister() != null
                && Model.getProductList() != null && !Model.getProductList().isEmpty()) {
            // Where manual input is locked the invoice opens only after the unlock password,
            // through onFiscalUnlockPositiveClick.
            if (NetCabSettings.getEnableLockFiscalManualInput()) {
                requestFiscalUnlock();
            } else {
                showInvoiceDialog(null, t, true, -1);
            }
        } else if (NetCabSettings.getEnableMonriPayment() && t != null && t.getIdClient() > 0
                && (t.getTypeOfPaymentNumber() == PaymentType.PaymentTypes.I_PAY.getValue()
                || t.getTypeOfPaymentNumber() == PaymentType.PaymentTypes.MONRI.getValue())
                && (Model.getDriverState() != Model.DriverState.Driving || NetCabSettings.getEnableDialogsFragmentsDuringRide())) {
            // The card path needs the setting, a client job paid by one of the two card types, and
            // either no ride on or dialogs allowed during rides.
            showMonriPaymentDialog(null);
        } else {
            // Without either dialog the service ends the ride at once.
            send(Message.obtain(null, NetCabService.MSG_END_RIDE));
        }
    }

    /**
     * The end of a fixed-price ride: the driver picks the route from the server's list, then how
     * it is paid.
     */
    @Override
    public void onFixedPriceRoute() {
        // The reply arrives as MSG_FIXED_PRICE_ROUTE and is handled in onFixedPriceRouteResponse.
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMFixedPriceRouteListRequest(getAndroidId()).ToJsonString());
    }

    private android.taxi.dialog.FixedPricePaymentDialog fixedPricePaymentDialog;
    private String fixedPriceDestination = "";

    // One handler for the three steps: the route list opens the route dialog, a confirmed route
    // asks for the payment options, and the options open the payment dialog.
    private void onFixedPriceRouteResponse(DriverCommunicationProtocolMessage m) {
        if (m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRouteListResponse
                && ((DriverCommunicationProtocolMessage.DCPMFixedPriceRouteListResponse) m).fixedPriceRoutesList != null) {
            new android.taxi.dialog.FixedRouteDialog(this, selectedTheme, this,
                    ((DriverCommunicationProtocolMessage.DCPMFixedPriceRouteListResponse) m).fixedPriceRoutesList).show();
        } else if (m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRouteSelectedResponse) {
            sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMFixedPriceRoutePaymentOptionsRequest(getAndroidId()).ToJsonString());
        } else if (m instanceof DriverCommunicationProtocolMessage.DCPMFixedPriceRoutePaymentOptionsResponse) {
            DriverCommunicationProtocolMessage.DCPMFixedPriceRoutePaymentOptionsResponse options =
                    (DriverCommunicationProtocolMessage.DCPMFixedPriceRoutePaymentOptionsResponse) m;
            // Kept as the end address of the QR-code report.
            fixedPriceDestination = options.destination;
            fixedPricePaymentDialog = new android.taxi.dialog.FixedPricePaymentDialog(this, selectedTheme, this, options.destination,
                    options.fare, options.companyList != null ? options.companyList : new ArrayList<>());
            // Shown before its views are looked up, so the option below can be hidden.
            fixedPricePaymentDialog.show();
            fixedPricePaymentDialog.findViewById(R.id.rbFixedPriceAlt4cPayment)
                    .setVisibility(NetCabSettings.alt4cPaymentReportsEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFixedRouteDialogListenerPositiveClick(int idFixedPriceRoute) {
        // The server's confirmation comes back here as DCPMFixedPriceRouteSelectedResponse.
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMFixedPriceRouteSelectedRequest(getAndroidId(), idFixedPriceRoute).ToJsonString());
    }

    @Override
    public void onFixedRoutePaymentDialogListenerPositiveClick(int paymentType, int companyID) {
        sendMessageToServer(new DriverCommunicationProtocolMessage().new DCPMFixedPriceRoutePaymentSelectedRequest(getAndroidId(), paymentType, companyID).ToJsonString());
    }

    /**
     * The QR-code payment of the route: the report page of the payment service tells whether the
     * customer paid.
     */
    @Override
    public void onFixedRoutePaymentDialogAlt4cReportSelected(String price) {
        Target t = Model.getMyJobsAtPosition(0);
        android.taxi.model.VehicleData vehicle = Model.getVehicleData();
        // The ride id is 0 without a job; the vehicle and driver codes fall back to the unit id
        // where vehicle data is missing.
        new android.taxi.payment.Alt4cQrCodePaymentReport.Builder(this)
                .setRideId(t == null ? 0 : Integer.parseInt(t.getIdTarget()))
                .setPaymentAmount(price)
                .setVehicleCode(vehicle != null && vehicle.VehicleNumber != null ? vehicle.VehicleNumber : Model.getUnitId())
                .setDriverCode(vehicle != null ? String.valueOf(vehicle.IdDriver) : Model.getUnitId())
                .setStartAddress(t == null || t.getAddress() == null ? "" : t.getAddress())
                .setEndAddress(fixedPriceDestination == null ? "" : fixedPriceDestination)
                .build().callReportService(new android.taxi.payment.Alt4cQrCodePaymentReport.Alt4cQrCodePaymentReportCallBack() {
                    @Override
                    public void onSuccess() {
                        // The result is shown in the payment dialog that onFixedPriceRouteResponse
                        // opened.
                        fixedPricePaymentDialog.setAlt4cReportSuccessFull(true);
                    }

                    @Override
                    public void onFailure() {
                        fixedPricePaymentDialog.setAlt4cReportSuccessFull(false);
                    }
                });
    }

    @Override
    public void onAddressSignupSelected() {
        new AddressSignupDialog(this, selectedTheme, true, mService, mServiceResponse, 0, this);
    }

    @Override
    public void onAddressSelected(AddressSuggestion addressSuggestion) {
    }

    @Override
    public void onEndRide() {
        new EndRideDialog().show(getSupportFragmentManager(), "EndRideDialog");
    }

    @Override
    public void onEndRideDialogPositiveClick(DialogFragment dialog) {
        // A confirmed end takes the same path as the fare report.
        onDrivingFareReport();
    }

    @Override
    public void onStreetPickupMultipleCustomersNumberSelected(int value, AddressSuggestion suggestion) {
        DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersRequest request =
                new DriverCommunicationProtocolMessage().new DCPMStreetPickupMultipleCustomersRequest(getAndroidId());
        // The destination is optional; without a suggestion only the count goes out.
        request.NumberOfCustomers = value;
        if (suggestion != null) {
            request.DestinationAddress = suggestion.title;
            request.DestinationLat = suggestion.latitude;
            request.DestinationLon = suggestion.longitude;
        }
        sendMessageToServer(request.ToJsonString());
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onMultipleCustomersEndRide(Target target) {
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideRequest request =
                new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersEndRideRequest(getAndroidId());
        request.IdTarget = target.getIdTargetInt();
        // the customer's own trip report
        request.TripRecord = new TripRecord();
        request.TripRecord.setIdTarget(target.getIdTarget());
        // Sent to the service as MSG_SHARED_RIDE_REQUEST with the job id in arg1 and the JSON
        // frame as obj; the no-customer and start requests below use the same shape.
        send(Message.obtain(null, NetCabService.MSG_SHARED_RIDE_REQUEST, request.IdTarget, 0, request.ToJsonString()));
    }

    @Override
    public void onMultipleCustomersNoCustomer(Target target) {
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersNoCustomerRequest request =
                new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersNoCustomerRequest(getAndroidId());
        request.IdTarget = target.getIdTargetInt();
        send(Message.obtain(null, NetCabService.MSG_SHARED_RIDE_REQUEST, request.IdTarget, 0, request.ToJsonString()));
    }

    @Override
    public void onMultipleCustomersStartRide(Target target) {
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideRequest request =
                new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersStartRideRequest(getAndroidId());
        request.IdTarget = target.getIdTargetInt();
        send(Message.obtain(null, NetCabService.MSG_SHARED_RIDE_REQUEST, request.IdTarget, 0, request.ToJsonString()));
    }

    @Override
    public void onMultipleCustomerChangeDestination(Target target) {
        new AddressSignupDialog(this, selectedTheme, true, mService, mServiceResponse, target, 0);
    }

    /**
     * The phone's navigation takes the job's address, where the setting enables navigation.
     */
    @Override
    public void onMultipleCustomerNavigation(Target target) {
        if (NetCabSettings.getEnableNavigation()) {
            // geo:0,0?q= asks a maps app to search the encoded address, with spaces sent as %20.
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=" + android.net.Uri.encode(target.getAddress()))));
        }
    }

    @Override
    public void onCallCustomer(Intent callIntent, String phoneNumber) {
        startActivity(callIntent);
    }

    /**
     * With several customers aboard the zones are listed by ZoneSignupAdapter, whose rows set
     * counter themselves.
     */
    @Override
    public void onZoneAnnounceForMultipleCustomers() {
        if (zonesAskedFor(this::onZoneAnnounceForMultipleCustomers)) {
            return;
        }
        List<ZoneStatus> zones = Model.ZoneInfoList;
        counter = 0;
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(this);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        list.setAdapter(new ZoneSignupAdapter(zones, null));
        showZoneSignup(list, zones);
    }

    // ---------------------------------------------------------------------------------------
    // Pause, GPS off, taximeter off
    // ---------------------------------------------------------------------------------------

    @Override
    public void onStartPausePositiveClick(DialogFragment dialog) {
        // Both overloads start the pause the same way.
        send(Message.obtain(null, NetCabService.MSG_START_PAUSE));
    }

    @Override
    public void onStartPausePositiveClick(int selected_theme) {
        send(Message.obtain(null, NetCabService.MSG_START_PAUSE));
    }

    @Override
    public void onEndPause() {
        new EndPauseDialog().show(getSupportFragmentManager(), "EndPauseDialog");
    }

    @Override
    public void onEndPausePositiveClick(DialogFragment dialog) {
        send(Message.obtain(null, NetCabService.MSG_END_PAUSE));
    }

    @Override
    public void onGPSLogoutSelected() {
        // Logging out from the GPS-off and connecting screens uses the normal logout flow.
        onLogoutSelected();
    }

    @Override
    public void onBluetoothLogoutSelected() {
        onLogoutSelected();
    }

    private boolean isGpsOn() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so network location alone still shows the GPS-off screen.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
