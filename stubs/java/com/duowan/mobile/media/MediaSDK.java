/*
 * Keeps only two pieces of state: the channel index, and a set of open video streams keyed as
 * "groupId:streamId" (opening stream 5 in group 2 stores "2:5"). jobSessionOpenVideoStream adds to
 * that set, jobSessionCloseVideoStream removes from it and jobSessionRelease empties it.
 * setHandler keeps none of its callbacks. The recording and capture calls that return a value give
 * -1, and jobSessionGetAvgRtt gives 0.
 */
package com.duowan.mobile.media;

import android.view.Surface;
import android.view.SurfaceView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native media engine of the older channel media service (no native media, audio
 * or camera device here). It keeps which video streams are open and the channel index; recording
 * and capture report failure (-1), since there is no device.
 */
public class MediaSDK {
    public static SurfaceView videoSurfaceView;
    public static Surface videoSurface;

    public interface IOnPubText {
        void onPubText(int index, int uid, int sessionid, int color, int textLength, byte[] text);
    }

    public interface IOnPlayerChange {
        void onStart(int index, int player);

        void onStop(int index, int player);
    }

    public interface IOnVideoStreamNotify {
        void onVideoStreamNotify(int index, int event, long[] streamid, int cnt, long groupId);
    }

    public interface IOnConnectEvent {
        void onChange(int index, int event, int wparam, int lparam);
    }

    public interface IOnVideoUploadConnectNotify {
        void onNotify(int index, int appid, int event, int val);
    }

    public interface IOnSendProtoBufNotify {
        void onWriteProtoGetSessionVideoInfo(int index, int appid);
    }

    public interface IOnReportStat {
        void onResult(int index, MediaStatsItem result);
    }

    private static final int NO_DEVICE = -1;
    private final Set<String> mOpenStreams = new HashSet<String>();
    private int mChannelIndex;

    public void setMediaSDKPara(String nativeLibraryDir) {
    }

    public void initMediaSDK(Object service) {
    }

    public void setHandler(IOnPubText pubText, IOnPlayerChange playerChange, IOnConnectEvent connectEvent,
                           IOnVideoStreamNotify videoStreamNotify, IOnVideoUploadConnectNotify videoUpload,
                           IOnSendProtoBufNotify sendProtoBuf) {
    }

    public void setChannelIndex(int index) {
        mChannelIndex = index;
    }

    public int getChannelIndex() {
        return mChannelIndex;
    }

    public void jobSessionCreate(int uid, int sid, int subSid, byte[] cookie) {
    }

    public void jobSessionRelease() {
        mOpenStreams.clear();
    }

    public void jobSessionUpdateServerAddr(int appid, List<IPInfo> list, int count, int timestamp, int flag) {
    }

    public void jobSessionSetActive(boolean active) {
    }

    public void jobSessionSwitchSubSid(int subSid) {
    }

    public void jobSessionRejectAudio(boolean reject) {
    }

    public void jobSessionRejectText(boolean reject) {
    }

    public void jobSessionSendSessionText(byte[] text, int color, int height) {
    }

    public void jobSessionSendSessionText2(byte[] text, byte[] nick, int color, int height) {
    }

    public void jobSessionSendSessionText3(byte[] text, int color, int height) {
    }

    public void jobSessionOpenVideoStream(long streamId, long groupId) {
        mOpenStreams.add(groupId + ":" + streamId);
    }

    public void jobSessionCloseVideoStream(long streamId, long groupId) {
        mOpenStreams.remove(groupId + ":" + streamId);
    }

    public boolean jobSessionIsVideoStreamOpened(long streamId, long groupId) {
        return mOpenStreams.contains(groupId + ":" + streamId);
    }

    public void jobSessionCreateVideoDevice(int width, int height, int format, int orientation) {
    }

    public void jobSessionReleaseVideoDevice() {
    }

    public void jobSessionPauseVideo() {
    }

    public void jobSessionResumeVideo() {
    }

    public void jobSessionSwitchSubView() {
    }

    public void jobSessionSetDisplayMode(boolean subViewMode) {
    }

    public void jobSessionUpdateVideoGroupId(int videoGroupId) {
    }

    public void jobSessionStartVideoInput(int audioAppId, int videoAppId, int roomType, String programId) {
    }

    public void jobSessionStopVideoInput(int audioAppId, int videoAppId) {
    }

    public void jobSessionStartAudioRec() {
    }

    public void jobSessionStopAudioRec() {
    }

    public int jobSessionStartRecordVideo(long userGroupId, long streamId, String streamName) {
        return NO_DEVICE;
    }

    public int jobSessionStopRecordVideo(long userGroupId, long streamId) {
        return NO_DEVICE;
    }

    public int jobSessionGetAvgRtt(int appid) {
        return 0;
    }

    public void jobAvRecorderInit() {
    }

    public void jobAvRecorderDeinit() {
    }

    public int jobAvRecorderStart(boolean video, int event) {
        return NO_DEVICE;
    }

    public void jobAvRecorderStop(boolean video) {
    }

    public void jobAvRecorderOpenPrev() {
    }

    public void jobAvRecorderClosePrev() {
    }

    public void jobAvRecorderSwitchCamera(int cameraId) {
    }

    public void jobAvRecorderSetTorchMode(boolean on) {
    }

    public void switchBetweenForgroundBackground(boolean background) {
    }
}
