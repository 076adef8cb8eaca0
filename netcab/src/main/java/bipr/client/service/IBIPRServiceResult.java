/*
 * Defines the callbacks by which a service reports push-to-talk, call, user, channel and
 * connection events to a client, following the Android binder Stub and Proxy pattern. The
 * receiving side subclasses Stub, whose onTransact unpacks each incoming Parcel and calls the
 * matching method. The sending side wraps an IBinder with asInterface and calls methods on the
 * resulting Proxy, which packs the arguments and calls transact. Proxy and Stub must write and
 * read arguments in the same order under the same transaction code. A process-wide default
 * implementation can stand in when a transaction is not handled.
 */
package bipr.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * <p> Remote interface
 * to send information about user or channel state to receiver
 */
public interface IBIPRServiceResult extends IInterface {

    void onPttUpdate(int session, String mode) throws RemoteException;
    void onCallResReceived(int session, int user) throws RemoteException;
    /**
     * cuser and participantList travel in both directions: the receiver's values are written into
     * the reply, and the Proxy copies them back into the caller's own objects.
     */
    void onCallReqReceived(IBIPRUser cuser, List<IBIPRUser> participantList, int user) throws RemoteException;
    void onCallEndReceived(int session, int user) throws RemoteException;
    void onCallMissedWhenBusyReceived(int userId) throws RemoteException;
    void updateUser(IBIPRUser user) throws RemoteException;
    void updateChannel(IBIPRChannel channel) throws RemoteException;
    void onConnectionState(int connectionState) throws RemoteException;

    /**
     * Receiving side: an implementation extends Stub, is handed out as an IBinder, and gets each
     * incoming call dispatched through onTransact.
     */
    abstract class Stub extends Binder implements IBIPRServiceResult {
        /**
         * Interface token written at the start of every request and checked by enforceInterface,
         * so it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "bipr.client.service.IBIPRServiceResult";
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and sender and receiver must
         * share the same numbering; reordering or inserting codes breaks calls with any peer that
         * uses different values.
         */
        static final int TRANSACTION_onPttUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCallResReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCallReqReceived = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onCallEndReceived = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onCallMissedWhenBusyReceived = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_updateUser = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_updateChannel = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onConnectionState = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, so asInterface in the
            // same process returns it directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an bipr.client.service.IBIPRServiceResult interface,
         * generating a proxy if needed.
         */
        public static IBIPRServiceResult asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder lives in this process and
            // was attached with this descriptor; calls then skip parceling entirely.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBIPRServiceResult))) {
                return ((IBIPRServiceResult) iin);
            }
            // Otherwise the binder is remote, and a Proxy marshals every call.
            return new IBIPRServiceResult.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPttUpdate: {
                    // enforceInterface throws SecurityException if the request did not begin with
                    // the DESCRIPTOR token.
                    data.enforceInterface(DESCRIPTOR);
                    this.onPttUpdate(data.readInt(), data.readString());
                    // writeNoException marks success in the reply, and the Proxy's readException
                    // consumes this marker before reading anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallResReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallResReceived(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallReqReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    IBIPRUser _arg0;
                    // A leading int signals presence: 0 means the sender passed null, and any
                    // other value means an IBIPRUser follows.
                    if ((0 != data.readInt())) {
                        _arg0 = IBIPRUser.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    List<IBIPRUser> _arg2;
                    // createTypedArrayList returns null when the sender wrote a null list.
                    _arg2 = data.createTypedArrayList(IBIPRUser.CREATOR);
                    int _arg3;
                    _arg3 = data.readInt();
                    this.onCallReqReceived(_arg0, _arg2, _arg3);
                    reply.writeNoException();
                    // After the call, the user and the list are written back so the Proxy can copy
                    // them into the caller's objects; the flag-then-user-then-list order must
                    // match the Proxy's reads.
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this as a returned value, though
                        // IBIPRUser.writeToParcel ignores its flags argument.
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    reply.writeTypedList(_arg2);
                    return true;
                }
                case TRANSACTION_onCallEndReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallEndReceived(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallMissedWhenBusyReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCallMissedWhenBusyReceived(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Uses the same null flag and write-back scheme as the call-request case, for a
                // single user.
                case TRANSACTION_updateUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBIPRUser _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = IBIPRUser.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.updateUser(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Uses the same scheme for a channel and relies on IBIPRChannel's CREATOR,
                // writeToParcel and readFromParcel handling the same layout.
                case TRANSACTION_updateChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    IBIPRChannel _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = IBIPRChannel.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.updateChannel(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnectionState(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the framework's own codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBIPRServiceResult {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPttUpdate(int session, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(session);
                    _data.writeString(message);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation is registered, is the call routed
                    // to it locally instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPttUpdate, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPttUpdate(session, message);
                        return;
                    }
                    // Rethrows any exception that the remote side recorded in place of the success
                    // marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallResReceived(int session, int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(session);
                    _data.writeInt(user);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallResReceived, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallResReceived(session, user);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallReqReceived(IBIPRUser cuser, List<IBIPRUser> participantList, int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the user, or just 0 for null, to match the Stub's
                    // presence check.
                    if ((cuser != null)) {
                        _data.writeInt(1);
                        cuser.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeTypedList(participantList);
                    _data.writeInt(user);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallReqReceived, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallReqReceived(cuser,participantList, user);
                        return;
                    }
                    _reply.readException();
                    // Copies the receiver's version of cuser back into the caller's object. The
                    // Stub writes a non-zero flag only when it received a non-null user, so cuser
                    // is non-null whenever this branch runs.
                    if ((0 != _reply.readInt())) {
                        cuser.readFromParcel(_reply);
                    }
                    // readTypedList fills participantList in place with the list the receiver
                    // wrote back.
                    _reply.readTypedList(participantList, IBIPRUser.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallEndReceived(int session, int user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(session);
                    _data.writeInt(user);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallEndReceived, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallEndReceived(session, user);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallMissedWhenBusyReceived(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallMissedWhenBusyReceived, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallMissedWhenBusyReceived(userId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateUser(IBIPRUser user) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((user != null)) {
                        _data.writeInt(1);
                        user.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateUser, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateUser(user);
                        return;
                    }
                    _reply.readException();
                    // Writes the user back as in onCallReqReceived, updating the caller's object
                    // in place.
                    if ((0 != _reply.readInt())) {
                        user.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateChannel(IBIPRChannel channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((channel != null)) {
                        _data.writeInt(1);
                        channel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateChannel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateChannel(channel);
                        return;
                    }
                    _reply.readException();
                    // Writes the channel back in the same way, updating the caller's IBIPRChannel
                    // in place.
                    if ((0 != _reply.readInt())) {
                        channel.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onConnectionState(int connectionState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(connectionState);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onConnectionState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onConnectionState(connectionState);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy, set at most once through
             * Stub.setDefaultImpl.
             */
            public static IBIPRServiceResult sDefaultImpl;
        }

        /**
         * Installs the fallback once: a second call while one is already set throws
         * IllegalStateException, and passing null leaves it unset and returns false. Example:
         * setDefaultImpl(new Default()) returns true, and any later call throws.
         */
        public static boolean setDefaultImpl(IBIPRServiceResult impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the registered fallback, or null if none has been set.
         */
        public static IBIPRServiceResult getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation.
     */
    class Default implements IBIPRServiceResult {
        /**
         * Not backed by a binder, so it returns null; used as the default implementation, it makes
         * unhandled calls do nothing.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onPttUpdate(int session, String mode) throws RemoteException {
        }

        @Override
        public void onCallResReceived(int session, int user) throws RemoteException {
        }

        @Override
        public void onCallReqReceived(IBIPRUser cuser, List<IBIPRUser> participantList, int user) throws RemoteException {
        }

        @Override
        public void onCallEndReceived(int session, int user) throws RemoteException {
        }

        @Override
        public void onCallMissedWhenBusyReceived(int userId) throws RemoteException {
        }

        @Override
        public void updateUser(IBIPRUser user) throws RemoteException {
        }

        @Override
        public void updateChannel(IBIPRChannel channel) throws RemoteException {
        }

        @Override
        public void onConnectionState(int connectionState) throws RemoteException {
        }
    }
}
