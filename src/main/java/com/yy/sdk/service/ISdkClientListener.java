/*
 * Carries connection and messaging events from the service side to a client listener over Binder.
 * There are seven event types, all sent one-way. Stub.asInterface gives either the local
 * implementation or a Proxy around a remote binder. Each Proxy method writes the interface token
 * and its arguments under a fixed transaction code. Stub.onTransact validates the token, reads the
 * arguments back in the same order and dispatches to the matching method. Nothing is written to a
 * reply, because every Proxy call passes a null reply Parcel and FLAG_ONEWAY.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkClientListener extends IInterface {

    public void onLinkdConnected() throws RemoteException;

    public void onLinkdDisconnected() throws RemoteException;

    public void onClientKicked() throws RemoteException;

    public void onClientFail(int reason) throws RemoteException;

    public void onClientTrasmitMessageRes(int msgId, int seq) throws RemoteException;

    public void onClientRecvTrasmitMessage(String srcAccount, String msg) throws RemoteException;

    public void onUserQueryResult(String userName, int res) throws RemoteException;

    public static abstract class Stub extends Binder implements ISdkClientListener {

        /**
         * The descriptor is written as the first item of every Parcel and checked by
         * enforceInterface. A client and service using different strings reject each other's
         * calls.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.service.ISdkClientListener";

        /**
         * Codes run from 1 to 7 and are the only link between a Proxy method and its onTransact
         * case. Adding an event means appending a new code on both sides.
         */
        static final int TRANSACTION_onLinkdConnected = 1;
        static final int TRANSACTION_onLinkdDisconnected = 2;
        static final int TRANSACTION_onClientKicked = 3;
        static final int TRANSACTION_onClientFail = 4;
        static final int TRANSACTION_onClientTrasmitMessageRes = 5;
        static final int TRANSACTION_onClientRecvTrasmitMessage = 6;
        static final int TRANSACTION_onUserQueryResult = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder registered under DESCRIPTOR in this process is
         * returned directly, so calls skip Parceling. Anything else is wrapped in a Proxy.
         */
        public static ISdkClientListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISdkClientListener) {
                return (ISdkClientListener) iin;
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
                // INTERFACE_TRANSACTION is the Binder-defined probe for a binder's descriptor, so
                // the answer goes into the reply even though no other case here writes one.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onLinkdConnected: {
                    // enforceInterface throws if the token at the head of the Parcel is not
                    // DESCRIPTOR, which stops a Parcel meant for another interface from being
                    // dispatched.
                    data.enforceInterface(DESCRIPTOR);
                    this.onLinkdConnected();
                    return true;
                }

                case TRANSACTION_onLinkdDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onLinkdDisconnected();
                    return true;
                }

                case TRANSACTION_onClientKicked: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onClientKicked();
                    return true;
                }

                case TRANSACTION_onClientFail: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The single int written by Proxy.onClientFail is read back as the reason.
                    _arg0 = data.readInt();
                    this.onClientFail(_arg0);
                    return true;
                }

                case TRANSACTION_onClientTrasmitMessageRes: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onClientTrasmitMessageRes(_arg0, _arg1);
                    return true;
                }

                // The two strings come back in write order, source account first, then message.
                // Swapping the reads would swap the values silently.
                case TRANSACTION_onClientRecvTrasmitMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onClientRecvTrasmitMessage(_arg0, _arg1);
                    return true;
                }

                case TRANSACTION_onUserQueryResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onUserQueryResult(_arg0, _arg1);
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a binder owned by another process. Every method here builds a fresh Parcel, sends
         * it without a reply Parcel and recycles it.
         */
        private static class Proxy implements ISdkClientListener {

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
            public void onLinkdConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return as soon as the Parcel is queued, so the
                    // caller never learns whether or when the listener ran.
                    mRemote.transact(Stub.TRANSACTION_onLinkdConnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onLinkdDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onLinkdDisconnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onClientKicked() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onClientKicked, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onClientFail(int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the reason as the only payload after the token, matching the single
                    // readInt in onTransact.
                    _data.writeInt(reason);
                    mRemote.transact(Stub.TRANSACTION_onClientFail, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onClientTrasmitMessageRes(int msgId, int seq) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgId);
                    // The order is msgId then seq. For example, msgId 5 and seq 9 are read as
                    // _arg0 = 5 and _arg1 = 9 and passed in that order.
                    _data.writeInt(seq);
                    mRemote.transact(Stub.TRANSACTION_onClientTrasmitMessageRes, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onClientRecvTrasmitMessage(String srcYyNumber, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This value is read by onTransact as _arg0, the srcAccount parameter.
                    _data.writeString(srcYyNumber);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_onClientRecvTrasmitMessage, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUserQueryResult(String queryYyNumber, int res) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(queryYyNumber);
                    _data.writeInt(res);
                    mRemote.transact(Stub.TRANSACTION_onUserQueryResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
