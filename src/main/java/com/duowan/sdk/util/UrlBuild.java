/*
 * Builds request URLs as a prefix plus query arguments, and holds the endpoint and argument-name
 * constants used for them. A caller sets a prefix, adds key-value pairs with the chained arg
 * overloads, and reads the final string from getUrl. recordUrlBuild and defaultArgs return
 * builders already loaded with common arguments. Each builder keeps its own prefix and map, so
 * separate instances share no state.
 */
package com.duowan.sdk.util;

import com.duowan.sdk.def.Properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 创建url的工具方法
 */

public class UrlBuild {

    private String mPrefix = "";
    /**
     * A key added twice keeps only its last value; the int and long overloads store the decimal
     * text.
     */
    private HashMap<String, String> mArgHolds = new HashMap<String, String>();

    public static final String DISLIKE_RECORD = "barrage/dislike";
    public static final String GRT_JUDGE = "video/getJudge";
    public static final String INCREASE_PLAY_TIMES = "incresePlayTimes.do";
    public static final String INQUIRE_RECORD = "video/list";
    public static final String INQUIRE_SUBTITLE = "barrage/batchget";
    public static final String IS_LIKE_RECORD = "barrage/isLike";
    public static final String LIKE_RECORD = "barrage/like";
    public static final String RECORD_HOST = "http://video.media-host.example/";
    public static final String SEARCH_PREFIX = "http://live.portal-svc.example/live/search";
    public static final String SEND_SUBTITLE = "barrage/add";
    public static final String STAND_TIME_ARG = "standTime";

    public static final String CANCEL_ARG = "cancel";
    public static final String CONTENT_ARG = "content";
    public static final String COUNT_ARG = "count";
    public static final String RESERVE_ARG = "reserve";
    public static final String START_INDEX_ARG = "startIndex";

    public static final String RECOMMEND_LIST = "http://lii.portal-svc.example/static/data?dstr=hotLiveData";

    //游戏直播列表
    public static final String GAME_LIST = "http://lis.portal-svc.example/static/gameLiveData.jsonp";
    //泛娱乐列表
    public static final String FUN_LIST = "http://lis.portal-svc.example/static/musicLiveData.jsonp";
    //电台列表
    public static final String LISTEN_LIST = "http://lis.portal-svc.example/static/audioLiveData.jsonp";

    // 首页新接口
    public static final String GOOD_LIVE_LIST = "http://lis.portal-svc.example/static/recommendLiveData.jsonp";

    public static final String INQUIRE_TV = "http://lii.portal-svc.example/static/data?dstr=TVLive";

    // 广播项目接口
    public static final String INQUIRE_PROGRAM = "http://pcs.portal-svc.example/allProgramFile";
    // 查询热门直播项目的当前状态
    public static final String CURRENT_ATTENT_STATE = "http://live.portal-svc.example/live/followStatus";

    // 查询精选频道列表
    public static final String FEATURED_LIST = "http://lis.portal-svc.example/static/recommendChannelProgramData.jsonp";

    // 查询直播节目单
    public static final String INQUIRE_LIVE_PREFIX = "http://live.portal-svc.example/live/liveV2List";

    // 查询关注列表广播节目
    public static final String INQUIRE_ATTENT_PROGRAM = "http://pca.portal-svc.example/program/userSubProgramIdListJsonP?callback=statusCallBack&_=1378709379720&appid=YOUR_APP_ID&uid=";

    // 查询关注列表直播节目
    public static final String INQUIRE_ATTENT_LIVE_PREFIX = "http://live.portal-svc.example/live/anchorsWithLiveInfos";

    // 关注广播
    public static final String ATTENT_PROGRAM_PREFIX = "http://pca.portal-svc.example/program/subscribeJSonP";

    // 关注直播
    public static final String ATTENT_LIVE_PREFIX = "http://live.portal-svc.example/live/follow";
    // 关注状态
    public static final String ATTENT_STATUS_PREFIX = "http://live.portal-svc.example/live/followStatus";

    public static final String INQUIRE_CHANNEL_INFO_PREFIX = "http://gate.portal-svc.example/1.0/iphone/channelInfoOfLiveUid";
    // 查询直播间信息
    public static final String INQUIRE_CHANNEL_INFO = "http://live.portal-svc.example/live/liveInfo";

    // 查询channel tab
    public static final String INQUIRE_CHANNEL_TABS = "http://tab.portal-svc.example/pad/5.0";

    //获取旧频道数据用于模拟新接口
    public static final String OLD_INQUIRE_FUN = "http://channelboard.media-host.example/zone/board3/getSongRoomList.action";
    public static final String OLD_INQUIRE_GAME = "http://live.media-host.example/rank/gamelive.php";


    /**
     * For example, recordUrlBuild(INQUIRE_RECORD) gives a prefix of RECORD_HOST followed by
     * "video/list", with the argument appId=android.
     */
    public static UrlBuild recordUrlBuild(String tail) {
        UrlBuild urlBuild = new UrlBuild();
        urlBuild.setPrefix(RECORD_HOST + tail);
        urlBuild.arg("appId", "android");
        return urlBuild;
    }

    public static UrlBuild defaultArgs() {
        // No prefix is set here, so callers add one with setPrefix before getUrl; otherwise the
        // URL starts with "?".
        UrlBuild ret = new UrlBuild().arg("from", "pad").arg("version", "5.0").arg("lang", "zh-cn");
        // uid 默认为 0
        String uid = "0";
        String cacheUid = String.valueOf(Properties.uid.get());
        // The uid is the string form of Properties.uid unless that string is empty, in which case
        // it stays "0".
        if (cacheUid != null && !cacheUid.equals("")) {
            uid = cacheUid;
        }
        ret.arg("uid", uid);
        return ret;
    }

    public UrlBuild setPrefix(String prefix) {
        mPrefix = prefix;
        return this;
    }

    public static final String AID_ARG = "aid";

    public static final String SUB_TAB_ID_ARG = "subTabId";
    public static final String FROM_ARG = "from";

    public static final String TICKET_ARG = "ticket";

    public static final String SORT_TYPE_ARG = "sortType";

    public static final String SEARCH_TYPE_ARG = "searchType";

    public static final String VERSION_ARG = "version";
    public static final String LANG_ARG = "lang";
    public static final String UID_ARG = "uid";
    public static final String SID_ARG = "sid";
    public static final String LIVE_ID_ARG = "liveId";

    public static final String SWITCH_ARG = "switch";
    public static final String SUB_SID_ARG = "subSid";
    public static final String TAB_ID_ARG = "tabId";

    public UrlBuild arg(String key, int value) {
        arg(key, String.valueOf(value));
        return this;
    }

    public UrlBuild arg(String key, String value) {
        mArgHolds.put(key, value);
        return this;
    }

    public UrlBuild arg(String key, long value) {
        arg(key, String.valueOf(value));
        return this;
    }

    /**
     * With no arguments, the prefix comes back unchanged.
     */
    public String getUrl() {
        String url = mPrefix;

        Iterator<Map.Entry<String, String>> iter = mArgHolds.entrySet().iterator();
        String separator = "?";
        // The first pair follows "?" and each later one follows "&", as in "P?from=pad&uid=0".
        // Pairs come in HashMap iteration order, not insertion order, and keys and values are
        // appended as given.
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            url += separator
                    + entry.getKey()
                    + "="
                    + entry.getValue();
            separator = "&";
        }

        return url;
    }
}
