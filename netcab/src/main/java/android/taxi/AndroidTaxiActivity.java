package android.taxi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.location.LocationManager;
import android.taxi.dialog.AddressSignupDialog;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.CancelCustomerReasonDialog;
import android.taxi.dialog.ChooseLogoutEndShiftDialog;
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
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.MonriPaymentDialog;
import android.taxi.meterinterface.TripRecord;
import android.taxi.dialog.LogoutDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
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
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MeterOffFragment;
import android.taxi.util.LogbackConfigurator;
import android.taxi.util.NetCabSettings;
import android.taxi.util.settings.SettingsFactory;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
    private androidx.appcompat.app.AlertDialog targetOfferDialog;
    private TargetDetailDialog targetDetailDialog;
    private DriverAtLocationPopupWindow driverAtLocationPopupWindow;
    private DriverCommunicationProtocolMessage.DCPMInterventionRequest pendingBreakdown;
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
        new CrashReporting(getApplicationContext()).initCrashReporting(getApplication(), getAndroidId());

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

        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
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
        unregisterReceiver(gpsReceiver);
        // a lapsing offer timer finds no offer left to refuse
        closeTargetOffer();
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
        Fragment screen = screenFor(state, loggedOut);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        if (current == null || current.getClass() != screen.getClass()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flFragmentContainer, screen)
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

    /**
     * The screen of a driver state: a pause has its own screen; shared rides (where the setting
     * asks) one screen for all; else while driving to a customer or with one the ride screens, a
     * switched-off GPS or taximeter and a connecting taximeter their own screens, else the
     * available screen.
     */
    private Fragment screenFor(Model.DriverState state, boolean loggedOut) {
        if (loggedOut) {
            return new LoginFragment();
        }
        if (NetCabService.onPause) {
            return new OnPauseFragment();
        }
        // Shared rides keep one screen: the list of the jobs, or the free driver's buttons.
        if (NetCabSettings.getEnableMultipleCustomerPerVehicle() && state != Model.DriverState.TargetPending) {
            DrivingMultipleCustomersFragment f = new DrivingMultipleCustomersFragment();
            f.setCallBack(this);
            return f;
        }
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
        if (!isGpsOn()) {
            return new GpsOffFragment();
        }
        boolean meterOff = TaxiMeterInterface.getMeterStatus() == null || TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.Disconnected;
        if (NetCabSettings.getForceBluetoothConnection() && meterOff) {
            return new BluetoothConnectingFragment();
        }
        if (NetCabSettings.getEnableTaxiMeterUnpluggedNotification() && meterOff) {
            return new MeterOffFragment();
        }
        return new AvailableFragment();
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
                case NetCabService.MSG_METER_STATUS:
                    showScreen();
                    break;
                case NetCabService.MSG_CONNECTION_STATE:
                    if (msg.arg1 == 0 && actionBarTop != null && actionBarTop.getView() != null) {
                        actionBarTop.setDisconnected();
                    }
                    break;
                case NetCabService.MSG_IMR_STATUS:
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
                    closeTargetOffer();
                    new TargetCanceledDialog().show(getSupportFragmentManager(), "TargetCanceledDialog");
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
        send(Message.obtain(null, NetCabService.MSG_PTT, pressedDown ? 1 : 0, 0));
    }

    /**
     * 0 from the idle SOS button raises the alarm; 1 from a shown alarm asks before clearing it.
     */
    @Override
    public void panicButtonAction(int state) {
        if (state == 0) {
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

    @Override
    public void onSOSClearPositiveClick(DialogFragment dialog) {
        send(Message.obtain(null, NetCabService.MSG_PANIC, 0, 0));
    }

    @Override
    public void onSOSClearNegativeClick(DialogFragment dialog) {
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

    @Override
    public void showStandRegisterPopup(boolean isRequired) {
    }

    @Override
    public void registerToCurrentStand() {
    }

    @Override
    public void onPanicOn() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            actionBarTop.panicState(1);
        }
    }

    @Override
    public void onPanicOff() {
        if (actionBarTop != null && actionBarTop.getView() != null) {
            actionBarTop.panicState(2);
        }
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

    /**
     * A job offer: its details and the pickup-time choice; it lapses after the acceptance time.
     */
    @Override
    public void onNewJobReceived() {
        Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
        if (target == null) {
            return;
        }
        closeTargetOffer();
        targetDetailDialog = new TargetDetailDialog(this, selectedTheme, target, this);
        // the pickup times the job allows; a job without them offers its longest pickup time
        List<Integer> minutes = target.getCurrentDispatchTimes();
        if (minutes == null || minutes.isEmpty()) {
            minutes = java.util.Collections.singletonList(target.getMaximumDriverPickupMinutes());
        }
        List<Integer> offered = minutes;
        String[] choices = new String[minutes.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = minutes.get(i) + " min";
        }
        targetOfferDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(target.getAddress())
                .setItems(choices, (d, which) -> acceptTarget(offered.get(which)))
                .setNegativeButton(R.string.refuseText, (d, which) -> refuseTarget())
                .setCancelable(false)
                .show();
        new Thread(new TargetAcceptanceTimer(this, this, this)).start();
    }

    private void acceptTarget(int minutes) {
        closeTargetOffer();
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
        targetOfferDialog = null;
    }

    /**
     * The offer lapsed: it is refused, unless the driver answered it in time.
     */
    @Override
    public void disableTargetAcceptance() {
        if (targetOfferDialog != null && Model.getDriverState() == Model.DriverState.TargetPending) {
            refuseTarget();
        }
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
        send(Message.obtain(null, NetCabService.MSG_REFUSE_TARGET, 1, 0));
    }

    // ---------------------------------------------------------------------------------------
    // Rides
    // ---------------------------------------------------------------------------------------

    private int currentIdTarget() {
        Target t = Model.getMyJobsAtPosition(0);
        return t == null ? 0 : t.getIdTargetInt();
    }

    @Override
    public void updateDestinationOnGoogleMap(LatLng target, GoogleMapHandler.GoogleMapType type) {
    }

    @Override
    public void clearGoogleMap() {
    }

    @Override
    public void showGoogleMap() {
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
        if ("INTERVENTION_BROKEN".equals(request.Reason)) {
            pendingBreakdown = request;
            new BreakdownDialog().show(getSupportFragmentManager(), "BreakdownDialog");
        } else {
            sendMessageToServer(request.ToJsonString());
        }
    }

    @Override
    public void setEstimatedPickupTime(int delay) {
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
        if (!timerPassed) {
            toast(getString(R.string.cancel_customer_too_early), this);
            return;
        }
        new CancelCustomerDialog().show(getSupportFragmentManager(), "CancelCustomerDialog");
    }

    @Override
    public void onCancelCustomerPositiveClick(DialogFragment dialog) {
        new CancelCustomerReasonDialog(this, selectedTheme, String.valueOf(currentIdTarget()), this);
    }

    @Override
    public void onCancelCustomerNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onCancelCustomerReason(int reason, String inReservationId) {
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

    @Override
    public void onZoneSignupSelected() {
    }

    @Override
    public void onChangeTariff() {
    }

    @Override
    public void onDrivingFareReport() {
    }

    @Override
    public void onFixedPriceRoute() {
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
        send(Message.obtain(null, NetCabService.MSG_END_RIDE));
    }

    @Override
    public void onStreetPickupMultipleCustomersNumberSelected(int value, AddressSuggestion suggestion) {
        DriverCommunicationProtocolMessage.DCPMStreetPickupMultipleCustomersRequest request =
                new DriverCommunicationProtocolMessage().new DCPMStreetPickupMultipleCustomersRequest(getAndroidId());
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

    @Override
    public void onMultipleCustomerNavigation(Target target) {
    }

    @Override
    public void onCallCustomer(Intent callIntent, String phoneNumber) {
        startActivity(callIntent);
    }

    @Override
    public void onZoneAnnounceForMultipleCustomers() {
    }

    // ---------------------------------------------------------------------------------------
    // Pause, GPS off, taximeter off
    // ---------------------------------------------------------------------------------------

    @Override
    public void onStartPausePositiveClick(DialogFragment dialog) {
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
        onLogoutSelected();
    }

    @Override
    public void onBluetoothLogoutSelected() {
        onLogoutSelected();
    }

    private boolean isGpsOn() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
