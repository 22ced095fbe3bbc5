/*
 * Forum-message outbox that fills in the BaseMessageOutBox hooks for ForumMessage. It writes each
 * message through ImProtoNative.toImForumMsgSendReq and keys acks by forumId and seqId. Send
 * progress is stored through ForumManager, each update followed by a UI event: 0 when saved, -1
 * while a rich attachment uploads, 1 once written to the connection, and -3 on give-up. A seqId of
 * 0 is replaced by the current time in seconds at save time.
 */
package com.duowan.mobile.im.im;

import android.util.Log;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.db.ForumManager;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.utils.FP;

import java.util.List;

public class ImForumMessageOutBox extends BaseMessageOutBox<ForumMessage> {

    public ImForumMessageOutBox(IMService service) {
        super(service);
    }

    @Override
    public void notifyMessageSendFail(final ForumMessage msg) {
        // Only the database gets -3. msg.readState is left unchanged in memory, unlike in
        // updateMsgState.
        ForumManager.getInstance().updateMsgState(msg.forumId, msg.uid, msg.seqId, -3, new OnSqlOpListener() {
            @Override
            public void onDone(int ret) {
                mService.notifyEvent(IMService.CallbackMessage.FORUM_MSG_STATE_UPDATE, msg.forumId, msg.seqId, -3);
            }
        });
    }

    @Override
    public void replaceMessageText(ForumMessage msg, String old, String replace) {
        // String.replace swaps every occurrence, so a text containing the same local path twice
        // has both replaced.
        msg.msg = msg.msg.replace(old, replace);
    }

    @Override
    public String getMessageText(ForumMessage msg) {
        return msg.msg;
    }

    @Override
    public int getNotifyId(ForumMessage msg) {
        // The forum id also serves as the notification id and as the recent-time key that
        // sendMessage updates.
        return msg.forumId;
    }

    @Override
    public int getMessageId(ForumMessage msg) {
        return msg.seqId;
    }

    @Override
    protected void preHandleMessage(ForumMessage msg) {
    }

    @Override
    protected boolean doSend(ForumMessage msg) {
        // The current user's nickname and the send time in seconds are packed together with
        // forumId, text and seqId. The state becomes 1 only when writeProto reports success. A
        // false result leaves the message queued for the base class to try again.
        UserInfo user = IMUserManager.getInstance().getMyInfo();
        int time = TimeUtils.curSec();
        byte[] proto = ImProtoNative.toImForumMsgSendReq(msg.forumId, msg.msg, msg.seqId, user.nickname, time, 0);
        boolean ret = mService.writeProto(proto);
        if(ret) {
            updateMsgState(msg, 1);
        }
        return ret;
    }

    private void updateMsgState(final ForumMessage msg, int state) {
        // The in-memory state is set before the database update. The listener reads msg.readState
        // when it fires, so it reports whatever state the message holds at that moment.
        msg.readState = state;
        ForumManager.getInstance().updateMsgState(msg.forumId, msg.uid, msg.seqId, state, new OnSqlOpListener() {
            @Override
            public void onDone(int ret) {
                mService.notifyEvent(IMService.CallbackMessage.FORUM_MSG_STATE_UPDATE, msg.forumId, msg.seqId, msg.readState);
            }
        });
    }

    @Override
    protected void saveMessage(ForumMessage msg, NotifyWrapper notify) {
        // seqId is fixed here, before the message is stored and queued, because makeKey combines
        // it with forumId to match acks.
        updateSeqId(msg);
        msg.readState = 0;
        ForumManager.getInstance().saveForumMsg(FP.toList(msg), notify.getSqlListener());
        Log.d("imtrace", "ready to send msg: " + msg.msg + ", forumId = " + msg.forumId + ", seqId = " + msg.seqId + ", uid = " + msg.uid);
    }

    @Override
    protected long makeKey(ForumMessage msg) {
        // MessageUtils.makeLong combines the two ints into the long key that onMessageSendAck
        // looks up.
        return MessageUtils.makeLong(msg.forumId, msg.seqId);
    }

    @Override
    protected List<ForumMessage> getUnsendMessage() {
        return ForumManager.getInstance().getUnsendForumMessage();
    }

    @Override
    protected int getSendingNotifyMsg() {
        return IMService.CallbackMessage.FORUM_MSG_SENDING;
    }

    @Override
    protected void onUploadRichMessage(ForumMessage msg) {
        // -1 marks the message as waiting for its upload.
        updateMsgState(msg, -1);
    }

    private void updateSeqId(ForumMessage msg) {
        //updated seqId
        int seqId = TimeUtils.curSec();
        if(msg.seqId == 0)
            msg.seqId = seqId;
    }
}
