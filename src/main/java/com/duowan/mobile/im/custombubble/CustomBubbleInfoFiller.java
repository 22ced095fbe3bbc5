/*
 * Sets the custom bubble string on IM or forum messages, one message or a list at a time. Each
 * method collects the sender uids, optionally asks the shared CustomBubbleInfoRetriever to request
 * any uid whose cached entry is missing or stale, then reads the cached bubble for every message.
 * Replies to those requests are written to the cache later by the retriever's callback, so a fill
 * only sees what is already cached, and the field may be null.
 */
package com.duowan.mobile.im.custombubble;

import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 自定义气泡填充器
 */
public class CustomBubbleInfoFiller {

    /**
     * 给消息加上气泡信息
     */
    public static void fill(List<MessageInfo> oriList, boolean returnExpired, boolean queryIfNeed) {
        // A set keeps one copy of each uid, so three messages from uid 7 lead to a single uid 7 in
        // the request.
        HashSet<Integer> uids = new HashSet<Integer>();
        for (MessageInfo info : oriList) {
            uids.add(info.fromUid);
        }

        CustomBubbleInfoRetriever bubbleInfoRetriever = CustomBubbleInfoRetriever.instance();

        if (queryIfNeed) {
            bubbleInfoRetriever.retrieveIfNeed(new ArrayList<Integer>(uids));
        }

        for (MessageInfo info : oriList) {
            // queryIfNeed is false because any request was already sent above as one batch, so
            // reading never adds a per-uid request.
            info.customBubble = bubbleInfoRetriever.getBubble(info.fromUid, returnExpired, false);
            YLog.verbose(CustomBubbleInfoFiller.class, "MessageInfo %s, cached custom bubble for %d uid is %s", info, info.fromUid, info.customBubble);
        }
    }

    public static void fill(List<MessageInfo> oriList) {
        // By default stale bubbles are still shown and missing or stale ones are requested.
        fill(oriList, true, true);
    }

    /**
     * 给消息加上气泡信息
     */
    public static void fill(MessageInfo messageInfo, boolean returnExpired, boolean queryIfNeed) {
        CustomBubbleInfoRetriever bubbleInfoRetriever = CustomBubbleInfoRetriever.instance();

        if (queryIfNeed) {
            bubbleInfoRetriever.retrieveIfNeed(Collections.singletonList(messageInfo.fromUid));
        }

        // With returnExpired false, a stale entry gives null rather than the old bubble.
        messageInfo.customBubble = bubbleInfoRetriever.getBubble(messageInfo.fromUid, returnExpired, false);

        YLog.verbose(CustomBubbleInfoFiller.class, "MessageInfo %s, cached custom bubble for %d uid is %s", messageInfo, messageInfo.fromUid, messageInfo.customBubble);
    }

    public static void fill(MessageInfo messageInfo) {
        fill(messageInfo, true, true);
    }

    /**
     * 给消息加上气泡信息
     */
    public static void fillForumMessageList(List<ForumMessage> forumMsgs, boolean returnExpired, boolean queryIfNeed) {
        // Same de-duplication as the IM list version, keyed on ForumMessage.uid.
        HashSet<Integer> uids = new HashSet<Integer>();
        for (ForumMessage msg : forumMsgs) {
            uids.add(msg.uid);
        }

        CustomBubbleInfoRetriever bubbleInfoRetriever = CustomBubbleInfoRetriever.instance();

        if (queryIfNeed) {
            bubbleInfoRetriever.retrieveIfNeed(new ArrayList<Integer>(uids));
        }

        for (ForumMessage msg : forumMsgs) {
            // Passing false avoids a second request per message after the batch above.
            msg.customBubble = bubbleInfoRetriever.getBubble(msg.uid, returnExpired, false);
            YLog.verbose(CustomBubbleInfoFiller.class, "ForumMessage %s, cached custom bubble for %d uid is %s", msg, msg.uid, msg.customBubble);
        }
    }

    public static void fillForumMessageList(List<ForumMessage> forumMsgs) {
        fillForumMessageList(forumMsgs, true, true);
    }

    /**
     * 给消息加上气泡信息
     */
    public static void fillForumMessage(ForumMessage msg, boolean returnExpired, boolean queryIfNeed) {
        CustomBubbleInfoRetriever bubbleInfoRetriever = CustomBubbleInfoRetriever.instance();

        if (queryIfNeed) {
            bubbleInfoRetriever.retrieveIfNeed(Collections.singletonList(msg.uid));
        }

        msg.customBubble = bubbleInfoRetriever.getBubble(msg.uid, returnExpired, false);
        YLog.verbose(CustomBubbleInfoFiller.class, "MessageInfo %s, cached custom bubble for %d uid is %s", msg, msg.uid, msg.customBubble);
    }

    public static void fillForumMessage(ForumMessage forumMsg) {
        fillForumMessage(forumMsg, true, true);
    }
}
