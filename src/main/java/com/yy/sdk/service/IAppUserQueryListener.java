/*
 * Delivers the outcome of a user lookup across a Binder boundary as one of two one-way callbacks:
 * success with an int array and a string array, or failure with no data. Stub.asInterface turns a
 * received IBinder into this interface. Proxy packs the interface token and arguments into a
 * Parcel under a transaction code. On the receiving side, Stub.onTransact checks the token, reads
 * the same values in the same order and calls the implementation.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppUserQueryListener extends IInterface {

    void onQuerySucceed(int[] uids, String[] names) throws RemoteException;

    void onQueryFailed() throws RemoteException;

    public static abstract class Stub extends Binder implements IAppUserQueryListener {

        /**
         * Both sides must use this exact string, because writeInterfaceToken and enforceInterface
         * compare it on every call.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.service.IAppUserQueryListener";

        /**
         * These codes are what Proxy and onTransact agree on. Renumbering one side breaks callers
         * built against the other.
         */
        static final int TRANSACTION_onQuerySucceed = 1;
        static final int TRANSACTION_onQueryFailed = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppUserQueryListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Stub registered itself under DESCRIPTOR in its constructor, so this finds it only
            // when the binder lives in the same process. A remote binder yields null and gets
            // wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAppUserQueryListener) {
                return (IAppUserQueryListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onQuerySucceed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the Proxy's writes: the int array first, then the string
                    // array. A null array written by the sender comes back as null.
                    int[] _arg0 = data.createIntArray();
                    String[] _arg1 = data.createStringArray();
                    this.onQuerySucceed(_arg0, _arg1);
                    return true;
                }

                case TRANSACTION_onQueryFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onQueryFailed();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppUserQueryListener {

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
            public void onQuerySucceed(int[] uids, String[] yyNumbers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(uids);
                    _data.writeStringArray(yyNumbers);
                    // The call is one-way with a null reply Parcel, so it returns without waiting
                    // for the listener to run.
                    mRemote.transact(Stub.TRANSACTION_onQuerySucceed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onQueryFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onQueryFailed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
