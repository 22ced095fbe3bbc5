/*
 * Combines a media connection client, audio capture, playback, a network adapter, statistics and a
 * network state listener into one audio call client. The constructor builds these units around one
 * MediaClient and its task scheduler. prepare hands the login identity to each unit. connect loads
 * parameters, registers protocol handlers and listeners, then starts the connection, and
 * disconnect undoes this. onStateChange turns numeric network states into connection events, and
 * the first connected state of each connect starts statistics. An optional background check runs
 * every 5 seconds: it switches RS on or off, and while RS is off it adapts the encoder and
 * double-voice sending to the local network type and, on 3G, to the play loss rate.
 */
package com.lorlator.mobile.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.lorlator.mobile.audio.audioloop.AudioLoopUnit;
import com.lorlator.mobile.audio.cap.AudioCaptureUnit;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.net.AudioNetAdapter;
import com.lorlator.mobile.audio.net.IRequestMSListener;
import com.lorlator.mobile.audio.net.MediaClient;
import com.lorlator.mobile.audio.render.AudioPlayUnit;
import com.lorlator.mobile.audio.statistics.StatisticsUnit;
import com.lorlator.mobile.conn.ConnDebugTool;
import com.lorlator.mobile.conn.IMediaNetworkListener;
import com.lorlator.mobile.conn.LoginInfo;
import com.lorlator.mobile.conn.TimeoutConstants;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.AudioProfile;
import com.lorlator.mobile.mediasdk.IPInfo;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.mediasdk.YYMediaService;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.util.List;

public class YYAudioClient implements IAudioClient, IMediaNetworkListener {
    private static final String TAG = "yy-audio";
    private static final String AUDIO_STATUS_CHECK_THREAD_NAME = "audio status check";

    /**
     * Milliseconds to wait before applying a system volume change. A new request within this
     * window cancels the pending one, so a burst of changes applies once.
     */
    private static final int DELAY_SYSTEM_VOLUMN_CHANGE = 500;
    /**
     * Loss thresholds in percent, compared with the play loss rate times 100: at 5 or more the 3G
     * encoder switches to loss mode, and at 1 or less a check counts toward leaving it.
     */
    private static final int AUDIO_LOSS_HIGH = 5;
    private static final int AUDIO_LOSS_LOW = 1;

	private MediaClient mMediaClient;
	private AudioCaptureUnit mCapUnit;
	private AudioPlayUnit mPlayUnit;
	private StatisticsUnit mStatUnit;
	private AudioNetAdapter mNetAdapter;
	private NetStateListener mNetStateListener;
	private LoginInfo mLoginInfo;
	private AudioIntefaces.IOnConnectEvent mConnEventListener;
	private Context mContext;
	private boolean mLoginedOnce = false;
	private boolean mIsInP2pMode = false;
	private AudioLoopUnit mAudioLoopUnit;
	/**
	 * Last media server state from onStateChange, excluding p2p states. volatile because it is
	 * written by network callbacks as well as by connect and disconnect.
	 */
	private volatile int mMediaState;

    /**
     * Milliseconds between runs of the audio status check task.
     */
    private static final int TASK_INTERVAL = 5000;
    /**
     * Edge-detection state for the status check: the last seen network type and RS status, plus
     * flags that mark whether the current run saw a change.
     */
    private int lastNetType;
    private boolean lastRSStatus;
    private boolean netTypeChange;
    private boolean hasChange;
    private AudioStatusCheckTask mAudioStatusCheckTask;
    private HandlerThread mAudioStatusCheckThread;
    private Handler mAudioStatusCheckHandler;
    /**
     * Reads the current voice-call stream volume from AudioManager when it runs and passes that
     * value to AudioParams.
     */
    private Runnable changeSystemVolTask = new Runnable() {
        @Override
        public void run() {
            AudioManager mAudioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            int newVolumn = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            AudioParams params = AudioParams.inst();
            // AudioParams.inst() may return null here, so the volume is only applied when an
            // instance exists.
            if (params != null) {
                params.changeSystemVol(newVolumn);
            }
        }
    };

    /**
     * True while high loss on 3G has switched the encoder to the lower sample-rate flag with
     * double voice. countinousGood counts low-loss checks toward switching back.
     */
    private boolean mIsAudioLossMode = false;
    private int countinousGood = 0;
    /**
     * Cleared by stopAudioStatusCheck, so the first check after a restart is treated as a change
     * and applies its settings again.
     */
    private boolean initRSStatus = false;
    private boolean initNetType = false;

    /**
     * MediaClient is built first because the play unit, net adapter, statistics and net state
     * listener all take it or its task scheduler. The capture unit is initialised before the
     * adapter receives it.
     */
    public YYAudioClient(Context context) {
		mContext = context;
		mMediaClient = new MediaClient(this);
		mPlayUnit = new AudioPlayUnit();
		mCapUnit = new AudioCaptureUnit();
		mMediaState = 0;
		mNetAdapter = new AudioNetAdapter(mMediaClient, mPlayUnit, mMediaClient.kTaskScheduler);
		mStatUnit = new StatisticsUnit(mMediaClient, mPlayUnit, mMediaClient, mNetAdapter);
		mNetStateListener = new NetStateListener(mContext, mMediaClient.kTaskScheduler);

		mCapUnit.init();
		mPlayUnit.init(mMediaClient, mMediaClient.kConnRttRender);
		mNetAdapter.setAudioCaptureUnit(mCapUnit);
	}
	
	/**
	 * Releases only the capture unit and the net adapter. Playback, statistics and the media
	 * client are stopped by disconnect.
	 */
	public void release() {
		mCapUnit.release();
		mNetAdapter.release();
	}

	public void setSpeakerChangeListener(AudioIntefaces.IOnPlayerChange listener) {
		mPlayUnit.setSpeakerChangeListener(listener);
	}

	public void setRecorderDeviceListener(
			AudioIntefaces.IRecordDeviceListener listener) {
		mCapUnit.setRecordDeviceListener(listener);
	}

	public void setConnEventListener(AudioIntefaces.IOnConnectEvent listener) {
		// Kept here for onStateChange events and also given to the net adapter, so both report
		// through the same listener.
		mConnEventListener = listener;
		mNetAdapter.setEventSender(listener);
	}

	public void setPeerConnectListener(AudioIntefaces.IPeerConnectListener listener) {
		mStatUnit.setPeerConnectListener(listener);
	}

	// ------------------- IAudioClient Interface --------------------
	@Override
	public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int keyVer) {
		// A new LoginInfo is built on each call. pauseMediaFromServer and resumeMediaFromServer
		// read its uid, so prepare has to run before them.
		mLoginInfo = new LoginInfo();
		mLoginInfo.uid = uid;
		mLoginInfo.sid = sid;
		mLoginInfo.subSid = subSid;
		mLoginInfo.cookie = cookie;
		mLoginInfo.timestamp = timestamp;
		mLoginInfo.cookieKeyVer = keyVer;

		mMediaClient.setLoginInfo(mLoginInfo);
		mNetAdapter.setUidSid(mLoginInfo.uid, mLoginInfo.sid);
		mPlayUnit.setUidSid(uid, sid);
		mStatUnit.setUidSid(mLoginInfo.uid, mLoginInfo.sid);
	}

	@Override
	public void setMediaAddrs(List<IPInfo> msAddrList) {
		mMediaClient.setMediaAddrs(msAddrList);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void connect() {
		// The stereo setting from SdkEnvironment is applied only while stereo is still off, so an
		// earlier true is never overwritten.
		AudioParams.inst().loadParams();
		if (!SdkConfig.instance().isUseStereoPlayer()) {
			SdkConfig.instance().setUseStereoPlayer(
					SdkEnvironment.CONFIG.audioUseStereo);
			Log.i("yy-video", "### use stereo:"
					+ SdkConfig.instance().isUseStereoPlayer());
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB&&SdkEnvironment.CONFIG.audioUseVoiceComm) {
			Log.i("yy-video", "### use mic: voice communication !!!");
			setMicType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		}

		// Checked after VOICE_COMMUNICATION, so when both config flags are set VOICE_CALL is the
		// mic type that remains.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB&&SdkEnvironment.CONFIG.audioUseVoiceCall) {
			Log.i("yy-audio-record", "### use mic: voice call !!!!");
			setMicType(MediaRecorder.AudioSource.VOICE_CALL);
		}
		
		TimeoutConstants.reset(mContext);
		ConnDebugTool.kInst.start();
		
		// Resetting mLoginedOnce lets onMSLoginedOnce start statistics again for this connection.
		mPlayUnit.start();
		mLoginedOnce = false;
        mMediaState = 0;

		// Handlers and listeners are registered before mMediaClient.connect(), so they are in
		// place when the connection starts delivering data.
		mMediaClient.regUriHandler(IProtoDataHandler.PChatQualityVoiceRes, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PChatQualityVoiceExRes, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PPackChatQualityVoiceExResURI, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PPackVoiceFecExURI, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PReSendVoice, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PP2pPing3, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PChatQualityVoice, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PChatQualityVoiceEx, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PResendVoiceEx, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PPackChatQualityVoiceExURI, mNetAdapter.kVoiceDataHandler);

		mMediaClient.regUriHandler(IProtoDataHandler.PMediaSwitchRes, mNetAdapter.kMediaSwitchResDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PGetCallConfigRes, mNetAdapter.kConfigDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PMediaParamsRes, mNetAdapter.kMediaParamsHandler);
		// Raw URI with no IProtoDataHandler constant; its packets go to the voice data handler
		// like the ones above.
		mMediaClient.regUriHandler(0x00521402, mNetAdapter.kVoiceDataHandler);
		mMediaClient.regUriHandler(IProtoDataHandler.PNotifyVoicePkgNum, mStatUnit.kNotifyPkgNumHandler);

		mMediaClient.setP2pConnListener(mNetAdapter);
		mMediaClient.addFrontEndSvrListener(mNetAdapter);
		mMediaClient.addFrontEndSvrListener(mStatUnit.kFrontEndSvrListener);
		mNetAdapter.setPeerResponseListener(mStatUnit.kP2pPing3Responser);

		// Statistics are told about the connect attempt before the connection starts.
		mStatUnit.onStartConnect();
		mMediaClient.connect();
		// Peer alive checking starts here only if it is enabled in config. enablePeerAliveCheck
		// can start it later while connected.
		if (SdkConfig.instance().isPeerAliveEnabled()) {
			mNetAdapter.startPeerAliveCheck();
		}
		mNetStateListener.start();
	}
	
	@Override
	public void disconnect() {
	    // Parameters are stored and URI handlers cleared first, so no packet is routed to units
	    // while they stop. Statistics stop before reset, and the peer response listener set in
	    // connect is dropped before the adapter is reset.
	    AudioParams.inst().storeAudioParams();
		mMediaClient.clearUriHandlers();
		
		mStatUnit.stop();
		mCapUnit.stop();
		mPlayUnit.stop();
		mStatUnit.reset();
		mMediaClient.disconnect();
		mNetAdapter.setPeerResponseListener(null);
		mNetAdapter.reset();
		mMediaState = 0;
		mNetStateListener.stop();
		ConnDebugTool.kInst.stop();
		
		// Cleared so the next connect begins with no login and no p2p mode.
		mLoginedOnce = false;
		mIsInP2pMode = false;
	}

	@Override
	public void setConnectionNumber(int number) {
		Log.i(TAG, "[audio-client]setConnectionNumber,number=" + number);
		// The connection number goes to both the media client and statistics, so they stay
		// consistent.
		mMediaClient.setConnectionNumber(number);
		mStatUnit.setConnectionNumber(number);
	}

	public void pauseMediaFromServer(int toUid, int mediaType, int[] desIds, int[] attrs) {
		// The sender id comes from the LoginInfo built in prepare. Pause and resume send the same
		// media switch request with the caller's arguments.
		int srcId = mLoginInfo.uid;
		mNetAdapter.startSendMediaSwitch(srcId, mediaType, desIds, attrs);
	}

	public void resumeMediaFromServer(int toUid, int mediaType, int[] desIds, int[] attrs) {
		int srcId = mLoginInfo.uid;
		mNetAdapter.startSendMediaSwitch(srcId, mediaType, desIds, attrs);
	}
	
	@Override
	public void pause() {
		// Affects playback only; capture and the connection keep running.
		mPlayUnit.pause();
	}
	
	@Override
	public void resume() {
		mPlayUnit.resume();
	}
	
	@Override
	public void stopStatistics() {
		// Statistics stop first, then playback checks whether the final stretch of voice was
		// broken.
		mStatUnit.stop();
		mPlayUnit.checkLastVoiceBroken();
	}
	
	// ------------------- IMediaNetworkListener Interface --------------------
	@Override
	public void onStateChange(int state) {
		// Maps 0 to fail, 1 to connecting, 2 to connected and 3 to connected TCP. For 2 and 3,
		// onMSLoginedOnce runs before the listener is told, so statistics start first. Any other
		// value except 4 and 5 sends no event but is still stored in mMediaState.
		Log.i(TAG, "[audio-client]media network change:" + state);
		boolean shouldSetState = true;
		switch (state) {
		case 0:
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_SERVER_CONNECT_FAIL);
			}
			break;
		case 1:
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_SERVER_CONNECTING);
			}
			break;
		case 2:
			onMSLoginedOnce();
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_SERVER_CONNECTED);
			}
			break;
		case 3:
			onMSLoginedOnce();
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_SERVER_CONNECTED_TCP);
			}
			break;
		// p2p link changes do not replace the media server state
		case 4:
			shouldSetState = false;
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_P2P_CONNECTED);
			}
			mStatUnit.onP2pConnected();
			// The p2p flag is set on 4 and cleared on 5, independently of mMediaState. isInP2pMode
			// reads it.
			mIsInP2pMode = true;
			break;
		case 5:
			shouldSetState = false;
			if (mConnEventListener != null) {
				mConnEventListener.onChange(YYMedia.MEDIA_P2P_DISCONNECTED);
			}
			mStatUnit.onP2pDisconnected();
			mIsInP2pMode = false;
			break;
		default:
			break;
		}
		if (shouldSetState) {
			mMediaState = state;
		}
	}
	
	@Override
	public void setMediaAddrsRegetListener(IRequestMSListener listener) {
		// The same listener goes to the media client and the net state listener, so both can ask
		// for new media server addresses.
		mMediaClient.setMediaAddrsRegetListener(listener);
		mNetStateListener.setMediaAddrsRegetListener(listener);
	}

	@Override
	public void setRegetMediaAddrs(List<IPInfo> msAddrList) {
		mMediaClient.setReGetMediaAddrs(msAddrList);
	}
	
	// ------------------- IAudioClient Interface --------------------
	@Override
	public void startRecorder() {
		// onCallStart runs on every call. Encoded-data handlers are attached before start, so the
		// first encoded frames reach the net adapter. A recorder that is already running is not
		// restarted.
		mStatUnit.onCallStart();
		if (!mCapUnit.isStarted()) {
			mCapUnit.setEncodedDataHandler(mNetAdapter.kRecordHandler);
			mCapUnit.setEncodedDataExHandler(mNetAdapter.kRecordExHandler);
			mCapUnit.start();
		}
	}
	
	@Override
	public void stopRecorder() {
		if (mCapUnit.isStarted()) {
			// Handlers are detached before stopping, so no encoded data is sent to the adapter
			// during shutdown.
			mCapUnit.setEncodedDataHandler(null);
			mCapUnit.setEncodedDataExHandler(null);
			mCapUnit.stop();
		}
	}
	
	@Override
	public void setMicType(int micType) {
		mCapUnit.setMicType(micType);
	}

	@Override
	public void setAGC(boolean isOpen, int dbfs) {
		mCapUnit.setAGC(isOpen, dbfs);
	}

	@Override
	public void setEncoderType(int encoderType, boolean isVoiceSplit, boolean isHighQuality, int isHigherSampleRate) {
		mCapUnit.setEncoderType(encoderType, isVoiceSplit, isHighQuality, isHigherSampleRate);
	}
	
	@Override
	public void setJitterBuffer(int init, int capacity) {
		mPlayUnit.setJitterBuffer(init, capacity);
	}
	
	@Override
	public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
		mPlayUnit.setVadConfig(muteDetectInMs, voiceDetectInMs);
	}

	@Override
	public void setVolLevel(int nVol) {
		mPlayUnit.setVolLevel(nVol);
	}

	@Override
	public void changeSystemVol(int nVol) {
		// Nothing is scheduled until a media server login has happened and statistics provide a
		// thread handler; before that the request is dropped. The task is posted to the statistics
		// thread.
		Handler statThread = mStatUnit.getStatThreadHandler();
		if (statThread != null && mLoginedOnce) {
			statThread.removeCallbacks(changeSystemVolTask);
			statThread.postDelayed(changeSystemVolTask, DELAY_SYSTEM_VOLUMN_CHANGE);
		}
	}

	public void setMessenger(YYMedia.IMediaStatisticListener messenger) {
		mStatUnit.setMessenger(messenger);
	}
	
	@Override
	public void enablePeerAliveCheck(boolean isEnable) {
		// The flag is kept for the next connect. It starts checking now only if the media client
		// is already started; passing false only clears the flag.
		SdkConfig.instance().setPeerAliveEnabled(isEnable);
		if (isEnable && mMediaClient.isStarted()) {
			mNetAdapter.startPeerAliveCheck();
		}
	}
	
	@Override
	public void setIsCaller(boolean isCaller) {
		mMediaClient.setIsCaller(isCaller);
		mStatUnit.setIsCaller(isCaller);
	}

	public void setIsGroupCall(boolean isGroupCall) {
		mStatUnit.setIsGroupCall(isGroupCall);
	}
	
	@Override
	public void enableP2p(boolean isEnable, boolean isBoth) {
		mMediaClient.enableP2p(isEnable, isBoth);
	}
	
	public boolean isInP2pMode() {
		return mIsInP2pMode;
	}
	
	public void startAudioLoop(AudioLoopUnit.IAudioLoopListener listener) {
		// The loop unit is created on the first call only, so later listeners are ignored. autoRun
		// is called every time.
		if (mAudioLoopUnit == null) {
			mAudioLoopUnit = new AudioLoopUnit(listener);
		}
		mAudioLoopUnit.autoRun();
	}
	
	/* ------------------- Debug & Statistics Methods-------------------- */

	public AudioIntefaces.IPlayLossRate getPlayLossRateListener() {
		return mStatUnit.getPlayLossRateListener();
	}

	public void updatePeersNetworkType(int localNetType, int hisNetType) {
	}

	public int getVoiceBrokenTime() {
		return mPlayUnit.getVoiceBrokenTime();
	}
	
	public int getVoiceBrokenCount() {
		return mPlayUnit.getVoiceBrokenCount();
	}
	
	public void playRingtone(byte[] data, YYMediaService.IRingtoneCompletionListener listener) {
		mPlayUnit.playRingtone(data, listener);
	}
	
	/**
	 * Runs once per connect. The flag is set before changeSystemVol because that method skips
	 * scheduling until mLoginedOnce is true. The play-loss-rate provider is wired to the media
	 * client at the same point.
	 */
	private void onMSLoginedOnce() {
		if (!mLoginedOnce) {
			mLoginedOnce = true;
			mStatUnit.start();
			changeSystemVol(-1);
			mMediaClient.setPlayLossRateProvider(getPlayLossRateListener());
		}
	}
	
	/**
	 * Each piece is created only if missing, so repeated calls neither add a second thread nor
	 * double-post the task. The first check runs TASK_INTERVAL (5000 ms) after start.
	 */
	public void startAudioStatusCheck() {
        if (mAudioStatusCheckThread == null) {
            mAudioStatusCheckThread = new HandlerThread(
                    AUDIO_STATUS_CHECK_THREAD_NAME);
            mAudioStatusCheckThread.start();
        }
        if (mAudioStatusCheckHandler == null) {
            mAudioStatusCheckHandler = new Handler(
                    mAudioStatusCheckThread.getLooper());
        }
        if (mAudioStatusCheckTask == null) {
            mAudioStatusCheckTask = new AudioStatusCheckTask();
            mAudioStatusCheckHandler.postDelayed(mAudioStatusCheckTask,
                    TASK_INTERVAL);
        }
        Log.d("yy-audiorsrecv", "start:AudioStatusCheck");
    }

    /**
     * Removes the pending task and quits the thread. Nulling the handler also ends the task's
     * self-rescheduling, and the init flags are cleared so the next start re-applies settings on
     * its first run.
     */
    public void stopAudioStatusCheck() {
        if (mAudioStatusCheckTask != null && mAudioStatusCheckHandler != null) {
            mAudioStatusCheckHandler.removeCallbacks(mAudioStatusCheckTask);
        }
        if (mAudioStatusCheckThread != null) {
            mAudioStatusCheckThread.quit();
        }
        mAudioStatusCheckTask = null;
        mAudioStatusCheckHandler = null;
        mAudioStatusCheckThread = null;
        initRSStatus = false;
        initNetType = false;
        Log.d("yy-audiorsrecv", "stop:AudioStatusCheckTask");
    }

    private class AudioStatusCheckTask implements Runnable {
        @Override
        public void run() {
            // RS is evaluated first, and the network-type and loss-rate tuning runs only when RS
            // is off. The task reposts itself every 5000 ms while the handler exists.
            boolean rs_open = checkRSSolution();
            if (!rs_open) {
                checkOriginalSolution();
            }
            if(mAudioStatusCheckHandler != null)
                mAudioStatusCheckHandler.postDelayed(mAudioStatusCheckTask,
                        TASK_INTERVAL);
        }
    }

    private void resetCheckStatus() {
        mIsAudioLossMode = false;
        countinousGood = 0;
    }

    /**
     * Requires both the call-level and the server-level RS config flags.
     */
    private boolean isRSOutSideEnable(){
        boolean yycall_enable = SdkConfig.instance().isYYCallRSEnable();
        boolean server_enable = SdkConfig.instance().isServerRSEnable();
        return yycall_enable && server_enable ;
    }
    
    // RS is kept off while either side is on 2G
    private boolean isRSInSideEnable(){
        return SdkEnvironment.localNetType != YYMedia.NETWORK_2G
                        && SdkEnvironment.remoteNetType != YYMedia.NETWORK_2G ;

    }
    
    /**
     * The first call counts as a change, and later calls act only when the computed status flips.
     * For example, statuses false, false, true write false, then return early, then reset the RS
     * receiver and generator and write true. Switching off only writes the flag.
     */
    private boolean checkRSSolution() {
        boolean rs_open = isRSOutSideEnable() && isRSInSideEnable();
        if (!initRSStatus) {
            initRSStatus = true;
            lastRSStatus = rs_open;
            hasChange = true;
        } else {
            if (lastRSStatus == rs_open) {
                hasChange = false;
                return rs_open;
            } else {
                lastRSStatus = rs_open;
                hasChange = true;
            }
        }

        if (hasChange) {
            if (rs_open) {
                Log.d("yy-audiorsrecv", "open rs");
                if (mPlayUnit != null) {
                    mPlayUnit.resetRSReceiver();
                }
                if (mNetAdapter != null) {
                    mNetAdapter.resetRSGenerator();
                }
            } 
            SdkConfig.instance().setAudioRSEnable(rs_open);
        }
        return rs_open;
    }

    /**
     * Same edge detection on the local network type. Settings are applied only on the first run
     * and when the type changes. Types other than 2G, WiFi and 3G change nothing.
     */
    private void checkOriginalSolution() {
        int localNetType = SdkEnvironment.localNetType;
        if (!initNetType) {
            initNetType = true;
            lastNetType = localNetType;
            netTypeChange = true;
        } else if (lastNetType != localNetType) {
            lastNetType = localNetType;
            netTypeChange = true;
        } else {
            netTypeChange = false;
        }

        // net types: 1 wifi, 2 2g, 3 3g
        if (netTypeChange) {
            // 2G uses sample-rate flag 0 with no double voice, WiFi uses flag 1 with double voice,
            // and 3G uses flag 1 with no double voice and leaves loss mode so the loss check below
            // starts fresh.
            if (localNetType == YYMedia.NETWORK_2G) {
                Log.i("yy-audiorsrecv", "change to 2g");
                setEncoderType(AudioProfile.SILK_VOICE_HIGHER, true,
                        true, 0);
                SdkConfig.instance().setSendDoubleVoice(false);
            } else if (localNetType == YYMedia.NETWORK_WIFI) {
                Log.i("yy-audiorsrecv", "change to wifi");
                setEncoderType(AudioProfile.SILK_VOICE_HIGHER, true,
                        true, 1);

                SdkConfig.instance().setSendDoubleVoice(true);
            } else if (localNetType == YYMedia.NETWORK_3G) {
                Log.i("yy-audiorsrecv", "change to 3g");
                setEncoderType(AudioProfile.SILK_VOICE_HIGHER, true,
                        true, 1);
                SdkConfig.instance().setSendDoubleVoice(false);
                resetCheckStatus();
            }
        }

        // Evaluated on every run while on 3G, not only on change. The loss rate is scaled by 100
        // and truncated, so 0.06 gives 6 and enters loss mode, 0.015 gives 1 and counts as good,
        // and 3 falls between the thresholds and changes nothing. A missing listener counts as 0
        // loss.
        if (localNetType == YYMedia.NETWORK_3G) {
            AudioIntefaces.IPlayLossRate listener = getPlayLossRateListener();
            int audioloss = 0;
            if (listener != null) {
                audioloss = (int) (100 * listener.getPlayLossRate());
            }
            // High loss resets the good count. The switch to flag 0 with double voice happens once
            // on entering loss mode, not on every high reading.
            if (audioloss >= AUDIO_LOSS_HIGH) {
                countinousGood = 0;
                if (!mIsAudioLossMode) {
                    setEncoderType(AudioProfile.SILK_VOICE_HIGHER, true,
                            true, 0);
                    SdkConfig.instance().setSendDoubleVoice(true);
                    mIsAudioLossMode = true;
                    Log.i(TAG,
                            "[audiosdk]switch to silkEx 8k + double voice due to high loss rate.");
                }
            } else if (audioloss <= AUDIO_LOSS_LOW) {
                // Leaving loss mode takes 10 low-loss checks, at least 50 seconds at 5000 ms each.
                // Checks between the thresholds neither add to nor reset the count; only a high
                // reading resets it.
                if (mIsAudioLossMode) {
                    countinousGood++;
                    if (countinousGood >= 10) {
                        setEncoderType(AudioProfile.SILK_VOICE_HIGHER, true,
                                true, 1);
                        SdkConfig.instance().setSendDoubleVoice(false);
                        Log.i(TAG,
                                "[audiosdk]switch to silkEx 16k due to low loss rate.");
                        mIsAudioLossMode = false;
                        countinousGood = 0;
                    }
                }
            }
        }
    }
}
