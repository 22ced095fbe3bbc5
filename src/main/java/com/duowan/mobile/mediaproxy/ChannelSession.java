/*
 * Wraps one native media-engine session for channel voice, live video publishing and playback.
 * Nearly every public method builds a MediaInvoke event and sends it through handleInvoke, which
 * calls the native HandleInvokeEvent with the context handle obtained in the constructor; most
 * callers treat a native result of exactly 1 as success. Speaker volume and loudspeaker calls go
 * to separate native methods, guarded by a library-loaded check. A CameraClient is created by
 * videoLivePrepare or videoLivePrepareCustom and dropped by videoLiveClose or release. Native
 * media events come in through handleMediaEvent and are posted to the caller's Handler thread.
 */
package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.duowan.mobile.Constant;
import com.duowan.mobile.utils.YLog;
import com.norletix.video.CrashStatics;
import com.norletix.video.FrameNode;
import com.norletix.video.IChannelSessionCallback;
import com.norletix.video.IVideoLiveCallback;
import com.norletix.video.MediaVideoImp;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ChannelSession {
	/**
	 * Native session handle returned by the create event; 0 means creation failed or the session
	 * was released, and handleInvoke still passes it to native code in that case.
	 */
	private long context = 0;
	/**
	 * Set to true before the native prepare call, then overwritten with whether that call returned
	 * 1.
	 */
	private boolean isPrepared = false;

	/**
	 * User id and top channel id of the current preparation; prepare compares against them to skip
	 * a repeated prepare, and Unprepare resets them to 0.
	 */
	private int mUid = 0;
	private int mSid = 0;
	/**
	 * Camera owned by this session: replaced on each videoLivePrepare call and released by
	 * videoLiveClose or release.
	 */
	private CameraClient camera = null;
	/**
	 * Thread on which media event callbacks and GPU render switches run; it must be non-null for
	 * handleMediaEvent and switchGpuRender to work.
	 */
	private Handler callerThreadHandler = null;
	private CrashStatics.StatWrapper mStatWrap = null;

	/**
	 * Given only to cameras created after it is set; a camera that already exists keeps its
	 * previous listener.
	 */
	IVideoLiveCallback mVideoLiveCallback = null;

	/**
	 * Render mode handed to each new CameraClient, so a switch made while no camera exists still
	 * applies to the next one.
	 */
	private boolean mGpuImageRender = false;
	
	AudioManager audiomanager;
	/**
	 * Guards switchCamera so that a call made while another switch is in progress returns false at
	 * once instead of queueing.
	 */
	AtomicBoolean mSwitchingCamera = new AtomicBoolean(false);

	public static final int kVideoLiveQualityLow = 0;
	public static final int kVideoLiveQualityMedium = 1;
	public static final int kVideoLiveQualityHigh = 2;

	public static final int kCameraTypeFront = 0;
	public static final int kCameraTypeRear = 1;

	public static final int kCameraTorchModeTorchOff = 0;
	public static final int kCameraTorchModeTorchOn = 1;

	public static final int kServerListRenew = 0;
	public static final int kServerListAdd = 1;
	public static final int kServerListRemove = 2;

	private IChannelSessionCallback mCallback = null;

	public class VideoSPSInfo
	{
		public int appId = 0;
		public long streamId = 0;
		public int fps = 0;
		public int width = 0;
		public int height = 0;
	}

	/**
	 * Any exception from creating the info or the native call leaves context at 0. handleInvoke
	 * already turns an UnsatisfiedLinkError into a result of 0, so both paths end in the same
	 * error log.
	 */
	public ChannelSession(Handler cbThreadHandler)
	{
		callerThreadHandler = cbThreadHandler;
		try {
			context = handleInvoke(MediaInvoke.createInfo());
		} catch (Exception e) {
			context = 0;
			YLog.info(this, "channelsession Reload mediaLibrary failed!");
		}
		if (context == 0) {
			YLog.error(this, "channelsession create failed");
		}
	}

	/**
	 * The native session is released before the camera is, and context is cleared last, so later
	 * invokes pass a 0 handle.
	 */
	public void release() {
		YLog.info(this, "channelsession release");
		handleInvoke(MediaInvoke.releaseInfo());
		if (camera != null) {
			camera.setStatusListener(null);
			camera.release();
			camera = null;
		}
		context = 0;
	}


    /**
     * A null cookie clears the prepared state and fails without calling native code. If the
     * session is already prepared with the same uid and topSid, it returns true at once even when
     * subSid differs; for example, prepare(5, 100, 7, ...) after prepare(5, 100, 3, ...) does not
     * move to sub-channel 7. Any other uid or topSid unprepares first, then prepares again.
     */
    public boolean prepare(int uid, int topSid, int subSid, byte[] cookie, int wanIp,int mIsp,int networkType) {
		if(null == cookie)
		{
			isPrepared = false;
			mUid = 0;
			mSid = 0;
			YLog.error(this, "channelsession prepare failed, cookie is invalid.");
			return false;
		}
		
		if (isPrepared) {
			if (uid == mUid && topSid == mSid) {
				YLog.info(this, "channelsession has prepare uid =%d,topSid=%d,subsid=%d", uid, topSid, subSid);
				return true;
			}
			YLog.info(this, "channelsession has prepared but uinfo changed uid =%d %d,topSid=%d %d", uid, mUid, topSid,
					mSid);
			Unprepare();
		}

		isPrepared = true;
		mUid = uid;
		mSid = topSid;
		
		MediaInvoke.MediaInvokeEvent evt = MediaInvoke.prepareInfo(uid, topSid, subSid, wanIp,mIsp, cookie,networkType);
		long result = handleInvoke(evt);
		YLog.info(this, "channelsession prepare uid =%d,topSid=%d,subsid=%d,result=%d", uid, topSid, subSid, result);
		// Only a native result of 1 counts; 0 from a link error or any other value leaves the
		// session unprepared while mUid and mSid keep the new ids.
		isPrepared = result == 1;
		return isPrepared;
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	/**
	 * Returns true when nothing is prepared. Local state is cleared before the native call, so the
	 * session is treated as unprepared even if native unprepare does not return 1.
	 */
	public boolean Unprepare() {
		if (!isPrepared) {
			YLog.error(this, "channelsession Unprepare failed, channel session is not prepared");
			return true;
		}
		isPrepared = false;
		mUid = 0;
		mSid = 0;
		return handleInvoke(MediaInvoke.unPrepareInfo()) == 1;
	}

	public boolean switchSubChannel(int subSid, int parentSid) {
		YLog.info(this, "channelsession switchSubChannel subSid=%d,parentSid=%d", subSid, parentSid);
		return handleInvoke(MediaInvoke.changeSubChannelInfo(subSid, parentSid)) == 1;
	}

	public boolean switchChannelVoice(boolean isOpen) {
		return handleInvoke(MediaInvoke.switchChannelVoiceInfo(isOpen)) == 1;
	}

	public boolean isChannelVoiceEnabled() {
		return handleInvoke(MediaInvoke.isChannelVoiceEnabledInfo()) == 1;
	}

	public boolean openMicphone() {
		return handleInvoke(MediaInvoke.openMicInfo()) == 1;
	}

	public boolean closeMicphone() {
		return handleInvoke(MediaInvoke.closeMicphoneInfo()) == 1;
	}

	public boolean isMicphoneOpened() {
		return handleInvoke(MediaInvoke.isMicphoneOpenedInfo()) == 1;
	}

	/**
	 * This and the next four audio methods share one shape: check that the native library is
	 * loaded, then call the native method, catching any Throwable. Failure returns false or 0,
	 * which the caller cannot tell apart from a real false or 0 reading.
	 */
	public boolean setSpeakerVolume(int speakerVolume)
	{
		if (!MediaVideoImp.isLibraryLoaded())
		{
			YLog.error(this, "[call] LoadLibarary failed, ChannelSession.setSpeakerVolume");
			return false;
		}
		
		try
		{
			return NativeSetSpeakerVolume(speakerVolume);
		}
		catch (Throwable e)
		{
			YLog.error(this, "[exception] Call JNI failed, ChannelSession.setSpeakerVolume");
			return false;
		}
	}
	
	public int getSpeakerVolumeRange()
	{
		if (!MediaVideoImp.isLibraryLoaded())
		{
			YLog.error(this, "[call] LoadLibarary failed, ChannelSession.getSpeakerVolumeRange");
			return 0;
		}
		
		try
		{
			return NativeGetSpeakerVolumeRange();
		}
		catch (Throwable e)
		{
			YLog.error(this, "[exception] Call JNI failed, ChannelSession.getSpeakerVolumeRange");
			return 0;
		}
	}

	public int getSpeakerVolume()
	{
		if (!MediaVideoImp.isLibraryLoaded())
		{
			YLog.error(this, "[call] LoadLibarary failed, ChannelSession.getSpeakerVolume");
			return 0;
		}
		
		try
		{
			return NativeGetSpeakerVolume();
		}
		catch (Throwable e)
		{
			YLog.error(this, "[exception] Call JNI failed, ChannelSession.getSpeakerVolume");
			return 0;
		}
	}
	
	public boolean setLoudspeakerStatus(boolean enable)
	{
		if (!MediaVideoImp.isLibraryLoaded())
		{
			YLog.error(this, "[call] LoadLibarary failed, ChannelSession.setLoudspeakerStatus");
			return false;
		}
		
		try
		{
			return NativeSetLoudspeakerStatus(enable);
		}
		catch (Throwable e)
		{
			YLog.error(this, "[exception] Call JNI failed, ChannelSession.setLoudspeakerStatus");
			return false;
		}
	}

	public boolean getLoudspeakerStatus()
	{
		if (!MediaVideoImp.isLibraryLoaded())
		{
			YLog.error(this, "[call] LoadLibarary failed, ChannelSession.getLoudspeakerStatus");
			return false;
		}
		
		try
		{
			return NativeGetLoudspeakerStatus();
		}
		catch (Throwable e)
		{
			YLog.error(this, "[exception] Call JNI failed, ChannelSession.getLoudspeakerStatus");
			return false;
		}
	}
	
	public void signal2Media(int code, byte[] params) {
		handleInvoke(MediaInvoke.signal2MediaInfo(code, params));
	}

	public void onProtoLinkConnected(int wanIp) {
		handleInvoke(MediaInvoke.onProtoLinkConnectedInfo(wanIp));
	}

	public void onServiceLinkConnected() {
		handleInvoke(MediaInvoke.onServiceLinkConnectedInfo());
	}

	/**
	 * videoView must be non-null here, unlike removeVideoView, which returns false for null.
	 */
	public boolean addVideoView(YVideoView videoView) {
		return handleInvoke(MediaInvoke.addVideoViewInfo(videoView.getViewContext())) == 1;
	}

	public boolean removeVideoView(YVideoView videoView) {
		long result = 0;
		if (videoView != null)
			result = handleInvoke(MediaInvoke.removeVideoViewInfo(videoView.getViewContext()));
		return result == 1;
	}

	/**
	 * buf must be non-null here; removeRenderFrameBuffer returns false for null instead.
	 */
	public boolean addRenderFrameBuffer(RenderFrameBuffer buf) {
		return handleInvoke(MediaInvoke.addRenderFrameBufferInfo(buf.getContext())) == 1;
	}

	public boolean removeRenderFrameBuffer(RenderFrameBuffer buf) {
		long res = 0;
		if (buf != null)
			res = handleInvoke(MediaInvoke.removeRenderFrameBufferInfo(buf.getContext()));
		return 1 == res;
	}

	public void setVideoConfig(int appId, int key, int val) {
		handleInvoke(MediaInvoke.setVideoConfigInfo(appId, key, val));
	}

	public void setAudioConfig(int key, int val) {
		handleInvoke(MediaInvoke.setAudioConfigInfo(key, val));
	}

	public void setCommonConfig(int key, int val) {
		handleInvoke(MediaInvoke.setCommonConfigInfo(key, val));
	}
	
	/**
	 * The native long result is narrowed to int; 0 is returned if the native call cannot be
	 * linked.
	 */
	public int getCommonConfig(int key) {
		return (int)handleInvoke(MediaInvoke.getCommonConfigInfo(key, -1));
	}

	public void onNetworkStateChange(int type) {
		handleInvoke(MediaInvoke.onNetworkStateChangeInfo(type));
	}

	public void onServiceType(int type) {
		handleInvoke(MediaInvoke.onServiceTypeInfo(type));
	}

	public void notifyPlayStatus(long groupId, long streamId, int status) {
		handleInvoke(MediaInvoke.notifyPlayStatusInfo(groupId, streamId, status));
	}

	public void updateLbsWanIp(int wanip,int wanisp) {
		handleInvoke(MediaInvoke.updateLbsWanIpInfo(wanip,wanisp));
	}
	
	public void updateWifiInfo(int rssi)
	{
		handleInvoke(MediaInvoke.updateWifiInfo(rssi));
	}
	
	public boolean openVideoStream(long userGroupId, long streamId) {
		return handleInvoke(MediaInvoke.openVideoStreamInfo(userGroupId, streamId)) == 1;
	}

	public boolean closeVideoStream(long userGroupId, long streamId) {
		return handleInvoke(MediaInvoke.closeVideoStreamInfo(userGroupId, streamId)) == 1;
	}

	public void changeCodeRate(int codeRate,int appid) {
		handleInvoke(MediaInvoke.changeCodeRateInfo(codeRate, appid));
	}

	public void setExtraMetaData(Map<Byte, Integer> metaDatas)
	{
		handleInvoke(MediaInvoke.SetExtraMetaData(metaDatas));
	}

	public void setExtraAnchorBroadcastData(Map<Integer, Integer> intDatas, Map<Integer, String> stringDatas)
	{
		handleInvoke(MediaInvoke.setExtraAnchorBroadcastData(intDatas, stringDatas));
	}

	public boolean startVideoServerRecord(int appId, String programId) {
		// The program id is encoded with the platform default charset before it is handed to native code.
		return handleInvoke(MediaInvoke.startVideoRecordInfo(appId, programId.getBytes())) == 1;
	}

	public boolean stopVideoServerRecord(int appId) {
		return handleInvoke(MediaInvoke.stopVideoRecordInfo(appId)) == 1;
	}
	
	/**
	 * Places the watermark at offset (0, 0) from the right-bottom corner.
	 */
	public boolean setVideoWaterMark(byte[] yuvData, int width, int height ) {
		return handleInvoke(MediaInvoke.setVideoWaterMarkInfo(yuvData, width, height, 0, 0, MediaInvoke.WaterMarkOrig.OrigRightBottom)) == 1;
	}

	/**
	 * Each Constant.WaterMarkOrigin value is mapped to the MediaInvoke origin code; any value not
	 * listed keeps right-bottom, and a null origin throws NullPointerException at the switch.
	 */
	public boolean setVideoWaterMarkWithOrigin(byte[] yuvData, int width, int height, int x, int y, Constant.WaterMarkOrigin origin) {
		int _origin = MediaInvoke.WaterMarkOrig.OrigRightBottom;
		switch (origin) {
			case LeftTop:
				_origin = MediaInvoke.WaterMarkOrig.OrigLeftTop;
				break;
			case LeftBottom:
				_origin = MediaInvoke.WaterMarkOrig.OrigLeftBottom;
				break;
			case RightTop:
				_origin = MediaInvoke.WaterMarkOrig.OrigRightTop;
				break;
			case RightBottom:
				_origin = MediaInvoke.WaterMarkOrig.OrigRightBottom;
				break;
			default:
				break;
		}
		return handleInvoke(MediaInvoke.setVideoWaterMarkInfo(yuvData, width, height, x, y, _origin)) == 1;
	}

	public void setVideoLiveCallback(IVideoLiveCallback callback) {
		mVideoLiveCallback = callback;
	}

	public void setGPUImageFilter(GPUImageFilter filter) {

		if (camera != null) {
			camera.setGPUImageFilter(filter);
		}
	}

	/**
	 * Acts only when the mode changes. The switch is posted to the caller thread, and camera is
	 * checked again inside the Runnable because it may be released before the Runnable runs.
	 */
	public void switchGpuRender(boolean gpuRender)
	{
		if (mGpuImageRender != gpuRender)
		{
			mGpuImageRender = gpuRender;

			if (camera != null) {
				callerThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (camera != null)
							camera.switchRender(mGpuImageRender);
					}
				});
			}
		}
	}

	private native void NativeSetVADEnable(boolean enable);
	/**
	 * Any existing camera is released before a new one is built with the current render mode.
	 * quality is expected to be one of the kVideoLiveQuality constants and is passed to native
	 * code together with a fixed 0.
	 */
	public boolean videoLivePrepare(Context ctx, int quality) {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		camera = new CameraClient(ctx, callerThreadHandler,mGpuImageRender);
		if(mVideoLiveCallback != null)
			camera.setStatusListener(mVideoLiveCallback);

		return handleInvoke(MediaInvoke.videoLiveOpenInfo(quality, 0)) == 1;
	}

	/**
	 * Same camera replacement as videoLivePrepare, but width, height, frame rate, bitrate and
	 * encode preset are passed explicitly instead of a quality level.
	 */
	public boolean videoLivePrepareCustom(Context ctx, int _videoWidth, int _videoHeight, int _frameRate, int _bitrate, int _encodePreset) {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		camera = new CameraClient(ctx, callerThreadHandler,mGpuImageRender);
		if(mVideoLiveCallback != null)
			camera.setStatusListener(mVideoLiveCallback);

		return handleInvoke(MediaInvoke.videoLiveOpenCustomInfo(0, _videoWidth, _videoHeight, _frameRate, _bitrate, _encodePreset)) == 1;
	}

	/**
	 * Success here is a native return of 0, not 1. The camera is released whatever native code
	 * returns.
	 */
	public boolean videoLiveClose() {
		long ret = handleInvoke(MediaInvoke.videoLiveCloseInfo());
		if (camera != null) {
			camera.setStatusListener(null);
			camera.release();
			camera = null;
		}
		return (ret == 0);
	}

	/**
	 * Voice activity detection is turned off while live video runs and turned back on by
	 * videoLiveStop.
	 */
	public boolean videoLiveStart(int appId) {
		NativeSetVADEnable(false);
		return handleInvoke(MediaInvoke.videoLiveStartInfo(appId)) == 1;
	}

	public boolean videoLiveStop(int appId) {
		NativeSetVADEnable(true);
		return handleInvoke(MediaInvoke.videoLiveStopInfo(appId)) == 1;
	}

	/**
	 * The URL is encoded with the platform default charset before it reaches native code.
	 */
	public boolean setFlvParam(int appId, int uid, int publishId, int flvId, String url, int codeRate, int proxyType) {
		return handleInvoke(MediaInvoke.setFlvParam(appId, uid, publishId,flvId, url.getBytes(), codeRate, proxyType)) == 1;
	}

	public int getMaxZoom() {
		if (camera != null) {
			return camera.getMaxZoom();
		}

		return 0;
	}

	public boolean isZoomSupported() {
		if (camera != null) {
			return camera.isZoomSupported();
		}

		return false;
	}

	public void setZoom(int zoom) {
		if (camera != null) {
			camera.setZoom(zoom);
		}
	}

	/**
	 * compareAndSet lets only one caller in at a time, and the finally block clears the flag even
	 * if the native call throws. Any cameraType other than kCameraTypeFront selects the rear
	 * camera.
	 */
	public boolean switchCamera(int cameraType)
	{
		boolean ret = false;

		if (!mSwitchingCamera.compareAndSet(false, true)){
			return ret;
		}

		try {
			ret = handleInvoke(MediaInvoke.switchCameraInfo(cameraType == kCameraTypeFront)) == 1;
		} finally {
			mSwitchingCamera.set(false);
		}
		return ret;
	}

	/**
	 * Only torchMode 1 turns the torch on; every other value turns it off. Returns false when
	 * there is no camera.
	 */
	public boolean setCameraTorchMode(int torchMode) {
		boolean on = (torchMode == kCameraTorchModeTorchOn) ? true : false;

		boolean ret = false;

		if (camera != null) {
			ret = camera.setTorch(on);
		}

		return ret;
	}

	public boolean getCameraTorchMode(){
		if (camera == null) {
			return false;
		} else {
        return camera.getTorch();
		}
	}

	public void setChannelSessionCallback(IChannelSessionCallback callback)
	{
		mCallback = callback;
	}
	
	/**
	 * The callback is read when the Runnable runs, not when the event arrives, so a callback set
	 * in between still receives it. The evtData array reference is handed on as is.
	 */
	public void handleMediaEvent(final int evtType, final byte[] evtData)
	{
		callerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null)
				{
					mCallback.onMediaEvent(evtType, evtData);
				}
				else
				{
					YLog.info(this, "[callBack] bug in handleMediaEvent mChannelSessionCallback == null");
				}
			}
		});
	}

	public void setAudioCodeType(int type) {
	}

	public void setStatWrapper(CrashStatics.StatWrapper statWrap)
	{
		mStatWrap = statWrap;
	}
	
	private native long HandleInvokeEvent(long context, int evtType, byte[] evtData);
	private native boolean NativeSetSpeakerVolume(int speakerVolume);
	private native int NativeGetSpeakerVolumeRange();
	private native int NativeGetSpeakerVolume();
	private native boolean NativeSetLoudspeakerStatus(boolean enable);
	private native boolean NativeGetLoudspeakerStatus();

	public boolean encodedVideoLiveStart(int appid, int encodeType, int roomType) {
		return handleInvoke(MediaInvoke.startEncodedVideoLive(appid, encodeType, roomType)) == 1;
	}

	public boolean encodedVideoLiveStop(int appid) {
		return handleInvoke(MediaInvoke.stopEncodedVideoLive(appid)) == 1;
	}

	/**
	 * Frame type, encode type, timestamps and payload are taken from the node, so node must be
	 * non-null.
	 */
	public boolean pushEncodedVideoData(FrameNode node) {
		return handleInvoke(MediaInvoke.pushEncodedVideoData(node.iFrameType, node.iEncodeType, node.iPts, node.iDts, node.iData)) == 1;
	}

	public boolean encodedAudioLiveStart(int channels, int samplerate) {
		return handleInvoke(MediaInvoke.startEncodedAudioLive(channels, samplerate)) == 1;
	}

	public boolean encodedAudioLiveStop() {
		return handleInvoke(MediaInvoke.stopEncodedAudioLive()) == 1;
	}

	public boolean pushEncodedAudioData(byte[] audiodata, int iDataLen, int iRawCodecId, int ts) {
		return handleInvoke(MediaInvoke.pushEncodedAudioData(iRawCodecId, ts, audiodata)) == 1;
	}

	public boolean pushPcmAudioData(byte[] audiodata, int pathNum, int ts,int denoiseEnable) {
		return handleInvoke(MediaInvoke.pushPcmAudioData(ts,pathNum,audiodata,denoiseEnable)) == 1;
    }

	public boolean PushOuterAudioData(byte[] audiodata, int enable,int sampleRate,int channels)
	{
		return handleInvoke(MediaInvoke.PushOuterAudioData(audiodata,enable,sampleRate,channels)) == 1;
	}
	
	/**
	 * Static native call that needs no session context and is not guarded against link errors,
	 * unlike getTickCount.
	 */
	private native static long nGetTickCount();
	
	/**
	 * Goes through the session's invoke path and narrows the result to int, so large tick values
	 * wrap.
	 */
	public int getTickCount(){
		return (int)handleInvoke(MediaInvoke.getTickCount());
	}
	
	public static long getTickCountLong()
	{
		return nGetTickCount();
	}

	public int getActuallyBitrate() {
		return (int)handleInvoke(MediaInvoke.getActuallyBitrate());
	}

	public int getActuallyFps() {
		return (int)handleInvoke(MediaInvoke.getActuallyFps());
	}

	/**
	 * Central path for every event-based call. Only UnsatisfiedLinkError is caught, and it is
	 * reported through onCatchError with a result of 0, which callers read as failure. Other
	 * exceptions propagate to the caller.
	 */
	public long handleInvoke(MediaInvoke.MediaInvokeEvent evt)
	{
		long result = 0;
		try
		{
			result = HandleInvokeEvent(context, evt.evtType, evt.data);
		}
		catch (UnsatisfiedLinkError e)
		{
			onCatchError("ChannelSession.handleInvoke", e);
		}

		return result;
	}

	/**
	 * A missing error message is logged as the text "null". The stat report is made while holding
	 * this object's lock, so concurrent link errors are reported one at a time.
	 */
	public void onCatchError(String funName, UnsatisfiedLinkError e)
	{
		String msg = "null";
		if (e.getMessage() != null)
		{
			msg = e.getMessage();
		}

		YLog.error(this, "[call] " + funName + " Crash:" + msg);

		if (mStatWrap != null)
		{
			synchronized (this)
			{
				mStatWrap.handleNetCrash(msg);
			}
		}
	}

}
