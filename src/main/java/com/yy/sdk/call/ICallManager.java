package com.yy.sdk.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallStartUIInfo;

/**
 * The service's one-to-one and group call control. The service hands it out as a binder inside
 * the app's own process, where Stub.asInterface gives back the object itself.
 */
public interface ICallManager extends IInterface {
    int startCall(boolean isGroupCall, String to, int calltype) throws RemoteException;

    int answerCall(boolean accept, int ssrcid, int type) throws RemoteException;

    boolean stopCall(int reason, int ssrcid) throws RemoteException;

    boolean onUIStarted(int ssrcid) throws RemoteException;

    boolean onUIPing(int ssrcid) throws RemoteException;

    boolean ackCallMsg(int messageId) throws RemoteException;

    boolean exChangeInfo(int to, String action, String val, int ssrcid) throws RemoteException;

    boolean joinChannel(int sid, int calltype, int ssrcid) throws RemoteException;

    boolean leaveChannel(int sid, int ssrcid) throws RemoteException;

    boolean regetMsList(int sid, int ssrcid) throws RemoteException;

    void setCallListener(ICallListener l) throws RemoteException;

    boolean getIncomingCall(CallStartUIInfo info, int ssrcid) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallManager {
        private static final String DESCRIPTOR = "com.yy.sdk.call.ICallManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object behind the binder; null for none or for one of another process. */
        public static ICallManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICallManager ? (ICallManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
