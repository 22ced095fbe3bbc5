/*
 * Manages one voice or video call at a time for a Binder client, and passes linkd protocol traffic
 * between the data source and CallMsgHandler. Client calls (startCall, answerCall, joinChannel and
 * so on) create or drive the CallSession held in mCallSession. Session events come back through
 * the notify* methods, which queue them in mQueueMessages. Only the head of that queue is
 * delivered to the ICallListener, and the next one goes out only after the UI acks it. A watchdog
 * runnable on the Daemon handler ends the call if the UI does not report it started, or stops
 * pinging, within the interval. The class also hands out request ids, call ssrc ids and forward
 * sequence numbers from counters seeded on the system clock.
 */
package com.yy.sdk.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.outlet.YYError;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.ForwardSeqGenerator;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Holds at most one CallSession. Its methods can be entered from Binder calls, from the linkd
 * handler and from the Daemon handler's watchdog, so every read of mCallSession sees whichever
 * session is current at that moment.
 */
@SuppressLint("UseSparseArrays")
public class CallManager extends ICallManager.Stub implements ForwardSeqGenerator
{
    public static final String LOG_FILE_TAG = "yymobilesdk-callinfo";

    final private static String TAG = "lorlator-call";
    /**
     * Both intervals are milliseconds for Handler.postDelayed. The longer one covers the wait for
     * the UI to start after a call begins or is shown. The shorter one covers the gaps between
     * onUIStarted and each onUIPing.
     */
    private static final int STARTUI_ALIVE_INTERVAL = 8000;
    private static final int UI_ALIVE_INTERVAL = 5000;

    /**
     * Built in setDataSource. Maps each subscribed uri to the same handler, which forwards to
     * onLinkdMsgRecv.
     */
    Map<Integer, UriDataHandler>	mUriDataHandler = null;
    DataSource                      mDataSource = null;
    /**
     * Current call. While it is null, getCallState reports 1, which every "no call" check in this
     * class compares against.
     */
    CallSession						mCallSession;
    CallMsgHandler                  mCallMsgHandler = null;
    private ICallListener           mCallListener;
    /**
     * Local peer fields filled by the setters below and read back by the getters. Platform and
     * version are set in the constructor.
     */
    PeerInfo                        mToPeerExtrasInfo = null;
    private Context					mContext;
    private YYConfig                mConfig;
    /**
     * FIFO of UI events still to be delivered. The head stays in place after delivery until
     * ackCallMsg removes it with a matching message id. Every access is synchronized on the list
     * itself.
     */
    private LinkedList<QueueMessage> mQueueMessages = new LinkedList<QueueMessage>();

    int								mReqId = 0;
    int								mForwardSeq = 0;
    /**
     * Starts at -1 so the first genCallSSrcId increments it to 0. That value fails the positive
     * check and seeds the counter from the clock.
     */
    int                             mSSrcSeq = -1;
    long                            mSrcId = 0;
    /**
     * Gates notifyUI. Queued events wait until onUIStarted sets it, and it is cleared again when a
     * call is stopped, started or goes idle.
     */
    boolean							mUIStarted = false;

    /**
     * Watchdog posted by startUIAliveTimer. It copies mCallSession into a local first, so a
     * concurrent reset to null cannot break the null check. It then runs the timeout while holding
     * that session's monitor.
     */
    Runnable mCheckUIAlive = new Runnable() {

        @Override
        public void run() {
            CallSession session = mCallSession;
            if(session != null)
            {
                synchronized(session)
                {
                    onUIAliveTimeout();
                }
            }
        }
    };

    /**
     * One pending UI event. mObject carries the main payload. mObjectInfo is used only by STARTAV
     * (the CallStartAVInfo) and REGETCHANNEL (the sid as an Integer). notifyUI casts both fields
     * by message id, so the two must agree.
     */
    public class QueueMessage
    {
        public static final int QUEUE_MESSAGE_STARTUI	    = 1;
        public static final int QUEUE_MESSAGE_ALERTING		= 2;
        public static final int QUEUE_MESSAGE_ACCEPT		= 3;
        public static final int QUEUE_MESSAGE_REJECT	    = 4;
        public static final int QUEUE_MESSAGE_STARTAV		= 5;
        public static final int QUEUE_MESSAGE_END	        = 6;
        public static final int QUEUE_MESSAGE_IDLE          = 7;
        public static final int QUEUE_MESSAGE_EXCHANGE      = 8;
        public static final int QUEUE_MESSAGE_REGETCHANNEL  = 9;

        int    mMessageId;
        int    mSSrcId;
        Object mObject;
        Object mObjectInfo;
    }

    /**
     * Builds the message handler around this manager and stamps the peer info with platform 2 and
     * a client version composed from the current network type. The calls to getReqId and
     * getPCSForwardSeq seed both counters from the clock now, using up one value of each.
     */
    public CallManager(Context context, YYConfig config)
    {
        super();
        mContext = context;
        mConfig = config;

        mCallMsgHandler = new CallMsgHandler(mContext, this);
        mToPeerExtrasInfo = new PeerInfo();
        mToPeerExtrasInfo.mPlatform = 2;
        int mIntNetworkType = Utils.getMyNetworkType(mContext);
        int mClientNetType = ClientVerUtil.utilNetTypeToClientNetType(mIntNetworkType);
        mToPeerExtrasInfo.mUVersion = ClientVerUtil.composeClientVer(mClientNetType);

        getReqId();
        getPCSForwardSeq();
    }

    public int getPlatform()
    {
        return mToPeerExtrasInfo.mPlatform;
    }

    public int getUVersion()
    {
        return mToPeerExtrasInfo.mUVersion;
    }
    public String getName()
    {
        return mConfig.name();
    }

    public int getAppId()
    {
        return mConfig.appId();
    }


    public void setVersion(int version)
    {
        mToPeerExtrasInfo.mVersion = version;
    }

    public int getVersion()
    {
        return mToPeerExtrasInfo.mVersion;
    }

    public void setSrcId(int srcid)
    {
        mToPeerExtrasInfo.mCallSeqid = srcid;
    }

    public void setResolution(int width, int height)
    {
        // The casts keep only the low 16 bits. A width of 70000 is stored as 70000 - 65536 = 4464.
        mToPeerExtrasInfo.mWidth = (short)width;
        mToPeerExtrasInfo.mHeight = (short)height;
    }

    public void updateNetworkInfo()
    {
        // The network type is narrowed to a byte, so only its low eight bits reach the peer info.
        mToPeerExtrasInfo.mNet = (byte)Utils.getMyNetworkType(mContext);
    }

    public void setCallEndReson(int reason)
    {
        mToPeerExtrasInfo.mCallReason = reason;
    }

    public PeerInfo getToPeerExtrasInfo()
    {
        return mToPeerExtrasInfo;
    }

    /**
     * Registers one anonymous handler for seven linkd uris. Each handler ignores pushHint and
     * forwards the uri and buffer to onLinkdMsgRecv. A null source registers nothing and leaves
     * the earlier map in place. startCall, onStartGroupCall, answerCall and joinChannel all call
     * mDataSource.isConnected(), so a non-null source must be set before any of them.
     */
    public void setDataSource(DataSource ds)
    {
        mDataSource = ds;
        if(null != mDataSource)
        {
            UriDataHandler lininkDataHandler = new UriDataHandler() {
                @Override
                public void onData(int uri, ByteBuffer data, boolean pushHint) {
                    onLinkdMsgRecv(uri, data);
                }
            };
            mUriDataHandler = new HashMap<Integer, UriDataHandler>();
            mUriDataHandler.put(0x12c8, lininkDataHandler);
            mUriDataHandler.put(0x4c8, lininkDataHandler);
            mUriDataHandler.put(0x6c8, lininkDataHandler);
            mUriDataHandler.put(0x16c8, lininkDataHandler);
            mUriDataHandler.put(0x924, lininkDataHandler);
            mUriDataHandler.put(0x7d124, lininkDataHandler);
            mUriDataHandler.put(0x7d324, lininkDataHandler);
            Set<Integer> keyset = mUriDataHandler.keySet();
            for(Integer currentInt : keyset)
            {
                mDataSource.regUriHandler(currentInt, mUriDataHandler.get(currentInt));
            }
        }
    }


    /**
     * Returns the new call's ssrc id on success, otherwise a YYError code. The link must be
     * connected. A leftover session in state 6 is stopped and dropped first, and then the state
     * has to be 1. A group call only creates the session, and the channel is joined later through
     * joinChannel. A one-to-one call refreshes the network byte, addresses the peer by name with
     * target uid -1, and starts signalling at once. Both paths arm the longer watchdog and clear
     * mUIStarted, so events wait for onUIStarted.
     */
    @Override
    public int startCall(boolean isGroupCall, String to, int calltype) {
        YYDebug.logfile(LOG_FILE_TAG, "###### startCall state = " + getCallState() + ", to = " + to + ", groupCall = " + isGroupCall);
        Log.v(TAG, "startCall remote:" + to);

        if(!mDataSource.isConnected())
        {
            Log.e(TAG, "startCall return for linkd not connected");
            return YYError.CALL_ERR_LINKD_DISCONNECTED;
        }

        if(null != mCallSession && mCallSession.getCallSessionState() == 6)
        {
            mCallSession.stopCall(6912, 5632);
            mCallSession = null;
        }

        int state = getCallState();
        if(1 != state)
        {
            Log.e(TAG, "startCall return for state not Idle State="+state);
            return YYError.CALL_ERR_SESSION_STATE;
        }

        //目前SsrcId只用做区分Call, 本地唯一递增
        int ssrcId = genCallSSrcId();
        YYDebug.logfile(LOG_FILE_TAG, "###### startCall ssrcid = " + (ssrcId & 0xffffffffL));

        if(isGroupCall)
        {
            CallUserInfo userInfo = new CallUserInfo(mConfig.uid());
            userInfo.mUid = mConfig.uid();
            userInfo.mSSrcId = ssrcId;
            userInfo.mCallType = calltype;

            // mReqId++ gives the session the current value and then advances the shared counter
            // that getReqId also draws from.
            mCallSession = new CallSession(this, userInfo, mReqId++);
            mCallSession.setIsGroupCall(true);

            stopUIAliveTimer();
            startUIAliveTimer(STARTUI_ALIVE_INTERVAL);
            mUIStarted = false;
        }
        else
        {
            updateNetworkInfo();

            CallUserInfo userInfo = new CallUserInfo(mConfig.uid());
            userInfo.mCallType = calltype;
            userInfo.mTargetUid = -1;
            userInfo.mTargetUserName = to;
            userInfo.mUid = mConfig.uid();
            userInfo.mSSrcId = ssrcId;
            mCallSession = new CallSession(this, userInfo, mReqId++);
            mCallSession.startCall();

            stopUIAliveTimer();
            startUIAliveTimer(STARTUI_ALIVE_INTERVAL);
            mUIStarted = false;
        }

        return ssrcId;
    }

    /**
     * Same as the group branch of startCall, but it does not clean up a state-6 session and does
     * not set a call type on the user info.
     */
    public int onStartGroupCall()
    {
        Log.v(TAG, "onStartGroupCall ");
        YYDebug.logfile(LOG_FILE_TAG, "###### onStartGroupCall ");
        if(!mDataSource.isConnected())
        {
            Log.e(TAG, "onStartCall groupCall linkd not connect");
            return YYError.CALL_ERR_LINKD_DISCONNECTED;
        }

        int state = getCallState();
        if(1 != state)
        {
            Log.e(TAG, "onStartGroupCall return for state not Idle State="+state);
            return YYError.CALL_ERR_SESSION_STATE;
        }

        int ssrcId = genCallSSrcId();
        YYDebug.logfile(LOG_FILE_TAG, "###### onStartGroupCall ssrcid = " + (ssrcId & 0xffffffffL));

        CallUserInfo userInfo = new CallUserInfo(mConfig.uid());
        userInfo.mUid = mConfig.uid();
        userInfo.mSSrcId = ssrcId;

        mCallSession = new CallSession(this, userInfo, mReqId++);
        mCallSession.setIsGroupCall(true);

        stopUIAliveTimer();
        startUIAliveTimer(STARTUI_ALIVE_INTERVAL);
        mUIStarted = false;

        return ssrcId;
    }

    /**
     * Maps the reason to a second code: 5632 gives 256 and any other reason gives 512. The call is
     * stopped only when ssrcid matches the current session. The queue is cleared first, so no
     * stale event reaches the UI afterwards. The method returns true even when no session matched.
     */
    @Override
    public boolean stopCall(int reason, int ssrcid) {
        Log.v(TAG, "stopCall");

        YYDebug.logfile(LOG_FILE_TAG, "###### stopCall ssrcid = " + (ssrcid & 0xffffffffL) + ", reason = " + reason);

        int error = 256;
        if(reason != 5632)
            error = 512;

        if(null != mCallSession && mCallSession.mUserInfo.mSSrcId == ssrcid)
        {
            YYDebug.logfile(LOG_FILE_TAG, "###### stopCall mSSrcId == ssrcid ");
            Log.v(TAG, "stopCall mSSrcId == ssrcid ");

            synchronized (mQueueMessages) {

                mQueueMessages.clear();
            }

            if(!mCallSession.isGroupCall())
            {
                // One-to-one calls are stopped with reason and code. Group calls only send a leave
                // for the channel.
                mCallSession.stopCall(reason, error);
            }
            else
            {
                mCallSession.sendLeaveChannel();
            }

            stopUIAliveTimer();
            mCallSession = null;
            mUIStarted = false;
        }

        return true;
    }

    /**
     * Answers only an incoming call in state 8 whose ssrc id matches. A mismatch returns the
     * session-state error before the link is checked, so it wins even while disconnected. Success
     * returns 0.
     */
    @Override
    public int answerCall(boolean accept, int ssrcid, int type) {
        Log.v(TAG, "answerCall accept:"+accept);

        YYDebug.logfile(LOG_FILE_TAG, "###### answerCall ssrcid = " + (ssrcid & 0xffffffffL) + ", accept = " +
                accept + ", type = " + type);
        if(null != mCallSession && mCallSession.getCallSessionState() == 8
                && mCallSession.mUserInfo.mSSrcId == ssrcid)
        {
            Log.v(TAG, "answerCall mSSrcId == ssrcid ");
            YYDebug.logfile(LOG_FILE_TAG, "###### answerCall mSSrcId == ssrcid ");
            if(!mDataSource.isConnected())
            {
                Log.e(TAG, "answerCall return for linkd not connected");
                return YYError.CALL_ERR_LINKD_DISCONNECTED;
            }
            mCallSession.answerCall(accept, type);
        }
        else
        {
            return YYError.CALL_ERR_SESSION_STATE;
        }

        return 0;
    }

    /**
     * A newly attached listener is sent the current queue head again without removing it. This
     * lets a restarted UI pick up an event it has not acked. notifyUI still drops the event if
     * mUIStarted is false.
     */
    @Override
    public void setCallListener(ICallListener l) {
        mCallListener = l;

        QueueMessage mqueueMessage = null;
        synchronized (mQueueMessages) {

            if(!mQueueMessages.isEmpty())
            {
                mqueueMessage = mQueueMessages.getFirst();
            }
        }

        if(null != mqueueMessage)
        {
            notifyUI(mqueueMessage);
        }
    }

    /**
     * The UI must ack the head's message id. Given a queue of [ALERTING(2), ACCEPT(3)], ack(3)
     * returns false and changes nothing, while ack(2) removes ALERTING and delivers ACCEPT. Ids
     * are message types, so the first of two queued events of the same type is the one removed. An
     * ack on an empty queue returns true. The next event is sent outside the lock.
     */
    @Override
    public boolean ackCallMsg(int messageId) {

        Log.v(TAG, "ackCallMsg messageId = " + messageId);

        QueueMessage mqueueMessage = null;
        synchronized (mQueueMessages) {

            if(!mQueueMessages.isEmpty())
            {
                mqueueMessage = mQueueMessages.getFirst();
                YYDebug.logfile(LOG_FILE_TAG, "###### ackCallMsg, messageId = " + messageId + ", first msgId = " + mqueueMessage.mMessageId);
                if(mqueueMessage.mMessageId != messageId)
                {
                    Log.e(TAG, "ackCallMsg but messageId is not equal first=" +
                            mqueueMessage.mMessageId + ", in messageId=" + messageId);

                    return false;
                }
                mQueueMessages.removeFirst();
                if(!mQueueMessages.isEmpty())
                {
                    YYDebug.logfile(LOG_FILE_TAG, "###### ackCallMsg, mQueueMessages not empty");
                    mqueueMessage = mQueueMessages.getFirst();
                }
                else
                {
                    mqueueMessage = null;
                }
            }
        }

        if(null != mqueueMessage)
        {
            notifyUI(mqueueMessage);
        }

        return true;
    }

    /**
     * Needs a group session whose sid matches. ssrcid is only logged.
     */
    @Override
    public boolean leaveChannel(int sid, int ssrcid) {

        Log.v(TAG, "leaveChannel sid=" + (sid & 0xffffffffL));

        YYDebug.logfile(LOG_FILE_TAG, "###### leaveChannel sid = " + (sid & 0xffffffffL) + ", ssrcid = " + (ssrcid & 0xffffffffL));
        if(null == mCallSession || mCallSession.mSid != sid || !mCallSession.isGroupCall())
        {
            Log.e(TAG, "leaveChannel mGroupSession not exist sid=" + sid);
            return false;
        }

        YYDebug.logfile(LOG_FILE_TAG, "###### leaveChannel confirm to send ");
        mCallSession.sendLeaveChannel();

        return true;
    }

    /**
     * If the session already holds media server entries, the join is skipped and AV is started
     * straight from them. Otherwise the sid is copied into the session and its user info, as both
     * sid and gid, and a join is sent. The result is false only when the link is down on the join
     * path. A session or ssrc mismatch is logged and still returns true.
     */
    @Override
    public boolean joinChannel(int sid, int calltype, int ssrcid) {

        Log.v(TAG, "joinChannel sid="+(sid & 0xffffffffL));

        YYDebug.logfile(LOG_FILE_TAG, "###### joinChannel sid = " + (sid & 0xffffffffL) + ", ssrcid = " + (ssrcid & 0xffffffffL));
        if(null != mCallSession
                && mCallSession.mUserInfo.mSSrcId == ssrcid
                && mCallSession.isGroupCall())
        {
            YYDebug.logfile(LOG_FILE_TAG, "###### joinChannel mSSrcId == ssrcid ");
            if(null != mCallSession.mUserInfo.msInfos
                    && mCallSession.mUserInfo.msInfos.size() > 0)
            {
                // create voip session
                YYDebug.logfile(LOG_FILE_TAG, "###### joinChannel startAVServer ");
                startAVServer(mCallSession.mUserInfo, mCallSession);
            }
            else
            {
                if(!mDataSource.isConnected())
                {
                    Log.e(TAG, "answerCall return for linkd not connected");
                    return false;
                }
                mCallSession.setSid(sid);
                mCallSession.mUserInfo.mSid = sid;
                mCallSession.mUserInfo.mGid = sid;
                mCallSession.mUserInfo.mCallType = calltype;
                mCallSession.sendJoinChannel();
            }
        }
        else
        {
            Log.e(TAG, "joinChannel return mSSrcId = " +
                    (mCallSession == null ?  -1 : mCallSession.mUserInfo.mSSrcId) + ", ssrcid = " + ssrcid);
        }

        return true;
    }


    /**
     * Matches the session by sid alone. ssrcid is only logged.
     */
    @Override
    public boolean regetMsList(int sid, int ssrcid) {

        Log.v(TAG, "regetMSList sid=" + sid);
        YYDebug.logfile(LOG_FILE_TAG, "###### regetMsList sid = " + (sid & 0xffffffffL) + ", ssrcid = " + (ssrcid & 0xffffffffL));
        if(null == mCallSession || mCallSession.mSid != sid)
        {
            Log.e(TAG, "regetMsList sesion not exist sid=" + sid);
            return false;
        }
        else
        {
            YYDebug.logfile(LOG_FILE_TAG, "###### regetMsList confirm to send ");
            mCallSession.sendRegetMSList();
        }
        return true;
    }

    /**
     * The target uid must be the session's peer, and the state must be neither 1 nor 9. Action and
     * value are packed under keys 0 and 1, the layout the session sends on.
     */
    @Override
    public boolean exChangeInfo(int to, String action, String val, int ssrcid) {
        YYDebug.logfile(LOG_FILE_TAG, "###### exChangeInfo, to = " + (to & 0xffffffffL) + ", ssrcid = " + (ssrcid & 0xffffffffL));
        if(null == mCallSession
                || mCallSession.mUserInfo.mTargetUid != to
                || mCallSession.getCallSessionState() == 1
                || mCallSession.getCallSessionState() == 9)
        {
            Log.e(TAG, "exChangeInfo sesion not exist to=" + to);
            return false;
        }
        else
        {
            HashMap<Integer, String> info = new HashMap<Integer, String>();
            info.put(0, action);
            info.put(1, val);
            YYDebug.logfile(LOG_FILE_TAG, "###### exChangeInfo confirm to send, action = " + action + ", val = " + val);
            mCallSession.exChangeInfo(to, info);
        }
        return true;
    }

    /**
     * Picks the first media server entry whose mSrcId equals this client's uid. Without one it
     * returns without notifying, so no AV start is queued. The AV info combines the session's
     * stats timestamps with the peer's platform and client version.
     */
    public void startAVServer(CallUserInfo user, CallSession session)
    {
        Log.v(TAG, "startAVServer");
        PYYMediaServerInfo localmsinfo = null;
        if(null != user.msInfos)
        {
            for(PYYMediaServerInfo msinfo : user.msInfos)
            {
                if(msinfo.mSrcId == mConfig.uid())
                {
                    localmsinfo = msinfo;
                    break;
                }
            }
        }

        if(localmsinfo == null)
        {
            Log.e(TAG, "startAVServer no res find");
            return;
        }
        CallStartAVInfo info = new CallStartAVInfo();
        info.mSid = user.mSid;
        info.mSSrcId = user.mSSrcId;
        info.mBeginTs = session.mCallStats.getBegingTime();
        info.mReqTs = session.mCallStats.getChannelReqTs();
        info.mResTs = session.mCallStats.getChannelResTs();
        info.mPeerPlatform = user.mPlatform;
        info.mPeerUVersion = user.mUVersion;
        Log.v(TAG, "startAVServer, sid = " + (user.mSid & 0xffffffffL) + ", ssrcid = " + (user.mSSrcId & 0xffffffffL) +
                " mBeginTs = " + info.mBeginTs + " mReqTs = " +  info.mReqTs + ", avInfo.mResTs = "
                + info.mResTs);
        YYDebug.logfile(LOG_FILE_TAG, "###### startAVServer, sid = " + (user.mSid & 0xffffffffL) + ", ssrcid = " + (user.mSSrcId & 0xffffffffL) +
                " mReqTs = " +  info.mReqTs + ", avInfo.mResTs = "
                + info.mResTs);

        notifyStartAV(info, localmsinfo);
    }

    public void dispatchToLinkd(ByteBuffer bb)
    {
        Log.v(TAG, "dispatchToLinkd");
        if(null != mDataSource && null != bb)
        {
            // rewind moves the position to 0 and keeps the limit, so the whole packet is sent even
            // if the buffer was already read. A null buffer or data source makes the call a silent
            // no-op.
            bb.rewind();
            mDataSource.send(bb);
        }
    }

    public void onLinkdMsgRecv(int uri, ByteBuffer in)
    {
        Log.v(TAG, "onLinkdMsgRecv");
        mCallMsgHandler.onRecvLinkdMsg(uri, in);
    }


    public void onUserMsgRecv(int uri, ByteBuffer in)
    {
        mCallMsgHandler.onRecvUserMsg(uri, in);
    }


    /**
     * Logged at error level on every call, duplicate or not, under the push-query tag.
     */
    public boolean isDuplicatedMsg(int uri, int forwardSeq) {
        boolean isDup = mCallMsgHandler.isDuplicatedMsg(uri, forwardSeq);
        Log.e(TAG, "[push-query]duplicate:" + uri + "," + forwardSeq + ", duplicated=" + isDup);
        return isDup;
    }

    /**
     * Bypasses the acked queue. It goes straight to the listener, or to a broadcast when there is
     * no listener or the listener's process has died. In both cases the longer watchdog is armed,
     * so the call ends if the UI never calls onUIStarted.
     */
    public void showIncomingCall(int gid, int uid, int sid, int calltype, int width, int height,
                                 int network, int ssrcid, int version, String remoteUsername, int missed)
    {
        Log.v("lorlator-svc", "showIncomingCall");

        CallStartUIInfo info = new CallStartUIInfo();
        info.mGid = gid;
        info.mUid = uid;
        info.mSid = sid;
        info.mCalltype = calltype;
        info.mWidth = width;
        info.mHeight = height;
        info.mVersion = version;
        info.mSsrcid = ssrcid;
        info.mNetworkType = network;
        info.mRemoteUserName = remoteUsername;
        info.mIsMissed = missed;

        if(mCallListener == null)
        {
            sendStartUIBoardcast(info);
        }
        else try {
            mCallListener.onCallIncoming(info);
        } catch (RemoteException e) {
            Log.w(TAG, "dead call listener, try broadcast instead.", e);
            sendStartUIBoardcast(info);
        }

        //用于UI超时检测
        stopUIAliveTimer();
        startUIAliveTimer(STARTUI_ALIVE_INTERVAL);
    }

    public void notifyCallArrive(int fromUid, int toUid, CallUserInfo userinfo)
    {
        Log.i(TAG, "CALL_ARRIVED mSid="+(userinfo.mSid & 0xffffffffL) + " mFromUid=" + fromUid +  " mSSrcId=" + (userinfo.mSSrcId & 0xffffffffL));
        // The missed flag is passed as 0. The remote user name comes from the session's target
        // name.
        showIncomingCall(userinfo.mGid, fromUid, userinfo.mSid, userinfo.mCallType, userinfo.mRemoteW, userinfo.mRemoteH, userinfo.mNet, userinfo.mSSrcId, userinfo.mVersion, userinfo.mTargetUserName, 0);
    }

    public void notifyCallAlerting(int fromUid, CallUserInfo userinfo)
    {
        CallAlertingInfo info = new CallAlertingInfo();
        info.mFromUid = fromUid;
        info.mVersion = userinfo.mVersion;
        info.mSSrcId = userinfo.mSSrcId;
        info.mPeerPlatform = userinfo.mPlatform;
        info.mPeerUVersion = userinfo.mUVersion;
        // Every queued event is stamped with elapsedRealtime, a monotonic clock, so the UI can
        // measure delays without wall-clock changes.
        info.mTimeStamp = SystemClock.elapsedRealtime();
        Log.v(TAG, "CALL_Alerting mFromUid="+fromUid + " mSSrcId=" + (userinfo.mSSrcId & 0xffffffffL));
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_ALERTING, info.mSSrcId, info, null);
    }

    public void notifyCallReject(int reason, int fromUid, int ssrcId)
    {
        CallRejectInfo info = new CallRejectInfo();
        info.mReason = reason;
        info.mFromUid = fromUid;
        info.mSSrcId = ssrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();
        // The log prints only the bits of reason above the low eight. The full value is what the
        // UI receives.
        Log.i(TAG, "CALL_REJECT mReason="+(info.mReason >> 8) + " mFromUid=" + info.mFromUid + " mSSrcId=" + (ssrcId & 0xffffffffL));
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_REJECT, info.mSSrcId, info, null);
    }



    public void notifyCallAccept(CallUserInfo userinfo, int fromUid)
    {
        CallAcceptInfo info = new CallAcceptInfo();
        info.mRemoteH = userinfo.mRemoteH;
        info.mRemoteW = userinfo.mRemoteW;
        info.mFromUid = fromUid;
        info.mSSrcId = userinfo.mSSrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();
        info.mNetworkType = userinfo.mNet;
        info.mCallAcceptType = userinfo.mCallAcceptType;
        Log.i(TAG, "CALL_ACCEPT"
                + " mFromUid=" + info.mFromUid
                + " mSSrcId=" + (userinfo.mSSrcId & 0xffffffffL)
                + " mNetworkType=" + userinfo.mNet
                + " mCallAcceptType=" + userinfo.mCallAcceptType);
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_ACCEPT, info.mSSrcId, info, null);
    }

    public void notifyCallEnd(int reason, int fromUid, int ssrcId)
    {
        CallEndInfo info = new CallEndInfo();
        info.mReason = reason;
        info.mFromUid = fromUid;
        info.mSSrcId = ssrcId;
        info.mTimeStamp = SystemClock.elapsedRealtime();
        Log.i(TAG, "CALL_END mReason="+(info.mReason >> 8) + " mFromUid=" + info.mFromUid + " mSSrcId=" + ssrcId);
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_END, info.mSSrcId, info, null);
    }

    public void notifyStartAV(CallStartAVInfo avInfo, PYYMediaServerInfo msInfo)
    {
        // The media server info goes in mObject and the AV info in mObjectInfo, the reverse of the
        // argument order. notifyUI reads them back the same way.
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_STARTAV, avInfo.mSSrcId, msInfo, avInfo);
    }

    public void notifyCallExchange(int fromUid, Map<Integer, String> info, int ssrcId)
    {
        CallExChangeInfo exInfo = new CallExChangeInfo();
        exInfo.mFromUid = fromUid;
        exInfo.mInfo = info;
        exInfo.mSSrcId = ssrcId;
        Log.v(TAG, "notifyCallExchange ");
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_EXCHANGE, ssrcId, exInfo, null);
    }

    /**
     * Packs the proxy lists returned by a reget into one server info attributed to the session
     * user. The sid is boxed into mObjectInfo for onCallRegetRes.
     */
    public void notifyCallReget(CallUserInfo userInfo)
    {
        //组装数据
        PYYMediaServerInfo msInfos = new PYYMediaServerInfo();
        msInfos.mSrcId = userInfo.mUid;
        msInfos.mMediaProxyInfo = userInfo.mOnRegetMediaProxyInfo;
        msInfos.mVideoProxyInfo = userInfo.mOnRegetVideoProxyInfo;

        Log.i(TAG, "CALL_REGETRES mSid=" + userInfo.mSid +
                " ms.size=" + (msInfos.mMediaProxyInfo == null ?  0 : msInfos.mMediaProxyInfo.size()) +
                " vs.size=" + (msInfos.mVideoProxyInfo == null ?  0 : msInfos.mVideoProxyInfo.size()));
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_REGETCHANNEL, userInfo.mSSrcId, msInfos, userInfo.mSid);
    }

    /**
     * Clearing first makes IDLE the only entry, so addMessageAndSendIfNeed delivers it at once if
     * the UI is started. mUIStarted is cleared only afterwards. Clearing it first would block that
     * delivery.
     */
    public void notifyCallIdle(int ssrcId)
    {
        synchronized (mQueueMessages) {
            mQueueMessages.clear();
        }

        Log.v(TAG, "notifyCallIdle");
        addMessageAndSendIfNeed(QueueMessage.QUEUE_MESSAGE_IDLE, ssrcId, ssrcId, null);
        mUIStarted = false;
    }

    /**
     * Sends an intent limited to this app's package, carrying only the ssrc id as call_id. With no
     * broadcast action configured, nothing can show the call, so the current session is stopped
     * with the UI-not-alive reason.
     */
    private void sendStartUIBoardcast(CallStartUIInfo msgInfo)
    {
        Log.v(TAG, "sendStartUIIntent ");
        if(!TextUtils.isEmpty(mConfig.userData().broadcastAction))
        {
            Intent intent = new Intent(mConfig.userData().broadcastAction);
            intent.putExtra("call_id", msgInfo.mSsrcid);
            intent.setPackage(mContext.getPackageName());
            Log.i(TAG, "sending incoming call broadcast to package:" + mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
        else
        {
            stopCall(CallResult.CallEndReason.CALLEND_REASON_REMOTE_UI_NOTALIVE, mCallSession.mUserInfo.mSSrcId);
            Log.e(TAG, "## no way to notify the incoming call(no listener, no broadcast act), hang up instead.");
        }
    }

    /**
     * Delivers right away only when the new message is the only one in the queue, meaning it has
     * become the head. Later messages wait for ackCallMsg to advance the queue. The listener call
     * is made after the lock is released.
     */
    private void addMessageAndSendIfNeed(int messageId, int ssrcId, Object obj, Object objInfo)
    {
        boolean needNotifyUI = false;
        QueueMessage message = null;
        synchronized (mQueueMessages) {

            message = new QueueMessage();
            message.mMessageId = messageId;
            message.mSSrcId = ssrcId;
            message.mObject = obj;
            message.mObjectInfo = objInfo;

            mQueueMessages.add(message);
            if(mQueueMessages.size() == 1)
            {
                needNotifyUI = true;
            }
        }
        if(needNotifyUI)
        {
            notifyUI(message);
        }
    }

    /**
     * Synchronized on the manager. With no listener, or before the UI has started, the message is
     * left queued and is resent by setCallListener or onUIStarted. A RemoteException is printed
     * and swallowed, and the message stays at the head until acked. REGETCHANNEL does not set
     * ssrcid, so its log line shows -1.
     */
    public synchronized void notifyUI(QueueMessage mqueueMessage)
    {
        if(null == mCallListener)
        {
            Log.e(TAG, "notifyUI but mCallListener = null");
            return;
        }
        if(!mUIStarted)
        {
            Log.e(TAG, "notifyUI but mUIStarted == false");
            return;
        }

        try {
            Log.v(TAG, "notifyUI msg.mMessageId = " + mqueueMessage.mMessageId);
            int ssrcid = -1;
            if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_ALERTING)
            {
                ssrcid = ((CallAlertingInfo)mqueueMessage.mObject).mSSrcId;
                mCallListener.onCallAlerting((CallAlertingInfo)mqueueMessage.mObject);
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_ACCEPT)
            {
                ssrcid = ((CallAcceptInfo)mqueueMessage.mObject).mSSrcId;
                mCallListener.onCallAccept((CallAcceptInfo)mqueueMessage.mObject);
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_REJECT)
            {
                ssrcid = ((CallRejectInfo)mqueueMessage.mObject).mSSrcId;
                mCallListener.onCallReject((CallRejectInfo)mqueueMessage.mObject);
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_STARTAV)
            {
                ssrcid = ((CallStartAVInfo)mqueueMessage.mObjectInfo).mSSrcId;
                mCallListener.onCallStartAV((CallStartAVInfo)mqueueMessage.mObjectInfo,
                        (PYYMediaServerInfo)mqueueMessage.mObject);
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_END)
            {
                ssrcid = ((CallEndInfo)mqueueMessage.mObject).mSSrcId;
                mCallListener.onCallEnd((CallEndInfo)mqueueMessage.mObject);
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_IDLE)
            {
                ssrcid = (Integer)(mqueueMessage.mObject);
                mCallListener.onCallIdle((Integer)(mqueueMessage.mObject));
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_EXCHANGE)
            {
                ssrcid = ((CallExChangeInfo)mqueueMessage.mObject).mSSrcId;
                mCallListener.onCallExchange((CallExChangeInfo)(mqueueMessage.mObject));
            }
            else if(mqueueMessage.mMessageId == QueueMessage.QUEUE_MESSAGE_REGETCHANNEL)
            {
                mCallListener.onCallRegetRes((Integer)mqueueMessage.mObjectInfo, (PYYMediaServerInfo)mqueueMessage.mObject);
            }

            YYDebug.logfile(LOG_FILE_TAG, "###### notifyUI, mMessageId = " +
                    mqueueMessage.mMessageId +
                    ", ssrcid = " + ssrcid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public boolean isExistCall()
    {
        int state = getCallState();
        if(1 != state)
        {
            Log.i(TAG, "isExistCall mCallSession state="+state);
            return true;
        }

        return false;
    }

    /**
     * Reports 1 when there is no session. Otherwise it returns the session's own state value.
     */
    public int getCallState()
    {
        if(mCallSession == null)
        {
            return 1;
        }
        else
        {
            return mCallSession.getCallSessionState();
        }
    }

    public CallSession getCurCallSession()
    {
        return mCallSession;
    }

    public void setCurCallSession(CallSession callSession)
    {
        mCallSession = callSession;
    }

    public int getWanIp() {
        return mConfig.userData().clientIp;
    }

    /**
     * Seeds from the clock when the counter is zero or negative, taking the absolute value of the
     * truncated millisecond time. It returns the current value and then advances it. If the cast
     * yields -5, this returns 5 and the next call returns 6. An overflow past Integer.MAX_VALUE
     * makes the counter negative, which triggers a reseed on the next call.
     */
    public int getReqId()
    {
        if(0 >= mReqId)
        {
            mReqId = (int)System.currentTimeMillis();
            mReqId = Math.abs(mReqId);
        }
        return mReqId++;
    }

    public int getUid()
    {
        return mConfig.uid();
    }

    /**
     * Increments before checking. The first call goes from -1 to 0, is seeded from the clock, and
     * returns the seed. Later calls return seed+1, seed+2 and so on.
     */
    public int genCallSSrcId()
    {
        mSSrcSeq++;
        if(0 >= mSSrcSeq)
        {
            mSSrcSeq = (int)System.currentTimeMillis();
            mSSrcSeq = Math.abs(mSSrcSeq);
        }
        Log.v(TAG, "genCallSSrcId = " + mSSrcSeq);
        return mSSrcSeq;
    }

    /**
     * Same seeding and post-increment rule as getReqId, on its own counter.
     */
    public int getPCSForwardSeq()
    {
        if(0 >= mForwardSeq)
        {
            mForwardSeq = (int)System.currentTimeMillis();
            mForwardSeq = Math.abs(mForwardSeq);
        }
        return mForwardSeq++;
    }

    /**
     * Shares the counter with getPCSForwardSeq, so both sources draw from one sequence.
     */
    @Override
    public int genForwardSeq() {
        return getPCSForwardSeq();
    }

    /**
     * Switches from the start-up watchdog to the shorter ping interval and tells the session. It
     * then delivers the queue head that was held back while mUIStarted was false. Here notifyUI
     * runs while the queue lock is held.
     */
    @Override
    public boolean onUIStarted(int ssrcid) {

        Log.v(TAG, "onUIStarted ssrcid = " + ssrcid+ ", state = " + getCallState());
        YYDebug.logfile(LOG_FILE_TAG, "###### onUIStarted, state = " + getCallState());
        mUIStarted = true;
        stopUIAliveTimer();
        startUIAliveTimer(UI_ALIVE_INTERVAL);

        if(null != mCallSession)
            mCallSession.onUIStarted();

        synchronized (mQueueMessages) {

            if(!mQueueMessages.isEmpty())
            {
                QueueMessage mqueueMessage = mQueueMessages.getFirst();
                notifyUI(mqueueMessage);
            }
        }

        return true;
    }

    /**
     * A ping counts only for the current session's ssrc id. A mismatch returns false and leaves
     * the watchdog unrenewed. On a match the timer is re-armed, the ping is echoed to the listener
     * when one is set, and the result tells the UI whether a call still exists.
     */
    @Override
    public boolean onUIPing(int ssrcid) {
        int currentSSrcId = mCallSession == null ? -1 : mCallSession.mUserInfo.mSSrcId;
        if(currentSSrcId == ssrcid)
        {
            stopUIAliveTimer();
            startUIAliveTimer(UI_ALIVE_INTERVAL);
            try {

                if(mCallListener != null)
                {
                    mCallListener.onCallPingRes(ssrcid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return getCallState() != 1;
        }
        else
        {
            Log.e(TAG, "onUIPing error ssrcid =" + ssrcid + ", curSSrcid = " + currentSSrcId);
            return false;
        }
    }

    /**
     * Runs from the watchdog under the session's monitor. A one-to-one call is stopped with the
     * UI-not-alive reason and code 512, while a group call only leaves its channel. In both cases
     * the UI is told the call is idle and the session is dropped.
     */
    private void onUIAliveTimeout()
    {
        Log.v(TAG, "onUIAliveTimeout");
        YYDebug.logfile(LOG_FILE_TAG, "###### onUIAliveTimeout");
        CallSession session = mCallSession;
        if(null != session
                && session.getCallSessionState() != 1)
        {
            Log.v(TAG, "onUIAliveTimeout stop current session");
            YYDebug.logfile(LOG_FILE_TAG, "###### onUIAliveTimeout stop current session");

            if(!session.isGroupCall())
                session.stopCall(CallResult.CallEndReason.CALLEND_REASON_REMOTE_UI_NOTALIVE, 512);
            else
                session.sendLeaveChannel();

            notifyCallIdle(session.mUserInfo.mSSrcId);
            mCallSession = null;
        }
    }

    /**
     * Posting the same runnable twice would run it twice. Every caller therefore calls
     * stopUIAliveTimer first, so at most one check is pending.
     */
    public void startUIAliveTimer(int ticks)
    {
        Daemon.handler().postDelayed(mCheckUIAlive, ticks);
    }

    public void stopUIAliveTimer()
    {
        Daemon.handler().removeCallbacks(mCheckUIAlive);
    }

    /**
     * Fills the caller's info from the current session for a UI that starts after the incoming
     * call was announced. States 1 and 9 and a different ssrc id return false and leave info
     * untouched. mIsMissed is not written here.
     */
    @Override
    public boolean getIncomingCall(CallStartUIInfo info, int ssrcid)
    {
        int curState = getCallState();
        if(curState == 9
                || curState == 1)
        {
            Log.e(TAG, "getIncomingCall return false callstate = " + curState);
            return false;
        }

        if(ssrcid != mCallSession.mUserInfo.mSSrcId)
        {
            Log.e(TAG, "getIncomingCall return false cur ssrcid = " +
                    mCallSession.mUserInfo.mSSrcId + ", in ssrcid = " +
                    ssrcid);
            return false;
        }

        CallUserInfo userinfo = mCallSession.mUserInfo;
        info.mGid = userinfo.mGid;
        info.mUid = userinfo.mUid;
        info.mSid = userinfo.mSid;
        info.mCalltype = userinfo.mCallType;
        info.mWidth = userinfo.mRemoteW;
        info.mHeight = userinfo.mRemoteH;
        info.mVersion = userinfo.mVersion;
        info.mSsrcid = userinfo.mSSrcId;
        info.mNetworkType = userinfo.mNet;
        info.mRemoteUserName = userinfo.mTargetUserName;
        return true;
    }

    /**
     * After the link reconnects, a call that is neither in state 1 nor 9 asks again for its media
     * server list, using the session's own sid and ssrc id so the match in regetMsList holds.
     */
    public void onLinkdConnected()
    {
        int curstate = getCallState();
        if(curstate != 1 && curstate != 9)
        {
            regetMsList(mCallSession.getSid(), mCallSession.mUserInfo.mSSrcId);
        }
    }
}
