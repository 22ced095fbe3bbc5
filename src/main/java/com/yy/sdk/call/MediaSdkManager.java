/*
 * Manages one call's audio engine (YYMedia) and, for AUDIO_VIDEO calls, its video engine
 * (YYVideo), and exposes both through the audio and video controller interfaces. The call order
 * is: prepareMSSDK creates the engines, bindMSSDK binds audio and then video and reports a single
 * result, startMSSDK configures and connects them, and unprepareMSSDK releases them and resets the
 * per-call state. Connection and status codes from both engines are posted to the UI handler and
 * translated into MS_/VS_ states plus EVENT_ reasons for OnMediaSDKStatusListener. Per-call fields
 * such as peer info, connection flags and recorder flags are shared between those handlers and the
 * public control methods. Camera indexes are probed once, in the constructor, and reused by every
 * call.
 */
package com.yy.sdk.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.CpuInfo;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.NetworkStatUtils;
import com.yy.sdk.util.Utils;
import com.lorlator.mobile.mediasdk.IPInfo;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.videosdk.YYVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Control methods that null-check their engine do nothing before prepareMSSDK or after
 * unprepareMSSDK. A few, such as enableAudioRS, enablePeerAliveCheck and setVadConfig, use the
 * engine directly, so they need a prepared engine.
 */
public class MediaSdkManager implements AudioController, VideoController {

	private static final String TAG = "lorlator-call";
	/**
	 * Created in initMedia, then released and set to null in stopMedia, so a null value means
	 * there is no active audio session.
	 */
	private YYMedia mMedia;		// for audio
	/**
	 * Created only for AUDIO_VIDEO calls, or lazily by bindVideo, and set to null in stopVideo.
	 * While it is null, every null-checked video control does nothing.
	 */
	private YYVideo mVideo;		// for video
	/**
	 * Receives the single bind result and every translated state change; status changes are
	 * delivered from runnables posted to mUIHandler.
	 */
	private OnMediaSDKStatusListener mOnMediaSDKStatusListener;

	// others
	private int mPeerNetworkType = 5;	// unknown
	/**
	 * Default peer screen size, used until setPeerInfo supplies a non-zero size. It is handed to
	 * the video engine as (height, width).
	 */
	private int mPeerScreenWidth = 240;
	private int mPeerScreenHeight = 320;
	/**
	 * Sets the caller role: both engines get setIsCaller(!mIsIncoming), switchToCallMode(true)
	 * runs only for outgoing calls, and the peer-alive check is enabled only for incoming ones.
	 */
	private boolean mIsIncoming = false;
	/**
	 * Becomes true when the media server connects before the peer has. enableRecorderDevice needs
	 * this flag to start recording after a late permission grant.
	 */
	private boolean mMSHasConnected = false;
	/**
	 * Set by status 909. It decides whether a later server connect goes to MS_PEER_CONNECTED and
	 * whether 903 maps to reconnecting or to connecting.
	 */
	private boolean mMSPeerHasConnected = false;	// whether peer has connected
	/**
	 * Every engine status callback and the deferred recorder start run on this handler, so the
	 * state fields below are changed on its thread.
	 */
	private Handler mUIHandler;
	private Context mContext;
	/**
	 * mIsRecorderStarted prevents a second startRecord, and mCanStartRecorder gates any start.
	 * stopMedia resets both, even when there is no engine.
	 */
	private boolean mIsRecorderStarted = false;
	private boolean mCanStartRecorder = true;
	
	/**
	 * EVENT_ values are passed as nReason to onMSSDKStatusChange. The 10–15 range is used only for
	 * video, and video status 5011 also reuses EVENT_MEDIA_REGET_MS_LIST.
	 */
	public static final int EVENT_NONE = 0;
	public static final int EVENT_MEDIA_REGET_MS_LIST = 1; // all
	public static final int EVENT_MEDIA_RECORDER_DEVICE_ERROR = 2; // mediasdk only
	public static final int EVENT_MEDIA_RECORD_LOGINMS_TS = 3;
	
	public static final int EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE = 10;
	public static final int EVENT_VIDEO_OP_INVALID_CAMERA_INDEX = 11;
	public static final int EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 12;
	public static final int EVENT_VIDEO_OP_LOW_VIDEO_QUALITY = 13;
	public static final int EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY = 14;
	public static final int EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET = 15;
	
	// mediasdk state
	public static final int MS_CONNECTING = 0;
	/**
	 * MS_ values are passed as nEvent when isMediaSdk is true; they come only from
	 * handleMediaConnectStatus and resetState.
	 */
	public static final int MS_DISCONNECTED = 1;
	public static final int MS_SERVER_CONNECTED = 2;
	public static final int MS_PEER_CONNECTED = 3;
	public static final int MS_RECONNECTING = 4;
	public static final int MS_PEER_NOT_ALIVE = 5;
	
	// video state
	public static final int VS_CONNECTING = 10;
	/**
	 * VS_ values start at 10, so they never overlap MS_ values when both kinds reach the same
	 * listener method with isMediaSdk false.
	 */
	public static final int VS_CONNECTED = 11;
	public static final int VS_RECONNECTING = 12;
	public static final int VS_DISCONNECTED = 13;
	public static final int VS_P2PCONNECTED = 14;
	public static final int VS_P2PDISCONNECTED = 15;
	
	/**
	 * isSuccess in onMSSDKBound is the video bind result for a bound AUDIO_VIDEO call, and
	 * otherwise the audio result.
	 */
	public interface OnMediaSDKStatusListener {
		public void onMSSDKBound(boolean isSuccess, int ssrcId);
		public void onMSSDKStatusChange(boolean isMediaSdk, int nEvent, int nReason);
	}
	
	/**
	 * Probing the cameras here means mCurrentCameraIndex is already chosen when initVideo later
	 * passes it to the engine.
	 */
	public MediaSdkManager(Context context, Handler handler, OnMediaSDKStatusListener l) {
		mContext = context;
		mUIHandler = handler;
		mOnMediaSDKStatusListener = l;
		initCameraIndex();
	}
	
	/**
	 * 设置对端call的相关信息
	 * @param peerNetType 对端call当前的网络状态
	 * @param peerWidth 对端call当前的屏幕宽度
	 * @param peerHeight 对端call当前的屏幕高度
	 */
	public void setPeerInfo(int peerNetType, int peerWidth, int peerHeight) {
		// A zero width or height leaves the previous size untouched. For example, (3, 0, 480)
		// updates only the network type. A live video engine receives the new size as (height,
		// width).
		Log.v(TAG, "setPeerInfo peerNetType=" + peerNetType + ", peerWidth=" + peerWidth + ", peerHeight=" + peerHeight);
		mPeerNetworkType = peerNetType;
		if(peerWidth != 0 && peerHeight != 0) {
			mPeerScreenWidth = peerWidth;
			mPeerScreenHeight = peerHeight;
			if(mVideo != null) {
				mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);
			}
		}
	}
	
	public int getPeerNetworkType() {
		return mPeerNetworkType;
	}
	
	/**
	 * Unlike setPeerInfo, this never touches the screen size or the video engine. The value
	 * matters only when configAudioParams or configVideoParams runs afterwards.
	 */
	public void setPeerNetworkType(int type) {
		Log.v(TAG, "setPeerNetworkType type=" + type);
		mPeerNetworkType = type;
	}
	
	// when begin a new call, state should be reset, or old state may error
	private void resetState() {
		// Restores the per-call defaults. The recorder flags are reset in stopMedia instead, and
		// camera indexes and the saved traffic totals are kept, so the traffic getters still
		// return the last call's byte counts.
		mIsIncoming = false;
		mPeerNetworkType = 5;
		mPeerScreenWidth = 240;
		mPeerScreenHeight = 320;
		mMSState = MS_CONNECTING;
		mVSState = VS_CONNECTING;
		mMSHasConnected = false;
		mMSPeerHasConnected = false;
		mIsVideoFirstFrameArrived = false;
	}
	
	/**
	 * Changed only by handleMediaConnectStatus (on the UI handler) and by resetState.
	 */
	private int mMSState = MS_CONNECTING;
	public int getMSState() {
		return mMSState;
	}
	
	/**
	 * Changed only by handleVideoStatus and resetState. Video events that carry no state change
	 * report the current value.
	 */
	private int mVSState = VS_CONNECTING;
	public int getVSState() {
		return mVSState;
	}
	
	public YYMedia getYYMedia() {
		return mMedia;
	}
	
	public YYVideo getYYVideo() {
		return mVideo;
	}
	
	/**
	 * Initialize Mediasdk, must be called before any other functions
	 * @param isIncoming whether this is an incoming call
	 * @param calltype the type of call
	 */
	public void prepareMSSDK(boolean isIncoming, CallType calltype) {
		// Must be set before startMSSDK, because startMedia and startVideo read it to choose the
		// caller role and call mode.
		mIsIncoming = isIncoming;
		// init yymedia
		initMedia();
		
		// init yyvideo
		if (calltype == CallType.AUDIO_VIDEO) {
			// For audio-only calls mVideo stays null here. bindVideo can still create it lazily.
			initVideo();
		}
	}
	
	// Unprepare mediasdk, need be called when ending call
	public void unprepareMSSDK() {
		// Audio is stopped before video, and both run before resetState so their last byte counts
		// are saved first. The boolean results are ignored, so calling this twice is harmless.
		stopMedia();
		stopVideo();
		resetState();
	}
	
	/**
	 * bind mediasdk
	 */
	public void bindMSSDK(final int ssrcId, final CallType calltype) {
		Log.v(TAG, "bindMSSDK calltype = " + calltype + " SSrcId = " + ssrcId);
		
		// Video is bound only after audio reports success. Because bindMedia always reports true,
		// an AUDIO_VIDEO call always goes on to bind video.
		bindMedia(new OnMSSDKBoundListener() {
			
			@Override
			public void onMSSDKBound(boolean isSuccess) {
				Log.v(TAG, "onbindMedia success=" + isSuccess + ", ssrcId=" + ssrcId);
				// An audio-only call, or a failed audio bind, reports the audio result straight
				// away. Otherwise the listener hears once, from the nested video callback.
				if(isSuccess && calltype == CallType.AUDIO_VIDEO) {
					bindVideo(new OnMSSDKBoundListener() {
						
						@Override
						public void onMSSDKBound(boolean isSuccess) {
							Log.v(TAG, "bindVideo success=" + isSuccess + ", ssrcId=" + ssrcId);
							// This result reflects only the video bind; audio has already
							// succeeded on this path.
							mOnMediaSDKStatusListener.onMSSDKBound(isSuccess, ssrcId);
						}
					});
				}else {
					mOnMediaSDKStatusListener.onMSSDKBound(isSuccess, ssrcId);
				}
			}
		});
	}
	
	/**
	 * start mediasdk
	 * @param sid
	 * @param msinfo media server info
	 * @param calltype
	 * @return whether started successfully
	 */
	public boolean startMSSDK(int sid, PYYMediaServerInfo msinfo, CallType calltype) {
		// Video is started only if audio started. The return value is the result of the last start
		// that was attempted, so a video failure returns false while audio stays connected.
		Log.v(TAG, "startMSSDK");
		boolean ret = startMedia(sid, msinfo);
		if (ret && calltype == CallType.AUDIO_VIDEO) {
			ret = startVideo(sid, msinfo);
		}
		
		return ret;
	}
	
	// --------------------private methods-------------------------------
	
	/** init YYMedia */
	private void initMedia() {
		Log.v(TAG, "initMedia");
		// A fresh engine is created for each call; the one from the previous call was released and
		// set to null in stopMedia.
		mMedia = new YYMedia(mContext);
	}
	
	/** bind YYMedia */
	private void bindMedia(final OnMSSDKBoundListener l) {
		Log.v(TAG, "bindMedia");
		// The bound callback has no failure argument, so the chained listener always receives true
		// from here.
		mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {
			
			@Override
			public void onMediaServiceBound() {
				Log.i(TAG, "bindMedia onMediaServiceBound");
				l.onMSSDKBound(true);
			}
		});
	}
	
	/** init YYVideo */
	private void initVideo() {
		Log.v(TAG, "initVideo");
		// These rate defaults apply until configVideoParams replaces them with tier values based
		// on network type.
		mVideo = new YYVideo(mContext);
		mVideo.setCodeRateRange(1000, 2000000);
		mVideo.setInitCodeRate(100000);
		mVideo.setEncodeType(0);
		// The engine receives height first, then width, which matches setPeerInfo.
		mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);
		mVideo.setCameraIndex(0);
		mVideo.enableP2pVideo(true);
		mVideo.fixUVPlanePosition(true);
		mVideo.enableVideoInterleave(true);
		// This replaces the camera index 0 set a few steps earlier with the one initCameraIndex
		// chose, which prefers the front camera. If no camera was found, it is -1.
		mVideo.setCameraIndex(mCurrentCameraIndex);
		
		// Must run after mVideo is assigned, since the method does nothing while mVideo is null.
		updateMaxResolutionOnCpuInfo();
		
		// Continuous-video focus mode exists in the platform's Camera.Parameters only from API 9;
		// older devices fall back to auto focus.
		if (Build.VERSION.SDK_INT >= 9) {
			mVideo.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else {
			mVideo.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// Raw status integers are not handled here; they are posted to the UI handler through
		// handleVideoStatus.
		mVideo.setVideoStatusListener(new YYVideo.OnVideoStatusListener() {
			@Override
			public void onVideoStatusChange(int status) {
				Log.d(TAG, "onVideoStatusChange: " + status);
				handleVideoStatus(status);
			}
		});
		
		// Zeroing the baselines makes the next getVideoStatusInfo call only record counters,
		// instead of computing rates against the previous call's engine.
		mLastCameraCapCount = 0;
		mLastEncodeCount = 0;
		lastStatTime = 0;
		mLastVideoEncodeBytes = 0;
		mIsVideoFirstFrameArrived = false;
	}
	
	/** bind YYVideo */
	private void bindVideo(final OnMSSDKBoundListener l) {
		Log.v(TAG, "bindVideo");
		// This covers binding video when prepareMSSDK was not given an AUDIO_VIDEO call type.
		if(mVideo == null) {
			Log.w(TAG, "bind video but mVideo is not inited");
			initVideo();
		}
		
		mVideo.bind(new YYVideo.OnServiceBoundListener() {
			@Override
			public void onServiceBound(boolean bSuccess) {
				Log.i(TAG, "bindVideo onVideoServiceBound");
				l.onMSSDKBound(bSuccess);
			}
		});
	}
	
	
	// start YYMedia 
	@SuppressLint("NewApi")
	private boolean startMedia(final int sid, PYYMediaServerInfo msinfo) {
		boolean ret = false;
		
		if (mMedia == null) {
			Log.w(TAG, "mMedia=" + mMedia);
			ret = false;
		} else {
			// Voice-call audio focus is requested before connecting and abandoned in stopMedia
			// with the same listener instance. The result is only logged and never blocks the
			// start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				int result = audioMgr.requestAudioFocus(audioFocusChangeListener, 
	 				   					 AudioManager.STREAM_VOICE_CALL,	
	 				   					 AudioManager.AUDIOFOCUS_GAIN);
				Log.i(TAG, "#### request audio focus for voice call, ret=" + result);
			}
			
			try {
				// All four are required, and a sid of 0 counts as invalid. Otherwise the method
				// returns false without registering a listener or connecting.
				if (msinfo != null && msinfo.mMediaProxyInfo != null && msinfo.mCookie != null && sid != 0) {
					// Raw connection codes are forwarded to handleMediaConnectStatus, which posts
					// them to the UI handler.
					YYMedia.OnMediaConnectionStatusListener mediainterface = new YYMedia.OnMediaConnectionStatusListener() {
						@Override
						public void onMediaConnectionStatusChange(int connectionStatus) {
							handleMediaConnectStatus(connectionStatus);
						}
					};
					mMedia.setMediaReadyListener(mediainterface);
					
					// The sid is passed in two argument positions here, and the cookie and
					// timestamp come from the same server info.
					mMedia.prepare(msinfo.mSrcId, sid, sid, msinfo.mCookie, msinfo.mTimestamp, 220090707);
					
					// The proxy list is copied into the SDK's IPInfo type before networkOP hands
					// it to the engine.
					ArrayList<IPInfo> serverList = vector2MediaArray(msinfo.mMediaProxyInfo);
					Log.v(TAG, "MeidaService mSrcId:" + msinfo.mSrcId + " mSid:" + sid);
					Log.v(TAG, "msinfo.mCookielen:" + msinfo.mCookie.length);
					for (int i = 0; i < serverList.size(); ++i) {
						Log.v(TAG, "MeidaService i:" + i + " ipinfo:" + serverList.get(i).getLog());
					}
					
					mMedia.networkOP(305, serverList);
					// Double voice is used only on Wi-Fi, and only when RS is not already enabled.
					// Other networks turn it off. configAudioParams applies the same rule again
					// after the server connects.
					if(NetworkStatUtils.isWifiAvailable(mContext)) {
						if (!mMedia.isYYCallRSEnabled()) {
							mMedia.enableSendDoubleVoice(true);
						}
					} else {
						mMedia.enableSendDoubleVoice(false);
					}
						
					mMedia.setVadConfig(1200, 400);
					mMedia.enableAGC(true, 255);
					mMedia.enableCompactVoiceHeader(true);
					// A local type of ",2" clears the last encoder flag. configAudioParams repeats
					// this choice once the peer's type is known, and also clears the flag when the
					// peer's type is 2.
					if (",2".equals(Utils.getNetworkType(mContext))) {
						Log.i(TAG, "[call-control]use SILK8k for GPRS.");
						mMedia.setEncoderType(2, 16000, true, 2, false);
					} else {
						mMedia.setEncoderType(2, 16000, true, 2, true);
					}
					mMedia.setBufferSize(120, 3000);
					mMedia.setJBMaxDelay(1000);
					mMedia.setJBMinDelay(80);
					// The stereo player is forced only for device models in the SDK's own list.
					if (YYMedia.MODELS_STEREO_ONLY.contains(Build.MODEL)) {
						Log.e(TAG, "[audiosdk]use stereo player.");
						mMedia.setStereoPlayer(true);
					}
					
					// The engine starts muted and paused. Recording begins only when the server
					// connects (handleMediaConnectStatus) or after enableRecorderDevice.
					mMedia.enableMixer(true);
					mMedia.muteMe(true);
					mMedia.pauseMedia();
					// Mic type 7 is set only on API 11+ and only for models in the SDK's list;
					// other devices just log.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (YYMedia.MODELS_VOICE_COMMUNICATION.contains(Build.MODEL)) {
							mMedia.setMicType(7);
						} else {
							Log.e(TAG, "[mic type]do not use VoiceCommunication for "+ Build.MODEL);
						}
					}
					
					// Incoming calls skip call mode here. stopMedia switches it off for both
					// directions.
					if (!mIsIncoming) {
						mMedia.switchToCallMode(true);
					}
					
					AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					// set AEC
					boolean isSpeakerOn = audioMgr.isSpeakerphoneOn();
					mMedia.enableAEC(isSpeakerOn);
					Log.i(TAG, "[audiosdk]startMedia, enable AEC:" + isSpeakerOn);

					// auto set speaker config
					mMedia.changeSpeakerType();
					// Runs after changeSpeakerType. It only sets the routing mode if the service
					// reports OK, and otherwise just logs.
					updateAecmRoutingMode();
					mMedia.setIsCaller(!mIsIncoming);
					// Connect is the last step, after all configuration. From then on, progress
					// arrives only through the status listener registered above.
					mMedia.connect();
					ret = true;
				} else {
					Log.i(TAG, "invalid msinfo" + msinfo);
					ret = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
			
		}
		return ret;
	}
	
	// stop YYMedia
	@SuppressLint("NewApi")
	private boolean stopMedia() {
		// Both flags are reset even when there is no engine, so the next call begins with
		// recording allowed and not yet started.
		mIsRecorderStarted = false;
		mCanStartRecorder = true;
		try {
			if (mMedia != null) {
				// The byte total is saved before release so that getNetworkAudioTraffic can still
				// report it once mMedia is null.
				mLastNetworkAudioTraffic = mMedia.getBytesRead() + mMedia.getBytesWrite();
				
				((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
				// Listeners are cleared before disconnect so that status codes from teardown do
				// not reach handleMediaConnectStatus. The engine is released and then set to null,
				// in that order.
				mMedia.switchToCallMode(false);
				mMedia.stopAudioStatusCheck();
				mMedia.setMediaReadyListener(null);
				mMedia.setOnSpeakerChangeListener(null);
				mMedia.enableAGC(false, 0);
				mMedia.setSoundTouchEffect(false, 0f);
				mMedia.stopRecord();
				Log.e(TAG, "[call-control]stopRecord.");
				mMedia.disconnect();
				mMedia.release();
				mMedia = null;
				// abandon audio focus
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Uses the same listener instance that requestAudioFocus received in
					// startMedia.
					AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					int result = audioMgr.abandonAudioFocus(audioFocusChangeListener);
					Log.i(TAG, "#### abandon audio focus, ret=" + result);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned when there was no engine, or when any teardown step threw. Any steps after the
		// exception are skipped.
		return false;
	}
	
	// start YYVideo
	private boolean startVideo(int sid, Object data) {
		boolean ret = false;
		
		if (mVideo == null) {
			Log.w(TAG, "mVideo=" + mVideo);
			ret = false;
		} else {
			try {
				// The untyped argument must be a PYYMediaServerInfo. Unlike audio, a sid of 0 is
				// accepted here.
				PYYMediaServerInfo msinfo = (PYYMediaServerInfo)data;
				if (msinfo != null && msinfo.mVideoProxyInfo != null && msinfo.mCookie != null) {
					mVideo.setIsCaller(!mIsIncoming);
					mVideo.enableP2pInServer(true);
					mVideo.enableCongestionControl(true);
					mVideo.enableModifiedCongestionControl(true);
					mVideo.setCongestionControlMod(1);
					
					List<com.lorlator.mobile.videosdk.IPInfo> serverList = vector2VideoArray(msinfo.mVideoProxyInfo);
					Log.v(TAG, "VideoService mSrcId:" + msinfo.mSrcId + " mSid:" + sid + " msinfo.mCookielen:" + msinfo.mCookie.length);
					for (int i = 0; i < serverList.size(); ++i) {
						Log.v(TAG, "VideoService i:" + i + " ipinfo:" + serverList.get(i).toString());
					}
					
					// The argument order is source id, sid, source id again, mPipUid, timestamp,
					// cookie.
					mVideo.prepare(msinfo.mSrcId, sid, msinfo.mSrcId, msinfo.mPipUid, msinfo.mTimestamp, msinfo.mCookie);
					// The server list is handed over before startVideo, so the engine has
					// addresses when it begins.
					mVideo.networkOP(1201, serverList);
					mVideo.startVideo();
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	private boolean stopVideo() {
		try {
			if(mVideo != null) {
				// The total is saved before unbinding so that getNetworkVideoTraffic can report it
				// once mVideo is null.
				mLastNetowrkVidoeTraffic = mVideo.getBytesRecv() + mVideo.getBytesSend();
				// The listener is removed first, so status raised while pausing or unbinding is
				// not routed to handleVideoStatus.
				mVideo.setVideoStatusListener(null);
				mVideo.pauseCapture();
				mVideo.unbind();
				mVideo = null;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void enablePeerAliveCheck() {
		// Called from handleMediaConnectStatus for incoming calls each time status 901 or 902
		// arrives. It needs a non-null mMedia.
		mMedia.setPeerAliveThreshold(20);
		mMedia.enablePeerAliveCheck(true);
	}
	
	public void enableAudioRS(boolean enableRS) {
		android.util.Log.e("mark", "## sdk.enableAudioRS:" + enableRS);
		// Enabling RS also turns double voice off. Disabling RS does not turn double voice back
		// on; that happens only through startMedia or configAudioParams.
		mMedia.enableYYCallAudioRS(enableRS);
		if(enableRS) {
			mMedia.enableSendDoubleVoice(false);
		}
	}
	
	public void enableAudioP2p() {
		mMedia.enableP2p(true, false);
	}
	
	public void enableVideoP2pModified(boolean enable) {
		mVideo.enableVideoP2pModify(enable);
	}
	
	public boolean getCallDirection() {
		// Returns true for outgoing calls.
		return !mIsIncoming;
	}

	public void addSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
		mMedia.setOnSpeakerChangeListener(listener);
	}

	// public method for mediasdk
	@Override
	public void enableRecorderDevice(boolean enable) {
		Log.i(TAG, "[mediasdk]enable recorder device:" + enable);
		// Disabling only blocks future starts; a recorder that is already running is not stopped.
		mCanStartRecorder = enable;
		if (enable) {
			// The start is posted so it runs on the same thread as handleMediaConnectStatus, which
			// also reads and writes these flags.
			mUIHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.e(TAG, "[debug]enableRecorderDevice, MS_connected:" + mMSHasConnected + ",isRecorderStarted:" + mIsRecorderStarted);
					// For example, if the server connected while recording was not allowed,
					// mMSHasConnected is true and mIsRecorderStarted is false, so granting
					// permission starts recording here exactly once.
					if (mMSHasConnected && !mIsRecorderStarted) {
						if (mMedia == null) {
							Log.w(TAG, "mMedia = null");
						} else {
							Log.i(TAG, "[mediasdk]start record after device enabled.");
							mMedia.startRecord();
							mIsRecorderStarted = true;
						}
					}
				}
			});
		}
	}

	// handler MediaSDK status change
	private void handleMediaConnectStatus(final int state) {
		// Codes that arrive after stopMedia has set mMedia to null are dropped.
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mMedia == null) {
					Log.w(TAG, "mMedia = null");
				} else {
					Log.i("YYMedia", "handleMediaConnectStatus state:" + state);
					try {
						// Codes 901 and 902 are handled the same way. Unlisted codes change
						// nothing and notify no one.
						if(901 == state || 902 == state) {
							// media service connected
							int reason = EVENT_NONE;
							// if peer has connected when media service connected, means caller and callee connected, go MS_PEER_CONNECTED
							if(!mMSPeerHasConnected) {
								// if not allow start recorder, don't start, because maybe no record permission
								if(mCanStartRecorder) {
									// This start happens only on a server connect that comes
									// before the peer has connected.
									Log.i(TAG, "[mediasdk]start record after ms connected.");
									mMedia.startRecord();
									mIsRecorderStarted = true;
								}
								mMSHasConnected = true;
								mMSState = MS_SERVER_CONNECTED;
								// 上报LoginMediaServer的时间戳
								reason = EVENT_MEDIA_RECORD_LOGINMS_TS;
							} else {
								// The peer had already connected, for example on a reconnect after
								// 903, so the state jumps straight to peer-connected and no
								// timestamp reason is reported.
								mMSState = MS_PEER_CONNECTED;
							}
							
							if(mIsIncoming) {
								enablePeerAliveCheck();
							}
							// Audio status checks and audio params are applied again on every
							// server connect. configAudioParams does nothing until a peer network
							// type other than 5 is known.
							mMedia.startAudioStatusCheck();
							configAudioParams();
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, reason);
						}
						else if(912 == state) {
							// A recorder device error is reported with the current state left
							// unchanged.
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_RECORDER_DEVICE_ERROR);
						}
						else if(904 == state) {
							mMSState = MS_DISCONNECTED;
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_NONE);
						}
						else if(903 == state) {
							// A drop after the peer connected is reported as reconnecting; before
							// that, the state goes back to connecting.
							if(mMSPeerHasConnected) {
								// if peer has connected, go to MS_RECONNECTING, else go to MS_CONNECTING
								mMSState = MS_RECONNECTING;
							} else {
								mMSState = MS_CONNECTING;
							}
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_NONE);
						}
						else if(909 == state) {
							// peer media service connected
							mMSState = MS_PEER_CONNECTED;
							// Setting this flag changes how later 901/902 and 903 codes are
							// mapped.
							mMSPeerHasConnected = true;
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_NONE);
						}
						else if(920 == state) {
							// Asks the listener to fetch a new server list, which handleRegetMSRes
							// later applies. The state is left unchanged.
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_REGET_MS_LIST);
						}
						else if(910 == state) {
							// Reported only on entering the state, so repeated 910 codes do not
							// notify again until something else changes mMSState.
							if(mMSState != MS_PEER_NOT_ALIVE) {
								mMSState = MS_PEER_NOT_ALIVE;
								mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_NONE);
							}
						}
						else if(911 == state) {
							mMSState = MS_PEER_CONNECTED;
							mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_NONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Only logs focus changes. It exists so request and abandon share one listener instance.
	 */
	@SuppressLint("NewApi")
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.e(TAG, "###### audio focus changed after request:" + focusChange);
		}
	};
	
	// handler VideoSDK status change
	private void handleVideoStatus(final int status) {
		// The mapping runs on the UI handler. Codes without a case are ignored, and event-only
		// codes report the current mVSState unchanged.
		mUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				switch (status) {
				case 5003:
					Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_CONNECTED");
					mVSState = VS_CONNECTED;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_NONE);
					break;
				case 5002:
					Log.i("YYVideo", "OnVideoStatusListener OP_FIRST_IFRAME_ARRIVE");
					// Cleared again by initVideo and resetState, so IsFirstFrameArrived is per
					// call.
					mIsVideoFirstFrameArrived = true;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE);
					break;
				case 6002:
					Log.i("YYVideo", "OnVideoStatusListener OP_INVALID_CAMERA_INDEX");
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_INVALID_CAMERA_INDEX);
					break;
				case 5004:
					Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_DISCONNECTED");
					mVSState = VS_DISCONNECTED;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_NONE);
					break;
				case 5010:
					Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_RECONNECTING");
					mVSState = VS_RECONNECTING;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_NONE);
					break;
				case 5005:
					Log.i("YYVideo", "Video Resolution changed");
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED);
					break;
				case 9000:
					// P2P connect and disconnect replace the general video state.
					mVSState = VS_P2PCONNECTED;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_NONE);
					break;
				case 9001:
					mVSState = VS_P2PDISCONNECTED;
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_NONE);
					break;
				case 5006:
					Log.i("YYVideo", "Camera resolution set.");
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET);
					break;
				case 5011:
					android.util.Log.d("mark", "reget video VS.");
					// The media reget reason is reused for video, with isMediaSdk set to false.
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_MEDIA_REGET_MS_LIST);
					break;
				case 10000:
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_LOW_VIDEO_QUALITY);
					break;
				case 10001:
					mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY);
					break;
				}
			}
		});
	}

	// convert proto IpInfo list to mediasdk IPInfo list
	private ArrayList<IPInfo> vector2MediaArray(Vector<IpInfo> vec) {
		// Builds new port lists rather than passing the proto's lists through. An empty vector
		// gives an empty list, and a null vector throws, so callers check for null first.
		ArrayList<IPInfo> serverList = new ArrayList<IPInfo>();
		for (IpInfo aVec : vec) {
			IPInfo one = new IPInfo();
			List<Integer> tcpPorts = new ArrayList<Integer>();
			List<Integer> udpPorts = new ArrayList<Integer>();
			int tcpsize = aVec.getTcpPorts().size();
			int udpsize = aVec.getUdpPorts().size();
			for (int num = 0; num < tcpsize; ++num) {
				int portvalue = aVec.getTcpPorts().get(num);
				tcpPorts.add(portvalue);
			}
			for (int num = 0; num < udpsize; ++num) {
				int portvalue = aVec.getUdpPorts().get(num);
				udpPorts.add(portvalue);
			}

			one.setIP(aVec.getIP());
			one.setTcpPorts(tcpPorts);
			one.setUdpPorts(udpPorts);
			serverList.add(one);
		}
		return serverList;
	}

	public void updateAecmRoutingMode() {
		// The routing mode is checked in this order: speakerphone gives 3, then a wired headset or
		// A2DP gives 0, and anything else gives 1. With the speaker on and a headset plugged in,
		// the result is 3.
		if ((mMedia != null) && (mMedia.IsServiceOK())) {
			AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// set AECM mode
			if (audioMgr.isSpeakerphoneOn()) { // speaker
				mMedia.setAecMRoutingMode(3);
				Log.i(TAG, "[call_control]set AECM mode=3 for speaker");
			} else if (audioMgr.isWiredHeadsetOn() || audioMgr.isBluetoothA2dpOn()) {
				mMedia.setAecMRoutingMode(0);
				Log.i(TAG, "[call_control]set AECM mode=0 for headset");
			} else {
				mMedia.setAecMRoutingMode(1);
				Log.i(TAG, "[call_control]set AECM mode=1 for earphone");
			}
		} else {
			Log.w(TAG, "mMedia = null");
		}
	}

	/**
	 * Same copy as vector2MediaArray, but it builds the video SDK's IPInfo type, which is a
	 * different class from the audio one.
	 */
	private ArrayList<com.lorlator.mobile.videosdk.IPInfo> vector2VideoArray(Vector<IpInfo> vec) {
		ArrayList<com.lorlator.mobile.videosdk.IPInfo> serverList = new ArrayList<com.lorlator.mobile.videosdk.IPInfo>();
		for (IpInfo aVec : vec) {
			com.lorlator.mobile.videosdk.IPInfo one = new com.lorlator.mobile.videosdk.IPInfo();
			List<Integer> tcpPorts = new ArrayList<Integer>();
			List<Integer> udpPorts = new ArrayList<Integer>();
			int tcpsize = aVec.getTcpPorts().size();
			int udpsize = aVec.getUdpPorts().size();
			for (int num = 0; num < tcpsize; ++num) {
				int portvalue = aVec.getTcpPorts().get(num);
				tcpPorts.add(portvalue);
			}
			for (int num = 0; num < udpsize; ++num) {
				int portvalue = aVec.getUdpPorts().get(num);
				udpPorts.add(portvalue);
			}

			one.setIP(aVec.getIP());
			one.setTcpPorts(tcpPorts);
			one.setUdpPorts(udpPorts);
			serverList.add(one);
		}
		return serverList;
	}
	
	public void configAudioParams() {
    	// Needs an engine and a known peer type (anything but 5). Inside that, it also needs a
    	// bound service and a non-empty local type; otherwise it only logs.
    	if (mMedia != null
    			&& mPeerNetworkType != 5) {
    		if (!mMedia.IsServiceOK()) {
        		Log.e(TAG, "[configAudioParam]YYMedia not bind.");
        		return;
    		}
    		
    		String myNetworkType = Utils.getNetworkType(mContext);
    		if (myNetworkType.equals("")) {
    			Log.e(TAG, "[configAudioParam]my network type not available.");
    			return;
    		}
    		
    		// my network type
    		int myType = Utils.translateNetType(myNetworkType);
    		// peer network type
    		int histType = mPeerNetworkType;
    		
    		// update network type to jni
    		mMedia.updatePeersNetworkType(myType, histType);
    		Log.e(TAG, "[configAudioParam]my net:" + myNetworkType + ", peer net:" + mPeerNetworkType);
    		
    		// If either side uses type 2, the last encoder flag is cleared. For example, local
    		// ",3" with peer 2 still clears it.
    		if (myNetworkType.equals(",2") || mPeerNetworkType == 2) {
    			// use SILK 8K for GPRS
    			Log.i(TAG, "[call-control]use SILK 8K for GPRS(local or peer)");
    			mMedia.setEncoderType(2, 16000, true, 2, false);
    		} else {
    			mMedia.setEncoderType(2, 16000, true, 2, true);
    		}
    		
    		// check if double voice needs to enable.
    		if (NetworkStatUtils.isWifiAvailable(mContext)) {
    			if(!mMedia.isYYCallRSEnabled()) {
    				mMedia.enableSendDoubleVoice(true);
    			}
    		} else {
    			mMedia.enableSendDoubleVoice(false);
    		}
    	} else {
    		Log.e(TAG, "[configAudioParam]YYMedia/PeerNetworkType not available.");
    	}
    }
	
	public void configVideoParams() {
		// Chooses bit-rate settings in tiers. A local ",2" gives an initial rate of 1000, a range
		// of 1000–200000 and a 1000 ms monitor window. Peer 3 or a local ",3" gives 100000 within
		// 1000–500000. Anything else gives 100000 within 1000–1000000. For example, local ",1"
		// with peer 4 selects the last tier.
		if (mVideo != null
				&& mPeerNetworkType != 2) {
			String myNetworkType = Utils.getNetworkType(mContext);
			if (myNetworkType.equals("")) {
    			Log.e(TAG, "[configVideoParams]my network type is not available.");
    			return;
    		}
			
			if (mPeerNetworkType == 2 
					|| myNetworkType.equals(",2")) {
				// values for gprs
				mVideo.setInitCodeRate(1000);
				mVideo.setCodeRateRange(1000, 200000);
				mVideo.setCongestionControlMod(1);
				mVideo.setLowQualityMonitor(1000, 80, 8);
				Log.i(TAG, "[video-config]1k, 1k~200k, mode1 for 2G");
			} else if (mPeerNetworkType == 3 
					|| myNetworkType.equals(",3")) {
				// values for 3g
				mVideo.setInitCodeRate(100000);
				mVideo.setCodeRateRange(1000, 500000);
				mVideo.setCongestionControlMod(1);
				mVideo.setLowQualityMonitor(10*1000, 80, 8);
				Log.i(TAG, "[video-config]100k, 1k~500k, mode1 for 3G");
			} else {
				// values for wifi/other networks
				mVideo.setInitCodeRate(100000);
				mVideo.setCodeRateRange(1000, 1000000);
				mVideo.setCongestionControlMod(1);
				mVideo.setLowQualityMonitor(10*1000, 80, 8);
				Log.i(TAG, "[video-config]100k, 1k~1000k, mode1 for WIFI");
			}
		} else {
			Log.e(TAG, "[configVideoParams]YYVideo/PeerNetworkType not available.");
		}
	}
	
	// when receive ServerList notification, handle it by MediaSDK
	public void handleRegetMSRes(int sid, PYYMediaServerInfo msListInfo) {
		Log.v(TAG, "CallController.handleRegetMSRes");
		// Audio and video are updated independently; each needs its engine and a non-empty list.
		// Audio also requires a bound service. msListInfo itself must not be null.
		if ((mMedia != null) && (mMedia.IsServiceOK())
				&& (msListInfo.mMediaProxyInfo != null)
				&& (msListInfo.mMediaProxyInfo.size() > 0)) {
			ArrayList<IPInfo> serverList = vector2MediaArray(msListInfo.mMediaProxyInfo);
			mMedia.networkOP(301, serverList);
		}
		
		if ((mVideo != null)
				&& (msListInfo.mVideoProxyInfo != null)
				&& (msListInfo.mVideoProxyInfo.size() > 0)) {
			List<com.lorlator.mobile.videosdk.IPInfo> serverList = vector2VideoArray(msListInfo.mVideoProxyInfo);
            mVideo.handleReget(serverList);
		}
	}
	
	// get resolution by CPU
	private void updateMaxResolutionOnCpuInfo() {
		if(mVideo != null) {
			// CPU info is loaded only if it has not been filled yet (a count of 0 or less).
			if (CpuInfo.CPU_COUNT <= 0) {
				CpuInfo.initCpuInfo();
			}
			
			// For example, a dual-core CPU at 1700000 gets a 500x400 cap with selection mode 1. A
			// single core at 1000000 gets 320x240 with mode 2.
			if(CpuInfo.CPU_COUNT <= 1) {
				// if only one core
				if(CpuInfo.CPU_FREQ <= 1000000) {
					// frequency <= 1G, select 320x240
					mVideo.setCaptureMaxResolution(320, 240);
				} else {
					// frequency > 1G, select 400x300
					mVideo.setCaptureMaxResolution(400, 300);
				}
				
				mVideo.setPreviewEncodeResolutionSelectionMode(2);
			} else if(CpuInfo.CPU_COUNT == 2) {
				// if two cores
				if(CpuInfo.CPU_FREQ <= 1500000) {
					// frequency <= 1.5G, select 400x300
					mVideo.setCaptureMaxResolution(400, 300);
				} else {
					// frequency > 1.5G, select 500x400
					mVideo.setCaptureMaxResolution(500, 400);
				}
				
				mVideo.setPreviewEncodeResolutionSelectionMode(1);
			} else {
				// select 500x400
				mVideo.setCaptureMaxResolution(500, 400);
				mVideo.setPreviewEncodeResolutionSelectionMode(1);
			}
		}
	}
	
	// --------------------------Methods for video control--------------------------
	private int mFrontCameraIndex = -1;
	/**
	 * A value of -1 means no camera of that kind was found. mCurrentCameraIndex stays -1 only if
	 * neither was found.
	 */
	private int mBackCameraIndex = -1;
	private int mCurrentCameraIndex = -1;
	/**
	 * False only if probing the cameras threw. isCameraUsable also requires a chosen index.
	 */
	private boolean mIsCameraUsable = false;
	
	/**
	 * 设置视屏的Surfaceview
	 * @param dummyPreview 预览view
	 * @param frontView 前view
	 * @param backView 后view
	 */
	@Override
	public void setSurfaceView(SurfaceView dummyPreview, GLSurfaceView frontView, GLSurfaceView  backView) {
		// The views are not stored, so views set before mVideo exists are dropped and must be set
		// again after prepare.
		if(mVideo != null) {
			mVideo.setSurfaceView(dummyPreview, frontView, backView);
		}
	}
	
	/**
	 * 暂停本地视频采集
	 */
	@Override
	public void pauseCapture() {
		if(mVideo != null) {
			mVideo.pauseCapture();
		}
	}
	
	/**
	 * 恢复本地视频采集
	 */
	@Override
	public void resumeCapture() {
		if(mVideo != null) {
			mVideo.resumeCapture();
		}
	}
	
	/**
	 * 是否暂停采集
	 * @return true / false
	 */
	@Override
	public boolean isCapturePaused() {
		// Reports false when there is no video engine, the same value as "not paused".
		return (mVideo != null) ? mVideo.isCapturePaused() : false;
	}
	
	/**
	 * 暂停发送视频出现黑屏界面
	 */
	@Override
	public void muteVideo() {
		if(mVideo != null) {
			mVideo.muteVideo(true);
		}
	}
	
	/** 
	 * 恢复视频
	 */
	@Override
	public void unmuteVideo() {
		if(mVideo != null) {
			mVideo.muteVideo(false);
		}
	}
	
	/**
	 * 切换摄像头
	 * @return whether the camera was switched
	 */
	@Override
	public boolean switchCamera() {
		boolean ret = false;
		if(mVideo != null) {
			// Switches from front to back, and from any other index to front. With front 1, back 0
			// and current 1, the result is 0. With only a front camera, the target equals the
			// current index, so nothing changes and false is returned.
			int newCamIndex = mCurrentCameraIndex;
			if(newCamIndex == mFrontCameraIndex) {
				newCamIndex = mBackCameraIndex;
			} else {
				newCamIndex = mFrontCameraIndex;
			}
			if(newCamIndex != mCurrentCameraIndex && newCamIndex != -1) {
				// The stored index changes before the engine call, so it holds the new camera even
				// if the engine reports failure.
				mCurrentCameraIndex = newCamIndex;
				ret = mVideo.switchCamera(newCamIndex);
			}
		}
		return ret;
	}
	
	/**
	 * 切换预览画面和接收画面位置
	 */
	@Override
	public void switchViews() {
		if(mVideo != null) {
			mVideo.switchViews();
		}
	}
	
	/**
	 * Preview是否在前面
	 * @return true /false
	 */
	@Override
	public boolean IsPreviewInFront() {
		return (mVideo != null) ? mVideo.IsPreviewInFront() : false;
	}

	private void switchSpeaker(boolean b) {
		// Does nothing unless the service is bound. AEC follows the speaker state read back from
		// AudioManager, not the requested value.
		if ((mMedia != null) && (mMedia.IsServiceOK())) {
			AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			audioMgr.setSpeakerphoneOn(b);
			
			// auto set speaker config
			boolean externalSpeaker = audioMgr.isSpeakerphoneOn();
			mMedia.enableAEC(externalSpeaker);
			mMedia.changeSpeakerType();
			updateAecmRoutingMode();
		}
	}
	/**
	 * 切换到耳机输出
	 */
	@Override
	public void disableAudioSpeaker() {
		switchSpeaker(false);
	}

	/**
	 * 切换到扬声器输出
	 */
	@Override
	public void enableAudioSpeaker() {
		switchSpeaker(true);
	}
	
	/**
	 * 禁止音频上行,静音
	 */
	@Override
	public void muteAudio() {
		if(mMedia != null) {
			mMedia.muteMe(true);
		}
	}

	/**
	 * 恢复音频上行,取消静音
	 */
	@Override
	public void unmuteAudio() {
		if(mMedia != null) {
			mMedia.muteMe(false);
		}
	}
	
	/**
	 * 禁止音频播放
	 */
	@Override
	public void mutePlayer() {
		if(mMedia != null) {
			// Muting playback also pauses media from the server, and unmutePlayer resumes it.
			// pauseAudioFromServer only pauses, without muting.
			mMedia.mutePlayer(true);
			mMedia.pauseMediaFromServer();
		}
	}
	
	/**
	 * 恢复音频播放
	 */
	@Override
	public void unmutePlayer() {
		if(mMedia != null) {
			mMedia.mutePlayer(false);
			mMedia.resumeMediaFromServer();
		}
	}
	
	@Override
	public boolean isCameraUsable() {
		// Both conditions must hold: probing succeeded and a camera index was chosen.
		return mIsCameraUsable && (mCurrentCameraIndex != -1);
	}
	
	@Override
	public boolean isCameraSwitchable() {
		// 有前置和后置, 可以切换摄像头
		return (mFrontCameraIndex != -1) && (mBackCameraIndex != -1);
	}
	
	/**
	 * On API 9 and later, each camera is classified by facing: the last front-facing index wins,
	 * and any non-front camera counts as back, again with the last one winning. Older systems
	 * assume a single back camera at 0. The current camera prefers front over back.
	 */
	@SuppressLint("NewApi")
	private void initCameraIndex() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (int i=0; i < numberOfCameras; i++) { 
					Camera.getCameraInfo(i, info); 
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
						mFrontCameraIndex = i;
					} else {
						mBackCameraIndex = i;
					}
				}
			} else {
				mBackCameraIndex = 0;
			}
			
			mIsCameraUsable = true;
		} catch (Exception e) {
			Log.e(TAG, "[MediaSdkMgr]failed to get camera info", e);
			mIsCameraUsable = false;
		}
		
		if(mFrontCameraIndex != -1) {
			mCurrentCameraIndex = mFrontCameraIndex;
		} else if(mBackCameraIndex != -1) {
			mCurrentCameraIndex = mBackCameraIndex;
		}
	}
	
	
	// for debug
	private int mLastCameraCapCount = 0;
	/**
	 * Counter baselines from the previous getVideoStatusInfo call; initVideo zeroes them.
	 */
	private int mLastEncodeCount = 0;
	private long lastStatTime = 0;
	private long mLastVideoEncodeBytes = 0;
	
	@Override
	public void getVideoStatusInfo(StringBuilder sb) {
		// Rates come from the change since the previous call. The first call after initVideo only
		// records baselines and reports 0. For example, 150 more frames over 10000 ms gives
		// 1000*150/10000 = 15 fps, and 125000 more bytes gives 125000*8000/10000 = 100000 bps.
		if(mVideo != null) {
			int videoCodeRate = 0;
			int cameraRate = 0;
			int encodeRate = 0;
			
			long now = System.currentTimeMillis();
			if(lastStatTime > 0) {
				int timeDiff = (int)(now - lastStatTime);
				// Avoids dividing by zero when two calls land in the same millisecond; the rates
				// then stay 0.
				if(timeDiff != 0) {
					int cameraCapCount = mVideo.getCameraCapCount();
					cameraRate = 1000 * (cameraCapCount - mLastCameraCapCount) / timeDiff;
					
					int encodeCount = mVideo.getEncodeCount();
					encodeRate = 1000 * (encodeCount - mLastEncodeCount) / timeDiff;
					
					videoCodeRate = (int)(mVideo.getVideoEncodeBytes() - mLastVideoEncodeBytes) * 8000 / timeDiff;
				}
			}
			// Baselines are refreshed on every call, so the rates cover only the interval since
			// the last query.
			lastStatTime = now;
			mLastCameraCapCount = mVideo.getCameraCapCount();
			mLastEncodeCount = mVideo.getEncodeCount();
			mLastVideoEncodeBytes = mVideo.getVideoEncodeBytes();

			int videoWriteCodeRate = mVideo.getWriteCodeRate();
			int videoReadCodeRate = mVideo.getReadCodeRate();

			String status = "\n\n";
			status += "Video statistics:\n";
			status += String.format("Camere width:%d, height:%d \n", mVideo.getCameraOpenWidth(), mVideo.getCameraOpenHeight());
			status += String.format("Remote width:%d, hieght:%d \n", mVideo.getRemoteWidth(), mVideo.getRemoteHeight());
			status += String.format("CodeRate:%d, CodecType:%d FrameRate:%d \n", mVideo.getCodeRate(), mVideo.getCodecType(),
					mVideo.getFrameRate());
			status += String.format("CapFrameRate:%d, sendFrameRate:%d, videoEncodeRate:%d\n", cameraRate, encodeRate, videoCodeRate);
			status += String.format("video Bandwidth:%d\n", mVideo.getBandwidth());
			status += String.format("readBytes:%d, writeBytes:%d \n", mVideo.getBytesRecv(),
					mVideo.getBytesSend());
			status += String.format("LossRate:%d, LossRateCount:%d rtt:%d \n", mVideo.getLossRate(),
					mVideo.getLossPackageCount(), mVideo.getRtt());
			status += String.format("DataFlow: read %d bps, write %d bps", 
					videoReadCodeRate, videoWriteCodeRate);
			
			sb.append(status);
		}
	}
	
	@Override
	public void getAudioStatusInfo(StringBuilder sb) {
		if(mMedia != null) {
	        // The SDK reports bytes per second, which are multiplied by 8 so the line shows bits
	        // per second.
	        int writeBps = (int)mMedia.getBytesWritePerSecond();
	        int readBps = (int)mMedia.getBytesReadPerSecond();
		    String audioStatus = "Audio statistics:\n";
		    audioStatus += String.format("DataFlow: read %d bps, write %d bps\n", readBps * 8, writeBps * 8);
		    audioStatus += String.format("rttP2p: %d, rttMS: %d\n", mMedia.getRTT(), mMedia.getRTTMS());
		    audioStatus += "P2P: " + mMedia.isInP2pMode();
		    audioStatus += ", RS: " + mMedia.isAudioRSEnable();
		    
		    sb.append(audioStatus);
		}
	}
	
	private boolean mIsVideoFirstFrameArrived = false;
	
	@Override
	public boolean IsFirstFrameArrived() {
		return mIsVideoFirstFrameArrived;
	}
	
	@Override
	public int getRemoteWidth() {
		// Returns the peer screen size given to setPeerInfo, not the decoded stream size; the
		// debug text gets that from mVideo.getRemoteWidth.
		return mPeerScreenWidth;
	}
	
	@Override
	public int getRemoteHeight() {
		return mPeerScreenHeight;
	}
	
	/**
	 * Byte count saved by stopVideo. It is returned after teardown and stays until the next
	 * stopVideo overwrites it.
	 */
	private int mLastNetowrkVidoeTraffic = 0;
	
	@Override
	public int getNetworkVideoTraffic() {
		// The live total while the engine exists, otherwise the last saved total.
		return (mVideo != null) ? (mVideo.getBytesRecv() + mVideo.getBytesSend()) : mLastNetowrkVidoeTraffic;
	}
	
	private int mLastNetworkAudioTraffic = 0;
	
	@Override
	public int getNetworkAudioTraffic() {
		return (mMedia != null) ? (mMedia.getBytesRead() + mMedia.getBytesWrite()) : mLastNetworkAudioTraffic;
	}
	
	@Override
	public int getAudioRTT() {
		// Reports 0 when there is no audio engine.
		return (mMedia != null) ? mMedia.getRTTMS() : 0;
	}
	
	@Override
	public int getVideoRTT() {
		return (mVideo != null) ? (int)mVideo.getRtt() : 0;
	}
	
	@Override
	public void clearFirstIFrameFlag() {
		if(mVideo != null) {
			mVideo.clearPlayingFlag();
		}
	}
	
	@Override
	public void changeSystemVol(int nVol) {
		if(mMedia != null) {
			mMedia.changeSystemVol(nVol);
		}
	}
	
	@Override
	public void setViewBorderWidth(GLSurfaceView view, int width) {
		if(mVideo != null) {
			mVideo.setViewBorderWidth(view, width);
		}
	}

	@Override
	public void pauseAudioFromServer() {
		if (mMedia != null) {
			mMedia.pauseMediaFromServer();
		}
	}

	@Override
	public void resumeAudioFromServer() {
		if (mMedia != null) {
			mMedia.resumeMediaFromServer();
		}
	}
	public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
		// Needs a prepared audio engine. startMedia sets 1200/400, and this call replaces that
		// pair.
		mMedia.setVadConfig(muteDetectInMs, voiceDetectInMs);
	}

	@Override
	public boolean setVolLevel(int nVol) {
		// Only levels from -10 to 10 inclusive are applied, and only when the service is bound.
		// For example, 11 returns false with nothing changed.
		boolean result = false;
		if (nVol <= 10 && nVol >= -10) {
			if ((mMedia != null) && (mMedia.IsServiceOK())) {
				mMedia.setVolLevel(nVol);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Used only inside this class to chain the audio and video binds before the public listener is
	 * told.
	 */
	private interface OnMSSDKBoundListener {
		public void onMSSDKBound(boolean isSuccess);
	}
}
