package com.yy.sdk.linkd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.yy.sdk.service.IResultListener;

/**
 * The linkd connection: its state, and packets by uri. The service hands it out as a binder inside the app's own process, where
 * Stub.asInterface gives back the object itself.
 */
public interface ILinkd extends IInterface {
    void connect(IResultListener listener) throws RemoteException;

    int connectState() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void disconnect() throws RemoteException;

    boolean isInSleepMode() throws RemoteException;

    boolean send(byte[] data) throws RemoteException;

    boolean ensureSend(byte[] data, int resUri) throws RemoteException;

    void regUriHandler(int uri, IUriDataHandler h) throws RemoteException;

    void unregUriHandler(int uri, IUriDataHandler h) throws RemoteException;

    void regWrapUriHandler(int uri, IWrapUriDataHandler h) throws RemoteException;

    void unregWrapUriHandler(int uri, IWrapUriDataHandler h) throws RemoteException;


    public static abstract class Stub extends Binder implements ILinkd {
        private static final String DESCRIPTOR = "com.yy.sdk.linkd.ILinkd";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static ILinkd asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ILinkd ? (ILinkd) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
