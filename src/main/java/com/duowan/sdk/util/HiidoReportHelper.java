/*
 * Measures how long the user stays in a channel and how long video plays, and reports each
 * duration in whole seconds through Ln.reportEvent. Each duration is reported once as a total and
 * once under a logged-in or an anonymous event name. The singleton subscribes to join and quit
 * channel events in its constructor and registers itself as an observer. Joins and video starts
 * record a start time; quits and video stops turn it into a duration and reset it to zero. Zero in
 * either timestamp means no measurement is running. The string constants are event names for
 * reporting.
 */
package com.duowan.sdk.util;

import com.duowan.Ln;
import com.duowan.pad.YY;
import com.duowan.pad.base.datareport.HeartBeatUtil;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;

import java.util.List;

/**
 * 欢聚统计
 */
public class HiidoReportHelper implements ChannelCallback.Video {

    /*
     * hiido首页相关页面或事件
     * **********************************************
     */
    // 进入首页点击切换直播与录像
    public static final String MAIN_LIVE_HISTORY = "main-live-history";
    public static final String MAIN_RECORD_VIDEO_PLAY = "main-recordvideo-play";

    //主页录像页点击切换事件
    public static final String MAIN_RECORD_VIDEO = "main-recordvideo";
    public static final String MAIN_LIVE_SEARCH = "main-live-search";

    public static final String MAIN_PERSONAL_CENTER = "main-personalcenter";
    public static final String MAIN_SETTING = "main-setting";


    // 直播栏目直播播放
    public static final String MAIN_LIVE_RECOMMEND = "main-live-recommend";
    public static final String MAIN_LIVE_GAME = "main-live-game";
    public static final String MAIN_LIVE_ENTERTAINMENT = "main-live-entertainment";
    public static final String MAIN_LIVE_LISTEN_WONDERFUL = "main-live-listenwonderful";
    public static final String MAIN_LIVE_PREVIEW = "main-live-preview";
    // 推荐界面
    public static final String MAIN_LIVE_RECOMMEND_BIG = "main-live-recommend-big";
    public static final String MAIN_LIVE_RECOMMEND_SMALL_RIGHT = "main-live-recommend-small-right";


    public static final String MAIN_RECORD_VIDEO_GAME = "main-recordvideo-game";
    public static final String MAIN_RECORD_VIDEO_ENTERTAIN = "main-recordvideo-entertainment";

    public static final String MAIN_RECORD_VIDEO_POPULAR = "main-recordvideo-popular";
    // 录像页播放播放界面
    public static final String MAIN_RECORD_VIDEO_GAME_PLAY = "main-recordvideo-game-play";
    public static final String MAIN_RECORD_VIDEO_ENTERTAIN_PLAY = "main-recordvideo-entertainment-play";
    public static final String MAIN_RECORD_VIDEO_POPULAR_PLAY = "main-recordvideo-popular-play";

    // 首页直播列表点击事件
    public static final String MAIN_JOIN_CHANNEL_RECOMMEND = "main-joinchannel-recommend";
    public static final String MAIN_JOIN_CHANNEL_GAME = "main-joinchannel-game";
    public static final String MAIN_JOIN_CHANNEL_ENTERTAINMENT = "main-joinchannel-enterainment";
    public static final String MAIN_JOIN_CHANNEL_LISTEN_WONDERFUL = "main-joinchannel-listenwonderful";
    public static final String MAIN_JOIN_CHANNEL_PREVIEW = "main-joinchannel-preview";


    //直播页点击非全屏横屏按钮
    public static final String CHANNEL_SEND_FLOWER = "channel-sendflower";
    //直播页点击关注非全屏横屏按钮
    public static final String CHANNEL_FOLLOW = "channel-follow";
    //直播页点击发消息按钮，
    public static final String CHANNEL_SEND_MESSAGE = "channel-sendmessage";


    //    直播页面停留时长
    public static final String CHANNEL_STAY_TIME = "channel-staytime";
    // 已登录模式下直播页停留时长
    public static final String CHANNEL_STAY_TIME_LOGIN = "channel-staytime-login";
    // 未登录模式下直播页停留时长
    public static final String CHANNEL_STAY_TIME_ANONYMOUSLOGIN = "channel-staytime-anonymouslogin";
    // 播放界面完整观看完成一个录像的所有时长累加
    public static final String CHANNEL_VIDEO_TIME = "channel-videotime";
    // 已登录模式下播放界面完整观看完成一个录像的所有时长累加
    public static final String CHANNEL_VIDEO_TIME_LOGIN = "channel-videotime-login";
    // 未登录时，播放界面完整观看完成一个录像的所有时长累加
    public static final String CHANNEL_VIDEO_TIME_ANONYMOUSLOGIN = "channel-videotime-anonymouslogin";

    /* *********************************************
     *  个人设置相关页面或事件  
     * */
    public static final String USING_ST_NOW = "using-st-now";
    public static final String USING_ST_NOTNOW = "using-st-notnow";
    public static final String DOWNLOAD_ST_NOW = "download-st-now";
    public static final String DOWNLOAD_ST_NOTNOW = "download-st-notnow";


    /**
     * 进入频道的时间
     */
    private long sCurrentTime;
    /**
     * 视频开始播放的时间
     */
    private long sPlayTime;

    /**
     * Created once by getInstance, so the subscriptions in the constructor are made only once per
     * process.
     */
    private static HiidoReportHelper sInstance;

    private HiidoReportHelper() {
        // The string names the handler method on this object, so it must stay in step with
        // onJoinChannel and onQuitChannel below.
        YY.connect(E_Event_Biz.E_JoinChannel, this, "onJoinChannel");
        YY.connect(E_Event_Biz.E_QuitChannel, this, "onQuitChannel");
        NotificationCenter.INSTANCE.addObserver(this);
    }

    public static synchronized HiidoReportHelper getInstance() {
        if (sInstance == null) {
            sInstance = new HiidoReportHelper();
        }
        return sInstance;
    }

    public void onJoinChannel(Integer type, Object[] params) {
        // A second join before a quit overwrites the start time, so only the latest join is
        // measured.
        sCurrentTime = System.currentTimeMillis();
    }

    public void onQuitChannel(Integer type, Object[] params) {
        if (sCurrentTime != 0) {
            // Dividing the elapsed milliseconds by 1000 truncates: a join at 1,000,000 ms and a
            // quit at 1,095,900 ms report 95 seconds.
            int value = (int) ((System.currentTimeMillis() - sCurrentTime) / 1000);
            // Reset before reporting so that a later quit without a new join reports nothing.
            sCurrentTime = 0;
            Ln.reportEvent(CHANNEL_STAY_TIME, value, null);
            if (Ln.isUserLogined()) {
                Ln.reportEvent(CHANNEL_STAY_TIME_LOGIN, value, null);
            } else {
                Ln.reportEvent(CHANNEL_STAY_TIME_ANONYMOUSLOGIN, value, null);
            }
            // The same duration is also passed to the user-action report and, under the "&vt="
            // key, to the heartbeat's accumulated viewing time.
            UserActionReportHelper.getInstance().put("0x10000789", value);
            //心跳包累积时长
            HeartBeatUtil.getInstance().put("&vt=", value);
        }
    }


    @Override
    public void onVideoStart(TypeInfo.VideoStream videoStream) {
        // Only the first start after a stop records the time, so repeated starts do not restart
        // the count.
        if (sPlayTime == 0) {
            sPlayTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onVideoStop(List<TypeInfo.VideoStream> playList) {
        if (sPlayTime != 0) {
            // Same whole-second conversion as onQuitChannel, but video time goes only to the three
            // reportEvent calls, not to the user-action or heartbeat reports.
            int value = (int) ((System.currentTimeMillis() - sPlayTime) / 1000);
            sPlayTime = 0;
            Ln.reportEvent(CHANNEL_VIDEO_TIME, value, null);
            if (Ln.isUserLogined()) {
                Ln.reportEvent(CHANNEL_VIDEO_TIME_LOGIN, value, null);
            } else {
                Ln.reportEvent(CHANNEL_VIDEO_TIME_ANONYMOUSLOGIN, value, null);
            }
        }
    }

    /**
     * Left empty; only start and stop affect the measured play time.
     */
    @Override
    public void onVideoInfo(TypeInfo.VideoStream targetStream) {

    }

    @Override
    public void onVideoStreamChange(long subSid) {

    }
}
