/*
 * Models the one-on-one call messages. doDataParser hands the raw bytes to
 * CallProtoNative.nativeParse and returns whatever IProto it builds. YYCallProto and its
 * subclasses are the result shapes, and each names itself through getUri with a constant of
 * YYCallProto.Type. The nested enums turn integer codes from the payload into named results,
 * responses and events, returning null for unknown codes. The two top-level enums,
 * IncomingCallAckResponse and CancelReqReason, also give their code back through value().
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

public class CallProtoParser extends BaseNativeParser {
    @Override
    public IProto doDataParser(byte[] obyteArray) {
        // Parsing happens entirely in the native method and its return value is passed straight
        // back, so any null it returns reaches the caller.
        return CallProtoNative.nativeParse(obyteArray);
    }

    public static class YYCallProto implements IProto {
        public static enum Type {
            INVALID_PROTOCOL_VALUE,
            SESSION_1ON1_CALL_ACK,
            SESSION_1ON1_JOIN_ACK,
            SESSION_1ON1_CALL_RESPONSE,
            SESSION_1ON1_CANCEL_ACK,
            SESSION_1ON1_EVENT,
            SESSION_1ON1_INCOMING_CALL_REQ,
        }

        /**
         * Base answer for a message with no more specific subclass. Each subclass overrides getUri
         * with its own Type constant, which is how callers tell the parsed messages apart.
         */
        @Override
        public Type getUri() {
            return Type.INVALID_PROTOCOL_VALUE;
        }
    }

    public static class Session1On1IncomingCallReq extends YYCallProto {
        /**
         * Fields are boxed, so one that is never assigned stays null, and unboxing it to int
         * throws NullPointerException.
         */
        public Integer top_sid;
        public Integer caller_uid;
        public Integer version;

        public Type getUri() {
            return Type.SESSION_1ON1_INCOMING_CALL_REQ;
        }
    }

    public static class Session1On1CallResponse extends YYCallProto {
        public static enum Response {
            ACCEPT,//接受
            REJECT;//拒绝

            /**
             * Maps 0 to ACCEPT and 1 to REJECT; any other code yields null. This overloads the
             * enum's built-in valueOf(String), so the argument type picks which one runs.
             */
            public static Response valueOf(int response) {
                switch (response) {
                    case 0:
                        return ACCEPT;
                    case 1:
                        return REJECT;
                    default:
                        return null;
                }
            }
        }

        public Response response;
        public Integer callee_uid;

        public Type getUri() {
            return Type.SESSION_1ON1_CALL_RESPONSE;
        }
    }

    public static class Session1On1CancelAck extends YYCallProto {
        public static enum Result {
            SUCCESS,
            UNKNOWN_ERROR,
            INVALID_REQ,
            SERVER_FAILURE;

            /**
             * Codes 0 to 3 follow declaration order, for example 2 gives INVALID_REQ; anything
             * else gives null.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return UNKNOWN_ERROR;
                    case 2:
                        return INVALID_REQ;
                    case 3:
                        return SERVER_FAILURE;
                    default:
                        return null;
                }
            }
        }

        public Result result;
        public Integer uid;

        public Type getUri() {
            return Type.SESSION_1ON1_CANCEL_ACK;
        }
    }

    public static class Session1On1Event extends YYCallProto {
        public static enum Event {
            CANCELLED,
            HANG_UP,
            OUT_OF_SERVICE,
            PAUSE,
            BUSY;

            /**
             * Codes start at 1, not 0: 1 gives CANCELLED, 2 HANG_UP, 3 OUT_OF_SERVICE and 4 BUSY,
             * so an event of 0 or above 4 gives null.
             */
            public static Event valueOf(int event) {
                switch (event) {
                    case 1:
                        return CANCELLED;
                    case 2:
                        return HANG_UP;
                    case 3:
                        return OUT_OF_SERVICE;
                    case 4:
                        return BUSY;
                    default:
                        return null;
                }
            }
        }
        public Integer top_sid;
        public Integer peer_uid;
        public Event event;

        public Type getUri() {
            return Type.SESSION_1ON1_EVENT;
        }
    }

    public static class Session1On1JoinAck extends YYCallProto {
        public static enum Result {
            SUCCESS,
            FAIL_SMANAGER,
            FAIL_SIGNAL,
            BROKEN_SIGNAL;

            /**
             * Codes 0 to 3 follow declaration order, so 1 gives FAIL_SMANAGER; other codes give
             * null.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return FAIL_SMANAGER;
                    case 2:
                        return FAIL_SIGNAL;
                    case 3:
                        return BROKEN_SIGNAL;
                    default:
                        return null;
                }
            }
        }

        public Result result;
        public Integer top_sid;
        public Integer asid;
        public Integer peer_id;
        public List<LoginProtoParser.ServerInfo> media_proxy;
        public Integer time_stamp;

        public Type getUri() {
            return Type.SESSION_1ON1_JOIN_ACK;
        }
    }

    public static class Session1On1CallAck extends YYCallProto {
        public static enum Result {
            SUCCESS,
            UNKNOWN_ERROR,
            INVALID_REQ,
            SERVER_FAILURE;

            /**
             * Uses the same code table as Session1On1CancelAck.Result but is a separate enum type,
             * so the two results cannot be compared or passed for one another.
             */
            public static Result valueOf(int result) {
                switch (result) {
                    case 0:
                        return SUCCESS;
                    case 1:
                        return UNKNOWN_ERROR;
                    case 2:
                        return INVALID_REQ;
                    case 3:
                        return SERVER_FAILURE;
                    default:
                        return null;
                }
            }
        }

        public Integer callee_uid;
        public Result  result;
        public Integer top_sid;

        public Type getUri() {
            return Type.SESSION_1ON1_CALL_ACK;
        }
    }

    /**
     * Unlike the nested result enums, this one stores its code explicitly, so value() returns it
     * even if constants are reordered. valueOf reverses it, and codes other than 0x00 and 0x01
     * give null.
     */
    public enum IncomingCallAckResponse {
        ACCEPT(0x00),
        REJECT(0x01);

        private int value;

        private IncomingCallAckResponse(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static IncomingCallAckResponse valueOf(int value) {
            switch (value) {
                case 0x00:
                    return ACCEPT;
                case 0x01:
                    return REJECT;
                default:
                    return null;
            }
        }
    }

    /**
     * Round-trips a code through value() and valueOf: BUSY.value() is 0x02 and valueOf(0x02) is
     * BUSY, while 0x03 gives null.
     */
    public enum CancelReqReason {
        EXIT(0x00),
        FAIL_JOIN(0x01),
        BUSY(0x02);

        private int value;

        private CancelReqReason(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static CancelReqReason valueOf(int value) {
            switch (value) {
                case 0x00:
                    return EXIT;
                case 0x01:
                    return FAIL_JOIN;
                case 0x02:
                    return BUSY;
                default:
                    return null;
            }
        }
    }
}
