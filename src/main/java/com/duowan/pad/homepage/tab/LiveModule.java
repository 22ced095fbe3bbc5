/*
 * Fetches channel, live, program and recorded-video lists over HTTP, keeps each parsed list in
 * memory and in the ChannelInfo table keyed by its request URL, and publishes it as a (url, list)
 * pair under YData.Lives. getLiveList picks memory, then database, then network. queryLiveList and
 * queryLiveListImpl refresh the stored rows and the cache from the server. Barrage, like/dislike,
 * like-count, judged-state and play-count requests each report back through a YSignal. The
 * subscribed-program ids in mAttentProgramAids are refreshed before program lists load and kept in
 * step by the subscription event handlers that getInstance connects.
 */
package com.duowan.pad.homepage.tab;

import android.util.Pair;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.ormlite.SqlHelper;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Tables;
import com.duowan.sdk.util.UrlBuild;
import com.duowan.utils.JsonProcessor;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yy.sdk.SelfInfoModel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Single module instance; both fields below are read and written from public calls and from
 * asynchronous HTTP, JSON and database callbacks.
 */
public class LiveModule extends com.duowan.ark.module.Module {
    /**
     * Created lazily on the first getInstance call.
     */
    private static LiveModule mInstance;

    /**
     * The type chooses which JSON extraction runs in queryLiveListImpl and which ChannelInfo
     * subclass is built in loadLiveFromDb and analysisChannelInfo. queryLiveListImpl has no case
     * for Base, so a Base request yields an empty list.
     */
    public enum ChannelType {
        Base, Live, RecommendLive, TvLive, AttentLive, Program, Record
    }

    /**
     * Keyed by the request URL. Filled by loadLiveFromDb and analysisChannelInfo.
     * queryLiveListImpl removes the entry just before re-parsing, and getCachedProgramList reads
     * one fixed key.
     */
    private Map<String, List<ChannelInfo.Base>> mChannelInfosMap = new HashMap<String, List<ChannelInfo.Base>>();
    /**
     * Subscribed program aids. They set Program.attented in getProgramInfo, decide whether
     * attentProgram and cancelAttentProgram call out at all, and are changed by the success
     * handlers. contains and remove box a long to Long, so they match by value.
     */
    private List<Long> mAttentProgramAids = new ArrayList<Long>();

    /**
     * The event handlers are connected only when the instance is first created, so they are
     * connected once per instance.
     */
    public static LiveModule getInstance() {
        if (mInstance == null) {
            mInstance = new LiveModule();
            mInstance.connectAttentProgramEvent();
        }
        return mInstance;
    }

    /**
     * Builds the info URL from sid and subSid. The response body is only logged and failures are
     * ignored, so nothing is published. This is a different overload from the private
     * queryChannelInfo(String, listener) below.
     */
    public void queryChannelInfo(final long sid, final long subSid) {
        String url = UrlBuild.defaultArgs().setPrefix("http://channel-info.example/live/liveInfo").arg("sid", sid).arg("subSid", subSid).getUrl();
        if (url != null) {
            L.error(this, "************url:" + url);
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // new String(byte[]) decodes with the platform default charset.
                    String content = new String(responseBody);
                    L.error(this, "*******content:" + content + "********statusCode:" + statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }

            });
        }
    }

    /**
     * With useCache it tries the memory cache, then the database (loadLiveFromDb), then the
     * network. Without it, it goes straight to the network. Every path ends in a YData.Lives
     * update, except a refresh response with no JSON object.
     */
    public void getLiveList(final String url, final ChannelType type, boolean useCache) {
        if (useCache) {
            List<ChannelInfo.Base> channelInfoList = mChannelInfosMap.get(url);
            // An absent or empty cached list counts as a miss, so the stored rows for this URL are
            // tried next.
            if (FP.empty(channelInfoList)) {
                loadLiveFromDb(url, type);
            } else {
                // The URL travels with the list so subscribers can tell which request the data
                // answers.
                YY.set(YData.Lives, getYDate(url, channelInfoList));
            }
        } else {
            queryLiveList(url, type);
        }
    }

    /**
     * Sends one barrage line for a program at a play time. Every outcome, including a URL that
     * cannot be built, a response without JSON and an HTTP failure, is reported through
     * SendSubtitle as (programId, succeeded).
     */
    public void sendElasticScreen(final String content, final int time, final String programId) {
        // escape the user text so it stays a single JSON string value
        String safeContent = content == null ? null : content.replace("\\", "\\\\").replace("\"", "\\\"");
        // For example, content `say "hi"` is embedded as `say \"hi\"`. A null content is formatted
        // by %s as the text null.
        String data = String.format("{\"uid\":%d,\"content\":\"%s\",\"timep\":%d,\"pid\":\"%s\"}", Ln.getUid(), safeContent, time, programId);
        // The JSON text is URL-encoded so its braces, quotes and colons survive as one query
        // value. The one-argument encode uses the platform default encoding.
        data = URLEncoder.encode(data);
        // The user's web token is sent as the sign argument. getUrl can return null, and that case
        // is reported as a failure at once.
        String url = UrlBuild.recordUrlBuild("barrage/add").arg("sign", SelfInfoModel.webToken()).arg("data", data).getUrl();
        if (url == null) {
            YY.send(YSignal.SendSubtitle, programId, false);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    // Takes the span from the first '{' to the last '}' so a wrapper around the
                    // object is dropped. For example, cb({"code":0}) parses as {"code":0}.
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        // Parsing runs asynchronously, so the signal is sent later from the
                        // listener rather than from onSuccess.
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                // Success means the parsed map carries code 0 (see
                                // isRecordDataSucceed).
                                YY.send(YSignal.SendSubtitle, programId, isRecordDataSucceed(jsonResult));
                            }
                        });
                    } else {
                        YY.send(YSignal.SendSubtitle, programId, false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.send(YSignal.SendSubtitle, programId, false);
                }
            });
        }
    }

    /**
     * Fetches barrage entries for a program from play time time and a paging offset. A null pid,
     * an unbuildable URL, a body without JSON or an HTTP failure sends nothing, so listeners get
     * no Subtitle signal in those cases.
     */
    public void queryElasticScreen(final int time, final int offset, final String pid) {
        if (pid != null) {
            // The page size is fixed at 500 entries per request.
            String data = String.format("{\"timep\":%d,\"offset\":%d,\"count\":%d,\"pid\":\"%s\"}", time, offset, 500, pid);
            data = URLEncoder.encode(data);
            String url = UrlBuild.recordUrlBuild("barrage/batchget").arg("data", data).getUrl();
            if (url != null) {
                L.debug(this, "queryElasticScreen: %s", url);
                BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String content = new String(responseBody);
                        int start = content.indexOf("{");
                        int end = content.lastIndexOf("}");
                        if (start != -1 && end != -1) {
                            JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                                @Override
                                public void onFinished(Object jsonResult) {
                                    // The list is null when code is not 0 or data is missing. The
                                    // signal is still sent in that case, with a null list.
                                    List<ChannelInfo.SubtitleData> subtitleDataList = getSubTitleData(jsonResult);
                                    YY.send(YSignal.Subtitle, time, subtitleDataList, pid);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Marks a program as liked. The second LikeRecord argument is true here and false in
     * dislikeRecord, so one signal serves both. Every failure path reports false.
     */
    public void likeRecord(final String programId) {
        String data = String.format("{\"uid\":%d,\"pid\":\"%s\"}", Ln.getUid(), programId);
        data = URLEncoder.encode(data);
        String url = UrlBuild.recordUrlBuild("barrage/like").arg("sign", SelfInfoModel.webToken()).arg("data", data).getUrl();
        if (url == null) {
            YY.send(YSignal.LikeRecord, true, programId, false);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                YY.send(YSignal.LikeRecord, true, programId, isRecordDataSucceed(jsonResult));
                            }
                        });
                    } else {
                        YY.send(YSignal.LikeRecord, true, programId, false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.send(YSignal.LikeRecord, true, programId, false);
                }
            });
        }
    }

    /**
     * Mirrors likeRecord against the dislike endpoint and sends LikeRecord with false as its first
     * value, so listeners can tell the two apart.
     */
    public void dislikeRecord(final String programId) {
        String data = String.format("{\"uid\":%d,\"pid\":\"%s\"}", Ln.getUid(), programId);
        data = URLEncoder.encode(data);
        String url = UrlBuild.recordUrlBuild("barrage/dislike").arg("sign", SelfInfoModel.webToken()).arg("data", data).getUrl();
        if (url == null) {
            YY.send(YSignal.LikeRecord, false, programId, false);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                YY.send(YSignal.LikeRecord, false, programId, isRecordDataSucceed(jsonResult));
                            }
                        });
                    } else {
                        YY.send(YSignal.LikeRecord, false, programId, false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.send(YSignal.LikeRecord, false, programId, false);
                }
            });
        }
    }

    /**
     * Reports a program's good and bad counts through RecordLikeCount. An unbuildable URL, a body
     * without JSON, an HTTP failure or a non-zero code each report 0 and 0.
     */
    public void queryRecordLikeCount(final String pid) {
        String data = String.format("{\"pid\":\"%s\"}", pid);
        data = URLEncoder.encode(data);
        String url = UrlBuild.recordUrlBuild("video/getJudge").arg("sign", null).arg("data", data).getUrl();
        if (url == null) {
            YY.send(YSignal.RecordLikeCount, 0, 0, pid);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                // getRecordLikeCountData returns null unless code is 0, so null
                                // maps to the zero counts.
                                Pair<Integer, Integer> pair = getRecordLikeCountData(jsonResult);
                                if (pair == null) {
                                    YY.send(YSignal.RecordLikeCount, 0, 0, pid);
                                } else {
                                    YY.send(YSignal.RecordLikeCount, pair.first, pair.second, pid);
                                }
                            }
                        });
                    } else {
                        YY.send(YSignal.RecordLikeCount, 0, 0, pid);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.send(YSignal.RecordLikeCount, 0, 0, pid);
                }
            });
        }
    }

    /**
     * Asks whether the current user has already judged the program. A null pid, an unbuildable
     * URL, a body without JSON or an HTTP failure sends no IsJudgedRecord signal.
     */
    public void queryRecordIsJudged(final String pid) {
        if (pid != null) {
            String data = String.format("{\"uid\":%d,\"pid\":\"%s\"}", Ln.getUid(), pid);
            data = URLEncoder.encode(data);
            String url = UrlBuild.recordUrlBuild("barrage/isLike").arg("sign", SelfInfoModel.webToken()).arg("data", data).getUrl();
            if (url != null) {
                BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String content = new String(responseBody);
                        int start = content.indexOf("{");
                        int end = content.lastIndexOf("}");
                        if (start != -1 && end != -1) {
                            JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                                @Override
                                public void onFinished(Object jsonResult) {
                                    // This is true by default when the map is missing or code is
                                    // not 0, so a failed lookup reads as already judged.
                                    boolean judged = getIsJudgedRecord(jsonResult);
                                    YY.send(YSignal.IsJudgedRecord, judged, pid);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            }
        }
    }

    /**
     * Asks the server to count one more play of the program. The outcome is sent as
     * IncreasePlayTimes(succeeded, pid), and false is sent on every failure path.
     */
    public void incresePlayTimes(final String pid) {
        String data = String.format("{\"uid\":%d,\"pid\":\"%s\"}", Ln.getUid(), pid);
        data = URLEncoder.encode(data);
        String url = UrlBuild.recordUrlBuild("incresePlayTimes.do").arg("sign", null).arg("data", data).getUrl();
        if (url == null) {
            YY.send(YSignal.IncreasePlayTimes, false, pid);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                boolean succeed = isRecordDataSucceed(jsonResult);
                                YY.send(YSignal.IncreasePlayTimes, succeed, pid);
                            }
                        });
                    } else {
                        YY.send(YSignal.IncreasePlayTimes, false, pid);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.send(YSignal.IncreasePlayTimes, false, pid);
                }
            });
        }
    }

    /**
     * Calls out only for an aid not already recorded, so repeating it for a subscribed program
     * sends nothing and raises no result event. The result arrives through onAttentProgramSuccess
     * or onAttentProgramFail.
     */
    public void attentProgram(final long aid, final int type, final long sid) {
        if (!mAttentProgramAids.contains(aid)) {
            Ln.call(E_Interface_Biz.E_attentProgram, aid, type, sid);
        }
    }

    /**
     * Calls out only for a recorded aid. Results come back through the onCancelAttentProgram
     * handlers.
     */
    public void cancelAttentProgram(final long aid, final int type, final long sid) {
        if (mAttentProgramAids.contains(aid)) {
            Ln.call(E_Interface_Biz.E_cancelAttentProgram, aid, type, sid);
        }
    }

    /**
     * No local set is checked or changed for live subscriptions; the id is passed straight on.
     */
    public void cancelAttentLive(final long id) {
        Ln.call(E_Interface_Biz.E_cancelAttentLive, id);
    }

    /**
     * Rebuilds a list from the stored rows for this URL, picking the subclass by type. A null
     * query result, or a list that ends up empty (for example zero rows), falls back to the
     * network.
     */
    private void loadLiveFromDb(final String url, final ChannelType type) {
        if (url == null) {
            YY.set(YData.Lives, null);
        } else {
            final List<ChannelInfo.Base> channelInfoList = new ArrayList<ChannelInfo.Base>();
            // The database query is asynchronous, and all of the work below happens in its
            // callback.
            queryChannelInfo(url, new SqlHelper.OnQueryListener<Tables.ChannelInfo>() {

                @Override
                public void onQueryResult(final List<Tables.ChannelInfo> datas) {
                    if (datas == null) {
                        queryLiveList(url, type);
                    } else {
                        for (Tables.ChannelInfo channelInfo : datas) {
                            ChannelInfo.Base base = null;
                            // The four live-style types share ChannelInfo.Live, which matches how
                            // analysisChannelInfo builds them from JSON.
                            switch (type) {
                            case Base:
                                base = new ChannelInfo.Base();
                                break;
                            case Live:
                            case RecommendLive:
                            case TvLive:
                            case AttentLive:
                                base = new ChannelInfo.Live();
                                break;
                            case Program:
                                base = new ChannelInfo.Program();
                                break;
                            case Record:
                                base = new ChannelInfo.Record();
                                break;
                            default:
                                break;
                            }
                            if (base != null) {
                                // loadFromTable fills the object from the stored row before it is
                                // added.
                                base.loadFromTable(channelInfo);
                                channelInfoList.add(base);
                            }
                        }
                        if (!FP.empty(channelInfoList)) {
                            // Caching the rebuilt list lets the next getLiveList with useCache
                            // answer from memory.
                            mChannelInfosMap.put(url, channelInfoList);
                            YY.set(YData.Lives, getYDate(url, channelInfoList));
                        } else {
                            queryLiveList(url, type);
                        }
                    }
                }
            });
        }
    }

    /**
     * Program lists for a logged-in user first refresh the subscribed aids, so getProgramInfo
     * marks each program's attented flag from current data. Other types, and users who are not
     * logged in, load the list directly.
     */
    public void queryLiveList(final String url, final ChannelType channelType) {
        if (url == null) {
            YY.set(YData.Lives, null);
        } else {
            if (channelType == ChannelType.Program) {
                if (!YY.isUserLogined()) {
                    queryLiveListImpl(url, channelType);
                } else {
                    // refresh the ids of the user's subscribed programs before loading the list
                    BaseApp.gAsyncHttpClient.get("http://subscriptions.example/program/userSubProgramIdListJsonP?callback=statusCallBack&_=1378709379720&appid=YOUR_APP_ID&uid=" + Ln.getUid(),
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String content = new String(responseBody);
                                    int start = content.indexOf("[");
                                    // Reads only the first bracketed array. For example,
                                    // statusCallBack([12,34]) yields the substring 12,34, which
                                    // splits into 12 and 34.
                                    int end = content.indexOf("]");
                                    // If the response has no brackets, the ids are kept, the list
                                    // is not loaded and nothing is published.
                                    if (start != -1 && end != -1) {
                                        // An empty array "[]" clears the previous ids. The list
                                        // load still runs.
                                        mAttentProgramAids.clear();
                                        // For "[]", start equals end - 1, so there is nothing to
                                        // split and the set stays cleared.
                                        if (start != end - 1) {
                                            String[] aids = content.substring(start + 1, end).split(",");
                                            int length = aids.length;
                                            for (int i = 0; i < length; i++) {
                                                try {
                                                    // Long.parseLong rejects surrounding spaces, so an
                                                    // element such as " 34" is skipped like any other
                                                    // malformed id.
                                                    mAttentProgramAids.add(Long.parseLong(aids[i]));
                                                } catch (NumberFormatException e) {
                                                    // skip malformed ids
                                                }
                                            }
                                        }
                                        queryLiveListImpl(url, channelType);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // A failed id refresh publishes a null list and does not try
                                    // the list request.
                                    YY.set(YData.Lives, null);
                                }
                            });
                }
            } else {
                queryLiveListImpl(url, channelType);
            }
        }
    }

    /**
     * Fetches the list, removes the stored rows for the URL, parses the JSON, extracts entries by
     * type and hands them to analysisChannelInfo, which stores, caches and publishes. An HTTP
     * failure publishes null.
     */
    private void queryLiveListImpl(final String url, final ChannelType channelType) {
        if (url == null) {
            YY.set(YData.Lives, null);
        } else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The stored rows are removed as soon as any response arrives, so a body
                    // without a JSON object leaves the URL with no rows and publishes nothing.
                    DeleteExistDbInfos(url);
                    String content = new String(responseBody);
                    int start = content.indexOf("{");
                    int end = content.lastIndexOf("}");
                    if (start != -1 && end != -1) {
                        JsonProcessor.asyncAnalysis(content.substring(start, end + 1), new JsonProcessor.OnJsonTaskListener() {

                            @Override
                            public void onFinished(Object jsonResult) {
                                List<HashMap<String, Object>> jsonInfos = new ArrayList<HashMap<String, Object>>();
                                switch (channelType) {
                                case Live:
                                case AttentLive:
                                    jsonInfos.addAll(getLiveData(jsonResult));
                                    break;
                                case RecommendLive:
                                    // Recommended lists nest one level deeper: each element of the
                                    // outer data array has its own data array. For example,
                                    // {data:[{data:[a,b]},{data:[c]}]} flattens to [a,b,c].
                                    List<HashMap<String, Object>> allInfos = getLiveData(jsonResult);
                                    for (HashMap<String, Object> infos : allInfos) {
                                        jsonInfos.addAll(getLiveData(infos));
                                    }
                                    break;
                                case TvLive:
                                    jsonInfos.addAll(getTvLiveData(jsonResult));
                                    break;
                                case Program:
                                    jsonInfos.addAll(getProgramData(jsonResult));
                                    break;
                                // Records use the same top-level data array as plain live lists.
                                // Only the per-entry parsing differs.
                                case Record:
                                    jsonInfos.addAll(getLiveData(jsonResult));
                                    break;
                                default:
                                    break;
                                }
                                // The old entry is dropped here. analysisChannelInfo stores the
                                // new list under the same URL.
                                mChannelInfosMap.remove(url);
                                analysisChannelInfo(jsonInfos, channelType, url);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    YY.set(YData.Lives, null);
                }
            });
        }
    }

    /**
     * Finds every stored row whose url column equals the URL and deletes each one asynchronously.
     * A null query result deletes nothing.
     */
    private void DeleteExistDbInfos(final String url) {
        queryChannelInfo(url, new SqlHelper.OnQueryListener<Tables.ChannelInfo>() {

            @Override
            public void onQueryResult(List<Tables.ChannelInfo> datas) {
                if (datas != null) {
                    for (Tables.ChannelInfo channelInfo : datas) {
                        SqlHelper.asyncDelete(LiveShowApp.gContext, channelInfo);
                    }
                }
            }
        });
    }

    /**
     * Concatenates the pOList entries and then the pTList entries, keeping the server order. A
     * missing key adds nothing.
     */
    private List<HashMap<String, Object>> getProgramData(Object jsonResult) {
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        if (map != null) {
            List<HashMap<String, Object>> oList = (ArrayList<HashMap<String, Object>>) map.get("pOList");
            if (oList != null) {
                data.addAll(oList);
            }

            List<HashMap<String, Object>> tList = (ArrayList<HashMap<String, Object>>) map.get("pTList");
            if (tList != null) {
                data.addAll(tList);
            }
        }
        return data;
    }

    /**
     * Returns the list found under data itself rather than a new list, and a new empty list when
     * the map or key is missing.
     */
    private List<HashMap<String, Object>> getLiveData(Object jsonResult) {
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        if (map != null) {
            Object object = map.get("data");
            if (object != null) {
                data = ((ArrayList<HashMap<String, Object>>) object);
            }
        }
        return data;
    }

    /**
     * Unlike getLiveData, this copies the data entries into a new list.
     */
    private List<HashMap<String, Object>> getTvLiveData(Object jsonResult) {
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        if (map != null) {
            List<HashMap<String, Object>> liveList = (ArrayList<HashMap<String, Object>>) map.get("data");
            if (liveList != null) {
                data.addAll(liveList);
            }
        }
        return data;
    }

    /**
     * For each JSON entry it builds the typed object and a matching table row that carries the
     * URL, saves the row, and collects the object. It then publishes and caches the whole list. An
     * empty input publishes and caches an empty list.
     */
    private void analysisChannelInfo(List<HashMap<String, Object>> jsonInfos, ChannelType channelType, final String url) {
        List<ChannelInfo.Base> baseList = new ArrayList<ChannelInfo.Base>();
        for (HashMap<String, Object> jsonInfo : jsonInfos) {
            ChannelInfo.Base base = null;
            ChannelInfo.Live live = null;
            ChannelInfo.Program program = null;
            ChannelInfo.Record record = null;
            // Every row is tagged with the request URL, which is the column that loadLiveFromDb
            // and DeleteExistDbInfos query by.
            Tables.ChannelInfo channelInfo = new Tables.ChannelInfo();
            channelInfo.url = url;
            switch (channelType) {
            case Base:
                base = getBaseInfo(jsonInfo);
                setBaseTabInfo(base, channelInfo);
                break;
            case Live:
            case RecommendLive:
            case TvLive:
                live = getLiveInfo(jsonInfo);
                base = live;
                setBaseTabInfo(base, channelInfo);
                channelInfo.id = live.id;
                channelInfo.time = live.time;
                channelInfo.users = live.users;
                break;
            // Subscribed-live entries have their own shape, handled by getAttrntLiveInfo, but they
            // are stored with the same live columns.
            case AttentLive:
                live = getAttrntLiveInfo(jsonInfo);
                base = live;
                setBaseTabInfo(base, channelInfo);
                channelInfo.id = live.id;
                channelInfo.time = live.time;
                channelInfo.users = live.users;
                break;
            case Program:
                program = getProgramInfo(jsonInfo);
                base = program;
                setBaseTabInfo(base, channelInfo);
                // The program columns are copied after setBaseTabInfo, so a program row holds both
                // the shared and the program-specific values.
                channelInfo.aid = program.aid;
                channelInfo.type = program.type;
                channelInfo.attentCount = program.attentCount;
                channelInfo.start = program.start;
                channelInfo.attented = program.attented;
                channelInfo.inProgress = program.inProgress;
                channelInfo.cycle = program.cycle;
                channelInfo.cycledate = program.cycledate;
                channelInfo.week = program.week;
                break;
            case Record:
                record = getRecordInfo(jsonInfo);
                base = record;
                setBaseTabInfo(base, channelInfo);
                channelInfo.playTimes = record.playTimes;
                channelInfo.duration = record.duration;
                channelInfo.videoUrl = record.videoUrl;
                channelInfo.programId = record.programId;
                channelInfo.good = record.good;
                channelInfo.bad = record.bad;
            default:
                break;
            }
            // Rows are written asynchronously, so the list below is published without waiting for
            // the database.
            SqlHelper.asyncCreateOrUpdate(LiveShowApp.gContext, channelInfo);
            baseList.add(base);
        }
        // The list is published first and then cached for later useCache lookups.
        if (baseList != null) {
            YY.set(YData.Lives, getYDate(url, baseList));
            mChannelInfosMap.put(url, baseList);
        } else {
            YY.set(YData.Lives, null);
        }
    }

    /**
     * Pairs the list with its request URL, which is the value type published under YData.Lives.
     */
    private Pair<String, List<ChannelInfo.Base>> getYDate(String url, List<ChannelInfo.Base> list) {
        return new Pair<String, List<ChannelInfo.Base>>(url, list);
    }

    /**
     * Copies the four fields shared by every subclass into the row.
     */
    private void setBaseTabInfo(ChannelInfo.Base base, Tables.ChannelInfo channelInfo) {
        channelInfo.sid = base.sid;
        channelInfo.subSid = base.subSid;
        channelInfo.name = base.name;
        channelInfo.thumb = base.thumb;
    }

    /**
     * Asynchronous equality query on the url column. Results are delivered to the listener, not
     * returned.
     */
    private void queryChannelInfo(final String url, SqlHelper.OnQueryListener<Tables.ChannelInfo> listener) {
        SqlHelper.asyncQueryForEq(LiveShowApp.gContext, Tables.ChannelInfo.class, "url", url, listener);
    }

    private ChannelInfo.Base getBaseInfo(final HashMap<String, Object> jsonInfo) {
        ChannelInfo.Base info = new ChannelInfo.Base();
        setBaseInfo(info, jsonInfo);
        return info;
    }

    /**
     * attented comes from mAttentProgramAids, so it is only as current as the last id refresh.
     * setBaseInfo must run before the name and thumb lines, because those replace the liveName and
     * thumb values with name and bigThumb.
     */
    private ChannelInfo.Program getProgramInfo(final HashMap<String, Object> jsonInfo) {
        ChannelInfo.Program program = new ChannelInfo.Program();
        program.aid = optJsonLong("aid", jsonInfo);
        program.attented = mAttentProgramAids.contains(program.aid);
        program.type = optJsonInt("type", jsonInfo);
        setBaseInfo(program, jsonInfo);
        program.name = optJsonString("name", jsonInfo);
        program.thumb = optJsonString("bigThumb", jsonInfo);
        program.attentCount = optJsonInt("subNum", jsonInfo);
        String fromTime = optJsonString("fromTime", jsonInfo);
        // Keeps the first five characters, so "20:30:00" becomes "20:30". A value of four
        // characters or fewer leaves start unset.
        if (fromTime != null && fromTime.length() > 4) {
            program.start = fromTime.substring(0, 5);
        }
        // Only the status string "1" counts as in progress. A missing status is false.
        program.inProgress = "1".equals(optJsonString("status", jsonInfo));

        program.cycle = optJsonBoolen("cycle", jsonInfo);
        program.cycledate = optJsonString("cycledate", jsonInfo);
        program.week = optJsonString("week", jsonInfo);
        return program;
    }

    /**
     * Uses the shared keys and then the live fields. If ssid is missing or 0, subSid is read
     * instead. For example, {"ssid":"0","subSid":"55"} gives subSid 55.
     */
    private ChannelInfo.Live getLiveInfo(final HashMap<String, Object> jsonInfo) {
        ChannelInfo.Live live = new ChannelInfo.Live();
        setBaseInfo(live, jsonInfo);
        live.id = optJsonInt("liveId", jsonInfo);
        live.users = optJsonInt("users", jsonInfo);
        live.time = optJsonInt("liveTime", jsonInfo);
        if (live.subSid == 0) {
            live.subSid = optJsonLong("subSid", jsonInfo);
        }
        return live;
    }

    /**
     * With no liveInfos, the entry is treated as a user profile: uid becomes id, nick becomes
     * name, headUrl becomes thumb, and time is -1. Otherwise only the first liveInfos element is
     * parsed as a normal live entry, and the outer fields are ignored.
     */
    private ChannelInfo.Live getAttrntLiveInfo(final HashMap<String, Object> jsonInfo) {
        ChannelInfo.Live live = new ChannelInfo.Live();
        ArrayList<Object> jsonLiveInfos = (ArrayList<Object>) jsonInfo.get("liveInfos");
        if (FP.empty(jsonLiveInfos)) {
            live.id = optJsonInt("uid", jsonInfo);
            live.name = optJsonString("nick", jsonInfo);
            live.thumb = optJsonString("headUrl", jsonInfo);
            live.time = -1;
        } else {
            HashMap<String, Object> jsonLiveInfo = (HashMap<String, Object>) jsonLiveInfos.get(0);
            live = getLiveInfo(jsonLiveInfo);
        }
        return live;
    }

    /**
     * Records use their own key names for channel, name and snapshot, so setBaseInfo is not used
     * here.
     */
    private ChannelInfo.Record getRecordInfo(final HashMap<String, Object> jsonInfo) {
        ChannelInfo.Record record = new ChannelInfo.Record();
        record.sid = optJsonLong("channel", jsonInfo);
        record.subSid = optJsonLong("subChannel", jsonInfo);
        record.name = optJsonString("channelName", jsonInfo);
        record.thumb = optJsonString("snapshotUrl", jsonInfo);
        record.playTimes = optJsonInt("playTimes", jsonInfo);
        record.duration = optJsonInt("duration", jsonInfo);
        record.videoUrl = optJsonString("url", jsonInfo);
        record.programId = optJsonString("programId", jsonInfo);
        record.good = optJsonInt("good", jsonInfo);
        record.bad = optJsonInt("bad", jsonInfo);
        return record;
    }

    /**
     * Maps the common JSON keys. Note that subSid is read from ssid.
     */
    private void setBaseInfo(ChannelInfo.Base info, final HashMap<String, Object> jsonInfo) {
        info.sid = optJsonLong("sid", jsonInfo);
        info.subSid = optJsonLong("ssid", jsonInfo);
        info.name = optJsonString("liveName", jsonInfo);
        info.thumb = optJsonString("thumb", jsonInfo);
    }

    /**
     * A missing key or map gives 0. A present value must be a numeric String: "42" gives 42, a
     * non-numeric string throws NumberFormatException, and a non-String value throws
     * ClassCastException.
     */
    private int optJsonInt(final String key, final HashMap<String, Object> jsonInfo) {
        if (jsonInfo == null || jsonInfo.get(key) == null) {
            return 0;
        }
        return Integer.valueOf((String) jsonInfo.get(key));
    }

    private String optJsonString(final String key, final HashMap<String, Object> jsonInfo) {
        if (jsonInfo == null || jsonInfo.get(key) == null) {
            return null;
        }
        return (String) jsonInfo.get(key);
    }

    /**
     * Same rules as optJsonInt, but parses to long.
     */
    private long optJsonLong(final String key, final HashMap<String, Object> jsonInfo) {
        if (jsonInfo == null || jsonInfo.get(key) == null) {
            return 0;
        }
        return Long.valueOf((String) jsonInfo.get(key));
    }

    /**
     * A missing key gives false. A present value must already be a Boolean, so a string such as
     * "true" throws ClassCastException.
     */
    private boolean optJsonBoolen(final String key, final HashMap<String, Object> jsonInfo) {
        if (jsonInfo == null || jsonInfo.get(key) == null) {
            return false;
        }
        return (Boolean) jsonInfo.get(key);
    }

    /**
     * Handlers are named by string and must match the four public on... methods below. Keep these
     * names in step when renaming those methods.
     */
    private void connectAttentProgramEvent() {
        YY.connect(E_Event_Biz.E_AttentProgramSuccess, this, "onAttentProgramSuccess");
        YY.connect(E_Event_Biz.E_AttentProgramFail, this, "onAttentProgramFail");
        YY.connect(E_Event_Biz.E_CancelAttentProgramSuccess, this, "onCancelAttentProgramSuccess");
        YY.connect(E_Event_Biz.E_CancelAttentProgramFail, this, "onCancelAttentProgramFail");
    }

    private void connectAttentLiveEvent() {
    }

    /**
     * The subscription handlers only update the list cached under this one program-list URL. With
     * nothing cached, they see an empty list.
     */
    private List<ChannelInfo.Base> getCachedProgramList() {
        List<ChannelInfo.Base> list = mChannelInfosMap.get("http://programs.example/allProgramFile");
        return list == null ? new ArrayList<ChannelInfo.Base>() : list;
    }

    /**
     * args[0] must be a Long aid. For a new aid, the matching cached program is updated: for
     * example, attentCount 10 with attented false becomes 11 and true, the aid is recorded, and
     * success is published. An already-attented match publishes failure. A missing match publishes
     * nothing. An aid that is already recorded publishes failure.
     */
    public void onAttentProgramSuccess(final Integer evt, final Object[] args) {
        long aid = (Long) args[0];
        if (!mAttentProgramAids.contains(aid)) {
            for (ChannelInfo.Base base : getCachedProgramList()) {
                // The cast requires every entry in the cached program list to be a
                // ChannelInfo.Program.
                ChannelInfo.Program program = (ChannelInfo.Program) base;
                if (program.aid == aid) {
                    if (!program.attented) {
                        program.attentCount++;
                        program.attented = true;
                        mAttentProgramAids.add(aid);
                        setAttentProgramData(true, true, program);
                    } else {
                        setAttentProgramData(false, true, program);
                    }
                    break;
                }
            }
        } else {
            setAttentProgramData(false, true, aid);
        }
    }

    /**
     * Publishes a failed subscribe result for the bare aid.
     */
    public void onAttentProgramFail(final Integer evt, final Object[] args) {
        long aid = (Long) args[0];
        setAttentProgramData(false, true, aid);
    }

    /**
     * Mirror of onAttentProgramSuccess. A recorded aid whose cached program is attented has its
     * count decremented, is unmarked and removed, and success is published. Other cases publish
     * failure, or nothing if no cached program matches.
     */
    public void onCancelAttentProgramSuccess(final Integer evt, final Object[] args) {
        long aid = (Long) args[0];
        if (mAttentProgramAids.contains(aid)) {
            for (ChannelInfo.Base base : getCachedProgramList()) {
                ChannelInfo.Program program = (ChannelInfo.Program) base;
                if (program.aid == aid) {
                    if (program.attented) {
                        program.attentCount--;
                        program.attented = false;
                        // aid is a primitive long and cannot become an int index, so this calls
                        // remove(Object) and removes the value.
                        mAttentProgramAids.remove(aid);
                        setAttentProgramData(true, false, program);
                    } else {
                        setAttentProgramData(false, false, program);
                    }
                    break;
                }
            }
        } else {
            setAttentProgramData(false, false, aid);
        }
    }

    /**
     * Publishes a failed unsubscribe result for the bare aid.
     */
    public void onCancelAttentProgramFail(final Integer evt, final Object[] args) {
        long aid = (Long) args[0];
        setAttentProgramData(false, false, aid);
    }

    /**
     * result is the success flag and attent tells subscribers whether this was a subscribe or an
     * unsubscribe. Each call publishes under YData.AttentProgramResult.
     */
    private void setAttentProgramData(boolean result, boolean attent, ChannelInfo.Program program) {
        ChannelInfo.AttentProgramResultData data = new ChannelInfo.AttentProgramResultData();
        data.attent = attent;
        data.succeed = result;
        data.program = program;
        YY.set(YData.AttentProgramResult, data);
    }

    /**
     * Wraps a bare aid in a new Program whose other fields keep their defaults, for results with
     * no cached program.
     */
    private void setAttentProgramData(boolean result, boolean attent, long aid) {
        ChannelInfo.Program program = new ChannelInfo.Program();
        program.aid = aid;
        setAttentProgramData(result, attent, program);
    }

    /**
     * Success means a non-null map whose code parses to 0. Because optJsonInt returns 0 for a
     * missing key, a map without code also counts as success.
     */
    private boolean isRecordDataSucceed(Object jsonResult) {
        boolean succeed = false;
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        if (map != null) {
            int code = optJsonInt("code", map);
            if (code == 0) {
                succeed = true;
            }
        }
        return succeed;
    }

    /**
     * Returns (good, bad) only when code is 0, with each missing count read as 0. Otherwise it
     * returns null.
     */
    private Pair<Integer, Integer> getRecordLikeCountData(Object jsonResult) {
        Pair<Integer, Integer> pair = null;
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        if (map != null) {
            int code = optJsonInt("code", map);
            if (code == 0) {
                int good = optJsonInt("good", map);
                int bad = optJsonInt("bad", map);
                pair = new Pair<Integer, Integer>(good, bad);
            }
        }
        return pair;
    }

    /**
     * Defaults to true. Only a code-0 response replaces it with the judged flag, and a missing
     * judged key then gives false.
     */
    private boolean getIsJudgedRecord(Object jsonResult) {
        boolean judged = true;
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        if (map != null) {
            int code = optJsonInt("code", map);
            if (code == 0) {
                judged = optJsonBoolen("judged", map);
            }
        }
        return judged;
    }

    /**
     * Returns null unless code is 0 and data is present. Each entry becomes a SubtitleData using
     * the same optJson rules, so missing numbers are 0 and missing strings are null.
     */
    private List<ChannelInfo.SubtitleData> getSubTitleData(Object jsonResult) {
        List<ChannelInfo.SubtitleData> list = null;
        HashMap<String, Object> map = (HashMap<String, Object>) jsonResult;
        if (map != null) {
            int code = optJsonInt("code", map);
            if (code == 0) {
                Object object = map.get("data");
                if (object != null) {
                    List<HashMap<String, Object>> jsonInfos = (ArrayList<HashMap<String, Object>>) object;
                    list = new ArrayList<ChannelInfo.SubtitleData>();
                    for (HashMap<String, Object> jsonInfo : jsonInfos) {
                        ChannelInfo.SubtitleData subtitleData = new ChannelInfo.SubtitleData();
                        subtitleData.uid = optJsonLong("uid", jsonInfo);
                        subtitleData.content = optJsonString("content", jsonInfo);
                        subtitleData.timep = optJsonInt("timep", jsonInfo);
                        subtitleData.pid = optJsonString("pid", jsonInfo);
                        list.add(subtitleData);
                    }
                }
            }
        }
        return list;
    }
}
