package android.taxi;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.taxi.db.AndroidTaxiDatabase;
import android.taxi.dialog.ChooseLogoutEndShiftDialog;
import android.taxi.dialog.DriverVehicleLoginAdapter;
import android.taxi.dialog.DriverVehicleLoginDialog;
import android.taxi.dialog.EndShiftDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.InvoiceDialog;
import android.taxi.fiscal.Invoice;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.MonriPaymentDialog;
import android.taxi.meterinterface.TripRecord;
import android.taxi.dialog.LogoutDialog;
import android.taxi.model.AvailableVehiclesResponse;
import android.taxi.model.Model;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.service.webservice.request.ShiftReportDriverFinish;
import android.taxi.service.webservice.request.ShiftReportDriverStart;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.FragmentActionBarBottom;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.LogbackConfigurator;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.Date;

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
        FiscalUnlockDialog.FiscalUnlockDialogListener, MonriPaymentDialog.MonriPaymentDialogInterface {

    public static final String PREFS_NAME = "AndroidTaxiPrefs";
    /**
     * 0 is the day theme, 1 the night theme.
     */
    public static int selectedTheme = 0;
    /**
     * Set while the current ride was picked up in the street.
     */
    public static boolean streetPickup = false;

    private final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    @Inject
    AndroidTaxiDatabase database;

    private Messenger mService;
    private final Messenger mServiceResponse = new Messenger(new ServiceResponseHandler());
    private FragmentActionBarTop actionBarTop;
    private FragmentActionBarBottom actionBarBottom;
    private ShiftReportDriverExistsOnVehicle shiftData;
    private String pendingPassword;
    private String pendingDistance;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                return;
            }
            mService = new Messenger(service);
            Message msg = Message.obtain(null, NetCabService.MSG_REGISTER_CLIENT);
            msg.replyTo = mServiceResponse;
            send(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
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
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsFactory.getInstance(this);
        selectedTheme = getSharedPreferences(PREFS_NAME, 0).getInt("selectedTheme", 0);
        boolean largeButtons = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_large_buttons", NetCabSettings.largeButtonsAreEnabledByDefault());
        setTheme(selectedTheme == 0 ? (largeButtons ? R.style.Theme_Light : R.style.Theme_Light_SmallButtons)
                : (largeButtons ? R.style.Theme_Night : R.style.Theme_Night_SmallButtons));
        super.onCreate(savedInstanceState);

        PermissionManager.setContext(this);
        LogbackConfigurator.setup(NetCabSettings.getLoggingfolder(), getFilesDir());
        if (!PermissionManager.checkStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        log.info("AndroidTaxiActivity created");

        Model.initialize(this);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flActionBarTop, new FragmentActionBarTop())
                    .add(R.id.flActionBarBottom, new FragmentActionBarBottom())
                    .commitNow();
        }
        actionBarTop = (FragmentActionBarTop) getSupportFragmentManager().findFragmentById(R.id.flActionBarTop);
        actionBarBottom = (FragmentActionBarBottom) getSupportFragmentManager().findFragmentById(R.id.flActionBarBottom);
        showScreen();

        Intent intent = new Intent(this, NetCabService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            Message msg = Message.obtain(null, NetCabService.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mServiceResponse;
            send(msg);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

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

    public void sendMessageToServer(String msg) {
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER, msg));
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows the screen of the driver state: the login screen while logged out, else the
     * available screen.
     */
    private void showScreen() {
        Model.DriverState state = Model.getDriverState();
        boolean loggedOut = state == Model.DriverState.LoggedOut || state == Model.DriverState.Unavailable;
        Class<? extends Fragment> screen = loggedOut ? LoginFragment.class : AvailableFragment.class;
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        if (current == null || current.getClass() != screen) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flFragmentContainer, loggedOut ? new LoginFragment() : new AvailableFragment())
                    .commitAllowingStateLoss();
        }
        // Until their views exist the bars take the state from Model themselves.
        if (actionBarBottom != null && actionBarBottom.getView() != null) {
            actionBarBottom.updateLoginButton(getResources().getConfiguration().orientation);
        }
        if (actionBarTop != null && actionBarTop.getView() != null) {
            if (loggedOut) {
                actionBarTop.setLoggedOut();
            } else {
                actionBarTop.setMasterButtonColor();
            }
        }
    }

    private void runShiftRequest(TaxiMessage request, SendMessageTask.SendMessageTaskListener listener) {
        new SendMessageTask(listener, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private class ServiceResponseHandler extends Handler {
        ServiceResponseHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetCabService.MSG_DRIVER_STATE_CHANGED:
                    showScreen();
                    break;
                case NetCabService.MSG_CONNECTION_STATE:
                    if (msg.arg1 == 0 && actionBarTop != null && actionBarTop.getView() != null) {
                        actionBarTop.setDisconnected();
                    }
                    break;
                case NetCabService.MSG_AVAILABLE_VEHICLES_RESPONSE:
                    AvailableVehiclesResponse vehicles = (AvailableVehiclesResponse) msg.obj;
                    if (vehicles != null && vehicles.getAvailableVehicles() != null) {
                        new DriverVehicleLoginDialog(AndroidTaxiActivity.this, selectedTheme, vehicles, AndroidTaxiActivity.this);
                    } else {
                        log.warn("No vehicle list in the AvailableVehiclesResponse");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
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
        login(password, null);
    }

    /**
     * A new shift is opened with the mileage before the login; a continued one logs in at once.
     */
    @Override
    public void onLoginDialogPositiveClick(String password, String distance) {
        if (NetCabSettings.getEnableEndShiftDialogDistance() && !shiftData.ShiftExists) {
            ShiftReportDriverStart request = new ShiftReportDriverStart();
            request.DeviceId = getAndroidId();
            request.Password = password;
            request.ShiftStartMileage = distance;
            runShiftRequest(request, (message, response) -> {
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
        sendLogin(pendingPassword, pendingDistance, vehicleId);
    }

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
        new InvoiceDialog(this, selectedTheme, true, invoice, target, mService, mServiceResponse, manual, fareWithDiscount);
    }

    /**
     * Asks the dispatch server for the fiscal register's unlock password and the driver for it.
     */
    public void requestFiscalUnlock() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER,
                m.new DCPMRequestFiscalUnlockPassword(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).jsonToSend()));
        new FiscalUnlockDialog().show(getSupportFragmentManager(), "FiscalUnlockDialog");
    }

    /**
     * The right password opens the invoice dialog with every fiscal duplicate to print.
     */
    @Override
    public void onFiscalUnlockPositiveClick(androidx.fragment.app.DialogFragment dialog, String password) {
        if (Model.fiscalUnlockPassword.isEmpty() || !Model.fiscalUnlockPassword.equals(password)) {
            toast(getString(R.string.fiscal_unlock_wrong_password), this);
            return;
        }
        Model.invoiceDialogOpenedWithPassword = true;
        showInvoiceDialog(null, null, true, -1);
    }

    @Override
    public void onFiscalUnlockNegativeClick(androidx.fragment.app.DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * A card payment of the current ride through the Monri gateway, which the dispatch server runs.
     */
    public void showMonriPaymentDialog(Invoice invoice) {
        new MonriPaymentDialog(this, selectedTheme, this, invoice);
    }

    @Override
    public void executePayment(float amount) {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.ExecuteMonriTransactionRequest request =
                m.new ExecuteMonriTransactionRequest(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        request.PaymentAmount = amount;
        if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null) {
            request.IdTarget = Integer.parseInt(Model.getMyJobsAtPosition(0).getIdTarget());
        }
        send(Message.obtain(null, NetCabService.MSG_SEND_TO_SERVER, request.ToJsonString()));
    }

    /**
     * The ride's payment: its method and fare go on the trip record the ride ends with.
     */
    @Override
    public void endRide(int method, String paymentPrice, double discountedFare, boolean isManual) {
        if (NetCabService.currentTaximeterTripRecord == null) {
            NetCabService.currentTaximeterTripRecord = new TripRecord();
        }
        NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(method));
        NetCabService.currentTaximeterTripRecord.setFare(paymentPrice);
    }

    // ---------------------------------------------------------------------------------------
    // Logout and end of shift
    // ---------------------------------------------------------------------------------------

    @Override
    public void onLogoutSelected() {
        if (NetCabSettings.getEnableEndShiftDialogDistance()) {
            new ChooseLogoutEndShiftDialog(this, selectedTheme, true, this);
        } else {
            new LogoutDialog(this, selectedTheme, R.layout.dialog_logout, false, this).show();
        }
    }

    @Override
    public void isLogoutOrEndShift(int value) {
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
        send(Message.obtain(null, NetCabService.MSG_LOGOUT, distance));
    }

    // ---------------------------------------------------------------------------------------
    // Action bars
    // ---------------------------------------------------------------------------------------

    @Override
    public void switchApplicationTheme() {
        selectedTheme = selectedTheme == 0 ? 1 : 0;
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt("selectedTheme", selectedTheme);
        editor.apply();
        recreate();
    }

    @Override
    public void muteIMR() {
        Model.muteIMR();
    }

    @Override
    public void unmuteIMR() {
        Model.unmuteIMR();
    }

    @Override
    public void muteSIP() {
        Model.muteSIP();
    }

    @Override
    public void unmuteSIP() {
        Model.unmuteSIP();
    }

    // The screens below join with their own issues (rides and pauses; auctions, call centre,
    // zones, stands and drivers; SOS and voice).

    @Override
    public void onAddJobSelected() {
    }

    @Override
    public void pttButtonAction(boolean pressedDown) {
    }

    @Override
    public void panicButtonAction(int state) {
    }

    @Override
    public void requestMasterSelected() {
    }

    @Override
    public void openCallHistroyDialog() {
    }

    @Override
    public void openLastOrdersDialog() {
    }

    @Override
    public void openContactList() {
    }

    @Override
    public void showDriverInfo() {
    }

    @Override
    public void playSosAlert() {
    }

    @Override
    public void onOrderNewCab() {
    }

    @Override
    public void onStartPause() {
    }

    @Override
    public void onStreetPickupMultipleCustomers() {
    }

    @Override
    public void onRequestStreetPickup() {
    }

    @Override
    public void showStandRegisterPopup(boolean isRequired) {
    }

    @Override
    public void registerToCurrentStand() {
    }

    @Override
    public void onPanicOn() {
    }

    @Override
    public void onPanicOff() {
    }

    @Override
    public void onJobListUpdated() {
    }

    @Override
    public void unitDispatching(String targetId, Date prepareSince, int type) {
    }

    @Override
    public void unitStoppedDispatching() {
    }

    @Override
    public void updateUI() {
    }

    @Override
    public void noMasterPresent() {
    }

    @Override
    public void saveTargetAcceptedTime(String idTarget) {
    }

    @Override
    public void onAlarmReceived() {
    }

    @Override
    public void onAlarmHandled() {
    }

    @Override
    public void denyTargetIfPaymentIsInProcess() {
    }

    @Override
    public void onFuelTypesRefresh() {
    }

    @Override
    public void onNewJobReceived() {
    }

    @Override
    public void newAuctionPending() {
    }

    @Override
    public void auctionRemoved(long auction_id) {
    }

    @Override
    public void onSendLogToDropBox(String[] logFilePaths) {
    }

    @Override
    public void onSendLogFailed() {
    }

    @Override
    public void refuseTargetOnTargetRefusalEnabled() {
    }
}
