/*
 * Groups the wire messages of the media protocol: each nested class holds public fields plus a
 * native parse method that takes a raw packet, and each static to* method is native and returns a
 * packet as a byte array. Encoding and decoding both happen in native code, so the library
 * providing these methods must be loaded before any call, or the JVM throws UnsatisfiedLinkError.
 * Many builders take values named like a parse class's fields, but their order and set differ, so
 * check each signature instead of assuming it follows the fields.
 */
package com.lorlator.mobile.mediasdk;

public class MediaProto {
    public static class P2pPing3 {
        public int uid;
        public int cursid;
        public int serial;
        public int measureType;
        /**
         * Hop ids are long while values are int; toP2pPing3 takes the same serial, measureType,
         * hopIds and values plus sid and uid.
         */
        public long[] hopIds;
        public int[] values;

        public native boolean parse(byte[] pkt);
    }

    public static class PingRes {
        /**
         * Named like the proxy_rtt, upLinkSend and upLinkRecv parameters of toPingPacket.
         */
        public int proxy_rtt;
        public int stamps;
        public int stampc;
        public int upLinkSend;
        public int upLinkRecv;

        public native boolean parse(byte[] pkt);
    }

    public static class CheckRes {
        public int proxy_rtt;
        public int stamps;
        public int stampc;

        public native boolean parse(byte[] pkt);
    }

    public static class PubText {
        public int sid;
        public int from;
        public int sendtime;
        public int height;
        public int color;
        /**
         * Text travels as raw bytes, not a String; toPubTextPacket takes these fields in the same
         * order.
         */
        public byte[] utf16le_bytes;

        public native boolean parse(byte[] pkt);
    }

    public static class LoginMediaProxyResNew {
        public static final short LOGIN_SUCCESS = 0;
        public static final short LOGIN_SERVER_ERROR = 1;
        public static final short LOGIN_INVALID_COOKIE = 2;
        public static final short LOGIN_NO_CHANNEL_INFO = 3; // 用户未加入语音聊天组
        public static final short LOGIN_CHANNEL_DISMATCH = 4; // 用户和语音聊天组不匹配
        public static final short LOGIN_TOO_OFTEN = 5; // 登录太频繁
        /**
         * Typed short like the constants above, so it compares to them without a cast.
         */
        public short resCode;
        public int uid;
        public int sid;

        public native boolean parse(byte[] pkt);
    }

    public static class MediaParams {
        public int[] configKeys;
        public int[] configValues;
        public int reserved1;
        public int reserved2;

        public native boolean parse(byte[] pkt);
    }

    // chat

    public static class LoginMediaProxyRes {
        public int uid;
        public int sid;

        public native boolean parse(byte[] pkt);
    }

    public static class ExchangeKeyRes {
        public byte[] key;

        public native boolean parse(byte[] pkt);
    }

    /**
     * Same fields as ChatQualityVoiceRes but an unrelated type, so one cannot stand in for the
     * other.
     */
    public static class ChatQualityVoice {
        public int from;
        public int sid;
        public int seq;
        public int stamp;
        public int type; // hasfec, negotiate, type
        public byte[] payload;
        public byte[] rawPacket;
        public int fec_id;

        public native boolean parse(byte[] pkt);
    }

    public static class ChatQualityVoiceRes {
        public int from;
        public int sid;
        public int seq;
        public int stamp;
        public int type; // hasfec, negotiate, type
        public byte[] payload;
        public byte[] rawPacket;
        public int fec_id;

        public native boolean parse(byte[] pkt);
    }

    /**
     * Inherits every field and parse from ChatQualityVoiceRes, so a ChatVoice offers both parse
     * and parseChatVoice on one object.
     */
    public static class ChatVoice extends ChatQualityVoiceRes {
        public native boolean parseChatVoice(byte[] pkt);
    }

    public static class MobileVoiceTextSwitchRes {
        public boolean voiceEnable;
        public boolean textEnable;

        public native boolean parse(byte[] pkt);
    }

    public static class ResendVoice {
        public int uid;
        public int seq;

        public native boolean parse(byte[] pkt);
    }

    public static class ResendVoiceEx {
        public int uid;
        public int from;
        public int seq;
        public int num;

        public native boolean parse(byte[] pkt);
    }

    public static class StopVoice {
        public int uid;
        public int sid;

        public native boolean parse(byte[] pkt);
    }

    public static class NotifyVoicePkgNum {
        public int uid;
        public int sendCount;

        public native boolean parse(byte[] pkt);
    }

    public static class NotifyVoicePkgLoss2 {
        public int uid;
        public int voiceSendCount;
        public int voiceRecvCount;
        public int sendCount;
        public int recvCount;
        public int timestamp;

        public native boolean parse(byte[] pkt);
    }

    public static class ChatQualityVoiceEx {
        public boolean rs;
        public byte flag;
        public int fnum;
        public int seq;
        public int from;
        public int sid;
        public int ssrc;
        public int stamp;
        public int fidx;
        public int foff1;
        public int foff2;
        public int type; // hasfec, type

        public byte[] payload1;
        public byte[] payload2;
        public byte[] rawPacket;

        /**
         * Takes a FEC flag besides the packet; the Res variant below adds an isFec field that
         * starts false.
         */
        public native boolean parse(byte[] pkt, boolean isFECEnable);
    }

    public static class ChatQualityVoiceExRes {
        public boolean rs;
        public boolean isFec = false;
        public byte flag;
        public int fnum;
        public int seq;
        public int from;
        public int sid;
        public int ssrc;
        public int stamp;
        public int fidx;
        public int foff1;
        public int foff2;
        public int type; // hasfec, type

        public byte[] payload1;
        public byte[] payload2;
        public byte[] rawPacket;

        public native boolean parse(byte[] pkt, boolean isFECEnable);
    }

    public static class CallConfig {
        public int[] configKeys;
        public int[] configValues;

        public native boolean parse(byte[] pkt);
    }

    public static class VoiceFecData {
        public boolean isCompact;
        public int type;
        public int fromUid;
        public int sid;
        public int seq;
        public int colCount;
        public int rowCount;
        public boolean resetFlag;

        public byte[] payload;

        public native boolean parse(byte[] pkt);
    }

    public static class PMediaSwitchRes {
        public int allmode;
        public int from;
        public int[] usersmode;
        public int[] uIds;

        public native boolean parse(byte[] pkt);
    }

    /**
     * Login builders differ in order: this takes uid then toUid, toLoginUdp2Packet starts with sid
     * then uid, and toLoginMediaProxy2 starts with uid then sid.
     */
    public static native byte[] toLoginPacket(int uid, int toUid, byte[] cookie, int lineid);

    public static native byte[] toLoginUdp2Packet(int sid, int uid, byte[] cookie, int urisn, int lbsFlag);

    public static native byte[] toLoginMediaProxy2(int uid, int sid, byte[] cookie, int urisn, int lbsFlag);

    public static native byte[] toPingPacket(int uid, int toUid, int proxy_rtt, int upLinkSend, int upLinkRecv);

    public static native byte[] toCheckPacket(int uid, int toUid, int proxy_rtt, int lbsFlag);

    public static native byte[] toMediaProxyRealRtt2(int sid, int uid, int proxy_rtt, int lbsFlag);

    public static native byte[] toExchangeKey(byte[] key, byte[] list);

    /**
     * Same signature as toLeaveUdpPacket, so swapping the two still compiles.
     */
    public static native byte[] toLeaveTcpPacket(int sid, int uid, int reason);

    public static native byte[] toPubTextPacket(int sid, int from, int sendtime, int height, int color,
            byte[] utf16le_bytes);

    public static native byte[] toGetCallConfig(int uid, int toUid, byte[] reqKeys);

    public static native byte[] toLeaveUdpPacket(int sid, int uid, int reason);

    /**
     * Takes mode and sids arrays, while PMediaSwitchRes reads usersmode and uIds arrays plus
     * allmode and from.
     */
    public static native byte[] toMediaSwitch(int sid, int uid, int[] mode, int[] sids);

    public static native byte[] toStopVoice(int uid, int sid);

    /**
     * Takes send, recv and timestamp, while NotifyVoicePkgNum reads only uid and sendCount.
     */
    public static native byte[] toNotifyVoicePkgNum2(int uid, int sid, int send, int recv, int timestamp);

    public static native byte[] toMobileVoiceTextSwitch(int uid, boolean voiceEnable, boolean textEnable, int sid);

    /**
     * Takes sid and seq, while the ResendVoice class reads uid and seq.
     */
    public static native byte[] toResendVoicePacket(int sid, int seq);

    public static native byte[] toResendVoiceExPacket(int sid, int uid, int seq, int num);

    public static native byte[] toP2pPing3(int sid, int uid, int serial, int measureType, long[] hopIds, int[] values);

    public static native byte[] toNotifyVoicePkgLoss(int uid, int sendCount, int recvCount, int timestamp);

    /**
     * flag, type, foff and subType are Java char, an unsigned 16-bit type, and fcount is short, so
     * int values need an explicit cast.
     */
    public static native byte[] toChatQualityVoiceEx(boolean rs, char flag, char type, short fcount, int seq,
            char foff, byte[] payload1, int foff1, char subType, byte[] payload2, int seq1, int from, int timestamp,
            int stamp, int sid, boolean ss2Enable, boolean v6Enable, boolean compact);

    /**
     * Two overloads share this name; this one starts with from then sid, the nine-argument one
     * starts with sid then type and adds toUid, uid and flag, so the argument count decides what
     * the first two ints mean.
     */
    public static native byte[] toChatQualityVoice(int from, int sid, byte[] payload, int seq, int type, int stamp,
            int fec_id);

    public static native byte[] toChatQualityVoice(int sid, int type, byte[] payload, int seq, int stamp, int fec_id,
            int toUid, int uid, int flag);

    /**
     * Mirrors the fields of VoiceFecData, with uid in place of fromUid.
     */
    public static native byte[] toVoiceFecDataPacket(boolean isCompact, int type, int sid, int uid, int seq,
            int colCount, int rowCount, boolean resetFlag, byte[] payload);
}
