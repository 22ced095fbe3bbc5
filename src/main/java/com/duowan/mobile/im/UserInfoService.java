/*
 * Loads the native "yyuser" library and acts as the entry point for user-info, my-info, SMS
 * registration and P2P work. The constructor builds one Dispatcher, and each sub-service registers
 * its handlers on it next to this class's inner handlers. Every incoming packet then runs through
 * parseProto and onProto to the handler for its type. Requests either go to a sub-service or are
 * encoded with UserProtoNative and sent through writeProto. SMS registration chains a connection
 * check, an SP-number config query, the login SMS and a password query, each step guarded by a
 * timeout. Replies update two shared fields: the last ClientConfigAck and the set of the user's
 * online clients.
 */
package com.duowan.mobile.im;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.p2plinkd.IMP2PService;
import com.duowan.mobile.im.userinfo.ImUserInfoService;
import com.duowan.mobile.im.userinfo.MyInfoService;
import com.duowan.mobile.im.utils.SmsRegisterUtil;
import com.duowan.mobile.im.utils.UserUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.parser.UserProtoParser.ClientConfigAck;
import com.duowan.mobile.parser.UserProtoParser.ClientConfigAck.SimpleAppConfig;
import com.duowan.mobile.parser.UserProtoParser.GetOnlineStatusAck;
import com.duowan.mobile.parser.UserProtoParser.ImLoginAck;
import com.duowan.mobile.parser.UserProtoParser.ImUpdateMyPortrait1x1Ack;
import com.duowan.mobile.parser.UserProtoParser.KickSomeClientAck;
import com.duowan.mobile.parser.UserProtoParser.UserVipInfo;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.EventNotifyCenter.MessageHandler;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 我的信息\用户信息
 */
public class UserInfoService extends IBizModel {
    /**
     * Runs once from the static block when the class is first initialized, so the library is
     * loaded before any instance exists.
     */
    public static void loadLibrary() {
        YService.loadLibrary("yyuser");
    }
    static {
        loadLibrary();
    }
    
    public interface CallbackMessage {
        int USER_INFO_ACK               = 1;  // 用兮号查询用户信息返回的消息
        int USER_PORTRAIT_ACK           = 2;  // 批量查询用户头像URL返回的消息
        int USER_IMID_ACK               = 3;  // 批量查询用户imid的返回消息
        int USER_INFO_FROM_IMID         = 5;  // 用imid查询用户信息的返回消息
        int UPDATE_REMARK               = 6;  // 修改备注成功的回调消息
        int USER_REMARK_ACK             = 7;  // 查询用户的备注信息返回消息
        int USER_STATUS_ACK             = 12; // 查询用户状态（在线，离线等）信息返回消息
        int USER_VIP_UPDATE             = 13; // 查询用户VIP信息（贵族信息）返回消息
        int USER_PICTURE_INFO           = 14; // 查询用户相册信息
        int USER_CHANNEL_ACK            = 16; // 查询用户上麦信息
        int REMOVE_MY_PIC_ACK           = 15; // 删除用户相册图片成功的回调消息
        int LAST_LOGOUT_QUERY_ACK       = 20; // 用户最近一次退出登录的时间
        int RECENT_UPDATE               = 21; // 联系人最近信息更新
        int UPDATE_MY_PORTRAIT_ACK      = 23; // 更新我的头像应答

        int CLIENT_CONFIG_ACK           = 19; // 客户端配置应答
        int IM_LOGIN_ACK                = 18; // IM用户登陆应答
        int GET_ONLINE_STATUS_ACK       = 24; // 指定某用户多端在线信息回复
        int KICK_SOME_CLIENT_ACK        = 25; // 强退该用户在其他端登陆应答
        int SELF_KICK_CHANNEL           = 26; // 被踢下麦
        int USER_DETAIL_ACK             = 27; // 用户详细资料

        int MY_INFO_ACK                 = 400; // 我的信息回调
        int UPDATE_MY_INFO_ACK          = 401; // 更新我的信息回调
        int CHANGE_PASSWORD_ACK         = 402; // 更新密码回调
        int REGISTER_ACK                = 403;  // 注册密码成功回调
        int GET_BIND_MOBILE_ACK         = 404;  // 获取绑定的手机号码回调
        int QUERY_USER_PASS_ACK         = 405;  //注册返回用户密码

        int USER_PICTURE_INFO_LIST      = 1400; //接收到查询用户图片列表的应答

        int LOGIN_SMS_SEND                   = 500; //发送登陆的sms和检测短信网络状态的回调

        int SMS_MESSAGE_SENT                 = 501; //短信已经从网络发出
        int SMS_MESSAGE_DELIVERED            = 502; //短信已经到达服务商，等待短信确认
        int AUTO_REGISTE_START               = 503; //开始自动注册
        int AUTO_REGISTE_END                 = 504; //结束自动注册

        int NOTIFY_ONLINE_STATUS_ACK         = 506; //自己其他帐户登陆更新通知
        int SET_MY_STATE_RESULT              = 505;//设置状态返回信息回调

        int P2P_DOWNLOAD                     = 507; //P2P 下载结束回调
        int P2P_UPLOAD                       = 508; //P2P 上传结束回调
    }

    /**
     * Delays in milliseconds for Handler.postDelayed: 20000 to wait for SMS delivery, then 3000
     * each to wait for a connection and for the SP-number reply.
     */
    private static final int SMS_TIMEOUT = 20 * 1000;
    private static final int CONNECT_WAIT_TIMEOUT = 3 * 1000;
    private static final int QUERY_SP_TIMEOUT = 3 * 1000;

    private YSmsService mSmsService;
    private UserProtoParser mParser;
    private Dispatcher mDispatcher;
    /**
     * Rebuilt from scratch by each GetOnlineStatusAck, then read through getClientInfos;
     * ClientInfo does not override equals, so entries are distinct by identity.
     */
    private final CopyOnWriteArraySet<ClientInfo> mClientInfos;
    /**
     * Null until the first client-config reply; afterwards holds only the latest one, which
     * getSimpleAppConfig reads.
     */
    private final AtomicReference<ClientConfigAck> mClientConfigAck;
    /**
     * A single reusable task, so a later sendSms overwrites the target and text of an earlier one.
     */
    private final LoginSmsTask mLoginSmsTask;
    private final MyInfoService mMyService;
    private final ImUserInfoService mUserService;
    private final IMP2PService mP2PService;
    /**
     * Kept as a field so registerBySms can attach a one-shot observer to the same handler instance
     * the dispatcher calls.
     */
    private ClientConfigAckHandler mClientConfigAckHandler;

    public UserInfoService() {
        mSmsService = new YSmsService(this);
        mParser = new UserProtoParser();
        mDispatcher = new Dispatcher();

        mClientInfos = new CopyOnWriteArraySet<ClientInfo>();
        mClientConfigAck = new AtomicReference<ClientConfigAck>();
        mLoginSmsTask = new LoginSmsTask();

        mMyService = new MyInfoService(this);
        mUserService = new ImUserInfoService(this);
        mP2PService = new IMP2PService(this);

        // Sub-services register on the shared dispatcher before this class adds its own handlers;
        // all of them are reached through the single onProto below.
        mMyService.setProtoHandlers(mDispatcher);
        mUserService.setProtoHandlers(mDispatcher);
        mP2PService.setProtoHandler(mDispatcher);

        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_UPDATE_MY_PORTRAIT1x1_ACK,
                new ImUpdateMyPortraitAckHandler());
        
        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.FOLLOW_NOTICE, new FollowNoticeHandler());
        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_LOGIN_ACK, new ImLoginAckHandler());
        mClientConfigAckHandler = new ClientConfigAckHandler();
        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.CLIENT_CONFIG_ACK, mClientConfigAckHandler);
        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.KICK_SOME_CLIENT_ACK, new KickSomeClientAckHandler());
        mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.GET_ONLINE_STATUS_ACK, new GetOnlineStatusAckHandler());
    }

    @Override
    public void start() {
        // Only the keyword filter is set up here; the sub-services are started per session in
        // onLogin.
        KeywordFilter.init();
    }
    
    @Override
    public void stop() {
    }
    
    @Override
    public void onLogin() {
        mUserService.start();
        mMyService.start();

        mP2PService.start();
    }
    
    @Override
    public void onLogout() {
        // Only the my-info and user-info services are stopped here, then SmsRegisterUtil is told
        // about the logout.
        mMyService.stop();
        mUserService.stop();
        SmsRegisterUtil.onUserLogout();
    }

    @Override
    public void onProto(IProto proto) {
        mDispatcher.handleProto(proto);
    }

    @Override
    public IProto parseProto(final byte[] data) {
        // Turns raw packet bytes into a typed proto; onProto then picks the handler by that
        // proto's type.
        return mParser.doDataParser(data);
    }

    public void queryUserImid(final List<Integer> uids) {
        mUserService.queryUserImid(uids);
    }

    public void removeMyPicture(int pictureId) {
       mUserService.removeMyPicture(pictureId);
    }

    public void updateMyInfo(final UserInfo myInfo) {
        mMyService.updateMyInfoReq(myInfo);
    }

    public void changePassword(String newPass, String mobile, String verify) {
        YLog.debug(this, "ChangePassword, mobile %s", mobile);
        mMyService.changePassword(newPass, mobile, verify);
    }

    public void getBindMobile() {
        mMyService.getBindMobile();
    }

    public void registerReq(String mobile, String verify, String password, UserProtoParser.Operate op) {
        mMyService.registerReq(mobile, verify, password, op);
    }

    public void queryBuddyRemark(List<Integer> uids) {
        // Unlike queryUserPortraits, this sends even when the list is empty.
        byte[] data = UserProtoNative.toImBuddyRemarkReq(FP.toArray(uids));
        writeProto(data);
    }
    public void getBuddyVIP(List<Integer> uids) {
        mUserService.getBuddyVip(uids);
    }

    public void queryLastLogout(List<Integer> uids) {
        mUserService.queryLastLogout(uids);
    }

    public UserVipInfo getUserVipInfo(int uid) {
        return mUserService.getUserVipInfo(uid);
    }

    public UserInfo.UserChannelInfo getUserChannelInfo(int uid) {
        return mUserService.getUserChannelInfo(uid);
    }

    public void queryUserPortraits(List<Integer> uids) {
        // A null or empty list sends nothing, so no USER_PORTRAIT_ACK follows.
        if (FP.empty(uids)) {
            return;
        }
        // Portrait type 0 is requested here; the overload below sends the enum's own value
        // instead.
        byte[] proto = UserProtoNative.toImUserPortrait1x1Req(FP.toArray(uids), 0);
        writeProto(proto);
    }

    public void queryUserPortraits(List<Integer> uids, UserProtoParser.EnumCustomPortraitType type) {
        if (FP.empty(uids)) {
            return;
        }
        byte[] proto = UserProtoNative.toImUserPortrait1x1Req(FP.toArray(uids), type.value());
        writeProto(proto);
    }

    public void queryUserByImid(int imid) {
        mUserService.queryUserByImid(imid);
    }

    public void queryUserStatus(List<Integer> uids) {
        mUserService.queryUserStatus(uids);
    }

    public void queryUserPictures(List<Integer> uids) {
        mUserService.queryUserPictures(uids);
    }

    public void queryUserChannelInfo(List<Integer> uids) {
        mUserService.queryUserChannelInfo(uids);
    }

    public boolean queryUserByUid(List<Integer> uids) {
        return mUserService.queryUserByUid(uids);
    }

    public boolean queryUserByUidWithSelf(List<Integer> uids) {
        return mUserService.queryUserByUid(uids, true);
    }

    public void queryUserDetailByUid(int uid) {
        mUserService.queryUserDetailByUid(uid);
    }

    public void updateMyPortrait(String url) {
        // A string that UserUtils.isUrl rejects is silently dropped, so no UPDATE_MY_PORTRAIT_ACK
        // arrives for it.
        if (UserUtils.isUrl(url)) {
            byte[] data = UserProtoNative.toImUpdateMyPortrait1x1Req(url);
            writeProto(data);
        }
    }

    public void updateRemark(int uid, String remark) {
        mUserService.updateRemark(uid, remark);
    }

    /**
     * The reply goes to GetOnlineStatusAckHandler, which rebuilds mClientInfos. It is also sent
     * right after a non-guest IM login.
     */
    public void getOnlineStatusReq() {
        byte []data = UserProtoNative.toGetOnlineStatusReq();
        writeProto(data);
    }
    /**
     * One device session from an online-status reply; type may be null when the server sends a
     * code outside 0-2.
     */
    public static class ClientInfo {
        public ClientType type;
        public long timeStamp;
        public String desc;
        public ClientInfo(ClientType type, long timeStamp, String desc) {
            this.type = type;
            this.timeStamp = timeStamp;
            this.desc = desc;
        }
    }

    public List<ClientInfo> getClientInfos() {
        // Returns a list copied from the set, so callers never iterate the live set.
        return FP.toList(mClientInfos);
    }

    /**
     * Removes every entry of the given type; if none match, the set is left untouched.
     */
    public void removeClientInfo(ClientType type) {
        List<ClientInfo> removeList = new ArrayList<ClientInfo>();
        // Matches are gathered first and removed in one removeAll, so the copy-on-write array is
        // rebuilt once rather than once per match.
        for (ClientInfo info : mClientInfos) {
            if (info.type == type) {
                removeList.add(info);
            }
        }
        if (!FP.empty(removeList)) {
            mClientInfos.removeAll(removeList);
        }
    }

    public void querySPNumber() {
        // Only the first flag is set and no app list is sent; the reply reaches
        // ClientConfigAckHandler, which stores the SP numbers.
        writeProto(UserProtoNative.toClientConfigReq(true, false, false, false, false, false, false, null));
    }

    public void querySimpleAppConfig(String[] appList) {
        // Sends nothing for a null or empty array; otherwise only the app list is filled in.
        if (FP.empty(appList)) {
            return;
        }
        writeProto(UserProtoNative.toClientConfigReq(false, false, false, false, false, false, false, appList));
    }

    /**
     * Filters the last stored config reply down to the apps the caller names, without sending a
     * request. For example, if the reply holds configs for "a" and "b" and appList is ["b"], the
     * result is {"b": config of b}. The result is an empty map when no reply has arrived yet.
     */
    public Map<String, List<String>> getSimpleAppConfig(List<String> appList) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        ClientConfigAck ack = mClientConfigAck.get();
        if (ack == null || FP.empty(ack.simple_app_config)) {
            return map;
        }
        //过滤掉不需要关注的配置
        for (SimpleAppConfig config : ack.simple_app_config) {
            if (appList.contains(config.app)) {
                // If the reply lists the same app twice, the later entry overwrites the earlier
                // one.
                map.put(config.app, config.config);
            }
        }
        return map;
    }

    public void kickSomeClientReq (ClientType type) {
        // Sends the enum's wire value (PC 0, MOBILE 1, PAD 2); the reply's result is forwarded as
        // KICK_SOME_CLIENT_ACK.
        byte[] data = UserProtoNative.toKickSomeClientReq(type.value());

        writeProto(data);
    }

    /**
     * Takes one of three paths depending on connection state: if connected, it queries the SP
     * number now; if idle, it connects in the background and queries only when that succeeds; if
     * already connecting, it waits CONNECT_WAIT_TIMEOUT and then decides.
     */
    public void registerBySms() {
        YLog.debug(this, "registerBySms");
        final ClientConfigAckHandler clientConfigHanlder = mClientConfigAckHandler;
        // Without the config handler no ack can be observed, so the SMS is sent right away with
        // whatever SP number is already known.
        if (clientConfigHanlder == null) {
            YLog.error(this, "unexpected occasion : mClientConfigAckHandler not set.");
            sendLoginSms();
            return;
        }
        // Bound to the main looper, so all delayed checks and timeouts in this flow run on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final ConnectManager connectManager = YService.getConnectManager();
        if (connectManager.isConnected()) {
            YLog.info(this, "already connected, to query SP number.");
            querySpAndRegisterBySms(clientConfigHanlder, handler);
            return;
        }
        final AtomicBoolean delayedWork = new AtomicBoolean(true);
        if (!connectManager.isConnecting()) {
            //如果当前未连上，应立即做一次连接，增加连接成功机会
            YLog.info(this, "connect before query SP number.");
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    // When connect returns false, this call ends with only a warning: no SP query
                    // and no SMS follow.
                    if (!connectManager.connect()) {
                        YLog.warn(this, "failed to connect before query SP number.");
                    } else {
                        YLog.debug(this, "connect success before query SP number.");
                        querySpAndRegisterBySms(clientConfigHanlder, handler);
                    }
                    delayedWork.set(true);
                }
            });
        } else {
            YLog.info(this, "wait %d secs connecting before query SP number.", CONNECT_WAIT_TIMEOUT);
            // After 3000 ms the flow goes on if the connection is up or still in progress.
            // Otherwise registration stops here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!delayedWork.get()) {
                        YLog.debug(this, "already queried SP number");
                        return;
                    }
                    if (connectManager.isConnected()
                            || connectManager.isConnecting()) {
                        querySpAndRegisterBySms(clientConfigHanlder, handler);
                    } else {
                        YLog.warn(this, "do not query SP number for failed to connect.");
                    }
                }
            }, CONNECT_WAIT_TIMEOUT);
        }
    }

    /**
     * Without a network it skips the query and sends the SMS directly. Otherwise the config ack
     * and a 3000 ms timeout race, and the compareAndSet on responsed lets only the first of them
     * call sendLoginSms, so the SMS goes out exactly once.
     */
    private void querySpAndRegisterBySms(final ClientConfigAckHandler clientConfigHanlder, Handler handler) {
        if (!NetworkUtils.isNetworkAvailable()) {
            YLog.debug(this, "send login SMS on no network.");
            sendLoginSms();
            return;
        }

        final AtomicBoolean responsed = new AtomicBoolean(false);
        YLog.debug(this, "query sp number.");
        querySPNumber();

        OnClientConfigAckObserver observer = new OnClientConfigAckObserver() {
            @Override
            public void onAck(ClientConfigAck ack) {
                // The observer detaches itself on the first ack, so later config replies, such as
                // those from querySimpleAppConfig, do not trigger another SMS.
                clientConfigHanlder.setObserver(null);
                if (!responsed.compareAndSet(false, true)) {
                    return;
                }
                sendLoginSms();
                YLog.info(this, "send login SMS on query SP success.");
            }
        };
        clientConfigHanlder.setObserver(observer);

        // If no ack arrives in time, the SMS is still sent, using whatever UserUtils.getSpNumber
        // returns at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (responsed.compareAndSet(false, true)) {
                    YLog.warn(this, "send login SMS on query SP timeout.");
                    sendLoginSms();
                }
            }
        }, QUERY_SP_TIMEOUT);
    }

    /**
     * Builds the text "YY <imei> <seconds>" and hands it to LoginSmsTask. It then waits for either
     * a delivery event or a 20000 ms timeout before asking for the login password. For example,
     * currentTimeMillis 1234567890123 gives the timestamp "1234567890".
     */
    private void sendLoginSms() {
        String imei = BasicUtils.getImei();
        String spNumber = UserUtils.getSpNumber();
        String timeStamp = String.valueOf((int) (System.currentTimeMillis() / 1000));
        String msg = "YY " + imei + " " + timeStamp;
        YLog.debug("register", "send login sms: '%s' to %s", msg, spNumber);
        // With no SP number it reports LOGIN_SMS_SEND false and stops, so no password query
        // follows.
        if (StringUtils.isNullOrEmpty(spNumber)) {
            YLog.error(this, "Failed to send sms, no sp number, msg %s", msg);
            notifyEvent(CallbackMessage.LOGIN_SMS_SEND, false);
            return;
        }
        // queryLoginUserPass later reads a timestamp and SP number back from SmsRegisterUtil, and
        // returns early when the timestamp is empty.
        SmsRegisterUtil.onStartRegister(imei, timeStamp, spNumber);
        mLoginSmsTask.sendSms(spNumber, msg);

        // The delivery event and the timeout race; the first to win the compareAndSet sends the
        // password query, and both paths unregister the receiver.
        final AtomicBoolean queried = new AtomicBoolean(false);
        // An anonymous listener that EventNotifyCenter calls by the @MessageHandler code, for
        // SMS_MESSAGE_DELIVERED only.
        final Object receiver = new Object() {
            @MessageHandler(message = CallbackMessage.SMS_MESSAGE_DELIVERED)
            public void onSmsDelivered(String sendTo) {
                EventNotifyCenter.remove(this);
                if (queried.compareAndSet(false, true)) {
                    queryLoginUserPass();
                }
            }
        };
        EventNotifyCenter.add(UserInfoService.class, receiver);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventNotifyCenter.remove(receiver);
                if (queried.compareAndSet(false, true)) {
                    YLog.info(this, "query login password on SMS response timeout");
                    queryLoginUserPass();
                }
            }
        }, SMS_TIMEOUT);
    }

    /**
     * All three arguments are ignored; the full flow restarts through registerBySms.
     */
    public void sendLoginSms(String imei, String timeStamp, String spNumber) {
        registerBySms();
    }

    /**
     * The argument is ignored; the SP number and timestamp come from SmsRegisterUtil instead.
     */
    public void queryLoginUserPass(String spNumberUsed) {
        queryLoginUserPass();
    }

    public void queryLoginUserPass() {
        String timeStamp = SmsRegisterUtil.getLastUsedTimestamp();
        // With no recorded timestamp, nothing is sent and no QUERY_USER_PASS_ACK follows.
        if (StringUtils.isNullOrEmpty(timeStamp)) {
            YLog.error(this, "Failed to get time stamp.");
            return;
        }
        String spNumberUsed = SmsRegisterUtil.getLastUsedSpNumber();
        YLog.info(this, "timestamp used to query login user sp is %s, timestamp is %s", spNumberUsed, timeStamp);
        mMyService.queryLoginUserPass(spNumberUsed, timeStamp);
    }

    /**
     * Device kinds with their wire codes, used both in kick requests and when decoding
     * online-status replies.
     */
    public enum ClientType {
        PC(0),
        MOBILE(1),
        PAD(2);

        private int mValue;

        ClientType(int v) {
            mValue = v;
        }

        public int value() {
            return mValue;
        }

        /**
         * This overload maps a wire code to a constant and returns null for any code other than 0,
         * 1 or 2; it differs from the built-in valueOf(String).
         */
        public static ClientType valueOf(int v) {
            ClientType type = null;
            switch (v) {
                case 0:
                    type = PC;
                    break;
                case 1:
                    type = MOBILE;
                    break;
                case 2:
                    type = PAD;
                    break;
            }

            return type;
        }
    }

    /**
     * Carries the SMS target and text to the service thread. Because the same task object is
     * reused, a run sends whichever values sendSms set last.
     */
    private class LoginSmsTask implements Runnable {
        private AtomicReference<String> mSendTo;
        private AtomicReference<String> mMsg;

        public LoginSmsTask() {
            mSendTo = new AtomicReference<String>();
            mMsg = new AtomicReference<String>();
        }

        public void sendSms(String sendTo, String msg) {
            mSendTo.set(sendTo);
            mMsg.set(msg);
            YService.removeServiceTask(this);
            YService.runInServiceThread(this);
        }

        @Override
        public void run() {
            YLog.verbose("Register", "Simon LoginSmsTask");
            YService.removeServiceTask(this);
            // Connects first if needed; the SMS is sent only with a live connection, and
            // LOGIN_SMS_SEND reports that outcome either way.
            boolean canSend = YService.getConnectManager().isConnected();
            if (!canSend) {
                canSend = YService.getConnectManager().connect();
            }
            if (canSend) {
               mSmsService.sendSmsMessage(mSendTo.get(), mMsg.get());
            }
            notifyEvent(CallbackMessage.LOGIN_SMS_SEND, canSend);
            YLog.verbose("Register", "Simon LoginSmsTask send");
        }
    }

    private interface OnClientConfigAckObserver {
        void onAck(ClientConfigAck ack);
    }
    /**
     * Holds at most one observer at a time; setObserver(null) detaches it.
     */
    private class ClientConfigAckHandler implements IProtoHandler {
        private AtomicReference<OnClientConfigAckObserver> mObserver;
        public ClientConfigAckHandler() {
            mObserver = new AtomicReference<OnClientConfigAckObserver>();
        }

        public void setObserver(OnClientConfigAckObserver observer) {
            mObserver.set(observer);
        }

        @Override
        public void onProto(IProto proto) {
            ClientConfigAck ack = (ClientConfigAck) proto;
            // Stored before anything else, so getSimpleAppConfig and the observer see this reply.
            mClientConfigAck.set(ack);
            // Only non-empty SP numbers overwrite Config, so a reply with some carriers empty
            // keeps their earlier values.
            if (!FP.empty(ack.cmcc)) {
                Config.getInstance().setString(Config.ENTRY.SP_CMCC, ack.cmcc);
            }
            if (!FP.empty(ack.ctl)) {
                Config.getInstance().setString(Config.ENTRY.SP_TELCOM, ack.ctl);
            }
            if (!FP.empty(ack.unicom)) {
                Config.getInstance().setString(Config.ENTRY.SP_UNICOM, ack.unicom);
            }
            YLog.debug(this, "client config ack received, cmcc %s, ctl %s, unicom %s",
                       ack.cmcc, ack.ctl, ack.unicom);

            // The SP query time is recorded only when at least one carrier number came back.
            if (!FP.empty(ack.cmcc) || !FP.empty(ack.ctl) || !FP.empty(ack.unicom)) {
                SmsRegisterUtil.putSpQueryTimeStamp(System.currentTimeMillis());
            }

            // The registration observer runs before the general CLIENT_CONFIG_ACK event goes out.
            OnClientConfigAckObserver observer = mObserver.get();
            if (observer != null) {
                observer.onAck(ack);
            }
            notifyEvent(CallbackMessage.CLIENT_CONFIG_ACK);
        }
    }

    /**
     * Uid 0 is treated as a guest: the imid, with null mapped to 0, is reported at once and
     * nothing is stored. For a logged-in user, the imid is written to the user table first and
     * IM_LOGIN_ACK is sent from the write callback. The online-status request is issued without
     * waiting for that write.
     */
    private class ImLoginAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final ImLoginAck ack = (ImLoginAck)proto;
            final int myUid = LoginInfo.getInstance().getMyUid();
            YLog.debug(this, "ImLoginAck, uid = %d, imid = %s", myUid, ack.imid);
            if (myUid == 0) {
                YLog.debug(this, "ImLoginAck, guest uid = %d, imid = %s", myUid, ack.imid);
                int imid = ack.imid == null ? 0 : ack.imid;
                notifyEvent(CallbackMessage.IM_LOGIN_ACK, imid);
            } else {
                IMUserManager.getInstance().updateUserImid(myUid, ack.imid, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        YLog.debug(this, "ImLoginAck, user uid = %d, imid = %s", myUid, ack.imid);
                        notifyEvent(CallbackMessage.IM_LOGIN_ACK, ack.imid);
                    }
                });

                getOnlineStatusReq();
            }
        }
    }
    private class KickSomeClientAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            KickSomeClientAck ack = (KickSomeClientAck)proto;

            notifyEvent(CallbackMessage.KICK_SOME_CLIENT_ACK, ack.result);
        }
    }

    private class GetOnlineStatusAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            GetOnlineStatusAck ack = (GetOnlineStatusAck)proto;
            // Cleared first, so a reply with a null or empty type list leaves the set empty and
            // returns before GET_ONLINE_STATUS_ACK is sent.
            mClientInfos.clear();
            YLog.debug(this, "clients info, size = %d", ack.type_list == null ? 0 : ack.type_list.size());
            if (FP.empty(ack.type_list)) {
                return;
            }

            // The three lists are parallel and indexed together, so timestamp_list and desc_list
            // must be at least as long as type_list.
            for (int i = 0; i < ack.type_list.size(); i++) {
                mClientInfos.add(new ClientInfo(ClientType.valueOf(ack.type_list.get(i)),
                                                ack.timestamp_list.get(i),
                                                ack.desc_list.get(i))
                );
                YLog.debug(this, "device type = %d, desc = %s", ack.type_list.get(i), ack.desc_list.get(i));
            }


            // Listeners get a copied list rather than the live set.
            notifyEvent(CallbackMessage.GET_ONLINE_STATUS_ACK, FP.toList(mClientInfos));
        }
    }

    /**
     * Registered for FOLLOW_NOTICE so those packets have a handler, but it does nothing with them.
     */
    private static class FollowNoticeHandler implements IProtoHandler {

        @Override
        public void onProto(IProto proto) {
        }
    }

    private class ImUpdateMyPortraitAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUpdateMyPortrait1x1Ack ack = (ImUpdateMyPortrait1x1Ack) proto;
            // Reports true only when the result equals SUCCESS.
            notifyEvent(CallbackMessage.UPDATE_MY_PORTRAIT_ACK, ack.result == UserProtoParser.Result.SUCCESS);
        }
    }

    public void p2pDownload(final String key,final String targetFile) {
        // Returns at once; the transfer runs on a cached thread pool, so several downloads can run
        // in parallel.
        ThreadPoolFactory.getCachedThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                mP2PService.download(key,targetFile);
            }
        });
    }

    public void p2pUpload(final String key,final String targetFile) {
        ThreadPoolFactory.getCachedThreadPool().execute(new Runnable(){
            @Override
            public void run() {
                mP2PService.upload(key,targetFile);
            }
        });
    }

    /**
     * Answers for the given key only, straight from the P2P service.
     */
    public boolean isP2PRunning(String key) {
       return mP2PService.isRunning(key);
    }

}
