/*
 * Bridges the app to an external push-to-talk voice service, driving it through service-start
 * intents and a bound AIDL interface. Callers supply connection data with setConnectionData, then
 * call setConnected(true); this starts the service with a connect intent and binds to it. Once
 * bound, the client registers mBIPRCallback, which forwards PTT, connection-state and call events
 * to the UI callback. Press, SOS and mute requests go through mBIPRService and do nothing while
 * unbound, and a one-second Handler loop releases a held PTT once the configured timeout has
 * passed.
 */
package com.galdavex.ivoip.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import bipr.client.service.IBIPRChannel;
import bipr.client.service.IBIPRService;
import bipr.client.service.IBIPRServiceResult;
import bipr.client.service.IBIPRUser;

import java.util.List;

public class IVoIPClient {

    private static final String TAG = "iVoIP";

    /**
     * Remote interface, set in onServiceConnected and cleared in onServiceDisconnected, so every
     * use must allow for null.
     */
    protected IBIPRService mBIPRService;
    public boolean bServiceBound;

    private Context context = null;

    //actively being PTT pressed
    private boolean bPTTRequested = false;
    /**
     * True only between setConnectionData and the next disconnect, so data must be set again
     * before each reconnect.
     */
    private boolean bConnectionDataSet = false;
    /**
     * Time of the latest pressPTT, read by every running timer loop.
     */
    private long timerStarted = 0;

    /**
     * Remembers that a connect was requested, so repeated setConnected(true) calls don't start the
     * service again.
     */
    private boolean bShouldBeConnected = false;

    /**
     * Fetched only when the connection state reported is 3.
     */
    private IBIPRUser currentUser;

    private String host;
    private int port;
    private String username;
    private String password;

    //callback to update UI
    private IVoIPClientInterface callback;


    /**
     * Receives the service events for the UI; it is called from the remote callback and the
     * service connection, not only from the caller's own requests.
     */
    public interface IVoIPClientInterface {
        void pttUpdate(int session, String name);
        void sosUpdate(int level, String name);

        void connectionStateChange(int newState);
    }

    /**
     * Callback stub the service calls; events with no UI meaning are left empty.
     */
    protected IBIPRServiceResult mBIPRCallback = new IBIPRServiceResult.Stub() {
        @Override
        public void updateUser(IBIPRUser user) {
        }

        @Override
        public void onPttUpdate(int session, String name) {
            Log.d(TAG,"PTT update: " + session +"," + name);
            callback.pttUpdate(session, name);
        }

        @Override
        public void onConnectionState(int eState) throws RemoteException {
            Log.d(TAG,"Connection state "+eState);
            callback.connectionStateChange(eState);

            // State 3 is the only state at which the current user is refreshed, which feeds
            // getCurrentUserId.
            if (eState == 3) currentUser = mBIPRService.getCurrentUser();
        }

        @Override
        public void onCallReqReceived(IBIPRUser user, List<IBIPRUser> participants, int callType) throws RemoteException {
            //immidiately confirm Call
            mBIPRService.sendCallResponse(true);

            // Incoming calls are accepted before the UI hears of them; sosUpdate with level 1 and
            // the caller's name marks the call as active.
            callback.sosUpdate(1, user.name);
        }

        @Override
        public void onCallResReceived(int participantCount, int callType) {
        }

        @Override
        public void onCallMissedWhenBusyReceived(int missedCalls) {
        }

        @Override
        public void updateChannel(IBIPRChannel channel) {
        }

        @Override
        public void onCallEndReceived(int missedCallNotificationCount, int callType) {
            // A call end resets the UI: SOS level 0 and PTT session -1 with empty names.
            callback.sosUpdate(0, "");
            callback.pttUpdate(-1, "");
        }
    };

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            // The connected flag and the binder are cleared first, so later requests become no-ops
            // until the service reconnects.
            bServiceConnected = false;
            mBIPRService = null;
            int result = 0;
            try{
                result = mBIPRService.getConnectionState();
            } catch (java.lang.Exception e){
                e.printStackTrace();
                unBind();
            }
            callback.connectionStateChange(result);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"Service connected");
            mBIPRService = IBIPRService.Stub.asInterface(service);
            bServiceConnected = true;
            try {
                // The callback is registered before the state is read, so no state change after
                // binding is missed.
                mBIPRService.registerCallBack(mBIPRCallback);

                int result = mBIPRService.getConnectionState();
                callback.connectionStateChange(result);
                // The current state is pushed to the UI at once; with state 3 the current user is
                // also loaded, as in onConnectionState.
                if (result != 0){
                    if (result == 3) {
                        currentUser = mBIPRService.getCurrentUser();
                    }

                }

            }  catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
    };

    private boolean bServiceConnected;

    public IVoIPClient(Context ct, IVoIPClientInterface vc){
        context = ct;
        callback = vc;
    }

    public boolean bind(){
        Intent in = new Intent();
        in.setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
        in.setAction("bipr.client.service.UI_CONNECTED");
        // BIND_AUTO_CREATE creates the service if it isn't running; the bindService result is kept
        // as the bound flag.
        return (bServiceBound = context.bindService(in, serviceConnection, Context.BIND_AUTO_CREATE));
    }

    public void unBind() {
        // Unbinding is done only when bound, since Android throws on unbinding a connection that
        // isn't bound.
        if (bServiceBound && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        bServiceBound = false;
    }

    /**
     * Starts the service with the stored host, port and credentials as intent extras, sending the
     * username as the alias too, and asks it to log under external storage.
     */
    private void connect(){
        Log.d(TAG, "Connect");
        String logFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/com/galdavex/bipr/service/";
        Intent in = new Intent();

        in.setClassName("de.vontis.vontis", "de.vontis.vontis.service.MumbleService");
        in.setAction("mumbleclient.action.CONNECT");
        in.putExtra("mumbleclient.extra.HOST", host);
        in.putExtra("mumbleclient.extra.PORT", port);
        in.putExtra("mumbleclient.extra.USERNAME", username);
        in.putExtra("mumbleclient.extra.PASSWORD", password);
        in.putExtra("mumbleclient.extra.NAME_ALIAS", username);
        in.putExtra("mumbleclient.extra.APPLICATION_TYPE", 0);
        in.putExtra("mumbleclient.extra.KEYSTORE_FILE", "");
        in.putExtra("mumbleclient.extra.KEYSTORE_PASSWORD", "");
        in.putExtra("mumbleclient.extra.APPLICATION_NAME", "");
        in.putExtra("mumbleclient.extra.APPLICATION_PACKAGE", "");
        in.putExtra("mumbleclient.extra.LOGGING_FOLDER", logFolder);
        in.putExtra("mumbleclient.extra.AUDIO_STREAM", 3);
        in.putExtra("mumbleclient.extra.USE_SPLUNK_MINT", true);

        context.startService(in);

        // Binding after the start means the callback gets registered even when connect() runs
        // before any explicit bind().
        if (!bServiceBound) {
            Log.d(TAG, "Binding service in connect()");
            bind();
        }
    }

    /**
     * Clears both flags, so a later connect needs fresh connection data; the remote disconnect is
     * skipped if unbound.
     */
    private void disconnect(){
        bShouldBeConnected = false;
        bConnectionDataSet = false;
        try {
            if (mBIPRService != null) mBIPRService.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pressPTT(boolean down) {

        Log.d(TAG,"pressPTT "+down);
        bPTTRequested = down;
        // Each press restarts the timeout window and starts a new one-second loop, even when
        // releasing.
        timerStarted = System.currentTimeMillis();
        timerActive();

        try {
            if (mBIPRService != null) mBIPRService.sendPttRequest(bPTTRequested);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //checks every second and releases PTT once the configured timeout has passed
    private void timerActive() {
        // The Handler attaches to the calling thread's Looper, so pressPTT must run on a thread
        // that has one.
        Handler han = new Handler();
        han.postDelayed(() -> {
                if (bPTTRequested) {
                    // With a timeout of 5000 ms and a press at t=0, ticks at 1 s to 4 s repeat and
                    // the tick at about 5 s releases; a release by the user instead ends the loop
                    // at its next tick, since the flag is false.
                    if (System.currentTimeMillis() - timerStarted >= NetCabSettings.getPttTimeout()) {
                        pressPTT(false);
                    } else {
                        timerActive();
                    }
                }
        } , 1000);
    }

    public void triggerSOSBroadcast(){
        Log.d(TAG,"triggerSOSBroadcast");
        try {
            if (mBIPRService != null){
                // Starts the SOS call through the service and resets the UI PTT display to session
                // -1.
                mBIPRService.individualCall("",4);
                callback.pttUpdate(-1,"");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void endSOSBroadcast(){
        Log.d(TAG,"endSOSBroadcast");
        try {
            if (mBIPRService != null){
                mBIPRService.sendCallEnd();
                callback.pttUpdate(-1, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentUserId() {
        // 0 stands for no known user.
        if (currentUser != null) return currentUser.session;
        return 0;
    }

    /** Setters !!! */
    public void setConnectionData(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;

        // Only marks the data as ready; connecting waits for setConnected(true).
        bConnectionDataSet = true; //we can connect now
    }

    public void setConnected(boolean connected) {
        // Connects only on a rising request with data present; setConnected(true) without data
        // does nothing.
        if (connected && bConnectionDataSet && !bShouldBeConnected) {
            connect();
        }
        else {
            if (!connected) disconnect();
        }

        // A request without data leaves the flag false, so a later call after setConnectionData
        // still connects.
        bShouldBeConnected = connected && bConnectionDataSet;
    }

    public String getServiceVersion(){
        String result;
        try{
            // When unbound, the null binder throws and the result is the string "exception".
            result = mBIPRService.getServiceVersion();
        } catch(NullPointerException | RemoteException e){
            e.printStackTrace();
            result = "exception";
        }
        return result;
    }

    public String getServiceVersionCode() {
        String result = "";
        try{
            // The result stays empty when the remote call fails.
            result = mBIPRService.getServiceVersionCode();
        } catch (RemoteException e){
            e.printStackTrace();
        }
        Log.d(TAG, "versionCode = " + result);
        return result;
    }

    public int getConnectionState() {
        // -1 is returned when unbound, since the null binder's exception is caught.
        int result = -1;
        try{
            Log.d(TAG, "getConnectionState: " + mBIPRService.getConnectionState());
        }catch (RemoteException e){
            Log.d(TAG, "getConnectionState: ?");
            e.printStackTrace();
        }catch(NullPointerException e){

        }
        try{
            result = mBIPRService.getConnectionState();
        } catch (RemoteException e){
            e.printStackTrace();
        } catch(NullPointerException e){

        }

        return result;
    }

    public void setOutputMuted(boolean muted) {
        Log.d(TAG, "setOutputMuted: " + muted);
        try{
            // Ignored while unbound; the remote method name is spelled as the interface declares
            // it.
            if (mBIPRService != null) mBIPRService.setOutputMutted(muted);
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }
}
