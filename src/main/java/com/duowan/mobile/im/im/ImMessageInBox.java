/*
 * Turns received ImMsg protocol records into MessageInfo models and removes duplicates within the
 * batch. It then starts downloads for their texts, fills in custom bubble info and hands the list
 * to MessageManager for saving. The caller gets the deduplicated list back, or null when the input
 * is empty.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoFiller;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.DownloadRichMsgUtil;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImMessageInBox {

    /**
     * subLocal goes straight to the MessageInfo constructor, and readState is applied to every
     * message. l is passed only to saveMessages, so it is not called here when the input is empty.
     */
    public static List<MessageInfo> receiveMessage(List<ImProtoParser.ImMsg> msgList, boolean subLocal, int readState, OnSqlOpListener l) {
        List<MessageInfo> result;
        if(FP.empty(msgList)) {
            result = null;
        } else {
            List<MessageInfo> list = new ArrayList<MessageInfo>();
            for(ImProtoParser.ImMsg imMsg : msgList) {
                YLog.debug("imtrace", "receive message: %s, time = %d", imMsg.msg_text, imMsg.send_time);
                MessageInfo msg = new MessageInfo(imMsg, subLocal);
                msg.setState(readState);
                list.add(msg);
            }
            // Duplicates are removed before downloading and saving, so a message repeated within
            // one batch is stored once.
            result = removeDupMessages(list);

            if(!FP.empty(result)) {
                // Texts are collected into a set, so identical texts are passed to the downloader
                // only once.
                HashSet<String> txtSet = new HashSet<String>();
                for(MessageInfo msg : result) {
                    txtSet.add(msg.getText());
                }
                DownloadRichMsgUtil.downloadRichMessage(txtSet);

                // 对于用户的所有messages抽象出的customBubble进行覆写
                CustomBubbleInfoFiller.fill(result);
                // Saving happens after the bubble fill, so the saved messages carry the filled
                // bubble info.
                MessageManager.getInstance().saveMessages(result, l);
            }
        }
        return result;
    }

    /**
     * Keeps the first message for each pair of sender uid and message id, in input order;
     * HashSet.add returns false for a repeated key. Example: the pairs (5,1), (5,2), (5,1) give
     * the first two.
     */
    private static List<MessageInfo> removeDupMessages(List<MessageInfo> msgList) {
        List<MessageInfo> result = new ArrayList<MessageInfo>();
        HashSet<Long> idSet = new HashSet<Long>();
        for(MessageInfo msg : msgList) {
            if(idSet.add(MessageUtils.makeLong(msg.getFromUid(), msg.getMsgId()))) {
                result.add(msg);
            }
        }
        return result;
    }
}
