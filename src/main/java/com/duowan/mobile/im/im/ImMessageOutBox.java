/*
 * Supplies the message-specific hooks of BaseMessageOutBox for ordinary IM messages. It assigns a
 * missing id before sending, encodes each send with a fresh sequence number, and sets the
 * timestamp and state when saving. It keys messages by recipient and id. State changes are written
 * to the database first, and listeners are notified only after that write completes.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoFiller;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Outbox for ordinary IM messages. It assigns ids, encodes sends through ImProtoNative, stores
 * rows through MessageManager, and reports state changes to listeners as MSG_STATE_UPDATED.
 */
public class ImMessageOutBox extends BaseMessageOutBox<MessageInfo> {

    public ImMessageOutBox(IMService imService) {
        super(imService);
    }

    @Override
    public void replaceMessageText(MessageInfo message, String org, String dst) {
        String text = message.getText();
        message.setText(text.replace(org, dst));
    }

    @Override
    public String getMessageText(MessageInfo msg) {
        return msg.getText();
    }

    @Override
    public int getNotifyId(MessageInfo msg) {
        return msg.getToUid();
    }

    @Override
    public int getMessageId(MessageInfo msg) {
        return msg.getMsgId();
    }

    @Override
    protected void preHandleMessage(MessageInfo msg) {
        YLog.info(this, "prepare to send msg: %d", msg.getMsgId());

        // A zero id means no id has been assigned yet, so the current time in seconds becomes the
        // message id, which makeKey then combines with the recipient uid.
        if (msg.getMsgId() == 0) {
            msg.setMsgId(TimeUtils.curSec());
        }
    }

    @Override
    protected boolean doSend(MessageInfo msg) {
        // The sequence number is taken fresh on every call, so a resend carries a new seqId while
        // keeping the same msgId and an updated retry count.
        int seqId = TimeUtils.curSec();
        byte[] bytes = ImProtoNative.toImMsgSendReq(msg.getMsgId(), msg.getToUid(), seqId, msg.getText(), msg.getRetryCount(), msg.mType);
        // The result only reports whether writeProto accepted the bytes; delivery is confirmed
        // separately by an ack.
        boolean res = mService.writeProto(bytes);
        YLog.info(this, "%s to send msg %s ", (res ? "succ" : "fail"), msg.getText());
        return res;
    }

    @Override
    protected void saveMessage(MessageInfo msg, NotifyWrapper notifyWrapper) {
        // A timestamp that is already set is kept, so saving a message again does not move it; a
        // new one is in milliseconds, unlike the id, which is in seconds.
        if (msg.getTimeStamp() == 0) {
            msg.setTimeStamp(TimeUtils.curTimeInMillis());
        }
        msg.setState(0);
        CustomBubbleInfoFiller.fill(msg);
        MessageManager.getInstance().saveMessage(msg, notifyWrapper.getSqlListener());
    }

    protected void saveSyncMessage(MessageInfo msg, NotifyWrapper notifyWrapper) {
        // Synced messages are stored with state 4 instead of the state 0 used by saveMessage, and
        // their timestamp is left exactly as given.
        msg.setState(4);
        CustomBubbleInfoFiller.fill(msg);
        MessageManager.getInstance().saveMessage(msg, notifyWrapper.getSqlListener());
    }

    @Override
    protected long makeKey(MessageInfo msg) {
        // ImTempMessageService builds the key the same way from an ack's peer_id and msg_id, so
        // both parts must stay in this order.
        return MessageUtils.makeLong(msg.getToUid(), msg.getMsgId());
    }

    @Override
    public void notifyMessageSendFail(MessageInfo msg) {
        // State -3 marks a failed send; listeners learn of it through MSG_STATE_UPDATED once the
        // row is updated.
        updateMsgState(msg, -3);
    }

    @Override
    protected List<MessageInfo> getUnsendMessage() {
        List<MessageInfo> list = MessageManager.getInstance().getUnsendMessage();
        YLog.info(this, "ImMessageOutBox.getUnsendMessage, list.size = %d", list.size());
        return list;
    }

    @Override
    protected int getSendingNotifyMsg() {
        return IMService.CallbackMessage.MSG_SENDING;
    }

    @Override
	protected void onUploadRichMessage(MessageInfo msg) {
    	// State -1 is written while a rich message is uploading.
    	updateMsgState(msg, -1);
	}
    
    private void updateMsgState(MessageInfo msg, final int newState) {
        // Listeners receive a map from recipient uid to a set of message ids; here it always holds
        // one uid with one id, for example {toUid: {msgId}}.
        final SparseArray<Set<Integer>> map = new SparseArray<Set<Integer>>();
        Set<Integer> msgIdList = new HashSet<Integer>();
        msgIdList.add(msg.getMsgId());
        map.put(msg.getToUid(), msgIdList);
        MessageManager.getInstance().updateMsgState(msg.getFromUid(), msg.getToUid(), msg.getMsgId(), newState, 
                new OnSqlOpListener() {
 
            @Override
            public void onDone(int op) {
                // The event fires from the database callback, so listeners reading the row after
                // this see the new state.
                mService.notifyEvent(IMService.CallbackMessage.MSG_STATE_UPDATED, map, newState);
            }
        });
    }
}
