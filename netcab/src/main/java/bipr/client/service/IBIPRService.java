/*
 * Client side of a Binder interface. Stub.asInterface turns an IBinder into an IBIPRService: it
 * returns the local object when the binder belongs to this process and otherwise builds a Proxy
 * that turns each method into a transaction. Every Proxy method goes through call, which writes
 * the interface token and the arguments, transacts, and rethrows any exception the service
 * reported. The method then reads its typed result from the reply and recycles it. Transaction
 * codes and argument order have to match what the service side reads.
 */
package bipr.client.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of the push-to-talk service: connection state, the current user, push-to-talk,
 * calls and the results callback.
 */
public interface IBIPRService extends IInterface {

    void registerCallBack(IBIPRServiceResult callback) throws RemoteException;
    int getConnectionState() throws RemoteException;
    IBIPRUser getCurrentUser() throws RemoteException;
    void sendCallResponse(boolean accept) throws RemoteException;
    void disconnect() throws RemoteException;
    void sendPttRequest(boolean pressed) throws RemoteException;
    void individualCall(String user, int type) throws RemoteException;
    void sendCallEnd() throws RemoteException;
    String getServiceVersion() throws RemoteException;
    String getServiceVersionCode() throws RemoteException;
    void setOutputMutted(boolean muted) throws RemoteException;

    abstract class Stub {
        /**
         * Written at the head of every request, and the key that queryLocalInterface looks up.
         */
        static final String DESCRIPTOR = "bipr.client.service.IBIPRService";
        /**
         * Codes are positional, in the order of the methods above.
         */
        static final int TRANSACTION_registerCallBack = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getConnectionState = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getCurrentUser = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendCallResponse = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendPttRequest = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_individualCall = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_sendCallEnd = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getServiceVersion = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getServiceVersionCode = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setOutputMutted = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public static IBIPRService asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The binder lives in this process, so the object is used directly and no marshalling
            // takes place.
            if (iin instanceof IBIPRService) {
                return (IBIPRService) iin;
            }
            // A new Proxy is made on each call; it holds nothing but the binder.
            return new Proxy(obj);
        }

        private static class Proxy implements IBIPRService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call; the argument writer may be null. Returns the reply, positioned after
             * the exception header, for the caller to read and recycle.
             */
            private Parcel call(int code, java.util.function.Consumer<Parcel> args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args != null) {
                        args.accept(data);
                    }
                    // Flags of 0 make this a blocking two-way call, so the thread waits for the
                    // service's reply.
                    mRemote.transact(code, data, reply, 0);
                    // Throws any exception the service recorded in the reply header and moves the
                    // read position past that header, so typed results are read from the data that
                    // follows.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled whether or not the transaction succeeded.
                    data.recycle();
                }
            }

            @Override
            public void registerCallBack(IBIPRServiceResult callback) throws RemoteException {
                // A null callback is sent as a null binder instead of failing on asBinder. The
                // empty reply is still checked for exceptions before it is recycled.
                call(TRANSACTION_registerCallBack, d -> d.writeStrongBinder(callback != null ? callback.asBinder() : null)).recycle();
            }

            @Override
            public int getConnectionState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getConnectionState, null);
                int state = reply.readInt();
                reply.recycle();
                return state;
            }

            @Override
            public IBIPRUser getCurrentUser() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentUser, null);
                // A leading nonzero int means an IBIPRUser parcel follows and is read through its
                // CREATOR; zero yields null.
                IBIPRUser user = reply.readInt() != 0 ? IBIPRUser.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return user;
            }

            @Override
            public void sendCallResponse(boolean accept) throws RemoteException {
                // Booleans travel as ints: 1 for true, 0 for false.
                call(TRANSACTION_sendCallResponse, d -> d.writeInt(accept ? 1 : 0)).recycle();
            }

            @Override
            public void disconnect() throws RemoteException {
                call(TRANSACTION_disconnect, null).recycle();
            }

            @Override
            public void sendPttRequest(boolean pressed) throws RemoteException {
                call(TRANSACTION_sendPttRequest, d -> d.writeInt(pressed ? 1 : 0)).recycle();
            }

            @Override
            public void individualCall(String user, int type) throws RemoteException {
                // Argument order is the wire layout: the user string first, then the type int.
                call(TRANSACTION_individualCall, d -> {
                    d.writeString(user);
                    d.writeInt(type);
                }).recycle();
            }

            @Override
            public void sendCallEnd() throws RemoteException {
                call(TRANSACTION_sendCallEnd, null).recycle();
            }

            @Override
            public String getServiceVersion() throws RemoteException {
                // Both version calls read a single string from the reply; readString gives null if
                // the service wrote null.
                Parcel reply = call(TRANSACTION_getServiceVersion, null);
                String version = reply.readString();
                reply.recycle();
                return version;
            }

            @Override
            public String getServiceVersionCode() throws RemoteException {
                Parcel reply = call(TRANSACTION_getServiceVersionCode, null);
                String code = reply.readString();
                reply.recycle();
                return code;
            }

            @Override
            public void setOutputMutted(boolean muted) throws RemoteException {
                call(TRANSACTION_setOutputMutted, d -> d.writeInt(muted ? 1 : 0)).recycle();
            }
        }
    }
}
