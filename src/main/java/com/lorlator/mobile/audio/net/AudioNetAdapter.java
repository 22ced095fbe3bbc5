/*
 * Connects the audio pipeline to the network for both directions of a call. Encoded frames from
 * the recorder are built into voice packets, sent (optionally twice), cached by sequence number
 * for resend requests, and fed to FEC and RS redundancy generators. Incoming packets are
 * dispatched by URI to the player, the FEC receiver, the resend logic or the RS mode adapter. Any
 * valid peer packet resets a ping counter that a repeating 2-second timer raises to detect a
 * silent peer. Server config replies and media-switch notifications, retried on the daemon looper
 * until acknowledged, are handled here too.
 */
package com.lorlator.mobile.audio.net;

import android.os.Handler;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.IDataSource;
import com.lorlator.mobile.audio.ITaskScheduler;
import com.lorlator.mobile.audio.audiors.AudioRSGenerator;
import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;
import com.lorlator.mobile.audio.cap.AudioCaptureUnit;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.statistics.outlet.INetVoiceStat;
import com.lorlator.mobile.conn.IPeerResponseListener;
import com.lorlator.mobile.conn.MediaLink;
import com.lorlator.mobile.conn.p2p.IP2pConnListener;
import com.lorlator.mobile.media.utils.Constant;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.AudioTapeManager;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.VoiceFrame;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.mediasdk.fec.FecReceiver;
import com.lorlator.mobile.mediasdk.fec.FecSender;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.rs.RSManager;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.network.TimerTask;
import com.lorlator.mobile.video.protocol.UriDataHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioNetAdapter implements IDataSource.IFrontEndSvrListener, INetVoiceStat,
							IP2pConnListener {

	private static final String TAG = "yy-audio";

	/**
	 * Grows by 2 on each 2-second peer-check tick and is reset to 0 by any accepted peer packet,
	 * so it roughly counts seconds of peer silence; atomic because the timer and the receive path
	 * touch it.
	 */
	private AtomicInteger mPeerPingCount = new AtomicInteger(0);
	private TimerTask	  mPeerCheckTask;
	/**
	 * Statistics reported through INetVoiceStat; cleared by reset() and onFrontEndChanged().
	 * mVoicePacketSend counts every transmission including duplicates and resends,
	 * mVoicePacketSendNoDup counts each recorded frame once.
	 */
	private int mVoicePacketResend = 0;
	private int mVoicePacketSend = 0;
	private int mVoicePacketSendNoDup = 0;

	private IDataSource mDataSource;
	private AudioIntefaces.IVoiceDataHandler mPlayUnit;
	private ITaskScheduler mTaskScheduler;
	private ProtoComposer mProtoComposer;
	private SendingCache mSendingCache;
	private SendingCacheEx mSendingCacheEx;
	private FecReceiver mFecReceiver;
	private FecSender mFecSender;
	private AudioRSGenerator mRSGenerator;
	/**
	 * Never null: setPeerResponseListener swaps null for this dummy, so the receive path can call
	 * onResponse without a check.
	 */
	private IPeerResponseListener mPeerResponseListener = MediaLink.kDummyResponseListener;

	AudioCaptureUnit mAudioCapUnit = null;

	private AudioIntefaces.IOnConnectEvent mConnEventSender;
	private int mUid;
	private int mSid;

	/**
	 * Volatile because P2P callbacks write it while the encoder callback reads it to decide
	 * whether to fill the P2P resend cache.
	 */
	private volatile boolean mIsP2pConnected;
	/**
	 * -1 means no silk quality has been applied yet, which makes the first valid
	 * changeSilkExQuality call always reach the encoder.
	 */
	private int				 mLastQuality = -1;

	public AudioNetAdapter(IDataSource source, AudioIntefaces.IVoiceDataHandler player, 
			ITaskScheduler scheduler) {
		mDataSource = source;
		mPlayUnit = player;
		mTaskScheduler = scheduler;
		mProtoComposer = new ProtoComposer();
		mSendingCache = new SendingCache();
		mSendingCacheEx = new SendingCacheEx();
		mFecReceiver = FecReceiver.getInstance();
		mFecReceiver.setVoiceDataHandler(mPlayUnit);
		mFecSender = new FecSender();
		mFecSender.setDataSource(mDataSource);
		// The RS generator is handed kVoiceDataHandler, so it can deliver packets into the same
		// receive dispatch.
		mRSGenerator = new AudioRSGenerator(mDataSource, kVoiceDataHandler);
		mIsP2pConnected = false;

		// Media-switch retries run on the daemon looper, so AudioSwitchTask and its stop logic
		// share that thread's message queue.
		mAudioSwitchHandler = new Handler(Daemon.looper());
		mAudioSwitchTask = new AudioSwitchTask();
	}
	
	/**
	 * Returns both RS mode copies to mode -1 with silk quality 1. The encoder path reads mode -1
	 * as "no adapted mode yet" and substitutes defaults. The shared copy is written under syncMode
	 * because the receive path also writes it.
	 */
	public void resetRSGenerator() {
		if (mRSGenerator != null) {
			mRSGenerator.reset();
		}
		mRSGenMode.mode = -1;
		mRSGenMode.silkQuality = 1;
		synchronized (syncMode) {
			mAudioRSMode.mode = -1;
			mAudioRSMode.silkQuality = 1;
		}
	}

	public void setAudioCaptureUnit(AudioCaptureUnit cap) {
		mAudioCapUnit = cap;
	}

	/**
	 * Accepts only qualities 0 to 2 and does nothing until a capture unit is set. Example: with
	 * mLastQuality -1, a call with 1 sets the encoder and stores 1. A second call with 1 returns
	 * early, and a call with 2 switches the encoder again.
	 */
	public void changeSilkExQuality(int silkExQuality) {
		if (silkExQuality < 0 || silkExQuality > 2
				|| mAudioCapUnit == null) {
			return;
		}
		if (mLastQuality == -1) {
			mLastQuality = silkExQuality;
		} else if (silkExQuality == mLastQuality) {
			return;
		}
		mAudioCapUnit.setEncoderType(2, true, true, silkExQuality);
		mLastQuality = silkExQuality;
		Log.d("yy-audiorsgen", "changeSilkExQuality,quality="+mLastQuality);
	}

	public void setEventSender(AudioIntefaces.IOnConnectEvent sender) {
		mConnEventSender = sender;
	}

	public void setUidSid(int uid, int sid) {
		mProtoComposer.setUidSid(uid, sid);
		mFecSender.setSid(sid);
		mRSGenerator.setUidSid(uid, sid);
		mUid = uid;
		mSid = sid;
	}

	/**
	 * Cancels any pending check before restarting the chain from a zero count, so two timer chains
	 * never run at once.
	 */
	public void startPeerAliveCheck() {
		if (mPeerCheckTask != null) {
			mTaskScheduler.removeTask(mPeerCheckTask);
		}
		mPeerPingCount.set(0);
		scheduleNextPeerCheck();
	}

	/**
	 * The check only reschedules itself while peer-alive is enabled in config. Turning it off ends
	 * the chain after the current tick.
	 */
	private void scheduleNextPeerCheck() {
		if (SdkConfig.instance().isPeerAliveEnabled()) {
			mPeerCheckTask = new TimerTask(2000L) {
				@Override
				public void onTimeout() {
					// Example with threshold 6: after four silent ticks (8 s) the count is 8 > 6
					// and not-alive is reported. It is reported again on every later silent tick
					// until a packet resets the count.
					if (mPeerPingCount.addAndGet(2) > SdkConfig.instance().getPeerAliveThreshold()) {
						Log.e(TAG, "[net-adapter]peer not alive!!!");
						mConnEventSender.onChange(YYMedia.MEDIA_PEER_NOT_ALIVE);
					}
					scheduleNextPeerCheck();
				}
			};
			mTaskScheduler.postTask(mPeerCheckTask);
		}
	}

	public void release() {
		if (mRSGenerator != null) {
		  mRSGenerator.release();
		}
	}

	/**
	 * Stops peer checking and clears the resend cache and send statistics. It does not touch the
	 * P2P cache or RS state; resetRSGenerator and release cover RS.
	 */
	public void reset() {
		mSendingCache.clear();
		if (mPeerCheckTask != null) {
			mTaskScheduler.removeTask(mPeerCheckTask);
		}
		mPeerPingCount.set(0);
		mVoicePacketResend = 0;
		mVoicePacketSend = 0;
		mVoicePacketSendNoDup = 0;
	}

	/**
	 * Encoder callback for the plain voice format. Frames that arrive while the data source is
	 * disconnected are dropped and neither counted nor cached.
	 */
	public final AudioTapeManager.IEncodedDataHandler kRecordHandler = new AudioTapeManager.IEncodedDataHandler() {
		@Override
		public void onData(byte[] data, int codec, int quality,
				int encodeFrameSize, int seq_id, boolean silence) {
			if (!mDataSource.isConnected()) {
				Log.v(TAG, "[audio-client]ignore record data due to no connection.");
			} else {
				// Uptime in milliseconds cast to int keeps only the low 32 bits, so the stamp
				// wraps after about 24.8 days of device uptime.
				int capTime = (int)SystemClock.uptimeMillis();
				byte[] package_data = mProtoComposer.toVoicePacket(codec, quality,
						data, 0, encodeFrameSize, seq_id, silence, capTime);
				ByteBuffer package_buffer = ByteBuffer.wrap(package_data);
				mDataSource.sendVoiceData(package_buffer);
				
				mVoicePacketSend++;
				mVoicePacketSendNoDup++;
				// A duplicate transmission raises only mVoicePacketSend. With doubling on, one
				// frame gives send +2 and noDup +1.
				if (SdkConfig.instance().isSendDoubleVoice()) {
					mDataSource.sendVoiceData(package_buffer);
					mVoicePacketSend++;
				}
				if (SdkConfig.instance().isChatQVoiceExFEC()) {
					mFecSender.onVoicePacketSent(false, package_data, mUid, seq_id);
				}
				// The buffer is cached under its sequence number so handleResendRequest can send
				// the same bytes again on a PReSendVoice request.
				mSendingCache.put(seq_id, package_buffer);
			}
		}
	};

	/**
	 * RS mode used by the encoder path. It is refreshed from the shared mAudioRSMode only when the
	 * generator allows a mode change.
	 */
	private RSManager.RSModeInfo mRSGenMode = new RSManager.RSModeInfo();
	/**
	 * Encoder callback for the extended format carrying two payload buffers.
	 */
	public final AudioTapeManager.IEncodedDataExHandler kRecordExHandler = new AudioTapeManager.IEncodedDataExHandler() {
		// One VoiceProto is reused for every frame; toVoiceExPacket overwrites voicePacket,
		// fecPacket, rawPacket and isCompact. Everything read from it must be used before the next
		// frame arrives.
		ProtoComposer.VoiceProto mVoiceCachePack = new ProtoComposer.VoiceProto();
		@Override
		public void onDataEx(byte[] data1, int b1Len, byte[] data2,
				int b2Len, int codec, int quality, int seq_id, boolean silence) {
			if (!mDataSource.isConnected()) {
				Log.v(TAG, "[audio-client]ignore record data due to no connection.");
			} else {
				boolean hasFEC = SdkConfig.instance().isChatQVoiceExFEC();
				int capTime = (int)SystemClock.uptimeMillis();
				mProtoComposer.toVoiceExPacket(data1, b1Len, data2, b2Len,
						codec, quality, seq_id, silence, capTime, hasFEC, false,
						mVoiceCachePack);
				ByteBuffer dataBuffer = ByteBuffer.wrap(mVoiceCachePack.voicePacket);
				boolean loop = SdkConfig.instance().isAudioLoopEnable();
				// In loop mode the packet is dispatched locally instead of being sent, yet the
				// send counters below still advance.
				if (loop) {
					// loopback: feed the packet straight into the local receive path
					synchronized (kVoiceDataHandler) {
						kVoiceDataHandler.onData(IProtoDataHandler.PChatQualityVoiceEx, dataBuffer, true);
					}
				} else {
					mDataSource.sendVoiceData(dataBuffer);
				}				
				mVoicePacketSend++;
				mVoicePacketSendNoDup++;
				if (SdkConfig.instance().isSendDoubleVoice()) {
					mDataSource.sendVoiceData(dataBuffer);
					mVoicePacketSend++;
				}
				if (hasFEC) {
					mFecSender.onVoicePacketSent(mVoiceCachePack.isCompact,
							mVoiceCachePack.fecPacket, mUid, seq_id);
				}
				boolean isRSEnable = SdkConfig.instance().isAudioRSEnable();
				if (isRSEnable) {
					// Between allowed mode changes the previous snapshot keeps being used, even if
					// the receive path has adapted mAudioRSMode since. A snapshot still at mode -1
					// gets the defaults packNum 2, sum 2, silk quality 1.
					if (mRSGenerator.canChangeMode) {
						synchronized (syncMode) {
							mAudioRSMode.copyTo(mRSGenMode);
						}
						if (mRSGenMode.mode == -1) {
							mRSGenMode.packNum = 2;
							mRSGenMode.sum = 2;
							mRSGenMode.silkQuality = 1;
						}
					}
					// Only frames for which the composer produced a raw packet go into the RS
					// generator.
					if (mVoiceCachePack.rawPacket != null) {
						mRSGenerator.addPacket(mVoiceCachePack.rawPacket, mRSGenMode);
					}
				}
				mSendingCache.put(seq_id, dataBuffer);
				// The P2P cache stores the unencoded parts rather than the packet, so
				// handleResendRequestInP2pLink can rebuild a compact-header packet. It is filled
				// only while header zip is on and a P2P link is up.
				if (SdkConfig.instance().isChatQVoiceExHeaderZip()
						&& mIsP2pConnected) {
					mSendingCacheEx.put(seq_id, data1, b1Len, data2, b2Len,
							codec, quality, silence, capTime);
				}
			}
		}
	};

	// call config pushed by the server
	public final UriDataHandler kConfigDataHandler = new UriDataHandler(){
		@Override
		public void onData(int uri, ByteBuffer data,
				boolean resFlag) {
			// The handler may be registered for other URIs; anything but the call-config reply is
			// ignored.
			if (uri != IProtoDataHandler.PGetCallConfigRes) {
				return;
			}
			MediaProto.CallConfig pConfig = new MediaProto.CallConfig();
			// If the payload does not parse, no setting changes and nothing is saved. Keys and
			// values are read pairwise by index.
			if (pConfig.parse(data.array())) {
				for (int i = 0; i < pConfig.configKeys.length; i++) {
					int key = pConfig.configKeys[i];
					int value = pConfig.configValues[i];
					Log.i(TAG, "[net-adapter]key:" +key+" -> value:"+value);
					switch (key) {
					case Constant.KEY_AEC_MODE_EARPHONE:
						AudioParams.inst().setAecModeConfig(
								AudioParams.EARPHONE, value);
						break;
					case Constant.KEY_AEC_MODE_LOUDSPEAKER:
						AudioParams.inst().setAecModeConfig(
								AudioParams.LOUDSPEAKER, value);
						break;
					case Constant.KEY_AUDIO_AEC_INIT_DELAY:
						AudioParams.inst().setDelayFromServer(value);
						break;
					case Constant.KEY_AUDIO_FAR_VOLUME_GAIN:
						AudioParams.inst().setFarVolumeGainFromServer(value);
						break;
					case Constant.KEY_AUDIO_STEREO_PLAYER:
						// Flag keys treat exactly 1 as true; any other value, including 2, turns
						// the flag off.
						SdkEnvironment.CONFIG.audioUseStereo = value == 1;
						break;
					case Constant.KEY_AUDIO_VOICE_COMMUNICATION:
						SdkEnvironment.CONFIG.audioUseVoiceComm = value == 1;
						break;
					case Constant.KEY_AUDIO_MODE_IN_CALL:
						SdkEnvironment.CONFIG.audioUseModeInCall = value == 1;
						break;
					case Constant.KEY_AUDIO_VOICE_CALL:
						SdkEnvironment.CONFIG.audioUseVoiceCall = value == 1;
						break;
					case Constant.KEY_VIDEO_USE_NV21:
						SdkEnvironment.CONFIG.videoUseNV21 = value == 1;
						break;
					case Constant.KEY_VIDEO_10S_FOCUS:
						SdkEnvironment.CONFIG.videoUse10sFocus = value == 1;
						break;
					case Constant.KEY_VIDEO_USE_AUTO_FLESH:
						SdkEnvironment.CONFIG.videoUseAutoFlesh = value == 1;
						break;
					case Constant.KEY_VIDEO_USE_YV12:
						SdkEnvironment.CONFIG.videoUseYV12 = value == 1;
						break;
					default:
						break;
					}
				}
				// Listeners are notified of the new values before they are persisted. Both steps
				// run once per reply, after all keys are applied.
				SdkEnvironment.CONFIG.notifyConfigChanged();
				SdkEnvironment.CONFIG.save();
			}
		}
	};

	public final UriDataHandler kMediaParamsHandler = new UriDataHandler(){
		@Override
		public void onData(int uri, ByteBuffer data,
				boolean resFlag) {
			if (uri != IProtoDataHandler.PMediaParamsRes) {
				return;
			}
			MediaProto.MediaParams pMediaParams = new MediaProto.MediaParams();
			if (pMediaParams.parse(data.array())) {
				for (int i = 0; i < pMediaParams.configKeys.length; i++) {
					int key = pMediaParams.configKeys[i];
					int value = pMediaParams.configValues[i];
					Log.i(TAG, "[net-adapter]key:" +key+" -> value:"+value);
					switch (key) {
					case Constant.KEY_AUDIO_RS_ENABLE:
						// Values other than 0 and 1 are ignored, keeping the previous server RS
						// setting.
						if (value == 1 || value == 0) {
							SdkConfig.instance().setServerRSEnable(value == 1);
							Log.d("yy-audiorsrecv", "server set rs enable="+SdkConfig.instance().isServerRSEnable());
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	// incoming voice data handler
	public final UriDataHandler kVoiceDataHandler = new UriDataHandler(){
		@Override
		public void onData(int uri, ByteBuffer data, boolean ref) {			
			boolean shouldResponse = false;
			int	uid = 0;
			boolean loop = SdkConfig.instance().isAudioLoopEnable();
			if (uri == IProtoDataHandler.PChatQualityVoiceEx || uri == IProtoDataHandler.PPackChatQualityVoiceExURI) {
				MediaProto.ChatQualityVoiceEx voiceEx = new MediaProto.ChatQualityVoiceEx();
				boolean fixCompactHeader = SdkEnvironment.fixCompactHeader.get();
				if (voiceEx.parse(data.array(), fixCompactHeader)) {
					VoiceFrame voiceFrame = new VoiceFrame(voiceEx);
					// In loop mode only frames carrying this client's own uid, the looped-back
					// ones, are played. Otherwise frames from any sender are accepted.
					if (!loop || voiceFrame.fromUid == mUid) {
						// RS-recovered frames skip validate(); other frames that fail it are
						// dropped before playback and FEC.
						if (!voiceFrame.isRs && !voiceFrame.validate()) {
							return;
						}
						mPlayUnit.onVoiceData(voiceFrame, true);
						if (SdkConfig.instance().isChatQVoiceExFEC()) {
							boolean useCompactHeaderFEC = SdkConfig.instance().isChatQVoiceExHeaderZip();
							// With header zip on, the FEC input is rebuilt from the parsed fields
							// in compact form. Otherwise the received bytes from index 0 up to the
							// buffer limit are copied.
							if (useCompactHeaderFEC) {
								voiceEx.rawPacket = FecSender.toChatQualityVoiceExFEC(
										(byte)voiceEx.fnum, voiceEx.seq,
										voiceEx.stamp, voiceEx.from, (byte)voiceEx.ssrc,
										(byte)voiceEx.type, voiceEx.fidx,
										(byte)voiceEx.foff1, voiceEx.payload1,
										voiceEx.payload1.length,
										(byte)voiceEx.foff2, voiceEx.payload2,
										voiceEx.payload2.length);
							} else {
								voiceEx.rawPacket = new byte[data.limit()];
								System.arraycopy(data.array(), 0, voiceEx.rawPacket, 0, voiceEx.rawPacket.length);
							}
							mFecReceiver.onVoicePacket(useCompactHeaderFEC, voiceEx.rawPacket, voiceEx.seq, voiceEx.from);
						}
						shouldResponse = true;
						uid = voiceEx.from;
					}
				} else {
					Log.e(TAG, "[net-adapter]parse PChatQualityVoiceEx failed.");
				}
			} else if (uri == IProtoDataHandler.PChatQualityVoiceExRes || uri == IProtoDataHandler.PPackChatQualityVoiceExResURI) {
				MediaProto.ChatQualityVoiceExRes voiceEx = new MediaProto.ChatQualityVoiceExRes();
				boolean fixCompactHeader = SdkEnvironment.fixCompactHeader.get();
				if (voiceEx.parse(data.array(), fixCompactHeader)) {
					VoiceFrame voiceFrame = new VoiceFrame(voiceEx);
					if (!loop || voiceFrame.fromUid == mUid) {
						if (!voiceFrame.isRs && !voiceFrame.validate()) {
							return;
						}
						// Same flow as the PChatQualityVoiceEx branch for the response variant;
						// the true flag marks both extended formats for the player.
						mPlayUnit.onVoiceData(voiceFrame, true);
						if (SdkConfig.instance().isChatQVoiceExFEC()) {
							boolean useCompactHeaderFEC = SdkConfig.instance().isChatQVoiceExHeaderZip();
							if (useCompactHeaderFEC) {
								voiceEx.rawPacket = FecSender.toChatQualityVoiceExFEC(
										(byte)voiceEx.fnum, voiceEx.seq,
										voiceEx.stamp, voiceEx.from, (byte)voiceEx.ssrc,
										(byte)voiceEx.type, voiceEx.fidx,
										(byte)voiceEx.foff1, voiceEx.payload1,
										voiceEx.payload1.length,
										(byte)voiceEx.foff2, voiceEx.payload2,
										voiceEx.payload2.length);
							} else {
								voiceEx.rawPacket = new byte[data.limit()];
								System.arraycopy(data.array(), 0, voiceEx.rawPacket, 0, voiceEx.rawPacket.length);
							}
							mFecReceiver.onVoicePacket(useCompactHeaderFEC, voiceEx.rawPacket, voiceEx.seq, voiceEx.from);
						}
						shouldResponse = true;
						uid = voiceEx.from;
					}
				} else {
					Log.e(TAG, "[net-adapter]parse PChatQualityVoiceExRes failed.");
				}
			} else if (uri == IProtoDataHandler.PReSendVoice) {
				MediaProto.ResendVoice resendVoice = new MediaProto.ResendVoice();
				if (resendVoice.parse(data.array())) {
					Log.d(TAG, "[net-adapter]recv resend voice request,seq="+resendVoice.seq);
					// Plain resend requests are served from mSendingCache.
					handleResendRequest(resendVoice.seq);
				}
			} else if (uri == IProtoDataHandler.PResendVoiceEx) {
				MediaProto.ResendVoiceEx resendVoiceEx = new MediaProto.ResendVoiceEx();
				if (resendVoiceEx.parse(data.array())) {
					Log.d(TAG, "[net-adapter]recv resend voice EX request,seq="+resendVoiceEx.seq);
					// Extended resend requests go through the P2P path, which falls back to
					// mSendingCache when header zip is off.
					handleResendRequestInP2pLink(resendVoiceEx.seq);
				}
			} else if (uri == IProtoDataHandler.PChatQualityVoiceRes) {
				MediaProto.ChatQualityVoiceRes voiceRes = new MediaProto.ChatQualityVoiceRes();
				if (voiceRes.parse(data.array())) {
					VoiceFrame voiceFrame = new VoiceFrame(voiceRes);
					if (!voiceFrame.validate()) {
						return;
					}
					// Older voice formats are passed with false and are not FEC-rebuilt in compact
					// form.
					mPlayUnit.onVoiceData(voiceFrame, false);
					if (SdkConfig.instance().isChatQVoiceExFEC()) {
						voiceRes.rawPacket = new byte[data.limit()];
						System.arraycopy(data.array(), 0, voiceRes.rawPacket, 0, voiceRes.rawPacket.length);
						mFecReceiver.onVoicePacket(false, voiceRes.rawPacket, voiceRes.seq, voiceRes.from);
					}
					shouldResponse = true;
					uid = voiceRes.from;
				} else {
					Log.e(TAG, "[net-adapter]parse PChatQualityVoiceRes failed.");
				}
			} else if (uri == IProtoDataHandler.PChatQualityVoice) {
				MediaProto.ChatQualityVoice voice = new MediaProto.ChatQualityVoice();
				if (voice.parse(data.array())) {
					VoiceFrame voiceFrame = new VoiceFrame(voice);
					if (!voiceFrame.validate()) {
						return;
					}
					mPlayUnit.onVoiceData(voiceFrame, false);
					if (SdkConfig.instance().isChatQVoiceExFEC()) {
						voice.rawPacket = new byte[data.limit()];
						System.arraycopy(data.array(), 0, voice.rawPacket, 0, voice.rawPacket.length);
						mFecReceiver.onVoicePacket(false, voice.rawPacket, voice.seq, voice.from);
					}
					shouldResponse = true;
					uid = voice.from;
				}
			} else if (uri == IProtoDataHandler.PPackVoiceFecExURI) {
				// FEC repair packets are processed only when FEC is enabled; with FEC off they do
				// not count as peer activity.
				if (SdkConfig.instance().isChatQVoiceExFEC()) {
					MediaProto.VoiceFecData fecData = new MediaProto.VoiceFecData();
					if (fecData.parse(data.array())) {
						mFecReceiver.onFecData(fecData);
					}
					shouldResponse = true;
					uid = fecData.fromUid;
				}
			} else if (uri == IProtoDataHandler.PP2pPing3) {
				// Ping packets carry no media and only serve to mark the peer as alive.
				MediaProto.P2pPing3 p2pPing3 = new MediaProto.P2pPing3();
				if (p2pPing3.parse(data.array())) {
					Log.d(TAG, "[net-adapter]recv p2p ping3 packet from:" + p2pPing3.uid);
					shouldResponse = true;
					uid = p2pPing3.uid;
				}
			} else if (uri == 5379074) {
				// RS loss statistics from the peer feed the player, whose worst link loss rate
				// picks a new redundancy mode. The mode is stored in mAudioRSMode under syncMode
				// for the encoder thread to pick up, and its silk quality is pushed to the
				// encoder.
				AudioRSP2pStat rsP2pStat = new AudioRSP2pStat();
				rsP2pStat.unmarshall(data);
				mPlayUnit.onRSP2pStat(rsP2pStat);
				int worstLossRate = mPlayUnit.getWorstLinkLossRate();
				synchronized(syncMode) {
					mRSGenerator.redundancyAdapter(worstLossRate).copyTo(mAudioRSMode);
				}
				changeSilkExQuality(mAudioRSMode.silkQuality);
			}
			if (shouldResponse) {
				// getAndSet both clears the silence counter and yields its old value. Recovery is
				// announced only if the peer had crossed the threshold, matching the not-alive
				// report in the timer.
				if (SdkConfig.instance().getPeerAliveThreshold() < mPeerPingCount.getAndSet(0)) {
					Log.e(TAG, "[net-adapter]peer become alive (again)!!!");
					mConnEventSender.onChange(YYMedia.MEDIA_PEER_BECOME_ALIVE);
				}
				mPeerResponseListener.onResponse(uid);
			}
		}
	};

	/**
	 * Redundancy mode shared between the receive path, which writes it, and the encoder path,
	 * which copies it; guarded by syncMode.
	 */
	private RSManager.RSModeInfo mAudioRSMode = new RSManager.RSModeInfo();
	private Object syncMode = new Object();
	/**
	 * Separate from the encoder's VoiceProto, so a resend rebuilt here does not overwrite the
	 * frame data the record path is using.
	 */
	private ProtoComposer.VoiceProto mResendVoiceCachePack = new ProtoComposer.VoiceProto();

	/**
	 * A sequence number no longer in the cache is silently ignored. A hit counts both as a resend
	 * and as a send.
	 */
	private void handleResendRequest(int seq_id) {
		ByteBuffer data = mSendingCache.get(seq_id);
		if (data != null) {
			mVoicePacketResend++;
			mVoicePacketSend++;
			Log.d(TAG, "[net-adapter]resending voice by req:" + seq_id);
			mDataSource.sendVoiceData(data);
		}
	}

	/**
	 * Rebuilds the packet without FEC and with the final composer flag set, then clears isHold on
	 * the cached entry. This path raises only the resend counter, not mVoicePacketSend.
	 */
	private void handleResendRequestInP2pLink(int seq_id) {
		if (SdkConfig.instance().isChatQVoiceExHeaderZip()) {
			SendingCacheEx.SendingFrameEx data = mSendingCacheEx.get(seq_id);
			if (data != null) {
				mVoicePacketResend++;
				Log.d(TAG, "[net-adapter]resending voice ex by req:" + seq_id);
				boolean hasFEC = false;
				mProtoComposer.toVoiceExPacket(data.data1, data.b1Len, data.data2,
						data.b2Len, data.codec, data.quality, data.seq_id, data.silence,
						data.capTime, hasFEC, true, mResendVoiceCachePack);
				data.isHold.set(false);
				ByteBuffer dataBuffer = ByteBuffer.wrap(mResendVoiceCachePack.voicePacket);
				mDataSource.sendVoiceData(dataBuffer);
			}
		} else {
			handleResendRequest(seq_id);
		}
	}

	@Override
	public int getVoiceSentCount() {
		return mVoicePacketSend;
	}

	@Override
	public int getVoiceResentCount() {
		return mVoicePacketResend;
	}
	
	@Override
	public int getVoiceSentNoDupCount() {
		return mVoicePacketSendNoDup;
	}

	public void setPeerResponseListener(IPeerResponseListener l) {
		if (l != null) {
			mPeerResponseListener = l;
		} else {
			mPeerResponseListener = MediaLink.kDummyResponseListener;
		}
	}

	@Override
	public void onP2pConnected() {
		mIsP2pConnected = true;
	}

	@Override
	public void onP2pDisconnected() {
		mIsP2pConnected = false;
	}

	@Override
	public void onFrontEndChanged() {
		mVoicePacketResend = 0;
		mVoicePacketSend = 0;
		mVoicePacketSendNoDup = 0;
		Log.i(TAG, "MS front end changed, reset packet send stat.");
	}
	
	// handler for audio mode change notify response
	private Handler mAudioSwitchHandler;
	private AudioSwitchTask mAudioSwitchTask;
	private boolean mIsRunning = false;
	private int mSendTimes;
	private final int MAX_SEND_TIMES = 3;
	
	/**
	 * Any parsable PMediaSwitchRes ends the retries, whatever its contents; a reply that fails to
	 * parse leaves them running.
	 */
	public final UriDataHandler kMediaSwitchResDataHandler = new UriDataHandler() {
		@Override
		public void onData(int uri, ByteBuffer mediaSwitchRes, boolean packedData) {
			if (uri == IProtoDataHandler.PMediaSwitchRes) {
				MediaProto.PMediaSwitchRes pMediaSwitchRes = new MediaProto.PMediaSwitchRes();
				if (pMediaSwitchRes.parse(mediaSwitchRes.array())) {
					Log.d(TAG, "IProtoDataHandler.PMediaSwitchRes handler, parse success.");
					stopSendMediaSwitch();
				} else {
					Log.d(TAG, "IProtoDataHandler.PMediaSwitchRes handler, parse failed.");
				}
			}
		}
	};
	
	/**
	 * A single reused instance; set() overwrites its fields, and removeCallbacks in
	 * stopSendMediaSwitch relies on it being the same object that was posted.
	 */
	private class AudioSwitchTask implements Runnable {
		private int uid;
		private int allmode;
		int[] usersId;
		int[] usersMode;
		public void set(int uid1, int allMode1, int[] usersId1, int[] usersMode1) {
			uid = uid1;
			allmode = allMode1;
			usersId = usersId1;
			usersMode = usersMode1;
		}
		@Override
		public void run() {
			// A run that was already dequeued when stop was called sees mIsRunning false and does
			// nothing.
			if (mIsRunning) {
				byte[] data = MediaProto.toMediaSwitch(uid, allmode, usersId, usersMode);
				if (data != null) {
					android.util.Log.d(TAG, "sendMediaSwitch data not null");
					mDataSource.send(ByteBuffer.wrap(data));
				} else {
					android.util.Log.d(TAG, "sendMediaSwitch data null");
				}
				// The uid is masked to 32 bits so it logs as an unsigned value.
				Log.d(TAG, "sendMediaSwitch uid = " + ((long)uid & 0xFFFFFFFFL) + ", allmode = " + allmode + ", sendTimes = " + mSendTimes);
				mSendTimes++;
				// Trace: start sets mSendTimes to 1. The first run raises it to 2 and reposts, the
				// second to 3 and reposts, and the third to 4 and stops. That gives at most three
				// sends, about one second apart, fewer if the link drops.
				if (mSendTimes <= MAX_SEND_TIMES && mDataSource.isConnected()) {
					mAudioSwitchHandler.postDelayed(mAudioSwitchTask, 1000L);
				} else {
					stopSendMediaSwitch();
				}
			}
		}
	}
	
	/**
	 * Any earlier retry sequence is cancelled first. If the data source is not connected, nothing
	 * is sent and the task stays stopped.
	 */
	public void startSendMediaSwitch(int uid, int allmode, int[] usersId, int[] usersMode) {
		stopSendMediaSwitch();
		if (mDataSource.isConnected()) {
			mIsRunning = true;
			mSendTimes = 1;
			mAudioSwitchTask.set(uid, allmode, usersId, usersMode);
			mAudioSwitchHandler.post(mAudioSwitchTask);
		}
	}
	
	/**
	 * Clearing the flag and removing pending callbacks together cover both a queued run and one
	 * about to execute.
	 */
	public void stopSendMediaSwitch() {
		mIsRunning = false;
		mAudioSwitchHandler.removeCallbacks(mAudioSwitchTask);
	}
}
