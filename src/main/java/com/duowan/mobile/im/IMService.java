/*
 * Runs the instant-messaging business model: it turns raw protocol bytes into typed messages,
 * sends each one to the handler registered for its type, and reports results to listeners as
 * numeric event codes through notifyEvent. User, temporary, forum and system messages are handled
 * by four sub-services. This class itself handles buddy add, verify and remove, the buddy and
 * black lists, and the custom-bubble generic store. start() must run before any message arrives,
 * because it fills the dispatcher. onLogin and onLogout start and stop the message sub-services,
 * and the ack handlers read state that the request methods leave behind, such as the pending
 * custom bubble.
 */
package com.duowan.mobile.im;

import android.annotation.SuppressLint;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoRetriever;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.im.ImForumService;
import com.duowan.mobile.im.im.ImTempMessageService;
import com.duowan.mobile.im.im.ImUserMessageService;
import com.duowan.mobile.im.im.SystemMessageService;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.VoiceService;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.RequestManager;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint("DefaultLocale")
public class IMService extends IBizModel {
    /**
     * App id used for both the generic-store get and set requests that carry custom-bubble ids.
     */
    private static final int STORE_REQ_BUBBLE_APPID = 1;

    private ImUserMessageService mUserMessage = new ImUserMessageService(this);
    private ImTempMessageService mTempMsgService = new ImTempMessageService(this);
    private ImForumService mForumService = new ImForumService(this);
    private SystemMessageService mSysMsgService = new SystemMessageService(this);

    /**
     * Maps each protocol type to one IProtoHandler; it stays empty until start() registers the
     * sub-service and local handlers.
     */
    private Dispatcher mDispatcher = new Dispatcher();
    private ImProtoParser mParser = new ImProtoParser();

    private final RequestManager mReqMgr = new RequestManager();
    private UserInfoService mUserService = null;
    /**
     * Holds the latest own-verification ack so getMyBuddyVerify can read it from any thread
     * without locking.
     */
    private final AtomicReference<ImProtoParser.ImMyBuddyVerifyAck> mMyVerify = new AtomicReference<>();

    static {
        UserInfoService.loadLibrary();
        YService.loadLibrary("yyim");
    }

    /**
     * Declares UserInfoService as a model this one depends on; start() then looks up that instance
     * and stores it in mUserService.
     */
    @Override
    public List<Class<?>> basedModels() {
        List<Class<?>> models = new ArrayList<>();
        models.add(UserInfoService.class);
        return models;
    }

    /**
     * Wires the model together once: it resolves the user service, starts voice playback and
     * recording, then lets each sub-service register its own handlers before the local handlers
     * are added. A missing user service is only logged and setup goes on, so later calls through
     * mUserService would meet a null.
     */
    @Override
    public void start() {
        mUserService = YService.getInstance().getBizModel(UserInfoService.class);
        if(mUserService == null) {
            YLog.error(this, "userinfo service must be created before MessageService");
        }
        EventNotifyCenter.add(UserInfoService.class, this);

        mVoiceService.start();
        mUserMessage.setProtoHandlers(mDispatcher);
        mTempMsgService.setProtoHandlers(mDispatcher);
        mForumService.setProtoHandlers(mDispatcher);
        mSysMsgService.setProtoHandlers(mDispatcher);
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_ADD_BUDDY_ACK , new ImAddBuddyAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_BUDDY_VERIFY_ACK , new ImBuddyVerifyAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_BUDDY_ADDED , new ImBuddyAddedHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_ADD_BUDDY_RESPONSE_REQ, new ImAddBuddyResponseReqHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_MY_BUDDY_VERIFY_ACK, new ImMyBuddyVerifyAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_REMOVE_BUDDY_ACK, new ImRemoveBuddyAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_BUDDY_LIST, new ImBuddyListHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_SET_GENERIC_STORE_ACK, new ImSetGenericStoreAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_GET_GENERIC_STORE_ACK, new ImGetGenericStoreAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_GENERIC_STORE_UPDATE, new ImGenericStoreUpdateHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.SESSION_USER_SUBSESSION_ACK, new SessionUserSubsessionAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_REMOVE_FROM_BLACK_ACK, new RemoveFromBlackAckHandler());
        mDispatcher.addHandler(ImProtoParser.YYImProto.Type.IM_MOVE_TO_BLACK_ACK, new MoveToBlackAckHandler());
    }

    /**
     * Starts the message sub-services on login; onLogout stops the same four in the reverse order.
     */
    @Override
    public void onLogin() {
        mSysMsgService.start();
        mUserMessage.start();
        mTempMsgService.start();
        mForumService.start();
    }

    @Override
    public void onLogout() {
        mForumService.stop();
        mTempMsgService.stop();
        mUserMessage.stop();
        mSysMsgService.stop();
    }

    @Override
    public void stop() {
        mVoiceService.stop();
    }

    /**
     * Receives a message already parsed by parseProto and passes it to the handler registered for
     * its type in start().
     */
    @Override
    public void onProto(IProto proto) {
        mDispatcher.handleProto(proto);
    }

    @Override
    public IProto parseProto(byte[] data) {
        return mParser.doDataParser(data);
    }

    public void syncReadStatus(int fromId, int msgId) {
        mUserMessage.syncReadStatus(fromId, msgId);
    }

    public void syncForumReadStatus(int forumId) {
        mForumService.syncForumReadStatus(forumId);
    }

    public void queryGetForumDisplayModeReq() {
        mForumService.queryGetForumDisplayModeReq();
    }

    public void saveForumDisplayMode(int forumId, ImProtoParser.ForumDisplayMode displayMode) {
        mForumService.saveForumDisplayMode(forumId, displayMode);
    }

    /**
     * Sends a plain IM-type message; the three-argument form is a shortcut for the four-argument
     * form.
     */
    public MessageInfo sendMessage(String content, int peerId, int msgId) {
        return sendMessage(content, peerId, msgId, ImProtoParser.ImMsgType.IM);
    }

    /**
     * Builds the outgoing message, hands it to the user-message service, and returns a clone, so
     * the caller's copy is a separate object from the one being sent.
     */
    public MessageInfo sendMessage(String content, int peerId, int msgId, ImProtoParser.ImMsgType msgType) {
        MessageInfo msgInfo = MessageUtils.getSendMsg(content, peerId, msgId, msgType);
        mUserMessage.sendMessage(msgInfo);
        return msgInfo.clone();
    }

    /**
     * The message uses peerId both as its conversation id and its receiver, and the logged-in uid
     * as its sender, stamped with the current time. It returns null when the temp-message service
     * refuses it, so callers must check the result.
     */
    public MessageInfo sendImTempMsg(String content, Integer msgId, Integer peerId, String sender, ImProtoParser.ImTempMsgType msgType) {
        MessageInfo msg = new MessageInfo(peerId.intValue(), msgId.intValue(), LoginInfo.getInstance().getMyUid(), peerId.intValue(), content, 0, TimeUtils.curTimeInMillis());
        if(!mTempMsgService.sendImTempMsg(msg, sender, msgType)) {
            msg = null;
        }
        return msg;
    }

    public boolean sendImTempMsg(MessageInfo msg, String sender, ImProtoParser.ImTempMsgType msgType) {
        return mTempMsgService.sendImTempMsg(msg, sender, msgType);
    }

    /**
     * Sends a clone, so later changes the caller makes to msg do not reach the queued message.
     */
    public void sendMessage(MessageInfo msg) {
        mUserMessage.sendMessage(msg.clone());
    }

    public void localReadAndNotify(List<MessageInfo> messages) {
        mUserMessage.localReadAndNotify(messages);
    }

    public void localRead(List<MessageInfo> messages) {
        mUserMessage.localRead(messages);
    }

    /**
     * Unlike sendMessage, the forum message itself is returned, not a clone.
     */
    public ForumMessage sendForumMessage(int forumId, String content) {
        ForumMessage msgInfo = MessageUtils.getSendForumMessage(forumId, content);
        mForumService.sendMessage(msgInfo);
        return msgInfo;
    }

    public void queryUnreadForumMessage(int forumId) {
        mForumService.queryImForumGetUnreadMsgReq(forumId);
    }

    public void updateForumChatWindowStateReq(boolean openClosed, int forumId) {
        mForumService.updateForumChatWindowStateReq(openClosed,forumId);
    }

    public void sendAddForumReqAck(int forumId, int uid, boolean accepted) {
        mForumService.sendAddForumReqAck(forumId, uid, accepted);
    }

    /**
     * Only writes the request; the answer arrives as IM_BUDDY_VERIFY_ACK and is reported as
     * BUDDY_VERIFY_ACK.
     */
    public void queryBuddyVerify(int uid) {
        byte[] data = ImProtoNative.toImBuddyVerifyReq(uid);
        writeProto(data);
    }

    /**
     * The reply is handled by ImMyBuddyVerifyAckHandler, which stores it for getMyBuddyVerify.
     */
    public void queryMyBuddyVerify() {
        writeProto(ImProtoNative.toImMyBuddyVerifyReq());
    }

    /**
     * With a null or empty remark the add request goes out at once. Otherwise the remark is first
     * saved on a local user record, and the request is written only from the save's onDone
     * callback, so the request always follows the local write. The remark is included in the
     * request on both paths.
     */
    public void addBuddy(final int uid, final String memo, final int gid, final String remark) {
        if(StringUtils.isNullOrEmpty(remark)) {
            byte[] data = ImProtoNative.toImAddBuddyReq(uid, memo, gid, remark, null);
            writeProto(data);
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.uid = uid;
            userInfo.remark = remark;
            IMUserManager.getInstance().saveUser(userInfo, new OnSqlOpListener() {
                @Override
                public void onDone(int id) {
                    byte[] data = ImProtoNative.toImAddBuddyReq(uid, memo, gid, remark, null);
                    writeProto(data);
                }
            });
        }
    }

    /**
     * Removes the friend locally right after writing the request, without waiting for the server;
     * ImRemoveBuddyAckHandler runs the same local removal again when a success ack arrives.
     */
    public void removeBuddy(int uid) {
        byte[] data = ImProtoNative.toImRemoveBuddyReq(uid);
        writeProto(data);
        doRemoveBuddy(uid);
    }

    /**
     * Passes the wrapper's SQL listener to the friend removal and then calls done(). The wrapped
     * runnable reports the removed uid first and then a general friend-list update.
     */
    private void doRemoveBuddy(final int uid) {
        NotifyWrapper notify = new NotifyWrapper(new Runnable() {
            @Override
            public void run() {
                notifyEvent(CallbackMessage.REMOVE_FRIEND, uid);
                notifyEvent(CallbackMessage.FRIEND_LIST_UPDATE);
            }
        });
        IMUserManager.getInstance().removeFriend(uid, notify.getSqlListener());
        notify.done();
    }

    /**
     * Answers a friend request and updates local state to match. On approve it fetches VIP data
     * and either creates a friend in group gid or resets an existing friend's state to 0. It then
     * saves that friend and either re-saves the known user or asks the server for an unknown one.
     * On reject the friend row is removed. Every database write shares one wrapper, whose done()
     * comes after all writes have been issued.
     */
    public void sendAddBudyyResponseReqAck(final int uid, boolean approve, String memo, String inviteCode, int gid, String remark) {
        byte[] data = ImProtoNative.toImAddBuddyResponseAck(uid, approve, memo, inviteCode, gid, remark);
        writeProto(data);
        NotifyWrapper notify = new NotifyWrapper(new Runnable() {
            @Override
            public void run() {
                notifyEvent(CallbackMessage.FRIEND_LIST_UPDATE);
            }
        });
        if(approve) {
            mUserService.getBuddyVIP(FP.toList(uid));
            // State 0 is the value every shown path writes for an accepted friend; syncFriendList
            // treats only state-0 friends as server-backed.
            FriendInfo friend = IMUserManager.getInstance().getFriendInfo(uid);
            if(friend == null) {
                friend = createFriend(uid, gid, 0);
            } else {
                friend.state = 0;
            }
            IMUserManager.getInstance().saveFriend(friend, notify.getSqlListener());
            final UserInfo user = IMUserManager.getInstance().getUserByUid(uid);
            if(user != null) {
                IMUserManager.getInstance().saveUser(user, notify.getSqlListener());
            } else {
                mUserService.queryUserByUid(FP.toList(uid));
            }
        } else {
            IMUserManager.getInstance().removeFriend(uid, notify.getSqlListener());
        }
        notify.done();
    }

    public void updateMyBuddyVerify(int type, int minExp, String memo, String answer, boolean reverseAnswer) {
        byte[] data = ImProtoNative.toImUpdateMyBuddyVerifyReq(type, minExp, memo, answer, reverseAnswer);
        writeProto(data);
    }

    /**
     * Builds a friend record in memory only; callers must save it themselves.
     */
    private FriendInfo createFriend(int uid, int gid, int state) {
        FriendInfo info = new FriendInfo();
        info.uid = uid;
        info.gid = gid;
        info.state = state;
        return info;
    }

    /**
     * Returns null until the first own-verification ack has been received.
     */
    public ImProtoParser.ImMyBuddyVerifyAck getMyBuddyVerify() {
        return mMyVerify.get();
    }

    public void queryUserSubSession(int uid) {
        byte[] data = ImProtoNative.toSessionUserSubSessionReq(uid);
        writeProto(data);
    }

    /**
     * Returns false and sends nothing when the id is null. Being offline or logged in as a guest
     * is only logged, and the request is still written. The current uid and the id are recorded
     * after the write so the set ack handler can update the cache for the right user.
     */
    public boolean setCustomBubble(String custombubbleId) {
        boolean result = false;
        if(custombubbleId != null) {
            if(!YService.getConnectManager().isOnline() || YService.getConnectManager().isGuestLogin()) {
                YLog.warn(this, "Set custom bubble called when not online or is guest login.");
            }

            byte[] data = ImProtoNative.toImSetGenericStoreReq(STORE_REQ_BUBBLE_APPID, stringToBytes(custombubbleId));
            YLog.debug(this, "ImSetGenericStoreReq proto length %d", data.length);

            writeProto(data);
            mCustomBubbleSetUid = LoginInfo.getInstance().getMyUid();
            mCustomBubble = custombubbleId;
            YLog.debug(this, "Custom bubble set %d to %s", mCustomBubbleSetUid, custombubbleId);
            result = true;
        }
        return result;
    }

    /**
     * Converts the list to an array and uses the array form; both forms go through
     * CustomBubbleInfoRetriever rather than writing a request directly.
     */
    public boolean queryCustomBubble(List<Integer> uids, int identifier) {
        return queryCustomBubble(FP.toArray(uids), identifier);
    }

    public boolean queryCustomBubble(int[] uids, int identifier) {
        return CustomBubbleInfoRetriever.instance().queryNow(FP.toList(uids), identifier);
    }

    /**
     * Writes the generic-store get request for the given uids. The identifier is sent with the
     * request and comes back as the ack's seq, which lets IM_GET_CUSTOM_BUBBLE_ACK listeners match
     * the reply to their query. With null or empty uids it only logs and returns false.
     */
    public boolean queryCustomBubbleInner(int[] uids, int identifier) {
        boolean result = false;
        YLog.verbose(this, "Query custom bubble %d uids, identifier %d, inner %B", FP.size(uids), identifier, CustomBubbleInfoRetriever.isInnerIdentifier(identifier));
        if(FP.empty(uids)) {
            YLog.warn(this, "Input no uids when query custom bubble.");
        } else {
            byte[] data = ImProtoNative.toImGetGenericStoreReq(STORE_REQ_BUBBLE_APPID, uids, identifier);
            YLog.verbose(this, "query ImGetGenericStoreReq bytes len %d", data.length);
            writeProto(data);
            result = true;
        }
        return result;
    }

    /**
     * Decodes store payload bytes as UTF-8; if the charset is refused the result is null, so event
     * payloads built from it can carry a null string.
     */
    private static String bytesToString(byte[] bytes) {
        String str;
        try {
            str = new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            YLog.error("Convert", "Conversion exception %s", e);
            str = null;
        }
        return str;
    }

    /**
     * An empty string is logged but still encoded as a zero-length array instead of being
     * rejected; a non-empty string becomes its UTF-8 bytes, or null if the charset is refused.
     */
    private static byte[] stringToBytes(String str) {
        byte[] buf;
        if(str.length() == 0) {
            YLog.error("Convert", "Input string is illegal : length 0.");
            buf = new byte[0];
        } else {
            try {
                buf = str.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                YLog.error("Convert", "Conversion exception %s", e);
                buf = null;
            }
        }
        return buf;
    }

    /**
     * Answers from the local cache, which is filled by the buddy list and the move-to-black and
     * remove-from-black acks; it does not ask the server.
     */
    public boolean isInBlackList(int uid) {
        return mBlackListCache.contains(uid);
    }

    /**
     * Returns the cache set itself, so the caller sees later updates and any change the caller
     * makes alters the cache.
     */
    public Set<Integer> getBlackList() {
        return mBlackListCache;
    }

    public List<RecentInfo> getRecentLBSList() {
        return mTempMsgService.getRecentLBSList();
    }
    /**
     * Initialised with the other fields before any constructor body runs, so it already exists
     * when start() calls mVoiceService.start().
     */
    private VoiceService mVoiceService = new VoiceService(this);

    public boolean startPlay(String path) {
        return mVoiceService.play(path);
    }

    public void stopPlay() {
        mVoiceService.stopPlay();
    }

    public void startRecord() {
        mVoiceService.record();
    }

    public void stopRecord() {
        mVoiceService.stopRecord();
    }

    /**
     * Event codes passed as the first argument of notifyEvent; the values after it in each call
     * form the payload, for example MOVE_TO_BLACK_ACK carries the result and then the uid.
     */
    public interface CallbackMessage {
        int BUDDY_LIST = 0;
        int ADD_BUDDY_ACK = 6;
        int BUDDY_ADDED = 9;
        int BUDDY_VERIFY_ACK = 7;
        int FRIEND_LIST_UPDATE = 8;
        int MY_BUDDY_VERIFY_ACK = 10;
        int ADD_BUDDY_RESPONSE = 11;
        int RECENT_UPDATE = 21;
        int REMOVE_FRIEND = 22;

        int SEND_MSG = 601;
        int RECEIVE_MSG = 602;
        int UPLOAD_FAIL = 604;
        int PLAY_START = 605;
        int PLAY_STOP = 606;
        int PLAY_PROGRESS = 607;
        int PLAY_ERROR = 608;
        int RECORD_VOLUME_UPDATE = 609;
        int RECORD_START = 610;
        int RECORD_STOP = 611;
        int RECORD_TOO_SHORT = 612;
        int RECORD_ERROR = 613;
        int DOWNLOAD_RESULT = 603;

        int FORUM_ID_NOTIFY = 200;
        int FORUM_INFO_NOTIFY = 201;
        int FORUM_UNREAD_MSG_COUNT_NOTIFY = 202;
        int FORUM_UNREAD_MSG_NOTIFY = 203;
        int IM_CUSTOM_BUBBLE_UPDATE = 509;
        int IM_GET_CUSTOM_BUBBLE_ACK = 508;
        int IM_SET_CUSTOM_BUBBLE_ACK = 507;
        int IM_FORUM_ADD_FORUM_REQ = 215;
        int IM_QUIT_FORUM_ACK = 10822;
        int FORUM_PROPERTY_ACK = 204;
        int FORUM_MSG_SENDING = 206;
        int FORUM_DISPLAY_MODE = 205;
        int FORUM_MSG_STATE_UPDATE = 207;
        int FORUM_NEW_NOTIFY = 208;
        int FORUM_KICKOUT = 209;
        int FORUM_MSG_READ = 210;
        int FORUM_DELETED = 211;
        int FORUM_ADD_REJECT = 212;
        int SEARCH_FORUM_BY_NUM_ACK = 213;
        int JOIN_FORUM_REQ_SEND_RESULT = 214;
        int FORUM_QUIT_NOTIFY = 216;
        int FORUM_ADD_REQUEST = 217;

        int IM_TEMP_MSG_SEND_ACK = 510;
        int IM_TEMP_MSG_RECEIVED_REQ = 511;

        int SYS_MESSAGE_RECEIVED = 300;
        int SYS_ACTIVITY_NOTIFY_RECEIVED = 301;
        int MSG_RECEIVED = 100;
        int MSG_STATE_UPDATED = 101;
        int MSG_SEND_FAIL = 102;
        int MSG_SENDING = 103;
        int MSG_CLEAR_HISTORY = 104;
        int MSG_SYNC = 105;
        int MSG_UPLOAD_FINISH = 106;
        int USER_SUB_SESSION_ACK = 701;
        int REMOVE_FROM_BLACK_ACK = 702;
        int MOVE_TO_BLACK_ACK = 703;
        int UPDATE_BLACK_LIST = 704;
        int IM_FORUM_QUIT_NOTIFY = 705;
        int IM_FORUM_OTHER_DEVICE_SYNC_MSG = 706;
        int IM_GET_GROUP_PROPS_ACK = 8777;
        int IM_GET_FOLDER_PROPS_ACK = 8265;
    }

    /**
     * Written by setCustomBubble and read by ImSetGenericStoreAckHandler, which may run on another
     * thread, hence volatile. Only the latest set is kept, so a second set before the first ack
     * replaces the values the first ack will read.
     */
    private volatile String mCustomBubble;
    private volatile int mCustomBubbleSetUid;

    /**
     * Payload of IM_CUSTOM_BUBBLE_UPDATE; data is the decoded store value and can be null when
     * decoding fails.
     */
    public static class ImBubbleUpdateInfo {
        public int uid;
        public String data;
    }

    private class ImGenericStoreUpdateHandler implements IProtoHandler {

        /**
         * Drops the update with only a log when the message or its uid is null; otherwise it
         * decodes the stored bytes and reports them for that uid.
         */
        @Override
        public void onProto(IProto proto) {
            YLog.debug(this, "ImGenericStoreUpdateHandler onProto.");
            ImProtoParser.ImGenericStoreUpdate ack = (ImProtoParser.ImGenericStoreUpdate)proto;
            if(ack == null) {
                YLog.warn(this, "Invalid data of ImGenericStoreUpdate proto.");
            } else if(ack.uid == null) {
                YLog.warn(this, "Invalid data of ImGenericStoreUpdate proto uid, is null.");
            } else {
                YLog.debug(this, "ImGenericStoreUpdateHandler onProto %s %s", ack.uid, ack.data);
                ImBubbleUpdateInfo info = new ImBubbleUpdateInfo();
                info.uid = ack.uid;
                info.data = bytesToString(ack.data);

                notifyEvent(CallbackMessage.IM_CUSTOM_BUBBLE_UPDATE, info);
            }
        }
    }

    /**
     * Payload of IM_GET_CUSTOM_BUBBLE_ACK: one Elem per returned uid, the mapped result, and the
     * identifier echoed from the query.
     */
    public static class ImGetCustomBubbleAck {
        @SuppressLint("DefaultLocale")
        public static class Elem {
            @Override
            public String toString() {
                return String.format("%d : %s", uid, data);
            }

            public Elem(int uid, String data) {
                this.uid = uid;
                this.data = data;
            }

            public int uid;
            public String data;
        }

        public ArrayList<Elem> list = new ArrayList<Elem>();
        public ImCustomBubbleResult result;
        public int identifier; // identifier in input query
    }

    /**
     * Protocol results mapped to one result type for both set and get acks.
     */
    public static enum ImCustomBubbleResult {
        SUCCESS,
        FAIL,
        INVALID_REQ;

        /**
         * Maps each known set result to the value of the same name; any other value, including
         * null, becomes FAIL.
         */
        public static ImCustomBubbleResult from(ImProtoParser.ImSetGenericStoreAck.Result proResult) {
            return proResult == ImProtoParser.ImSetGenericStoreAck.Result.SUCCESS ? SUCCESS
                : proResult == ImProtoParser.ImSetGenericStoreAck.Result.FAIL ? FAIL
                : proResult == ImProtoParser.ImSetGenericStoreAck.Result.INVALID_REQ ? INVALID_REQ
                : FAIL;
        }

        /**
         * Same mapping for get acks: SUCCESS, FAIL and INVALID_REQ carry over, anything else
         * including null becomes FAIL.
         */
        public static ImCustomBubbleResult from(ImProtoParser.ImGetGenericStoreAck.Result proResult) {
            return proResult == ImProtoParser.ImGetGenericStoreAck.Result.SUCCESS ? SUCCESS
                : proResult == ImProtoParser.ImGetGenericStoreAck.Result.FAIL ? FAIL
                : proResult == ImProtoParser.ImGetGenericStoreAck.Result.INVALID_REQ ? INVALID_REQ
                : FAIL;
        }
    }

    private class ImGetGenericStoreAckHandler implements IProtoHandler {

        /**
         * The event is always sent, even for a null message. In that case the payload has result
         * FAIL, identifier 0 and an empty list, so listeners always get an answer to their query.
         */
        @Override
        public void onProto(IProto proto) {
            YLog.debug(this, "ImGetGenericStoreAckHandler onProto.");
            ImProtoParser.ImGetGenericStoreAck ack = (ImProtoParser.ImGetGenericStoreAck)proto;
            ImGetCustomBubbleAck result = new ImGetCustomBubbleAck();
            if(ack == null) {
                // invalid proto.
                result.result = ImCustomBubbleResult.FAIL;
            } else {
                YLog.verbose(this, "ImGetGenericStoreAckHandler custom bubble result %s, UidData %s", ack.result, ack.uid_data);
                result.result = ImCustomBubbleResult.from(ack.result);
                // A missing seq is reported as identifier 0.
                result.identifier = ack.seq == null ? 0 : ack.seq;
                if(!FP.empty(ack.uid_data)) {
                    for(ImProtoParser.ImGetGenericStoreAck.UidData e:ack.uid_data) {
                        // Entries without a uid are skipped, so the list can be shorter than the
                        // reply; for example two entries with one null uid yield one Elem.
                        if(e.uid != null) {
                            result.list.add(new ImGetCustomBubbleAck.Elem(e.uid, bytesToString(e.data)));
                        }
                    }
                }
            }
            notifyEvent(CallbackMessage.IM_GET_CUSTOM_BUBBLE_ACK, result);
        }
    }

    private class ImSetGenericStoreAckHandler implements IProtoHandler {

        /**
         * On success the bubble recorded by setCustomBubble is written to the retriever's cache,
         * but only when the uid stored at set time still equals the logged-in uid. If the account
         * changed before the ack arrived, the cache is not touched. The mapped result is sent as
         * the event in every case.
         */
        @Override
        public void onProto(IProto proto) {
            YLog.debug(this, "ImSetGenericStoreAckHandler onProto.");
            ImProtoParser.ImSetGenericStoreAck ack = (ImProtoParser.ImSetGenericStoreAck)proto;
            if(ack.result == ImProtoParser.ImSetGenericStoreAck.Result.SUCCESS) {
                int uid = mCustomBubbleSetUid;
                if(uid == LoginInfo.getInstance().getMyUid()) {
                    CustomBubbleInfoRetriever.instance().updateCache(uid, mCustomBubble);
                }
            }
            YLog.debug(this, "ImSetGenericStoreAckHandler onProto %s, %d, %s.", ack, ack.appid, ack.result);
            notifyEvent(CallbackMessage.IM_SET_CUSTOM_BUBBLE_ACK, ImCustomBubbleResult.from(ack.result));
        }
    }

    /**
     * Rebuilds the local buddy state from a full buddy list sent by the server, then asks the user
     * service for details on every listed uid.
     */
    private class ImBuddyListHandler implements IProtoHandler {
        /**
         * Replaced at the start of each onProto; the save helpers read it, so they must only be
         * called after it is set there.
         */
        private NotifyWrapper mNotify;

        /**
         * Runs only when the group list is non-empty. It then deletes every stored group, saves
         * each group's friends under that group's folder id, and saves the rebuilt groups. It
         * returns the uids of all groups in order; a uid listed in two groups appears twice.
         */
        private List<Integer> saveGroupAndFriendList(ImProtoParser.ImBuddyList ack) {
            IMUserManager mgr = IMUserManager.getInstance();
            List<Integer> uidList = new ArrayList<>();

            if(!FP.empty(ack.group_list)) {
                mgr.deleteAllGroups(null);
                List<GroupInfo> groupList = new ArrayList<>();
                for(ImProtoParser.ImGroupInfo igi : ack.group_list) {
                    GroupInfo gi = new GroupInfo();
                    gi.folderID = igi.fid;
                    gi.remark = igi.remark;
                    groupList.add(gi);
                    if(!FP.empty(igi.uid_list)) {
                        mgr.saveAllFriends(igi.uid_list, igi.fid, mNotify.getSqlListener());
                        uidList.addAll(igi.uid_list);
                    }
                }
                mgr.saveAllGroups(groupList, mNotify.getSqlListener());
            }

            return uidList;
        }

        /**
         * Removes every local friend in state 0 whose uid the server no longer lists; friends in
         * other states stay. For example, local friends 1 and 2 in state 0 and 3 in state 1, with
         * server list [1], give removeList [2]. An empty uidList removes all state-0 friends.
         */
        private void syncFriendList(List<Integer> uidList) {
            IMUserManager mgr = IMUserManager.getInstance();
            List<FriendInfo> friendList = mgr.getFriendList();
            List<Integer> removeList = new ArrayList<>();
            for(FriendInfo friend : friendList) {
                if(friend.state == 0 && !uidList.contains(friend.uid)) {
                    removeList.add(friend.uid);
                }
            }
            if(removeList.size() > 0) {
                mgr.removeFriend(removeList, mNotify.getSqlListener());
            }
        }

        /**
         * Splits the uids into users unknown locally, which get a full profile query, and known
         * users without a portrait, which get a portrait query. For example, uidList [5, 7] where
         * only 5 is stored with an empty portrait gives queryList [7] and queryPortrait [5].
         */
        private void queryNonexistUser(List<Integer> uidList) {
            List<Integer> queryList = new ArrayList<>(uidList);
            List<Integer> queryPortrait = new ArrayList<>();
            List<UserInfo> userList = IMUserManager.getInstance().getUserByUid(uidList);
            if(!FP.empty(userList)) {
                for(UserInfo user : userList) {
                    // The cast makes remove match by value; with a plain int it would remove by
                    // index.
                    queryList.remove((Integer)user.uid);
                    if(StringUtils.isNullOrEmpty(user.portraitUrl)) {
                        queryPortrait.add(user.uid);
                    }
                }
            }

            if(queryList.size() > 0) {
                mUserService.queryUserByUid(queryList);
            }
            if(queryPortrait.size() > 0) {
                mUserService.queryUserPortraits(queryPortrait);
            }
        }

        /**
         * The list is saved and pruned, and done() is called before the status, picture, channel
         * and remark queries go out. Those queries use the full uid list, so they also run when it
         * is empty.
         */
        @Override
        public void onProto(IProto proto) {
            mNotify = new NotifyWrapper(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(CallbackMessage.BUDDY_LIST);
                }
            });
            ImProtoParser.ImBuddyList ack = (ImProtoParser.ImBuddyList)proto;
            List<Integer> uidList = saveGroupAndFriendList(ack);
            queryNonexistUser(uidList);
            syncFriendList(uidList);
            mNotify.done();

            mUserService.queryUserStatus(uidList);

            mUserService.queryUserPictures(uidList);
            mUserService.queryUserChannelInfo(uidList);
            mUserService.queryBuddyRemark(uidList);

            YLog.debug(this, "buddy list update");
            // A null black list leaves the cache unchanged; an empty one clears it.
            if(ack.black_list != null) {
                YLog.debug(this, "black list received, size = %d", ack.black_list.size());
                mBlackListCache.clear();
                mBlackListCache.addAll(ack.black_list);
                notifyEvent(CallbackMessage.UPDATE_BLACK_LIST);
            }
        }
    }

    private class ImMyBuddyVerifyAckHandler implements IProtoHandler {

        /**
         * Completes the request tracked under the logged-in uid, then stores the ack before
         * reporting its result and verification data.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImMyBuddyVerifyAck ack = (ImProtoParser.ImMyBuddyVerifyAck)proto;
            mReqMgr.onRequestComplete(LoginInfo.getInstance().getMyUid());
            mMyVerify.set(ack);
            notifyEvent(CallbackMessage.MY_BUDDY_VERIFY_ACK, ack.result, ack.verify);
        }
    }

    private class ImAddBuddyAckHandler implements IProtoHandler {

        /**
         * The ack is reported in every case; only an accepted response also starts a VIP lookup
         * for the invited uid.
         */
        @Override
        public void onProto(IProto proto) {
            final ImProtoParser.ImAddBuddyAck ack = (ImProtoParser.ImAddBuddyAck)proto;
            NotifyWrapper notify = new NotifyWrapper(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(CallbackMessage.ADD_BUDDY_ACK, ack.invited_uid, ack.response, ack.response_msg);
                }
            });
            if(ack.response == ImProtoParser.ImAddBuddyAck.Response.ACCEPTED) {
                mUserService.getBuddyVIP(FP.toList(ack.invited_uid));
            } else if(ack.response == ImProtoParser.ImAddBuddyAck.Response.REJECTED) {
            }
            notify.done();
        }
    }

    private class ImBuddyVerifyAckHandler implements IProtoHandler {

        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImBuddyVerifyAck ack = (ImProtoParser.ImBuddyVerifyAck)proto;
            notifyEvent(CallbackMessage.BUDDY_VERIFY_ACK, ack.uid, ack.result, ack.verify);
        }
    }

    private class ImBuddyAddedHandler implements IProtoHandler {

        /**
         * Merges the server's buddy info into the stored user, or into a new one if none exists,
         * and makes the buddy an active friend in state 0. The group id is always overwritten with
         * the buddy info's pid, so the default group id given to a new friend never survives. The
         * friend and the user share one wrapper, and BUDDY_ADDED carries the merged user.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImBuddyAdded ack = (ImProtoParser.ImBuddyAdded)proto;
            final int uid = ack.buddy_info.user_info.uid;
            UserInfo user = IMUserManager.getInstance().getUserByUid(uid);
            if(user == null) {
                user = new UserInfo();
            }
            user.mergeImUserInfo(ack.buddy_info);
            mUserService.getBuddyVIP(FP.toList(uid));

            final UserInfo refUser = user;
            NotifyWrapper notify = new NotifyWrapper(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(CallbackMessage.BUDDY_ADDED, refUser);
                }
            });
            FriendInfo friend = IMUserManager.getInstance().getFriendInfo(uid);
            if(friend != null) {
                friend.state = 0;
            } else {
                friend = createFriend(uid, MessageUtils.DEFAULT_GROUP_ID, 0);
            }
            friend.gid = ack.buddy_info.pid;
            IMUserManager.getInstance().saveFriend(friend, notify.getSqlListener());
            IMUserManager.getInstance().saveUser(user, notify.getSqlListener());
            notify.done();
        }
    }

    private class ImAddBuddyResponseReqHandler implements IProtoHandler {

        /**
         * Writes nothing to the database, so the wrapper has no SQL listeners; done() is called
         * right after construction, and the event carries the requester uid, invite code and
         * verification data.
         */
        @Override
        public void onProto(IProto proto) {
            final ImProtoParser.ImAddBuddyResponseReq req = (ImProtoParser.ImAddBuddyResponseReq)proto;
            NotifyWrapper notify = new NotifyWrapper(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(CallbackMessage.ADD_BUDDY_RESPONSE, req.requester_uid, req.invite_code, req.verify);
                }
            });
            notify.done();
        }
    }

    private class ImRemoveBuddyAckHandler implements IProtoHandler {

        /**
         * Any result other than SUCCESS is ignored without an event.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImRemoveBuddyAck ack = (ImProtoParser.ImRemoveBuddyAck)proto;
            if(ack.result == ImProtoParser.Result.SUCCESS) {
                doRemoveBuddy(ack.uid);
            }
        }
    }

    public void searchForumByForumNum(int forumNum){
        mForumService.searchForumByForumNumber(forumNum);
    }

    public void joinForumReq(int forumId, String authMsg){
    	mForumService.joinForumReq(forumId, authMsg);
    }

    public void queryGetForumProperty(List<Integer> forumIds){
        mForumService.queryImGetForumPropertyReq(forumIds);
    }
    public void quitForum(int groupId, int folderId){
        mForumService.quitForum(groupId, folderId);
    }

    public void setMemberCard(int groupId, int uid, String name){
        mForumService.setMemberCard(groupId, uid, name);
    }

    private class SessionUserSubsessionAckHandler implements IProtoHandler {
        /**
         * Only a successful ack with info present is reported; failures produce no event.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.SessionUserSubsessionAck ack = (ImProtoParser.SessionUserSubsessionAck)proto;
            if(ack.result == ImProtoParser.SessionUserSubsessionAck.Result.SUCCESS && ack.info != null) {
                notifyEvent(CallbackMessage.USER_SUB_SESSION_ACK, ack.info);
            }
        }
    }

    /**
     * Local copy of the server black list, read by isInBlackList and getBlackList and changed only
     * by the buddy-list and black-list ack handlers.
     */
    private Set<Integer> mBlackListCache = new HashSet<Integer>();

    private class MoveToBlackAckHandler implements IProtoHandler {

        /**
         * The uid is added to the cache only on success, but the event carries the result and uid
         * either way.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImMoveToBlackAck ack = (ImProtoParser.ImMoveToBlackAck)proto;
            YLog.debug(this, "move to black ack, uid = %d", ack.uid);
            if(ack.result == ImProtoParser.Result.SUCCESS) {
                mBlackListCache.add(ack.uid);
            }
            notifyEvent(CallbackMessage.MOVE_TO_BLACK_ACK, ack.result, ack.uid);
        }
    }

    private class RemoveFromBlackAckHandler implements IProtoHandler {

        /**
         * The uid is removed from the cache only on success; listeners get the result and uid
         * either way.
         */
        @Override
        public void onProto(IProto proto) {
            ImProtoParser.ImRemoveFromBlackAck ack = (ImProtoParser.ImRemoveFromBlackAck)proto;
            YLog.debug(this, "remove from black ack, uid = %d", ack.uid);
            if(ack.result == ImProtoParser.Result.SUCCESS) {
                mBlackListCache.remove(ack.uid);
            }
            notifyEvent(CallbackMessage.REMOVE_FROM_BLACK_ACK, ack.result, ack.uid);
        }
    }

    /**
     * Only writes the request; the cache changes when RemoveFromBlackAckHandler sees a success
     * ack.
     */
    public void removeFromBlackReq(int uid) {
        byte[] proto = ImProtoNative.toImRemoveFromBlackReq(uid);
        writeProto(proto);
    }

    /**
     * The cache gains the uid only when MoveToBlackAckHandler receives a success ack, not when
     * this request is sent.
     */
    public void moveToBlackReq(int uid) {
        byte[] proto = ImProtoNative.toImMoveToBlackReq(uid);
        writeProto(proto);
    }

    /**
     * Hands the ids to the forum service; the reply is reported elsewhere under
     * IM_GET_GROUP_PROPS_ACK.
     */
    public void getGroupProps(List<Integer> groupIds){
        mForumService.getGroupProps(groupIds);
    }
    /**
     * Folder ids are queried within the single group given by groupId.
     */
    public void getFolderProps(int groupId,List<Integer> folderIds){
        mForumService.getFolderProps(groupId, folderIds);
    }
    
}
