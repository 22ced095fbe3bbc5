/*
 * Declares the integer codes and plain data holders that describe media events, stream and frame
 * kinds, network states and configuration keys. It has no behaviour: each nested class either
 * groups public static int constants or carries public mutable fields, which its constructor,
 * where there is one, copies straight from its arguments. Holder classes that carry a state,
 * result or status field also declare the constants that field is compared against, and those
 * values are local to each class. For example, Start is 0 in VideoRenderInfo but 2 in
 * VideoStreamInfo. MediaSdkReadyInfo, AnchorBroadcastData and VideoP2PStatInfo have
 * package-private no-argument constructors, so only code in com.norletix.video can create them.
 */
package com.norletix.video;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaVideoMsg {

    /**
     * Connection report with no constructor; every field starts at 0 and the creator assigns them
     * one by one. The state field holds Connect, Connected or Disconnected, and its default of 0
     * equals Connect. The port is a Java short, which is signed, so ports above 32767 read as
     * negative; for example, 50000 is stored as -15536, and masking with 0xFFFF gives back 50000.
     */
    public static class VideoLinkInfo {

        public static final int Connect         = 0;
        public static final int Connected       = 1;
        public static final int Disconnected    = 2;

        public int          appId   = 0;
        public int          state   = 0;
        public int          ip      = 0;
        public short        port    = 0;
    }
    
    /**
     * MediaSdk 就绪通知
     * sid - 频道Id
     * subSid - 子频道Id
     * state - 状态
     */
    public static class MediaSdkReadyInfo {
    	
	    /**
	     * Ready is the only state declared here, and it equals the field default of 0, so a newly
	     * built instance already reads as Ready.
	     */
	    public static final int Ready = 0;
	    
	    public int sid = 0;
	    public int subSid = 0;
	    public int state = 0;

	    MediaSdkReadyInfo() {}
	    
    }

    /**
     * The state constants start at 1, so a state left at its default of 0 matches none of Arrive,
     * Start or Stop. The IDs userGroupId and streamId are longs, while publishId is an int.
     */
    public static class VideoStreamInfo {

        public static final int Arrive  = 1;
        public static final int Start   = 2;
        public static final int Stop    = 3;

        public long userGroupId         = 0;
        public long streamId            = 0;
        public int publishId            = 0;

        public int state                = 0;
        public int streamFlag           = 0;
        /**
         * The two reserve fields have no meaning assigned in this class and are simply carried
         * along at 0 unless set.
         */
        public int reserve1             = 0;
        public int reserve2             = 0;
    }

    /**
     * Start is 0 and Stop is 1 here, so these values must not be mixed with the Start and Stop of
     * VideoStreamInfo or AudioSpeakerInfo.
     */
    public static class VideoRenderInfo {

        public static final int Start   = 0;
        public static final int Stop    = 1;

        public int state = 0;

        public VideoRenderInfo(int state) {
            this.state = state;
        }
    }

    public static class VideoDownlinkPlrInfo {

        public int appid = 0;
        public int uid = 0;
        public float plr = 0f;

        /**
         * The argument order is id, uid, per, and these go into appid, uid and plr in that order.
         * plr is the only float field among these holders.
         */
        public VideoDownlinkPlrInfo(int id, int uid, float per) {
            this.appid = id;
            this.uid = uid;
            this.plr = per;
        }
    }

    /**
     * The hasVideo field is an int rather than a boolean, so whatever integer the caller passes is
     * stored unchanged.
     */
    public static class VideoliveBroadcastInfo {

        public int appid = 0;
        public int subsid = 0;
        public int hasVideo = 0;

        public VideoliveBroadcastInfo(int appid, int subsid, int hasVideo) {
            this.appid = appid;
            this.subsid = subsid;
            this.hasVideo = hasVideo;
        }
    }

    public static class VideoCodeRateInfo {
        public int appid = 0;
        public List<Integer> codeRateList = null;

        /**
         * The list reference is stored as given, with no copy, so later changes to the caller's
         * list show through this field. A null argument leaves codeRateList null.
         */
        public VideoCodeRateInfo(int appid, List<Integer> codeRateList) {
            this.appid = appid;
            this.codeRateList = codeRateList;
        }
    }

    /**
     * The result field takes unchanged (0) or changed (1), and codeRate carries the rate the
     * report refers to.
     */
    public static class VideoCodeRateChange {
        public static final int unchanged       = 0;
        public static final int changed         = 1;

        public int appid = 0;
        public int codeRate = 0;
        public int result = 0;

        public VideoCodeRateChange(int appid, int codeRate, int result) {
            this.appid = appid;
            this.codeRate = codeRate;
            this.result = result;
        }
    }

    /**
     * The result field takes decrease (0) or increase (1). Its initializer of -1 matches neither,
     * but the only constructor always overwrites it with its argument.
     */
    public static class VideoCodeRateLevelSuggest {
        public static final int decrease    = 0;
        public static final int increase    = 1;

        public int appId     = 0;
        public int recvNum   = 0;
        public int recvRange = 0;
        public int rtt       = 0;
        public int result    = -1;

        public VideoCodeRateLevelSuggest(int appId,
                                         int recvNum,
                                         int recvRange,
                                         int rtt,
                                         int result)
        {
            this.appId      = appId;
            this.recvNum    = recvNum;
            this.recvRange  = recvRange;
            this.rtt        = rtt;
            this.result     = result;
        }
    }

    /**
     * Start is 1 and Stop is 2, so a state of 0 means neither.
     */
    public static class AudioSpeakerInfo {

        public static final int Start       = 1;
        public static final int Stop        = 2;

        public int uid = 0;
        public int state = 0;

        public AudioSpeakerInfo(int uid, int state) {
            this.uid = uid;
            this.state = state;
        }
    }

    /**
     * Pairs a user ID with a volume value, and both are stored exactly as passed.
     */
    public static class AudioVolumeInfo {

        public int uid = 0;
        public int volume = 0;

        public AudioVolumeInfo(int uid, int volume) {
            this.uid = uid;
            this.volume = volume;
        }
    }

    /**
     * Open is 1 and Close is 2, and the constructor stores the state without checking it against
     * these values.
     */
    public static class MicStateInfo {

        public static final int Open    = 1;
        public static final int Close   = 2;

        public int state = 0;

        public MicStateInfo(int state) {
            this.state = state;
        }
    }

    /**
     * The three states run from 1 to 3 with no value for 0. The sid and subSid fields locate the
     * channel the state belongs to.
     */
    public static class ChannelAudioStateInfo {

        public static final int NoAudio     = 1;
        public static final int RecvAudio   = 2;
        public static final int RecvNoAudio = 3;

        public int sid      = 0;
        public int subSid   = 0;
        public int state    = 0;

        public ChannelAudioStateInfo(int sid, int subSid, int state) {
            this.sid = sid;
            this.subSid = subSid;
            this.state = state;
        }
    }

    public static class PlayAudioStateInfo {

    }

    /**
     * Event codes are grouped by hundreds: 101 to 118 for video, 201 to 206 for audio, and 301 for
     * SDK readiness. New codes must not reuse a value. Member names such as onVideoLinkInfoNotity
     * are spelled as they stand, and references must match them exactly.
     */
    public static class MsgType {

        public static final int onVideoLinkInfoNotity                   = 101;
        public static final int onVideoStreamInfoNotify                 = 102;
        public static final int onVideoRenderInfoNotify                 = 103;
        public static final int onVideoDownlinkPlrNotify                = 104;
        public static final int onVideoliveBroadcastNotify              = 105;

        public static final int onVideoCodeRateNotify                   = 106;
        public static final int onVideoCodeRateChange                   = 107;
        public static final int onFpsNotify                             = 108;

        public static final int onNoVideoNotify                         = 109;
        public static final int onDecodeSlowNotify                      = 110;
        public static final int onVideoFrameLossNotify                  = 111;

        public static final int onVideoCodeRateLevelSuggest             = 112;

        public static final int onVideoPublishStatus                    = 113;

        public static final int onVideoUplinkLossRateNotify             = 114;

        public static final int onAnchorBrocastData                     = 115;

        public static final int onFlvHttpStatusNotify					= 116;

        public static final int onVideoP2PStatNotify					= 117;
        
        public static final int onVideoDecoderInfo             			= 118;

        public static final int onAudioLinkInfoNotity                   = 201;
        public static final int onAudioSpeakerInfoNotity                = 202;
        public static final int onMicStateInfoNotify                    = 203;
        public static final int onAudioStreamVolume                     = 204;
        public static final int onChannelAudioStateNotify               = 205;
        public static final int onPlayAudioStateNotify                  = 206;
        
        public static final int onMediaSdkReady                     	= 301;

    }

    /**
     * Values 0 to 5 are consecutive and SYSNET_UNKNOWN sits apart at 127.
     */
    public static class NetState {

        public static final int SYSNET_WIFI         = 0;
        public static final int SYSNET_MOBILE       = 1;
        public static final int SYSNET_DISCONNECT   = 2;
        public static final int SYSNET_2G           = 3;
        public static final int SYSNET_3G           = 4;
        public static final int SYSNET_4G           = 5;
        public static final int SYSNET_UNKNOWN      = 127;
    }

    /**
     * Keys run from 301 to 315, and 306 is not declared.
     */
    public static class CommonConfigKey {

        public static final int CCK_PREFER_BITRATE = 301;
        public static final int CCK_HARDWARE_DECODE = 302;
        public static final int CCK_ENABLE_FASTPLAY_HIGHT_QUALITY_MODE = 303;
        public static final int CCK_ANDROID_HARD_DECODE_CRASH = 304;
        public static final int CCK_APPLICATION_TYPE = 305;

        public static final int CCK_ENABLE_LOWLATENCY_MODE =307;
        public static final int CCK_HARDWARE_ENCODE = 308;
        public static final int CCK_ENABLE_FLV_MODE = 309;

        public static final int CCK_MIN_CODE_RATE= 310;
        public static final int CCK_MAX_CODE_RATE = 311;
        public static final int CCK_CUR_CODE_RATE = 312;
        public static final int CCK_TOTAL_CODE_RATE = 313;
        public static final int CCK_USE_CRCONTROL = 314;
        public static final int CCK_ENABLE_P2P_MODE = 315;

    }

    /**
     * These keys start at 101, as VideoConfigKey does, so a number such as 101 only has meaning
     * together with the key group it was taken from.
     */
    public static class AudioConfigKey {

        public static final int ACK_MIN_BUFFER      = 101;
        public static final int IS_VOICE_PROCESSING = 102;
        public static final int ACK_QUALITY         = 103;
        public static final int AUDIO_ENCODE_TYPE	= 104;

    }

    /**
     * The values skip 102 and jump from 106 to 200 for VCK_META_DATA1.
     */
    public static class VideoConfigKey {

        public static final int VCK_MIN_BUFFER          = 101;
        public static final int VCK_DECODED_WIDTH       = 103;
        public static final int VCK_DECODED_HEIGHT      = 104;
        public static final int VCK_DECODED_FRAMERATE   = 105;
        public static final int VCK_DECODED_BITRATE     = 106;
        public static final int VCK_META_DATA1          = 200;
    }

    /**
     * Two frame stages, decoded (1) and rendered (2), and no value for 0.
     */
    public static class VideoFrameStatus {

        public static final int kVideoDecoded       = 1;
        public static final int kVideoRendered      = 2;
    }

    /**
     * Values 0 to 6 name coded frame kinds. The block from 100 names raw pixel layouts in the
     * standard YV12, NV12 and NV21 YUV formats, and 255 marks an unknown frame.
     */
    public static class FrameType {

        public static final int kVideoIFrame                    = 0;
        public static final int kVideoPFrame                    = 1;
        public static final int kVideoBFrame                    = 2;
        public static final int kVideoPFrameSEI                 = 3;
        public static final int kVideoIDRFrame                  = 4;
        public static final int kVideoSPSFrame                  = 5;
        public static final int kVideoPPSFrame                  = 6;

        public static final int kVideoFrameNodeYV12             = 100;
        public static final int kVideoFrameNodeNV12             = 101;
        public static final int kVideoFrameNodeNV21             = 102;
        public static final int kVideoUnknowFrame               = 255;
    }

    /**
     * The two codec kinds are numbered from 0, and raw is set apart at 255, the same value as
     * kVideoUnknowFrame.
     */
    public static class EncodeType {
        public static final int h264    = 0;
        public static final int h265    = 1;
        public static final int raw     = 255;
    }

    /**
     * The IDs are not contiguous or sorted: mobileYY (15012) is listed after yyfinance (50020).
     */
    public static class ApplicationsType {
        public static final int yymedia	= 8001;
        public static final int YYHD = 8002;
        public static final int yymedical = 8003;
        public static final int yyfriend = 8004;
        public static final int hello = 8005;
        public static final int edu = 10039;
        public static final int huya = 10057;
        public static final int yyfinance = 50020;
        public static final int mobileYY = 15012;
    }
    /**
     * Per-stream counters with no constructor, so every field stays 0 until assigned. streamId is
     * a long, as in the other stream holders.
     */
    public static class VideoFrameLossInfo {
        public int playCnt = 0;
        public int discardCnt = 0;
        public int netLossCnt = 0;
        public long streamId = 0;
        public int frameRate = 0;
        public int duration = 0;
    }

    /**
     * A mutable holder filled field by field after construction, with the stream identified by a
     * long streamId.
     */
    public static class FpsInfo {
        public long streamId = 0;
        public int bitRate = 0;
        public int frameRate = 0;
    }

    /**
     * reason is a bare int, and no constants for it are declared in this class.
     */
    public static class NoVideoInfo {
        public long streamId = 0;
        public int reason = 0;
    }

    /**
     * Reports one stream's bitrate, frame rate, size and decode rate, all ints defaulting to 0.
     */
    public static class DecodeSlowInfo {
        public long streamId = 0;
        public int bitRate = 0;
        public int frameRate = 0;
        public int width = 0;
        public int height = 0;
        public int decodeRate = 0;
    }
    
   
    /**
     * kVideoPublishFailed is 0, which is also the field default, so an unset status reads as
     * failed.
     */
    public static class VideoPublishStatus {
        public static final int     kVideoPublishFailed     = 0;
        public static final int     kVideoPublishSucceed    = 1;

        public int                  status                  = 0;

        public VideoPublishStatus(int status) {
            this.status = status;
        }
    }

    /**
     * These fields have no initializer, but Java still gives them 0. The constructor sets both.
     */
    public static class VideoUplinkLossRateInfo {
        public int lossRate;
        public int rtt;

        public VideoUplinkLossRateInfo(int lossRate, int rtt) {
            this.lossRate   = lossRate;
            this.rtt        = rtt;
        }
    }

    /**
     * Keys 100 to 109 are reserved slots and 127 closes that reserved range. Named keys start at
     * 200, and ABDK_ADDR (1) lies outside both blocks.
     */
    public static class AnchorBroadcastDataKey {
        public static final int     ABDK_RESERVER1        = 100;
        public static final int     ABDK_RESERVER2        = 101;
        public static final int     ABDK_RESERVER3        = 102;
        public static final int     ABDK_RESERVER4        = 103;
        public static final int     ABDK_RESERVER5        = 104;
        public static final int     ABDK_RESERVER6        = 105;
        public static final int     ABDK_RESERVER7        = 106;
        public static final int     ABDK_RESERVER8        = 107;
        public static final int     ABDK_RESERVER9        = 108;
        public static final int     ABDK_RESERVER10       = 109;
        public static final int     ABDK_RESERVER_END     = 127;
        public static final int     ABDK_PHONEINFO        = 200;
        public static final int     ABDK_UPLOADSPEED      = 201;
        public static final int     ABDK_NET_TYPE         = 202;
        public static final int     ABDK_ACTUAL_FRAME_RATE= 203;
        public static final int     ABDK_ACTUAL_BIT_RATE  = 204;
        public static final int     ABDK_RESOLUTION       = 205;
        public static final int     ABDK_ADDR             = 1;
    }

    /**
     * Splits a broadcaster's extra data into integer-valued and string-valued maps, both keyed by
     * int and both starting empty. They are plain HashMaps, so concurrent writers need their own
     * locking.
     */
    public static class AnchorBroadcastData {
        public int                          uid                 = 0;
        public long                         userGroupId         = 0;
        public long                         streamId            = 0;
        
        public Map<Integer, Integer>        intDatas            = new HashMap<Integer, Integer>();
        public Map<Integer, String>         strDatas            = new HashMap<Integer, String>();

        AnchorBroadcastData() {}
    }
    
    
    /**
     * Status codes run 0 to 2, and 0 (kFlvHttpConnect) is also the field default.
     */
    public static class FlvHttpStatusInfo {
    	
    	public static final int kFlvHttpConnect = 0;
    	public static final int kFlvHttpDisconnect = 1;
    	public static final int kFlvHttpNoResource = 2;
    	
    	
    	public int uid = 0;
    	public int publishId = 0;
    	public int flvId = 0;
    	public int status = 0;
    	
    	/**
    	 * The parameter pubId is stored in publishId, and the other three arguments keep their
    	 * names.
    	 */
    	public FlvHttpStatusInfo(int uid, int pubId, int flvId, int status) {
    		this.uid = uid;
    		this.publishId = pubId;
    		this.flvId = flvId;
    		this.status = status;
    	}
    }
    
    /**
     * p2p 统计信息
     */
    public static class VideoP2PStatInfo {

        /**
         * Carries one app's statistics as an int-to-int map that starts empty. The package-private
         * constructor keeps creation inside com.norletix.video.
         */
        public int appId                        = 0;
        public Map<Integer, Integer> statItems  = new HashMap<Integer, Integer>();

        VideoP2PStatInfo() {}
    }

    // p2p 流量统计项
    public static class VideoP2PStataticsKey{
        // 用户空间下行
        public static final int kVideoP2PDownLinkStreamFlow = 1;
        /**
         * Key numbers are sparse (1, 3, 34), so a loop over a contiguous range would visit keys
         * that are not declared here.
         */
        public static final int kVideoP2PDownLinkStreamFlowByServer = 3;
        // 用户空间上行
        public static final int kVideoP2PUplinkStreamFlow = 34;
    }

    /**
     * A holder with no constructor, so type, like the two IDs, stays 0 until assigned. No
     * constants for type are declared in this class.
     */
    public static class VideoDecoderInfo {
    	public long userGroupId = 0;
    	public long streamId = 0;
    	public int type = 0;

    }
}
