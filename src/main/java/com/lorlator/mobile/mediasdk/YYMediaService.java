/*
 * A bound Android service that sets up the media stack in onCreate and hands a local binder to a
 * client in the same process, which then drives a single YYAudioClient: preparing login info,
 * connecting, recording, and tuning buffers and codecs. Most setters either forward to that client
 * or write process-wide settings into the SdkConfig singleton or the AudioProcessConfig statics.
 * Callbacks from the client come back through inner listeners, which relay them to listeners the
 * caller registered and skip any that are null. prepare stores login info and the statistics
 * listener on the client, and connect then installs the remaining listeners and starts the
 * connection. On API levels below 18 the service also moves itself to the foreground through
 * reflection.
 */
package com.lorlator.mobile.mediasdk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.YYAudioClient;
import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.audio.audioloop.AudioLoopUnit;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.cap.AudioProcessConfig;
import com.lorlator.mobile.audio.net.IRequestMSListener;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.util.SdkEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class YYMediaService extends Service {
    private static final String TAG = "yy-media";

	private final IBinder mBinder = new LocalBinder();
	private YYAudioClient mAudioClient;
	private final PlayerChangeHandler mPlayerChangeHandler = new PlayerChangeHandler();
	private final ConnectionEvent mConnectionEventHandler = new ConnectionEvent();
	/**
	 * Set only by setEncoderType and read back by isVoiceSplited; it stays false until that call.
	 */
	private boolean isVoiceSplit = false;
	/**
	 * Created only when playRingtone receives a non-null listener, and then passed to the client
	 * as its completion callback.
	 */
	private PlayRingtoneListener mPlayRingtoneListener;
	/**
	 * Replaced on every playRingtone call, including with null, and read by PlayRingtoneListener
	 * at completion time.
	 */
	private YYMedia.onRingtoneCompletionListener mRingtoneCompleteListener;
	
    public boolean isVoiceSplited() {
    	return isVoiceSplit;
    }

    /**
     * TODO 对于Android 18以后，应使用startForeground(Notification)
     * 目前为兼容使用startForegroundCompat
     */
    private Method mSetForeground;
    /**
     * Filled by initForeground through reflection, and only on API levels below 18. Each one stays
     * null if its lookup fails.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private static final Class<?>[] mSetForegroundSignature = new Class<?>[] { boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class<?>[] { int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature = new Class<?>[] { boolean.class };
    /**
     * These argument arrays are reused across calls. Each compat method overwrites the slots it
     * needs before invoking.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    @Override
    public void onCreate() {
        super.onCreate();
        
		// initForeground must run before startForegroundCompat, because the latter reads the
		// Method fields that the former fills.
		if (Build.VERSION.SDK_INT < 18) {
			initForeground();
			startForegroundCompat();
		}
        

        // A failure to load the native library is only logged, so the service still finishes
        // creation with the steps below.
        try {
            CPUFeatures.init();
            YYMedia.initModule();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "### load library failed in YYMediaService!!!", e);
        }
        
        // Init runs before the SdkConfig.instance() call just below, and onDestroy pairs it with
        // DeInit.
        SdkConfig.Init();
        
        final AudioManager dm = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The stored level is the stream maximum plus one: a voice-call stream with maximum 5 is
        // saved as 6.
        final int maxVol = dm.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        SdkConfig.instance().setMaxVolumeLevel(maxVol + 1);

        LorlaTorData.init(this);
        AudioParams.init();
        SdkEnvironment.CONFIG.init();

        // The client is built after the static initialisers above. The two handlers wired here
        // relay speaker and connection events to listeners set later, and events that arrive
        // before then are dropped by null checks.
        mAudioClient = new YYAudioClient(this);
        mAudioClient.setSpeakerChangeListener(mPlayerChangeHandler);
        mAudioClient.setConnEventListener(mConnectionEventHandler);
        
        Log.i(TAG, "[YYMediaService]created.");
    }

    @Override
    public void onDestroy() {
    	Log.i(TAG, "[YYMediaService]destroying..");
        super.onDestroy();
        
        // Teardown releases the global config, then the audio client and the data store that
        // onCreate initialised.
        SdkConfig.DeInit();
        
        mAudioClient.release();
        LorlaTorData.release();
        
        Log.i(TAG, "[YYMediaService]destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[YYMediaService]on bind by yymedia client.");
        // Every bind receives the same binder instance.
        return mBinder;
    }
    
    /**
     * Binder的类，通过onBind，绑定到外部service
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         * Because it returns the object directly, it works only for a caller in the same process.
         */
        YYMediaService getService() {
            return YYMediaService.this;
        }
    }
    
    /**
     * Speaker updates are dropped when no OnSpeakerChangeListener has been set.
     */
    private void sendSpeakerList(int[] playerlist, int listSize) {
        if (mSpeakerChangeListener != null) {
            mSpeakerChangeListener.onSpeakerChange(playerlist, listSize);
        }
    }
    
    /**
     * To prepare the audio client with the context this service was bound.
     */
    public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int cookiekeyver) {
        mAudioClient.prepare(uid, sid, subSid, cookie, timestamp, cookiekeyver);
        // The statistics listener is passed as it stands at this moment. A later
        // setMediaStatisticListener call does not reach the client until prepare runs again.
        mAudioClient.setMessenger(mMediaStatListener);
        Log.e("yy-audio", "[yyservice]set login info");
    }
    
    /**
     * connect via the preparing info, cookies, roomid, or other connection identities.
     */
    public void connect() {
        Log.d("yy-audio", "[yyservice]audio client connecting.");
        
        // Network type and local IP are refreshed on every connect, after disconnect has cleared
        // them.
        SdkEnvironment.localNetType = Utils.getMyNetworkType(this);
        NetworkUtil.refreshAndGetLocalIp();

        // Both listeners are installed before mAudioClient.connect() is called.
        mAudioClient.setMediaAddrsRegetListener(mRequestMSListener);
        mAudioClient.setPeerConnectListener(mPeerConnectListener);
        mAudioClient.connect();
    }

    /**
     * OP_RESET_SERVER_LIST replaces the client's server list. OP_ADD_SERVER_LIST delivers the
     * answer to a re-request raised through mRequestMSListener. Any other opcode is only logged.
     */
    public void networkOP(int opcode, List<IPInfo> lstIp) {
    	switch (opcode) {
		case YYMedia.OP_RESET_SERVER_LIST:
	        mAudioClient.setMediaAddrs(lstIp);
	        // lstIp must be non-null here, because its size is logged.
	        Log.e("yy-audio", "[yyservice]reset media server addr:" + lstIp.size());
			break;
		case YYMedia.OP_ADD_SERVER_LIST:
	        mAudioClient.setRegetMediaAddrs(lstIp);
	        Log.e("yy-audio", "[yyservice]reget media server addr result:" + lstIp);
			break;
		default:
			Log.w(TAG, "[YYMediaService]unknown network OP:" + opcode);
			break;
		}
    }
    
    public void disconnect() {
        Log.e("yy-audio", "[yyservice]audio client disconnecting.");
        
        mAudioClient.disconnect();
        
        // Clearing the cached IP and resetting SdkEnvironment after the client disconnects makes
        // the next connect recompute both.
        NetworkUtil.clearCachedLocalIp();
        SdkEnvironment.reset();
    }

    /**
     * to start recording data
     */
    public void startRecord() {
        // The recorder error listener is reinstalled on every start, before the recorder begins.
        mAudioClient.setRecorderDeviceListener(mRecorderListener);
        mAudioClient.startRecorder();
    }
    
    /**
     * to stop recording data
     */
    public void stopRecord() {
        mAudioClient.stopRecorder();
    }

    public void stopStatistics() {
        mAudioClient.stopStatistics();
    }
    
    public void muteMe(boolean mute) {
        // Muting goes into the global SdkConfig instead of through the audio client.
        SdkConfig.instance().setMuted(mute);
    }
    
    public void mutePlayer(boolean mute) {
        SdkConfig.instance().setPlayerMuted(mute);
    }
    
	public void pauseMediaFromServer(int ts, int mode, int[] uidSet, int[] tsSet) {
		mAudioClient.pauseMediaFromServer(ts, mode, uidSet, tsSet);
	}

	public void resumeMediaFromServer(int ts, int mode, int[] uidSet, int[] tsSet) {
		mAudioClient.resumeMediaFromServer(ts, mode, uidSet, tsSet);
	}
	
    public void pauseMedia() {
        mAudioClient.pause();
    }
    
    public void resumeMedia() {
        mAudioClient.resume();
    }

    public void enableAGC(boolean enabled, int mode) {
        mAudioClient.setAGC(enabled, mode);
    }
    
    public void setVolLevel(int level) {
        mAudioClient.setVolLevel(level);
    }

    public void changeSystemVol(int nResult) {
        mAudioClient.changeSystemVol(nResult);
    }
    
    public void startAudioStatusCheck() {
        mAudioClient.startAudioStatusCheck();
    }

    public void stopAudioStatusCheck() {
        mAudioClient.stopAudioStatusCheck();
    }
    
    public void setMicType(int type) {
        mAudioClient.setMicType(type);
    }

    public void setBufferSize(int initTimeMs, int maxTimeMs) {
        mAudioClient.setJitterBuffer(initTimeMs, maxTimeMs);
    }
    
    public void setJBMaxDelay(int delay) {
        SdkConfig.instance().setJBMaxDelay(delay);
    }
    
    public void setJBMinDelay(int delay) {
        SdkConfig.instance().setJBMinDelay(delay);
    }
    
    public void setJBDiscardFrameThreshold(int value) {
    	SdkConfig.instance().setJBDiscardFrameThreshold(value);
    }
    
    public void setStereoPlayer(boolean isStereo) {
        SdkConfig.instance().setUseStereoPlayer(isStereo);
    }
    
    public void setPlayerMaxCount(int count) {
        SdkConfig.instance().setPlayerMaxCount(count);
    }

    public boolean setEncoderType(int type, int size, boolean isSplit, int nFramePerPacket, boolean optimizePerf, int nWnd) {
        // The split flag is saved before it is forwarded, so isVoiceSplited reflects the latest
        // call.
        isVoiceSplit = isSplit;
        mAudioClient.setEncoderType(type, isSplit, optimizePerf, nWnd);

        // Frames per packet are stored only in split mode. Otherwise the earlier SdkConfig value
        // is left in place. The method returns true in every case.
        if (isSplit) {
            SdkConfig.instance().setFrameNumInVoiceEx(nFramePerPacket);
        }
        return true;
    }

    public void setSoundTouchEffect(boolean enabled, float effect) {
        AudioProcessConfig.setSoundTouchEffect(enabled, effect);
    }

    public boolean setConnectionNumber(int connNum) {
        mAudioClient.setConnectionNumber(connNum);
        // Returns true in every case, whatever the client does with the number.
        return true;
    }

    public void enableSendDoubleVoice(boolean enabled) {
        SdkConfig.instance().setSendDoubleVoice(enabled);
    }

    public void enableRecordToFile(boolean enabled) {
        AudioProcessConfig.enableRecFile(enabled);
    }
    
    public void setVadConfig(int offsetA, int offsetB) {
        mAudioClient.setVadConfig(offsetA, offsetB);
    }
    
    public void enablePeerAliveCheck(boolean enabled) {
        mAudioClient.enablePeerAliveCheck(enabled);
    }

    public void startAudioLoop(AudioLoopUnit.IAudioLoopListener mAudioLoopListener) {
        mAudioClient.startAudioLoop(mAudioLoopListener);
    }

    public void setPeerAliveThreshold(int second) {
    	SdkConfig.instance().setPeerAliveThreshold(second);    	
    }

    public void enableCompactVoiceHeader(boolean enabled) {
    	SdkConfig.instance().setChatQVoiceExHeaderZip(enabled);
    }
    
    public void enableCompactVoiceFEC(boolean enabled) {
    	SdkConfig.instance().setChatQVoiceExFEC(enabled);
    }
    
    public void enableAudioLoop(boolean enabled) {
        SdkConfig.instance().setAudioLoopEnable(enabled);
    }
    
    public void enableYYCallRS(boolean boolValue) {
    	SdkConfig.instance().setYYCallRSEnable(boolValue);
    }
    
    public boolean isYYCallRSEnabled() {
    	return SdkConfig.instance().isYYCallRSEnable();
    }
    
    public boolean isAudioRSEnable() {
    	return SdkConfig.instance().isAudioRSEnable();
    }

    public void enableAEC(boolean enable) {
        AudioProcessConfig.enableAecm(enable);
    }
    
    public void enableGroupChat(boolean enable) {
    	SdkConfig.instance().setUseGroupChat(enable);
    }
    
    public void enableMixer(boolean enable) {
    	SdkConfig.instance().setMixerEnabled(enable);
    }
    
    public void setAecMParam(double maxValue) {
    	AudioProcessConfig.setAecmParam(maxValue);
    }
    
    public void setAecMRoutingMode(int mode) {
    	AudioProcessConfig.setAecmRoutingMode(mode);
    }
    
    public void setRecoverCountThreshold(int threshold) {
    	// Sets a static threshold on AudioPlayer, so it applies to the whole process rather than
    	// to this client.
    	AudioPlayer.setRecoverCountThreshold(threshold);
    }

    public void setIsCaller(boolean isCaller) {
    	mAudioClient.setIsCaller(isCaller);
    }
    
    public void setIsGroupCall(boolean isGroupCall) {
    	// The group-call flag is written to both the global config and the client, so both stay in
    	// step.
    	SdkConfig.instance().setIsGroupCall(isGroupCall);
    	mAudioClient.setIsGroupCall(isGroupCall);
    }

    public void enableP2p(boolean enable, boolean bothLink) {
        mAudioClient.enableP2p(enable, bothLink);
    }
    
    public boolean isInP2pMode() {
    	return mAudioClient.isInP2pMode();
    }
    
    private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;
    public void setMediaReadyListener(final YYMedia.OnMediaConnectionStatusListener listener) {
        mMediaConnStatusListener = listener;
    }

    private YYMedia.OnSpeakerChangeListener mSpeakerChangeListener;
    public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
        mSpeakerChangeListener = listener;
    }
    
    private YYMedia.IMediaStatisticListener mMediaStatListener;
    public void setMediaStatisticListener(YYMedia.IMediaStatisticListener listener) {
    	mMediaStatListener = listener;
    }

    public int getPlayLossRate() {
    	final AudioIntefaces.IPlayLossRate listener = mAudioClient.getPlayLossRateListener();
    	// The client's loss rate is multiplied by 100 and truncated: 0.237 gives 23. The result is
    	// 0 when the client has no loss-rate provider.
    	return listener == null ? 0 : (int)(listener.getPlayLossRate() * 100);
    }
    
    public void updatePeersNetworkType(int localNetType, int hisNetType) {
    	// Both types are stored globally and the local IP is refreshed before the client is told,
    	// so it sees the updated environment.
    	SdkEnvironment.localNetType = localNetType;
    	SdkEnvironment.remoteNetType = hisNetType;
        NetworkUtil.refreshAndGetLocalIp();
    	mAudioClient.updatePeersNetworkType(localNetType, hisNetType);
    }
    
    public int getVoiceBrokenTime() {
    	return mAudioClient.getVoiceBrokenTime();
    }
    
    public int getVoiceBrokenCount() {
    	return mAudioClient.getVoiceBrokenCount();
    }

    /**
     * Relays the client's peer-connected callback as MEDIA_PEER_CONNECTED, and only when a status
     * listener is set.
     */
    private AudioIntefaces.IPeerConnectListener mPeerConnectListener
            = new AudioIntefaces.IPeerConnectListener() {

        @Override
        public void onPeerConnected() {
            if (mMediaConnStatusListener != null) {
                Log.i("yy-media", "[yymedia-service]send MEDIA_PEER_CONNECTED message!");
                mMediaConnStatusListener.onMediaConnectionStatusChange(YYMedia.MEDIA_PEER_CONNECTED);
            }
        }
    };

    /**
     * Throttles requests for a new media server list to at most one every 3000 ms of uptime.
     */
    private IRequestMSListener mRequestMSListener = new IRequestMSListener() {
        // Starting at 0 means the first request passes as soon as uptime exceeds 3000 ms.
        private long mLastRequestTs = 0;
        private static final int MIN_REQUEST_INTERV = 3000;

        // The method is synchronized on this listener object, so concurrent callers check and
        // update the timestamp one at a time. For example, requests at uptime 10000 and then 12000
        // give a difference of 2000, so the second is rejected. A request at 13001 gives 3001 and
        // passes, while exactly 3000 would be rejected.
        public synchronized void requestNewMS() {
            long currentTs = SystemClock.uptimeMillis();
            if (currentTs - mLastRequestTs > MIN_REQUEST_INTERV) {
                if (mMediaConnStatusListener != null) {
                    Log.i("yy-media", "[yymedia-service]send MEDIA_REGET_MS_LIST message!");
                    mMediaConnStatusListener.onMediaConnectionStatusChange(YYMedia.MEDIA_REGET_MS_LIST);
                }

                // The timestamp advances even when no status listener is registered, so an unheard
                // request still starts a new 3000 ms window.
                mLastRequestTs = currentTs;
            } else {
                Log.w("yy-media", "[yymedia-service]ReGetMSAddr() already triggered before:" + (currentTs - mLastRequestTs));
            }
        }
    };

    /**
     * Maps any recorder device error from the client to MEDIA_RECORDER_DEVICE_ERROR for the status
     * listener.
     */
    private AudioIntefaces.IRecordDeviceListener mRecorderListener
            = new AudioIntefaces.IRecordDeviceListener() {

        @Override
        public void onError() {
            if (mMediaConnStatusListener != null) {
                mMediaConnStatusListener.onMediaConnectionStatusChange(YYMedia.MEDIA_RECORDER_DEVICE_ERROR);
            }
        }
    };

    public void playRingtone(final byte[] data, YYMedia.onRingtoneCompletionListener listener) {
    	mRingtoneCompleteListener = listener;
    	
    	// A fresh wrapper is created for each non-null listener. With a null listener, a wrapper
    	// from an earlier call is passed again if one exists, and its completion then finds no
    	// listener and does nothing.
    	if (null != listener) {
    		mPlayRingtoneListener = new PlayRingtoneListener();
    	}
    	
    	mAudioClient.playRingtone(data, mPlayRingtoneListener);
    }
    
    /**
     * Reads mRingtoneCompleteListener when playback completes, so it reports to whichever listener
     * the latest playRingtone call stored.
     */
    private class PlayRingtoneListener implements YYMediaService.IRingtoneCompletionListener{
    	
		@Override
		public void onCompletion() {
			if (mRingtoneCompleteListener != null) {
	    		mRingtoneCompleteListener.onCompletion();
	    	}			
		}
    	
    }
    private class PlayerChangeHandler implements AudioIntefaces.IOnPlayerChange {

        @Override
        public void onChange(int[] speakurIds, int count) {
            sendSpeakerList(speakurIds, count);
        }
    }

    /**
     * Passes the client's connection event ids unchanged to the status listener.
     */
    private class ConnectionEvent implements AudioIntefaces.IOnConnectEvent {

        @Override
        public void onChange(int nEventId) {
            if (mMediaConnStatusListener != null) {
                mMediaConnStatusListener.onMediaConnectionStatusChange(nEventId);
            }
        }

    }
    
    /**
     * 播放铃声完成回调接口
     */
    public static interface IRingtoneCompletionListener {
    	public void onCompletion();
    }
    
    public static interface IConnEventListener {
    	
    	public void onConnStateChange(int newState);
    }
    
    /**
     * TODO 对于Android 18以后，应使用startForeground(Notification)
     * 目前为兼容使用startForegroundCompat
     */
    protected void startForegroundCompat() {
        // Uses the two-argument startForeground, with notification id 1 << 10 (1024) and an empty
        // Notification, when that method was found. Otherwise it falls back to
        // setForeground(true).
        if (mStartForeground != null) {
            // running on SDK Level 5 or greater
            mStartForegroundArgs[0] = Integer.valueOf(1 << 10);
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            // running on SDK Level below 5
            // good old method remained for backward compatibility
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }

    }

    /**
     * Mirrors startForegroundCompat, passing true to stopForeground so the notification is
     * removed, or false to setForeground on the fallback path.
     */
    protected void stopForegroundCompat() {
        if (mStopForeground != null) {
            // running on SDK Level 5 or greater
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            // running on SDK Level below 5
            // good old method remained for backward compatibility
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * getMethod searches public methods, including inherited ones, so the Service versions are
     * found. If either lookup fails, both fields are set to null and setForeground is tried
     * instead. If that also fails, all three fields stay null.
     */
    private void initForeground() {
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on SDK Level < 5
            mStopForeground = null;
            mStartForeground = null;
            Log.e("yy-biz", "", e);

            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                Log.e("yy-biz", "", e2);
            }
        }
    }

    /**
     * Invokes the method on this service with the given arguments. Only the two reflection
     * exceptions are caught and logged, and method must be non-null.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.e("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
            Log.e("yy-biz", "invokeMethod", e);
        }
    }
	
}
