/*
 * Sends temporary IM messages by filling in the hooks of BaseMessageOutBox. It assigns a missing
 * message id, stores the message with state 0, and writes it to the service as a temp-message send
 * request. It records state changes for pending uploads and failures. Each hook reads and writes
 * the MessageInfo returned by asMessageInfo(), and messages are keyed by recipient uid plus
 * message id. State changes are written to the database, and MSG_STATE_UPDATED is raised only from
 * that write's callback.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoFiller;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.TempMessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TempMessageOutBox extends BaseMessageOutBox<TempMessageInfo> {

    public TempMessageOutBox(IMService service) {
        super(service);
    }

    @Override
    protected boolean doSend(TempMessageInfo tempMsg) {
        // The result is exactly what writeProto returns. A null message is logged and reported as
        // not sent.
        boolean Succ = false;
        if (null == tempMsg) {
            YLog.error(this, "can not send a null temp msg");
        } else {
            ImProtoParser.ImMsg imMsg = tempMsg.createImMsg();
            Succ = mService.writeProto(ImProtoNative.toImTempMsgSendReq(imMsg, tempMsg.sender(), tempMsg.typeValue()));
            YLog.debug(this, "doSend TempMessageInfo: msg_id=>%d peer_id=>%d", imMsg.id.msg_id, imMsg.id.peer_id);
            YLog.debug(this, "%s to send msg %s ", Succ ? "succ" : "fail", imMsg.msg_text);
        }
        return Succ;
    }

    @Override
    public void notifyMessageSendFail(TempMessageInfo msg) {
        // On failure the stored message gets state -3, then MSG_STATE_UPDATED is fired.
        updateMsgState(msg.asMessageInfo(), -3);
    }

    @Override
    public void replaceMessageText(TempMessageInfo msg, String oldStr, String newStr) {
        String text = msg.asMessageInfo().getText();
        msg.asMessageInfo().setText(text.replace(oldStr, newStr));
    }

    @Override
    public String getMessageText(TempMessageInfo msg) {
        return msg.asMessageInfo().getText();
    }

    @Override
    public int getNotifyId(TempMessageInfo msg) {
        return msg.asMessageInfo().getToUid();
    }

    @Override
    public int getMessageId(TempMessageInfo msg) {
        return msg.asMessageInfo().getMsgId();
    }

    @Override
    protected void onUploadRichMessage(TempMessageInfo msg) {
        // State -1 marks the message as waiting on a rich-media upload. The same helper fires
        // MSG_STATE_UPDATED once the database update calls back.
        updateMsgState(msg.asMessageInfo(), -1);
    }

    @Override
    protected void preHandleMessage(TempMessageInfo msg) {
        YLog.info(this, "prepare to send temp msg: %d", msg.asMessageInfo().getMsgId());
        // An id of 0 counts as unassigned and is replaced by the value of TimeUtils.curSec(). A
        // nonzero id is kept as it is.
        if (msg.asMessageInfo().getMsgId() == 0) {
            msg.asMessageInfo().setMsgId(TimeUtils.curSec());
        }
    }

    @Override
    protected void saveMessage(TempMessageInfo tempMsg, NotifyWrapper notify) {
        MessageInfo msg = tempMsg.asMessageInfo();
        
        // A timestamp of 0 counts as unset, so the current time in milliseconds is filled in. An
        // existing timestamp is kept.
        if(msg.getTimeStamp() == 0){
            msg.setTimeStamp(TimeUtils.curTimeInMillis());
        }
        
        CustomBubbleInfoFiller.fill(msg);
        
        msg.setState(0);
        // The object saved is msg.clone(), not msg itself. No completion listener is passed, so
        // nothing here waits for the write.
        MessageManager.getInstance().saveMessage(msg.clone(), null);
        // The recipient's LBS recent-contact record gets the current time and this message's
        // sender.
        IMUserManager.getInstance().updateLBSRecentTime(msg.toUid, TimeUtils.curTimeInMillis(), null);
        IMUserManager.getInstance().updateLBSRecentSender(msg.toUid, tempMsg.sender(), null);
    }

    @Override
    protected List<TempMessageInfo> getUnsendMessage() {
        // Returns null, so this outbox supplies no list of unsent temp messages.
        return null;
    }

    @Override
    protected long makeKey(TempMessageInfo msg) {
        // The key is built from the recipient uid and the message id through
        // MessageUtils.makeLong.
        return MessageUtils.makeLong(msg.asMessageInfo().getToUid(), msg.asMessageInfo().getMsgId());
    }

    @Override
    protected int getSendingNotifyMsg() {
        return IMService.CallbackMessage.MSG_SENDING;
    }

    /**
     * The map holds one entry: toUid to a set with this message id. It is sent with MSG_STATE_UPDATED only
     * after the database update calls back.
     */
    private void updateMsgState(final MessageInfo msg, final int newState) {
        // The map and the set are built before the asynchronous update and captured by the
        // callback, which sends them unchanged.
        final SparseArray<Set<Integer>> map = new SparseArray<Set<Integer>>();
        HashSet<Integer> msgIdList = new HashSet<Integer>();
        msgIdList.add(msg.getMsgId());
        map.put(msg.getToUid(), msgIdList);
        MessageManager.getInstance().updateMsgState(msg.getFromUid(), msg.getToUid(), msg.getMsgId(), newState, new OnSqlOpListener() {
            @Override
            public void onDone(int effectedRowID) {
                mService.notifyEvent(IMService.CallbackMessage.MSG_STATE_UPDATED, map, newState);
            }
        });
    }

}
