/*
 * Keeps a static mirror of the channel's mic queue, ordered as ChannelModel reports it, whose head
 * is treated as the current speaker. Queue, capability and sub-channel callbacks run
 * updateCurrentSpeaker. It compares the model's queue with the mirror and, on a change, refills
 * the mirror, asks for user info and portraits, and updates the speaker properties. The flags
 * micUserInfo and micPortrait mark that such a query is outstanding, so the matching replies are
 * filtered to queue members and sent on as queue events. audioList holds speakers whose audio
 * started before their user info was known, and updateUserInfo sends their audio-start event once
 * the info arrives. The static helpers mostly delegate to ChannelModel.
 */
package com.duowan.sdk.channel;

import com.duowan.Ln;
import com.duowan.ark.def.E_Event;
import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;
import com.yy.sdk.callback.ImCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelMicQueueModule extends Module implements ChannelCallback.JoinQuitChannel, ChannelCallback.MicQueue,
        ImCallback.UserPortrait, ChannelCallback.ChannelUserInfo, ChannelCallback.Audio, ChannelCallback.SpeakStyle,
        ChannelCallback.SubChannel, ChannelCallback.UserRole {

    /**
     * Queue order as last copied from ChannelModel. It is static, so isOnMicQueue and every
     * instance read the same list.
     */
    private static List<Long> micerUidList = new ArrayList<Long>();
    /**
     * Uids whose audio started while ChannelModel had no user info for them. Cleared per uid by
     * onAudioStop and wholly by onSubChannelChange.
     */
    private static List<Long> audioList = new ArrayList();
    /**
     * Set by openMic and closeMic before the model call, and resynced from the model in
     * onMicStateInfoEvent.
     */
    private static boolean isMicOpened = false;
    /**
     * Milliseconds of the last speaker refresh in onUpdate. Starting at 0 makes the first update
     * run.
     */
    private long mLastUpdateSpeakerFlowerCountTime = 0;
    /**
     * Set just before the portrait query and cleared once a filtered reply has been sent on.
     */
    private boolean micPortrait = false;
    /**
     * Set just before the user-info query and cleared only when a reply covers every queue member.
     */
    private boolean micUserInfo = false;

    /**
     * Uids asked for through requeryMicUserInfo. updateUserInfo removes one entry per matching
     * reply and sends E_UpdateUserInfo.
     */
    private List<Long> needUpdateUserInfo = new ArrayList<Long>();

    public ChannelMicQueueModule() {
        mName = E_Const_Biz.moduleName("yy.channel.micqueue");
        ModuleCenter.addEventTo(E_Event_Biz.E_App_ServiceCreated, this, "onYServiceCreated");
        ModuleCenter.addEventTo(E_Event.E_ModuleUpdate, this, "onUpdate");
        NotificationCenter.INSTANCE.addObserver(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onYServiceCreated(Integer event, Object[] args) {
        // The quit handler is bound only here, so the lists are not cleared on quit until the
        // service-created event has fired.
        ModuleCenter.addEventTo(E_Event_Biz.E_QuitChannel, this, "onQuitChannel");
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onUpdate(Integer event, Object[] args) {
        long currentTime = System.currentTimeMillis();
        // Refreshes at most once per 10000 ms. With the last refresh at 20000, a call at 24000 is
        // skipped and one at 30001 runs.
        if (currentTime - mLastUpdateSpeakerFlowerCountTime > 10000) {
            mLastUpdateSpeakerFlowerCountTime = currentTime;
            if (!micerUidList.isEmpty()) {
                long[] flowerUids = {micerUidList.get(0)};
                // Asks for live info on the head of the queue and publishes it as the speaker uid.
                Ln.call(E_Interface_Biz.E_infoOfLiveUid, micerUidList.get(0));
                Properties.speakerUid.set(flowerUids[0]);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onQuitChannel(Integer event, Object[] args) {
        micerUidList.clear();
        needUpdateUserInfo.clear();
    }

    /**
     * Calling this twice for the same uid adds two entries, and each reply removes only one,
     * because List.remove(Object) drops the first match.
     */
    public void requeryMicUserInfo(Long uid) {
        L.info(this, "requeryUserInfo uid = %d", uid);
        needUpdateUserInfo.add(uid);
        ChannelModel.queryUserInfo(FP.toList(uid));
    }

    public static boolean micQueueIsDisable() {
        return ChannelModel.micQueueIsDisable();
    }

    public static boolean micQueueIsMute() {
        return ChannelModel.micQueueIsMute();
    }

    public static boolean canSpeak() {
        return ChannelModel.canSpeak();
    }

    /**
     * The flag changes whatever openMic returns.
     */
    public static boolean openMic() {
        isMicOpened = true;
        return ChannelModel.openMic();
    }

    public static boolean closeMic() {
        isMicOpened = false;
        return ChannelModel.closeMic();
    }

    public static boolean isMicOpened() {
        return isMicOpened;
    }

    public static void joinMicQueue() {
        ChannelModel.joinMicQueue();
    }

    public static void leaveMicQueue() {
        ChannelModel.leaveMicQueue();
    }

    public static boolean isOnMicQueue(long uid) {
        return micerUidList.contains(uid);
    }

    public static TypeInfo.SubChannelInfo currentChannelInfo() {
        return ChannelModel.currentChannelInfo();
    }

    public static TypeInfo.ChannelUserInformation getChannelUserInfo(long uid) {
        return ChannelModel.channelUserInfo(uid);
    }


    public static TypeInfo.MicQueueResult canJoinMicQueue() {
        return ChannelModel.canJoinMicQueue();
    }

    /**
     * Reads ChannelModel directly, not the mirror, and returns 0 when the queue is empty.
     */
    public static long firstMic() {
        List<Long> mics = ChannelModel.micQueueUids();
        if (!FP.empty(mics)) {
            return mics.get(0);
        }
        return 0;
    }

    @Override
    public void onMicQueue(TypeInfo.MicQueueEvent event) {
        L.debug(this, "onMicQueueEvent");
        // Timer start and double-time events carry a time and cause no queue refresh. Every other
        // type refreshes the queue, and timeout or stop first send 0 to reset the timer shown to
        // listeners.
        if (event.type == TypeInfo.MicqueueEventType.MicqueueTimerStart ||
                event.type == TypeInfo.MicqueueEventType.MicqueueDoubleTime) {
            sendEvent(E_Event_Biz.E_MicQueueTime, event.time);
        } else {
            if (event.type == TypeInfo.MicqueueEventType.MicqueueTimeout ||
                    event.type == TypeInfo.MicqueueEventType.MicqueueTimerStop) {
                sendEvent(E_Event_Biz.E_MicQueueTime, 0L);
            }

            sendEvent(E_Event_Biz.E_MicQueueChanged);

            updateCurrentSpeaker();
        }
    }

    @Override
    public void onChannelChorusInvite(long subsid, long uid) {
        L.error(this, "******************onChannelChorusInvite");
    }

    @Override
    public void onChannelChorusInviteReply(long subsid, long uid, boolean isAccepted) {
        L.error(this, "******************onChannelChorusInviteReply");
    }

    @Override
    public void onSessionChorusListChanged(
            TypeInfo.ChannelChorusListChangeType type,
            long subsid, long uid, List<Long> users, long mergeSid) {
        L.error(this, "******************onSessionChorusListChanged");
        sendEvent(E_Event_Biz.E_SessionChorusListChanged, subsid);
    }

    @Override
    public void onChorusTopMultiMicLeave(long subsid, long uid) {
        L.error(this, "******************onChorusTopMultiMicLeave");
    }


    @Override
    public void onUserPortrait1x1Ack(List<TypeInfo.UserPortrait> portraits) {
        L.debug(this, "onUserPortrait1x1Ack");
        // Replies that arrive while no portrait query is outstanding are dropped. Otherwise the
        // caller's list is changed in place to keep only current queue members.
        if (micPortrait && portraits != null) {
            Iterator<TypeInfo.UserPortrait> userPortraitIterator = portraits.iterator();
            while (userPortraitIterator.hasNext()) {
                if (!micerUidList.contains(userPortraitIterator.next().uid)) {
                    userPortraitIterator.remove();
                }
            }
            sendEvent(E_Event_Biz.E_MicQueuePortraits, portraits);
            // The flag is true here, so this clears it and later replies are not sent on as queue
            // portraits.
            micPortrait = !micPortrait;
        }
    }

    @Override
    public void onUserPortrait1x1Change(TypeInfo.UserPortrait portrait) {

    }


    @Override
    public void onChannelUserInfo(List<TypeInfo.ChannelUserInformation> users) {
        L.debug(this, "onChannelUserInfo");
        Iterator<TypeInfo.ChannelUserInformation> userIterator = users.iterator();
        // updateUserInfo runs for every user in both branches; only the filtering and the queue
        // event depend on the flag.
        if (micUserInfo && users != null) {
            while (userIterator.hasNext()) {
                TypeInfo.ChannelUserInformation userInfo = userIterator.next();
                updateUserInfo(userInfo);
                if (!micerUidList.contains(userInfo.userInfo.uid)) {
                    userIterator.remove();
                }
            }
            // Puts users in queue order. With queue [5,7] and reply [7,5,9], 9 is removed and
            // result is [5,7]. Its size 2 matches the queue, so the event is sent and the flag
            // cleared. A reply of just [7] sends nothing and leaves the flag set.
            List<TypeInfo.ChannelUserInformation> result = new ArrayList<TypeInfo.ChannelUserInformation>();
            for (long uid : micerUidList) {
                for (TypeInfo.ChannelUserInformation userInformation : users) {
                    if (userInformation.userInfo.uid == uid) {
                        result.add(userInformation);
                    }
                }
            }
            if (result.size() == micerUidList.size()) {
                sendEvent(E_Event_Biz.E_MicQueueUserInfo, result);
                micUserInfo = !micUserInfo;
            }
        } else {
            while (userIterator.hasNext()) {
                TypeInfo.ChannelUserInformation userInfo = userIterator.next();
                updateUserInfo(userInfo);
            }
        }
    }

    /**
     * Applies three checks in turn: the speaker's nick, one pending requery, and deferred audio
     * start.
     */
    private void updateUserInfo(TypeInfo.ChannelUserInformation userInfo) {
        if (Properties.speakerUid.get() == userInfo.userInfo.uid) {
            Properties.speakerName.set(userInfo.userInfo.nick);
        }
        if (needUpdateUserInfo.contains(userInfo.userInfo.uid)) {
            needUpdateUserInfo.remove(userInfo.userInfo.uid);
            sendEvent(E_Event_Biz.E_UpdateUserInfo, userInfo);
        }
        // The uid is not removed from audioList here, so each later info reply for it sends audio
        // start again until onAudioStop or a sub-channel change clears it.
        if (audioList.contains(userInfo.userInfo.uid)) {
            ChannelUserInfo channelUserInfo = new ChannelUserInfo(userInfo);
            sendEvent(E_Event_Biz.E_MicQueueAudioStart, channelUserInfo);
        }
    }

    @Override
    public void onUserCapabilityChanged(long uid, long sid, TypeInfo.SessionUserCapability cap) {
        // Events for other channels are ignored. If the local user loses voice capability, the mic
        // is closed before the queue refresh.
        if (sid == ChannelModel.sid()) {
            if (uid == SelfInfoModel.uid() && cap == TypeInfo.SessionUserCapability.SessionUserDisableVoice) {
                closeMic();
            }
            sendEvent(E_Event_Biz.E_MicQueueChanged);
            updateCurrentSpeaker();
        }
    }

    private void updateCurrentSpeaker() {
        L.debug(this, "updateCurrentSpeaker");
        // Compares the model's queue with the mirror and acts only on a change, so repeated
        // callbacks do not resend events.
        List<Long> uids = ChannelModel.micQueueUids();
        if (FP.empty(uids)) {
            // When the model queue is empty, the speaker is reset and events sent only if the
            // mirror still held uids.
            if (!micerUidList.isEmpty()) {
                micerUidList.clear();
                Properties.speakerUid.set(0L);
                Properties.speakerName.reset();
                Properties.flowerCount.reset();
                sendEvent(E_Event_Biz.E_MicQueueUserInfo, new ArrayList());
                sendEvent(E_Event_Biz.E_CurrentSpeakerChanged);
            }
        } else {
            boolean shouldUpdate = false;

            // Order matters. Model [5,7] against mirror [5,9] differs at index 1, and [7,5]
            // against [5,7] also counts as a change.
            if (uids.size() == micerUidList.size()) {
                for (int i = 0; i < micerUidList.size(); ++i) {
                    if (uids.get(i).longValue() != micerUidList.get(i).longValue()) {
                        shouldUpdate = true;
                        break;
                    }
                }
            } else {
                shouldUpdate = true;
            }

            if (shouldUpdate) {
                micerUidList.clear();
                for (long uid : uids) {
                    micerUidList.add(uid);
                }

                // Each flag is set before its query is sent, so a reply that comes back during the
                // call is still treated as queue data.
                micUserInfo = true;
                ChannelModel.queryUserInfo(uids);

                micPortrait = true;
                ImModel.queryUserProtrait1x1(micerUidList);

                // Clears the name and flower count only when the head changed. For speaker 5 and
                // new queue [7,5], the properties reset and the speaker becomes 7, whose nick
                // comes later from updateUserInfo.
                if (Properties.speakerUid.get().longValue() != uids.get(0).longValue()) {
                    Properties.speakerUid.set(0L);
                    Properties.speakerName.reset();
                    Properties.flowerCount.reset();
                }
                if (!micerUidList.isEmpty()) {
                    Properties.speakerUid.set(uids.get(0));
                    long[] flowerUids = {micerUidList.get(0)};
                    Ln.call(E_Interface_Biz.E_infoOfLiveUid, micerUidList.get(0));

                }
                sendEvent(E_Event_Biz.E_CurrentSpeakerChanged);
            }
        }
    }

    private void requestPortrait(int uid) {
        // The int uid is widened to long for the portrait query.
        Utils.dwAssert(uid != 0);
        ImModel.queryUserProtrait1x1(FP.toList((long) uid));
    }

    @Override
    public void onJoinChannel(TypeInfo.JoinChannelResult result, long asid, long sid) {
        L.debug(this, "onJoinChannel, asid: %d, sid: %d, result: %s", asid, sid, result);
    }

    @Override
    public void onQuitChannel(boolean result, long asid) {

    }

    @Override
    public void onKickOff(TypeInfo.ChannelKickOffReason reason, long sid, long subid, long uid, long expire, String reasonStr) {

    }

    @Override
    public void onAudioStart(long uid) {
        L.debug(this, "onAudioStart, uid: %d", uid);
        TypeInfo.ChannelUserInformation channelUserInfo = ChannelModel.channelUserInfo(uid);
        // A known user gets the audio-start event at once. Otherwise the uid is kept in audioList
        // and its info queried, and updateUserInfo sends the event when the reply arrives.
        if (channelUserInfo != null) {
            sendEvent(E_Event_Biz.E_MicQueueAudioStart, new ChannelUserInfo(channelUserInfo));
        } else {
            audioList.add(uid);
            List<Long> ids = new ArrayList<Long>();
            ids.add(uid);
            ChannelModel.queryUserInfo(ids);
        }
    }

    @Override
    public void onAudioStop(long uid) {
        L.debug(this, "onAudioStop, uid: %d", uid);
        // The long argument boxes to Long, so this removes by value through remove(Object) and not
        // by index.
        audioList.remove(uid);
        TypeInfo.ChannelUserInformation channelUserInfo = ChannelModel.channelUserInfo(uid);
        if (channelUserInfo != null) {
            sendEvent(E_Event_Biz.E_MicQueueAudioStop, new ChannelUserInfo(channelUserInfo));
        }
    }

    @Override
    public void onAudioMicThresholdVolume(long thresholdVolume) {

    }

    @Override
    public void onAudioMicSoundVolume(Map<Long, Long> volumes) {

    }

    @Override
    public void onMicStateInfoEvent() {
        // Keeps isMicOpened in step with mic state changes that come from the model and not from
        // openMic or closeMic.
        isMicOpened = ChannelModel.isMicOpened();
    }

    @Override
    public void onHandsfreeStateEvent() {

    }

    @Override
    public void onAudioCaptureErrorEvent() {

    }

    @Override
    public void onAudioRenderErrorEvent() {

    }

    @Override
    public void onChannelSpeakStyel(TypeInfo.ChannelSpeakStyle style) {
        L.debug(this, "onChannelSpeakStyel: %s", style);
        sendEvent(E_Event_Biz.E_CurrentSessionStyleChanged, style.getValue());
    }

    @Override
    public void onSubChannelOnLineCount(List<TypeInfo.ChannelOnlineCount> counts) {

    }

    @Override
    public void onSubChannelDetailChanged(long ssid) {

    }

    @Override
    public void onSubChannelDetailUpdated(long ssid, long reason, long operator, long value) {

    }

    @Override
    public void onSubChannelChange(TypeInfo.SubChannelChangedResult result, long sid) {
        L.debug(this, "onSubChannelChange, sid: %d, result: %s", sid, result);
        // Refreshes the speaker for the new sub-channel, then drops audio starts still waiting
        // from the old one.
        updateCurrentSpeaker();
        audioList.clear();
    }

    @Override
    public void onSubChannelUserList(long ssid) {

    }

    @Override
    public void onSubChannelUserPage(long ssid, long page, List<TypeInfo.ChannelUserInformation> users) {

    }

    @Override
    public void onChannelAdminList(long ssid, List<Long> users) {

    }

    @Override
    public void onSubChannelUpdateUserRole(long ssid, TypeInfo.ChannelRole beoper, TypeInfo.ChannelRole self, String opername, String oper) {
        L.debug(this, "onSubChannelUpdateUserRole");
        sendEvent(E_Event_Biz.E_UserRoleChanged);
    }

    @Override
    public void onSubChannelUpdateSelfRole() {
        L.debug(this, "onSubChannelUpdateSelfRole");
        sendEvent(E_Event_Biz.E_UserRoleChanged);
    }

    /**
     * A copy of a channel user record that compares equal to any ChannelUserInformation with the
     * same uid.
     */
    public static class ChannelUserInfo extends TypeInfo.ChannelUserInformation {

        public ChannelUserInfo(TypeInfo.ChannelUserInformation channelUserInformation) {
            userInfo = channelUserInformation.userInfo;
            sid = channelUserInformation.sid;
            roles = channelUserInformation.roles;
        }

        /**
         * Built from base info alone, using the current sub-channel sid and a single role from
         * ChannelModule.getChannelRole.
         */
        public ChannelUserInfo(TypeInfo.UserBaseInfo userBaseInfo) {
            userInfo = userBaseInfo;
            sid = Properties.channelSubSid.get();
            TypeInfo.ChannelUserRole channelUserRole = new TypeInfo.ChannelUserRole();
            channelUserRole.sid = Properties.channelSubSid.get();
            channelUserRole.role = ChannelModule.getChannelRole();
            roles = FP.toList(channelUserRole);
        }

        /**
         * Only userInfo.uid is compared, so sid and roles play no part in equality.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof TypeInfo.ChannelUserInformation) {
                return userInfo.uid == ((TypeInfo.ChannelUserInformation) o).userInfo.uid;
            }
            return false;
        }
    }
}
