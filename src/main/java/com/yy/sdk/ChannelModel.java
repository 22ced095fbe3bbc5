/*
 * Turns each channel request into one native call named by an operation id: joining, leaving and
 * switching channels, channel and member queries, public chat, the mic queue, video streams and
 * mp3 accompaniment. joinChannel and changeSubChannel fill a PackHelper themselves and hand its
 * array to Core.callNative. Every other method passes its arguments to Core.call, which pushes
 * them in order and returns a reader over the native reply, or null when there is none. Getters
 * turn a null reply into 0, false or null rather than throwing, so those values can also mean that
 * no answer came back.
 */
package com.yy.sdk;

import com.yy.sdk.TypeInfo.ChannelRole;
import com.yy.sdk.TypeInfo.ChannelTextStatus;
import com.yy.sdk.TypeInfo.ChannelUserInformation;
import com.yy.sdk.TypeInfo.HistoryChannelInfo;
import com.yy.sdk.TypeInfo.MicQueueResult;
import com.yy.sdk.TypeInfo.SendTextResultInfo;
import com.yy.sdk.TypeInfo.SubChannelInfo;
import com.yy.sdk.TypeInfo.VideoStream;

import java.util.List;
import java.util.Map;

/**
 * Static front for the native channel module: joining and leaving channels, sub-channels,
 * members, public chat, the mic queue and video streams. Requests go to Core.callNative under
 * the operation ids below, packed in argument order; results that are not in the reply come as
 * ChannelCallback events.
 */
public class ChannelModel {

    /**
     * Being native, this needs the library that Core.init loads.
     */
    public native static void init();

    // 进入频道 (sid: 顶级频道, subSid: 子频道)
    public static void joinChannel(long sid, long subSid, boolean notifyKickOthers, String password, String extra) {
        // The pushes follow the parameter order: sid, subSid, notifyKickOthers, password, extra.
        // That order is the request's layout, so adding or moving a field changes what each later
        // position means to the native side.
        PackHelper pack = new PackHelper();
        pack.push(sid);
        pack.push(subSid);
        pack.push(notifyKickOthers);
        pack.push(password);
        pack.push(extra);
        // The byte array that callNative returns is dropped, so the join result is never read
        // here.
        Core.callNative(10001, pack.array());
    }

    public static void quitChannel() {
        // With no arguments, Core.call still sends the array of an empty PackHelper.
        Core.call(10002);
    }

    public static void changeSubChannel(long subSid, String password) {
        PackHelper pack = new PackHelper();
        pack.push(subSid);
        pack.push(password);
        // Same layout rule as joinChannel, with subSid pushed before password; the reply is not
        // read.
        Core.callNative(10003, pack.array());
    }

    // 顶级频道
    public static long sid() {
        UnPackHelper reply = Core.call(10004);
        // 0 covers both a missing reply and a real sid of 0.
        return reply == null ? 0 : reply.popLong();
    }

    // 当前所在子频道
    public static long subSid() {
        UnPackHelper reply = Core.call(10005);
        return reply == null ? 0 : reply.popLong();
    }

    public static SubChannelInfo currentChannelInfo() {
        UnPackHelper reply = Core.call(10006);
        // The reply is read as one SubChannelInfo; the result is null when callNative returns
        // nothing.
        return reply == null ? null : reply.popObject(SubChannelInfo.class);
    }

    public static SubChannelInfo subChannelInfoBySid(long sid) {
        UnPackHelper reply = Core.call(10007, sid);
        return reply == null ? null : reply.popObject(SubChannelInfo.class);
    }

    public static List<SubChannelInfo> subChannelChildrenBySid(long sid) {
        UnPackHelper reply = Core.call(10008, sid);
        // A null return can come from a missing reply, so check it before iterating.
        return reply == null ? null : reply.popList(SubChannelInfo.class);
    }

    public static void querySubChannelDetail(long subSid) {
        Core.call(10009, subSid);
    }

    // 分页查询子频道用户, 结果为ChannelCallback.SubChannel.onSubChannelUserPage
    public static void querySubChannelUserList(long subSid, long pos, long num) {
        // For example, querySubChannelUserList(5, 0, 20) pushes 5L, 0L and 20L in that order,
        // boxed by the varargs call.
        Core.call(10010, subSid, pos, num);
    }

    // 查询频道用户信息, 结果为ChannelCallback.ChannelUserInfo.onChannelUserInfo
    public static void queryUserInfo(List<Long> uids) {
        // The list is one element of the varargs array, so push receives the list itself.
        Core.call(10011, uids);
    }

    public static ChannelUserInformation channelUserInfo(long uid) {
        UnPackHelper reply = Core.call(10012, uid);
        return reply == null ? null : reply.popObject(ChannelUserInformation.class);
    }

    public static ChannelRole userChannelRole() {
        UnPackHelper reply = Core.call(10013);
        // The role arrives as an int and is mapped through ChannelRole.valueOf; when there is no
        // reply, the result is null and valueOf is not called.
        return reply == null ? null : ChannelRole.valueOf(reply.popInt());
    }

    public static ChannelRole userChannelRoleByUid(long uid) {
        UnPackHelper reply = Core.call(10014, uid);
        return reply == null ? null : ChannelRole.valueOf(reply.popInt());
    }

    public static int userVipGrade(long uid) {
        UnPackHelper reply = Core.call(10015, uid);
        return reply == null ? 0 : reply.popInt();
    }

    public static SendTextResultInfo sendText(long subSid, String text, int width) {
        // The arguments are pushed as subSid, text, width, and the reply is read as one
        // SendTextResultInfo.
        UnPackHelper reply = Core.call(10016, subSid, text, width);
        return reply == null ? null : reply.popObject(SendTextResultInfo.class);
    }

    public static ChannelTextStatus getChannelTextStatus() {
        UnPackHelper reply = Core.call(10017);
        return reply == null ? null : ChannelTextStatus.valueOf(reply.popInt());
    }

    // 修改自己在频道中的扩展信息
    public static void sendUinfoModify(long uid, long subSid, Map<Long, String> extraInfo) {
        // The map is the third pushed value, after uid and subSid, and it goes as a single
        // element.
        Core.call(10018, uid, subSid, extraInfo);
    }

    public static List<HistoryChannelInfo> historyChannels() {
        UnPackHelper reply = Core.call(10019);
        return reply == null ? null : reply.popList(HistoryChannelInfo.class);
    }

    public static void delHistoryChannel(long sid) {
        Core.call(10020, sid);
    }

    public static boolean isAllowFlower() {
        UnPackHelper reply = Core.call(10021);
        // The result is false both when the flag is false and when there is no reply.
        return reply != null && reply.popBool();
    }

    //--------------------- 麦序 ------------------------------//

    public static List<Long> micQueueUids() {
        UnPackHelper reply = Core.call(10030);
        return reply == null ? null : reply.popList(Long.class);
    }

    public static MicQueueResult canJoinMicQueue() {
        UnPackHelper reply = Core.call(10031);
        // The int in the reply is mapped through MicQueueResult.valueOf.
        return reply == null ? null : MicQueueResult.valueOf(reply.popInt());
    }

    public static void joinMicQueue() {
        Core.call(10032);
    }

    public static void leaveMicQueue() {
        Core.call(10033);
    }

    public static boolean micQueueIsDisable() {
        UnPackHelper reply = Core.call(10034);
        return reply != null && reply.popBool();
    }

    public static boolean micQueueIsMute() {
        UnPackHelper reply = Core.call(10035);
        return reply != null && reply.popBool();
    }

    // 自己当前能否说话 (自由模式或在首麦)
    public static boolean canSpeak() {
        UnPackHelper reply = Core.call(10036);
        return reply != null && reply.popBool();
    }

    public static boolean openMic() {
        UnPackHelper reply = Core.call(10037);
        // ChannelSessionProxy.onOpenMicProxy calls this and ignores the returned flag.
        return reply != null && reply.popBool();
    }

    public static boolean closeMic() {
        UnPackHelper reply = Core.call(10038);
        // ChannelSessionProxy.onCloseMicProxy also calls this and drops the result.
        return reply != null && reply.popBool();
    }

    public static boolean isMicOpened() {
        UnPackHelper reply = Core.call(10039);
        return reply != null && reply.popBool();
    }

    //--------------------- 视频 ------------------------------//

    public static int videoStreamsCount() {
        UnPackHelper reply = Core.call(10050);
        // The count comes from its own native call, so it can differ from the size of a
        // videoStreams() list fetched at another moment.
        return reply == null ? 0 : reply.popInt();
    }

    public static List<VideoStream> videoStreams() {
        UnPackHelper reply = Core.call(10051);
        return reply == null ? null : reply.popList(VideoStream.class);
    }

    public static void openVideo(VideoStream stream) {
        // The VideoStream object is pushed as the only argument; closeVideo and
        // isVideoStreamOpened send it the same way.
        Core.call(10052, stream);
    }

    public static void closeVideo(VideoStream stream) {
        Core.call(10053, stream);
    }

    public static boolean isVideoStreamOpened(VideoStream stream) {
        UnPackHelper reply = Core.call(10054, stream);
        return reply != null && reply.popBool();
    }

    // 流是否属于该用户 (麦首)
    public static boolean isActiveVideoStream(long streamId, long uid) {
        UnPackHelper reply = Core.call(10055, streamId, uid);
        return reply != null && reply.popBool();
    }

    //--------------------- mp3伴奏 ------------------------------//

    public static boolean setMp3FilePath(String path, long samplingFrequency, long precision) {
        // path, samplingFrequency and precision are pushed in that order; false also means there
        // was no reply.
        UnPackHelper reply = Core.call(10060, path, samplingFrequency, precision);
        return reply != null && reply.popBool();
    }

    public static void updateMp3FileProcess(String path) {
        Core.call(10061, path);
    }

    // 读取解码后的pcm数据, 没有数据时为null
    public static byte[] readPcmData(int size) {
        UnPackHelper reply = Core.call(10062, size);
        // size is pushed as an int, and the reply, when present, is read as one byte array.
        return reply == null ? null : reply.popByteArray();
    }

    public static void destroyMp3FileToPcm() {
        Core.call(10063);
    }
}
