package com.yy.sdk.lbs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The LBS service that hands out the linkd addresses. The service hands it out as a binder inside the app's own process, where
 * Stub.asInterface gives back the object itself.
 */
public interface ILbs extends IInterface {
    void selectLbs(int envIndex) throws RemoteException;

    boolean isConnected() throws RemoteException;


    public static abstract class Stub extends Binder implements ILbs {
        private static final String DESCRIPTOR = "com.yy.sdk.lbs.ILbs";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static ILbs asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ILbs ? (ILbs) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
