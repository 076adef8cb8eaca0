/*
 * Drives the real AndroidTaxiActivity and NetCabService under Robolectric against local servers:
 * DispatchServer for the framed dispatch protocol, WebServiceServer for HTTP, and PushToTalkServer
 * bound in place of the voice client service. setUp points the static BaseSettings at those
 * servers and binds the service to the activity. It then waits for the device's $ZI frame and logs
 * the driver in, so every test begins on AvailableFragment. Tests send frames from dispatch, click
 * or touch views and poll with waitFor and received, which run the main looper while they wait.
 * tearDown destroys the activity and the service before stopping the servers.
 */
package android.taxi;

import static android.taxi.NetCabTesting.idle;
import static android.taxi.NetCabTesting.waitFor;
import static android.taxi.NetCabTesting.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.SMSToCallCenterDialog;
import android.taxi.model.Model;
import android.taxi.service.MyFirebaseMessagingService;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AvailableFragment;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.LoginFragment;
import android.taxi.util.settings.BaseSettings;
import android.taxi.util.settings.SettingsFactory;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;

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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import stubs.dispatch.DispatchServer;
import stubs.ptt.PushToTalkServer;
import stubs.webservice.WebServiceServer;

/**
 * Messages, panic and push-to-talk through the real activity and service, against the dispatch,
 * web-service and push-to-talk stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesPanicVoiceTest {

    /**
     * Written as ANDROID_ID in setUp; the $ZI, $SM and $J assertions expect the app to send this
     * id.
     */
    private static final String DEVICE = "device-1";

    /**
     * Each server is created per test on port 0, so it gets a free port, which setUp copies into
     * BaseSettings.
     */
    private DispatchServer dispatch;
    private WebServiceServer webService;
    private PushToTalkServer voice;
    /**
     * Built before the activity so its binder can be registered for bindService; its create() runs
     * only after the activity is set up.
     */
    private ServiceController<NetCabService> service;
    private ActivityController<AndroidTaxiActivity> controller;
    private AndroidTaxiActivity activity;
    /** The sounds the app played. */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer(0);
        webService = new WebServiceServer(0);
        voice = new PushToTalkServer(5, "Unit 101");
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity and service start, so the id the app sends is DEVICE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        SettingsFactory.getInstance(app).initialize();   // each test starts from the app's own settings
        // Points the app at the local servers. A short reconnection interval keeps reconnect
        // attempts from dragging out the waits.
        BaseSettings.host = "127.0.0.1";
        BaseSettings.port = String.valueOf(dispatch.getPort());
        BaseSettings.serviceHost = "127.0.0.1:" + webService.getPort();
        BaseSettings.reconnectionInterval = 200;
        // These flags are static, so they must be set before the activity and service below read
        // them. The options these tests do not cover are off; IMR with its host, SMS to call
        // centre, the mute button and theme change are on for the tests that use them.
        BaseSettings.loginDriverWithSelectedVehicle = false;
        BaseSettings.enableEndShiftDialogDistance = false;
        BaseSettings.enableVehicleDistanceReport = false;
        BaseSettings.enableVehicleDistanceReportAtLogout = false;
        BaseSettings.enableRequestLogout = false;
        BaseSettings.enableImr = true;
        BaseSettings.enableSmsToCallCenter = true;
        BaseSettings.imrHost = "127.0.0.1";
        BaseSettings.enableTaxiMeterUnpluggedNotification = false;
        BaseSettings.forceBluetoothConnection = false;
        BaseSettings.muteButtonVisible = true;
        BaseSettings.enableThemeChange = true;
        // GPS is enabled and READ_PHONE_STATE granted before the activity is set up, so both are
        // already in place when it starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Every media source the app prepares is recorded in sounds and reported as 1000 ms long
        // with no preparation delay. Playback can therefore finish under Robolectric, and
        // talksAndHearsAnotherUnitsSos can check which sound played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        service = Robolectric.buildService(NetCabService.class);
        // bindService for NetCabService now returns the binder of the instance this controller
        // built, so activity and test share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetCabService.class),
                service.get().onBind(new Intent(app, NetCabService.class)));
        // Binding this explicit intent yields the PushToTalkServer, whose requests list records
        // each voice call the app makes for the tests to inspect.
        Intent voiceIntent = new Intent("bipr.client.service.UI_CONNECTED")
                .setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(voiceIntent, voiceIntent.getComponent(), voice);
        // setup() takes the activity through create, start and resume. The service's onCreate
        // follows, and the test then waits until dispatch has received a $ZI frame carrying the
        // device id.
        controller = Robolectric.buildActivity(AndroidTaxiActivity.class).setup();
        activity = controller.get();
        service.create();
        assertNotNull(received(dispatch, "$ZI" + DEVICE));
        // logIn clicks the login row, so it waits until the model says logged out and the login
        // fragment is on screen.
        waitFor(() -> Model.getDriverState() == Model.DriverState.LoggedOut && screen() instanceof LoginFragment);
        logIn("1234");
        waitFor(() -> screen() instanceof AvailableFragment);
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed before the service it binds to, and the servers stop last.
        controller.destroy();
        service.destroy();
        dispatch.stop();
        webService.stop();
    }

    @Test
    public void writesToCallCentre() throws Exception {
        // The messages menu item opens SMSToCallCenterDialog; idle() lets it show before it is
        // fetched.
        shadowOf(activity).clickMenuItem(R.id.menuMessages);
        idle();
        SMSToCallCenterDialog dialog = (SMSToCallCenterDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.actvSMSPortrait);
        // A one-character text leaves the dialog open and sends no frame. If it did, the received
        // call below would return that frame and the equality check would fail.
        text.setText("x");
        dialog.findViewById(R.id.btnSend).performClick();
        assertTrue("a one-letter message is not sent", dialog.isShowing());

        text.setText("On my way");
        dialog.findViewById(R.id.btnSend).performClick();
        // The expected frame is $SM, the device id, two bars and the text, closed by *.
        assertEquals("$SM" + DEVICE + "||On my way*", received(dispatch, "$SM"));
    }

    @Test
    public void getsPredefinedMessagesAndTextsACustomerWhenAsked() throws Exception {
        // After login the app asks for the predefined list on its own; the test waits for that
        // request before answering it.
        assertEquals("$J{msg:\"RequestPredefinedSmsList\",imei:\"" + DEVICE + "\"}*", received(dispatch, "$J{msg:\"RequestPredefinedSmsList"));
        // Frames sent to the app end with *, like those it sends. The answer fills the static
        // Model.predefinedSms.
        dispatch.send("$J{\"msg\":\"PredefinedSmsList\",\"SMSList\":[{\"message\":\"Arriving\"}]}*");
        waitFor(() -> Model.predefinedSms != null && "Arriving".equals(Model.predefinedSms[0]));

        // An on-demand request for this device makes the app text the number and then confirm with
        // the request's idMessage, sent as a quoted string.
        dispatch.send("$J{\"msg\":\"SendSMSOnDemand\",\"list\":[{\"phoneNumber\":\"+38640111222\","
                + "\"textMessage\":\"Your taxi is here\",\"imei\":\"" + DEVICE + "\",\"idMessage\":12}]}*");
        assertEquals("$J{msg:\"SMSOnDemandWasSent\",idMessage:\"12\"}*", received(dispatch, "$J{msg:\"SMSOnDemandWasSent"));
        // ShadowSmsManager keeps the last text the app sent, which must carry the address and text
        // from the request.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+38640111222", sms.getDestinationAddress());
        assertEquals("Your taxi is here", sms.getText());
    }

    @Test
    public void incomingMessagesDoWhatTheSettingSays() throws Exception {
        // One client message of SmsType 3. The same frame is sent three times, each time under a
        // different message_action_pref.
        String messages = "$J{\"msg\":\"DriverClientSmsListResponse\",\"messages\":[{\"SmsType\":3,\"SmsMessage\":\"Gate 2, please\"}]}*";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // With "0" nothing should open. The never-true condition makes waitFor simply run the
        // looper for 500 ms before the check; this two-argument form does not assert.
        settings.edit().putString("message_action_pref", "0").commit();
        dispatch.send(messages);
        waitFor(() -> false, 500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof SMSToCallCenterDialog);

        // With the preference removed, the dialog opens but no activity is started, so the app is
        // not brought to the front.
        settings.edit().remove("message_action_pref").commit();
        dispatch.send(messages);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SMSToCallCenterDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull("not set, the app is not brought to the front", shadowOf(activity).getNextStartedActivity());
        // Closing the dialog lets one of the same kind show again for the next frame.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();

        // With "3" the dialog opens and the app also starts an activity with
        // FLAG_ACTIVITY_REORDER_TO_FRONT.
        settings.edit().putString("message_action_pref", "3").commit();
        dispatch.send(messages);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SMSToCallCenterDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue((shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.scrollView1);
        // A RecyclerView creates no row views until it is measured and laid out. A fixed 480 by
        // 800 size makes the first row exist, so it can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The message text is shown in the row's tvAddress view.
        assertEquals("Gate 2, please", ((TextView) list.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
    }

    @Test
    public void pushNotificationOpensItsUrl() {
        // RemoteMessage treats the gcm.n. keys as the notification part, and gcm.n.e set to "1"
        // marks the bundle as a notification message. targetUrl is an ordinary data entry.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Fair");
        data.putString("gcm.n.body", "Heavy traffic at the fair");
        data.putString("targetUrl", "http://127.0.0.1/news");
        // A fresh MyFirebaseMessagingService is created and handed the message directly, without
        // any Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Fair", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent holds an ACTION_VIEW intent for targetUrl.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/news", open.getDataString());

        // With no gcm.n. keys only data arrives; the count staying at one shows that no second
        // notification was posted.
        Bundle plain = new Bundle();
        plain.putString("targetUrl", "http://127.0.0.1/other");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(plain));
        assertEquals("a data-only message posts nothing", 1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void raisesAndClearsPanic() throws Exception {
        // The SOS button is driven with raw touch events through touch(), which dispatches a down
        // and then an up.
        Button sos = activity.findViewById(R.id.action_bar_sos);
        touch(sos);
        // A touch while no alarm is shown sends $SO1*.
        assertEquals("$SO1*", received(dispatch, "$SO"));
        dispatch.send("$SO1*");
        // the server's answer shows the alarm, which the next touch offers to clear
        waitFor(() -> panicState() == 1 && voice.requests.contains("call::4"));

        // With the alarm shown, a second touch opens a confirming AlertDialog, and its positive
        // button sends $SO2*.
        touch(sos);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("$SO2*", received(dispatch, "$SO"));
        // Echoing $SO2* must return panicState to 2, end the voice call (callEnd) and restore the
        // plain SOS text.
        dispatch.send("$SO2*");
        waitFor(() -> voice.requests.contains("callEnd") && panicState() == 2 && "SOS".equals(sos.getText().toString()));
    }

    @Test
    public void talksAndHearsAnotherUnitsSos() throws Exception {
        // Waits until the voice service is bound and has recorded no request yet.
        waitFor(() -> voice.requests.isEmpty() && isBound());
        // The voice server reports itself connected before the button is pressed. ACTION_DOWN must
        // then record ptt:true and ACTION_UP ptt:false.
        voice.setConnectionState(PushToTalkServer.STATE_CONNECTED);
        Button ptt = activity.findViewById(R.id.action_bar_ptt);
        touchDown(ptt, MotionEvent.ACTION_DOWN);
        waitFor(() -> voice.requests.contains("ptt:true"));
        touchDown(ptt, MotionEvent.ACTION_UP);
        waitFor(() -> voice.requests.contains("ptt:false"));

        // An SOS call from another unit must put its name on a second line of the button and
        // answer the call. It must also store the name in NetCabService.usernameSos and play
        // sos_alert.
        voice.sosCall(7, "Unit 7");
        Button sos = activity.findViewById(R.id.action_bar_sos);
        waitFor(() -> "SOS\nUnit 7".equals(sos.getText().toString()));
        assertTrue(voice.requests.contains("answer:true"));
        assertEquals("Unit 7", NetCabService.usernameSos);
        // DataSource.toDataSource of the same android.resource URI equals the source the media
        // info provider recorded in setUp.
        assertTrue(sounds.contains(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.sos_alert)));
    }

    @Test
    public void actionBarButtons() throws Exception {
        // Waits for the voice service binding before pressing mute, whose two clicks must record
        // muted:true and muted:false.
        waitFor(this::isBound);
        Button mute = activity.findViewById(R.id.action_bottom_mute_imr);
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        waitFor(() -> voice.requests.contains("muted:true"));
        // While muted, an SOS touch sends no $SO frame, so awaitReceived gives null within its 300
        // ms.
        touch(activity.findViewById(R.id.action_bar_sos));
        assertNull("muted, the SOS button raises nothing", dispatch.awaitReceived("$SO", 300));
        mute.performClick();
        waitFor(() -> voice.requests.contains("muted:false"));

        // The driver list button opens an AlertDialog, which is dismissed here so it is not left
        // open under later dialogs.
        activity.findViewById(R.id.action_bar_driver_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Changing the theme once must set theme 1 both in AndroidTaxiActivity's static state and
        // in the selectedTheme preference under PREFS_NAME.
        activity.findViewById(R.id.action_bottom_change_theme).performClick();
        idle();
        assertEquals(1, AndroidTaxiActivity.getAppTheme());
        assertEquals(1, activity.getSharedPreferences(AndroidTaxiActivity.PREFS_NAME, 0).getInt("selectedTheme", 0));
        // The activity is read again from the controller before its views are checked, so the
        // check uses the instance the controller now holds.
        activity = controller.get();
        assertEquals(activity.getColor(R.color.white), ((Button) activity.findViewById(R.id.action_bottom_login)).getCurrentTextColor());
    }

    @Test
    public void answersSipCallsUnlessAPhoneCallHasPriority() {
        // Each NgnAVSession is built with an id and an initial state; sipEvent then broadcasts an
        // invite event for that id.
        NgnAVSession first = new NgnAVSession(1, NgnInviteSession.InviteState.INCOMING);
        // With no phone call in progress, an incoming session must be answered: INCALL with the
        // speakerphone on.
        sipEvent(1);
        assertEquals(NgnInviteSession.InviteState.INCALL, first.getState());
        assertTrue(first.isSpeakerphoneOn());
        // The first session is marked TERMINATED and reported again before the phone-call cases
        // begin.
        first.setState(NgnInviteSession.InviteState.TERMINATED);
        sipEvent(1);

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // While the phone is off hook, a new incoming SIP session must end up TERMINATED. Once the
        // phone is idle again, the next one is answered.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        NgnAVSession second = new NgnAVSession(2, NgnInviteSession.InviteState.INCOMING);
        sipEvent(2);
        assertEquals(NgnInviteSession.InviteState.TERMINATED, second.getState());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        NgnAVSession third = new NgnAVSession(3, NgnInviteSession.InviteState.INCOMING);
        sipEvent(3);
        assertEquals(NgnInviteSession.InviteState.INCALL, third.getState());
    }

    /**
     * Broadcasts an invite event for the session id within the app's package. The looper then
     * runs, so the receiver acts before the caller checks the state.
     */
    private void sipEvent(long session) {
        activity.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT)
                .setPackage(activity.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(session)));
        idle();
    }

    /**
     * The alarm state of the action bar's SOS button: 1 shown, 2 idle. The touch itself turns the
     * button red and its text names only an alarm of the driver list, so neither tells whether the
     * server's answer has come.
     */
    private int panicState() {
        // Reads the private field by reflection from the fragment in flActionBarTop. A missing
        // field or refused access fails the test as an AssertionError.
        try {
            Field state = FragmentActionBarTop.class.getDeclaredField("panicState");
            state.setAccessible(true);
            return state.getInt(activity.getSupportFragmentManager().findFragmentById(R.id.flActionBarTop));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * False until the service has a voice client object, which guards the read of bServiceBound.
     */
    private boolean isBound() {
        return service.get().iVoIPClient != null && service.get().iVoIPClient.bServiceBound;
    }

    /**
     * A full tap, a down then an up, with the looper run after each.
     */
    private static void touch(View view) {
        touchDown(view, MotionEvent.ACTION_DOWN);
        touchDown(view, MotionEvent.ACTION_UP);
    }

    /**
     * Builds a MotionEvent at (1,1) using the current uptime as both down time and event time, and
     * dispatches it straight to the view. The looper then runs, so work the view posted is done.
     */
    private static void touchDown(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle();
    }

    /**
     * The fragment in the main container, used to tell which screen is showing.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    /**
     * Opens LoginDialog from the rlLogin row, waits until it shows, types the password and presses
     * login. idle() only starts the login, so callers wait for its outcome themselves.
     */
    private void logIn(String password) {
        activity.findViewById(R.id.rlLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }
}
