package com.bratevik.outlet;

import android.os.Handler;

import com.duowan.mobile.Constant;
import com.duowan.mobile.media.FileRecorder;
import com.duowan.mobile.mediaproxy.RenderFrameBuffer;
import com.duowan.mobile.mediaproxy.YSpVideoView;
import com.duowan.mobile.mediaproxy.YVideoView;
import com.norletix.video.FrameNode;
import com.norletix.video.IChannelSessionCallback;
import com.norletix.video.IVideoLiveCallback;

import java.util.Map;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * IMediaVideo -- The IMediaVideo class provides functions for video
 * transcode or decode
 */

public interface IMediaVideo {
    
    /**
     * Start the audio play;
     * 
     * @param filepath Path and the file name
     */
    public void startPlayAudio(String filepath);
    
    /**
     * 初始化之后查看麦克配置
     */
    public void queryMicState();
    /**
     * Start the audio play with a session callback
     * 
     * @param filepath Path and the file name
     * @param sessionCallback session callback
     */
    public void startPlayAudio(String filepath,
            IChannelSessionCallback sessionCallback);
    
    /**
     * Stop the audio play;
     */
    public void stopPlayAudio();
    
    /**
     * Start the audio record
     * 
     * @param filepath file path and the file name
     */
    public void startRecorderAudio(String filepath);
    
    /**
     * Start the audio record with a listener
     * 
     * @param filepath file path and the file name
     * @param listener record listener
     */
    public void startRecorderAudio(String filepath,
            FileRecorder.IRecordLocalFileListener listener);
    
    /**
     * Stop the audio record
     * 
     * @param filepath file path and the file name
     */
    public void stopRecorderAudio(String filepath);
    
    /**
     * Set the audio mode
     * 
     * @param bInConel audio mode flag
     */
    public void setAudioMode(boolean bInConel);
    
    /**
     * Set the video config
     * 
     * @param width width
     * @param height height
     * @param maxFrameRate max frame rate of the video
     */
    public void setVideoConfig(int width, int height, int maxFrameRate);
    
    /**
     * A final parameter in an interface binds no implementation, so value is just a plain int to
     * callers.
     */
    public void setCommonConfig(int type, final int value);
    
    /**
     * Reads the setting stored under the same type key that setCommonConfig writes.
     */
    public int getCommonConfig(int type);
    
    public void joinMedia();
    
    /**
     * Each add method has a matching remove that takes a view or handler of the same type.
     */
    public void addSpVideoView(YSpVideoView view);
    
    public void removeSpVideoView(YSpVideoView view);
    
    public void addVideoView(YVideoView view);
    
    public void removeVideoView(YVideoView view);

    /**
     * sid and ssid name the channel in the same way as in startVideo and stopVideo.
     */
    public void notifyPlayStatus(long sid, long ssid, int status);
    
    public void videoLivePrepare(int cameraIdx);
    
    /**
     * This is the custom form of videoLivePrepare, with an explicit size, camera facing id, test
     * mode and rotate mode instead of only a camera index.
     */
    public void videoLivePrepareCustom(int width, int height, int cameraFacingId, int testMode, int rotateMode);
    
    public void videoLiveStart(int rotateMode);
    
    public void videoLiveClose();
    
    public void videoLiveStop(int onFinish);
    public void startVideoServerRecord(int width, String recConfigXML);
    public void stopVideoServerRecord(int width);
    

    public void changeCodeRate(int maxRate, int codeRate);

    /**
     * Start the video play
     * 
     * @param sid yy id
     * @param ssid Channel id
     */
    public void startVideo(long sid, long ssid);

    /**
     * Stop the video play
     * 
     * @param sid yy id
     * @param ssid Channel id
     */
    public void stopVideo(long sid, long ssid);

    public boolean setCameraTorchMode(int mode);

    /**
     * The first four values configure the stream. FlvUrl, FlvWidth and FlvHeight apply to the FLV
     * output.
     */
    public void setFlvParam(int width, int height, int maxFps, int codeRate,
            String FlvUrl, int FlvWidth, int FlvHeight);

    public void setGPUImageFilter(GPUImageFilter mSceneFilter);

    public void switchGpuRender(boolean isGpuRender);

    public void switchVoice(boolean isVoiceOn);

    public void setChannelSessionCallback(
            IChannelSessionCallback mSessionCallback);


    /**
     * The encoded-audio calls go in order: start with the sample rate and channel count, push
     * frames, then stop.
     */
    public void startEncodedAudioLive(int sampleRate, int channelNum);

    public void stopEncodedAudioLive();

    public void pushEncodedAudioData(byte data[], int size, int timestamp,
            int flag);

    /**
     * The encoded-video calls follow the same start, push, stop order, with frames passed as
     * FrameNode.
     */
    public void startEncodedVideoLive(int bitRate, int fps);

    public void stopEncodedVideoLive(int onFinish);

    public void pushEncodedVideoData(FrameNode node);

    public void setVideoLiveCallback(IVideoLiveCallback callback);

    public void onNetworkStateChange(int newNetwork);
    
    /**
     * Keys are Byte, so only keys from -128 to 127 can be stored.
     */
    public void setExtraMetaData(Map<Byte, Integer> extraMetaData);
    
    /**
     * Integer keys map to int values in one map and to string values in the other.
     */
    public void setExtraAnchorBroadcastData(Map<Integer, Integer> extraIntData,
            Map<Integer, String> extraStringData);

    public void onAppBackground(boolean isBackground);
    
    public void pushPcmAudioData(byte[] data, int sampleRate, int flag, int timestamp);

    public boolean getLoudspeakerStatus();

    /**
     * The boolean result reports the outcome of the request, matching getLoudspeakerStatus.
     */
    public boolean setLoudspeakerStatus(boolean targetSateBool);
    
    public void onSignal2MediaEvent(int signalType, int subSignalType, byte[] data);
    /**
     * 麦克风 状态
     */
    public void closeMic();

    public void openMic();
    
    public void setAudioConfig(int sampleRate, int bitWidth);
    
    public boolean setVideoWaterMark(byte[] watermark, int width, int height);
    
    /**
     * This is the same as setVideoWaterMark, plus an x and y placement measured from the given
     * origin.
     */
    public boolean setVideoWaterMarkWithOrigin(byte[] watermark, int width,
            int height, int x, int y, Constant.WaterMarkOrigin origin);

	public void addRenderFrameBuffer(RenderFrameBuffer renderBuffer);

	public void removeRenderFrameBuffer(RenderFrameBuffer renderBuffer);
	
	public void addMsgHandler(Handler handler);
    
    public void removeMsgHandler(Handler handler);
    
    public boolean switchCamera(int camType);

	public void PushOuterAudioData(byte[] audioData,
			int ts, int sampleRate, int channels);

	public void leave();

	public int getTickCount();

	public int getActuallyBitrate();

	public int getActuallyFps();
    
}
