/*
 * Defines the main client-to-service Binder interface. Five methods fetch further service binders:
 * config, lbs, linkd, statManager and callManager. The others cover login, logout, background
 * mode, debug mode, message transmit and user queries. Proxy, used by the client process, marshals
 * each call into a Parcel with a transaction code. Stub.onTransact, in the service process, reads
 * the values back in the same order and invokes the implementation. Calls that return a value are
 * synchronous and exchange a reply Parcel. The rest are one-way. Listener objects passed to login
 * and queryUserByUid travel as binders, so the service calls back through ISdkClientListener and
 * IAppUserQueryListener proxies.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yy.sdk.call.ICallManager;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.lbs.ILbs;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.stat.IStatManager;

public interface IYYClient extends IInterface {

    IConfig config() throws RemoteException;

    ILbs lbs() throws RemoteException;

    ILinkd linkd() throws RemoteException;

    IStatManager statManager() throws RemoteException;

    ICallManager callManager() throws RemoteException;

    void login(String appId, String appSecret, int envType, int authType, String srcYyNumber, String srcToken, ISdkClientListener listener) throws RemoteException;

    void logout() throws RemoteException;

    void setKeepBackground(boolean keep, String keepActivityClsName) throws RemoteException;

    boolean isKeepBackground() throws RemoteException;

    int transmitMsg(String dstYyNumber, String msg) throws RemoteException;

    void setDebug(boolean isDebug) throws RemoteException;

    void queryUser(String yyNumber) throws RemoteException;

    void queryUserByUid(int[] yyUids, IAppUserQueryListener listener) throws RemoteException;

    /**
     * Subclassed by the service to receive calls. The constructor ties this object to DESCRIPTOR
     * so same-process lookups find it.
     */
    public static abstract class Stub extends Binder implements IYYClient {

        private static final String DESCRIPTOR = "com.yy.sdk.service.IYYClient";

        /**
         * Codes 1 to 13 pair each Proxy method with one onTransact case. Any change must be made
         * on both sides together.
         */
        static final int TRANSACTION_config = 1;
        static final int TRANSACTION_lbs = 2;
        static final int TRANSACTION_linkd = 3;
        static final int TRANSACTION_statManager = 4;
        static final int TRANSACTION_callManager = 5;
        static final int TRANSACTION_login = 6;
        static final int TRANSACTION_logout = 7;
        static final int TRANSACTION_setKeepBackground = 8;
        static final int TRANSACTION_isKeepBackground = 9;
        static final int TRANSACTION_transmitMsg = 10;
        static final int TRANSACTION_setDebug = 11;
        static final int TRANSACTION_queryUser = 12;
        static final int TRANSACTION_queryUserByUid = 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when the binder was created in this
         * process, and otherwise a Proxy that forwards over Binder.
         */
        public static IYYClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IYYClient) {
                return (IYYClient) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * One-way cases write nothing to reply, because their Proxy passes a null reply Parcel.
         * Only the cases for value-returning methods write writeNoException followed by the
         * result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_config: {
                    data.enforceInterface(DESCRIPTOR);
                    IConfig _result = this.config();
                    reply.writeNoException();
                    // A null result is written as a null binder. The Proxy's asInterface then
                    // turns it back into null.
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }

                case TRANSACTION_lbs: {
                    data.enforceInterface(DESCRIPTOR);
                    ILbs _result = this.lbs();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }

                case TRANSACTION_linkd: {
                    data.enforceInterface(DESCRIPTOR);
                    ILinkd _result = this.linkd();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }

                case TRANSACTION_statManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IStatManager _result = this.statManager();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }

                case TRANSACTION_callManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallManager _result = this.callManager();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }

                // The seven values are read in exactly the order Proxy.login writes them: two
                // strings, two ints, two strings, then a binder. Any reordering would shift every
                // later value.
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    // The listener arrives as a raw binder and is wrapped here, so callbacks from
                    // the service travel back to the client as one-way transactions.
                    ISdkClientListener _arg6 = ISdkClientListener.Stub.asInterface(data.readStrongBinder());
                    this.login(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    return true;
                }

                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    return true;
                }

                case TRANSACTION_setKeepBackground: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints, and any nonzero value is read as true. For example,
                    // keep = true is written as 1, and 0 != 1 gives true.
                    _arg0 = (0 != data.readInt());
                    String _arg1 = data.readString();
                    this.setKeepBackground(_arg0, _arg1);
                    return true;
                }

                case TRANSACTION_isKeepBackground: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isKeepBackground();
                    reply.writeNoException();
                    // Encodes the result as 1 or 0, which the Proxy turns back into a boolean with
                    // 0 != readInt.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_transmitMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // Unlike most calls that take arguments, this one waits for the implementation
                    // and sends its int result back in the reply.
                    int _result = this.transmitMsg(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_setDebug: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setDebug(_arg0);
                    return true;
                }

                case TRANSACTION_queryUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.queryUser(_arg0);
                    return true;
                }

                case TRANSACTION_queryUserByUid: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] _arg0 = data.createIntArray();
                    // A null listener binder stays null after asInterface, so the implementation
                    // must accept a missing listener.
                    IAppUserQueryListener _arg1 = IAppUserQueryListener.Stub.asInterface(data.readStrongBinder());
                    this.queryUserByUid(_arg0, _arg1);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IYYClient {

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
            public IConfig config() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IConfig _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call: the thread waits until onTransact has
                    // filled _reply.
                    mRemote.transact(Stub.TRANSACTION_config, _data, _reply, 0);
                    // Rethrows any exception the service recorded in the reply. It also reads past
                    // the no-exception header that writeNoException wrote, so it must come before
                    // reading the result.
                    _reply.readException();
                    // The returned binder is wrapped in its own interface. A same-process binder
                    // comes back as the local object, and a null one as null.
                    _result = IConfig.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Both Parcels are recycled in finally, even if transact or readException
                    // throws. _result is returned only after a normal exit from the try block.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ILbs lbs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ILbs _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_lbs, _data, _reply, 0);
                    _reply.readException();
                    _result = ILbs.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ILinkd linkd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ILinkd _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_linkd, _data, _reply, 0);
                    _reply.readException();
                    _result = ILinkd.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IStatManager statManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IStatManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_statManager, _data, _reply, 0);
                    _reply.readException();
                    _result = IStatManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ICallManager callManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ICallManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_callManager, _data, _reply, 0);
                    _reply.readException();
                    _result = ICallManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void login(String appId, String appKey, int requestTimeOut, int envType, String srcYyNumber, String srcToken, ISdkClientListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appKey);
                    _data.writeInt(requestTimeOut);
                    _data.writeInt(envType);
                    _data.writeString(srcYyNumber);
                    _data.writeString(srcToken);
                    // The listener goes as a binder so the service can call it later. A null
                    // listener is sent as a null binder.
                    _data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    // This is one-way, so login returns before the service acts on it. Its outcome
                    // reaches the client only through the listener's callbacks.
                    mRemote.transact(Stub.TRANSACTION_login, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_logout, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setKeepBackground(boolean keep, String activityClass) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0. The Stub reads it with 0 != readInt.
                    _data.writeInt((keep ? 1 : 0));
                    _data.writeString(activityClass);
                    mRemote.transact(Stub.TRANSACTION_setKeepBackground, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean isKeepBackground() throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isKeepBackground, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the Stub's 1/0 encoding: any nonzero int becomes true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int transmitMsg(String dstYyNumber, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dstYyNumber);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_transmitMsg, _data, _reply, 0);
                    _reply.readException();
                    // The int comes from the implementation's transmitMsg and is read only after
                    // readException has confirmed there was no exception.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDebug(boolean isDebug) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((isDebug ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_setDebug, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void queryUser(String dstNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dstNumber);
                    mRemote.transact(Stub.TRANSACTION_queryUser, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void queryUserByUid(int[] yyUids, IAppUserQueryListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeIntArray writes the length and then the elements. A null array is
                    // written so that createIntArray on the Stub side returns null.
                    _data.writeIntArray(yyUids);
                    // Results for this query come back through the listener's onQuerySucceed or
                    // onQueryFailed, not through a return value. This call is one-way and returns
                    // before the query runs.
                    _data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_queryUserByUid, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
