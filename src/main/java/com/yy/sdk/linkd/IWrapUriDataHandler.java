package com.yy.sdk.linkd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Takes the bodies that came wrapped in a PCS_WrapRequest, by inner uri. The service hands it out as a binder inside the app's own process, where
 * Stub.asInterface gives back the object itself.
 */
public interface IWrapUriDataHandler extends IInterface {
    void onWrappedData(int uri, byte[] data) throws RemoteException;


    public static abstract class Stub extends Binder implements IWrapUriDataHandler {
        private static final String DESCRIPTOR = "com.yy.sdk.linkd.IWrapUriDataHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static IWrapUriDataHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IWrapUriDataHandler ? (IWrapUriDataHandler) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
