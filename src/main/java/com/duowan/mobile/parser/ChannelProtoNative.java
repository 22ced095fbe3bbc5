/*
 * Declares the Java side of a native channel codec. Most static methods are native, take plain
 * Java values and return the encoded request as a byte array, while parseProto decodes received
 * bytes into an IProto. The one Java method, toAddRemoveFavoriteReq with an enum, unwraps the enum
 * to its int code and calls the native overload. Native methods are bound at run time, so calling
 * any of them before the library that implements them is loaded throws UnsatisfiedLinkError.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

public class ChannelProtoNative {
    static public native byte[] toUserFlowerQueryReq(int uids[]);

    static public native byte[] toFlowerGiftReq(int sendUid, int recvUid);

    static public native IProto parseProto(byte[] data);

    /**
     * Calls op.value() first, so a null op throws NullPointerException before anything reaches
     * native code.
     */
    static public byte[] toAddRemoveFavoriteReq(ChannelProtoParser.FavoriteOp op, int fid) {
        return toAddRemoveFavoriteReq(op.value(), fid);
    }


    /**
     * This overload is chosen by the int argument, and the enum wrapper above funnels into it.
     */
    static public native byte[] toAddRemoveFavoriteReq(int op, int fid);

    static public native byte[] toBindVideoRoomReq(int sid);

    static public native byte[] toFavoriteReq();

    static public native byte[] toSessionOnlineCountReq(int sid);

    static public native byte[] toSubscribeSessionPushReq(boolean b);

    static public native byte[] toSessionCardReq(int[] sids);

    static public native byte[] toGuildReq(int uid);

    static public native byte[] toAppInfoReq(int appId, int platform);

    static public native byte[] toAppSubscribeReq(int appId);

    static public native void setDir(String dir);

    static public native byte[] toSessionUserInfoReq(int[] uids);

    static public native byte[] toSearchChannelByNameReq(String keyword, int asc, int records);

    static public native byte[] toSessionFaceReq();

    static public native byte[] toSessionTemplateReq(int cid);

    static public native byte[] toSubSessionListAllReq();

    static public native byte[] toJoinSessionReq(int sid, int ssid, int templateId, boolean disableUplink, boolean showOneself);

    static public native byte[] toQuitSessionReq(int sid);

    static public native byte[] toSubSessionDetailReq(int ssid);

    static public native byte[] toSubSessionUserListReq(int ssid);

    static public native byte[] toSubSessionNamesReq(int[] ssids);

    static public native byte[] toVisitSubsession(int ssid, String liveId);

    static public native byte[] toSessionMicqueueStatusReq(int sid);

    static public native byte[] toSessionMicqueueJoin(int sid);

    static public native byte[] toSessionMicqueueLeave(int sid);

    /**
     * Two overloads share this name and Java picks between them by parameter types. This one is
     * the only one taking Strings, while the next takes eight ints.
     */
    static public native byte[] toVideoRecordReq(int appId, int context, String uploader, String channelName,
            int version, int uid, int channelId, int subChannelId);

    /**
     * All eight parameters are int, so only argument order separates them, and swapping, say,
     * videoHeight and videoWidth compiles without error.
     */
    static public native byte[] toVideoRecordReq(
            int bitrateKbps,
            int sampleRateLimitBps,
            int videoBandwidthLimitKbps,
            int audioBandwidthLimitKbps,
            int videoFps,
            int videoHeight,
            int videoWidth,
            int bestCaptureAudioSampleRate);

    /**
     * Runs of same-typed parameters, such as gameBrandId through hostNames or metaData1 through
     * metaData4, mean a swapped pair of arguments compiles without error.
     */
    static public native byte[] toVideoRecordStopReq(
            int sessionId,
            String recordMessage,
            String thumbnailUrl,
            String thumbnailFormat,
            int thumbnailSize,
            ChannelProtoParser.VideoRecordPerformerInfo[] infos,
            String additionalPerformer,
            String gameBrandId,
            String gameId,
            String deductionInfo,
            String hostNames,
            String[] tags,
            int lowSpec,
            boolean enableYYShareThumbnail,
            boolean enableAutoUrlThumbnail,
            String feedId,
            int metaData1,
            int metaData2,
            int metaData3,
            int metaData4);

    static public native byte[] toVideoStartReq(
            String desc,
            int token,
            int uid,
            int mode,
            byte[] ext,
            boolean disableAudioUplink);

    static public native byte[] toVideoStopReq();

    static public native byte[] toGetSessionVideoInfo(int cid);

    static public native byte[] toSessionLeaveGuildReq(int sid);

    static public native byte[] toUpdateVideoRecordConfigReq(
            int videoBandwidthLimitKbps,
            int videoHeight,
            int videoWidth,
            int videoFps,
            int bestCaptureAudioSampleRate);

    static public native byte[] toUpdateVideoDescriptionReq(String desc);

    static public native byte[] toQueryVideoRoomReq();

    /**
     * The text length is passed separately from the byte array rather than taken from
     * ntext.length.
     */
    static public native byte[] toTextChatPublish(int fromUid, byte[] ntext, int ntextLen, int appId, int ntf);
}
