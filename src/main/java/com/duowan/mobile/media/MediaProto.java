/*
 * Declares the JNI boundary for the media protocol: static native builders that encode their
 * arguments into a byte array, and nested result classes whose native parse fills their public
 * fields from a received buffer. Callers pass arguments to a builder and get the encoded bytes
 * back. For incoming data, they create the matching result object, call parse and check its
 * boolean result. All behaviour lives in the native library, so that library must be loaded before
 * any method here is called, or the JVM throws UnsatisfiedLinkError.
 */
package com.duowan.mobile.media;

public class MediaProto {

    /**
     * The two login builders take identical parameter lists; only the native side tells them
     * apart.
     */
    public native static byte[] toLoginPacket(int sid, int uid, byte[] token, int server_id, int authority_bit);

    public native static byte[] toLoginPacket2(int sid, int uid, byte[] token, int server_id, int authority_bit);

    public native static byte[] toLoginVideo(int sid, int uid, int device_type, int difinition_level, byte[] token,
            int appid, int network_type);

    /**
     * Builders with suffix 3 take a long group id, like the userGroupId field carried by the Res3
     * result classes.
     */
    public native static byte[] toLoginVideoProxy3(int sid, long groupId, byte[] token, int appid, int network_type);

    /**
     * proxy_ids and values are passed as two arrays, mirrored by the hopIds and values fields of
     * P2pPing3.
     */
    public native static byte[] toP2pPing3(int cursid, int uid, int serial, int measure_type, long[] proxy_ids,
            int[] values);

    public native static byte[] toMediaP2p(int cursid, int sourceuid, int sinkuid, byte[] data);

    public native static byte[] toResendVoicePacket(int sid, int seqNum);

    /**
     * Unlike toResendVoicePacket, this form carries from and num besides the sequence number, the
     * same fields ResendVoice2 exposes.
     */
    public native static byte[] toResendVoice2Packet(int sid, int seqNum, int from, int num);

    /**
     * Stream ids are long in every stream builder, while session ids stay int.
     */
    public native static byte[] toResendStreamData2(int sid, long stream_id, int seq_num, int from, int num);

    public native static byte[] toResendStreamData3(int sid, long group_id, int seq_num, long stream_id, int num);

    public native static byte[] toStopVoice(int subsid, int subuid);

    public native static byte[] toSubscribeStream(long stream_id, int sid, int appid, boolean subscribe);

    public native static byte[] toSubscribeStream3(long stream_id, long group_id, int uid, boolean subscribe);

    public native static byte[] toStopStream(long stream_id, int sid, int appid);

    public native static byte[] toLeaveTcpPacket(int sid, int uid, int server_id);

    public native static byte[] toLeaveUdpPacket(int sid, int uid, int server_id);

    public native static byte[] toLeaveVideo(int sid, int assid, int uid, int device_id);

    public native static byte[] toLeaveVideoUdp(int sid, int uid, int appid, int device_id);

    public native static byte[] toLeaveVideoProxy3(int sid, long group_id, int uid);

    public native static byte[] toLeaveVideoProxyUdp3(int sid, long group_id, int uid);

    public native static byte[] toVideoProxyPing(int sid, int stamps, int stampc, int networkType, int appid);

    public native static byte[] toVideoProxyPing3(int sid, long group_id, int stamps, int stampc, int networkType,
            int appid);

    public native static byte[] toChatSessionCreate(int sid, int uid, int device_id, int session_type, int session_state, int appid);

    public native static byte[] toChatSessionDestory(int sid);

    public native static byte[] toPubTextPacket(int sid, int from, int color, int height, int sendtime, byte[] data);

    public native static byte[] toNotifyVoicePkgNum2(int sid, int from, int seq, int send_num, int recv_num);

    public native static byte[] toMobileVoiceTextSwitch(int sid, boolean mobile_voice, boolean mobile_text, int appid);

    public native static byte[] toNotifyMPSubChannelChanged(int sid, int channel, int old_channel, int old_subid);

    public native static byte[] toChatQualityVoiceEx(int sid, int seq, int stamp, int fec_id, byte[] data);

    /**
     * toCheckPacket and toPingPacket take the same four int times, and their replies, CheckRes and
     * PingRes, have identical fields.
     */
    public native static byte[] toCheckPacket(int time0, int time1, int time2, int time3);

    public native static byte[] toPingPacket(int time0, int time1, int time2, int time3);

    public native static byte[] toChatQualityVoice(int sid, int sessionId, byte[] data, int seq, int stamp,
            int option1, int fec_id);

    public native static byte[] toChatQualityVoice2(int sid, int sesssionId, byte[] data, int seq, int stamp,
            int voice_fix_delay, int server_time, int event_flag, int video_seq);

    /**
     * Both public keys are passed as raw byte arrays; the reply class ExchangeKeyRes exposes a
     * single key array.
     */
    public native static byte[] toExchangeKey(byte[] local_pub_key, byte[] peer_pub_key);

    /**
     * The widest builder. The length is passed separately from pBuffer, and byteFinishCode and
     * byteFileType are single bytes rather than ints.
     */
    public native static byte[] toVideoStreamData(int unSid, int burstId, long lTimeStampe_ms, int splits,
            byte byteFinishCode, int blocksId, int frameSize, int seqNum, int seqEndFlag, byte[] pBuffer, int length,
            byte byteFileType, int bitMap);

    /**
     * Each result class below is a plain holder. parse returns a boolean success flag, and until
     * it runs the fields hold Java defaults (0, false or null).
     */
    public static class LoginMediaProxyRes {
        public int sid;
        public int uid;

        public native boolean parse(byte[] buffer);
    }
    static public class ChatQualityVoiceRes {
        public int sid;
        public int from;
        public int seq;
        public int stamp;
        public int type;
        public int fec_id;
        public byte[] payload;
        
        public native boolean parse(byte[] buffer);
    }
    
    /**
     * Inherits every field and the parse method of ChatQualityVoiceRes, and adds a second native
     * entry point, parseChatVoice, alongside it.
     */
    public static class ChatVoice extends ChatQualityVoiceRes {
        public native boolean parseChatVoice(byte[] buffer);
    }
    
    public static class PubText {
        public int sid;
        public int from;
        public int color;
        public int height;
        public int sendtime;
        /**
         * The text payload is kept as raw bytes; turning it into a String is left to the caller.
         */
        public byte[] utf16le_bytes;
        
        public native boolean parse(byte[] buffer);
    }
    
    /**
     * Adds nick_bytes but declares no parse of its own, so calling parse runs the one declared in
     * PubText.
     */
    public static class PubText2 extends PubText {
        public byte[] nick_bytes;
    }
    
    public static class MobileVoiceTextSwitchRes {
        public boolean voiceEnable;
        public boolean textEnable;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class ResendVoice {
        public int uid;
        public int seq;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class ResendVoice2 {
        public int uid;
        public int seq;
        public int from;
        public int num;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class P2pPing3 {
        public int cursid;
        public int measureType;
        public int uid;
        public int serial;
        public long[] hopIds;
        public int[] values;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class MediaPara {
        public int[] valueMap;
        public int reserved1;
        public int reserved2;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class StopVoice {
        public int sid;
        public int uid;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class ChatSessionCreateAck {
        public int seq;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class NotifyVoicePkgLoss2 {
        public int uid;
        public int timestamp;
        public int voiceSendCount;
        public int voiceRecvCount;
        public int sendCount;
        public int recvCount;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class MediaP2p {
        public int sid;
        public int sourceUid;
        public int sinkUid;
        public byte[] payload;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class LoginVideoProxyRes {
        public int sid;
        public int uid;
        public int appid;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class LoginVideoProxyRes3 {
        public long userGroupId;
        public int uid;
        public int wlanIp;
        public int wlanPort;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class SubscribeStreamRes2 {
        public int uid;
        public int appid;
        public long streamId;
        public int subscribe;
        public int resCode;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class SubscribeStreamRes3 {
        public long userGroupId;
        public int uid;
        public boolean subscribe;
        public int recCode;
        public long streamId;
        
        public native boolean parse(byte[] buffer);
    }
    
    
    
    /**
     * The only result class here that declares no parse method; it is a bare field holder.
     */
    public static class VideoProxyPingRes {
        public int stamps;
        public int stampc;
        public int appid;
    }
    
    /**
     * The ping reply grows across versions. Version 2 adds proxyRtt, the WAN address, stampNetIo
     * and appid. Version 3 drops stampNetIo and appid for userGroupId. Version 4 then adds
     * peerType and reserved.
     */
    public static class VideoProxyPingRes2 {
        public int stamps;
        public int stampc;
        public int proxyRtt;
        public int wanIp;
        public int wanPort;
        public int stampNetIo;
        public int appid;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class VideoProxyPingRes3 {
        public long userGroupId;
        public int stamps;
        public int stampc;
        public int proxyRtt;
        public int wanIp;
        public int wanPort;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class VideoProxyPingRes4 {
        public long userGroupId;
        public int stamps;
        public int stampc;
        public int proxyRtt;
        public int wanIp;
        public int wanPort;
        public int peerType;
        public int reserved;
        
        public native boolean parse(byte[] buffer);
    }
    
    public static class VideoStreamData3 {
        public int seqNum;
        public int priority;
        public int frameNum;
        public int lastKeyFrame;
        public int stampc;
        public byte[] streamData;
        
        public native boolean parse(byte[] buffer);
    }

    public static class ExchangeKeyRes {
        public byte[] key;
        
        public native boolean parse(byte[] buffer);
    }

    /**
     * PingRes and CheckRes are separate types with the same three fields, so the two replies can
     * be told apart by class.
     */
    public static class PingRes {
        public int stamps;
        public int stampc;
        public int proxy_rtt;

        public native boolean parse(byte[] buffer);
    }

    public static class CheckRes {
        public int stamps;
        public int stampc;
        public int proxy_rtt;

        public native boolean parse(byte[] buffer);
    }
}
