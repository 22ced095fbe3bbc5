/*
 * Encodes and decodes the little-endian binary messages of this protocol and holds the numeric URI
 * and service-id constants that tag each message type. protoToByteBuffer frames a Marshallable
 * behind a 10-byte header, and the peek and skip methods read that header back without decoding
 * the body. The static marshall, unMarshall and size helpers serialise length-prefixed byte
 * arrays, strings, vectors and integer-keyed maps. Each Marshallable's size and marshall methods
 * are expected to build on these helpers, so a buffer sized from the calc methods holds exactly
 * what the matching marshall writes.
 */
package com.yy.sdk.proto;

import android.annotation.SuppressLint;

import com.yy.sdk.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Vector;

public class IProtoHelper {
    /**
     * Written into the 2-byte result field of each header that protoToByteBuffer builds; peekRes
     * reads that field back.
     */
    public static final short RES_SUCCESS = 200;

    /**
     * Header length: 4-byte total length + 4-byte URI + 2-byte result = 10; the length field
     * counts these bytes too, and skipHeader jumps past them.
     */
    public static final int HEAD_LEN = 10;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SVID
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int LBS_SVID = 0x01;
    public static final int IMLINKD_SVID = 0x17;
    public static final int LINKD_SVID = 0x04;
    public static final int IMDB_SVID = 0x1d;
    public static final int IMCHAT2D_SVID = 0x20;
    public static final int IMTRANS_SVID = 0x24;
    public static final int AUDIO_SVID = 0xc8;
    public static final int IMOFFLINEMSGV2_SVID = 0xB4;
    public static final int IMLINK_SUBSCRIBE = 0x82;
    public static final int IMGROUPCHAT_SVID = 0x83;


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // LBS
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PExchangeKeyLBSResURI = 2049;
    public static final int PLoginLBSURI = 256513;
    public static final int PPushServerPingURI = 258561;
    public static final int PPushServerPingResURI = 258817;
    public static final int PGetPINCodeURI = 256001;
    public static final int PGetPINCodeResURI = 256257;
    public static final int PYYCallLoginlbsResURI = 256769;
    public static final int PYYCallCheckVersionURI = 259841;
    public static final int PYYCallCheckVersionResURI = 260097;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // impush
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PExchangeKeyURI = 4356;
    public static final int PExchangeKeyResURI = 5380;
    public static final int PProxyClientPingURI = 109256;
    public static final int PProxyClientPingResURI = 109512;
    public static final int PLoginFSProxyURI = 108232;
    public static final int PLoginFSProxyResURI = 108488;
    public static final int PPrepareGetFileReqURI = 104392;
    public static final int PPrepareGetFileResURI = 104648;
    public static final int PGetFileReqURI = 105928;
    public static final int PGetFileResURI = 106184;
    public static final int PAllocateFSProxyReqURI = 107208;
    public static final int PAllocateFSProxyResURI = 107464;
    public static final int PGetFileLocationURI = 107720;
    public static final int PGetFileLocationResURI = 107976;
    public static final int PGetFileFinishURI = 106440;
    public static final int PPrepareUploadFileReqURI = 102856;
    public static final int PPrepareUploadFileResURI = 103112;
    public static final int PTransferFileURI = 103368;
    public static final int PTransferFileAckURI = 103624;
    public static final int PTransferFileFinishURI = 103880;
    public static final int PTransferFileFinishAckURI = 104136;
    public static final int PCheckConnectionURI = 9416;
    public static final int PCheckConnectionAckURI = 9672;
    public static final int PTransparentTrasmitMsgURI = 10696;
    public static final int PTransparentTrasmitMsgAckURI = 10952;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // linkd
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 绑定第三方应用请求的协议uri
     */
    public static final int PCS_BindYYReqURI = 136221;
    /**
     * 绑定第三方应用应答的协议uri
     */
    public static final int PCS_BindYYResURI = 136477;
    public static final int PSC_PingCheckConnURI = 128279;
    public static final int PSC_PingResCheckConnURI = 128535;

    public static final int PCS_LoginLinkdURI = 512791;
    public static final int PCS_LoginLinkdResURI = 513047;

    public static final int PCS_PrepareLoginLinkdURI = 512279;
    public static final int PCS_PrepareLoginLinkdResURI = 512535;

    public static final int PCS_LoginLbsURI = 0x7D101;
    /**
     * The response URI is derived as the request URI plus 0x100, so 0x7D101 gives 0x7D201.
     */
    public static final int PCS_LoginLbsResURI = PCS_LoginLbsURI + 0x100;

    public static final int PCS_ForwardToUserURI = 512292;
    public static final int PCS_ForwardToUserAckURI = 512804;

    public static final int PCS_WrapRequestURI = 0x10a17;
    public static final int PCS_GlobalKickURI = 34839;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // impushchat2d
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PRequestChannel2URI = 4552;
    public static final int PRequestChannel2ResURI = 4808;
    public static final int PJoinChannel2URI = 5064;
    public static final int PReGetMediaServerURI = 5576;
    public static final int PReGetMediaServerResURI = 5832;
    public static final int PStartCallURI = 6088;
    public static final int PStartCallResURI = 6600;
    public static final int PStopCallURI = 6344;
    public static final int PStartCallConfirmURI = 8648;
    public static final int PJoinChannelResURI = 1224;
    public static final int PJoinChannelStringURI = 11208;
    public static final int PJoinChannelStringResURI = 11464;
    public static final int PLeaveChannelURI = 1480;
    public static final int PLeaveChannelResURI = 1736;
    public static final int PContractAckURI = 7368;
    public static final int PAlertingURI = 7112;
    public static final int PStartCallConfirmAckURI = 8904;
    public static final int PChangeInfoURI = 8136;
    public static final int PChangeInfoAckURI = 8392;
    public static final int PStopCallAckURI = 9160;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // contacts / user info
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PCS_SyncContactsReqURI = 128285;
    public static final int PCS_SyncContactsResURI = 128541;
    public static final int PCS_GetContactPhoneReqURI = 129821;
    public static final int PCS_GetContactPhoneResURI = 130077;
    public static final int PCS_UpdateContactsReqURI = 129309;
    public static final int PCS_UpdateContactsResURI = 129565;
    public static final int PCS_SyncContactsFinishURI = 128797;
    public static final int PCS_SyncContactsFinishAckURI = 129053;
    public static final int PCS_GetContactListVersionReqURI = 130333;
    public static final int PCS_GetContactListVersionResURI = 130589;
    public static final int PCS_SyncYYContactVersionReqURI = 135453;
    public static final int PCS_SyncYYContactVersionResURI = 135709;
    public static final int PCS_SyncYYContactReqURI = 134941;
    public static final int PCS_SyncYYContactResURI = 135197;
    public static final int PCS_AddBuddyURI = 133149;
    public static final int PCS_AddYYBuddyURI = 135965;
    public static final int PCS_UpdateUserInfoURI = 133405;
    public static final int PCS_UpdateUserInfoResURI = 133661;
    public static final int PCS_UpdateHeadIconReqURI = 130845;
    public static final int PCS_UpdateHeadIconResURI = 131101;
    public static final int PCS_GetHeadIconReqURI = 131357;
    public static final int PCS_GetHeadIconResURI = 131613;
    public static final int PCS_GetBuddyUInfoVersionReqURI = 132125;
    public static final int PCS_GetBuddyUInfoVersionResURI = 132381;
    public static final int PCS_UpdateHeadIconFinishReqURI = 132637;
    public static final int PCS_UpdateHeadIconFinishResURI = 132893;
    public static final int PCS_FetchUserInfoURI = 133917;
    public static final int PCS_FetchUserInfoResURI = 134173;
    public static final int PCS_BuddyIconChangeURI = 131869;
    public static final int PCS_FetchAppUserInfoURI = 513060;
    public static final int PCS_FetchAppUserInfoResURI = 513316;
    public static final int PCS_GetAppUserInfoByUidURI = 514333;
    public static final int PCS_GetAppUserInfoByUidResURI = 514589;

    public static final int PCS_GetContactStatusReqURI = 0xc924;
    public static final int PCS_GetContactStatusResURI = 0xca24;

    public static final int PCS_GetContactStatusByPhoneNoReqURI = 0xcb24;
    public static final int PCS_GetContactStatusByPhoneNoResURI = 0xcc24;
    /**
     * 通知用户状态改变
     */
    public static final int PCS_BuddyStatusChange_ToClientURI = 0x321D;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 讨论组
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PCS_GetGroupChatOnlineURI = 10371;
    public static final int PCS_GetGroupChatOnlineResURI = 10627;

    public static final int PCS_BindGroupChatURI = 0x2D83;
    public static final int PCS_BindGroupChatResURI = 0x2E83;

    public static final int PCS_GetGroupChatStatusURI = 0x2B83;

    public static final int PCS_GetGroupChatUserListURI = 1667;
    public static final int PCS_GetGroupChatUserListResURI = 1923;

    //  主动向客户端发送数据消息
    public static final int PCS_GroupChatPushDataURI = 10883;

    //  创建讨论组
    public static final int PCS_ApplyCreateGroupChatURI = 387;
    //  创建讨论组 回应结果
    public static final int PCS_ApplyCreateGroupChatResURI = 643;

    public static final int PCS_ApplyInviteGroupChatURI = 899;
    public static final int PCS_ApplyInviteGroupChatResURI = 1155;

    public static final int PCS_LeaveGroupChatURI = 2691;
    public static final int PCS_LeaveGroupChatToServerURI = 2179;

    /**
     * 群信息传递协议
     */
    public static final int PCS_GroupChatTransmitMsgURI = 9347;
    public static final int PCS_GroupChatTransmitMsgResURI = 9603;
    /**
     * 群信息传递协议
     */
    public static final int PCS_GroupChatMessageURI = 2947;
    public static final int PCS_GroupChatMessageMemberResURI = 3203;
    //群成员上下线消息推送
    public static final int PCS_GroupChatStatusURI = 11395;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IMlinkd 多聊
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PCS_MultiRouteChatMsgURI = 0x0D20;
    public static final int PCS_MultiRouteChatMsgResURI = 0x0E20;
    public static final int PSS_MultiRouteChatMsgURI = 0x0F20;
    public static final int PSS_MultiRouteChatMsgResURI = 0x1020;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 上传离线消息（Normal Msg）
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 离线消息请求URI（4 bytes）
     */
    public static final int PCS_OfflineMsgRequestNormalURI = 0x05B4;

    /**
     * 离线消息请求URI 应答（4 bytes）
     */
    public static final int PCS_OfflineMsgRequestNormalResURI = 0x06B4;

    /**
     * 接收消息成功ACK(4bytes)
     */
    public static final int PCS_OfflineMsgNormalACKURI = 0x07B4;

    /**
     * 上传消息成功ACK (4bytes)
     */
    public static final int PSC_OfflineMsgUploadResV2URI = 0x01B4;

    /**
     * 上传离线消息(Normal Msg) (4bytes)
     */
    public static final int PCS_OfflineMsgUploadForceV2URI = 0x00B4;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 其它
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PCS_ImKickURI = 1047;

    public static final int PCS_ForwardToPeerURI = 0x924;

    public static final int PCS_PingImLinkdReqURI = 791;

    public static final int PCS_BroadcastURI = 292;

    public static final int PCS_IMSleepPingURI = 11799;
    /**
     * Derived the same way as PCS_LoginLbsResURI: request URI plus 0x100.
     */
    public static final int PCS_IMSleepPingResURI = PCS_IMSleepPingURI + 0x100;

    //服务器下发消息到达协议
    public static final int PCS_OnMessageArriveServerURI = 0x1520;

    public static final int PCS_ChatMsg2URI = 0x320;
    public static final int PCS_ChatMsgRes2URI = 0x220;
    public static final int PCS_SubcribeURI = 0x182;

    /**
     * Frames msg as one complete message: header first, then msg's own encoding, and returns it
     * ready to read from position 0. Example: a body whose size() is 6 gives a 16-byte buffer
     * whose first int is 16.
     */
    public static ByteBuffer protoToByteBuffer(int uri, Marshallable msg) {
        int size = msg.size();
        // Capacity is exactly body plus header, so msg.size() must equal what msg.marshall writes
        // or the puts overflow the buffer.
        ByteBuffer bb = ByteBuffer.allocate(size + HEAD_LEN);
        // The byte order must be set before any multi-byte put; msg.marshall then writes into the
        // same little-endian buffer.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(size + HEAD_LEN);
        bb.putInt(uri); // uri
        bb.putShort(RES_SUCCESS);
        // marshall returns the buffer to keep using, so the result replaces bb rather than being
        // ignored.
        bb = msg.marshall(bb);
        // Flip sets the limit to the bytes written and rewinds to 0, so a reader sees the whole
        // framed message.
        bb.flip();
        return bb;
    }

    /**
     * Moves to the first body byte by absolute position, wherever the buffer currently stands; the
     * limit must be at least 10 or ByteBuffer.position throws.
     */
    public static void skipHeader(ByteBuffer bb) {
        bb.position(HEAD_LEN);
    }

    /**
     * Absolute get at offset 4, so the buffer's position is unchanged and the body can still be
     * decoded afterwards; forcing little-endian order is a lasting side effect on the buffer.
     */
    public static int peekUri(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        final int uri = message.getInt(4);
        return uri;
    }

    /**
     * Reads the total-length field at offset 0 with an absolute get; the value includes the 10
     * header bytes.
     */
    public static int peekLength(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        final int len = message.getInt(0);
        return len;
    }

    /**
     * Reads the 2-byte result field at offset 8 without moving the position; compare it with
     * RES_SUCCESS.
     */
    public static short peekRes(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        final short res = message.getShort(8);
        return res;
    }

    /*
     * protocol format for byte array: 2 bytes length + bytes
     */
    public static void marshall(ByteBuffer bb, byte[] data) {
        if (data != null) {
            // The count is stored as a signed 16-bit value; calcMarshallSize(byte[]) gives the
            // matching 2 + length.
            bb.putShort((short) data.length);
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    public static void marshall(ByteBuffer bb, String string) {
        // Null and empty strings both encode as a zero length; otherwise the length is the byte
        // count of the default-charset encoding, which can exceed the character count.
        if (string != null && string.length() > 0) {
            byte[] data = string.getBytes();
            bb.putShort((short) data.length);
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    /**
     * Reads the 2-byte-length format written by marshall(ByteBuffer, String) and returns a new
     * String from those bytes, or null when the length is 0.
     */
    public static String unMarshall(ByteBuffer bb, String string) throws InvalidProtocolData {
        try {
            short byteLen = bb.getShort();
            String data = null;
            // A negative length is rejected with InvalidProtocolData(1) before any allocation.
            if (byteLen >= 0 && byteLen <= 1024 * 256)  //防止读到网络错包
            {
                if (byteLen > 0) {
                    byte[] str = new byte[byteLen];
                    // If fewer than byteLen bytes remain, this get throws
                    // BufferUnderflowException, which the catch below turns into
                    // InvalidProtocolData.
                    bb.get(str);
                    data = new String(str);
                }
            } else {
                throw new InvalidProtocolData(1);
            }
            return data;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * Mirror of marshall(ByteBuffer, byte[]); the second argument only selects this overload, and
     * inside this file it is always passed as (byte[]) null. A zero length gives null, not an
     * empty array.
     */
    public static byte[] unMarshall(ByteBuffer bb, byte[] data) throws InvalidProtocolData {
        try {
            short byteLen = bb.getShort();
            byte[] value = null;
            // Negative lengths fail here with InvalidProtocolData(1); a length greater than the
            // bytes left fails at the get below as an underflow.
            if (byteLen >= 0 && byteLen <= 1024 * 256)  //防止读到网络错包
            {
                if (byteLen > 0) {
                    value = new byte[byteLen];
                    bb.get(value);
                }
            } else {
                throw new InvalidProtocolData(1);
            }
            return value;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * Matches marshall(ByteBuffer, byte[]): a 3-byte array needs 5 bytes, null needs 2.
     */
    public static int calcMarshallSize(byte[] byteArray) {
        return byteArray != null ? 2 + byteArray.length : 2;
    }

    public static int calcMarshallSize(String string) {
        // Uses the same default-charset bytes as marshall(ByteBuffer, String), so "ab" needs 4 and
        // null needs 2.
        return string != null ? 2 + string.getBytes().length : 2;
    }

    /*
     * protocol format for vector: 4 bytes elem count + elements' marshall size
     */
    public static <T> ByteBuffer marshall(ByteBuffer bb, Vector<T> data, Class<T> elemClass) {
        // Null and empty vectors are written identically, as a count of 0, so a reader gets an
        // empty vector either way.
        if (data == null || data.size() == 0) {
            bb.putInt(0);
        } else {
            bb.putInt(data.size());
            for (T elem : data) {
                if (elemClass == Integer.class) {
                    bb.putInt((Integer) elem);
                } else if (elemClass == Short.class) {
                    bb.putShort((Short) elem);
                } else if (elemClass == Long.class) {
                    bb.putLong((Long) elem);
                } else if (elemClass == String.class) {
                    // String elements use the 4-byte length prefix of marshalString, unlike
                    // marshall(ByteBuffer, String), while byte[] elements keep the 2-byte prefix;
                    // unMarshall and calcMarshallSize(Vector) follow the same split.
                    marshalString(bb, (String) elem);
                } else if (elemClass == byte[].class) {
                    marshall(bb, (byte[]) elem);
                } else if (elem instanceof Marshallable) {
                    bb = ((Marshallable) elem).marshall(bb);
                } else {
                    // By the time this throws, the count and any earlier elements are already in
                    // the buffer.
                    throw new RuntimeException("unable to marshal element of class " + elemClass.getName());
                }
            }
        }
        return bb;
    }

    /**
     * @param bb        ByteBuffer
     * @param data      not read; a new vector is always returned
     * @param elemClass Integer, Short, Long, String, byte[] or a Marshallable class
     * @return new vector with the read elements, or null if elemClass is not supported
     * @throws InvalidProtocolData
     */
    public static <T> Vector<T> unMarshall(ByteBuffer bb, Vector<T> data, Class<T> elemClass) throws InvalidProtocolData {
        // Reads the 4-byte count and then that many elements into a fresh vector, using the same
        // per-type formats as marshall(ByteBuffer, Vector, Class).
        Vector<T> vec = new Vector<T>();
        try {
            int elemCount = bb.getInt();
            // A count above 512 is rejected before reading any element; a negative count skips the
            // loop and yields an empty vector.
            if (elemCount > 512) {
                throw new InvalidProtocolData(1);
            }
            for (int i = 0; i < elemCount; ++i) {
                try {
                    T elem = null;
                    if (elemClass == Integer.class) {
                        elem = (T) (Integer) bb.getInt();
                    } else if (elemClass == Short.class) {
                        elem = (T) (Short) bb.getShort();
                    } else if (elemClass == Long.class) {
                        elem = (T) (Long) bb.getLong();
                    } else if (elemClass == String.class) {
                        elem = (T) unMarshallString(bb);
                    } else if (elemClass == byte[].class) {
                        elem = (T) unMarshall(bb, (byte[]) null);
                    } else {
                        // Marshallable classes need an accessible no-argument constructor; if
                        // instantiation fails, the exception is printed and that element is left
                        // out, so the vector can end up shorter than the count.
                        elem = elemClass.newInstance();
                        if (elem instanceof Marshallable) {
                            ((Marshallable) elem).unmarshall(bb);
                        } else {
                            Log.e("lorlator-lbs", "IProtoHelper::unMarshall invalid elemClass type " + elemClass.getName());
                            // Returns null after reading the count and any earlier elements, so
                            // the buffer position is not where it started.
                            return null;
                        }
                    }
                    vec.add(elem);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData ex) {
            throw ex;
        }
        return vec;
    }

    /**
     * Counts 4 for the element count plus each element's encoded size, using the same per-type
     * rules as marshall. That is 4 per Integer, 2 per Short, 8 per Long, 4 plus its bytes per
     * String and 2 plus its bytes per byte[]. Example: three Shorts give 4 + 3 × 2 = 10.
     */
    public static <T> int calcMarshallSize(Vector<T> data) {
        int size = 4; // elem count
        if (data != null) {
            for (T elem : data) {
                if (elem instanceof Integer) {
                    size += 4;
                } else if (elem instanceof Short) {
                    size += 2;
                } else if (elem instanceof Long) {
                    size += 8;
                } else if (elem instanceof Marshallable) {
                    size += ((Marshallable) elem).size();
                } else if (elem instanceof String) {
                    size += calcStringSize((String) elem);
                } else if (elem instanceof byte[]) {
                    size += calcMarshallSize((byte[]) elem);
                } else {
                    // An unsupported element stops the count, so the result covers only the
                    // elements before it.
                    Log.e("lorlator-lbs", "IProtoHelper::calcMarshallSize invalid T type.");
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Writes a 4-byte entry count and then, for each key in keySet order, the key followed by its
     * value.
     */
    public static <T> ByteBuffer marshall(ByteBuffer bb, Map<Integer, T> data, Class<T> elemClass) {
        if (data == null || data.size() == 0) {
            bb.putInt(0);
        } else {
            bb.putInt(data.size());

            for (Integer key : data.keySet()) {
                // Keys are always written as 4-byte ints; read them back with keyClass
                // Integer.class in unMarshall(ByteBuffer, Map, Class, Class).
                bb.putInt(key);
                T elem = data.get(key);
                if (elemClass == Integer.class) {
                    bb.putInt((Integer) elem);
                } else if (elemClass == Short.class) {
                    bb.putShort((Short) elem);
                } else if (elemClass == Long.class) {
                    bb.putLong((Long) elem);
                } else if (elem instanceof Marshallable) {
                    bb = ((Marshallable) elem).marshall(bb);
                } else if (elem instanceof String) {
                    marshalString(bb, (String) elem);
                } else if (elem instanceof byte[]) {
                    marshall(bb, (byte[]) elem);
                } else {
                    throw new RuntimeException("unable to marshal element of type " + elemClass.getName());
                }
            }
        }
        return bb;
    }

    /**
     * Reads an entry count and then key and value pairs into the caller's map; entries already in
     * out are kept, and a repeated key replaces the earlier value through put.
     */
    @SuppressLint("UseSparseArrays")
    public static <K, T> void unMarshall(ByteBuffer bb, Map<K, T> out, Class<K> keyClass, Class<T> elemClass) throws InvalidProtocolData {
        try {
            int elemCount = bb.getInt();
            // The same cap of 512 as the vector reader; a negative count reads nothing.
            if (elemCount > 512) {
                throw new InvalidProtocolData(1);
            }

            for (int i = 0; i < elemCount; ++i) {
                K key;
                // 读key
                if (keyClass == Short.class) {
                    key = (K) (Short) bb.getShort();
                } else if (keyClass == Integer.class) {
                    key = (K) (Integer) bb.getInt();
                } else if (keyClass == Long.class) {
                    key = (K) (Long) bb.getLong();
                } else if (keyClass == byte[].class) {
                    key = (K) unMarshall(bb, (byte[]) null);
                } else {
                    throw new IllegalStateException("unMarshall Map but unknown key type: " + keyClass.getName());
                }
                // 读value
                try {
                    T elem;
                    if (elemClass == Integer.class) {
                        elem = (T) (Integer) bb.getInt();
                    } else if (elemClass == Short.class) {
                        elem = (T) (Short) bb.getShort();
                    } else if (elemClass == Long.class) {
                        elem = (T) (Long) bb.getLong();
                    } else if (elemClass == String.class) {
                        elem = (T) unMarshallString(bb);
                    } else if (elemClass == byte[].class) {
                        elem = (T) unMarshall(bb, (byte[]) null);
                    } else {
                        // Marshallable values need an accessible no-argument constructor; if
                        // instantiation fails, the exception is printed and that entry is not
                        // added to out.
                        elem = elemClass.newInstance();
                        if (elem instanceof Marshallable) {
                            ((Marshallable) elem).unmarshall(bb);
                        } else {
                            throw new IllegalStateException("unMarshall Map but unknown value type: " + elemClass.getName());
                        }
                    }
                    out.put(key, elem);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData ex) {
            throw ex;
        }
    }

    /**
     * Counts 4 for the entry count plus each key and value size. Example: one Integer key mapped
     * to a Short gives 4 + 4 + 2 = 10.
     */
    public static <K, T> int calcMarshallSize(Map<K, T> data) {
        int size = 4; // elem count
        if (data != null) {
            for (Map.Entry<K, T> e : data.entrySet()) {
                K key = e.getKey();
                // calc key size
                if (key instanceof Short) {
                    size += 2;
                } else if (key instanceof Integer) {
                    size += 4;
                } else {
                    // Unlike the vector version, an unsupported key or value type throws here
                    // instead of logging and stopping.
                    throw new IllegalStateException("calcMarshallSize Map but unknown key type: " + key.getClass().getName());
                }
                // calc value size
                T value = e.getValue();
                if (value instanceof Integer) {
                    size += 4;
                } else if (value instanceof Short) {
                    size += 2;
                } else if (value instanceof Marshallable) {
                    size += ((Marshallable) value).size();
                } else if (value instanceof byte[]) {
                    size += calcMarshallSize((byte[]) value);
                } else {
                    throw new IllegalStateException("calcMarshallSize Map but unknown value type: " + value.getClass().getName());
                }
            }
        }
        return size;
    }

    /**
     * protocol format for String: 4 bytes length + bytes
     */
    public static void marshalString(ByteBuffer bb, String data) {

        // Null and empty strings both write a length of 0; calcStringSize gives the matching 4 +
        // byte count.
        if (data != null) {
            byte[] bytes = data.getBytes();
            bb.putInt(bytes.length);
            bb.put(bytes);
        } else {
            bb.putInt(0);
        }
    }

    /**
     * Reads the 4-byte-length format of marshalString; a length of 0 gives null, not an empty
     * string.
     */
    public static String unMarshallString(ByteBuffer bb) throws InvalidProtocolData {
        try {
            String str = null;
            int byteLen = bb.getInt();
            // Accepts lengths from 0 to 262144 (256 × 1024) bytes; a negative or larger length
            // throws InvalidProtocolData(1) before allocating.
            if (byteLen >= 0 && byteLen <= 1024 * 256)  //防止读到网络错包
            {
                if (byteLen > 0) {
                    byte[] data = new byte[byteLen];
                    bb.get(data);
                    str = new String(data);
                }
            } else {
                throw new InvalidProtocolData(1);
            }
            return str;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    public static int calcStringSize(String str) {
        // Example: "abc" needs 4 + 3 = 7 bytes; null or empty needs 4.
        return (str != null && str.length() > 0) ? 4 + str.getBytes().length : 4;
    }

}
