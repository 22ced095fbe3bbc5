package com.yy.sdk.config;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The signed-in user's settings. The service hands it out as a binder inside the app's own process, where
 * Stub.asInterface gives back the object itself.
 */
public interface IConfig extends IInterface {
    int uid() throws RemoteException;

    String name() throws RemoteException;

    byte[] cookie() throws RemoteException;

    boolean isCookieValid() throws RemoteException;

    boolean isKeepingBackground() throws RemoteException;

    int appId() throws RemoteException;

    int clientIp() throws RemoteException;

    String deviceId() throws RemoteException;


    public static abstract class Stub extends Binder implements IConfig {
        private static final String DESCRIPTOR = "com.yy.sdk.config.IConfig";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static IConfig asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IConfig ? (IConfig) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
