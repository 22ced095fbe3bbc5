/*
 * Builds request objects for a media engine. Each static factory pairs an event type code from
 * MediaInvokeEventType with an optional byte payload. Factories that take arguments put them into
 * a small Marshallable subclass, call its marshall() once, and store the returned bytes in the
 * event's data field. Factories without arguments usually leave data at its default. Every payload
 * class pushes its own type code first, then its fields in a fixed order, and then returns
 * super.marshall(), so the type code appears both in evtType and at the start of data.
 * WaterMarkOrig supplies the corner codes used by the watermark request.
 */
package com.duowan.mobile.mediaproxy;

import com.bratevik.base.Marshallable;

import java.util.Map;

/**
 * The outer class has no fields and only static factories, so each call builds a new
 * MediaInvokeEvent and a new payload object, and nothing is shared between calls.
 */
public class MediaInvoke{
	
	/**
	 * Lifecycle request with no payload: data keeps the one-byte array that MediaInvokeEvent
	 * starts with, so only evtType (1 here) tells this request apart.
	 */
	public static MediaInvokeEvent createInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_CREATE;

        return evt;
    }
    /**
     * Same shape as createInfo but with type 2; no Marshallable is built.
     */
    public static MediaInvokeEvent releaseInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_RELEASE;

        return evt;
    }	

    /**
     * The arguments go into MIEPrepare in the order given, but the payload order differs:
     * networkType is the last argument, yet it is written before cookie, because
     * MIEPrepare.marshall pushes the variable-length cookie last.
     */
    public static MediaInvokeEvent prepareInfo(int uid, int topSid, int subSid ,int wanIp, int mIsp, byte[] cookie, int networkType){
        MIEPrepare mie = new MIEPrepare(uid, topSid, subSid, wanIp, mIsp, cookie, networkType);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_PREPARE;
        evt.data = mie.marshall();

        return evt;
    }	
  
    /**
     * Type 4 with the default data array and no payload object.
     */
    public static MediaInvokeEvent unPrepareInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_UN_PREPARE;

        return evt;
    }

    /**
     * The payload is type 5, then subSid, then parentSid, the same order as the arguments.
     */
    public static MediaInvokeEvent changeSubChannelInfo(int subSid, int parentSid){
        MIEChangeSubChannel mie = new MIEChangeSubChannel(subSid, parentSid);	

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_CHANGE_SUB_CHANNEL;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * The flag is written with pushBool inside MIESwitchVoice, after the type code 6.
     */
    public static MediaInvokeEvent switchChannelVoiceInfo(boolean enable){
        MIESwitchVoice mie = new MIESwitchVoice(enable);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SWITCH_VOICE;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * This is a query, and unlike openMicInfo and the other bare requests it still builds a
     * payload, which holds only the type code 7.
     */
    public static MediaInvokeEvent isChannelVoiceEnabledInfo(){
        MIEIsVoiceEnabled mie = new MIEIsVoiceEnabled();

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_IS_VOICE_ENABLED;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * Microphone requests 8, 9 and 10 send no payload. isMicphoneOpenedInfo is a query that keeps
     * the default data array, unlike isChannelVoiceEnabledInfo.
     */
    public static MediaInvokeEvent openMicInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_OPEN_MIC;

        return evt;
    }

    /**
     * Type 9 and the default data array.
     */
    public static MediaInvokeEvent closeMicphoneInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_CLOSE_MIC;

        return evt;
    }

    /**
     * Type 10 and the default data array; no payload object is built, even though this is a query.
     */
    public static MediaInvokeEvent isMicphoneOpenedInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_IS_MIC_OPENED;

        return evt;
    }

    /**
     * Forwards a message as-is: msgId is written as an int, then data as a pushBytes32 block. For
     * msgId 42 the payload reads type 208, 42, then the byte block.
     */
    public static MediaInvokeEvent signal2MediaInfo(int msgId, byte[] data){
	    MIESignal2Media mie = new MIESignal2Media(msgId, data);
	    
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SIGNAL_2_MEDIA;
        evt.data = mie.marshall();

        return evt;    
    }
    
    /**
     * The payload is type 308 followed by wanIp as one int.
     */
    public static MediaInvokeEvent onProtoLinkConnectedInfo(int wanIp){
		MIEOnProtoLinkConnected mie = new MIEOnProtoLinkConnected(wanIp);
		
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ON_PROTO_LINK_CONNECTED;
        evt.data = mie.marshall();

        return evt; 	    
    }
    
    /**
     * Type 310 with no payload, in contrast to onProtoLinkConnectedInfo, which carries wanIp.
     */
    public static MediaInvokeEvent onServiceLinkConnectedInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ON_SERVICE_LINK_CONNECTED;

        return evt; 	   
    }
    
    /**
     * viewCtx is a 64-bit handle written with pushInt64 after the int type code.
     * removeVideoViewInfo sends the same layout under type 102.
     */
    public static MediaInvokeEvent addVideoViewInfo(long viewCtx){
    	MIEAddView mie = new MIEAddView(viewCtx);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ADD_VIEW;
        evt.data = mie.marshall();

        return evt; 	 	
    }
    
    /**
     * Identical to addVideoViewInfo apart from the type code 102 in both evtType and the payload.
     */
    public static MediaInvokeEvent removeVideoViewInfo(long viewCtx){
    	MIERemoveView mie = new MIERemoveView(viewCtx);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_REMOVE_VIEW;
        evt.data = mie.marshall();

        return evt; 	 	
    }
    
    /**
     * Frame buffer handles use the same layout as the view requests, an int type code followed by
     * one pushInt64 value, under types 301 and 302.
     */
    public static MediaInvokeEvent addRenderFrameBufferInfo(long renderFrameBufferCtx){
    	MIEAddRenderFrameBuffer mie = new MIEAddRenderFrameBuffer(renderFrameBufferCtx);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ADD_RENDER_FRAME_BUFFER;
        evt.data = mie.marshall();

        return evt; 	 	   
    }
    
    /**
     * The type code 302 is the only difference from addRenderFrameBufferInfo.
     */
    public static MediaInvokeEvent removeRenderFrameBufferInfo(long renderFrameBufferCtx){
    	MIERemoveRenderFrameBuffer mie = new MIERemoveRenderFrameBuffer(renderFrameBufferCtx);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_REMOVE_RENDER_FRAME_BUFFER;
        evt.data = mie.marshall();

        return evt; 	 	   
    }
    
    /**
     * Video config carries appId ahead of the key and value, so its payload has three ints after
     * the type code. The audio and common config requests carry only the key and value.
     */
    public static MediaInvokeEvent setVideoConfigInfo(int appId, int configKey, int configVal){
    	MIESetVideoConfig mie = new MIESetVideoConfig(appId, configKey, configVal);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_VIDEO_CONFIG;
        evt.data = mie.marshall();

        return evt;
    }
    
    /**
     * The payload is type 304, configKey, configVal, with no appId, unlike setVideoConfigInfo.
     */
    public static MediaInvokeEvent setAudioConfigInfo(int configKey, int configVal){
    	MIESetAudioConfig mie = new MIESetAudioConfig(configKey, configVal);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_AUDIO_CONFIG;
        evt.data = mie.marshall();

        return evt;	    
    }
    
    /**
     * Same layout as setAudioConfigInfo under type 305.
     */
    public static MediaInvokeEvent setCommonConfigInfo(int configKey, int configVal){
    	MIESetCommonConfig mie = new MIESetCommonConfig(configKey, configVal);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_COMMON_CONFIG;
        evt.data = mie.marshall();

        return evt;	    
    }
    
    /**
     * A read request that still sends defaultVal: the payload is type 306, configKey, defaultVal.
     * The returned event holds only the request, so the value read is not in it.
     */
    public static MediaInvokeEvent getCommonConfigInfo(int configKey, int defaultVal){
    	MIEGetCommonConfig mie = new MIEGetCommonConfig(configKey, defaultVal);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_GET_COMMON_CONFIG;
        evt.data = mie.marshall();

        return evt;	    
    }
    
    /**
     * netState is passed through unchanged as one int after type 307.
     */
    public static MediaInvokeEvent onNetworkStateChangeInfo(int netState){
    	MIEOnNetworkStateChange mie = new MIEOnNetworkStateChange(netState);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ON_NETWORK_STATE_CHANGE;
        evt.data = mie.marshall();

        return evt;	       	    
    }
    
    /**
     * type is written as a single int after code 309.
     */
    public static MediaInvokeEvent onServiceTypeInfo(int type){	    
    	MIEOnServiceType mie = new MIEOnServiceType(type);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_ON_SERVICE_TYPE;
        evt.data = mie.marshall();

        return evt;	 	    
    }
    
    /**
     * Two 64-bit ids followed by an int status. For groupId 7, streamId 9 and status 1, the
     * payload is built as pushInt(311), pushInt64(7), pushInt64(9), pushInt(1).
     */
    public static MediaInvokeEvent notifyPlayStatusInfo(long groupId, long streamId, int status){
    	MIENotifyPlayStatus mie = new MIENotifyPlayStatus(groupId, streamId, status);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_NOTIFY_PLAY_STATUS;
        evt.data = mie.marshall();

        return evt;	 	   	    
    }

    /**
     * The payload is type 312, wanIp, wanIsp, with no conversion of either value.
     */
    public static MediaInvokeEvent updateLbsWanIpInfo(int wanIp, int wanIsp){
	    MIEUpdateLbsWanIp mie = new MIEUpdateLbsWanIp(wanIp, wanIsp);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_UPDATE_LBS_WANIP;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * Opening and closing a stream share an identical payload layout and differ only in the type
     * code, 103 or 104, both in evtType and inside data.
     */
    public static MediaInvokeEvent openVideoStreamInfo(long userGroupId, long streamId){
        MIEOpenStream mie = new MIEOpenStream(userGroupId, streamId);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_OPEN_STREAM;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * Same two 64-bit ids as openVideoStreamInfo, under type 104.
     */
    public static MediaInvokeEvent closeVideoStreamInfo(long userGroupId, long streamId){
        MIECloseStream mie = new MIECloseStream(userGroupId, streamId);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_CLOSE_STREAM;
        evt.data = mie.marshall();

        return evt;
    }

    /**
     * The arguments are codeRate then appid, which matches the payload order.
     */
    public static MediaInvokeEvent changeCodeRateInfo(int codeRate, int appid){
        MIEChangeCodeRate mie = new MIEChangeCodeRate(codeRate, appid);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_CHANGE_CODE_RATE;
        evt.data = mie.marshall();

        return evt;	    
    }

    /**
     * programId is a byte array written with pushBytes32 after appId.
     */
    public static MediaInvokeEvent startVideoRecordInfo(int appId, byte[] programId){
        MIEStartVideoRecord mie = new MIEStartVideoRecord(appId, programId);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_START_VIDEO_RECORD;
        evt.data = mie.marshall();

        return evt;	    
    }
    
    /**
     * The stop request carries only appId, not the programId given to startVideoRecordInfo.
     */
    public static MediaInvokeEvent stopVideoRecordInfo(int appId){
    	MIEStopVideoRecord mie = new MIEStopVideoRecord(appId);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_STOP_VIDEO_RECORD;
        evt.data = mie.marshall();

        return evt;	    	
    }
 
    /**
     * OrigType is meant to be one of the WaterMarkOrig codes 0 to 3, but it is passed through with
     * no range check. The image bytes come first in the payload, ahead of width and height.
     */
    public static MediaInvokeEvent setVideoWaterMarkInfo(byte[] data, int width, int height, int nOffsetX, int nOffsetY, int OrigType){
    	MIESetWaterMark mie = new MIESetWaterMark(data, width, height, nOffsetX, nOffsetY, OrigType);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_WATER_MARK;
        evt.data = mie.marshall();

        return evt;  	
    }

    /**
     * Uses the two-argument MIEVideoLiveOpen constructor, so width, height, frame rate, bitrate
     * and preset go out at their field defaults. Example: recordQuality 2 gives the fields 202, 2,
     * viewCtx, 640, 480, 15, 800, 0.
     */
    public static MediaInvokeEvent videoLiveOpenInfo(int recordQuality, long viewCtx){
        MIEVideoLiveOpen mie = new MIEVideoLiveOpen(recordQuality, viewCtx);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
        evt.data = mie.marshall();

        return evt; 	
    }
    
    /**
     * Shares type 202 with videoLiveOpenInfo, but calls the six-argument constructor, which sets
     * recordQuality to 4 no matter what; the caller cannot choose it here.
     */
    public static MediaInvokeEvent videoLiveOpenCustomInfo(long viewCtx, int _videoWidth, int _videoHeight, int _frameRate, int _bitrate, int _encodePreset){
        MIEVideoLiveOpen mie = new MIEVideoLiveOpen(viewCtx, _videoWidth, _videoHeight, _frameRate, _bitrate, _encodePreset);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;
        evt.data = mie.marshall();

        return evt; 	
    }

    /**
     * Type 203 with no payload, unlike the start and stop requests, which carry appId.
     */
    public static MediaInvokeEvent videoLiveCloseInfo(){
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_CLOSE;

        return evt;	    	
    }

    /**
     * The start and stop requests each send their type code and then appId.
     */
    public static MediaInvokeEvent videoLiveStartInfo(int appId){
        MIEVideoLiveStart mie = new MIEVideoLiveStart(appId);

        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_START;
        evt.data = mie.marshall();

        return evt; 	
    }

    /**
     * Type 205 followed by appId.
     */
    public static MediaInvokeEvent videoLiveStopInfo(int appId){
    	MIEVideoLiveStop mie = new MIEVideoLiveStop(appId);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_STOP;
        evt.data = mie.marshall();

        return evt; 	
    }
   
    /**
     * frontCamera is encoded with pushBool, the same way switchChannelVoiceInfo encodes its flag.
     */
    public static MediaInvokeEvent switchCameraInfo(boolean frontCamera){
        MIESwitchCamera mie = new MIESwitchCamera(frontCamera);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SWITCH_CAMERA;
        evt.data = mie.marshall();

        return evt; 	
    }
    
    /**
     * touchMode passes through as a single int with no validation.
     */
    public static MediaInvokeEvent setCameraTouchModeInfo(int touchMode){
        MIESetCameraTouchMode mie = new MIESetCameraTouchMode(touchMode);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_CAMERA_TOUCH_MODE;
        evt.data = mie.marshall();

        return evt; 	
    }
    
    /**
     * rssi is written as one int with no range check.
     */
    public static MediaInvokeEvent updateWifiInfo(int rssi){
    	MIEUpdateWifiInfo mie = new MIEUpdateWifiInfo(rssi);
	       
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_UPDATE_WIFI_INFO;
        evt.data = mie.marshall();

        return evt; 		    
    }

    /**
     * The payload order is appid, uid, publishId, flvId, url, coderate, proxyType, the same as the
     * arguments. url is the only byte array in this file written with pushBytes instead of
     * pushBytes32.
     */
    public static MediaInvokeEvent setFlvParam(int _appid, int _uid, int _publishId, int flvId, byte[] _url, int _coderate, int _proxyType){
    	MIESetFlvParam mie = new MIESetFlvParam(_appid, _uid, _publishId, flvId, _url,_coderate,_proxyType);
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_FLV_PARAM;
        evt.data = mie.marshall();

        return evt;          
    }
    
    /**
     * Pairs with stopEncodedVideoLive under type 402, which carries only appid; encodeType and
     * roomType are sent only here.
     */
    public static MediaInvokeEvent startEncodedVideoLive(int appid, int encodeType, int roomType){
    	MIEStartEncodedVideoLive mie = new MIEStartEncodedVideoLive(appid, encodeType, roomType);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_START_ENCODED_VIDEO_LIVE;
        evt.data = mie.marshall();
        
        return evt;    	
    }
    
    public static MediaInvokeEvent stopEncodedVideoLive(int appid){
    	MIEStopEncodedVideoLive mie = new MIEStopEncodedVideoLive(appid);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_STOP_ENCODED_VIDEO_LIVE;
        evt.data = mie.marshall();
        
        return evt;        	
    }
    
    /**
     * Each call marshals one whole frame into evt.data. The payload object sizes its buffer from
     * iData.length, so iData has to be non-null.
     */
    public static MediaInvokeEvent pushEncodedVideoData(int iFrameType, int iEncodeType, int iPts, int iDts, byte[] iData){
    	MIEPushEncodedVideoData mie = new MIEPushEncodedVideoData(iFrameType, iEncodeType, iPts, iDts, iData);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_VIDEO_DATA;
        evt.data = mie.marshall();
        
        return evt;       	
    }

    /**
     * channels then sampleRate follow the type code 404. stopEncodedAudioLive sends only type 405.
     */
    public static MediaInvokeEvent startEncodedAudioLive(int channels, int sampleRate){
    	MIEStartEncodedAudioLive mie = new MIEStartEncodedAudioLive(channels, sampleRate);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_START_ENCODED_AUDIO_LIVE;
        evt.data = mie.marshall();
        
        return evt;    
    }
    
    /**
     * Builds a payload that holds nothing but the type code 405.
     */
    public static MediaInvokeEvent stopEncodedAudioLive(){
    	MIEStopEncodedAudioLive mie = new MIEStopEncodedAudioLive();
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_STOP_ENCODED_AUDIO_LIVE;
        evt.data = mie.marshall();
        
        return evt;    	
    }

    /**
     * The payload is type 406, iRawCodecId, ts, then the data block.
     */
    public static MediaInvokeEvent pushEncodedAudioData(int iRawCodecId, int ts, byte[] data){
    	MIEPushEncodedAudioData mie = new MIEPushEncodedAudioData(iRawCodecId, ts, data);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_AUDIO_DATA;
        evt.data = mie.marshall();
        
        return evt;    	
    }
    
    /**
     * The argument order (ts, pathNum, data, denoiseEnable) differs from the payload order:
     * MIEPushPcmAudioData writes denoiseEnable before the data block.
     */
    public static MediaInvokeEvent pushPcmAudioData(int ts, int pathNum, byte[] data, int denoiseEnable){
    	MIEPushPcmAudioData mie = new MIEPushPcmAudioData(ts, pathNum, data, denoiseEnable);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_PUSH_PCM_AUDIO_DATA;
        evt.data = mie.marshall();
        
        return evt;    	
    }

    /**
     * data is the first argument but the last field written. enable, sampleRate and channel come
     * first, as fixed-size ints.
     */
    public static MediaInvokeEvent PushOuterAudioData(byte[] data, int enable ,int sampleRate, int channel){
    	MIEPushOuterAudioData mie = new MIEPushOuterAudioData(data, enable, sampleRate,channel);
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_PUSH_OUTER_AUDIO_DATA;
        evt.data = mie.marshall();
        
        return evt;       
    }
    
    /**
     * Query requests 408, 409 and 410 carry only their type code, and the values asked for are not
     * returned through the event.
     */
    public static MediaInvokeEvent getTickCount(){
    	MIEGetTickCount mie = new MIEGetTickCount();
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_GET_TICK_COUNT;
        evt.data = mie.marshall();
        
        return evt;    	
    }

    /**
     * Payload of just the type code 409.
     */
    public static MediaInvokeEvent getActuallyBitrate(){
    	MIEGetActuallyBitrate mie = new MIEGetActuallyBitrate();
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_BITRATE;
        evt.data = mie.marshall();
        
        return evt;    	
    } 

    /**
     * Payload of just the type code 410.
     */
    public static MediaInvokeEvent getActuallyFps(){
    	MIEGetActuallyFps mie = new MIEGetActuallyFps();
    	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_FPS;
        evt.data = mie.marshall();
        
        return evt;    	
    }     

    /**
     * metaDatas goes to pushMap with Integer.class as the value class. The map is stored by
     * reference, but marshall runs within this call, so the entries present now are the ones
     * encoded.
     */
    public static MediaInvokeEvent SetExtraMetaData(Map<Byte, Integer> metaDatas){
    	MIESetExtraMetaData mie = new MIESetExtraMetaData(metaDatas);
    			  	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_EXTRA_META_DATA;
        evt.data = mie.marshall();
        
        return evt;  	
    }
    
    /**
     * Sends two maps, the integer-valued map first and then the string-valued one, each through
     * pushMap with its own value class.
     */
    public static MediaInvokeEvent setExtraAnchorBroadcastData(Map<Integer, Integer> intDatas, Map<Integer, String> stringDatas){
    	MIESetExtraAnchorBroadcastData mie = new MIESetExtraAnchorBroadcastData(intDatas, stringDatas);
    			  	
        MediaInvokeEvent evt = new MediaInvokeEvent();
        evt.evtType = MediaInvokeEventType.MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA;
        evt.data = mie.marshall();
        
        return evt;  	
    }

    /**
     * Both maps are kept by reference from the constructor. marshall writes type 325, then
     * intDatas, then stringDatas, so swapping the two pushMap calls changes which map comes first
     * in the bytes.
     */
    public static class MIESetExtraAnchorBroadcastData extends Marshallable{
    	public Map<Integer, Integer> intDatas = null;
    	public Map<Integer, String> stringDatas = null;
    			   
        /**
         * Per-instance final copy of the type code. It is written as the first int of the payload,
         * as in every payload class in this file.
         */
        public final int evtType = MediaInvokeEventType.MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA;

        public MIESetExtraAnchorBroadcastData(Map<Integer, Integer> iDatas, Map<Integer, String> strDatas){            
        	this.intDatas = iDatas;
        	this.stringDatas =strDatas;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            // The second argument is the class that matches each map's value type: Integer here
            // and String on the next line.
            pushMap(this.intDatas, Integer.class);
            pushMap(this.stringDatas, String.class);
            return super.marshall();
        }
       
    }
    
    /**
     * Keys are Byte and values Integer; only the value class is handed to pushMap.
     */
    public static class MIESetExtraMetaData extends Marshallable{
    	public Map<Byte, Integer> metaDatas = null;
    	   
        public final int evtType = MediaInvokeEventType.MIET_SET_EXTRA_META_DATA;

        public MIESetExtraMetaData(Map<Byte, Integer> datas){            
        	this.metaDatas = datas;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushMap(this.metaDatas, Integer.class);
            return super.marshall();
        }
       
    }    
    
    /**
     * Payload holds only the type code 410, written as one int.
     */
    public static class MIEGetActuallyFps extends Marshallable{
		 public final int evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_FPS;

	     public MIEGetActuallyFps(){
	     }		    
		    
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            return super.marshall();
	    }		
    }
    
    /**
     * Payload holds only the type code 409.
     */
    public static class MIEGetActuallyBitrate extends Marshallable{
		 public final int evtType = MediaInvokeEventType.MIET_GET_ACTUALLY_BITRATE;

	     public MIEGetActuallyBitrate(){
	     }		    
		    
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            return super.marshall();
	    }		
    }

    /**
     * Payload holds only the type code 408.
     */
    public static class MIEGetTickCount extends Marshallable{
		 public final int evtType = MediaInvokeEventType.MIET_GET_TICK_COUNT;

	     public MIEGetTickCount(){
	     }		    
		    
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            return super.marshall();
	    }		
    }

    /**
     * Fields are private and set once by the constructor. marshall writes the three ints before
     * the byte block, so the variable-length data always ends the payload.
     */
    public static class MIEPushOuterAudioData extends Marshallable{
    	
        public final int evtType = MediaInvokeEventType.MIET_PUSH_OUTER_AUDIO_DATA;
        private byte[] data = null;
        private  int enable = 0;
        private  int sampleRate = 0;
        private  int channel = 0;	
        

        public MIEPushOuterAudioData(byte[] data, int enable, int sampleRate,int channel){
            this.data           = data; 
            this.enable         = enable;
            this.sampleRate     = sampleRate;
            this.channel        = channel;
            
        }
        
        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(enable);
            pushInt(sampleRate);
            pushInt(channel);
            pushBytes32(data);
            return super.marshall();
        }    
    }
    
    /**
     * mPathNum starts at 1, but the only constructor always overwrites it with pathNum, so the
     * default never reaches the payload.
     */
    public static class MIEPushPcmAudioData extends Marshallable{
    	
        public final int evtType = MediaInvokeEventType.MIET_PUSH_PCM_AUDIO_DATA;
        private  int timeStamp = 0;
        private byte[] data = null;
        private int mPathNum = 1;
		private int mDenoiseEnable = 0;

        public MIEPushPcmAudioData(int _ts, int pathNum, byte[] _data, int denoiseEnable){
        	this.timeStamp = _ts;
            this.data = _data;  
            this.mPathNum = pathNum;
			this.mDenoiseEnable = denoiseEnable;
        }
        
        @Override
        public byte[] marshall(){
            // The fixed-size ints come first and the pushBytes32 block last, whatever order the
            // constructor takes them in.
            pushInt(evtType);
            pushInt(timeStamp);
            pushInt(this.mPathNum);
			pushInt(this.mDenoiseEnable);
            pushBytes32(data);
            return super.marshall();
        }    
    }
    
    /**
     * The field order in the payload matches the constructor order: codec id, timestamp, data.
     */
    public static class MIEPushEncodedAudioData extends Marshallable{
    	
        public final int evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_AUDIO_DATA;
        private  int iRawCodecId = 0;
        private  int ts = 0;
        private byte[] data = null;
        

        public MIEPushEncodedAudioData(int _iRawCodecId, int _ts, byte[] _data){
            this.iRawCodecId = _iRawCodecId;  
            this.ts = _ts;
            this.data = _data;
        }
        
        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(iRawCodecId);
            pushInt(ts);
            pushBytes32(data);
            return super.marshall();
        }    
    }
    
    /**
     * Type 405 alone, with no fields.
     */
    public static class MIEStopEncodedAudioLive extends Marshallable{
		 public final int evtType = MediaInvokeEventType.MIET_STOP_ENCODED_AUDIO_LIVE;

	     public MIEStopEncodedAudioLive(){
	     }		
		
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            return super.marshall();
	    }	
    }
    
    /**
     * Written as type 404, channels, sampleRate.
     */
    public static class MIEStartEncodedAudioLive extends Marshallable{
    	private  int channels = 0;
    	private  int sampleRate = 0;
    	
		 public final int evtType = MediaInvokeEventType.MIET_START_ENCODED_AUDIO_LIVE;

	     public MIEStartEncodedAudioLive(int _channels, int _sampleRate){
	         this.channels = _channels;
	         this.sampleRate = _sampleRate;
	     }		
		
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(channels);
	            pushInt(sampleRate);
	            return super.marshall();
	    }	
    }    
    
    /**
     * Five ints (type, frame type, encode type, pts, dts) come before the frame bytes.
     */
    public static class MIEPushEncodedVideoData extends Marshallable{
    	private  int iFrameType = 0;
    	private  int iEncodeType = 0;
    	private  int iPts = 0;
    	private  int iDts = 0;
    	private byte[] iData = null;

        public final int evtType = MediaInvokeEventType.MIET_PUSH_ENCODED_VIDEO_DATA;

        /**
         * Reads _iData.length before anything is stored, so a null _iData throws
         * NullPointerException here. A 4000-byte frame asks the base class for a 4100-byte buffer.
         */
        public MIEPushEncodedVideoData(int _iFrameType, int _iEncodeType, int _iPts, int _iDts, byte[] _iData){
        	// buffer sized for the payload plus the header fields
        	super(_iData.length + 100);
        	this.iFrameType = _iFrameType;
            this.iEncodeType = _iEncodeType;  
            this.iPts = _iPts;
            this.iDts = _iDts;
            this.iData = _iData;
         }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(iFrameType);
            pushInt(iEncodeType);
            pushInt(iPts);
            pushInt(iDts);
            pushBytes32(iData);
            return super.marshall();
        }    
    }
    
    /**
     * Carries only appid after type 402.
     */
    public static class MIEStopEncodedVideoLive extends Marshallable{
       	private  int appid = 0;
		 public final int evtType = MediaInvokeEventType.MIET_STOP_ENCODED_VIDEO_LIVE;

	     public MIEStopEncodedVideoLive(int _appid){
	         this.appid = _appid;
	     }		
		
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(appid);
	            return super.marshall();
	    }	
    }
    
    /**
     * Type 401, then appid, encodeType, roomType, the same order as the constructor.
     */
    public static class MIEStartEncodedVideoLive extends Marshallable{
    	private  int appid = 0;
    	private  int encodeType = 0;
    	private  int roomType = 0;
		 public final int evtType = MediaInvokeEventType.MIET_START_ENCODED_VIDEO_LIVE;

	     public MIEStartEncodedVideoLive(int _appid, int _encodeType, int _roomType){
	         this.appid = _appid;
	         this.encodeType = _encodeType;
	         this.roomType = _roomType;
	     }		
		
        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(appid);
	            pushInt(encodeType);
	            pushInt(roomType);
	            return super.marshall();
	    }	
    }
    
    /**
     * Generic request envelope. evtType starts at MIET_INVALID (0) and data at a one-byte array,
     * so a request with no payload still has a non-null data array. Both fields are public and
     * mutable, and the factories set them directly.
     */
    public static class MediaInvokeEvent{
        public int evtType = MediaInvokeEventType.MIET_INVALID;
        public byte[] data = new byte[1];
    }
    /**
     * Integer codes shared by MediaInvokeEvent.evtType and the first int of every payload. The
     * values are grouped in ranges (0 to 10, 101 to 106, 201 to 209, 301 to 326, 401 to 412) and
     * must stay unique, because a request is identified only by this number.
     */
    public static class MediaInvokeEventType{
        public final static int MIET_INVALID = 0;
        public final static int MIET_CREATE = 1;
        public final static int MIET_RELEASE = 2;
        public final static int MIET_PREPARE = 3;
        public final static int MIET_UN_PREPARE = 4;
        public final static int MIET_CHANGE_SUB_CHANNEL = 5;
        public final static int MIET_SWITCH_VOICE = 6;
        public final static int MIET_IS_VOICE_ENABLED = 7;
        public final static int MIET_OPEN_MIC = 8;
        public final static int MIET_CLOSE_MIC = 9;
        public final static int MIET_IS_MIC_OPENED = 10;

        public final static int MIET_ADD_VIEW = 101;
        public final static int MIET_REMOVE_VIEW = 102;
        public final static int MIET_OPEN_STREAM = 103;
        public final static int MIET_CLOSE_STREAM = 104;
        public final static int MIET_START_VIDEO_RECORD = 105;
        public final static int MIET_STOP_VIDEO_RECORD = 106;
        
        public final static int MIET_SET_WATER_MARK = 201;
        public final static int MIET_VIDEO_LIVE_OPEN = 202;
        public final static int MIET_VIDEO_LIVE_CLOSE = 203;
        public final static int MIET_VIDEO_LIVE_START = 204;
        public final static int MIET_VIDEO_LIVE_STOP = 205;
        public final static int MIET_SWITCH_CAMERA = 206;
        public final static int MIET_SET_CAMERA_TOUCH_MODE = 207;
        public final static int MIET_SIGNAL_2_MEDIA = 208;
        public final static int MIET_CHANGE_CODE_RATE = 209;
        
        public final static int MIET_ADD_RENDER_FRAME_BUFFER = 301;
        public final static int MIET_REMOVE_RENDER_FRAME_BUFFER = 302;
        public final static int MIET_SET_VIDEO_CONFIG = 303;
        public final static int MIET_SET_AUDIO_CONFIG = 304;		
        public final static int MIET_SET_COMMON_CONFIG = 305;
        public final static int MIET_GET_COMMON_CONFIG = 306;
        public final static int MIET_ON_NETWORK_STATE_CHANGE = 307;
        public final static int MIET_ON_PROTO_LINK_CONNECTED = 308;
        public final static int MIET_ON_SERVICE_TYPE = 309;	
        public final static int MIET_ON_SERVICE_LINK_CONNECTED = 310;
        public final static int MIET_NOTIFY_PLAY_STATUS = 311;
        public final static int MIET_UPDATE_LBS_WANIP = 312;
        public final static int MIET_SET_AUDIO_MODE = 313;
        public final static int MIET_UPDATE_WIFI_INFO = 314;
        public final static int MIET_NOTIFY_PIC_ADD_TO_RENDER = 315;
        public final static int MIET_NOTIFY_VIDEO_DRAWN = 316;
        public final static int MIET_ON_APP_BACKGROUND = 317;
        public final static int MIET_SWITCH_SUBSID = 318;
        public final static int MIET_SET_FLV_PARAM = 323;
        public final static int MIET_SET_EXTRA_META_DATA = 324;
        public final static int MIET_SET_EXTRA_ANCHOR_BROADCAST_DATA = 325;		
        public final static int MIET_GET_AUDIO_MODE = 326;
        public final static int MIET_START_ENCODED_VIDEO_LIVE = 401;
        public final static int MIET_STOP_ENCODED_VIDEO_LIVE = 402;
        public final static int MIET_PUSH_ENCODED_VIDEO_DATA = 403;
        public final static int MIET_START_ENCODED_AUDIO_LIVE = 404;
        public final static int MIET_STOP_ENCODED_AUDIO_LIVE = 405;
        public final static int MIET_PUSH_ENCODED_AUDIO_DATA = 406;
        public final static int MIET_PUSH_PCM_AUDIO_DATA = 407;
        public final static int MIET_GET_TICK_COUNT = 408;        
        public final static int MIET_GET_ACTUALLY_BITRATE = 409;
        public final static int MIET_GET_ACTUALLY_FPS = 410;
        public final static int MIET_PUSH_OUTER_AUDIO_DATA = 412;
        
    }
    
    /**
     * Corner codes 0 to 3 for MIESetWaterMark.OrigType. They are plain ints, so nothing stops
     * other values from being sent.
     */
    public static class WaterMarkOrig{
    	public final static int OrigLeftTop = 0;
    	public final static int OrigLeftBottom = 1;
    	public final static int OrigRightTop = 2;
    	public final static int OrigRightBottom = 3;
    }
    
    /**
     * Type 314 followed by rssi.
     */
    public static class MIEUpdateWifiInfo extends Marshallable{
    	private int rssi = 0;
        
        public final int evtType = MediaInvokeEventType.MIET_UPDATE_WIFI_INFO;

        public MIEUpdateWifiInfo(int _rssi){
            this.rssi = _rssi;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(rssi);
            return super.marshall();
        }    	
    }
    
    /**
     * Type 106 followed by appId.
     */
    public static class MIEStopVideoRecord extends Marshallable{
    	 private int appId = 0;
         
         public final int evtType = MediaInvokeEventType.MIET_STOP_VIDEO_RECORD;

         public MIEStopVideoRecord(int _appId){
             this.appId = _appId;
         }

         @Override
         public byte[] marshall(){
             pushInt(evtType);
             pushInt(appId);
             return super.marshall();
         }    	
    }
    
    /**
     * All seven values come straight from the constructor with no defaults. url sits between flvId
     * and coderate in the payload.
     */
    public static class MIESetFlvParam extends Marshallable{
    	private int appid;
    	private int uid;
    	private int publishId;
    	private int flvId;
    	private byte[] url;
    	private int coderate;
    	private int proxyType;

        public final int evtType = MediaInvokeEventType.MIET_SET_FLV_PARAM;

        public MIESetFlvParam(int _appid, int _uid, int _publishId, int _flvId, byte[] _url, int _coderate, int _proxyType){
            this.appid = _appid;
            this.uid = _uid;
            this.publishId = _publishId;
            this.flvId = _flvId;
            this.url = _url;
            this.coderate = _coderate;
            this.proxyType = _proxyType;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(appid);
            pushInt(uid);
            pushInt(publishId);
            pushInt(flvId);
            // pushBytes here, not the pushBytes32 used by the other byte fields. The bytes this
            // produces must be read with the matching form, so the two calls are not
            // interchangeable.
            pushBytes(url);
            pushInt(coderate);
            pushInt(proxyType);
            return super.marshall();
        }
    }
    
    /**
     * The OrigType default of OrigRightBottom (3) holds only until the constructor runs, which
     * always assigns _OrigType.
     */
    public static class MIESetWaterMark extends Marshallable{
    	private byte[] data = null;
    	private int width = 0;
    	private int height = 0;
    	private int nOffsetX = 0;
        private int nOffsetY = 0;
        private int OrigType = WaterMarkOrig.OrigRightBottom;
    	
        public final int evtType = MediaInvokeEventType.MIET_SET_WATER_MARK;

        public MIESetWaterMark(byte[] _data, int _width, int _height , int _nOffsetX, int _nOffsetY, int _OrigType){
            this.data = _data;
            this.width = _width;
			this.height = _height;
			this.nOffsetX = _nOffsetX;
			this.nOffsetY = _nOffsetY;
			this.OrigType = _OrigType;
         }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            // The image bytes are pushed right after the type code, ahead of the five geometry
            // ints.
            pushBytes32(data);
            pushInt(width);
            pushInt(height);
            pushInt(nOffsetX);
            pushInt(nOffsetY);
            pushInt(OrigType);
            return super.marshall();
        }
    }
    
    /**
     * appId is written as an int, then programId as a pushBytes32 block.
     */
    public static class MIEStartVideoRecord extends Marshallable{
    	private int appId = 0;
        private byte[] programId = null;
        
        public final int evtType = MediaInvokeEventType.MIET_START_VIDEO_RECORD;

        public MIEStartVideoRecord(int _appId, byte[] _programId){
            this.appId = _appId;
            this.programId = _programId;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(appId);
            pushBytes32(programId);
            return super.marshall();
        }    	
    }
    
    /**
     * Type 312, then wanIp, then wanIsp.
     */
    public static class MIEUpdateLbsWanIp extends Marshallable{
    	private int wanIp = 0;
        private int wanIsp = 0;

        public final int evtType = MediaInvokeEventType.MIET_UPDATE_LBS_WANIP;

        public MIEUpdateLbsWanIp(int _wanIp, int _wanIsp){
            this.wanIp = _wanIp;
            this.wanIsp = _wanIsp;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(wanIp);
            pushInt(wanIsp);
            return super.marshall();
        }
    }    
    
    /**
     * Identical to MIEOpenStream except for evtType. Both write two 64-bit ids with pushInt64.
     */
    public static class MIECloseStream extends Marshallable{
    	private long userGroupId = 0;
        private long streamId = 0;

        public final int evtType = MediaInvokeEventType.MIET_CLOSE_STREAM;

        public MIECloseStream(long _userGroupId, long _streamId){
            this.userGroupId = _userGroupId;
            this.streamId = _streamId;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(userGroupId);
            pushInt64(streamId);
            return super.marshall();
        }
    }    
    
    /**
     * Type 103, then userGroupId and streamId as 64-bit values.
     */
    public static class MIEOpenStream extends Marshallable{
    	private long userGroupId = 0;
        private long streamId = 0;

        public final int evtType = MediaInvokeEventType.MIET_OPEN_STREAM;

        public MIEOpenStream(long _userGroupId, long _streamId){
            this.userGroupId = _userGroupId;
            this.streamId = _streamId;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(userGroupId);
            pushInt64(streamId);
            return super.marshall();
        }
    }

    /**
     * A 64-bit view handle after type 102.
     */
    public static class MIERemoveView extends Marshallable{
  	
    	private long viewCtx = 0;

        public final int evtType = MediaInvokeEventType.MIET_REMOVE_VIEW;

        public MIERemoveView(long _viewCtx){
            this.viewCtx = _viewCtx;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(viewCtx);
            return super.marshall();
        }
    }
    
    /**
     * A 64-bit view handle after type 101; this is the same layout as MIERemoveView.
     */
    public static class MIEAddView extends Marshallable{
    	private long viewCtx = 0;

        public final int evtType = MediaInvokeEventType.MIET_ADD_VIEW;

        public MIEAddView(long _viewCtx){
            this.viewCtx = _viewCtx;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(viewCtx);
            return super.marshall();
        }
    }    
    /**
     * Type 7 only; no fields are stored.
     */
    public static class MIEIsVoiceEnabled extends Marshallable{
        public final int evtType = MediaInvokeEventType.MIET_IS_VOICE_ENABLED;

        public MIEIsVoiceEnabled(){
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            return super.marshall();
        }
    }
    
    /**
     * enable goes through pushBool after type 6.
     */
    public static class MIESwitchVoice extends Marshallable{
        private boolean enable = false;

        public final int evtType = MediaInvokeEventType.MIET_SWITCH_VOICE;

        public MIESwitchVoice(boolean _enable){
            this.enable = _enable;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushBool(enable);
            return super.marshall();
        }
    }

    /**
     * Type 5, subSid, parentSid.
     */
    public static class MIEChangeSubChannel extends Marshallable{
        private int subSid = 0;
        private int parentSid = 0;

        public final int evtType = MediaInvokeEventType.MIET_CHANGE_SUB_CHANNEL;
        
        public MIEChangeSubChannel(int _subSid, int _parentSid){
            this.subSid = _subSid;
            this.parentSid = _parentSid;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(subSid);
            pushInt(parentSid);
            return super.marshall();
        }
    }
    
    /**
     * Seven values from the constructor. marshall writes six ints (uid, topSid, subSid, wanIp,
     * mIsp, networkType) and then cookie with pushBytes32, so the cookie ends the payload.
     */
    public static class MIEPrepare extends Marshallable{
    	private int  uid = 0;
    	private int  topSid = 0;
    	private int  subSid = 0;
    	private int  wanIp = 0;
    	private int  mIsp = 0;
    	private int  networkType = 0;
    	private byte[] cookie = null;
    
        public final int evtType = MediaInvokeEventType.MIET_PREPARE;

        public MIEPrepare(int _uid, int _topSid, int _subSid ,int _wanIp, int _mIsp, byte[] _cookie, int _networkType){        	
            this.uid = _uid;
    	    this.topSid = _topSid;
    	    this.subSid = _subSid;
    	    this.wanIp = _wanIp;
    	    this.mIsp = _mIsp;
    	    this.networkType = _networkType;
    	    this.cookie = _cookie;
         }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(uid);
            pushInt(topSid);
            pushInt(subSid);
            pushInt(wanIp);	
            pushInt(mIsp);
            pushInt(networkType);
            pushBytes32(cookie);
            return super.marshall();
        }
    }
    
    /**
     * msgId comes before the data bytes, which are written with pushBytes32.
     */
    public static class MIESignal2Media extends Marshallable{
    	private int  msgId = 0;
    	private byte[] data = null;
    
        public final int evtType = MediaInvokeEventType.MIET_SIGNAL_2_MEDIA;

        public MIESignal2Media(int _msgId, byte[] _data){
            this.msgId = _msgId;
    	    this.data = _data;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(msgId);
            pushBytes32(data);
            return super.marshall();
        }
    }
    
    /**
     * Type 308 followed by wanIp.
     */
    public static class MIEOnProtoLinkConnected extends Marshallable{
    	private int wanIp = 0;
    	
        public final int evtType = MediaInvokeEventType.MIET_ON_PROTO_LINK_CONNECTED;

        public MIEOnProtoLinkConnected(int _wanIp){
            this.wanIp = _wanIp;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(wanIp);
            return super.marshall();
        }
    }
    
    /**
     * Same layout as MIEAddView but with the frame buffer type 302.
     */
    public static class MIERemoveRenderFrameBuffer extends Marshallable{
      	
    	private long renderFrameBufferCtx = 0;

        public final int evtType = MediaInvokeEventType.MIET_REMOVE_RENDER_FRAME_BUFFER;

        public MIERemoveRenderFrameBuffer(long _renderFrameBufferCtx){
            this.renderFrameBufferCtx = _renderFrameBufferCtx;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(renderFrameBufferCtx);
            return super.marshall();
        }
    }    
    
    /**
     * Type 301 followed by the 64-bit frame buffer handle.
     */
    public static class MIEAddRenderFrameBuffer extends Marshallable{
      	
    	private long renderFrameBufferCtx = 0;

        public final int evtType = MediaInvokeEventType.MIET_ADD_RENDER_FRAME_BUFFER;

        public MIEAddRenderFrameBuffer(long _renderFrameBufferCtx){
            this.renderFrameBufferCtx = _renderFrameBufferCtx;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(renderFrameBufferCtx);
            return super.marshall();
        }
    }   
    
    /**
     * codeRate comes before appid in the payload.
     */
    public static class MIEChangeCodeRate extends Marshallable{
    	private int codeRate = 0;
    	private int appid = 0;

        public final int evtType = MediaInvokeEventType.MIET_CHANGE_CODE_RATE;

        public MIEChangeCodeRate(int _codeRate, int _appid){
            this.codeRate = _codeRate;
            this.appid = _appid;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(codeRate);
            pushInt(appid);
            return super.marshall();
        }
    }  
    
    /**
     * Type 309 followed by type.
     */
    public static class MIEOnServiceType extends Marshallable{
    	private int type = 0;

        public final int evtType = MediaInvokeEventType.MIET_ON_SERVICE_TYPE;

        public MIEOnServiceType(int _type){
            this.type = _type;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(type);
            return super.marshall();
        }
    }     
    
    /**
     * Mixed widths: two pushInt64 ids followed by one pushInt status, after the int type code.
     */
    public static class MIENotifyPlayStatus extends Marshallable{
    	private long groupId = 0;
    	private long streamId = 0;
    	private int status = 0;

        public final int evtType = MediaInvokeEventType.MIET_NOTIFY_PLAY_STATUS;

        public MIENotifyPlayStatus(long _groupId, long _streamId, int _status){
            this.groupId = _groupId;
            this.streamId = _streamId;
            this.status = _status;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt64(groupId);
            pushInt64(streamId);
            pushInt(status);
            return super.marshall();
        }
    }    
    
    /**
     * Type 307 followed by netState.
     */
    public static class MIEOnNetworkStateChange extends Marshallable{
    	private int netState = 0;
 

        public final int evtType = MediaInvokeEventType.MIET_ON_NETWORK_STATE_CHANGE;

        public MIEOnNetworkStateChange(int _netState){
            this.netState = _netState;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(netState);
            return super.marshall();
        }
    }    
    
    /**
     * defaultVal is sent along with the key. The payload object has no field for a result.
     */
    public static class MIEGetCommonConfig extends Marshallable{
    	    private int configKey = 0;
    	    private int defaultVal = 0;
    	 

    	        public final int evtType = MediaInvokeEventType.MIET_GET_COMMON_CONFIG;

    	        public MIEGetCommonConfig(int _configKey, int _defaultVal){
    	            this.configKey = _configKey;
    	            this.defaultVal = _defaultVal;
    	        }

    	        @Override
    	        public byte[] marshall(){
    	            pushInt(evtType);
    	            pushInt(configKey);
    	            pushInt(defaultVal);
    	            return super.marshall();
    	        }
    }      
    
    /**
     * Key then value after type 305.
     */
    public static class MIESetCommonConfig extends Marshallable{
	    private int configKey = 0;
	    private int configVal = 0;
	 

	        public final int evtType = MediaInvokeEventType.MIET_SET_COMMON_CONFIG;

	        public MIESetCommonConfig(int _configKey, int _configVal){
	            this.configKey = _configKey;
	            this.configVal = _configVal;
	        }

	        @Override
	        public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(configKey);
	            pushInt(configVal);
	            return super.marshall();
	        }
    }  
    
    /**
     * Key then value after type 304; this is the same layout as MIESetCommonConfig.
     */
    public static class MIESetAudioConfig extends Marshallable{
	    private int configKey = 0;
	    private int configVal = 0;
	 

	        public final int evtType = MediaInvokeEventType.MIET_SET_AUDIO_CONFIG;

	        public MIESetAudioConfig(int _configKey, int _configVal){
	            this.configKey = _configKey;
	            this.configVal = _configVal;
	        }

	        @Override
	        public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(configKey);
	            pushInt(configVal);
	            return super.marshall();
	        }
    }
    
    /**
     * appId comes before the key and value, which is the only difference in layout from the audio
     * and common config payloads.
     */
    public static class MIESetVideoConfig extends Marshallable{
	    private int appId = 0;
    	private int configKey = 0;
	    private int configVal = 0;
	 

	        public final int evtType = MediaInvokeEventType.MIET_SET_VIDEO_CONFIG;

	        public MIESetVideoConfig(int _appId, int _configKey, int _configVal){
	        	this.appId = _appId;
	            this.configKey = _configKey;
	            this.configVal = _configVal;
	        }

	        @Override
	        public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(appId);
	            pushInt(configKey);
	            pushInt(configVal);
	            return super.marshall();
	        }
    }  
    
    /**
     * frontCamera goes through pushBool after type 206.
     */
    public static class MIESwitchCamera extends Marshallable{
    	private boolean frontCamera = false;
	 
    	public final int evtType = MediaInvokeEventType.MIET_SWITCH_CAMERA;

        public MIESwitchCamera(boolean _frontCamera){
            this.frontCamera = _frontCamera;
        }

	    @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            pushBool(frontCamera);
	            return super.marshall();
	    }
    }     
    
    /**
     * touchMode as one int after type 207.
     */
    public static class MIESetCameraTouchMode extends Marshallable{
    	private int touchMode = 0;
	 
    	public final int evtType = MediaInvokeEventType.MIET_SET_CAMERA_TOUCH_MODE;

        public MIESetCameraTouchMode(int _touchMode){
            this.touchMode = _touchMode;
        }

        @Override
	    public byte[] marshall(){
	            pushInt(evtType);
	            pushInt(touchMode);
	            return super.marshall();
	    }
    }     
        
    /**
     * Type 205 followed by appId.
     */
    public static class MIEVideoLiveStop extends Marshallable{
    	 private int appId = 0;
         
         public final int evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_STOP;

         public MIEVideoLiveStop(int _appId){
             this.appId = _appId;
         }

         @Override
         public byte[] marshall(){
             pushInt(evtType);
             pushInt(appId);
             return super.marshall();
         }    	
    }    
    
    /**
     * Type 204 followed by appId.
     */
    public static class MIEVideoLiveStart extends Marshallable{
    	private int appId = 0;
        
        public final int evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_START;

        public MIEVideoLiveStart(int _appId){
            this.appId = _appId;
        }

        @Override
        public byte[] marshall(){
            pushInt(evtType);
            pushInt(appId);
            return super.marshall();
        }    	
    }
    
    /**
     * Settings for opening live video. Fields that a constructor does not set keep these defaults:
     * recordQuality 1, 640 by 480, 15 frames, bitrate 800, preset 0.
     */
    public static class MIEVideoLiveOpen extends Marshallable{
        private int recordQuality = 1;
        private long viewCtx = 0;
        
        private int videoWidth = 640;
        private int videoHeight = 480;
        private int frameRate = 15;
        private int bitrate = 800;
        private int encodePreset = 0;
        
        public final int evtType = MediaInvokeEventType.MIET_VIDEO_LIVE_OPEN;

        /**
         * Sets only recordQuality and viewCtx. The five encoder values keep their defaults but are
         * still written by marshall.
         */
        public MIEVideoLiveOpen(int _recordQuality, long _viewCtx){
            this.recordQuality = _recordQuality;
            this.viewCtx = _viewCtx;
        }

        /**
         * Sets every field and forces recordQuality to 4, whatever the caller wants.
         */
        public MIEVideoLiveOpen(long _viewCtx, int _videoWidth, int _videoHeight, int _frameRate, int _bitrate, int _encodePreset){
        	this.recordQuality = 4;
            this.viewCtx = _viewCtx;
            this.videoWidth = _videoWidth;
            this.videoHeight = _videoHeight;
            this.frameRate = _frameRate;
            this.bitrate = _bitrate;
            this.encodePreset = _encodePreset;
        }
        
        @Override
        public byte[] marshall(){
            // All eight values are written every time: int type, int recordQuality, 64-bit
            // viewCtx, then five ints. Both constructors therefore produce a payload of the same
            // length.
            pushInt(evtType);
            pushInt(recordQuality);
            pushInt64(viewCtx);
            pushInt(videoWidth);
            pushInt(videoHeight);
            pushInt(frameRate);
            pushInt(bitrate);
            pushInt(encodePreset);
            return super.marshall();
        }    	
    }    
}
