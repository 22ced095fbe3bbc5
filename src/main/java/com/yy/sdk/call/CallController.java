/*
 * Runs one voice or video call at a time. It starts outgoing calls and takes incoming ones through
 * CallLet, prepares and binds the media SDK through MediaSdkManager, and moves the shared
 * InternalCall through its states. Events from the call service arrive through CallEventListener,
 * media status through onMSSDKStatusChange, and connectivity through onNetworkStateChanged; each
 * handler checks the call id or state before acting, then notifies the call's listeners by event
 * code. Once the media SDK is bound, a one-second ping loop on the main thread watches the call
 * service and a Wi-Fi lock is held. Most end paths converge on stopCall, which gathers and sends
 * statistics, tells the service, and resets the call.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.call.CallResult.CallEndReason;
import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallLet;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.NetworkStatUtils;
import com.yy.sdk.util.Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton that serves three callback roles: InternalCall hands it user actions
 * (answer, handup, video requests), MediaSdkManager reports media status to it, and
 * NetworkReceiver reports connectivity changes to it.
 */
public class CallController implements InternalCall.InternalCallListener, MediaSdkManager.OnMediaSDKStatusListener,
        NetworkReceiver.NetworkStateListener {
    /**
     * Delay in milliseconds between ping ticks, as passed to Handler.postDelayed. With
     * CALL_PING_LIMIT at 8, a call that gets no reply ends on the ninth tick, about nine seconds
     * after the last reset.
     */
    private static final int CALL_ALIVE_INTERVAL = 1000;
    /**
     * Event codes that are switched on in notifyCallListener. They only need to be distinct from
     * one another and from the default branch.
     */
    private static final int CALL_EVENT_ACCEPT = 3;
    private static final int CALL_EVENT_ALERTING = 1;
    private static final int CALL_EVENT_END = 6;
    private static final int CALL_EVENT_ESTABLISHED = 4;
    private static final int CALL_EVENT_FIRST_VIDEO_FRAME = 10;
    private static final int CALL_EVENT_RECONNECTING = 5;
    private static final int CALL_EVENT_REJECT = 2;
    private static final int CALL_EVENT_REMOTE_END = 7;
    private static final int CALL_EVENT_REQUEST_CLOSEVIDEO = 9;
    private static final int CALL_EVENT_REQUEST_OPENVIDEO = 8;
    /**
     * Highest number of ping ticks allowed without a reply. Any callback from the service for the
     * current call id resets the count to zero.
     */
    private static final int CALL_PING_LIMIT = 8;
    /**
     * Action tags sent as the first element of an exchange message. handleExchange matches on
     * them, so both peers must use the same strings.
     */
    private static final String EXCHANGE_NEWORK_TYPE = "exchangeNetworkType";
    private static final String REQUEST_VIDEO_START = "startVideoCall";
    private static final String REQUEST_VIDEO_STOP = "stopVideoCall";
    private static final String TAG = "lorlator-call";
    /**
     * Created lazily under the class lock in instance(); later calls ignore their Context
     * argument.
     */
    private static CallController sInstance;
    private Runnable mCallAliveTask;
    /**
     * Atomic because it is incremented by the ping task on the main looper and reset from service
     * callbacks that may arrive on other threads.
     */
    private AtomicInteger mCallPingCount;
    private Context mContext;
    private Handler mUIHandler;
    /**
     * Peer platform and protocol version from the latest alerting or start-AV message; only the
     * version drives feature choices.
     */
    private int mPeerPlatform;
    private int mPeerUVersion;
    private PhoneStateListener mPhoneCallStateListener;
    private MediaSdkManager mMediaSdkManager;
    private StatSdkManager mStatSdkManager;
    private TelephonyManager mTelephonyManager;
    /**
     * Non-null only between lockWiFiAndCpu and unlockWifiAndCpu, that is, from a successful media
     * bind until stopCall.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Never null after construction, because every assignment in this class stores a new
     * InternalCall. A new call replaces it, and the old object is dropped without being stopped
     * here.
     */
    private InternalCall mInternalCall;

    /* Periodically pings the call service and ends the call when it stops answering. */
    private class CallAliveTask implements Runnable {
        CallAliveTask() {
        }

        @Override
        public void run() {
            Log.v("lorlator-call", "ping CallAlive");
            // The chain stops rescheduling itself when there is no call id above zero, so a reset
            // or placeholder call ends the loop quietly.
            if (CallController.this.mInternalCall != null) {
                if (CallController.this.mInternalCall.getCallId() > 0) {
                    // Counts ticks since the last service reply. Example: three silent ticks give
                    // a count of 3, which re-registers the listener below but stays under the
                    // limit.
                    int count = CallController.this.mCallPingCount.incrementAndGet();
                    if (count > CallController.CALL_PING_LIMIT) {
                        Log.v("lorlator-call", "mCallPingCount exceed CALL_PING_LIMIT: " + CallController.this.mInternalCall.getCallId());
                        CallController.this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_HEATBEAT_TIMEOUT;
                        CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), CallEndReason.CALLEND_REASON_REMOTE_HEATBEAT_TIMEOUT);
                        CallController.this.notifyCallListener(CallController.CALL_EVENT_END);
                        return;
                    }
                    // From the third unanswered tick on, the service listener is registered again
                    // on every tick, in case the service lost the earlier registration.
                    if (count > 2) {
                        CallController.this.setEventListener();
                    }
                    // A false answer from the service means it no longer holds this call, so the
                    // call is marked TERMINATED as a failure and ended with the UI-not-alive
                    // reason for the peer.
                    if (!CallLet.onUIPing(CallController.this.mInternalCall.getCallId())) {
                        CallController.this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.FAILURE;
                        CallController.this.mInternalCall.setState(CallState.TERMINATED);
                        CallController.this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_NORMAL_STOP;
                        CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), CallEndReason.CALLEND_REASON_REMOTE_UI_NOTALIVE);
                        CallController.this.notifyCallListener(CallController.CALL_EVENT_END);
                        return;
                    }
                    // Rescheduling happens only on this path. Both end paths return before it,
                    // which stops the loop; stopCall also removes any pending post.
                    CallController.this.mUIHandler.postDelayed(CallController.this.mCallAliveTask, CallController.CALL_ALIVE_INTERVAL);
                }
            }
        }
    }

    /* Drops the current call when a phone call rings or is taken. */
    private class PhoneCallStateListener extends PhoneStateListener {
        PhoneCallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Ringing and off-hook both count as a system call taking the line. The idle state
                // falls through and does nothing.
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only a call in progress is ended, with 768 locally and 6144 for the peer.
                    if (!(CallController.this.mInternalCall.getState() == CallState.UNKNOWN || CallController.this.mInternalCall.getState() == CallState.TERMINATED)) {
                        int localReason = CallEndReason.CALLEND_REASON_LOCAL_SYSCALL_BUSY;
                        int remoteReason = CallEndReason.CALLEND_REASON_REMOTE_SYSCALL_BUSY;
                        CallController.this.mStatSdkManager.callStat().stopCallReason = localReason;
                        CallController.this.stopCallandNotifyOut(localReason, remoteReason);
                    }
                    // Logged for both states even when no call was active and nothing was dropped.
                    Log.w("lorlator-call", "#drop yycall session as a phone call comes.");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Adapter that CallLet.setCallListener receives. Most callbacks reset the ping count for their
     * ssrc, hand the data to the matching handle method, then acknowledge the queued message by
     * its type.
     */
    private class CallEventListener implements ICallListener {
        CallEventListener() {
        }

        @Override
        public IBinder asBinder() {
            // Returns no binder; the object is handed to CallLet directly rather than through IPC
            // here.
            return null;
        }

        @Override
        public void onCallAlerting(CallAlertingInfo info) throws RemoteException {
            CallController.this.resetCallPingCount(info.mSSrcId);
            CallController.this.handleAlerting(info);
            // Acknowledged only after handling finishes, so the service gets the ack even when the
            // handler ignored a stale call id.
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_ALERTING);
        }

        @Override
        public void onCallReject(CallRejectInfo info) throws RemoteException {
            CallController.this.resetCallPingCount(info.mSSrcId);
            CallController.this.handleReject(info);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_REJECT);
        }

        @Override
        public void onCallAccept(CallAcceptInfo info) throws RemoteException {
            CallController.this.resetCallPingCount(info.mSSrcId);
            CallController.this.handleAccept(info);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_ACCEPT);
        }

        @Override
        public void onCallEnd(CallEndInfo info) throws RemoteException {
            CallController.this.resetCallPingCount(info.mSSrcId);
            CallController.this.handleEnd(info);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_END);
        }

        @Override
        public void onCallStartAV(CallStartAVInfo avInfo, PYYMediaServerInfo msInfo) throws RemoteException {
            CallController.this.resetCallPingCount(avInfo.mSSrcId);
            CallController.this.handleStartAV(avInfo, msInfo);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_STARTAV);
        }

        @Override
        public void onCallIdle(int ssrcId) throws RemoteException {
            CallController.this.resetCallPingCount(ssrcId);
            CallController.this.handleCallIdle(ssrcId);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_IDLE);
        }

        @Override
        public void onCallExchange(CallExChangeInfo exinfo) throws RemoteException {
            CallController.this.resetCallPingCount(exinfo.mSSrcId);
            CallController.this.handleExchange(exinfo);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_EXCHANGE);
        }

        @Override
        public void onCallRegetRes(int sid, PYYMediaServerInfo msListInfo) throws RemoteException {
            // No ping reset here, because this reply is keyed by the media session id, not the
            // call ssrc.
            CallController.this.handleRegetMSRes(sid, msListInfo);
            CallLet.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_REGETCHANNEL);
        }

        @Override
        public void onCallIncoming(CallStartUIInfo info) throws RemoteException {
            CallController.this.resetCallPingCount(info.mSsrcid);
            // Unlike the other events, an incoming call is not acknowledged here.
            CallController.this.handleIncomingCall(info);
        }

        @Override
        public void onCallPingRes(int ssrcId) throws RemoteException {
            // Pure liveness reply: its only effect is to clear the ping counter when the ssrc
            // matches.
            CallController.this.resetCallPingCount(ssrcId);
        }
    }

    /**
     * Synchronized so that two first callers cannot build two controllers, each with its own
     * phone-state and service listeners.
     */
    public static synchronized CallController instance(Context context) {
        if (sInstance == null) {
            sInstance = new CallController(context);
        }
        return sInstance;
    }

    /**
     * Builds the media and stat managers first, because the placeholder InternalCall below takes
     * the media manager as two of its collaborators.
     */
    private CallController(Context context) {
        this.mUIHandler = new Handler(Looper.getMainLooper());
        this.mPeerUVersion = 0;
        this.mPeerPlatform = 0;
        this.mPhoneCallStateListener = new PhoneCallStateListener();
        this.mCallPingCount = new AtomicInteger();
        this.mCallAliveTask = new CallAliveTask();
        this.mContext = context;
        this.mMediaSdkManager = new MediaSdkManager(this.mContext, this.mUIHandler, this);
        this.mStatSdkManager = new StatSdkManager(this.mContext);
        // Placeholder call with id -1, set to TERMINATED at once, so handlers can read its id and
        // state without null checks and every id comparison fails until a real call is made.
        this.mInternalCall = new InternalCall(-1, -1, "", CallType.AUDIO_ONLY, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mTelephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone-state callbacks start from here for the life of the process; this class never
        // unregisters them.
        this.mTelephonyManager.listen(this.mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        setEventListener();
    }

    /**
     * Registers a fresh CallEventListener with CallLet. On any exception it logs and returns
     * before adding the network listener, so connectivity changes are only watched once a
     * registration succeeds.
     */
    public void setEventListener() {
        try {
            CallLet.setCallListener(new CallEventListener());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        NetworkReceiver.addNetworkStateListener(this);
    }

    /**
     * Fans one event out to every listener of the current call. It holds the listener collection's
     * monitor while iterating, and unknown codes are ignored.
     */
    private void notifyCallListener(int event) {
        if (this.mInternalCall.mCallListeners == null) {
            Log.e("lorlator-call", "notifyCallListener return for CallListener null, event:" + event);
            return;
        }
        synchronized (this.mInternalCall.mCallListeners) {
            Log.v("lorlator-call", "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_ALERTING /*1*/:
                        one.onCallAlerting(this.mInternalCall);
                        break;
                    case CALL_EVENT_REJECT /*2*/:
                        Log.v("lorlator-call", "notifyCallListener rejectinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallReject(this.mInternalCall);
                        break;
                    case CALL_EVENT_ACCEPT /*3*/:
                        one.onCallAccept(this.mInternalCall);
                        break;
                    case CALL_EVENT_ESTABLISHED /*4*/:
                        one.onCallEstablished(this.mInternalCall);
                        break;
                    case CALL_EVENT_RECONNECTING /*5*/:
                        one.onCallReconnecting(this.mInternalCall);
                        break;
                    case CALL_EVENT_END /*6*/:
                        Log.v("lorlator-call", "notifyCallListener endinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_END /*7*/:
                        one.onCallRemoteEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_OPENVIDEO /*8*/:
                        one.onVideoRemoteReqOpen(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_CLOSEVIDEO /*9*/:
                        one.onVideoRemoteReqClose(this.mInternalCall);
                        break;
                    case CALL_EVENT_FIRST_VIDEO_FRAME /*10*/:
                        one.onVideoFirstFrameArrived(this.mInternalCall);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the peer's ringing notice on the calling side. Stale ids and terminated calls are
     * ignored. Otherwise it records the peer's version, switches media features to match, moves
     * the call to ALERTING, and starts peer-alive checks.
     */
    private void handleAlerting(CallAlertingInfo info) {
        Log.v("lorlator-call", "handleAlerting");
        if (this.mInternalCall.getCallId() != info.mSSrcId) {
            Log.e("lorlator-call", "handleAlerting return in SSrcId = " + info.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "handleAlerting return for state is Terminated");
        } else {
            this.mPeerUVersion = info.mPeerUVersion;
            this.mPeerPlatform = info.mPeerPlatform;
            Log.v("lorlator-call", "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform);
            // The peer protocol version gates features. At 2 or more audio P2P is enabled, at 3 or
            // more audio RS is on, otherwise off, and for audio-video calls at 4 or more the
            // modified video P2P is on.
            int peerProto = ClientVerUtil.getProtoVer(this.mPeerUVersion);
            android.util.Log.i("mark", "## CallController,handleAlerting, peer version=" + peerProto);
            if (peerProto >= 2) {
                this.mMediaSdkManager.enableAudioP2p();
            }
            if (peerProto >= 3) {
                this.mMediaSdkManager.enableAudioRS(true);
            } else {
                this.mMediaSdkManager.enableAudioRS(false);
            }
            if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                if (peerProto >= 4) {
                    this.mMediaSdkManager.enableVideoP2pModified(true);
                } else {
                    this.mMediaSdkManager.enableVideoP2pModified(false);
                }
            }
            this.mInternalCall.setRemoteUid(info.mFromUid);
            this.mInternalCall.setState(CallState.ALERTING);
            this.mMediaSdkManager.enablePeerAliveCheck();
            // Milliseconds from call start to alert. Example: a start at elapsed 10000 and an
            // alert at 10800 store 800.
            this.mStatSdkManager.callStat().callRecvAlertTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            notifyCallListener(CALL_EVENT_ALERTING);
        }
    }

    /**
     * Ends the call on the peer's rejection. The end cause is computed before the state becomes
     * TERMINATED because getCallEndCause reads the current state for normal-stop reasons.
     */
    private void handleReject(CallRejectInfo rejectInfo) {
        Log.v("lorlator-call", "handleReject reason:" + rejectInfo.mReason);
        if (this.mInternalCall.getCallId() != rejectInfo.mSSrcId) {
            Log.e("lorlator-call", "handleReject return in SSrcId = " + rejectInfo.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "handleReject return for state is Terminated");
        } else {
            CallDetails.CallEndCause endCause = getCallEndCause(rejectInfo.mReason);
            this.mInternalCall.mCallDetails.mCallEndCause = endCause;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = rejectInfo.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(rejectInfo.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            // stopCall reads stopCallReason to set the peer's online status in the stat record, so
            // it must be set before the call below.
            this.mStatSdkManager.callStat().stopCallReason = rejectInfo.mReason;
            this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            stopCall(rejectInfo.mSSrcId, CallEndReason.CALLEND_REASON_REMOTE_NORMAL_STOP);
            notifyCallListener(CALL_EVENT_REJECT);
        }
    }

    /**
     * Handles the peer's acceptance. Beyond the id and state checks, it needs the media object,
     * and also the video object when the call is audio-video; if either is missing the accept is
     * dropped.
     */
    private void handleAccept(CallAcceptInfo info) {
        Log.v("lorlator-call", "handleAccept");
        if (this.mInternalCall.getCallId() != info.mSSrcId) {
            Log.e("lorlator-call", "handleAccept return in SSrcId = " + info.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "handleAccept return for state is Terminated");
        } else if (this.mMediaSdkManager.getYYMedia() == null) {
            Log.e("lorlator-call", "handleAccept return for yymeida = null");
        } else if (this.mMediaSdkManager.getYYVideo() == null && this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
            Log.e("lorlator-call", "handleAccept return for yyvideo == null");
        } else {
            CallType type;
            // Accept type 2 means audio-video and anything else means audio-only, the same codes
            // that call() and answer() send. The peer can thereby downgrade the call type.
            if (info.mCallAcceptType == 2) {
                type = CallType.AUDIO_VIDEO;
            } else {
                type = CallType.AUDIO_ONLY;
            }
            if (type != this.mInternalCall.getCallType()) {
                this.mInternalCall.setCallType(type);
            }
            this.mMediaSdkManager.setPeerInfo(info.mNetworkType, info.mRemoteW, info.mRemoteH);
            // Media is configured and unmuted only after the peer info is set, so the audio and
            // video parameters are based on the peer's network type and size.
            this.mMediaSdkManager.configAudioParams();
            this.mMediaSdkManager.getYYMedia().muteMe(false);
            this.mMediaSdkManager.getYYMedia().resumeMedia();
            this.mMediaSdkManager.configVideoParams();
            this.mMediaSdkManager.setPeerNetworkType(info.mNetworkType);
            this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            this.mStatSdkManager.callStat().peerNetType = (short) info.mNetworkType;
            // CONNECTING is set and announced first. If the media peer link is already up, no
            // later PEER_CONNECTED status would promote the call, so it is promoted to ESTABLISHED
            // here.
            this.mInternalCall.setState(CallState.CONNECTING);
            notifyCallListener(CALL_EVENT_ACCEPT);
            if (this.mMediaSdkManager.getMSState() == MediaSdkManager.MS_PEER_CONNECTED) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        }
    }

    /**
     * Handles an end message from the peer. Like handleReject, it derives the cause and
     * description before marking the call TERMINATED.
     */
    private void handleEnd(CallEndInfo endInfo) {
        Log.v("lorlator-call", "handleEnd");
        if (this.mInternalCall.getCallId() != endInfo.mSSrcId) {
            Log.e("lorlator-call", "handleEnd return in SSrcId = " + endInfo.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "handleEnd return for CallState = TERMINATED");
        } else {
            CallDetails.CallEndCause endCause = getCallEndCause(endInfo.mReason);
            this.mInternalCall.mCallDetails.mCallEndCause = endCause;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = endInfo.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(endInfo.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = endInfo.mReason;
            stopCall(endInfo.mSSrcId, CallEndReason.CALLEND_REASON_REMOTE_NORMAL_STOP);
            // The two listener events are chosen by a numeric comparison of the reason against
            // REMOTE_EMPATY: reasons below it report a plain end, and the others report a remote
            // end.
            if (endInfo.mReason < CallEndReason.CALLEND_REASON_REMOTE_EMPATY) {
                notifyCallListener(CALL_EVENT_END);
            } else {
                notifyCallListener(CALL_EVENT_REMOTE_END);
            }
        }
    }

    /**
     * Starts media once the service assigns a session. Only the TERMINATED state is checked, not
     * the call id, and the session id is stored before the media SDK is started with it.
     */
    private void handleStartAV(CallStartAVInfo avInfo, PYYMediaServerInfo msInfo) {
        Log.v("lorlator-call", "handleStartAV");
        if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "handleStartAV return for state is Terminated");
            return;
        }
        this.mInternalCall.setSid(avInfo.mSid);
        // If media fails to start, the call ends at once, with a media-start-fail reason stored
        // locally and the remote variant sent to the peer.
        boolean isStarted = this.mMediaSdkManager.startMSSDK(avInfo.mSid, msInfo, this.mInternalCall.getCallType());
        if (!isStarted) {
            int localReason = CallEndReason.CALLEND_REASON_LOCAL_MEDIA_START_FAIL;
            int remoteReason = CallEndReason.CALLEND_REASON_REMOTE_MEDIA_START_FAIL;
            CallDetails.CallEndCause endCause = getCallEndCause(localReason);
            this.mInternalCall.mCallDetails.mCallEndCause = endCause;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = localReason;
            stopCall(this.mInternalCall.getCallId(), remoteReason);
            notifyCallListener(CALL_EVENT_END);
            return;
        }
        this.mPeerPlatform = avInfo.mPeerPlatform;
        this.mPeerUVersion = avInfo.mPeerUVersion;
        Log.v("lorlator-call", "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform);
        int peerProto = ClientVerUtil.getProtoVer(this.mPeerUVersion);
        // The version-gated feature switches run here only when the media manager's direction flag
        // is false; the other side applies them in handleAlerting.
        if (!this.mMediaSdkManager.getCallDirection()) {
            android.util.Log.i("mark", "## CallController, handleStartAV, peer version=" + peerProto);
            if (peerProto >= 2) {
                this.mMediaSdkManager.enableAudioP2p();
            }
            if (peerProto >= 3) {
                this.mMediaSdkManager.enableAudioRS(true);
            } else {
                this.mMediaSdkManager.enableAudioRS(false);
            }
            if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                if (peerProto >= 4) {
                    this.mMediaSdkManager.enableVideoP2pModified(true);
                } else {
                    this.mMediaSdkManager.enableVideoP2pModified(false);
                }
            }
        }
        // The call start time is replaced with the service's begin timestamp, and the request and
        // response offsets below are measured from it. Example: a begin of 5000 and a request at
        // 5200 give callStartReqTime 200.
        this.mStatSdkManager.mCallStartTime = avInfo.mBeginTs;
        this.mStatSdkManager.callStat().sid = avInfo.mSid;
        // Caller and callee keep different channel timings: the caller gets request and
        // channel-request times, the callee only a join time.
        if (this.mStatSdkManager.callStat().isCaller) {
            this.mStatSdkManager.callStat().callStartReqTime = (int) (avInfo.mReqTs - this.mStatSdkManager.mCallStartTime);
            this.mStatSdkManager.callStat().callReqChannTime = (int) (avInfo.mResTs - this.mStatSdkManager.mCallStartTime);
            return;
        }
        this.mStatSdkManager.callStat().callJoinChannTime = (int) (avInfo.mResTs - this.mStatSdkManager.mCallStartTime);
    }

    /**
     * Asks the peer to open video through an exchange message. It returns false without sending
     * for a mismatched id or an audio-only call, and it checks the video connection before
     * sending.
     */
    public boolean requestVideoStart(int ssrcId) {
        boolean sent = false;
        if (this.mInternalCall == null || ssrcId != this.mInternalCall.getCallId()) {
            Log.v("lorlator-call", "requestVideoStart but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        } else if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
            Log.v("lorlator-call", "requestVideoStart but calltype not support");
        } else {
            this.mMediaSdkManager.getYYVideo().checkConnect();
            CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_START, "", ssrcId);
            sent = true;
        }
        return sent;
    }

    /**
     * Same checks as requestVideoStart, but nothing is checked on the local video side before
     * asking the peer to stop.
     */
    public boolean requestVideoStop(int ssrcId) {
        boolean sent = false;
        if (this.mInternalCall == null || ssrcId != this.mInternalCall.getCallId()) {
            Log.v("lorlator-call", "requestVideoStop but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        } else if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
            Log.v("lorlator-call", "requestVideoStop but calltype not support");
        } else {
            CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_STOP, "", ssrcId);
            sent = true;
        }
        return sent;
    }

    /**
     * Sends this device's network type to the peer as a decimal string in the exchange argument.
     * The peer parses it back in handleExchange.
     */
    private boolean exchangeNetworkType(int ssrcId, int netType) {
        if (this.mInternalCall == null || ssrcId != this.mInternalCall.getCallId()) {
            Log.v("lorlator-call", "exchangeNetworkType but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
            return false;
        }
        Log.i("lorlator-call", "exchangeNetworkType: " + netType);
        CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), EXCHANGE_NEWORK_TYPE, "" + netType, ssrcId);
        return true;
    }

    /**
     * Dispatches on the action tag in the first list element. A network-type message updates the
     * media's view of both sides only if the media service reports OK; video open and close
     * requests are passed on to listeners. Unknown tags are ignored.
     */
    private void handleExchange(CallExChangeInfo info) {
        String action = info.mInfo.get(0);
        if (EXCHANGE_NEWORK_TYPE.equals(action)) {
            if (!(this.mMediaSdkManager.getYYMedia() == null || !this.mMediaSdkManager.getYYMedia().IsServiceOK())) {
                int myType = Utils.getMyNetworkType(this.mContext);
                // The peer's network type comes from the second list element, parsed as a decimal
                // integer.
                int hisType = Integer.valueOf(info.mInfo.get(1)).intValue();
                Log.i("lorlator-call", "updatePeersNetworkType: " + myType + ", " + hisType);
                this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
                this.mMediaSdkManager.configVideoParams();
            }
        } else if (REQUEST_VIDEO_START.equals(action)) {
            if (this.mMediaSdkManager.getYYVideo() != null) {
                this.mMediaSdkManager.getYYVideo().checkConnect();
            }
            notifyCallListener(CALL_EVENT_REQUEST_OPENVIDEO);
        } else if (REQUEST_VIDEO_STOP.equals(action)) {
            notifyCallListener(CALL_EVENT_REQUEST_CLOSEVIDEO);
        }
    }

    /**
     * Forwards a re-fetched media server list to the media manager only when it is for the current
     * session id.
     */
    private void handleRegetMSRes(int sid, PYYMediaServerInfo msListInfo) {
        Log.v("lorlator-call", "CallController.handleRegetMSRes");
        if (sid != this.mInternalCall.getSid()) {
            Log.e("lorlator-call", "handleRegetMSRes return in sid = " + sid + ", internalCall sid = " + this.mInternalCall.getSid());
        } else {
            this.mMediaSdkManager.handleRegetMSRes(sid, msListInfo);
        }
    }

    /**
     * The service reports that the call has gone idle. A matching call is ended as a failure, with
     * the UI-not-alive reason sent to the peer.
     */
    private void handleCallIdle(int ssrcId) {
        if (this.mInternalCall == null) {
            Log.e("lorlator-call", "handleCallIdle return for mInternalCall == null");
        } else if (this.mInternalCall.getCallId() != ssrcId) {
            Log.e("lorlator-call", "handleCallIdle return for SSrcId = " + ssrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else {
            this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.FAILURE;
            this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_NORMAL_STOP;
            stopCall(this.mInternalCall.getCallId(), CallEndReason.CALLEND_REASON_REMOTE_UI_NOTALIVE);
            notifyCallListener(CALL_EVENT_END);
        }
    }

    /**
     * Creates the incoming call from the service's start info. A missed call or a busy app is
     * reported to the SDK client as a missed call; otherwise the media SDK is set up and the
     * client is told of the new call.
     */
    private void handleIncomingCall(CallStartUIInfo info) {
        int uid = info.mUid;
        int calltype = info.mCalltype;
        int width = info.mWidth;
        int height = info.mHeight;
        int ssrcid = info.mSsrcid;
        int networkType = info.mNetworkType;
        String remote = info.mRemoteUserName;
        int missed = info.mIsMissed;
        int sid = info.mSid;
        // For a missed call, mInternalCall is left unchanged, so an active call is not disturbed.
        if (missed == 1) {
            Log.e("lorlator-call", "handleIncomingCall return for YYCall Sdk is busy notify missingcall");
            YYMobileSDK.getSDKClient(this.mContext).onMissIncomingCall(remote);
            return;
        }
        CallType inCalltype;
        // Call type 0 means audio-only; any other value is taken as audio-video.
        if (calltype == 0) {
            inCalltype = CallType.AUDIO_ONLY;
        } else {
            inCalltype = CallType.AUDIO_VIDEO;
        }
        this.mInternalCall = new InternalCall(ssrcid, uid, remote, inCalltype, CallDirection.INCOMING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setSid(sid);
        this.mInternalCall.setState(CallState.RINGING);
        // When the host app reports that it is busy, the service is told to stop this ssrc with
        // the called-busy reason. CallLet is called directly, so no stats are sent and the media
        // SDK is not touched.
        if (YYMobileSDK.getSDKClient(this.mContext).isOutSideBusy()) {
            Log.e("lorlator-call", "handleIncomingCall return for YYMobileSDK detect outside is busy");
            CallLet.stopCall(CallEndReason.CALLEND_REASON_REMOTE_CALLED_BUSY, ssrcid);
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.HUNG_UP;
                this.mInternalCall.mCallDetails.mCallFail.mFailCode = CallEndReason.CALLEND_REASON_LOCAL_NORMAL_STOP;
                this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
                this.mInternalCall.setState(CallState.TERMINATED);
            }
            YYMobileSDK.getSDKClient(this.mContext).onMissIncomingCall(remote);
            return;
        }
        // unprepareMSSDK runs first so that preparing and binding for this call do not stack on
        // media state left from an earlier call. prepareMSSDK gets true here and false for
        // outgoing calls.
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.setPeerInfo(networkType, width, height);
        this.mMediaSdkManager.prepareMSSDK(true, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(ssrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(networkType);
        YYMobileSDK.getSDKClient(this.mContext).onIncomingCall(this.mInternalCall);
    }

    /**
     * Clears the ping counter only for the current call. A -1 id means no real call, and then
     * nothing is reset.
     */
    private void resetCallPingCount(int ssrcId) {
        int curssrcId;
        if (this.mInternalCall == null) {
            curssrcId = -1;
        } else {
            curssrcId = this.mInternalCall.getCallId();
        }
        if (curssrcId == -1 || ssrcId != curssrcId) {
            Log.v("lorlator-call", "resetCallPingCount but ssrcId(" + ssrcId + ") != mSsrcId(" + curssrcId + ")");
        } else {
            this.mCallPingCount.set(0);
        }
    }

    /**
     * Schedules the first ping one interval from now; the task reschedules itself after that.
     */
    private void startCallAlive() {
        this.mUIHandler.postDelayed(this.mCallAliveTask, CALL_ALIVE_INTERVAL);
    }

    /**
     * Removes any pending ping, which ends the self-rescheduling chain.
     */
    private void stopCallAlive() {
        this.mUIHandler.removeCallbacks(this.mCallAliveTask);
    }

    /**
     * Places an outgoing call. It returns null, leaving the current call untouched, when the
     * service returns an ssrc of zero or below; otherwise it builds the call, sets it to
     * INITIATING, and sets up the media SDK.
     */
    public Call call(String remote, CallType callType) {
        int outCallType;
        if (callType == CallType.AUDIO_ONLY) {
            outCallType = 0;
        } else {
            outCallType = 2;
        }
        // Outgoing type codes: 0 for audio-only, 2 for audio-video, matching the accept codes read
        // in handleAccept.
        int ssrcid = CallLet.startCall(false, remote, outCallType);
        if (ssrcid <= 0) {
            return null;
        }
        this.mInternalCall = new InternalCall(ssrcid, -1, remote, callType, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.INITIATING);
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.prepareMSSDK(false, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(ssrcid, this.mInternalCall.getCallType());
        // The peer's network type is not known yet, so a fixed value is used until handleAccept
        // supplies the peer's real type.
        this.mMediaSdkManager.setPeerNetworkType(5);
        return this.mInternalCall;
    }

    /**
     * Fetches a pending incoming call from the service by id and sets it up the same way
     * handleIncomingCall does, but without the missed and busy checks. Returns null when the
     * service has no such call.
     */
    public Call getIncomingCall(int callId) {
        CallStartUIInfo callinfo = new CallStartUIInfo();
        if (CallLet.getIncomingCall(callinfo, callId)) {
            CallType type;
            if (callinfo.mCalltype == 0) {
                type = CallType.AUDIO_ONLY;
            } else {
                type = CallType.AUDIO_VIDEO;
            }
            this.mInternalCall = new InternalCall(callinfo.mSsrcid, callinfo.mUid, callinfo.mRemoteUserName, type, CallDirection.INCOMING, this, this.mMediaSdkManager, this.mMediaSdkManager);
            this.mInternalCall.setState(CallState.RINGING);
            this.mInternalCall.setSid(callinfo.mSid);
            this.mMediaSdkManager.unprepareMSSDK();
            this.mMediaSdkManager.setPeerInfo(callinfo.mNetworkType, callinfo.mWidth, callinfo.mHeight);
            this.mMediaSdkManager.prepareMSSDK(true, this.mInternalCall.getCallType());
            this.mMediaSdkManager.bindMSSDK(callinfo.mSsrcid, this.mInternalCall.getCallType());
            this.mMediaSdkManager.setPeerNetworkType(callinfo.mNetworkType);
            return this.mInternalCall;
        } else {
            return null;
        }
    }

    /**
     * Accepts a ringing call. It ignores calls with a mismatched id or a state other than RINGING,
     * so answering twice has no effect.
     */
    @Override
    public void answer(Call call, CallType type) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            Log.e("lorlator-call", "answer call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() != CallState.RINGING) {
            Log.e("lorlator-call", "answer call but CallState is not ringing, CallState = " + this.mInternalCall.getState());
        } else {
            // The state becomes CONNECTING before the answer is sent, so an early PEER_CONNECTED
            // status from the media SDK can promote the call.
            this.mInternalCall.setState(CallState.CONNECTING);
            int answerType = type == CallType.AUDIO_ONLY ? 0 : 2;
            CallLet.answerCall(true, call.getCallId(), answerType);
            if (this.mMediaSdkManager.getYYMedia() != null) {
                this.mMediaSdkManager.getYYMedia().muteMe(false);
                this.mMediaSdkManager.getYYMedia().resumeMedia();
                this.mMediaSdkManager.getYYMedia().switchToCallMode(true);
                this.mMediaSdkManager.enablePeerAliveCheck();
            }
            this.mMediaSdkManager.configAudioParams();
            this.mMediaSdkManager.configVideoParams();
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = 1;
            }
            // The media link may have connected while the call was still RINGING, when
            // onMSSDKStatusChange does not promote; this catches that case.
            if (this.mMediaSdkManager.getMSState() == MediaSdkManager.MS_PEER_CONNECTED) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        }
    }

    /**
     * Ends the call from the local side. For a ringing call it first sends a decline, then stops
     * the call, then records HUNG_UP or CANCELED if the state was not already TERMINATED.
     */
    @Override
    public void handup(Call call, HangupReason reason) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            Log.e("lorlator-call", "handup call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
            return;
        }
        int localEndReason = CallEndReason.CALLEND_REASON_LOCAL_NORMAL_STOP;
        int remoteEndReason = CallEndReason.CALLEND_REASON_REMOTE_NORMAL_STOP;
        // An already-handled hangup swaps both reasons for the already-handled pair; every other
        // reason uses normal stop.
        if (reason == HangupReason.CALL_ALREADY_HANDLED) {
            localEndReason = CallEndReason.CALLEND_REASON_LOCAL_CALL_ALREADY_HANDLED;
            remoteEndReason = CallEndReason.CALLEND_REASON_REMOTE_CALL_ALREADY_HANDLED;
        }
        // Only a ringing call needs an explicit decline; for other states stopCall alone tells the
        // service.
        if (this.mInternalCall.getState() == CallState.RINGING) {
            int answerType;
            if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                answerType = 0;
            } else {
                answerType = 2;
            }
            CallLet.answerCall(false, call.getCallId(), answerType);
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = 2;
            }
        }
        if (this.mStatSdkManager.callStat() != null) {
            this.mStatSdkManager.callStat().stopCallReason = localEndReason;
        }
        stopCall(this.mInternalCall.getCallId(), remoteEndReason);
        if (this.mInternalCall.getState() != CallState.TERMINATED) {
            // An established call, or any incoming one, counts as hung up. An outgoing call that
            // never reached ESTABLISHED counts as canceled. Example: hanging up an outgoing call
            // in ALERTING gives CANCELED.
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) {
                this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.HUNG_UP;
            } else {
                this.mInternalCall.mCallDetails.mCallEndCause = CallDetails.CallEndCause.CANCELED;
            }
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localEndReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
            this.mInternalCall.setState(CallState.TERMINATED);
        }
    }

    /**
     * A non-zero match on event is checked before status, so a call with both event and status set
     * is handled by the event branch only.
     */
    @Override
    public void onMSSDKStatusChange(boolean isAudio, int status, int event) {
        Log.v("lorlator-call", "onMSSDKStatusChange isAudio:" + isAudio + ", status:" + status + ", event:" + event + ", callstate:" + this.mInternalCall.getState());
        // Because this guard returns for TERMINATED, the TERMINATED checks inside the branches
        // below never fail.
        if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "onMSSDKStatusChange return for state is Terminated");
        } else if (event == MediaSdkManager.EVENT_MEDIA_REGET_MS_LIST) {
            CallLet.regetMsList(this.mInternalCall.getSid(), this.mInternalCall.getCallId());
        } else if (event == MediaSdkManager.EVENT_MEDIA_RECORDER_DEVICE_ERROR) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL;
                stopCallandNotifyOut(CallEndReason.CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL, CallEndReason.CALLEND_REASON_REMOTE_MEDIA_RECORD_FAIL);
            }
        } else if (event == MediaSdkManager.EVENT_MEDIA_RECORD_LOGINMS_TS) {
            this.mStatSdkManager.callStat().callLoginMSTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
        } else if (event == MediaSdkManager.EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_FIRST_VIDEO_FRAME);
            }
        } else if (status == MediaSdkManager.MS_PEER_CONNECTED) {
            // First voice time is recorded only once, at the first PEER_CONNECTED, because later
            // reconnects find a non-zero value.
            if (this.mStatSdkManager.callStat().callFirstVoiceTime == 0) {
                this.mStatSdkManager.callStat().callFirstVoiceTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            }
            // Promotion to ESTABLISHED happens only from CONNECTING or RECONNECTING. A peer link
            // that comes up while the call is RINGING or ALERTING is handled later by answer or
            // handleAccept.
            if (this.mInternalCall.getState() == CallState.CONNECTING || this.mInternalCall.getState() == CallState.RECONNECTING) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        } else if (status == MediaSdkManager.MS_RECONNECTING) {
            // Only an established call can move to RECONNECTING; the status is ignored while the
            // call is still being set up.
            if (this.mInternalCall.getState() == CallState.ESTABLISHED) {
                this.mInternalCall.setState(CallState.RECONNECTING);
                notifyCallListener(CALL_EVENT_RECONNECTING);
            }
        } else if (status == MediaSdkManager.MS_DISCONNECTED) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL;
                stopCallandNotifyOut(CallEndReason.CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL, CallEndReason.CALLEND_REASON_REMOTE_MEDIA_CONNECT_FAIL);
            }
        } else if (status == MediaSdkManager.MS_PEER_NOT_ALIVE && this.mInternalCall.getState() != CallState.TERMINATED) {
            this.mStatSdkManager.callStat().stopCallReason = CallEndReason.CALLEND_REASON_LOCAL_PEER_NOT_ALIVE;
            stopCallandNotifyOut(CallEndReason.CALLEND_REASON_LOCAL_PEER_NOT_ALIVE, CallEndReason.CALLEND_REASON_REMOTE_PEER_NOT_ALIVE);
        }
    }

    /**
     * Called when the media SDK finishes binding. On success, and if the service confirms the UI
     * start, it sets up stats for the call direction, starts pinging, and takes the Wi-Fi lock.
     * Stale ids, terminated calls and failures are only logged.
     */
    @Override
    public void onMSSDKBound(boolean success, int ssrcid) {
        Log.v("lorlator-call", "onMSSDKBound success = " + success + " SSrcId = " + ssrcid);
        if (this.mInternalCall == null || this.mInternalCall.getCallId() != ssrcid) {
            Log.v("lorlator-call", "onCallInited but ssrcId(" + ssrcid + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            Log.e("lorlator-call", "onMSSDKBound return for state is Terminated");
        } else if (success) {
            // If the service rejects the UI start, the call is left as is, with no pinging and no
            // lock.
            if (CallLet.onUIStarted(ssrcid)) {
                Log.v("lorlator-call", "CallLet.onUIStarted");
                if (this.mInternalCall.getDirection() == CallDirection.INCOMING) {
                    initIncoming();
                } else {
                    initCallOut();
                }
                startCallAlive();
                lockWiFiAndCpu();
                return;
            }
            Log.v("lorlator-call", "CallLet.onUIStarted return false");
        } else {
            Log.v("lorlator-call", "onMSSDKBound success = false");
        }
    }

    /**
     * Starts an incoming stat record and stores the peer network type set during incoming setup.
     * RemoteException is logged and ignored.
     */
    private void initIncoming() {
        try {
            this.mStatSdkManager.initStat(true);
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outgoing twin of initIncoming; the peer network type here is the fixed value set in call().
     */
    private void initCallOut() {
        try {
            this.mStatSdkManager.initStat(false);
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Common local end path: the cause is derived before the state becomes TERMINATED, the fail
     * details are filled, the peer is told the remote reason, and listeners get an end event.
     * Callers set stopCallReason first.
     */
    private void stopCallandNotifyOut(int localReason, int remoteReason) {
        CallDetails.CallEndCause localEndCause = getCallEndCause(localReason);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mInternalCall.mCallDetails.mCallEndCause = localEndCause;
        this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
        this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
        stopCall(this.mInternalCall.getCallId(), remoteReason);
        notifyCallListener(CALL_EVENT_END);
    }

    /**
     * Returns true only when linkd reports connect state 2. A missing linkd or a RemoteException
     * leaves the state at 0 and gives false.
     */
    private boolean isLinkdConnected() {
        int connectState = 0;
        ILinkd linkd = YYGlobals.linkd();
        if (linkd != null) {
            try {
                connectState = linkd.connectState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return connectState == 2;
    }

    /**
     * Final teardown for the current call. Negative or stale ids are ignored, so a second stop
     * after reset does nothing. Otherwise it stops pinging, releases Wi-Fi, fills and sends stats,
     * tells the service, unprepares media, and resets the call.
     */
    private void stopCall(int ssrcId, int reason) {
        if (ssrcId < 0) {
            Log.v("lorlator-call", "stopCall but ssrcId < 0 maybe has been reset");
        } else if (ssrcId != this.mInternalCall.getCallId()) {
            Log.v("lorlator-call", "stopCall but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else {
            stopCallAlive();
            unlockWifiAndCpu();
            // Voice break counts are read only while the media service reports OK; otherwise they
            // keep their earlier values.
            if (!(this.mMediaSdkManager.getYYMedia() == null || !this.mMediaSdkManager.getYYMedia().IsServiceOK())) {
                this.mMediaSdkManager.getYYMedia().stopStatistics();
                this.mStatSdkManager.callStat().callBrokenCount = this.mMediaSdkManager.getYYMedia().getVoiceBrokenCount();
                this.mStatSdkManager.callStat().callBrokenTime = this.mMediaSdkManager.getYYMedia().getVoiceBrokenTime();
            }
            if (this.mMediaSdkManager.getYYVideo() != null) {
                this.mStatSdkManager.callStat().videoDuration = this.mMediaSdkManager.getYYVideo().getVideoDuration();
            }
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().sid = this.mInternalCall.getSid();
                this.mStatSdkManager.callStat().isLinkdConnected = isLinkdConnected();
                this.mStatSdkManager.callStat().isNetworkAvailable = NetworkStatUtils.isNetworkAvailable(this.mContext);
                // Stat media type is 2 for audio-only calls and 3 for audio-video calls.
                if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                    this.mStatSdkManager.callStat().mediaType = 2;
                } else {
                    this.mStatSdkManager.callStat().mediaType = 3;
                }
                // Total time is recorded only when a start time was set; with no start time it
                // keeps its earlier value.
                if (this.mStatSdkManager.mCallStartTime > 0) {
                    this.mStatSdkManager.callStat().callAllTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
                }
                // Peer online status is derived from the stored stop reason: not registered gives
                // 8, not online or a query timeout gives 4, and anything else gives 1.
                int localReason = this.mStatSdkManager.callStat().stopCallReason;
                if (localReason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_REGISTER) {
                    this.mStatSdkManager.callStat().peerOnlineStatus = 8;
                } else if (localReason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_ONLINE || localReason == CallEndReason.CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT) {
                    this.mStatSdkManager.callStat().peerOnlineStatus = 4;
                } else {
                    this.mStatSdkManager.callStat().peerOnlineStatus = 1;
                }
                Log.i("lorlator-call", "[call-stat]sending~~");
                // Key 200 of the info map carries the device model string as bytes.
                this.mStatSdkManager.callStat().infoMap.put((short) 200, Build.MODEL.getBytes());
                this.mStatSdkManager.sendStat();
            }
            // The service is told to stop only after stats are sent, and the media SDK and call
            // are reset last, so the reads above still see the live call.
            CallLet.stopCall(reason, ssrcId);
            this.mMediaSdkManager.unprepareMSSDK();
            this.mInternalCall.reset();
        }
    }

    /**
     * Maps an end reason to a cause, checking groups in order: failures, busy, more failures, no
     * answer, denied. Reasons outside every group give UNKNOWN.
     */
    private CallDetails.CallEndCause getCallEndCause(int reason) {
        CallDetails.CallEndCause endCause = CallDetails.CallEndCause.UNKNOWN;
        if (reason == CallEndReason.CALLEND_REASON_LOCAL_LINKD_DISCONNECTED || reason == CallEndReason.CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_PEER_NOT_ALIVE || reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_START_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_PEER_NOT_ALIVE || reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_START_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_CONNECT_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_RECORD_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_REGISTER || reason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_ONLINE || reason == CallEndReason.CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT) {
            return CallDetails.CallEndCause.FAILURE;
        }
        if (reason == CallEndReason.CALLEND_REASON_LOCAL_SYSCALL_BUSY || reason == CallEndReason.CALLEND_REASON_REMOTE_SYSCALL_BUSY || reason == CallEndReason.CALLEND_REASON_REMOTE_GROUP_BUSY || reason == CallEndReason.CALLEND_REASON_REMOTE_CALLED_BUSY || reason == CallEndReason.CALLEND_REASON_REMOTE_CALLING_BUSY || reason == CallEndReason.CALLEND_REASON_REMOTE_CALLCONNECTED_BUSY) {
            return CallDetails.CallEndCause.BUSY;
        }
        if (reason == CallEndReason.CALLEND_REASON_LOCAL_NO_PALTERING || reason == CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM || reason == CallEndReason.CALLEND_REASON_REMOTE_NO_PALTERING || reason == CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM || reason == CallEndReason.CALLEND_REASON_LOCAL_HEATBEAT_TIMEOUT || reason == CallEndReason.CALLEND_REASON_REMOTE_HEATBEAT_TIMEOUT) {
            return CallDetails.CallEndCause.FAILURE;
        }
        if (reason == CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLRES || reason == CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLRES) {
            return CallDetails.CallEndCause.NO_ANSWER;
        }
        if (reason == CallEndReason.CALLEND_REASON_REMOTE_REJECT_CALL) {
            return CallDetails.CallEndCause.DENIED;
        }
        // Any reason that is not a normal stop returns UNKNOWN here; only normal stops go on to
        // the state check.
        if (!(reason == CallEndReason.CALLEND_REASON_LOCAL_NORMAL_STOP || reason == CallEndReason.CALLEND_REASON_REMOTE_NORMAL_STOP)) {
            return endCause;
        }
        // A normal stop depends on the current state, so callers must ask before setting
        // TERMINATED. Example: an established call gives HUNG_UP, and an outgoing call still
        // ringing out gives CANCELED.
        if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) {
            return CallDetails.CallEndCause.HUNG_UP;
        }
        return CallDetails.CallEndCause.CANCELED;
    }

    /**
     * Gives a fixed English description for an end reason; reasons not listed, including the busy
     * and reject reasons, get "No Desc".
     */
    private String getCallFailDesc(int reason) {
        String FailDesc = "No Desc";
        if (reason == CallEndReason.CALLEND_REASON_LOCAL_LINKD_DISCONNECTED) {
            FailDesc = "Network is unavailable";
        } else if (reason == CallEndReason.CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL) {
            FailDesc = "Local Request Media Server fail";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL) {
            FailDesc = "Remote Request Media Server fail";
        } else if (reason == CallEndReason.CALLEND_REASON_LOCAL_PEER_NOT_ALIVE || reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_START_FAIL || reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_CONNECT_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_PEER_NOT_ALIVE || reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_START_FAIL || reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_CONNECT_FAIL) {
            FailDesc = "Media connection was broken";
        } else if (reason == CallEndReason.CALLEND_REASON_LOCAL_MEDIA_RECORD_FAIL) {
            FailDesc = "Local Recorder is unavailable";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_MEDIA_RECORD_FAIL) {
            FailDesc = "Remote Recorder is unavailable";
        } else if (reason == CallEndReason.CALLEND_REASON_LOCAL_NO_PALTERING || reason == CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM || reason == CallEndReason.CALLEND_REASON_REMOTE_NO_PALTERING || reason == CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM || reason == CallEndReason.CALLEND_REASON_LOCAL_HEATBEAT_TIMEOUT || reason == CallEndReason.CALLEND_REASON_REMOTE_HEATBEAT_TIMEOUT) {
            FailDesc = "No response from remote";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_REGISTER) {
            FailDesc = "Remote user was not registerd";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_ONLINE) {
            FailDesc = "Remote user was not online";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT) {
            FailDesc = "Remote user query timeout";
        } else if (reason == CallEndReason.CALLEND_REASON_REMOTE_SYSCALL_BUSY) {
            FailDesc = "End for remote has a system call";
        } else if (reason == CallEndReason.CALLEND_REASON_LOCAL_SYSCALL_BUSY) {
            FailDesc = "End for local has a system call";
        }
        return FailDesc;
    }

    /**
     * Releases any lock still held before creating and acquiring a new one, so at most one lock is
     * held. Failures are logged and do not stop the call.
     */
    private void lockWiFiAndCpu() {
        unlockWifiAndCpu();
        Log.v("lorlator-call", "lockWiFiAndCpu");
        try {
            this.mWifiLock = ((WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock("lorlator_wifilock");
            this.mWifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing and clearing the field makes a second call a no-op, so stopCall and lockWiFiAndCpu
     * can both call this safely.
     */
    private void unlockWifiAndCpu() {
        Log.v("lorlator-call", "unlockWifiAndCpu");
        if (this.mWifiLock != null) {
            this.mWifiLock.release();
            this.mWifiLock = null;
        }
    }

    /**
     * Sends this device's current network type to the peer and passes both types to the media SDK.
     * The peer's type is the last one stored in the media manager.
     */
    private void refreshNetworkType() {
        int myType = Utils.getMyNetworkType(this.mContext);
        int hisType = this.mMediaSdkManager.getPeerNetworkType();
        Log.v("lorlator-call", "refreshNetworkType myType:" + myType + ", hisType:" + hisType);
        exchangeNetworkType(this.mInternalCall.getCallId(), myType);
        this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
    }

    /**
     * Reacts only while a call is active. An established or reconnecting call, or any call when
     * the network comes back, gets a network type refresh; losing the network during setup ends
     * the call.
     */
    @Override
    public void onNetworkStateChanged(boolean available) {
        Log.v("lorlator-call", "onNetworkStateChanged available:" + available);
        if (this.mInternalCall != null && this.mInternalCall.getState() != CallState.TERMINATED) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getState() == CallState.RECONNECTING || available) {
                refreshNetworkType();
                return;
            }
            // The local stat reason marks the disconnect, while REMOTE_EMPATY is sent as the peer
            // reason.
            int localreason = CallEndReason.CALLEND_REASON_LOCAL_LINKD_DISCONNECTED;
            int remotereason = CallEndReason.CALLEND_REASON_REMOTE_EMPATY;
            this.mStatSdkManager.callStat().stopCallReason = localreason;
            stopCallandNotifyOut(localreason, remotereason);
        }
    }

    /**
     * The success flag from requestVideoStart is dropped, so a rejected request has no visible
     * effect for the caller.
     */
    @Override
    public void reqRemoteOpenVideo(Call call) {
        requestVideoStart(call.getCallId());
    }

    @Override
    public void reqRemoteCloseVideo(Call call) {
        requestVideoStop(call.getCallId());
    }

    /**
     * Busy means a call exists in a state other than UNKNOWN or TERMINATED. Ringing, initiating
     * and connecting calls all count as busy.
     */
    public boolean isCallingBusy() {
        if (this.mInternalCall == null || this.mInternalCall.getState() == CallState.UNKNOWN || this.mInternalCall.getState() == CallState.TERMINATED) {
            return false;
        }
        return true;
    }
}
