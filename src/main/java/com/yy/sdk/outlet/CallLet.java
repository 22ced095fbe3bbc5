/*
 * Exposes the bound service's call manager as static calls and relays its callbacks to the main
 * thread. Each command method fetches the manager from YYGlobals.callManager, forwards its
 * arguments unchanged and returns the service's answer. It falls back to a failure value when the
 * manager is null or the remote call throws RemoteException. That fetch itself throws
 * IllegalStateException when no service client is bound, and the methods let it escape.
 * setCallListener registers a binder stub whose callbacks repost every event onto the main looper
 * before the app's listener sees it.
 */
package com.yy.sdk.outlet;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.yy.sdk.call.ICallListener;
import com.yy.sdk.call.ICallManager;
import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

public class CallLet {
    /**
     * Created on the main looper, so every Runnable posted through it runs on the UI thread,
     * whatever binder thread delivered the event.
     */
    private static Handler sUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the service's int code, or CALL_ERR_UNKNOWN (-1) when the manager is null or the
     * remote call fails; for example, with no reachable manager the result stays -1, never
     * CALL_NO_ERR.
     */
    public static int startCall(boolean isGroupCall, String remote,
                                int type) {
        int ret = YYError.CALL_ERR_UNKNOWN;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.startCall(isGroupCall, remote, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same fallback as startCall, so a lost binder shows up as CALL_ERR_UNKNOWN rather than as an
     * exception.
     */
    public static int answerCall(boolean accept, int ssrcid,
                                 int type) {
        int ret = YYError.CALL_ERR_UNKNOWN;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.answerCall(accept, ssrcid, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The boolean commands from here on use false as their fallback, so a false result cannot tell
     * a refusal by the service apart from an unreachable manager.
     */
    public static boolean stopCall(int remoteReason, int ssrcid) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.stopCall(remoteReason, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Forwards ssrcId to the manager's onUIStarted and, like onUIPing below, returns false when
     * the manager is null or the call throws.
     */
    public static boolean onUIStarted(int ssrcId) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.onUIStarted(ssrcId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Runs on the caller's thread; unlike the listener callbacks, nothing here is posted to
     * sUIHandler.
     */
    public static boolean onUIPing(int ssrcId) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.onUIPing(ssrcId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Passes msgId straight through; no record of acknowledged ids is kept here, so repeated calls
     * with the same id all reach the service.
     */
    public static boolean ackCallMsg(int msgId) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.ackCallMsg(msgId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The action and val strings go to the service as given; null or empty values are not filtered
     * here.
     */
    public static boolean exChangeInfo(int to, String action,
                                       String val, int ssrcid) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.exChangeInfo(to, action, val, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * sid, callType and ssrcid are passed through as plain ints with no range check.
     */
    public static boolean joinChannel(int sid, int callType, int ssrcid) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.joinChannel(sid, callType, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The extra assignment in the catch matches the initial value, so the result is false on every
     * failure path.
     */
    public static boolean leaveChannel(int sid, int ssrcid) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.leaveChannel(sid, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * The boolean is all that this method returns; PYYMediaServerInfo values reach the app through
     * the onCallStartAV and onCallRegetRes callbacks below.
     */
    public static boolean regetMsList(int sid, int ssrcid) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                ret = callMgr.regetMsList(sid, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Registers one binder stub with the service that forwards each of the ten callbacks to
     * listener on the main thread. Returns true once the registration call completes, even when
     * listener is null, and false when the manager is missing or registration throws.
     */
    public static boolean setCallListener(final ICallListener listener) {
        boolean ret = false;
        ICallManager callMgr = YYGlobals.callManager();
        if (callMgr != null) {
            try {
                // A new stub is built on each call, so calling setCallListener again hands the
                // service a fresh object; the listener is captured by the stub rather than given
                // to the service.
                callMgr.setCallListener(new ICallListener.Stub() {
                    @Override
                    public void onCallStartAV(final CallStartAVInfo ai,
                                              final PYYMediaServerInfo mi)
                            throws RemoteException {
                        // With a null listener the event is dropped here, on the binder thread,
                        // without posting anything.
                        if (listener != null) {
                            // Posting returns at once, so the service's binder thread is not held
                            // while the app handles the event; ai and mi are final so the Runnable
                            // can read them later.
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A RemoteException thrown by the app's listener on the UI
                                        // thread is caught and printed, so it never travels back
                                        // to the service.
                                        listener.onCallStartAV(ai, mi);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallReject(final CallRejectInfo cri)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallReject(cri);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallRegetRes(
                            final int sid, final PYYMediaServerInfo mi) throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallRegetRes(sid, mi);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallExchange(final CallExChangeInfo cei)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallExchange(cei);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallEnd(final CallEndInfo cei)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallEnd(cei);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallAlerting(final CallAlertingInfo cai)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallAlerting(cai);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallAccept(final CallAcceptInfo cai)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallAccept(cai);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    // Only an int sequence number crosses the binder for this event and for
                    // onCallPingRes below.
                    @Override
                    public void onCallIdle(final int seq)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallIdle(seq);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallIncoming(final CallStartUIInfo csui)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallIncoming(csui);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCallPingRes(final int seq)
                            throws RemoteException {
                        if (listener != null) {
                            sUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCallPingRes(seq);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                // Reached only when setCallListener returned normally, so true means registration
                // went through, not that events will reach a non-null listener.
                ret = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Passes the caller's CallStartUIInfo object to the service together with ssrcid; the boolean
     * result follows the same false fallback.
     */
    public static boolean getIncomingCall(CallStartUIInfo info, int ssrcid) {
        ICallManager callMgr = YYGlobals.callManager();
        boolean ret = false;
        if (callMgr != null) {
            try {
                ret = callMgr.getIncomingCall(info, ssrcid);
            } catch (RemoteException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }
}
