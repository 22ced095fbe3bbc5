package com.yy.sdk.linkd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Takes the linkd packets of the uris it is registered for. The service hands it out as a binder inside the app's own process, where
 * Stub.asInterface gives back the object itself.
 */
public interface IUriDataHandler extends IInterface {
    void onData(int uri, byte[] data, boolean hasHead) throws RemoteException;


    public static abstract class Stub extends Binder implements IUriDataHandler {
        private static final String DESCRIPTOR = "com.yy.sdk.linkd.IUriDataHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static IUriDataHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IUriDataHandler ? (IUriDataHandler) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
