/*
 * Groups listener interfaces by topic: joining and leaving channels and being kicked, sub-channel
 * changes and user lists, channel info, user info and capability, roles, speak style, the mic
 * queue and chorus, text and whisper chat, video streams and audio. None has default methods, so
 * an implementer of a group must supply all of its methods. Channel ids and uids are longs
 * throughout, and the richer payloads come as TypeInfo types.
 */
package com.yy.sdk.callback;

import com.yy.sdk.TypeInfo;

import java.util.List;
import java.util.Map;

/**
 * Channel events of the SDK core, delivered through NotificationCenter.
 */
public interface ChannelCallback {

    interface JoinQuitChannel {
        void onJoinChannel(TypeInfo.JoinChannelResult result, long topSid, long subSid);

        void onQuitChannel(boolean success, long topSid);

        void onKickOff(TypeInfo.ChannelKickOffReason reason, long topSid, long subSid, long adminUid, long toChannel, String info);
    }

    interface SubChannel {
        void onSubChannelChange(TypeInfo.SubChannelChangedResult result, long subSid);

        void onSubChannelUserList(long subSid);

        /**
         * Users arrive page by page, and each call carries one page number and its users.
         */
        void onSubChannelUserPage(long subSid, long page, List<TypeInfo.ChannelUserInformation> users);

        void onChannelAdminList(long subSid, List<Long> uids);

        void onSubChannelOnLineCount(List<TypeInfo.ChannelOnlineCount> counts);

        void onSubChannelDetailChanged(long subSid);

        /**
         * resCode, uid and mask come as raw longs, with no TypeInfo wrapper.
         */
        void onSubChannelDetailUpdated(long subSid, long resCode, long uid, long mask);
    }

    interface ChannelInfo {
        void onChannelBasicInfo(long channelId);

        void onChannelFullInfo(long channelId);
    }

    interface ChannelUserInfo {
        void onChannelUserInfo(List<TypeInfo.ChannelUserInformation> users);

        void onUserCapabilityChanged(long uid, long sid, TypeInfo.SessionUserCapability cap);
    }

    interface UserRole {
        void onSubChannelUpdateUserRole(long subSid, TypeInfo.ChannelRole operated, TypeInfo.ChannelRole self, String operatedName, String operatorName);

        void onSubChannelUpdateSelfRole();
    }

    interface SpeakStyle {
        void onChannelSpeakStyel(TypeInfo.ChannelSpeakStyle style);
    }

    interface MicQueue {
        void onMicQueue(TypeInfo.MicQueueEvent event);

        void onChannelChorusInvite(long adminUid, long flag);

        void onChannelChorusInviteReply(long inviterUid, long invitedUid, boolean accepted);

        /**
         * The chorus change gives a list of uids along with the one invited uid and the admin uid.
         */
        void onSessionChorusListChanged(TypeInfo.ChannelChorusListChangeType type, long sid, long invitedUid, List<Long> chorusUids, long adminUid);

        void onChorusTopMultiMicLeave(long sid, long flag);
    }

    interface ChannelText {
        void onSetChannelText(long sid, long uid, TypeInfo.ChannelTextStatus status);

        /**
         * Extra sender info comes twice, once as a TypeInfo value and once as a string map.
         */
        void onTextArrived(long fromUid, String nickName, long subSid, String text, long timestamp, TypeInfo.ChannelChatUserExtInfo extInfo, Map<String, String> extInfoMap);

        void onTextChatServiceResult(TypeInfo.ChannelTextReject reject);

        void onWhisperChatNotify(long fromUid, String nickName, String text);

        void onWhisperChatAuthNotify(long sid, TypeInfo.ChannelWhisperAuth auth);
    }

    interface Video {
        void onVideoInfo(TypeInfo.VideoStream stream);

        void onVideoStart(TypeInfo.VideoStream stream);

        /**
         * Stop takes a list of streams, while info and start take one stream each.
         */
        void onVideoStop(List<TypeInfo.VideoStream> streams);

        void onVideoStreamChange(long subSid);
    }

    interface Audio {
        void onAudioStart(long uid);

        void onAudioStop(long uid);

        void onAudioMicThresholdVolume(long volume);

        /**
         * Each call delivers the volumes as one map from Long to Long.
         */
        void onAudioMicSoundVolume(Map<Long, Long> volumes);

        void onMicStateInfoEvent();

        void onHandsfreeStateEvent();

        void onAudioCaptureErrorEvent();

        void onAudioRenderErrorEvent();
    }
}
