/*
 * Connects the YY IM SDK to this app's module and event system for one-to-one and group chat.
 * Static helpers call ImModel to load message history, mark messages read and send text, image and
 * voice messages, and they call AudioProxy to record and play audio. The constructor registers the
 * instance with NotificationCenter, and the SDK then delivers callbacks through the ImCallback
 * interfaces. Incoming buddy and group messages become ImMessage objects, with send times
 * multiplied by 1000, and are posted as E_ImChat_MsgReceived unless ImStore.popImMsg returns true
 * for them. Most other callbacks are empty.
 */
package com.duowan.sdk.im;

import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.im.helper.ImStore;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.AudioProxy;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ImCallback;

import java.util.ArrayList;
import java.util.List;

public class ImChatModule extends Module implements ImCallback.ImMsg, ImCallback.GroupMsg {
    /**
     * Shared static state, written only by startPlayer and not read anywhere in this class.
     */
    public static String lastPlayedAudioUrl;
    /**
     * sendTime holds the SDK send time multiplied by 1000; buddy messages get groupId and folderId
     * 0 in their contact.
     */
    public static class ImMessage {
        public ImModule.ImContact contact;
        public long sendTime = 0;
        public String msgText;
        public long msgId;
        public String nickName;//群消息有值
        public boolean isPlayedAudio = false;
    }

    public ImChatModule() {
        mName = E_Const_Biz.moduleName("yy.im.chat");
        NotificationCenter.INSTANCE.addObserver(this);
        //get yy.im module
        ModuleCenter.addEventTo(E_Event_Biz.E_IM_NotifyContactUpdate, ModuleCenter.findByPath("yy.im"), "notifyContactUpdate");
        L.debug(this, "ImChatModule constructed");
    }

    /**
     * Returns the result of AudioProxy.startRecorder unchanged.
     */
    public static boolean startRecorder(String path) {
        return AudioProxy.startRecorder(path, Integer.MAX_VALUE);
    }

    public static void stopRecorder() {
        AudioProxy.stopRecorder();
    }

    public static void startPlayer(String path, String msgUrl) {
        AudioProxy.startPlayer(path);
        // This is set after startPlayer is called, and is set whether or not playback starts,
        // because startPlayer returns nothing.
        lastPlayedAudioUrl = msgUrl;
    }

    public static List<ImMessage> getImMsg(ImModule.ImContact contact, long msgid) {
        // Only Buddy contacts read user history by uid; every other contact type reads group
        // history using the contact's groupId and folderId.
        if (contact.type == ImModule.ImContactType.Buddy) {
            return getUserMsg(contact.uid, msgid);
        } else {
            return getGroupMsg(contact.groupId, contact.folderId, msgid);
        }
    }

    public static List<ImMessage> getUserMsg(long uid, long msgid) {
        List<ImMessage> ret = new ArrayList<ImMessage>();
        // Fetches at most MAX_MSG_COUNT (30) messages, passing msgid through unchanged.
        List<TypeInfo.ImMsg> msgs = ImModel.getUserMsg(uid, msgid, MAX_MSG_COUNT);
        for (TypeInfo.ImMsg msg : msgs) {
            ImMessage m = new ImMessage();
            // The contact's uid is the sender's fromId, so in one conversation the contact can
            // differ from message to message.
            m.contact = new ImModule.ImContact(ImModule.ImContactType.Buddy, msg.id.fromId, 0, 0);
            m.msgText = msg.msgText;
            // The long literal 1000l makes the multiplication happen in long, so 2,000,000,000
            // becomes 2,000,000,000,000 without overflowing int.
            m.sendTime = msg.sendTime * 1000l;
            m.msgId = msg.id.msgId;
            ret.add(m);
        }
        return ret;
    }

    public static List<ImMessage> getGroupMsg(long groupId, long folderId, long msgId) {
        List<ImMessage> ret = new ArrayList<ImMessage>();
        List<TypeInfo.GroupMsg> gmsgs = ImModel.getGroupMsg(groupId, folderId, msgId, MAX_MSG_COUNT);
        for (TypeInfo.GroupMsg msg : gmsgs) {
            // Null entries in the group list are skipped; getUserMsg has no such check.
            if (msg != null) {
                ImMessage m = new ImMessage();
                m.contact = new ImModule.ImContact(ImModule.ImContactType.Group, msg.fromUid, groupId, folderId);
                m.msgText = msg.msgText;
                m.sendTime = msg.sendTime * 1000l;
                m.nickName = msg.nickName;
                m.msgId = msg.msgId;
                ret.add(m);
            }
        }
        return ret;
    }

    public static void updateImMsgState(List<TypeInfo.ImMsgIdentifier> msgList) {
        // Passes state value 2 for every listed message, the same value that updateGroupMsgState
        // passes.
        ImModel.updateImMsgState(msgList, 2L);
    }

    public static void updateGroupMsgState(long groupId, long folderId) {
        // Group read state is updated for the current user's uid from SelfInfoModel.
        ImModel.updateGroupMsgState(groupId, folderId, SelfInfoModel.uid(), 2);
    }

    public static void sendImageMsg(long uid, long msgId, String path) {
        // The one-to-one send helpers all pass false and 0L as their last two arguments; the group
        // helpers pass only false.
        ImModel.sendImageMsg(uid, msgId, path, false, 0L);
    }

    public static void sendGroupImageMsg(long groupId, long folderId, long msgId, String path, String nick) {
        ImModel.sendGroupImageMsg(groupId, folderId, msgId, path, nick, false);
    }

    public static void sendVoiceMsg(long uid, long msgId, String path, String duration) {
        ImModel.sendVoiceMsg(uid, msgId, path, duration, false, 0L);
    }

    public static void sendTextMsg(long uid, long msgId, String msg) {
        ImModel.sendTextMsg(uid, msgId, msg, false, 0L);
    }

    public static void sendGroupTextMsg(long groupId, long folderId, long msgId, String msg, String nickName) {
        ImModel.sendGroupTextMsg(groupId, folderId, msgId, msg, nickName, false);
    }

    @Override
    public void onMsgSendAck(List<TypeInfo.ImMsgIdentifier> mis, boolean success) {
    }

    @Override
    public void onImLoginOfflineMsg(long uid, List<TypeInfo.ImMsg> imMsgs) {
        // The sender is added to the recent list before any event is posted, so listeners see the
        // recent list already updated.
        ImModel.addUser2RecentList(uid);
        notifyImMsg(imMsgs);
    }

    @Override
    public void onMsgReceived(List<TypeInfo.ImMsg> imMsgs) {
        notifyImMsg(imMsgs);
    }

    @Override
    public void onMsgPeerRead(List<TypeInfo.ImMsgIdentifier> mis) {
    }

    @Override
    public void onMsgSaveOnServer(List<TypeInfo.ImMsgIdentifier> mis) {
    }

    @Override
    public void onOfflineMsgReq(long seqId, List<TypeInfo.ImMsg> imMsgs) {
    }

    @Override
    public void onMsgReachedServer(List<TypeInfo.ImMsgIdentifier> mis) {
    }

    @Override
    public void onImMsgSyncChatNotify(long fromUid, List<TypeInfo.ImMsg> imMsgs) {
        // Only the sender uid is forwarded and the message list is dropped, so a listener has to
        // load history itself, for example through getImMsg.
        Object[] args = {fromUid};
        sendEvent(E_Event_Biz.E_ImChat_MsgSyncChat, args);
    }

    @Override
    public void onMsgSyncReadAck(long uid, long seqId, TypeInfo.ClientType clientType) {
    }

    @Override
    public void onOnImageUploadResult(boolean suc, long clientMsgId, long to, String serverPath) {
    }

    @Override
    public void onOnVoiceUploadResult(boolean suc, long clientMsgId, long to, String serverPath) {
    }

    @Override
    public void onGroupSyncRead(List<Long> gidList) {
    }

    @Override
    public void onGroupUnReadMsgCountAck(long uid, long groupId, long folderId, long msgCount) {
    }

    @Override
    public void onGroupUnreadMsgAck(long uid, long groupId, long folderId, List<TypeInfo.GroupMsg> gMsgList) {
        // The group folder is added to the recent list once, and then each message is notified in
        // list order.
        ImModel.addGFolder2RecentList(groupId, folderId);
        for (TypeInfo.GroupMsg g : gMsgList) {
            notifyGroupMsg(groupId, folderId, g);
        }
    }

    @Override
    public void onGroupMsgSend(long uid, long groupId, long folderId, long msgId, long seqId) {
    }

    @Override
    public void onGroupMsgReceived(long groupId, long folderId, long msgId, TypeInfo.GroupMsg gMsg) {
        notifyGroupMsg(groupId, folderId, gMsg);
    }

    @Override
    public void onOnGroupImageUploadResult(boolean suc, long msgId, long clientGid, String serverPath) {
    }

    @Override
    public void onOnGroupVoiceUploadResult(boolean suc, long msgId, long clientGid, String serverPath) {
    }

    @Override
    public void onGroupSelfMsgReceived(TypeInfo.GroupMsg msg) {
    }

    private void notifyImMsg(List<TypeInfo.ImMsg> imMsgs) {
        for (TypeInfo.ImMsg im : imMsgs) {
            // Messages sent by the current user are dropped here, so the user's own messages from
            // other sources do not raise received events.
            if (im.id.fromId != SelfInfoModel.uid()) {
                ImMessage m = new ImMessage();
                m.contact = new ImModule.ImContact(ImModule.ImContactType.Buddy, im.id.fromId, 0, 0);
                m.sendTime = im.sendTime * 1000l;
                m.msgText = im.msgText;
                m.msgId = im.id.msgId;
                // When popImMsg returns true the message is not posted; only a false result leads
                // to E_ImChat_MsgReceived.
                if (!ImStore.getInstance().popImMsg(m)) {
                    Object[] args = {m};
                    sendEvent(E_Event_Biz.E_ImChat_MsgReceived, args);
                }
            }
        }
    }

    /**
     * Builds a group ImMessage and posts it unless popImMsg returns true; unlike notifyImMsg, this
     * method applies no sender filter.
     */
    private void notifyGroupMsg(long groupId, long folderId, TypeInfo.GroupMsg msg) {
        ImMessage m = new ImMessage();
        m.contact = new ImModule.ImContact(ImModule.ImContactType.Group, msg.fromUid, groupId, folderId);
        m.sendTime = msg.sendTime * 1000l;
        m.msgText = msg.msgText;
        m.nickName = msg.nickName;
        m.msgId = msg.msgId;
        if (!ImStore.getInstance().popImMsg(m)) {
            Object[] args = {m};
            sendEvent(E_Event_Biz.E_ImChat_MsgReceived, args);
        }
    }

    /**
     * Upper limit on how many messages getUserMsg and getGroupMsg ask ImModel for in one call.
     */
    private static final int MAX_MSG_COUNT  = 30;
}
