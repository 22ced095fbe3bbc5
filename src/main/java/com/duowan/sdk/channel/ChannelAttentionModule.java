/*
 * Follows and unfollows programs and live hosts over HTTP, and keeps the shared follow state and
 * follower count in Properties in step with the current speaker. Each public request first gets
 * the user id from getUid, which emits a login-dialog event and returns -1 when not in user login
 * mode. The request then runs asynchronously and ends in a success or fail event that carries the
 * id. A live follow answered with code "-100" runs a chain instead: a blacklist check, an optional
 * whitelist add, then one retry. Speaker and login events refresh the state through a
 * follow-status query, and quitting a channel resets both properties.
 */
package com.duowan.sdk.channel;

import android.util.Log;

import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.util.HttpService;
import com.duowan.sdk.util.UrlBuild;
import com.duowan.utils.JsonProcessor;
import com.yy.sdk.SelfInfoModel;

import java.util.HashMap;

public class ChannelAttentionModule extends Module {

    /**
     * Values for the cancel flag: ATTENT (0) follows and CANCLE_ATTENT (1) unfollows.
     * getProgramUrl sends the value as it is, while getLiveUrl adds cancel=1 only for
     * CANCLE_ATTENT.
     */
    private static final int ATTENT = 0;
    private static final int CANCLE_ATTENT = 1;

    /**
     * Handlers are bound to events by method-name string, so renaming onQuitSession,
     * onCurrentSpeakerChanged or onUserChanged would detach them from their events.
     */
    public ChannelAttentionModule() {
        mName = E_Const_Biz.moduleName("yy.channel.attention");
        ModuleCenter.addEventTo(E_Event_Biz.E_QuitChannel, this, "onQuitSession");
        ModuleCenter.addEventTo(E_Event_Biz.E_CurrentSpeakerChanged, this, "onCurrentSpeakerChanged");
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onUserChanged");
    }

    /**
     * 当切换视频流 检查关注的状态
     */
    public void onCurrentSpeakerChanged(Integer evt, Object[] args) {
        updateAttentState();
    }

    public void onUserChanged(Integer evt, Object[] args) {
        updateAttentState();
    }

    public void onQuitSession(Integer evt, Object[] args) {
        // Clears both follow state and count so that values from the channel just left are not
        // shown in the next one.
        Properties.attentState.reset();
        Properties.attentUsersNum.reset();
    }

    public void onJoinChannelSucceed(Integer evt, Object[] args) {
        updateAttentState();
    }

    /**
     * 关注
     *
     * @param aid  频道
     * @param sid  房间
     */
    public void attentProgram(final Long aid, Integer type, Long sid) {
        // When getUid returns -1 it has already emitted E_ShowLoginDialog, so the fail event below
        // follows that login prompt and no request is made.
        int uid = getUid();
        if (uid == -1)
            sendEvent(E_Event_Biz.E_AttentProgramFail, new Long[]{aid});
        else
            HttpService.get(getProgramUrl(aid, uid, type, sid, ATTENT), new HttpService.OnDownloadListener() {
                @Override
                public void onDownloadFailed(String url) {
                    sendEvent(E_Event_Biz.E_AttentProgramFail, new Long[]{aid});
                }

                @Override
                public void onDownloadDone(byte[] data, String url) {
                    // The program endpoint is asked for a callback-wrapped reply, so the body is
                    // not parsed as JSON. Any body whose text contains true counts as success.
                    if (programIsSuccess(data))
                        sendEvent(E_Event_Biz.E_AttentProgramSuccess, new Long[]{aid});
                    else
                        sendEvent(E_Event_Biz.E_AttentProgramFail, new Long[]{aid});
                }
            });
    }

    /**
     * 取消关注
     *
     * @param aid  频道
     * @param sid  房间
     */
    public void cancelAttentProgram(final Long aid, Integer type, Long sid) {
        int uid = getUid();
        if (uid == -1)
            sendEvent(E_Event_Biz.E_CancelAttentProgramFail, new Long[]{aid});
        else
            HttpService.get(getProgramUrl(aid, uid, type, sid, CANCLE_ATTENT), new HttpService.OnDownloadListener() {
                @Override
                public void onDownloadFailed(String url) {
                    sendEvent(E_Event_Biz.E_CancelAttentProgramFail, new Long[]{aid});
                }

                @Override
                public void onDownloadDone(byte[] data, String url) {
                    if (programIsSuccess(data))
                        sendEvent(E_Event_Biz.E_CancelAttentProgramSuccess, new Long[]{aid});
                    else
                        sendEvent(E_Event_Biz.E_CancelAttentProgramFail, new Long[]{aid});
                }
            });
    }

    /**
     * 关注
     *
     * @param liveId 关注主播
     */
    public void attentLive(final Long liveId) {
        int uid = getUid();
        if (uid == -1)
            sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
        else
            HttpService.get(getLiveUrl(liveId, uid, ATTENT), new HttpService.OnDownloadListener() {
                @Override
                public void onDownloadFailed(String url) {
                    sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
                }

                @Override
                public void onDownloadDone(byte[] data, String url) {
                    L.info(this, "attentLive result: %s", new String(data));
                    if (isSuccess(data)) {
                        sendEvent(E_Event_Biz.E_AttentLiveSuccess, new Long[]{liveId});
                        // Counts up only when the state was false, so a repeated success does not
                        // count twice. For example, state false and count 10 gives count 11 and
                        // state true, and a second success leaves 11.
                        if (!Properties.attentState.get())
                            Properties.attentUsersNum.set(Properties.attentUsersNum.get() + 1);
                        Properties.attentState.set(true);
                    } else {
                        // Code "-100" does not fail at once; it starts the limit chain, and that
                        // chain ends in its own success or fail event.
                        if (isLiveLimited(data)) {
                            checkLiveLimited(liveId);
                        } else {
                            sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
                        }
                    }
                }
            });
    }

    /**
     * Asks the whitelist service whether the host is blacklisted. A body of exactly "true" leads
     * to removeLiveLimited, and any other body goes straight to the retry. A failed request emits
     * E_AttentLiveFail, so every branch ends in an event.
     */
    private void checkLiveLimited(final Long liveId) {
        String url = "http://203.0.113.10:8889/whitelist/inblackthrift?uid=" + liveId;
        HttpService.get(url, new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadFailed(String url) {
                Log.i("urlfail", url);
                sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
            }

            @Override
            public void onDownloadDone(byte[] data, String url) {
                L.info(this, "主播关注受限: %s", new String(data));
                // The comparison is exact, so "True" or a body with trailing whitespace counts as
                // not limited and skips the whitelist step.
                if (new String(data).equals("true")) {
                    removeLiveLimited(liveId);
                } else {
                    attentLiveAfterRemoveLimit(liveId);
                }
            }
        });
    }

    /**
     * Adds the host to the whitelist. Only an exact "success" body leads to the retry; any other
     * body, or a failed request, emits E_AttentLiveFail.
     */
    private void removeLiveLimited(final Long liveId) {

        String url = "http://203.0.113.10:8889/whitelist/addthrift?uid=" + liveId;
        HttpService.get(url, new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadFailed(String url) {
                Log.i("urlfail", url);
                sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
            }

            @Override
            public void onDownloadDone(byte[] data, String url) {
                L.info(this, "解除主播关注限制: %s", new String(data));
                if (new String(data).equals("success")) {
                    attentLiveAfterRemoveLimit(liveId);
                } else {
                    sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
                }
            }
        });
    }

    /**
     * Repeats the follow request with the same count rule as attentLive, but a second "-100" reply
     * is a plain failure here, so the chain runs at most once per attentLive call.
     */
    private void attentLiveAfterRemoveLimit(final Long liveId) {
        int uid = getUid();
        if (uid == -1)
            sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
        else
            HttpService.get(getLiveUrl(liveId, uid, ATTENT), new HttpService.OnDownloadListener() {
                @Override
                public void onDownloadFailed(String url) {
                    sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
                }

                @Override
                public void onDownloadDone(byte[] data, String url) {
                    L.info(this, "attentLiveAfterRemoveLimit result: %s", new String(data));
                    if (isSuccess(data)) {
                        sendEvent(E_Event_Biz.E_AttentLiveSuccess, new Long[]{liveId});
                        if (!Properties.attentState.get())
                            Properties.attentUsersNum.set(Properties.attentUsersNum.get() + 1);
                        Properties.attentState.set(true);
                    } else {
                        sendEvent(E_Event_Biz.E_AttentLiveFail, new Long[]{liveId});
                    }
                }
            });
    }

    /**
     * 取消关注
     *
     * @param liveId 关注主播
     */
    public void cancelAttentLive(final Long liveId) {
        int uid = getUid();
        if (uid == -1)
            sendEvent(E_Event_Biz.E_CancelAttentLiveFail, new Long[]{liveId});
        else
            HttpService.get(getLiveUrl(liveId, uid, CANCLE_ATTENT), new HttpService.OnDownloadListener() {
                @Override
                public void onDownloadFailed(String url) {
                    sendEvent(E_Event_Biz.E_CancelAttentLiveFail, new Long[]{liveId});
                }

                @Override
                public void onDownloadDone(byte[] data, String url) {
                    if (isSuccess(data)) {
                        sendEvent(E_Event_Biz.E_CancelAttentLiveSuccess, new Long[]{liveId});
                        // Counts down only when the state was true, the mirror of the follow path.
                        // For example, state true and count 11 gives count 10 and state false.
                        if (Properties.attentState.get())
                            Properties.attentUsersNum.set(Properties.attentUsersNum.get() - 1);
                        Properties.attentState.set(false);
                    } else
                        sendEvent(E_Event_Biz.E_CancelAttentLiveFail, new Long[]{liveId});

                }
            });
    }

    /**
     * 如果是当前频道，更新关注数和当前状态
     */
    private void updateAttentState() {
        Boolean isUserLogined = (Boolean) ModuleCenter.callInterface(E_Interface_Biz.E_isUserLogined);
        if (isUserLogined) {
            // A speaker uid of 0 clears the state without any request and leaves attentUsersNum as
            // it is.
            Integer speakerUid = Properties.speakerUid.get().intValue();
            if (speakerUid == 0)
                Properties.attentState.set(false);
            else {
                queryCurrentAttentState(speakerUid);
            }
        } else {
            Properties.attentState.set(false);
        }

    }

    /**
     * 查询关注状态
     */
    public void queryAttentState(final Long uid) {
        // Answers for any host and writes nothing to Properties; the result goes out only as
        // E_AttentState with {uid, followed}. It takes the viewer id from SelfInfoModel rather
        // than getUid, so it never prompts for login. A failed request, unparsable JSON or a
        // missing data object all report false.
        UrlBuild urlBuild = UrlBuild.defaultArgs();
        urlBuild.setPrefix("http://live.service.example/live/followStatus").arg("uid", SelfInfoModel.uid()).arg(
                "liveId", uid.longValue());
        HttpService.get(urlBuild.getUrl(), new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadFailed(String url) {
                sendEvent(E_Event_Biz.E_AttentState, new Object[]{uid, false});
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onDownloadDone(byte[] data, String url) {
                HashMap<String, Object> json = (HashMap<String, Object>) JsonProcessor
                        .analysis(data);
                boolean followed = false;
                if (data != null && json != null) {
                    HashMap<String, Object> jsonData = (HashMap<String, Object>) json
                            .get("data");
                    if (jsonData != null) {
                        String attentState = (String) jsonData.get("followed");
                        // followed is true only when the field is the string "1"; "0", a missing
                        // key or any other text give false.
                        followed = "1".equals(attentState);
                    }
                }
                sendEvent(E_Event_Biz.E_AttentState, new Object[]{uid, followed});
            }
        });
    }

    private void queryCurrentAttentState(int speakerUid) {
        UrlBuild urlBuild = UrlBuild.defaultArgs();
        // getUid is called again here, and it checks loginMode rather than the isUserLogined
        // interface. If loginMode is not user login, it emits E_ShowLoginDialog and -1 is sent as
        // uid.
        urlBuild.setPrefix("http://live.service.example/live/followStatus").arg("uid", getUid()).arg(
                "liveId", speakerUid);
        HttpService.get(urlBuild.getUrl(), new HttpService.OnDownloadListener() {

            @Override
            public void onDownloadFailed(String url) {
                // A failed query clears the follow state but keeps the last follower count.
                Properties.attentState.set(false);
            }

            @Override
            public void onDownloadDone(byte[] data, String url) {
                L.info(this, "updateAttentState   data = %s", new String(data));
                dealWithFollwerData(data);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void dealWithFollwerData(byte[] data) {
        HashMap<String, Object> json = (HashMap<String, Object>) JsonProcessor.analysis(data);
        if (json != null) {
            HashMap<String, Object> jsonData = (HashMap<String, Object>) json.get("data");
            if (jsonData != null) {
                String attentNum = (String) jsonData.get("users");
                String attentState = (String) jsonData.get("followed");
                try {
                    Properties.attentUsersNum.set(Integer.valueOf(attentNum));
                } catch (Exception e) {
                    Properties.attentUsersNum.set(0);
                }
                Properties.attentState.set("1".equals(attentState));
            }
        }
    }

    /**
     * @param sid  房间
     */
    private String getProgramUrl(long aid, int uid, int type, long sid, int attent) {
        // cancel carries the ATTENT or CANCLE_ATTENT value directly, while uid, aid, sid and type
        // come from the caller. The ticket is the current web token, read each time the URL is
        // built.
        UrlBuild urlBuild = UrlBuild.defaultArgs();
        urlBuild.setPrefix("http://program.service.example/program/subscribeJSonP").arg("uid", uid)
                .arg("aid", aid).arg("ticket", SelfInfoModel.webToken()).arg("cancel", attent).arg(
                        "sid", sid).arg("type", type).arg("callback", "statusCallBack").arg(
                        "appid", "YOUR_APP_ID").arg("_", "1378709302007");
        return urlBuild.getUrl();
    }

    /**
     * A follow request carries no cancel argument, and only CANCLE_ATTENT adds cancel=1. Both
     * carry the current web token as ticket.
     */
    private String getLiveUrl(long liveId, int uid, int attent) {
        UrlBuild urlBuild = UrlBuild.defaultArgs();
        urlBuild.setPrefix("http://live.service.example/live/follow").arg("uid", uid)
                .arg("liveId", liveId).arg("ticket", SelfInfoModel.webToken());
        if (attent == CANCLE_ATTENT)
            urlBuild.arg("cancel", 1);
        return urlBuild.getUrl();
    }

    /**
     * Has a side effect: outside user login mode it emits E_ShowLoginDialog before returning -1,
     * so every caller that gets -1 has already prompted for login.
     */
    private int getUid() {
        if (Properties.loginMode.get() != LoginModule.LoginMode.LM_UserLogin) {
            sendEvent(E_Event_Biz.E_ShowLoginDialog);
            return -1;
        } else
            return Properties.uid.get().intValue();
    }

    /**
     * Success means the parsed "code" field equals the string "1". A body that does not parse, or
     * one with no code field, gives false.
     */
    private boolean isSuccess(byte[] result) {
        Log.i("attention data", new String(result));
        @SuppressWarnings("unchecked")
        HashMap<String, Object> retMap = (HashMap<String, Object>) JsonProcessor
                .analysis(result);
        String statusCode = retMap == null ? null : (String) retMap.get("code");
        return "1".equals(statusCode);
    }

    /**
     * True only when the parsed "code" field equals the string "-100". attentLive uses it to
     * choose the limit chain over a plain failure.
     */
    private boolean isLiveLimited(byte[] result) {
        Log.i("attention data", new String(result));
        @SuppressWarnings("unchecked")
        HashMap<String, Object> retMap = (HashMap<String, Object>) JsonProcessor
                .analysis(result);
        String statusCode = retMap == null ? null : (String) retMap.get("code");
        return "-100".equals(statusCode);
    }

    /**
     * A plain text check with no JSON parsing.
     */
    private boolean programIsSuccess(byte[] result) {
        return new String(result).contains("true");
    }

}
