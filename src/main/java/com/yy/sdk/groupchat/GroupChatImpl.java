/*
 * Runs one audio-only group voice session. start() reads the user's config over IConfig, joins the
 * channel through GroupSignalHandler, and prepares and binds the media SDK under an ssrc id taken
 * from this object's hash code. Later, signal callbacks (join and re-get media server responses)
 * and media SDK callbacks (bind result, status, speakers) move a shared AtomicReference state. The
 * state goes INITIATING, then CONNECTING after the join, ESTABLISHED on media connect,
 * RECONNECTING on loss, and TERMINATED on failure or leave. Listener and speaker-name
 * notifications are posted to the UI handler, and speaker uids are turned into names through a
 * cache filled by user queries.
 */
package com.yy.sdk.groupchat;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.call.MediaSdkManager;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.service.IAppUserQueryListener;
import com.yy.sdk.util.Log;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class GroupChatImpl implements MediaSdkManager.OnMediaSDKStatusListener, 
    GroupSignalHandler.ISignalEventListener, GroupChat, YYMedia.OnSpeakerChangeListener {

    private static final String TAG = "lorlator-group";
    /**
     * Set when the media bind succeeds. setVadConfig checks it to choose between applying the VAD
     * settings now and storing them for onMSSDKBound.
     */
    public volatile boolean isBound = false;
    /**
     * VAD values saved before bind. onMSSDKBound applies them only when both are positive.
     */
    public int mMuteDetectInMs;
    public int mVoiceDetectInMs;

    public GroupChatImpl(Context context, Handler handler, String groupName) {
        mContext = context;
        mUiHandler = handler;
        mGroupName = groupName;
        // onMSSDKBound rejects a bind result whose ssrc differs from this value.
        mSsrcId = this.hashCode();
        mSid = 0;
        mCurState = new AtomicReference<State>(State.UNKNOWN);
        mMediaSdk = new MediaSdkManager(context, handler, this);
        mGroupListeners = new HashSet<IGroupChatListener>();
        // Created in start(). leave() checks for null, so leaving before start is allowed.
        mSignalHandler = null;
    }

    /**
     * Config has to be read first, because the join request needs appId, uid, client ip and device
     * id. Any failure returns false and leaves the state unchanged. The media SDK is unprepared
     * before being prepared again, and the bind result arrives later in onMSSDKBound.
     */
    public boolean start() {
        Log.i(TAG, "start group chat with ssrc id=" + mSsrcId);
        
        try {
            IConfig configProxy = YYGlobals.client().config();
            mAppId = configProxy.appId();
            mMyUid = configProxy.uid();
            mClientIp = configProxy.clientIp();
            mDeviceId = configProxy.deviceId();
        } catch (RemoteException e) {
            Log.e(TAG, "[group]get user config failed", e);
            return false;
        }

        mSignalHandler = new GroupSignalHandler(mMyUid);
        if ( !mSignalHandler.init() ){
            return false;
        }

        mSignalHandler.setListener(this);
        if ( !mSignalHandler.sendJoinChannel(mGroupName, mAppId, mMyUid, mClientIp, mDeviceId) ){
            return false;
        }

        mMediaSdk.unprepareMSSDK();
        mMediaSdk.prepareMSSDK(false, CallType.AUDIO_ONLY);
        mMediaSdk.bindMSSDK(mSsrcId, CallType.AUDIO_ONLY);

        // Set only after join and bind have both been requested. onJoinChannelRes later moves the
        // state to CONNECTING or TERMINATED.
        mCurState.set(State.INITIATING);
        return true;
    }

    @Override
    public void leave() {
        // The listener is cleared before leaving so the signal handler stops calling back into
        // this session during teardown.
        if ( mSignalHandler != null ) {
            mSignalHandler.setListener(null);
            mSignalHandler.sendLeaveChannel();
            mSignalHandler.deinit();
        }

        mCurState.set(State.TERMINATED);
        mMediaSdk.unprepareMSSDK();
        // With this null, the delayed join and re-get runnables return early, and
        // getAudioController returns null.
        mMediaSdk = null;
        YYMobileSDK.getSDKClient(mContext).setOutSideBusy(false);
    }

    @Override
    public AudioController getAudioController() {
        return mMediaSdk;
    }

    @Override
    public State getState() {
        return mCurState.get();
    }

    /**
     * Null is ignored and duplicates collapse in the HashSet. The lock is the one the notify
     * runnables hold while iterating.
     */
    @Override
    public void addListener(IGroupChatListener listener) {
        if ( listener != null ) {
            synchronized ( mGroupListeners ) {
                mGroupListeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(IGroupChatListener listener) {
        if ( listener != null ) {
            synchronized ( mGroupListeners ) {
                mGroupListeners.remove(listener);
            }
        }
    }

    /* OnMediaSDKStatusListener methods */

    @Override
    public void onMSSDKStatusChange(boolean isAudio, int status, int event) {
        // Only audio events are handled. When event or status is 3, the first connect configures
        // audio parameters, unmutes and resumes media, and mIsConnectedOnce stops that from
        // repeating on reconnect. Only CONNECTING or RECONNECTING moves to ESTABLISHED, so a
        // repeated connect signal notifies only once.
        if ( isAudio ) {
            if ( event == 3 || status == 3 ) {
                if ( !mIsConnectedOnce ){
                    mIsConnectedOnce = true;
                    // config default parameters
                    mMediaSdk.configAudioParams();
                    mMediaSdk.getYYMedia().muteMe(false);
                    mMediaSdk.getYYMedia().resumeMedia();
                }

                if ( mCurState.get() == State.CONNECTING 
                    || mCurState.get() == State.RECONNECTING ) {
                    mCurState.set(State.ESTABLISHED);
                    notifyConnected();
                }
            }
            else if ( event == 1 ) { // need regetms
                // Masking prints the sid as unsigned; for example, -1 logs as 4294967295.
                Log.i(TAG, "sending reget MS for sid:" + (0xFFFFFFFFL & mSid));
                mSignalHandler.sendRegetMSRequest(mSid, mClientIp);
            } 
            else if ( status == 4 ) {
                // Status 4 changes state only from ESTABLISHED, so a loss before the first connect
                // does not report reconnecting.
                if ( mCurState.get() == State.ESTABLISHED) {
                    mCurState.set(State.RECONNECTING);
                    notifyReconnecting();
                }
            }
            else if ( status == 1 ) {
                // The TERMINATED check keeps status 1 or 5 from notifying listeners twice.
                if ( mCurState.get() != State.TERMINATED ){
                    mCurState.set(State.TERMINATED);
                    notifyTerminated();
                }
            }
            else if ( status == 5 ) {
                if ( mCurState.get() != State.TERMINATED ){
                    mCurState.set(State.TERMINATED);
                    notifyTerminated();
                }
            }
        }
    }

    /**
     * Ignored once terminated. An ssrc mismatch or a failed bind terminates the session. Success
     * registers this as speaker listener, marks the session bound and applies any VAD values
     * stored earlier.
     */
    @Override
    public void onMSSDKBound(boolean succeeded, int ssrcid) {
        Log.v(TAG, "[group]onMSSDKBound, ssrcid:" + ssrcid + ",succ:" + succeeded);

        if (mCurState.get() == State.TERMINATED) {
            Log.w(TAG, "[group]onMSSDKBound but already terminated.");
            return;
        }

        if (ssrcid != mSsrcId) {
            Log.e(TAG, "[group]ssrc not match!!!");
            mCurState.set(State.TERMINATED);
            notifyTerminated();
            return;
        }

        if ( !succeeded ) {
            Log.e(TAG, "[group]onMSSDKBound bind failed.");
            mCurState.set(State.TERMINATED);
            notifyTerminated();
        }
        else{
            mMediaSdk.addSpeakerChangeListener(this);
            isBound = true;
            if( mMuteDetectInMs > 0 && mVoiceDetectInMs > 0 ){
                setVadConfig( mMuteDetectInMs, mVoiceDetectInMs );
            }
        }
    }

    /* OnMediaSDKStatusListener methods end */

    private void notifyConnected() {
        // Listeners run on the UI handler's thread while holding the listener-set lock.
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mGroupListeners) {
                    for ( IGroupChatListener listener : mGroupListeners ) {
                        listener.onSessionJoined();
                    }
                }
            }

        });
    }

    private void notifyReconnecting() {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mGroupListeners) {
                    for ( IGroupChatListener listener : mGroupListeners ) {
                        listener.onSessionReconnecting();
                    }
                }
            }

        });
    }

    private void notifyTerminated() {
        // The outside-busy flag is cleared on the calling thread right away, before the listener
        // callbacks are posted.
        YYMobileSDK.getSDKClient(mContext).setOutSideBusy(false);
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mGroupListeners) {
                    for ( IGroupChatListener listener : mGroupListeners ) {
                        listener.onSessionDropped();
                    }
                }
            }

        });
    }

    /* ISignalEventListener methods */

    @Override
    public void onJoinChannelRes(final int sid, final PYYMediaServerInfo msinfo) {
        // Handled 500 ms later on the UI handler, so termination and a null media manager are
        // checked again at that point. Success needs a non-empty media proxy list and a true
        // result from startMSSDK. mSid is stored first so later re-get requests use it.
        mUiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "[group]on join channel, sid:" + (0xFFFFFFFFL&sid) + ", ms:" + String.valueOf(msinfo));

                if ( mCurState.get() == State.TERMINATED || mMediaSdk == null ) {
                    Log.w(TAG, "[group]on join channel, but session was terminated.");
                    return;
                }

                boolean isStartedOk = false;
                if ( msinfo != null 
                    && msinfo.mMediaProxyInfo != null 
                    && !msinfo.mMediaProxyInfo.isEmpty() ){

                    mSid = sid;
                    isStartedOk = mMediaSdk.startMSSDK(sid, msinfo, CallType.AUDIO_ONLY);
                }

                if ( !isStartedOk ) {
                    Log.e( TAG, "[group]join channel failed, msinfo:" + String.valueOf(msinfo) );
                    mCurState.set(State.TERMINATED);
                    notifyTerminated();
                }
                else{
                    Log.i(TAG, "[group]join channel response ok, start connect media.");
                    mCurState.set(State.CONNECTING);
                }
            }

        }, 500);
    }

    @Override
    public void onRegetMsRes(final int sid, final PYYMediaServerInfo msinfo) {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "[group]handle reget MS:" + String.valueOf(msinfo));
                // The local copy means the null check and the call use the same reference even if
                // leave() clears the field in between.
                MediaSdkManager mediaSdk = mMediaSdk;
                if ( mediaSdk == null ) {
                    Log.w(TAG, "[group]handle reget MS, but session was terminated.");
                    return;
                }
                mediaSdk.handleRegetMSRes(sid, msinfo);
            }

        });
    }

    /* ISignalEventListener methods end */

    @Override
    public void addSpeakerChangeListener( final GroupChat.IGroupSpeakerChangeListener listener ) {
        // mNotifySpeakerChange serves as the lock for this field, matching the lock its run()
        // takes.
        synchronized (mNotifySpeakerChange) {
            mGroupSpeakerChangeListener = listener;
        }
    }

    @Override
    public void removeSpeakerChangeListener() {
        synchronized (mNotifySpeakerChange) {
            mGroupSpeakerChangeListener = null;
        }
    }

    /* OnSpeakerChangeListener methods */

    /**
     * some speaker changed
     * @param list contains the uid of current talking speakers
     * @param listSize list size
     */
    @Override
    public void onSpeakerChange(int[] list, int listSize) {
        // Three paths. An empty list posts an empty name array. With no names cached yet, all
        // speaker uids are cached and queried. Otherwise known names are resolved; if any uid is
        // unknown, the full speaker list is cached and only the unknowns are queried, and
        // onQuerySuccess reports later. Example: speakers [10,20,30] with only 20 known gives
        // queryList [10,30], queryLength 2, and mCacheUids [10,20,30].
        final int[] speakers = list;
        final int speakersNum = listSize;

        if ( speakersNum == 0 ) {
            mNotifySpeakerChange.setSpeakers(new String[0]);
            // The same runnable instance is reused. It reads mSpeakers when it runs, so a newer
            // setSpeakers call before then replaces the earlier list.
            mUiHandler.post(mNotifySpeakerChange);
        }
        else {
            if ( mGroupMembers.size() == 0 ) {
                synchronized ( mCacheUids ) {
                    mCacheUids.clear();
                    for ( int i = 0; i < speakersNum; ++i ) {
                        mCacheUids.add(speakers[i]);
                    }
                }

                int[] queryArray = new int[speakersNum];
                System.arraycopy(speakers, 0, queryArray, 0, speakersNum);
                queryUserByUid( queryArray );
            }
            else{
                int pos = 0;
                int queryLength = 0;
                int[] queryList = new int[speakersNum];
                // The buffer starts at 20 entries, grows to the speaker count when needed, and is
                // reused across calls.
                if ( mSpeakerNameList.length < speakersNum ) {
                    mSpeakerNameList = new String[speakersNum];
                }
                for (int i = 0; i < speakersNum; i++) {
                    String username = mGroupMembers.get(speakers[i]);
                    if( username != null ) {
                        mSpeakerNameList[pos++] = username;
                    }
                    else {
                        queryList[queryLength++] = speakers[i];
                    }
                }

                if ( queryLength != 0 ) {
                    synchronized ( mCacheUids ) {
                        mCacheUids.clear();
                        for ( int i = 0; i < speakersNum; ++i ) {
                            mCacheUids.add(speakers[i]);
                        }
                    }

                    int[] queryArray = new int[queryLength];
                    System.arraycopy(queryList, 0, queryArray, 0, queryLength);
                    queryUserByUid( queryArray );
                }
                else {
                    // Only the first pos slots hold names for this call; later slots may be left
                    // over from earlier calls.
                    String[] speakersArray = new String[pos];
                    System.arraycopy(mSpeakerNameList, 0, speakersArray, 0, pos);
                    mNotifySpeakerChange.setSpeakers(speakersArray);
                    mUiHandler.post(mNotifySpeakerChange);
                }

            }
        }
    }

    /* OnSpeakerChangeListener methods end */


    public class NotifySpeakerChange implements Runnable {

        /**
         * Latest speaker names. They are written and read under the lock of the shared
         * mNotifySpeakerChange instance.
         */
        private String[] mSpeakers;

        public void setSpeakers( String[] members ) {
            synchronized ( mNotifySpeakerChange ) {
                mSpeakers = members;
            }
        }

        @Override
        public void run() {
            synchronized ( mNotifySpeakerChange ) {
                if( mGroupSpeakerChangeListener != null ) {
                    mGroupSpeakerChangeListener.onSpeakerChange(mSpeakers);
                }
            }
        }
    }

    private GroupChat.IGroupSpeakerChangeListener mGroupSpeakerChangeListener = null;

    /**
     * Cache from uid to name. Only onQuerySuccess fills it, and nothing here clears it, so names
     * persist for the whole session.
     */
    private Map<Integer, String> mGroupMembers = new ConcurrentHashMap<Integer,String>();
    private String[] mSpeakerNameList = new String[20];
    /**
     * Full uid list of the latest speaker change still waiting for names. It is guarded by its own
     * monitor.
     */
    private ArrayList<Integer> mCacheUids = new ArrayList<Integer>();
    private NotifySpeakerChange mNotifySpeakerChange = new NotifySpeakerChange();

    /**
     * fetch uid info
     * @param uIds uids to look up
     */
    public void queryUserByUid( int[] uIds ) {
        // The lookup is asynchronous. Success goes to onQuerySuccess; failure and RemoteException
        // post nothing, so that speaker change is never reported.
        try {
            YYGlobals.client().queryUserByUid(uIds, new IAppUserQueryListener.Stub() {

                @Override
                public void onQuerySucceed(int[] uIds, String[] usernames ) throws RemoteException {
                    onQuerySuccess(uIds, usernames);
                }

                @Override
                public void onQueryFailed() throws RemoteException {
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * usernames must be at least as long as uIds, since the two arrays are read in parallel. After
     * storing the names, it rebuilds names for the whole cached speaker list and posts only if
     * every uid now resolves. The first miss stops the loop and nothing is posted. Example: cache
     * [10,20,30] where the reply gives 10 and 30 and 20 was already known, so all three names are
     * posted.
     */
    public void onQuerySuccess( int[] uIds, String[] usernames ) throws RemoteException {
        for (int i = 0; i < uIds.length; ++i) {
            mGroupMembers.put(uIds[i], usernames[i]);
        }
        boolean bNotifyUI = true;
        int pos = 0;

        String[] speakersName;
        synchronized (mCacheUids) {
            speakersName = new String[mCacheUids.size()];
            for ( int i = 0; i < mCacheUids.size(); ++i ) {
                String username = mGroupMembers.get(mCacheUids.get(i));
                if ( username != null ) {
                    speakersName[pos++] = username;
                }
                else {
                    bNotifyUI = false;
                    break;
                }
            }
        }

        if ( bNotifyUI ) {
            mNotifySpeakerChange.setSpeakers(speakersName);
            mUiHandler.post(mNotifySpeakerChange);
        }
    }

	@Override
	public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
		// Non-positive values are ignored. Before bind, the values are stored for onMSSDKBound to
		// apply.
		if(muteDetectInMs <= 0 || voiceDetectInMs <= 0){
			return;
		}
		
		if(isBound){
			mMediaSdk.setVadConfig(muteDetectInMs, voiceDetectInMs);
		}
		else {
			mMuteDetectInMs = muteDetectInMs;
			mVoiceDetectInMs = voiceDetectInMs;
		}
	}

    private Context mContext;
    private Handler mUiHandler;
    private AtomicReference<State> mCurState;

    private final String mGroupName;
    private final int mSsrcId;

    private GroupSignalHandler mSignalHandler; 
    private MediaSdkManager mMediaSdk;
    private HashSet<IGroupChatListener> mGroupListeners;

    private int mAppId = 0;
    private int mMyUid = 0;
    private int mClientIp = 0;
    /**
     * 0 until a successful join response sets it. Re-get requests send this value.
     */
    private int mSid;
    /**
     * Keeps the one-time audio setup in onMSSDKStatusChange from running again on reconnect.
     */
    private boolean mIsConnectedOnce = false;
    private String mDeviceId;
}
