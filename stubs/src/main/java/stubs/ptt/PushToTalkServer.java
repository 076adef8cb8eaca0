package stubs.ptt;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the external push-to-talk app (its bound service, action
 * "bipr.client.service.UI_CONNECTED") and the voice server behind it: the binder the app binds to,
 * speaking the service's interface ("bipr.client.service.IBIPRService") parcel by parcel. It keeps
 * the app's results callback and what the app asked for (push-to-talk presses, SOS calls, call
 * ends; the one start() made prints each), and sends the app connection states, talking users and incoming SOS calls.
 */
public class PushToTalkServer extends Binder {

    private static final String DESCRIPTOR = "bipr.client.service.IBIPRService";
    private static final String CALLBACK_DESCRIPTOR = "bipr.client.service.IBIPRServiceResult";
    /** Connected, as the service reports it. */
    public static final int STATE_CONNECTED = 3;
    /** The call type of an SOS call. */
    public static final int CALL_SOS = 4;

    private static PushToTalkServer sStarted;

    private IBinder callback;
    private int connectionState;
    private final int session;
    private final String userName;
    /** What the app asked for, in order: "ptt:true", "call:<user>:<type>", "callEnd", "answer:true", "disconnect". */
    public final List<String> requests = new ArrayList<>();

    public PushToTalkServer(int session, String userName) {
        this.session = session;
        this.userName = userName;
    }

    /**
     * Starts one stand-in (session 1) whose voice server, this stand-in, is up: it reports itself
     * connected. stubs.host.Launch binds it as the push-to-talk app's service.
     */
    public static synchronized void start() {
        if (sStarted != null) return;
        sStarted = new PushToTalkServer(1, "Unit 101");
        sStarted.connectionState = STATE_CONNECTED;
        System.out.println("Push-to-talk stand-in, connected to its voice server");
    }

    /** The stand-in start() made, or null. */
    public static PushToTalkServer started() {
        return sStarted;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 10) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0: // registerCallBack
                callback = data.readStrongBinder();
                reply.writeNoException();
                break;
            case 1: // getConnectionState
                reply.writeNoException();
                reply.writeInt(connectionState);
                break;
            case 2: // getCurrentUser
                reply.writeNoException();
                reply.writeInt(1);
                writeUser(reply, session, userName);
                break;
            case 3: // sendCallResponse
                record("answer:" + (data.readInt() != 0));
                reply.writeNoException();
                break;
            case 4: // disconnect
                record("disconnect");
                connectionState = 0;
                reply.writeNoException();
                break;
            case 5: // sendPttRequest
                record("ptt:" + (data.readInt() != 0));
                reply.writeNoException();
                break;
            case 6: // individualCall
                record("call:" + data.readString() + ":" + data.readInt());
                reply.writeNoException();
                break;
            case 7: // sendCallEnd
                record("callEnd");
                reply.writeNoException();
                break;
            case 8: // getServiceVersion
            case 9: // getServiceVersionCode
                reply.writeNoException();
                reply.writeString("1");
                break;
            default: // setOutputMutted
                record("muted:" + (data.readInt() != 0));
                reply.writeNoException();
                break;
        }
        return true;
    }

    private synchronized void record(String request) {
        requests.add(request);
        if (this == sStarted) System.out.println("Push-to-talk stand-in is asked: " + request);   // for the person running the start command
    }

    /**
     * The voice server's connection changes to state and the app is told.
     */
    public void setConnectionState(int state) throws RemoteException {
        connectionState = state;
        Parcel data = callbackCall();
        data.writeInt(state);
        sendToApp(7, data);
    }

    /**
     * A unit starts talking (session -1: nobody talks).
     */
    public void pttUpdate(int talkingSession, String name) throws RemoteException {
        Parcel data = callbackCall();
        data.writeInt(talkingSession);
        data.writeString(name);
        sendToApp(0, data);
    }

    /**
     * Another unit calls with an SOS.
     */
    public void sosCall(int callerSession, String callerName) throws RemoteException {
        Parcel data = callbackCall();
        data.writeInt(1);
        writeUser(data, callerSession, callerName);
        data.writeInt(0); // no other participants
        data.writeInt(CALL_SOS);
        sendToApp(2, data);
    }

    /**
     * The current call ends.
     */
    public void callEnd() throws RemoteException {
        Parcel data = callbackCall();
        data.writeInt(0);
        data.writeInt(CALL_SOS);
        sendToApp(3, data);
    }

    private Parcel callbackCall() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
        return data;
    }

    private void sendToApp(int method, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            if (callback == null) {
                throw new RemoteException("no app registered");
            }
            callback.transact(FIRST_CALL_TRANSACTION + method, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * A user as the service parcels one: a leading 0, session, id, online, name, alias, average,
     * talking state, user type, last channel, six flags and the channel list.
     */
    private static void writeUser(Parcel p, int session, String name) {
        p.writeInt(0);
        p.writeInt(session);
        p.writeInt(session);
        p.writeInt(1);
        p.writeString(name);
        p.writeString(name);
        p.writeFloat(0f);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        p.writeBooleanArray(new boolean[6]);
        p.writeList(new ArrayList<Integer>());
    }
}
