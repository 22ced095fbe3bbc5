/*
 * Declares the call events as an Android binder interface, so every method may throw
 * RemoteException. Stub registers the implementation under DESCRIPTOR with attachInterface, so
 * queryLocalInterface on it returns the object itself.
 */
package com.yy.sdk.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

/** Call events that CallManager hands to the app, one at a time until each is acked. */
public interface ICallListener extends IInterface {
    /**
     * The start info carries the sid and the set-up timestamps, and mi carries the media server
     * details.
     */
    void onCallStartAV(CallStartAVInfo ai, PYYMediaServerInfo mi) throws RemoteException;

    void onCallReject(CallRejectInfo cri) throws RemoteException;

    void onCallRegetRes(int sid, PYYMediaServerInfo mi) throws RemoteException;

    void onCallExchange(CallExChangeInfo cei) throws RemoteException;

    void onCallEnd(CallEndInfo cei) throws RemoteException;

    void onCallAlerting(CallAlertingInfo cai) throws RemoteException;

    void onCallAccept(CallAcceptInfo cai) throws RemoteException;

    void onCallIdle(int seq) throws RemoteException;

    void onCallIncoming(CallStartUIInfo csui) throws RemoteException;

    void onCallPingRes(int seq) throws RemoteException;

    /**
     * Adds no transaction handling of its own; asBinder returns the Stub, so listener and binder
     * are one object.
     */
    public static abstract class Stub extends Binder implements ICallListener {
        private static final String DESCRIPTOR = "com.yy.sdk.call.ICallListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
