/*
 * Defines the result types for the connection protocol. doDataParser forwards raw bytes to
 * ConnectProtoNative.nativeParse, which is declared to return a YYConnectProto, and callers
 * identify the message by its getUri value. Each subclass of YYConnectProto redeclares getUri with
 * the inherited nested Type enum, while PCSProto carries a separate Type for the exchange-key
 * response. Several nested and top-level enums convert integer codes to constants and return null
 * for unknown codes. StatisticsPack and ImAppBaseInfo are plain field holders that are passed to
 * or returned by native methods.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

public class ConnectProtoParser extends BaseNativeParser {
    @Override
    public IProto doDataParser(byte[] obyteArray) {
        // The return type is IProto, but the native method is declared to return YYConnectProto,
        // so each result here is that class, one of its subclasses, or null.
        return ConnectProtoNative.nativeParse(obyteArray);
    }

    /**
     * It is abstract and has no getUri of its own, so only subclasses such as PCSExchangeKeyRes
     * can be instantiated, and each one supplies the PCS-specific Type constant.
     */
    public static abstract class PCSProto implements IProto {
        public static enum Type {
            PCS_EXCHANGE_KEY_RES,
        }
    }

    public static class PCSExchangeKeyRes extends PCSProto {
        public byte[] encSessionKey;

        @Override
        public Type getUri() {
            return Type.PCS_EXCHANGE_KEY_RES;
        }
    }

    /**
     * This is not an IProto. It is the return type of ConnectProtoNative.parseImAppBaseInfo, and
     * its boxed fields stay null when never assigned.
     */
    public static class ImAppBaseInfo {
        public Integer appId;
        public Long contextUri;
        public byte[] context;
        public Long payloadType;
        public byte[] payload;
    }

    public static class YYConnectProto implements IProto {
        public static enum Type {
            INVALID_PROTOCOL_VALUE,
            EXCHANGE_KEY_ACK,
            HEART_BEAT_REQ,
            HEART_BEAT_ACK,
            TRANSMIT_DATA_NOTIFY,
            SHUTDOWN_NOTIFY,
            ISP_TYPE_CHANGED,
            UPDATE_IGNORE_PUSH_ACK,
            GET_TICKET_ACK,
            ANTI_REQUEST,
        }

        @Override
        public Type getUri() {
            // Base value for a message without a more specific subclass. Inside each subclass the
            // bare name Type still refers to this enum, because nested types are inherited.
            return Type.INVALID_PROTOCOL_VALUE;
        }
    }

    public static class ShutdownNotify extends YYConnectProto {
        public Integer dead_after_seconds;

        public Type getUri() {
            return Type.SHUTDOWN_NOTIFY;
        }
    }

    public static class HeartBeatReq extends YYConnectProto {
        public Integer local_time;
        public byte[] challenge;

        public Type getUri() {
            return Type.HEART_BEAT_REQ;
        }
    }

    public static class HeartBeatAck extends YYConnectProto {
        public Integer local_time;
        public byte[] response;

        public Type getUri() {
            return Type.HEART_BEAT_ACK;
        }
    }

    public static class ExchangeKeyAck extends YYConnectProto {
        public static enum Result {
            SUCCESS,
            UNKNOWN_ERROR,
            INVALID_REQ;

            /**
             * Codes 0 to 2 follow declaration order, so 1 gives UNKNOWN_ERROR; 3 or more gives
             * null.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return UNKNOWN_ERROR;
                    case 2:
                        return INVALID_REQ;
                    default:
                        return null;
                }
            }
        }

        public Result result;
        public Integer gateway_tts;
        public Integer server_version;
        public byte[] encrypted_rc4_key;
        public Integer heartbeat_interval;
        public List<String> gateway_list;

        public Type getUri() {
            return Type.EXCHANGE_KEY_ACK;
        }
    }

    public static class IspTypeChanged extends YYConnectProto {
        /**
         * The enum comes from BaseNativeParser and can be used unqualified because this class
         * extends it.
         */
        public IspType type;

        public Type getUri() {
            return Type.ISP_TYPE_CHANGED;
        }
    }

    public enum TransmitType {
        TRANSMIT_SOC(0x01),
        TRANSMIT_XMAN(0x02),
        IM_XMAN(0x03),
        TRANSMIT_KUAINAN(0x04),
        TRANSMIT_JOB(0x05),
        SESSION_SERVICE(0x06),
        IM_APP(0x07),
        ONLINE_PRIV(0x08),
        IM_VIP(0x09),
        IM_COMMON_MSG(0x0A);

        private int mValue;

        private TransmitType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Scans values() linearly, which copies the constant array on every call; with ten
         * constants that is cheap. For example, 0x0A returns IM_COMMON_MSG, while 0x00 or 0x0B
         * matches no constant and returns null.
         */
        public static TransmitType valueOf(int id) {
            TransmitType[] values = TransmitType.values();
            for (TransmitType transmitType : values) {
                if (transmitType.value() == id) {
                    return transmitType;
                }
            }

            return null;
        }
    }

    public static class TransmitDataNotify extends YYConnectProto {
        public TransmitType type;
        public byte[] data;
        public Integer from_uid;
        public Object extraData;

        public Type getUri() {
            return Type.TRANSMIT_DATA_NOTIFY;
        }
    }

    public static class GetTicketAck extends YYConnectProto {
        public static enum Result {
            SUCCESS,
            INVALID_REQ,
            SERVER_ERROR;

            /**
             * Codes 0 to 2 follow declaration order, so 2 gives SERVER_ERROR; others give null.
             * This table differs from ExchangeKeyAck.Result, where 1 means UNKNOWN_ERROR.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return INVALID_REQ;
                    case 2:
                        return SERVER_ERROR;
                    default:
                        return null;
                }
            }
        }

        public Result result;
        public Integer appid;
        public Integer imid;
        public byte[] ticket;
        public Integer timestamp;
        public Integer expire;

        public Type getUri() {
            return Type.GET_TICKET_ACK;
        }
    }

    public static class AntiRequest extends YYConnectProto {
        public Integer max_version;
        public byte[] req;

        public Type getUri() {
            return Type.ANTI_REQUEST;
        }
    }

    /**
     * Plain holder passed to ConnectProtoNative.toUploadStatistics. Every field is boxed, so any
     * field not set stays null and nothing here fills in defaults.
     */
    public static class StatisticsPack {
        public Integer sid;
        public Integer from;
        public String fip;
        public Integer rttc;
        public Integer err;
        public Integer rec;
        public String act;
        public Integer evt;
        public String szl;
        public String sjp;
        public String sjm;
        public String sof;
        public String ntm;
        public Integer p1;
        public Integer p2;
        public Integer p3;
        public Integer p4;
        public Integer typ;
        public Integer mod;
        public Integer p5;
        public Integer p6;
        public Integer to;
        public Integer p7;
        public Integer p8;
        public Integer lac;
        public Integer loc;
        public Integer p9;
        public Integer p10;
        public Integer tts;
        public Integer tuid;
        public Integer result;
        public Integer tts1;
        public Integer rtt;
        public Integer tts2;
        public Integer tts3;
        public Integer tts4;
        public Integer ctp;
        public Integer size;
        public Integer tnet;
        public String s1;
        public String s2;
        public String s3;
        public String s4;
        public String s5;
        public String s6;
        public String s7;
        public String s8;
        public String s9;
        public String s10;
    }

    public static class UpdateIgnorePushAck extends YYConnectProto {
        public static enum Result {
            SUCCESS,
            INVALID_REQ,
            NOT_LOGIN;

            /**
             * 0 gives SUCCESS, 1 INVALID_REQ and 2 NOT_LOGIN; any other code gives null.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return INVALID_REQ;
                    case 2:
                        return NOT_LOGIN;
                    default:
                        return null;
                }
            }
        }

        public Result result;
        /**
         * Reuses the top-level PushType, the same enum that
         * ConnectProtoNative.toUpdateIgnorePushReq takes, so an ack can be compared with the
         * request by type and is_ignore.
         */
        public PushType type;
        public Boolean is_ignore;

        public Type getUri() {
            return Type.UPDATE_IGNORE_PUSH_ACK;
        }
    }

    /**
     * Codes are stored explicitly and value() returns them, for example ANDROID_GCM.value() is 2.
     * ConnectProtoNative.toUpdatePushIdEvent sends that code, and valueOf(2) turns it back into
     * ANDROID_GCM.
     */
    public static enum PushIdType {
        IOS(0),
        ANDROID(1),
        ANDROID_GCM(2);

        private int mValue;

        private PushIdType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static PushIdType valueOf(int type) {
            switch(type) {
                case 0:
                    return IOS;
                case 1:
                    return ANDROID;
                case 2:
                    return ANDROID_GCM;
                default:
                    return null;
            }
        }
    }

    public static enum PushType {
        IM_PUSH(0),
        SESSION_PUSH(1);

        private int mValue;

        public int value() {
            return mValue;
        }

        private PushType(int value) {
            mValue = value;
        }

        /**
         * 0 gives IM_PUSH and 1 gives SESSION_PUSH, while other codes give null, so
         * IM_PUSH.value() round-trips to IM_PUSH.
         */
        public static PushType valueOf(int type) {
            switch(type) {
                case 0:
                    return IM_PUSH;
                case 1:
                    return SESSION_PUSH;
                default:
                    return null;
            }
        }
    }
}
