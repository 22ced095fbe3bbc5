/*
 * Bridges channel-level requests and replies between the proto accessor, one HTTP query and the
 * channel's listeners. Outgoing requests are built by ChannelProtoNative and written through the
 * provider's proto accessor, while the nested IProtoHandler classes turn incoming protos into
 * Channel.Msg notifications, most of them posted to the UI thread first. The online-count query
 * goes over HTTP instead: the request is tagged with a WebProto value, and the registered HTTP
 * callback uses that tag to pick the JSON parser that produces the result. Pending favorite
 * additions and the repeating session-role query are the state kept between a request and its
 * reply.
 */
package com.duowan.mobile.model.channel;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.duowan.mobile.httpservice.HttpResultBase;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProtos {
    final static boolean DEBUG_ROLES = false;
    private final static String TAG = "DataProtos";
    private final static String TAG_LIVE = "LiveDataProtos";
    private final static boolean JNI_USE_FILE = false;
    /**
     * Delay between two runs of the repeating session-role query.
     */
    private final static long INTERVAL = 2 * 1000L; // ms
    /**
     * Supplies the threads, the current State, the proto accessor and the notification sink used
     * by every method below.
     */
    private ChannelResourceProvider mProvider;
    /**
     * Gives access to the channel store, member saving, the current state and the media instance.
     */
    private BizProcessor mProcessor;

    /**
     * constructor
     * @param processor the user processor
     * @param provider the resource provider
     */
    public DataProtos(BizProcessor processor, ChannelResourceProvider provider) {
        mProvider = provider;
        mProcessor = processor;
        // Registers the anonymous mHttpCallback so its annotated handler receives HTTP query
        // results; the online-count query has no other way to get its answer.
        YyHttpServiceNotifier.add(mHttpCallback);
    }

    /**
     * Tag stored in an HTTP request's context object and later used as the key into mJsonParsers.
     */
    private enum WebProto {
        ONLINES
    }

    private interface JsonParser {
        void parse(YyHttpRequestWrapper.QueryResult res);
    }

    /**
     * send online users query, the result will be got in
     * {@link #parseOnlines(com.duowan.mobile.httpservice.YyHttpRequestWrapper.QueryResult) parseOnlines}
     * @param sids the session's id set
     */
    public void queryOnlines(final Set<Integer> sids) {
        // The request is built and sent on a background thread through YService.asyncRun, so the
        // caller does not wait on it.
        YService.asyncRun(new Runnable() {
            @Override
            public void run() {
                mJsonQuery.queryOnlines(sids);
            }
        });
    }

    static class JsonQuery {
        private static final String ADDR = "http://onlines.example";
        private static final String QUERY_ONLINES = "/user.php?sids=";
        /**
         * Builds the query from the address, the path and the ids joined by commas, in the set's
         * iteration order; for sids {3, 7} the query string ends with "sids=3,7", and an empty set
         * leaves the parameter empty.
         */
        void queryOnlines(Set<Integer> sids) {
            String url = String.format("%s%s%s", ADDR, QUERY_ONLINES, TextUtils.join(",", sids));
            sendRequest(url, WebProto.ONLINES);
        }

        void sendRequest(String url, WebProto proto) {
            YLog.verbose(TAG, "query onlines, url=%s", url);
            YyHttpRequestWrapper.ScheduleQueryRequest request = new YyHttpRequestWrapper.ScheduleQueryRequest(url,
                    YyHttpRequestWrapper.YyHttpRequestPriority.Default, 3);
            // The WebProto tag is what mHttpCallback checks; a result without it is not parsed
            // here.
            request.mContextObject = proto;
            request.perform();
        }
    }

    private JsonQuery mJsonQuery = new JsonQuery();
    /**
     * Routes each tagged HTTP result to its parser; ONLINES is the only entry, filled by the
     * instance initializer of this anonymous EnumMap subclass.
     */
    private EnumMap<WebProto, JsonParser> mJsonParsers = new EnumMap<WebProto, JsonParser>(WebProto.class) {
        private static final long serialVersionUID = 1L;
        {
            put(WebProto.ONLINES, new JsonParser() {
                @Override
                public void parse(YyHttpRequestWrapper.QueryResult res) {
                    parseOnlines(res);
                }
            });
        }
    };

    private void parseOnlines(YyHttpRequestWrapper.QueryResult res) {
        // Nothing is notified when the body is empty or the request did not succeed.
        if (FP.empty(res.content) || res.mResult != HttpResultBase.Result.Success) {
            return;
        }
        SparseIntArray cnts = new SparseIntArray();
        try {
            // Expects a JSON array of objects with integer "sid" and "users" fields; for example
            // [{"sid":5,"users":12}] yields the pair 5 -> 12.
            JSONArray chs = new JSONArray(res.content);
            for (int i = 0; i < chs.length(); i++) {
                JSONObject elem = (JSONObject)chs.get(i);
                cnts.put(elem.getInt("sid"), elem.getInt("users"));
            }
        } catch (JSONException e) {
            // On a parse error the pairs read before the bad element are kept and still notified
            // below.
            YLog.error(TAG, "JSON parse onlines error: %s", e);
        }
        if (Helpers.isDebuggable()) {
            YLog.debug(TAG, "onlines: [%s]", StringUtils.join(",", cnts));
        }
        // SESSION_ONLINES is sent only when at least one pair was read.
        if (!FP.empty(cnts)) {
            notifyResult(Channel.Msg.SESSION_ONLINES, cnts);
        }
    }

    private void notifyResult(int msg, Object... objs) {
        mProvider.notifyResult(msg, objs);
    }

    /**
     * Handles the sub-session user list reply: it parses on the UI thread, saves members on the
     * provider's worker thread, then posts the saved list back through notifyOnlineUsers.
     */
    class OnSubSessionUserListAck implements IProtoHandler {
        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    final ChannelProtoParser.SubSessionUserListAck ack = ChannelProtoParser.SubSessionUserListAck.from(pro);
                    YLog.debug(TAG, "on session user info ack, res = %s, len(users) = %d", ack.result, FP.length(ack.user_info_list));
                    final List<Member> ms = new ArrayList<>();
                    if (ack.result == ChannelProtoParser.SubSessionUserListAck.Result.SUCCESS) {
                        // The user list is copied before it is handed to the worker thread.
                        final List<ChannelProtoParser.SessionUserInfo> userList = new ArrayList<>(ack.user_info_list);
                        mProvider.runInThread(new Runnable() {
                            @Override
                            public void run() {
                                long t0 = System.currentTimeMillis();
                                List<Member> saved = mProcessor.saveMembers(userList);
                                // The whole list is reported as one batch, so the offset is 0 and
                                // the total comes from the ack's count; a failed ack notifies
                                // nothing.
                                notifyOnlineUsers(ack.subsession_id, 0, ack.count, saved);
                                YLog.info(TAG, "%d online users loaded in %d [ms]", FP.length(saved), System.currentTimeMillis() - t0);
                            }
                        });
                    }
                }
            });
        }
    }

    class OnAppInfoAck implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.AppInfoAck ack = (ChannelProtoParser.AppInfoAck)proto;
                    YLog.debug(TAG, "app info ack result:%s appType:%s appVersion:%d", ack.result, ack.app_type, ack.app_version);
                    // The app version is recorded in Apps before listeners hear of the ack, so
                    // they can read the updated value.
                    Apps.inst().setAppVersion(ack.app_type, ack.app_version);
                    notifyResult(Channel.Msg.APP_INFO_ACK, ack.result, ack.app_type, ack.app_version);
                }
            });
        }
    }

    class OnSessionUserInfoAck implements IProtoHandler {
        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    YLog.debug(TAG, "session user info ack");
                    ChannelProtoParser.SessionUserInfoAck ack = ChannelProtoParser.SessionUserInfoAck.from(pro);
                    boolean suc = ack.result == ChannelProtoParser.SessionUserInfoAck.Result.SUCCESS;
                    // Members are saved only on success; on failure listeners receive false and a
                    // null list.
                    List<Member> members = suc ? mProcessor.saveMembers(ack.user_info_list) : null;
                    notifyResult(Channel.Msg.SESSION_USER_INFO_ACK, suc, members);
                }
            });
        }
    }

    class OnEducationClassNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.EducationClassNotify notify = (ChannelProtoParser.EducationClassNotify)proto;  
                    YLog.debug(TAG, "education class notify class_type:%s techer:%d", notify.class_type, notify.techer);
                    notifyResult(Channel.Msg.EDUCATION_CLASS_NOTIFY, notify.class_type, notify.techer);
                }
            });
        }
    }

    class OnBindVideoRoomAck implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.BindVideoRoomAck ack = (ChannelProtoParser.BindVideoRoomAck)proto;
                    YLog.debug(TAG_LIVE, "OnBindVideoRoomAck ack.result:%s ack.top_sid:%d", ack.result, ack.top_sid);
                    notifyResult(Channel.Msg.BIND_VIDEO_ROOM_ACK, ack.result, ack.top_sid);
                }
            });
        }
    }

    class OnQueryVideoRoomAck implements IProtoHandler {
        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.QueryVideoRoomAck ack = (ChannelProtoParser.QueryVideoRoomAck)pro;
                    YLog.debug(TAG_LIVE, "OnQueryVideoRoomAck ack.result:%s ack.top_sid:%d", ack.result, ack.top_sid);
                    notifyResult(Channel.Msg.QUERY_VIDEO_ROOM_ACK, ack.result, ack.top_sid);
                }
            });
        }
    }

    class OnSessionVipList implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.SessionVipList list = (ChannelProtoParser.SessionVipList) proto;
                    notifyResult(Channel.Msg.SESSION_VIP_LIST, list);
                }
            });
        }
    }

    class OnSessionNobleNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.SessionNobleNotify notify = (ChannelProtoParser.SessionNobleNotify)pro;
                    YLog.debug(TAG_LIVE, "OnSessionNobleNotify new_grade:%s, new_nick:%s, new_uid:%s, remove_uid:%s",  notify.new_grade, notify.new_nick, notify.new_uid, notify.remove_uid);
                    notifyResult(Channel.Msg.SESSION_NOBLE_NOTIFY, notify);
                }
            });
        }
    }

    class OnPropsGiftNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.PropsGiftNotify notify = (ChannelProtoParser.PropsGiftNotify)proto;
                    YLog.debug(TAG_LIVE, "OnPropsGiftNotify type:%s items:%s", notify.type, notify.items);
                    notifyResult(Channel.Msg.PROPS_GIFT_NOTIFY, notify);
                }
            });
        }
    }

    class OnPropsConfigNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.PropsConfigNotify notify = (ChannelProtoParser.PropsConfigNotify)proto;
                    notifyResult(Channel.Msg.PROPS_CONFIG_NOTIFY_NEW, notify);
                }
            });
        }
    }

    class OnCardMicqueueNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.CardMicqueueNotify notify = (ChannelProtoParser.CardMicqueueNotify)proto;
                    notifyResult(Channel.Msg.CARD_MICQUEUE_NOTIFY, notify.micqueue_uid, notify.flower_count);
                }
            });
        }
    }

    class OnEducationClassTypeNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.EducationClassTypeNotify notify = (ChannelProtoParser.EducationClassTypeNotify)proto;
                    YLog.debug(TAG, "education class type notify class_type:%s",notify.class_type);
                    notifyResult(Channel.Msg.EDUCATION_CLASS_TYPE_NOTIFY, notify.class_type);
                }
            });
        }
    }

    class OnEducationClassBeginNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.EducationClassBeginNotify notify = (ChannelProtoParser.EducationClassBeginNotify)proto;
                    YLog.debug(TAG, "education class begin notify techer:%d",notify.techer);
                    notifyResult(Channel.Msg.EDUCATION_CLASS_BEGIN_NOTIFY, notify.techer);
                }
            });
        }
    }

    class OnEducationClassEndNotify implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    YLog.debug(TAG, "education class end notify");
                    notifyResult(Channel.Msg.EDUCATION_CLASS_END_NOTIFY);
                }
            });
        }
    }

    /**
     * Receives HTTP results for message 2 and parses them on a background thread; only results
     * whose context object is a WebProto are handled.
     */
    private Object mHttpCallback = new Object() {
        @EventNotifyCenter.MessageHandler(message = 2)
        public void onQueryResult(final YyHttpRequestWrapper.QueryResult res) {
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    if (res != null) {
                        Object cookie = res.mContextObject;
                        if (cookie != null && cookie instanceof WebProto) {
                            mJsonParsers.get((WebProto)cookie).parse(res);
                        }
                    }
                }
            });
        }
    };

    /**
     * send bind video room request
     * @param rootSid the session's root id
      */
    public void bindVideoRoom(int rootSid) {
        YLog.debug(TAG_LIVE, "bind video room, root sid=%d", rootSid);
        writeProto(ChannelProtoNative.toBindVideoRoomReq(rootSid));
    }

    /**
     * send query video room's request
     */
    public void queryVideoRoom() {
        YLog.debug(TAG_LIVE, "query video room");
        writeProto(ChannelProtoNative.toQueryVideoRoomReq());
    }

    /**
     * send app info query
     */
    public void queryAppInfo(ChannelProtoParser.AppType type, int sid) {
        YLog.debug(TAG, "app info req type:%s sid:%d", type, sid);
        writeProto(ChannelProtoNative.toAppInfoReq(type.value, sid));
    }

    /**
     * update the broadcaster's live title
     * @param title the title of broadcaster's
     */
    public void updateLiveTitle(String title) {
        YLog.debug(TAG_LIVE, "updateLiveTitle %s", title);
        if (!FP.empty(title)) {
            writeProto(ChannelProtoNative.toUpdateVideoDescriptionReq(title));
        }
    }

    /**
     * Same as queryGuilds(-1), which also reports cached guilds at once.
     */
    public void queryGuilds() {
        queryGuilds(-1);
    }

    public void queryGuilds(int uid) {
        YLog.debug(TAG, "query guilds");
        writeProto(ChannelProtoNative.toGuildReq(uid));
        // With uid -1 the cached guild list, when it is not empty, is sent right away with result
        // CACHE, ahead of the server's reply.
        if (uid == -1) {
            List<Info> chs = mProcessor.getChannel().getStore().guilds();
            if (!FP.empty(chs)) {
                notifyResult(Channel.Msg.GUILD_LIST_ACK, ChannelProtoParser.GuildListAck.Result.CACHE, -1, chs);
            }
        }
    }

    /** Adds current channel to the favorite list of current user */
    public void addCurrentAsFavorite() {
        // Favorites the root channel of the current state rather than the current sub-channel.
        addFavorite(current().rootInfo());
    }

    public void addFavorite(Info info) {
        YLog.verbose(this, "Add favorite %d", info.sid());
        // The Info is kept until the ADD ack arrives, because OnAddRemoveFavoriteAck needs it to
        // extend the stored list.
        mAddFavoriteMap.put(info.sid(), info);
        writeProto(ChannelProtoNative.toAddRemoveFavoriteReq(ChannelProtoParser.FavoriteOp.ADD, info.sid()));
    }

    public void removeFavorite(int sid) {
        YLog.verbose(this, "Remove favorite %d", sid);
        // Drops any pending addition for the same sid, so a later ADD ack for it adds nothing.
        mAddFavoriteMap.remove(sid);
        writeProto(ChannelProtoNative.toAddRemoveFavoriteReq(ChannelProtoParser.FavoriteOp.REMOVE, sid));
    }

    /**
     * Reads online members from a local file and notifies them in batches of STEP.
     * Each member is a "uid gender" line, a nickname line, then a line of "sid role" pairs.
     */
    private void loadOnlineMembers(final int subsid, final int total, final List<Member> ms) {
        String line = "";
        // The file is read from the package directory; its existence is only logged, and a missing
        // file ends in the catch below.
        String file = "online_users.txt";
        String fname = Helpers.concatPath(Helpers.getPkgDir(), file);
        if (BasicFileUtils.isFileExisted(fname)) {
            YLog.verbose(this, "Online Members file existed.");
        } else {
            YLog.verbose(this, "Online Members file NOT existed.");
        }
        Scanner in = null;
        // Batch size; each full batch is notified separately so listeners receive members before
        // the whole file is read.
        int STEP = 50;
        List<Member> batch = new ArrayList<>();
        try {
            long t0 = System.currentTimeMillis();
            int offset = 0;
            int index = 0;
            in = new Scanner(new FileReader(fname));
            while (in != null && in.hasNextLine()) {
                line = in.nextLine().trim();
                Scanner scan = new Scanner(line);
                // The first line of a record holds the uid and then the gender code; the nickname
                // is left empty until the next line is read.
                Member m = new Member(mProcessor.getChannel(), scan.nextInt(), "",
                        UserProtoParser.Gender.valueOf(scan.nextInt()));
                line = in.nextLine().trim();
                m.setNickname(line);
                // Skips blank lines after the nickname; the first non-blank line is taken as the
                // role line, and if the file ends first the last line read is used.
                while (in.hasNextLine()) {
                    line = in.nextLine().trim();
                    if (!FP.empty(line)) {
                        break; // break the while
                    }
                }
                scan = new Scanner(line);
                // The role line is read as pairs: a session id, then a role code.
                while (scan != null && scan.hasNextInt()) {
                    m.addRole(scan.nextInt(), ChannelProtoParser.SessionRole.valueOf(
                            scan.nextInt()));
                }
                // The check runs before the current member is added. With STEP 50, at index 49 the
                // batch holds members 0 to 48 and is sent at offset 0; offset then becomes 49, and
                // at index 99 members 49 to 98 are sent at offset 49.
                if (index%STEP == STEP - 1) {
                    YLog.debug(TAG, "%d: uid=%d, nick=%s, gender=%s, |roles|=%d",
                            index+1, m.uid(), m.nickname(), m.gender(), FP.length(m.roles()));
                    // A copy is sent because the batch is cleared right after the notification is
                    // posted, before it runs.
                    notifyOnlineUsers(subsid, offset, total, new ArrayList<>(batch));
                    offset = index;
                    ms.addAll(batch);
                    batch.clear();
                }
                batch.add(m);
                index++;
            }
            YLog.debug(TAG, "load members in %d ms", System.currentTimeMillis() - t0);
            // Sends whatever remains after the last full batch; this runs even when the batch is
            // empty.
            notifyOnlineUsers(subsid, offset, total, batch);
            ms.addAll(batch);
        } catch (Exception e) {
            YLog.error(TAG, "parse error, line=%s, err=%s", line, e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Posts to the UI thread so the list notification reaches listeners there, whatever thread the
     * caller is on.
     */
    private void notifyOnlineUsers(final int subsid, final int offset, final int total, final List<Member> ms) {
        post(new Runnable() {
            @Override
            public void run() {
                notifyResult(Channel.Msg.SUBSESSION_USER_LIST_ACK, subsid, offset, total, ms);
            }
        });
    }

    /**
     * Unlike the other handlers, this one is not posted to the UI thread; it updates the stored
     * favorites on the thread that delivers the proto.
     */
    class OnAddRemoveFavoriteAck implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ChannelProtoParser.AddRemoveFavoriteAck ack = (ChannelProtoParser.AddRemoveFavoriteAck) proto;
            List<Info> favors = null;
            if (ack.result == ChannelProtoParser.AddRemoveFavoriteAck.Result.SUCCESS) {
                favors = new ArrayList<>();
                // Works on a copy of the stored favorites and writes the result back with
                // setFavors only on success.
                favors.addAll(mProcessor.getChannel().getStore().favors());
                if (ack.type == ChannelProtoParser.FavoriteOp.ADD) {
                    // Consumes the Info saved by addFavorite; the contains check keeps a repeated
                    // ADD ack from adding the channel twice.
                    Info info = mAddFavoriteMap.remove(ack.sid);
                    if (info != null && !favors.contains(info)) {
                        favors.add(info);
                    }
                } else if (ack.type == ChannelProtoParser.FavoriteOp.REMOVE){
                    for (Info i : favors) {
                        if (i.sid() == ack.sid) {
                            // Leaves the loop straight after removing, before the iterator
                            // advances again, and removes only the first match for the sid.
                            favors.remove(i);
                            break;
                        }
                    }
                }
                mProcessor.getChannel().getStore().setFavors(favors);
            } else {
                // A failed ack drops the pending addition, so a retry must call addFavorite again.
                mAddFavoriteMap.remove(ack.sid);
            }
            // Listeners receive the operation, whether it succeeded, and the list produced from
            // favors, which is still null on failure.
            notifyResult(Channel.Msg.ADD_REMOVE_FAVORITE, ack.type,
                    ack.result == ChannelProtoParser.AddRemoveFavoriteAck.Result.SUCCESS,
                    FP.toList(favors));
        }
    }

    class OnVideoRecordAck implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.VideoRecordAck ack = (ChannelProtoParser.VideoRecordAck) proto;
                    // Recording starts only on success and only when the current video has both an
                    // app and a first stream; the ack is notified in every case.
                    if (ack.result == ChannelProtoParser.VideoRecordAck.Result.SUCCESS) {
                        Video video = mProcessor.current().video();
                        if (video.currentApp() != null && video.first() != null) {
                            long userGroupId = video.currentApp().userGroupId;
                            long streamId = video.first().stream();
                            // The user group id comes from the current app and the stream id from
                            // the first stream; the program id comes from the ack.
                            mProcessor.getMediaInstance().startRecordVideo(userGroupId, streamId, ack.program_id);
                        }
                    }
                    notifyResult(Channel.Msg.VIDEO_RECORD_ACK, ack);
                }
            });
        }
    }

    class OnVideoRecordStopAck implements IProtoHandler {
        @Override
        public void onProto(final IProto proto) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.VideoRecordStopAck ack = (ChannelProtoParser.VideoRecordStopAck) proto;
                    // Mirrors OnVideoRecordAck: recording stops only on RESP_OK and when both an
                    // app and a first stream exist, and the ack is always notified.
                    if (ack.resp_code == ChannelProtoParser.ResponseCode.RESP_OK) {
                        Video video = mProcessor.current().video();
                        if (video.currentApp() != null && video.first() != null) {
                            long userGroupId = video.currentApp().userGroupId;
                            long streamId = video.first().stream();
                            mProcessor.getMediaInstance().stopRecordVideo(userGroupId, streamId);
                        }
                    }
                    notifyResult(Channel.Msg.VIDEO_RECORD_STOP_ACK, ack);
                }
            });            
        }
    }

    /**
     * Clears only the pending additions; the favorites in the channel store are not touched.
     */
    public void clearFavorites() {
        mAddFavoriteMap.clear();
    }

    /**
     * write a message to the server
     * @param data the body of proto
     */
    private void writeProto(byte[] data) {
        // Every outgoing request in this class goes through the provider's proto accessor.
        mProvider.getProtoAccessor().writeProto(data);
    }

    private void outputRoles(List<ChannelProtoParser.SessionUserInfo> list) {
        if (!FP.empty(list)) {
            for (ChannelProtoParser.SessionUserInfo e : list) {
                UserProtoParser.UserInfo userInfo = e.user_info;
                List<ChannelProtoParser.SessionUserInfo.UserRole> roles = e.roles;
                YLog.debug(TAG, "session role uid %d nick %s, roles %s", userInfo.uid, userInfo.nickname, roles);
            }
        }
    }

    private State current() {
        return mProvider.current();
    }

    private void post(Runnable runnable) {
        mProvider.runOnUI(runnable);
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        mProvider.runDelayedOnUI(runnable, delayMillis);
    }

    private void remove(Runnable runnable) {
        mProvider.removeInUI(runnable);
    }

    /**
     * Starts the role query only when its task is stopped, so a running chain is not joined by a
     * second one.
     */
    void querySessionRoleIfStoped() {
        if(mQuerySessionRole.isStop()) {
            querySessionRole();
        }
    }
    
    void querySessionRole() {
        // Posts the task that reset() returns to the UI thread, where it starts the repeating
        // query.
        post(mQuerySessionRole.reset());
    }

    void stopQuerySessionRole() {
        mQuerySessionRole.stop();
    }

    /**
     * Repeating role query: each run cancels any pending copy of itself, and stops when the state
     * is invalid or its retry counter passes 2. Otherwise it asks for the logged-in user's session
     * info and schedules itself again after INTERVAL. From a count of 0, at most two queries go
     * out, 2 s apart.
     */
    RunnableTask mQuerySessionRole = new RunnableTask() {
        @Override
        public void run() {
            // Removing the pending post first means a run started by a new post leaves only one
            // copy scheduled.
            remove(this);
            stopIf(!current().isValid() || mRetry.incrementAndGet() > 2);
            if (!isStop()) {
                queryMembers(FP.toList(LoginInfo.getInstance().getUid()));
                postDelayed(this, INTERVAL);
            }
        }
    };

    public void queryMembers(List<Integer> uids) {
        // An empty uid list sends no request.
        if (!FP.empty(uids)) {
            writeProto(ChannelProtoNative.toSessionUserInfoReq(FP.toArray(uids)));
        }
    }

    /**
     * Pending favorite additions keyed by sid: addFavorite puts entries, while removeFavorite, the
     * ack handler and clearFavorites remove them; it is a ConcurrentHashMap because the ack
     * handler runs on the proto thread.
     */
    private ConcurrentHashMap<Integer, Info> mAddFavoriteMap = new ConcurrentHashMap<>();
}
