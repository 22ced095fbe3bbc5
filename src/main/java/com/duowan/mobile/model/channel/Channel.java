/*
 * Exposes the channel business model to the rest of the program as a thin facade registered with
 * YService. Most public methods log and then forward to one BizProcessor, which holds the join,
 * media, text, favorite and query logic. Framework lifecycle hooks (start, stop, onLogin,
 * onLogout) and incoming server payloads (parseProto, onProto) go the same way. A few queries
 * write request payloads directly with writeProto. Results go out through notifyResult, which
 * wraps the inherited notifyEvent with debug logging, and Msg lists the event codes used with it.
 * FuncFinish ties one-shot completion callbacks to the processor's finish observer.
 */
package com.duowan.mobile.model.channel;

import android.content.Context;

import com.duowan.mobile.channel.utils.Counter;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.media.YYMedia;
import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class Channel extends IBizModel {
	static final String TAG = "YChannel";
    /**
     * Log tag for live-show messages; it is built from TAG, so it reads "YChannelLive".
     */
    static final String TAG_LIVE = TAG + "Live";
	/**
	 * Field initializers run in declaration order, so this processor exists before mStore below is
	 * built from the same instance. Every forwarding method assumes it is non-null, and FuncFinish
	 * reaches it through the registered Channel to clear the finish observer.
	 */
	private BizProcessor mBizProcessor = new BizProcessor(this);

    public static final int RECORD_STARTED = 1;
    public static final int RECORD_STOPPTED = 2;

    /**
     * Values accepted by setVideoMode, which hands them to BizProcessor.setVideoScaleMode
     * unchanged.
     */
    public static final int SCALE_MODE_FITXY = 0;
    public static final int SCALE_MODE_FIT_CENTER = 1;
    public static final int SCALE_MODE_FIT_WIDTH = 2;

    /**
     * Transmit type that the one-argument writeTransProto passes to the two-argument overload.
     */
    public static final int TRANSMIT_SOC = 1;

    /**
     * Both device-init constants equal 402, so a comparison against either one matches both.
     */
    public interface MediaErrorCodes {
        int ERROR_INIT_RECORD_DEVICE = 402;
        int ERROR_INIT_AUDIO_DEVICE = 402;
        int ERROR_UNKNOWN = 400;
    }

    @Override
	public List<Class<?>> basedModels() {
		List<Class<?>> models = new ArrayList<Class<?>>();
		models.add(UserInfoService.class);
		return models;
	}

	/**
	 * Store.inst receives this model while it is still being constructed; mBizProcessor is already
	 * set by then.
	 */
	private final Store mStore = Store.inst(this);
	public Store getStore() {
		return mStore;
	}

    public Analyzer getAnalyzer() {
        return mBizProcessor.getAnalyzer();
    }

    public BizProcessor getBizProcessor() {
        return mBizProcessor;
    }

	/**
	 * Looks up the registered Channel rather than using a captured reference; the result may be
	 * null, which FuncFinish checks before using it.
	 */
	private static Channel getInstance() {
		return YService.getInstance().getBizModel(Channel.class);
	}

    /**
     * In debuggable builds every event except ON_TEXT is logged with its arguments joined by
     * single spaces, for example msg 42 with args (7, "x") logs param "7 x ", and an event with no
     * args logs "None". Logging never changes what is dispatched.
     */
    protected void notifyResult(int msg, Object... args) {
        if (Helpers.isDebuggable() && msg != Msg.ON_TEXT) {
            Object param = null;
            if (args != null && args.length != 0) {
                StringBuilder sb = new StringBuilder();
                param = sb;
                for (Object o : args) {
                    sb.append(o).append(" ");
                }
            }
            YLog.debug(TAG, "notifyResult msg:%d param %s", msg, null == param ? "None" : param);
        }
        // Dispatch runs in every build, whether or not the debug branch above ran.
        super.notifyEvent(msg, args);
    }

    /*clean up the all the stream instances*/
    public void stopStreams() {
        mBizProcessor.stopStreams();
    }

    /*start the channel service*/
	@Override
    public void start() {
		YLog.debug(TAG, "start channel service");
		mBizProcessor.start();
    }

	/*stop the channel service*/
	@Override
    public void stop() {
	    YLog.debug(TAG, "stop channel service");
	    mBizProcessor.stop();
	}

	/*notify client's login status*/
	@Override
    public void onLogin() {
    	YLog.debug(TAG, "onLogin");
        mBizProcessor.onLogin();
    }

    /*notify client's logout status*/
    @Override
    public void onLogout() {
    	YLog.debug(TAG, "onLogout");
    	mBizProcessor.onLogout();
    }

    /*parse the server's protocol*/
    @Override
    public IProto parseProto(byte[] payload) {
        return mBizProcessor.parseProto(payload);
    }

    /*handle the server's protocol*/
	@Override
	public void onProto(IProto proto) {
	    mBizProcessor.onProto(proto);
	}

    public void addCurrentAsFavorite() {
        mBizProcessor.addCurrentAsFavorite();
    }

    public void addFavorite(Info info) {
        mBizProcessor.addFavorite(info);
    }

    public void removeFavorite(final int sid) {
        mBizProcessor.removeFavorite(sid);
    }

	/*transmit the protocol*/
    boolean writeTransProto(byte[] payload) {
        return writeTransProto(TRANSMIT_SOC, payload);
    }

    /**
     * Reads the Android context from the ServiceConfig singleton on every call instead of caching
     * it.
     */
    Context context() { return ServiceConfig.getInstance().context(); }

    public boolean switchAudio(boolean on) {
        return mBizProcessor.switchAudio(on);
    }

    public boolean sameJob(int sid, int subsid) {
        return mBizProcessor.sameJob(sid, subsid);
    }

    /**
     * Defaults firstJoin to true; join(5, 6, true) becomes join(5, 6, true, true).
     */
    public void join(int sid, int subsid, boolean notifyKickOthers) {
        this.join(sid, subsid, true, notifyKickOthers);
    }

    /**
     * Defaults both flags, so join(5, 6) becomes join(5, 6, true, false).
     */
    public void join(int sid, int subsid) {
        this.join(sid, subsid, true, false);
    }

    /*sid: channel's id
     * subsid: subchannel's id
     * */
    public void join(final int sid, final int subsid, final boolean firstJoin, final boolean notifyKickOthers) {
        mBizProcessor.join(sid, subsid, firstJoin, notifyKickOthers);
    }

    /*reJoin channel*/
    public void rejoin() {
        mBizProcessor.rejoin();
    }

    public boolean sameRoot(int sid) {
        return mBizProcessor.sameRoot(sid);
    }

    public BizProcessor.JoinRequest pendingRequest() {
        return mBizProcessor.pendingRequest();
    }

    public BizProcessor.JoinRequest getAndSetPendingRequest(final BizProcessor.JoinRequest request) {
        return mBizProcessor.getAndSetPendingRequest(request);
    }

    /**
     * Returns this so a request can be set and acted on in one chained expression.
     */
    public Channel setPendingRequest(final BizProcessor.JoinRequest request) {
        mBizProcessor.setPendingRequest(request);
        return this;
    }

    public void leave() {
        YLog.info(TAG, "caller ask to leave channel.");
        mBizProcessor.leave();
    }

    /*leave the channel with sid*/
    public void leave(int sid) {
        YLog.info(TAG, "caller ask to leave channel %d.", sid);
        mBizProcessor.leave(sid);
    }

	/*change the sub of sid*/
    public void changeSub(int subSid, String subPwd) {
        YLog.info(TAG, "caller ask to change sub %d.", subSid);
        mBizProcessor.changeSub(subSid, subPwd, false);
    }

	/*get YYMedia instance*/
	public YYMedia getMediaInstance() {
	    return mBizProcessor.getMediaInstance();
	}

    /*get current status*/
    public State current() {
    	return mBizProcessor.current();
	}

    /**
     * Idle means the current State reports itself invalid; this relies on current() returning a
     * non-null State.
     */
    public boolean idle() { return !current().isValid(); }

    /**
     * Static so it can convert a login server list without a Channel instance; the work is done by
     * Helpers.toServers.
     */
    static List<IPInfo> toServers(List<LoginProtoParser.ServerInfo> serverList) {
    	return Helpers.toServers(serverList);
    }

    /*set scale mode for video*/
    public boolean setVideoMode(int mode) {
        return mBizProcessor.setVideoScaleMode(mode);
    }

    public void restartVideo() {
        YLog.info(TAG, "restartVideo");
        mBizProcessor.restartVideo(true);
    }

    /**
     * Only the dimensions are logged; the format is passed through unlogged.
     */
    public boolean startVideo(int format, int width, int height) {
        YLog.debug(TAG, "startVideo width %d, height %d", width, height);
        return mBizProcessor.startVideo(format, width, height);
    }

    public void playStreams(final Video.Stream master, final Video.Stream slave) {
        YLog.info(TAG, "play streams %s, %s", master, slave);
        mBizProcessor.playStreams(master, slave);
    }

    /**
     * One-shot callback keyed by IDX. onFinish runs run() only when it receives the same index
     * that index() returns; any other value is ignored. The Channel's finish observer is cleared
     * before run(), so a callback that registers a new observer from inside run() keeps it. If no
     * Channel is registered, run() still executes.
     */
    public static abstract  class FuncFinish {
        /**
         * Static, taken from the clock once when the class loads, so every FuncFinish instance and
         * subclass shares this one value.
         */
        private static final long IDX = System.currentTimeMillis();
    	public abstract void run();
		protected void onFinish(long idx) {
			if (idx == IDX) {
				Channel instance = getInstance();
				if (instance != null) {
					instance.mBizProcessor.setFinishObserver(null);
				}
				run();
			}
		}
		public long index() { return IDX; }
    }

    /**
     * Passing null clears the observer, which is what FuncFinish.onFinish does before running its
     * callback.
     */
    public void setFinishObserver(FuncFinish onFinish) { mBizProcessor.setFinishObserver(onFinish); }

    public void nextVideo() {
        YLog.info(TAG, "nextVideo");
        mBizProcessor.nextVideo(true);
    }

    /**
     * The state argument is only logged; the processor receives the same call as the one-argument
     * overload.
     */
    public void pauseVideo(final Video.State state, final FuncFinish onStopped) {
        YLog.info(TAG, "pauseVideo %s", state);
        mBizProcessor.pauseVideo(onStopped);
    }

	public void pauseVideo(FuncFinish onStopped) {
        YLog.info(TAG, "pauseVideo new");
		mBizProcessor.pauseVideo(onStopped);
	}

    public void updateRtt(FuncFinish onFinished) {
        mBizProcessor.updateRtt(onFinished);
    }

    public void resumeVideo() {
        YLog.info(TAG, "resumeVideo");
        mBizProcessor.resumeVideo();
    }

    public void stopVideo() {
        YLog.info(TAG, "stopVideo");
        // A no-op callback is supplied so the processor always gets a non-null FuncFinish on this
        // path.
        stopVideo(new FuncFinish() {
            @Override
            public void run() {}
        });
    }

    public void stopVideo(FuncFinish onStopped) {
        YLog.info(TAG, "stopVideo with callback");
        mBizProcessor.stopVideo(onStopped);
    }

    public void splitVideo() { mBizProcessor.splitVideo(); }

    public void mergeVideo() { mBizProcessor.mergeVideo(); }

    public void switchVideo() {
        mBizProcessor.switchVideo();
    }

    public void switchMic(boolean on) {
        mBizProcessor.switchMic(on);
    }

    public void enQ() {
        mBizProcessor.enQ();
    }

    public void deQ() {
        mBizProcessor.deQ();
    }

    /**
     * Flips the text switch from the current State: if text is on, this calls switchText(false,
     * true).
     */
    public void switchText() { switchText(!current().isTextOn(), true); }

    public void switchText(boolean texton) {
        switchText(texton, true);
    }

    public void switchText(boolean texton, boolean close) {
        mBizProcessor.switchText(texton, close);
    }

    /**
     * Passes the inverse of the current audio flag: with audio on, this calls mute(false), which
     * asks switchAudio to turn audio off.
     */
    public boolean mute() {
        return mute(!current().isAudioOn());
    }

    /**
     * The state records what switchAudio returned, and the caller gets that recorded value back,
     * so the two agree even when the switch does not take effect.
     */
    public boolean mute(boolean on) {
        current().audioOn(switchAudio(on));
        return current().isAudioOn();
    }

    public void toggle() { mBizProcessor.toggle(); }

    /**
     * Uses whatever State current() returns at the moment of the call.
     */
    public void pause() { pause(current()); }

    public void pause(State state) {
        mBizProcessor.pause(state);
    }

    public void resume() {
        resume(current());
    }

    /**
     * The state argument is not forwarded; BizProcessor.resume takes no parameters.
     */
    public void resume(State state) {
        mBizProcessor.resume();
    }

    public int sendFlower(final int count) {
        return mBizProcessor.sendFlower(count);
    }

    /**
     * Bypasses BizProcessor and writes the subscribe request directly, encoding the app type by
     * its numeric value.
     */
    public void subscribe(ChannelProtoParser.AppType type) {
        writeProto(ChannelProtoNative.toAppSubscribeReq(type.value));
    }

    public Policy.Filter prepareSendText(int len, Policy.SImInfo sImInfo) {
        return mBizProcessor.prepareSendText(len, sImInfo);
    }

    public void sendText(int sysMsg, String text) {
        mBizProcessor.sendText(sysMsg, text);
    }

    public void annoucement(int sid, String text, String welcomeText) {
        mBizProcessor.annoucement(sid, text, welcomeText);
    }

    public void sendGiftText(final String text) {
        mBizProcessor.sendGiftText(text);
    }

    public void onPubTextExtend(int from, int color, String text, Map<String, String> map) {
        mBizProcessor.onPubTextExtend(from, color, text, map);
    }

    public void queryDetail(int sid) {
        mBizProcessor.queryDetail(sid);
    }

    /*find the item the sid stands for*/
    public Item find(int sid) { return mBizProcessor.find(sid); }

    public Item rootOf(Item item) { return mBizProcessor.rootOf(item); }

    public Item rootOf(int root) { return mBizProcessor.rootOf(root); }

    public void search(String keyword, int start, int count) {
        YLog.debug(TAG, "search %s from %d limit %d items", keyword, start, count);
        mBizProcessor.search(keyword, start, count);
    }

    public void queryOnlines(int sid) {
        // Single-sid version writes the online-count request directly; the Set overload below goes
        // through BizProcessor instead.
        writeProto(ChannelProtoNative.toSessionOnlineCountReq(sid));
    }

    /*get the nickname of uid*/
    public String nicknameOf(int uid) { return mBizProcessor.nicknameOf(uid); }
    /*get the information of uids*/
    public void queryMembers(List<Integer> uids) {
        mBizProcessor.queryMembers(uids);
    }

    public void queryFlowers(List<Integer> uids) { mBizProcessor.queryFlowers(uids); }

    public void querySessionCards(List<Integer> uids) { mBizProcessor.querySessionCards(uids); }

    public void querySessionTemplate(int sid) {
        YLog.debug(TAG, "querySessionTemplate sub_sid:%d", sid);
        mBizProcessor.querySessionTemplate(sid);
    }

    public void subscribeSessionPush(boolean textChat) {
        mBizProcessor.subscribeSessionPush(textChat);
    }

    public List<Info> recent() { return mBizProcessor.recent(); }

    public void removeSidFromRecent(int sid) {
        mBizProcessor.removeSidFromRecent(sid);
    }

    /*query the favorite infos*/
    public void queryFavorites() {
        YLog.debug(TAG, "query favorites");
        mBizProcessor.queryFavorites();
    }

    public void queryGuilds() {
        mBizProcessor.queryGuilds();
    }

    public void queryGuilds(int uid) {
        mBizProcessor.queryGuilds(uid);
    }

    public void quitGuild(int sid) {
        mBizProcessor.quitGuild(sid);
    }

    public void querySubNames(List<Integer> sids) {
        mBizProcessor.querySubNames(sids);
    }

    public void querySubTree() {
        YLog.debug(TAG, "query sub tree of the current channel");
        mBizProcessor.querySubTree();
    }

    public void querySubMembers(int subsid) {
        YLog.debug(TAG, "query members in sub channel %d", subsid);
        mBizProcessor.querySubMembers(subsid);
    }

    public boolean isMicQ() { return mBizProcessor.isMicQ(); }

    /**
     * Static helpers work on any given State, not only the current one, and need no Channel
     * instance.
     */
    public static boolean isMicQ(State state) { return BizProcessor.isMicQ(state); }

    public static ChannelProtoParser.SessionDetail.Style styleOf(State state) { return BizProcessor.styleOf(state); }

    public boolean isManager() {
        return mBizProcessor.isManager();
    }

    public State.Mic checkMic() {
        return mBizProcessor.checkMic();
    }

    public Policy policy() { return mBizProcessor.policy(); }

    /**
     * True only when checkMic returns ENABLE; every other Mic value counts as disabled.
     */
    public boolean micEnabled() { return checkMic() == State.Mic.ENABLE; }

    public State.Mic setMic(final State.Mic type) {
        return mBizProcessor.setMic(type);
    }

    public void querySubSpeakers(int rootSid) {
        YLog.debug(TAG, "query speakers for all subs in channel %d", rootSid);
        // Writes the mic-queue status request for the root channel directly, without the
        // processor.
        writeProto(ChannelProtoNative.toSessionMicqueueStatusReq(rootSid));
    }

    public Counter micQCounter() { return mBizProcessor.micQCounter(); }

    public void bindVideoRoom(int rootSid) {
        mBizProcessor.bindVideoRoom(rootSid);
    }

    public void queryVideoRoom() {
        mBizProcessor.queryVideoRoom();
    }

    /*query app information*/
    public void queryAppInfo(ChannelProtoParser.AppType type, int subSid) {
        mBizProcessor.queryAppInfo(type, subSid);
    }

    public void updateLiveTitle(String title) {
        mBizProcessor.updateLiveTitle(title);
    }

    public void startLiveShow(int bindRoom) {
        mBizProcessor.startLiveShow(bindRoom);
    }

    public void startLiveShow(int bindRoom, boolean kickAll) {
        mBizProcessor.startLiveShow(bindRoom, kickAll);
    }

    public void stopLiveShow() {
        mBizProcessor.stopLiveShow();
    }

    public void updateLiveConfig(int mediaIP, int mediaPort) {
        mBizProcessor.updateLiveConfig(mediaIP, mediaPort);
    }

    public void queryOnlines(Set<Integer> sids) {
        mBizProcessor.queryOnlines(sids);
    }

    public void notifyAppStatus(boolean foreGround) {
        mBizProcessor.notifyAppStatus(foreGround);
    }

    /**
     * Exposes the processor's executor so callers can run work on the same executor.
     */
    public ExecutorService executor() { return mBizProcessor.executor(); }

    public void transmitText(String text) {
        mBizProcessor.transmitText(text);
    }

    public void notifyText(List<Text.Item> texts) {
        mBizProcessor.notifyText(texts);
    }

    /**
     * Here context is an int passed through to the request, not an Android Context.
     */
    public void videoRecordRequest (int appId, int context, String uploader, String channelName,
                                    int version, int uid, int channelId, int subChannelId) {
        mBizProcessor.videoRecordRequest(appId, context, uploader, channelName,  version, uid,
                channelId, subChannelId);
    }

    public void videoRecordStopRequest(int context, String programId, String channelName,
           String uploader, int appId, ChannelProtoParser.VideoRecordPerformerInfo[] performerInfos, String activityName,
           String type, String twoLevelType, String threeLevelType, String title,
           String[] tags, int anchorRank, boolean isOpenCamera, boolean isPublish, String expand,
           int version, int uid, int channelId, int subChannelId) {
        mBizProcessor.videoRecordStopRequest(context, programId, channelName, uploader, appId,
                performerInfos, activityName, type, twoLevelType, threeLevelType, title,
                tags, anchorRank, isOpenCamera, isPublish, expand, version, uid, channelId, subChannelId);
    }

    /**
     * Event codes passed as msg to notifyResult. Codes from 512 up in the first block are events
     * raised locally, and failure codes add FAIL_OFFSET to a base code.
     */
    public interface Msg {
    /**
     * Both offsets equal 1024, so a code above 1024 gives the same value under either offset.
     */
    int SOC_OFFSET = 1024;
    int FAIL_OFFSET = 1024;//server fail response

        int FAVORITE_ACK = 12;
        int JOIN_SESSION_ACK = 18;
        int SESSION_FACE_ACK = 20;
        int QUIT_SESSION_ACK = 39;
   	int SESSION_EVENT = 40;
   	int SESSION_MEDIA_INFO_CHANGED = 43;
   	int GUILD_LIST_ACK = 50;
   	int GUILD_LEAVE_ACK = 51;
   	int SESSION_USER_INFO_ACK = 37;
   	int SESSION_ONLINE_COUNT_ACK = 42;
   	int SESSION_USER_CAPABILITY_CHANGED = 48;
   	int SESSION_TEXT_LIMIT_MODE_CHANGED = 49;
   	int SESSION_USER_ROLE_CHANGED = 47;

   	/**
   	 * ON_TEXT is the one code that notifyResult leaves out of its debug log.
   	 */
   	int ON_TEXT = 512;
   	int MIC_QUEUE_CHANGED = 513;
   	int VOICE_RECEIVED = 514;
   	int PAUSE_STATE_CHANGED = 515;
   	int MIC_STATE_CHANGED = 516;
   	int SUB_TREE_READY = 517;
   	int APP_CHANGED = 518;
   	int VIDEO_NOT_CAPABLE = 519;
   	int VIDEO_MEIDA_STATUS_CHANGED = 520;
   	int SESSION_ONLINES = 521;
    int LEAVE_CHANNEL_NOTIFY = 522;
    int FORCE_LEAVE_ON_SESSION_EVENT_NOTIFY = 523;
    int FORCE_LEAVE_ON_LOGIN_KICK_EVENT_NOTIFY = 524;

   	int SESSION_MICQUEUE_ACK = 175;
    int SESSION_MICQUEUE_STATUS_ACK = 304;
   	int SESSION_MICQUEUE_NOTIFY = 169;
   	int SESSION_NOBLE_NOTIFY = 131;
   	int SUBSCRIBE_SESSION_PUSH_ACK = 129;
   	int SESSION_MICQUEUE_DISABLE = 157;//enable or disable
   	int SESSION_MICQUEUE_DRAG = 158;//start or stop
   	int SESSION_MICQUEUE_DOUBLE_TIME = 163;//X times 2
   	int SESSION_MICQUEUE_TURN = 166;//next one
   	int SESSION_MICQUEUE_MUTE = 164;
   	int SESSION_MICQUEUE_TOP = 168;
   	   int SESSION_MICQUEUE_TIMEOUT = 167;
   	int SESSION_MICQUEUE_JOIN = 160;
   	int SESSION_MICQUEUE_LEAVE = 159;
   	int SESSION_MICQUEUE_KICK = 161;
   	int SESSION_MICQUEUE_KICK_ALL = 162;
   	int SESSION_MICQUEUE_MOVE = 165;

   	int SEARCH_CHANNEL_BY_NAME_ACK = 83;
   	int PROPS_CONFIG_NOTIFY = 133;
   	int PROPS_CONFIG_NOTIFY_NEW = 134;

   	int FLOWER_CONFIG_NOTIFY = 222;

   	int USER_FLOWER_QUERY_ACK = 144;

   	int SESSION_VIP_LIST = 600;
   	int APP_INFO_ACK = 601;
   	int SESSION_VIDEO_INFO_CHANGED = 204;
   	int EDUCATION_CLASS_NOTIFY = 700;
   	int EDUCATION_CLASS_TYPE_NOTIFY = 701;
   	int EDUCATION_CLASS_BEGIN_NOTIFY = 702;
   	int EDUCATION_CLASS_END_NOTIFY = 703;
   	int BIND_VIDEO_ROOM_ACK = 311;
   	int QUERY_VIDEO_ROOM_ACK = 309;
	int UPDATE_VIDEO_DESCRIPTION_ACK = 307;
   	int UPDATE_VIDEO_RECORD_CONFIG_ACK = 286;
	int SESSION_TEMPLATE_ACK = 633;

    int SESSION_VIDEO_CONFIG_NOTIFY = 205;
    int SESSION_VIDEO_STREAM_NOTIFY = 203;

	int VIDEO_START_NOTIFY = 801;
	int VIDEO_RESUME_NOTIFY = 802;
	int VIDEO_START_FAIL_FOR_STREAMS_ORDER_UNDECIDED = 803;
	int VIDEO_STOP_ON_BROKEN_NOTIFY = 805;
	int VIDEO_STOP_NOTIFY = 809;
	int VIDEO_START_ACK = 288;
    int VIDEO_STOP_ACK = 290;

    int VIDEO_PUNISH_NOTIFY = 284;
	int FLOWER_GIFT_NOTIFY = 223;
	/**
	 * FAIL_OFFSET + 42 = 1066, pairing with SESSION_ONLINE_COUNT_ACK (42).
	 */
	int SESSION_ONLINE_COUNT_ACK_FAIL = FAIL_OFFSET + 42;

	int PROPS_GIFT_NOTIFY = 132;
	/**
	 * Built from the literal 1024 rather than an offset constant: 1072 and 1073. 1072 equals
	 * FAIL_OFFSET + SESSION_USER_CAPABILITY_CHANGED (48).
	 */
	int SINGER_PHOTO_ACK = 1024 + 48;
	int SINGER_CARD_PUSH = 1024 + 49;
	int VIDEO_QUEUE_POSITION_NOTIFY = 283;

	int ADD_REMOVE_FAVORITE = 710;
	int FLOWER_SYNC_MY_DATA = 225;
	int FLOWER_CHANNEL_CONFIG_NOTIFY = 226;
	int CARD_MICQUEUE_NOTIFY = 227;

	/**
	 * FAIL_OFFSET + 43 = 1067, the same base as SESSION_MEDIA_INFO_CHANGED (43).
	 */
	int VIDEO_SERVER_CONNECT_FAIL = FAIL_OFFSET + 43;

	int APP_ADDED_NOTIFY = 219;
	int APP_REMOVED_NOTIFY = 220;
    int JOIN_SESSION_REAL_ACK = 269;


    //视频服
    int VIDEO_RECORD_ACK = 362;
    int VIDEO_RECORD_STOP_ACK = 364;

	int MEDIA_ERROR_NOTIFY = 851;
	int QUIT_CHANNEL_NOTIFY = 830;
	int SUB_CHANNEL_CHANGED_NOTIFY = 820; // 切频道广播
   	int TEXT_CHAT_NOTIFY = 74;
    int SUBSESSION_LIST_ALL_ACK = 24;
    int SUBSESSION_DETAIL_ACK = 28;
    int SUBSESSION_DETAIL_CHANGED = 29;
    int SUBSESSION_CHANGED = 31;
    int SUBSESSION_NAMES_ACK = 26;
    int SUBSESSION_USER_LIST_ACK = 35;
}
}
