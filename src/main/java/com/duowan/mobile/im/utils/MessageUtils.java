/*
 * Static helpers for IM message text that marks phone calls, images, voice clips and game portals
 * with bracketed [dy...] tag pairs. Builder methods write the tags, and precompiled patterns find
 * them again as TaggedInfo ranges that can be read or cut out; URLs are found with a separate
 * case-insensitive pattern. Other helpers build outgoing MessageInfo and ForumMessage objects
 * stamped with the logged-in uid and the current time, and convert forum records and received
 * protocol messages into the local models. Media URLs are mapped onto files under the SDK's
 * portrait, image and voice directories. The only shared state is a concurrent map of per-forum
 * nicknames, which addForumNick fills and getSendForumMessage reads.
 */
package com.duowan.mobile.im.utils;

import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.TextUtils;

import com.duowan.mobile.im.db.ForumManager;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageUtils {
    public static final int INVALID_GROUP_ID = -1;
    public static final int DEFAULT_GROUP_ID = 1;
    public static final int FORUM_GROUP_ID = -2;
    public static final String REG_URL = "\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
    /**
     * Any [dy...] text; .+ is greedy, but isNormalMsg only tests whether a match exists.
     */
    private static final String REG_YY_TAG = "\\[dy.+\\]";
    /**
     * Tag content must be one or more characters without square brackets, so empty tag pairs and
     * nested tags do not match.
     */
    private static final String REG_NO_TAG = "[^\\[\\]]+";
    private static final String PHONE_BEGIN = "[dyphone]";
    private static final String PHONE_END = "[/dyphone]";
    private static final String IMAGE_BEGIN = "[dyimg]";
    private static final String IMAGE_END = "[/dyimg]";
    /**
     * A voice clip is a sound tag nested inside an image tag. ImagePattern forbids brackets in its
     * content, so a voice message is not also reported as an image message.
     */
    private static final String VOICE_BEGIN = "[dyimg]" + "[dysnd]";
    private static final String VOICE_END = "[/dysnd]" + "[/dyimg]";
    private static final String HTTP_PREFIX = "http://";
    private static final String PORTAL_BEGIN = "[dygame]";
    private static final String PORTAL_END = "[/dygame]";

    private static final Pattern PhonePattern = getPatternForTags(PHONE_BEGIN,
            PHONE_END);
    private static final Pattern ImagePattern = getPatternForTags(IMAGE_BEGIN,
            IMAGE_END);
    private static final Pattern VoicePattern = getPatternForTags(VOICE_BEGIN,
            VOICE_END);
    private static final Pattern PortalPattern = getPatternForTags(PORTAL_BEGIN,
            PORTAL_END);
    public static final Pattern UrlPattern = Pattern.compile(REG_URL,
            Pattern.CASE_INSENSITIVE);
    /**
     * Per-forum nickname overrides keyed by forum id; a ConcurrentHashMap, so puts and gets need
     * no extra locking; emptied by clearForumNick.
     */
    private static ConcurrentHashMap<Integer, String> mForumNick = new ConcurrentHashMap<Integer, String>();
    private static final char SPACE = ' ';

    public static String createImageMsg(String url) {
        return IMAGE_BEGIN + url + IMAGE_END;
    }

    public static boolean isUrl(final String url) {
        boolean ret = false;
        if (url == null)
            ret = false;
        else {
            // Same expression as REG_URL but anchored, so the whole string must be a URL; unlike
            // UrlPattern this match is case-sensitive. Null gives false.
            final String reg = "^\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]$";

            ret = Pattern.matches(reg, url);
        }

        return ret;
    }

    /**
     * One match in a message: start and end are the Matcher offsets (end exclusive), and content
     * is the text inside the tags, or the whole matched text for URLs.
     */
    public static class TaggedInfo {
        public int start;
        public int end;
        public String content;

        public TaggedInfo(int start, int end, String content) {
            this.start = start;
            this.end = end;
            this.content = content;
        }
    }

    /**
     * Collects every non-overlapping match from left to right; the matcher is consumed, and an
     * empty list comes back when nothing matches.
     */
    private static List<TaggedInfo> extractTaggedInfo(String message,
                                                      Matcher matcher, String begin, String end) {
        List<TaggedInfo> infoList = new ArrayList<TaggedInfo>();
        while (matcher.find()) {
            String content = getContent(message, matcher.start(), matcher.end(),
                    begin, end);
            infoList.add(new TaggedInfo(matcher.start(), matcher.end(), content));
        }
        return infoList;
    }

    /**
     * Escapes only the square brackets, which are the only regex metacharacters the tag constants
     * contain.
     */
    private static String convertTagToReg(String tag) {
        return tag.replace("[", "\\[").replace("]", "\\]");
    }

    private static Pattern getPatternForTags(String begin, String end) {
        return Pattern.compile(convertTagToReg(begin) + REG_NO_TAG
                + convertTagToReg(end));
    }

    private static String getContent(String msg, int start, int end,
                                     String begin, String endTag) {
        // Strips both tags from the match range: a match of "[dyphone]3:45[/dyphone]" spanning
        // 0..23 gives substring(9, 13) = "3:45".
        return msg.substring(begin.length() + start, end - endTag.length());
    }

    public static boolean isNormalMsg(String message) {
        // True when the text holds no [dy...] tag at all; the pattern is compiled again on every
        // call.
        return !Pattern.compile(REG_YY_TAG).matcher(message).find();
    }

    public static boolean isPhoneMsg(String message) {
        return PhonePattern.matcher(message).find();
    }

    /**
     * Reads the number before the colon in the first phone tag, so "[dyphone]3:45[/dyphone]" gives
     * 3. Returns 0 when there is no phone tag, no colon, or the part is not an integer.
     */
    public static int getPhoneType(String message) {
        int out = 0;
        Matcher matcher = PhonePattern.matcher(message);
        if (matcher.find()) {
            String content = getContent(message, matcher.start(), matcher.end(),
                    PHONE_BEGIN, PHONE_END);
            if (null != content) {
                int index = content.indexOf(":");
                if (-1 != index) {
                    content = content.substring(0, index);
                    if (null != content) {
                        try {
                            out = Integer.valueOf(content);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Builds the tag that getPhoneType and getPhoneTimeInfo parse, e.g. (3, 45) gives
     * "[dyphone]3:45[/dyphone]".
     */
    public static String getPhoneMsgText(int type, int timeInfo) {
        StringBuilder sb = new StringBuilder(PHONE_BEGIN);
        sb.append(type);
        sb.append(":");
        sb.append(timeInfo);
        sb.append(PHONE_END);
        return sb.toString();
    }

    /**
     * Reads the number after the first colon, so "3:45" gives 45; a non-integer remainder gives 0.
     */
    public static int getPhoneTimeInfo(String message) {
        int out = 0;
        Matcher matcher = PhonePattern.matcher(message);
        if (matcher.find()) {
            String content = getContent(message, matcher.start(), matcher.end(),
                    PHONE_BEGIN, PHONE_END);
            if (null != content) {
                // indexOf returns -1 when there is no colon, which makes startIndex 0 and leaves
                // the result at 0.
                int startIndex = content.indexOf(":") + 1;
                if (0 != startIndex) {
                    content = content.substring(startIndex, content.length());
                    if (null != content) {
                        try {
                            out = Integer.valueOf(content);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return out;
    }

    public static boolean isImageMessage(String message) {
        return ImagePattern.matcher(message).find();
    }

    public static List<TaggedInfo> getPortalInfo(String message) {
        Matcher m = PortalPattern.matcher(message);
        return extractTaggedInfo(message, m, PORTAL_BEGIN, PORTAL_END);
    }

    public static List<TaggedInfo> getImageInfo(String message) {
        Matcher m = ImagePattern.matcher(message);
        return extractTaggedInfo(message, m, IMAGE_BEGIN, IMAGE_END);
    }

    public static boolean isVoiceMessage(String message) {
        return VoicePattern.matcher(message).find();
    }

    public static List<TaggedInfo> getVoiceInfo(String message) {
        Matcher m = VoicePattern.matcher(message);
        return extractTaggedInfo(message, m, VOICE_BEGIN, VOICE_END);
    }

    /**
     * Unlike the tag getters, content here is the full matched URL text, including a leading
     * parenthesis if one was matched.
     */
    public static List<TaggedInfo> getUrlList(String message) {
        List<TaggedInfo> urlList = new ArrayList<TaggedInfo>();
        Matcher m = UrlPattern.matcher(message);
        while (m.find()) {
            urlList.add(new TaggedInfo(m.start(), m.end(), message.substring(
                    m.start(), m.end())));
        }
        return urlList;
    }

    /**
     * Builds an outgoing message from the logged-in user to peerUid, which also serves as the
     * conversation id.
     */
    public static MessageInfo getSendMsg(String text, int peerUid, int msgId,
                                         ImProtoParser.ImMsgType type) {
        MessageInfo msg = new MessageInfo();
        msg.setFromUid(LoginInfo.getInstance().getMyUid());
        msg.setConversationId(peerUid);
        msg.setMsgId(msgId);
        msg.setToUid(peerUid);
        msg.setText(text);
        msg.mType = type;
        // Tagged messages other than phone messages start in state -2; plain text and phone
        // messages start in state 0.
        if (!isNormalMsg(text) && !isPhoneMsg(text)) {
            msg.setState(-2);
        } else {
            msg.setState(0);
        }
        msg.setTimeStamp(TimeUtils.curTimeInMillis());
        // uuid comes from a second clock read, so it can differ from the timestamp set just before
        // it.
        msg.uuid = String.valueOf(TimeUtils.curTimeInMillis());
        return msg;
    }

    /**
     * Same as the overload above, except that the message id is the current time in seconds and
     * mType is left unset.
     */
    public static MessageInfo getSendMsg(String text, int peerUid) {
        MessageInfo msg = new MessageInfo();
        msg.setFromUid(LoginInfo.getInstance().getMyUid());
        msg.setConversationId(peerUid);
        msg.setMsgId(TimeUtils.curSec());
        msg.setToUid(peerUid);
        msg.setText(text);
        if (!isNormalMsg(text) && !isPhoneMsg(text)) {
            msg.setState(-2);
        } else {
            msg.setState(0);
        }
        msg.setTimeStamp(TimeUtils.curTimeInMillis());
        msg.uuid = String.valueOf(TimeUtils.curTimeInMillis());
        return msg;
    }

    public static String getImageMsgText(String path) {
        return IMAGE_BEGIN + path + IMAGE_END;
    }

    public static <T> void removeSpans(Spannable s, TaggedInfo info,
                                       Class<T> clz) {
        removeSpans(s, info.start, info.end, clz);
    }

    /**
     * getSpans reports spans that overlap the range, so spans reaching past start or end are
     * removed as well.
     */
    public static <T> void removeSpans(Spannable s, int start, int end,
                                       Class<T> clz) {
        T[] spans = s.getSpans(start, end, clz);
        if (spans != null) {
            for (T span : spans) {
                s.removeSpan(span);
            }
        }
    }

    /**
     * Moves the duration text that createVoiceMsg puts before the voice tags. A sent message
     * becomes "duration tags"; a received one becomes "tags duration", e.g. "12" plus a tag turns
     * into the tag plus " 12". Text after the last voice tag is dropped, and a message without
     * voice tags is returned unchanged.
     */
    public static String processVoiceMessage(MessageInfo msg) {
        StringBuilder sb = new StringBuilder();
        String text = msg.getText();
        List<MessageUtils.TaggedInfo> list = getVoiceInfo(text);
        if (!FP.empty(list)) {
            int firstIndex = FP.first(list).start;
            String timeInfo = text.substring(0, firstIndex);
            if (msg.isSentByMe()) {
                sb.append(timeInfo).append(SPACE);
            }
            // Keeps everything from the first voice tag to the end of the last one.
            sb.append(text.substring(firstIndex, FP.last(list).end));
            if (!msg.isSentByMe()) {
                sb.append(SPACE).append(timeInfo);
            }
            text = sb.toString();
        }
        return text;
    }

    public static boolean isSendFail(MessageInfo msg) {
        // Every state of 0 or below counts as failed, including the 0 and -2 that getSendMsg gives
        // new messages.
        return msg.getState() <= 0;
    }

    /**
     * 转换论坛信息到UserInfo
     *
     * @param forum
     * @return
     */
    public static UserInfo convertForumToUser(ForumInfo forum) {
        UserInfo info = null;
        if (null == forum)
            return info;
        info = new UserInfo();
        info.setForumAttribute(forum.isShowRemind());
        // Forums are shown as users: the forum id becomes the uid, the entry goes into the
        // FORUM_GROUP_ID group, and it is always marked online.
        info.uid = forum.forumId;
        info.setNickname(forum.forumName);
        info.groupId = FORUM_GROUP_ID;
        info.state = UserProtoParser.ImUserState.IMONLINE.value();
        info.accessTime = forum.accessTime;
        if (StringUtils.isNullOrEmpty(forum.logoUrl)) {
            // A fixed marker string stands for a missing logo; portraitFile stays unset in that
            // case.
            info.portraitUrl = "url_none";
        } else {
            info.portraitUrl = forum.logoUrl;
            // Computing the local path also creates the portrait directory if it is missing.
            String portraitFile = getPortraitPathFromUrl(forum.logoUrl);
            info.portraitFile = portraitFile;
        }
        info.pinyin = T9SearchEngine.getPinyinSortKeyOfHanziString(info.nickname);
        return info;
    }

    /**
     * 转换论坛消息到普通消息
     *
     * @param fmsg
     * @return
     */
    public static MessageInfo convertForumMsgToMsg(ForumMessage fmsg) {
        MessageInfo msg = null;
        if (null == fmsg)
            return msg;
        int myUid = LoginInfo.getInstance().getMyUid();
        msg = new MessageInfo();
        msg.setMsgId(fmsg.seqId);
        msg.setFromUid(fmsg.uid);
        msg.setToUid(fmsg.uid != myUid ? myUid : fmsg.forumId);
        msg.setText(fmsg.msg);
        msg.setConversationId(fmsg.forumId);
        msg.setState(fmsg.readState);
        msg.setTimeStamp(fmsg.timeStamp);
        msg.customBubble = fmsg.customBubble;
        return msg;
    }

    /**
     * 得到一个论坛发送消息
     *
     * @param text
     * @return
     */
    public static ForumMessage getSendForumMessage(int forumId, String text) {
        UserInfo userInfo = IMUserManager.getInstance().getMyInfo();
        ForumMessage msg = new ForumMessage();
        msg.forumId = forumId;
        // A nickname registered for this forum through addForumNick overrides my own; getMyInfo
        // must return non-null, because its uid is always read.
        String nick = mForumNick.get(forumId);
        if (StringUtils.isNullOrEmpty(nick)) {
            msg.nickName = userInfo.nickname;
        } else {
            msg.nickName = nick;
        }
        msg.uid = userInfo.uid;
        msg.timeStamp = TimeUtils.curTimeInMillis();
        // seqId and serverTime both get the current time in seconds, while timeStamp is in
        // milliseconds.
        msg.serverTime = msg.seqId = TimeUtils.curSec();
        msg.msg = text;
        return msg;
    }

    /**
     * 转换ImForumReceivedMsg到ForumMessage
     *
     * @param forumId
     * @param seqId
     * @param receivedMsg
     * @return
     */
    public static ForumMessage convertImForumReceivedMsg(int forumId,
                                                         int seqId, ImProtoParser.ImForumReceivedMsg receivedMsg) {
        ForumMessage forumMsg = new ForumMessage();
        forumMsg.forumId = forumId;
        // Carriage returns and Unicode paragraph separators (U+2029) become newlines before
        // keyword filtering.
        String content = receivedMsg.msg_text.replace('\r', '\n').replace(
                '\u2029', '\n');
        forumMsg.msg = content;

        String[] ret = new String[1];
        // When Filter returns true, the replacement text is taken from ret[0]; otherwise the
        // original text stays. The same array is reused for the nickname.
        if (KeywordFilter.Filter(content, ret)) {
            forumMsg.msg = ret[0];
        }
        forumMsg.nickName = receivedMsg.nickname;

        if (KeywordFilter.Filter(receivedMsg.nickname, ret)) {
            forumMsg.nickName = ret[0];
        }
        forumMsg.readState = 0;
        forumMsg.serverTime = receivedMsg.send_time;
        // intValue() times 1000L is computed in long, so large send times do not overflow int.
        forumMsg.localTime = receivedMsg.send_time.intValue() * 1000L;
        forumMsg.seqId = seqId;
        forumMsg.uid = receivedMsg.sender_uid;
        forumMsg.timeStamp = receivedMsg.timestamp / 1000L;
        return forumMsg;
    }

    /**
     * 转换ImForumReceivedMsgList到ForumMessageList
     *
     * @param forumId
     * @param msg_list
     * @return
     */
    public static List<ForumMessage> convertImForumReceivedMsg(int forumId,
                                                               List<ImProtoParser.ImForumReceivedMsg> msg_list) {
        List<ForumMessage> list = new ArrayList<ForumMessage>();
        List<String> msgList = new ArrayList<String>();
        // Messages whose timestamp is already stored for this forum are skipped, so a repeated
        // batch yields only new ones; each new message's send_time becomes its seqId.
        for (ImProtoParser.ImForumReceivedMsg frmsg : msg_list) {
            if (!ForumManager.getInstance().existForumMessage(forumId,
                    frmsg.timestamp)) {
                msgList.add(frmsg.msg_text);
                list.add(convertImForumReceivedMsg(forumId, frmsg.send_time.intValue(),
                        frmsg));
            }
        }
        // Only the texts of new messages are handed on for rich-content download, in one call per
        // batch.
        DownloadRichMsgUtil.downloadRichMessage(msgList);
        return list;
    }

    public static int selectPeerUid(int fromUid, int toUid) {
        int myUid = LoginInfo.getInstance().getMyUid();
        return fromUid == myUid ? toUid : fromUid;
    }

    public static void addForumNick(int forumId, String nick) {
        // Null or empty nicknames are ignored, so any earlier entry for the forum stays in place.
        if (!StringUtils.isNullOrEmpty(nick))
            mForumNick.put(forumId, nick);
    }

    public static String getForumNick(int forumId) {
        String nick = mForumNick.get(forumId);
        // Unknown forums give an empty string, never null.
        if (null == nick) {
            nick = "";
        }
        return nick;
    }

    public static void clearForumNick() {
        mForumNick.clear();
    }

    /**
     * Rebuilds each tag string from its content and removes every occurrence with String.replace,
     * so a duplicate entry only costs an extra pass.
     */
    public static String removeTaggedInfoFromMessage(String msg,
                                                     String beginTag, String endTag, List<TaggedInfo> infoList) {
        String newMessage = msg;
        for (TaggedInfo info : infoList) {
            String tagStr = beginTag + info.content + endTag;
            newMessage = newMessage.replace(tagStr, "");
        }
        return newMessage;
    }

    public static String removeAllVoiceAndImageInfo(String msg) {
        // Image info is read from the text that remains after the voice tags are removed.
        msg = removeTaggedInfoFromMessage(msg, VOICE_BEGIN, VOICE_END,
                getVoiceInfo(msg));
        msg = removeTaggedInfoFromMessage(msg, IMAGE_BEGIN, IMAGE_END,
                getImageInfo(msg));
        return msg;
    }

    /**
     * 链接以重复的http://开头时，只保留第一个非空部分并补上http://
     *
     * @param url
     * @return
     */
    public static String getProperMediaUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(HTTP_PREFIX)) {
            String[] split = TextUtils.split(url, HTTP_PREFIX);
            for (String string : split) {
                if (!FP.empty(string)) {
                    return HTTP_PREFIX + string;
                }
            }
        }
        return url;
    }

    public static void saveSpNumber(Config.ENTRY entry, String spNumber) {
        Config.getInstance().setString(entry, spNumber);
    }

    public static String getSpNumber() {
        return UserUtils.getSpNumber();
    }

    /**
     * high goes into the high word and low into the low word, e.g. makeLong(1, -1) = 8589934591.
     */
    public static long makeLong(int high, int low) {
        return UserUtils.makeLong(high, low);
    }

    public static String getFileName(String path) {
        // Takes the text after the last separator; with no separator, lastIndexOf gives -1 and the
        // whole path is returned.
        return path == null ? null : path.substring(path.lastIndexOf(File.separator)+1);
    }

    /**
     * Each path getter creates its directory as a side effect and names the file after the last
     * path segment of the URL.
     */
    public static String getPortraitPathFromUrl(String url) {
        String dir = BasicFileUtils.getRootDir();
        dir = dir + File.separator + ImSdkConfig.portraitDir();
        BasicFileUtils.ensureDirExists(dir);
        return dir + File.separator + getFileName(url);
    }

    public static String getImagePathFromUrl(String url) {
        String dir = BasicFileUtils.getRootDir();
        dir = dir + File.separator + ImSdkConfig.imageFileDir();
        BasicFileUtils.ensureDirExists(dir);
        return dir + File.separator + getFileName(url);
    }

    public static String getVoicePathFromUrl(String url) {
        String dir = BasicFileUtils.getRootDir();
        dir = dir + File.separator + ImSdkConfig.voiceFileDir();
        BasicFileUtils.ensureDirExists(dir);
        return dir + File.separator + getFileName(url);
    }

    public static boolean isImage(String filePath) {
        boolean bRet = false;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Only the header is read to get the dimensions, and no bitmap is allocated;
            // unreadable or non-image files leave the sizes non-positive, which gives false.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, option);
            if ((option.outHeight > 0) && (option.outWidth > 0)) {
                bRet = true;
            }
        } catch (Exception e) {
            bRet = false;
            YLog.error("MessageUtils", "decode file failed: %s", e);
        }
        return bRet;
    }

    /**
     * The duration goes in front of the tags, where processVoiceMessage later finds it.
     */
    public static String createVoiceMsg(String duration, String path) {
        StringBuilder sb = new StringBuilder(duration);
        sb.append(VOICE_BEGIN).append(path).append(VOICE_END);
        return sb.toString();
    }
}
