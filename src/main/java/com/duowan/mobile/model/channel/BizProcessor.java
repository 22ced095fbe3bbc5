/*
 * Drives one channel session: it loads the native libraries and registers a dispatcher that maps
 * each incoming channel protocol type to a handler. It also turns user calls into request bytes
 * written through the Channel, including join, leave, sub-channel change, pause, text, mic,
 * flowers and queries. Most handlers move onto the main-thread Handler, update the current State
 * held in an AtomicReference, the sub-channel tree under mRoot, the sid-to-parent map and the role
 * maps, and then report through notifyResult. Join and quit run as JoinJob and QuitJob objects
 * held under mLock, and the join ack, join-real notice and quit ack are routed back to whichever
 * job is current. Tree building runs on a single worker thread and posts copies of the tree back
 * to the main thread, while media, the mic queue, data queries and live shows are handed to helper
 * objects that get this processor as their resource provider.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.duowan.mobile.channel.utils.ChannelStatis;
import com.duowan.mobile.channel.utils.Counter;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.media.YYMedia;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.ITransmitDataListener;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.Cache;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.Job;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.NumberComparer;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The lint suppression covers the String.format calls in the job toString methods, which format
 * numbers with the default locale.
 */
@SuppressLint("DefaultLocale")
public class BizProcessor implements ChannelResourceProvider {
    private static final int DEFAULT_ISP_TYPE = 0;
    private static final int INVALID_SID = 0;
    /**
     * Delay in ms before a queued mic switch runs. switchMic posts the shared MicSwitcher with
     * this delay, so quick on/off requests collapse into the last one.
     */
    private static final long MIC_INTERVAL = 300L;
    public static final int RECORD_STARTED = 1;
    public static final int RECORD_STOPPTED = 2;
    private static final String TAG = "BizProcessorMay23";
    private static final String TAG_LIVE = "ChannelLIVE";
    /**
     * Transmit channel id. writeTransProto passes the same value 1 as a literal, and the
     * constructor registers the transmit listener for this type.
     */
    public static final int TRANSMIT_SOC = 1;
    /**
     * Native libraries loaded by the static initializer, in this order, after the user-info
     * library.
     */
    static final String[] CLIBS = { "yychannel", "yycommonlib" };
    /**
     * Built once in the constructor by initProtoDispatcher. onProto forwards every parsed message
     * to it, so it is still null if the constructor's try block throws before that call.
     */
    private Dispatcher mDispatcher;
    /**
     * Single worker thread used for tree building and runInThread. executor() creates it on first
     * use and again after stop() has shut it down.
     */
    private ExecutorService mExecutor;
    /**
     * The join in progress, or null. cancelJoinJob clears it, and the join ack handlers read it
     * under mLock. A successful join leaves it set until the next cancel.
     */
    private JoinJob mJoinJob;
    /**
     * Most recent join or quit job. sameJob inspects it to drop a join request that repeats the
     * one already in flight.
     */
    private Job mLastJob;
    /**
     * Mic-queue head whose singer card was last requested, so queryFirstMicPhoto asks only once
     * per new head. reset() puts it back to 0 so a new channel asks again.
     */
    private int mLastQueriedFirstMicUid;
    /**
     * Set by changeSub when a visit request is sent, then taken and cleared by
     * OnSubSessionChanged. That handler runs on the thread that delivers the proto, not on a
     * posted main-thread task, hence the volatile.
     */
    private volatile PendingCloseJob mPendingJob;
    /**
     * A join request kept for callers. This class only stores it and hands it back through the
     * three accessors below.
     */
    private JoinRequest mPendingRequest;
    private QuitJob mQuitJob;
    /**
     * Two seconds between repeats of the session-face and sub-session detail queries.
     */
    private final long INTERVAL = TimeUnit.SECONDS.toMillis(2L);
    private final ChannelProtoParser mParser = new ChannelProtoParser();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Mic-queue counter driven by the main-thread handler. leave(int) and a style change of the
     * current sub stop and reset it.
     */
    private final Counter mMicQCounter = new Counter(mHandler, 0, TimeUnit.SECONDS.toMillis(1L), false);
    private Analyzer mAnalyzer = new Analyzer();
    /**
     * Sentinel root of the sub-channel tree. Top channels hang below it, and onJoinReal writes the
     * joined top sid into its detail. reset() replaces it with a fresh Item(0).
     */
    private Item mRoot = new Item(0);
    /**
     * Session details by sid. The old State saves this cache on reset(), and cacheFilter merges
     * each new detail with the cached one and writes the merged detail back.
     */
    private Cache<Integer, ChannelProtoParser.SessionDetail> mSessions = new Cache<Integer, ChannelProtoParser.SessionDetail>();
    /**
     * Parent sid per sid. It is filled from the sub-tree ack and by xrefFilter, and path() and
     * find() read it to locate a node in the tree.
     */
    private Map<Integer, Integer> mXRef = new ConcurrentHashMap(); //<sid,pid>
    /**
     * Roles of other users. putRoles adds a per-user map the first time a uid is seen, and roleOf
     * reads it for any uid that is not the own one.
     */
    private Map<Integer, Map<Integer, ChannelProtoParser.SessionRole>> mRoles = new RolesMap(); //<uid,<sid,role>>
    /**
     * Own role per sid. It is filled by saveMembers, own role-change pushes and guild lists, read
     * by roleOf, and cleared on logout.
     */
    private ConcurrentHashMap<Integer, ChannelProtoParser.SessionRole> mMyRoles = new ConcurrentHashMap<Integer, ChannelProtoParser.SessionRole>();  //<sid,role>

    //Mic队列管理器
    private final MicQProtos mMicQProtos = new MicQProtos(this);
    //媒体代理
    private final MediaProxy mMediaProxy = new MediaProxy(this, this);

    private final DataProtos mDataProtos = new DataProtos(this,this);


    //直播
    private final Live mLive =  new Live(this);

    /**
     * Guards mJoinJob and mQuitJob across the cancel methods, leave() and the join, join-real and
     * quit ack handlers.
     */
    private final Object mLock = new Object();
    /**
     * Turns channel audio off during a phone call and back on when the line goes idle. Audio comes
     * back only if this listener was the one that turned it off.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener()
    {
        // True while this listener holds audio off for a call. mute(on) returns its argument, so
        // ringing gives !false = true and idle gives !true = false.
        private boolean mMuted;
        public void onCallStateChanged(int state,String incomingNumber)
        {
                // The media proxy learns the busy state before the paused or invalid check, so it
                // is updated even when channel audio is not touched.
                mMediaProxy.setPhoneBusy(isPhoneBusy(state));

                State cur = current();

                // Outside a channel, or while paused, there is no live audio to switch, so only
                // the busy flag above is applied.
                if (cur.isPause() || !cur.isValid())
                {
                    return;
                }
               YLog.debug("BizProcessorMay23","tel state = %d, mMuted=%B, channel audio on:%B",new Object[]{Integer.valueOf(state),Boolean.valueOf(this.mMuted),Boolean.valueOf(cur.isAudioOn())});
                switch (state)
                {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Audio is restored only if it is off now and this listener muted it. A
                        // user who muted by hand before the call stays muted.
                        if ((!cur.isAudioOn()) && (this.mMuted))
                        {
                            this.mMuted = (!BizProcessor.this.mute(true));
                            YLog.debug("BizProcessorMay23", "switch audio on as phone is idle, mMuted=%B",new Object[]{Boolean.valueOf(this.mMuted)});
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // If audio is already off, mMuted keeps its value, so the idle branch will
                        // not turn on audio the user had switched off.
                        if (!cur.isAudioOn()) {
                            break;
                        }
                        this.mMuted = (!BizProcessor.this.mute(false));
                        YLog.debug("BizProcessorMay23","switch audio off as phone call, mMuted=%B",new Object[]{Boolean.valueOf(this.mMuted)});
                }
        }
    };
    /**
     * Registered for TRANSMIT_SOC in the constructor. It only logs the type of each notify it
     * gets.
     */
    private ITransmitDataListener mTransmitDataListener = new ITransmitDataListener()
    {
        public void onTransmitDataRecved(ConnectProtoParser.TransmitDataNotify notify)
        {
            YLog.debug("BizProcessorMay23","Channel.TransmitDataNotify type:%s",new Object[]{notify.type});
        }
    };

    //最后退出时间,退出SID
    private AtomicLong mLastQuitTime = new AtomicLong(0L);
    /**
     * Together with mLastQuitTime, lets JoinJob.run hold back a join to the sid just quit until
     * JOIN_INTERVAL has passed since the quit.
     */
    private AtomicInteger mLastQuitSid = new AtomicInteger(0);
    //切换频道
    private ChangeSubSession mChangeSubSession = new ChangeSubSession();
    /**
     * Scale mode passed along with every video start. Only setVideoScaleMode changes it, and only
     * to one of the three accepted modes.
     */
    private int mMode = Channel.SCALE_MODE_FIT_CENTER;
    //Mic切换器
    private MicSwitcher mMicSwitcher = new MicSwitcher();
    /*渠道恢复任务*/
    private ResumeTask mResumeTask = new ResumeTask();

    /**
     * Posted by ResumeTask two seconds after it pauses. It clears the pause flag, then resume(cur)
     * restarts media from the servers and sids stored on the state.
     */
    private Runnable mPostResumeTask = new Runnable()
    {
        public void run()
        {
            State cur = BizProcessor.this.current();
            cur.resume();
            BizProcessor.this.resume(cur);
        }
    };
    /**
     * Flower grow timer that posts itself again. While the flower app exists and is allowed, each
     * run adds one flower up to mMaxCnt, moves the next grow time on, notifies, and posts itself
     * again after mFlowerGrowTime. Example: count 2 and max 3 becomes 3, and the next run keeps it
     * at 3.
     */
    private Runnable mWaitFlower = new Runnable()
    {
       public void run()
        {
            Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
            if ((app != null) && (app.mAllow))
            {
                app.mNextFlowerTime = (System.currentTimeMillis() + app.mFlowerGrowTime);
                app.mFlowerCnt = Math.min(app.mMaxCnt,app.mFlowerCnt + 1);
                BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[]{Apps.Change.MY_FLOWER_COUNT_CHANGED, app, null});
                BizProcessor.this.mHandler.postDelayed(this, app.mFlowerGrowTime);
            }
        }
    };
    /**
     * Sends a session-face request and repeats it every INTERVAL. It stops when OnSessionFaceAck
     * calls stopIf, when the channel becomes invalid, or when the retry count passes 2.
     */
    RunnableTask mQuerySessionFace = new RunnableTask()
    {
        public void run()
        {
            // Removing its own queued copy first means a post from querySessionFace while a
            // delayed run is waiting leaves only one pending run.
            BizProcessor.this.mHandler.removeCallbacks(this);
            // Counting from a fresh counter, runs one and two send a request and run three stops
            // the task, so at most two requests go out per reset.
            stopIf((!BizProcessor.this.current().isValid()) || (this.mRetry.incrementAndGet() > 2));
            if (!isStop())
            {
                YLog.debug("BizProcessorMay23","query session face (current channel info)");
                BizProcessor.this.writeProto(ChannelProtoNative.toSessionFaceReq());
                BizProcessor.this.mHandler.postDelayed(this, BizProcessor.this.INTERVAL);
            }
        }
    };
    /**
     * One retrying detail query per sid. An entry is removed when its detail ack arrives, and that
     * task then stops at its next run. reset() clears every entry.
     */
    Map<Integer, RunnableTask> mDetailQueries = new ConcurrentHashMap();
    /**
     * Added to EventNotifyCenter on each join ack and removed in leave(int), so network events
     * reach it only around a channel session.
     */
    private NetMonitor mNetMonitor = new NetMonitor();
    /**
     * Gives helper objects plain and transmit write access that goes straight to the Channel.
     */
    private ProtoAccessor mProtoAccessor = new ProtoAccessor()
    {
         public void writeProto(byte[] data)
        {
            BizProcessor.this.mChannel.writeProto(data);
        }

         public void writeTransProto(byte[] data)
        {
            BizProcessor.this.mChannel.writeTransProto(data);
        }
    };
    /**
     * Lets helpers move to the next video and switch the mic through this processor. nextVideoAuto
     * passes force=false, so the normal pause and video-state checks apply.
     */
    private MediaController mMediaController = new MediaController()
    {
         public void nextVideoAuto()
        {
            BizProcessor.this.nextVideo(false);
        }

         public void switchMic(boolean on)
        {
            BizProcessor.this.switchMic(on);
        }
    };
    /**
     * Gives helpers the policy's manager check without access to the Policy itself.
     */
    private RoleChecker mRoleChecker = new RoleChecker()
    {
          public boolean isManager()
        {
            return BizProcessor.this.isManager();
        }
    };
    private final Channel mChannel;
    //文本聊天
    private Text mText;
    private final Policy mPolicy;
    /**
     * The current channel state. reset() swaps in a fresh State, so code that keeps a State
     * reference across that swap still holds the old object.
     */
    private final AtomicReference<State> mState;

    /**
     * The native libraries are loaded once, when the class loads, before any instance is built.
     */
    static
    {
        UserInfoService.loadLibrary();
        for (String lib : CLIBS) {
            YService.loadLibrary(lib);
        }
    }

    /**
     * Failures getting the connect manager or building the dispatcher are logged and swallowed. In
     * that case the instance is still built, and mDispatcher stays null if initProtoDispatcher did
     * not run.
     */
    BizProcessor(Channel channel)
    {
        mChannel = channel;
        mText = new Text(channel);
        mPolicy = new Policy(channel);
        mState = new AtomicReference(new State(channel));
        try
        {
            YService.getInstance();
            YService.getConnectManager().addTransDataListener(ConnectProtoParser.TransmitType.TRANSMIT_SOC, this.mTransmitDataListener);
            initProtoDispatcher();
        }
        catch (Exception e)
        {
            YLog.error("BizProcessorMay23", "Failed to create Channel instance for %s", e);
        }

        YLog.info("BizProcessorMay23", "Channel core constructed, %s", this);
    }

    Channel getChannel()
    {
        return this.mChannel;
    }

    public Live getLive()
    {
        return mLive;
    }

    public DataProtos getDataProtos() { return  mDataProtos;}

    public Analyzer getAnalyzer()
    {
        return this.mAnalyzer;
    }

    /**
     * Returns true only for off-hook or ringing. Idle and any other value give false.
     */
    private boolean isPhoneBusy(int state)
    {
        return (state != TelephonyManager.CALL_STATE_IDLE) && ((state == TelephonyManager.CALL_STATE_OFFHOOK) || (state == TelephonyManager.CALL_STATE_RINGING));
    }

    /**
     * All results from this class, its handlers and its jobs go through Channel.notifyResult as a
     * message id plus a payload array.
     */
    public void notifyResult(final int msg, final Object... params)
    {
        this.mChannel.notifyResult(msg, params);
    }

    /**
     * Passes true to MediaProxy.stopStreams. The network-broken handler uses this form, while
     * pause() uses the false form below.
     */
    public void stopStreams()
    {
        this.mMediaProxy.stopStreams(true);
    }

    public void stopStreamsWithoutChangeState()
    {
        this.mMediaProxy.stopStreams(false);
    }

    /**
     * Order of start-up: make sure the executor exists, point the native layer at the package
     * directory, start media with the text helper, listen for calls, then start the store one
     * second later on the main thread.
     */
    public void start()
    {
        executor();
        ChannelProtoNative.setDir(Helpers.getPkgDir());
        this.mMediaProxy.onStartChannel(this, this.mText);
        // stop() passes LISTEN_NONE to stop listening.
        listenTel(PhoneStateListener.LISTEN_CALL_STATE);
        this.mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                BizProcessor.this.mChannel.getStore().start();
            }
        }, TimeUnit.SECONDS.toMillis(1L));
        YLog.debug("BizProcessorMay23","channel service started");
    }

    /**
     * Undoes start: stops call listening, shuts down the executor (executor() builds a new one on
     * next use) and stops channel media. The store is not stopped here.
     */
    public void stop()
    {
        listenTel(PhoneStateListener.LISTEN_NONE);
        // Synchronized on this, the same monitor executor() uses, so shutdown and lazy creation
        // cannot interleave.
        synchronized (this) {
            if (this.mExecutor != null) {
                this.mExecutor.shutdown();
            }
        }
        this.mMediaProxy.onStopChannel();
    }

    public void onLogin()
    {
        YLog.info("BizProcessorMay23","on login, uid %d", new Object[] { Integer.valueOf(LoginInfo.getInstance().getUid()) });
        // Loads the stored channel data once the user is known. The uid is only logged.
        this.mChannel.getStore().load();
    }

    /**
     * Runs doOnLogout on the main thread, and posts it there when called from any other thread.
     */
    public void onLogout()
    {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    BizProcessor.this.doOnLogout();
                }
            });
            return;
        }
        doOnLogout();
    }

    /**
     * Stops video and media only when in a channel, but always cancels a pending join and forgets
     * own roles and favorites. No quit request is sent from here.
     */
    private void doOnLogout()
    {
        if (current().isValid())
        {
            stopVideo();
            this.mMediaProxy.stopMedia();
        }
        cancelJoinJob();
        this.mMyRoles.clear();
        this.mDataProtos.clearFavorites();
    }

    public IProto parseProto(byte[] data)
    {
        return mParser.doDataParser(data);
    }

    /**
     * Routes a parsed message to its registered handler. mDispatcher must have been built, which
     * happens in the constructor.
     */
    public void onProto(IProto proto)
    {
        this.mDispatcher.handleProto(proto);
    }

    public void addCurrentAsFavorite()
    {
        this.mDataProtos.addCurrentAsFavorite();
    }

    public void addFavorite(Info info)
    {
        this.mDataProtos.addFavorite(info);
    }

    public void removeFavorite(int sid)
    {
        this.mDataProtos.removeFavorite(sid);
    }

    /**
     * Maps each protocol type to one handler. Handlers owned by MicQProtos, MediaProxy and
     * DataProtos are built with qualified new, so those helpers must already exist; they do,
     * because field initializers run before the constructor body.
     */
    private void initProtoDispatcher()
    {
        this.mDispatcher = new Dispatcher()
        {
            {
                // Instance initializer of the anonymous Dispatcher, so every handler is registered
                // as soon as the dispatcher is constructed.
                addHandler(ChannelProtoParser.ChannelProto.Type.JOIN_SESSION_ACK, new OnJoinSessionAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.JOIN_SESSION_REAL, new OnJoinSessionReal());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUB_SESSION_CHANGED, new OnSubSessionChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.QUIT_SESSION_ACK, new OnQuitSessionAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_FACE_ACK, new OnSessionFaceAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSESSION_DETAIL_ACK, new OnSubSessionDetailAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSESSION_DETAIL_CHANGED, new OnSubSessionDetailChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.SEARCH_CHANNEL_BY_NAME_ACK, new OnSearchChannelByNameAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.FAVORITE_ACK, new OnFavoriteAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_TEXT_LIMIT_MODE_CHANGED, new OnSessionTextLimitModeChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.GUILD_LIST_ACK, new BizProcessor.OnGuildListAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_LEAVE_GUILD_ACK, new BizProcessor.OnSessionLeaveGuildAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_USER_INFO_ACK, mDataProtos.new OnSessionUserInfoAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_USER_CAPABILITY_CHANGED, new BizProcessor.OnSessionUserCapabilityChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_USER_ROLE_CHANGED, new BizProcessor.OnSessionUserRoleChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_EVENT, new BizProcessor.OnSessionEvent());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSESSION_USER_LIST_ACK, mDataProtos.new OnSubSessionUserListAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSESSION_LIST_ALL_ACK, new BizProcessor.OnSubSessionListAllAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSESSION_NAMES_ACK, new BizProcessor.OnSubSessionNamesAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_ONLINE_COUNT_ACK, new BizProcessor.OnSessionOnlineCountAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_TOP,mMicQProtos.new OnSessionMicQTop());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_NOTIFY, mMicQProtos.new OnSessionMicQNotified());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_DISABLE,  mMicQProtos.new OnSessionMicQDisabled());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_DRAG,mMicQProtos.new OnSessionMicQDrag());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_LEAVE, mMicQProtos.new OnSessionMicQLeave());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_JOIN,mMicQProtos.new OnSessionMicQJoin());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_KICK, mMicQProtos.new OnSessionMicQKick());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_KICK_ALL, mMicQProtos.new OnSessionMicQKickAll());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_DOUBLE_TIME, mMicQProtos.new OnSessionMicQDoubleTime());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_MUTE, mMicQProtos.new OnSessionMicQMute());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_MOVE, mMicQProtos.new OnSessionMicQMove());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_TURN, mMicQProtos.new OnSessionMicQTurn());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_TIMEOUT, mMicQProtos.new OnSessionMicQTimeout());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MICQUEUE_STATUS_ACK, new BizProcessor.OnSessionMicQStatusAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.APP_ADDED_NOTIFY, new BizProcessor.OnAppAddedNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.APP_REMOVED_NOTIFY, new BizProcessor.OnAppRemovedNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.FLOWER_CONFIG_NOTIFY, new BizProcessor.OnFlowerConfigNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.FLOWER_SYNC_MY_DATA, new BizProcessor.OnFlowerSyncMyData());
                addHandler(ChannelProtoParser.ChannelProto.Type.FLOWER_CHANNEL_CONFIG_NOTIFY, new BizProcessor.OnFlowerChannelConfigNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.TEXT_CHAT_NOTIFY, new BizProcessor.OnTextChatNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.USER_FLOWER_QUERY_ACK, new BizProcessor.OnUserFlowerQueryAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_VIDEO_INFO_CHANGED, mMediaProxy.new OnSessionVideoInfoChanged());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_VIDEO_STREAM_NOTIFY, mMediaProxy.new OnSessionVideoStreamNotify());

                addHandler(ChannelProtoParser.ChannelProto.Type.BIND_VIDEO_ROOM_ACK,mDataProtos.new OnBindVideoRoomAck());

                addHandler(ChannelProtoParser.ChannelProto.Type.QUERY_VIDEO_ROOM_ACK, mDataProtos.new OnQueryVideoRoomAck());

                addHandler(ChannelProtoParser.ChannelProto.Type.UPDATE_VIDEO_DESCRIPTION_ACK, new OnUpdateVideoDescriptionAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_START_ACK, new OnVideoStartAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_STOP_ACK, new OnVideoStopAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_PUNISH_NOTIFY, new OnVideoPunishNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.UPDATE_VIDEO_RECORD_CONFIG_ACK, new OnUpdateVideoRecordConfigAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_QUEUE_POSITION_NOTIFY, new OnVideoQueuePositionNotify());

                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_NOBLE_NOTIFY, mDataProtos.new OnSessionNobleNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.PROPS_GIFT_NOTIFY, mDataProtos.new OnPropsGiftNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.PROPS_CONFIG_NOTIFY, mDataProtos.new OnPropsConfigNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.CARD_MICQUEUE_NOTIFY, mDataProtos.new OnCardMicqueueNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.APP_INFO_ACK, mDataProtos.new OnAppInfoAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_CARD_ACK, new OnSessionCardsAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_TEMPLATE_ACK, new OnSessionTemplateAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.SUBSCRIBE_SESSION_PUSH_ACK, new OnSubscribeSessionPushAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.FLOWER_GIFT_NOTIFY, new OnFlowerGiftNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.SINGER_CARD_PUSH, new OnSingerCardPush());
                addHandler(ChannelProtoParser.ChannelProto.Type.EDUCATION_CLASS_NOTIFY, mDataProtos.new OnEducationClassNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.EDUCATION_CLASS_TYPE_NOTIFY, mDataProtos.new OnEducationClassTypeNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.EDUCATION_CLASS_BEGIN_NOTIFY, mDataProtos.new OnEducationClassBeginNotify());
                addHandler(ChannelProtoParser.ChannelProto.Type.EDUCATION_CLASS_END_NOTIFY, mDataProtos.new OnEducationClassEndNotify());

                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_VIP_LIST, mDataProtos.new OnSessionVipList());

                addHandler(ChannelProtoParser.ChannelProto.Type.SESSION_MEDIA_INFO_CHANGED, new OnSessionMediaInfoChanged());

                addHandler(ChannelProtoParser.ChannelProto.Type.ADD_REMOVE_FAVORITE_ACK, mDataProtos.new OnAddRemoveFavoriteAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_RECORD_ACK, mDataProtos.new OnVideoRecordAck());
                addHandler(ChannelProtoParser.ChannelProto.Type.VIDEO_RECORD_STOP_ACK, mDataProtos.new OnVideoRecordStopAck());

            }
        };
    }

    /**
     * Sends on transmit channel 1, the value of TRANSMIT_SOC, and returns the Channel's send
     * result.
     */
    boolean writeTransProto(byte[] data)
    {
        return this.mChannel.writeTransProto(1, data);
    }

    Context context()
    {
        return ServiceConfig.getInstance().context();
    }

    /**
     * Registers mPhoneListener with the given PhoneStateListener mask. A new call replaces the
     * earlier mask for the same listener.
     */
    void listenTel(int what)
    {
        ((TelephonyManager)context().getSystemService(Context.TELEPHONY_SERVICE)).listen(this.mPhoneListener, what);
    }

    AtomicLong getLastQuitTime() {
        return this.mLastQuitTime;
    }

    /**
     * Marks the join job cancelled, which also removes its timeout. It drops the job as last job
     * if it is the last one and clears the field. Nothing happens when no join is pending.
     */
    private void cancelJoinJob()
    {
        synchronized (this.mLock)
        {
            if (this.mJoinJob != null)
            {
                this.mJoinJob.cancel();
                YLog.info(TAG, "JoinJob %s cancelled.", new Object[] { this.mJoinJob });
                if (this.mLastJob == this.mJoinJob) {
                    this.mLastJob = null;
                }
                this.mJoinJob = null;
            }
        }
    }

    /**
     * After this a late quit ack finds mQuitJob null, and OnQuitSessionAck ignores it.
     */
    private void cancelQuitJob()
    {
        synchronized (this.mLock)
        {
            if (this.mQuitJob != null)
            {
                this.mQuitJob.cancel();
                YLog.info(TAG, "QuitJob %s cancelled.", new Object[] { this.mQuitJob });
                if (this.mLastJob == this.mQuitJob) {
                    this.mLastJob = null;
                }
                this.mQuitJob = null;
            }
        }
    }

    /**
     * Used before every new join and every leave, so at most one join or quit job is live at a
     * time.
     */
    private void cancelAllNonLiveJobs()
    {
        cancelJoinJob();
        cancelQuitJob();
    }

    /**
     * Tears down only when the state is valid: stop policy and text, stop video and media, clear
     * the media cache, replace the state, stop the flower timer and clear the app data. The sid
     * arguments are only logged.
     */
    private void clean(int rootSid, int sid, boolean actively)
    {
        YLog.info(TAG, "clean channel %d %d, actively or not %b", new Object[] {rootSid, sid, actively });
        if (current().isValid())
        {
            YLog.info(TAG, "stop channel logic %d %d %b",new Object[] { rootSid, sid, actively });
            stopLogic();
            stopVideo();
            this.mMediaProxy.stopMedia();
            this.mMediaProxy.clearCacheData();
            reset();
            this.mHandler.removeCallbacks(this.mWaitFlower);
            Apps.inst().clear();
        }
    }

    public boolean writeProto(byte[] data)
    {
        return mChannel.writeProto(data);
    }

    Handler getHandler()
    {
        return mHandler;
    }

    public boolean switchAudio(boolean onOff)
    {
        return mMediaProxy.switchAudio(onOff);
    }

    /**
     * True only when the last job is an uncancelled join to exactly this sid and subsid. A quit
     * job, a cancelled join or a different subsid all give false.
     */
    public boolean sameJob(int sid, int subsid)
    {
        boolean same = false;
        Job j = getLastJob();
        if ((j != null) && ((j instanceof JoinJob)) && (!j.isCancelled()))
        {
            JoinJob job = (JoinJob)j;
            if ((job.mSid == sid) && (job.mSubSid == subsid)) {
                same = true;
            }
        }
        return same;
    }

    private Job getLastJob()
    {
        return this.mLastJob;
    }

    /**
     * A first join that passes notifyKickOthers through as the kick flag.
     */
    public void join(int sid, int subsid, boolean notifyKickOthers)
    {
        join(sid, subsid, true,notifyKickOthers);
    }

    /**
     * A first join with the kick flag off.
     */
    public void join(int sid, int subsid)
    {
        join(sid, subsid, true, false);
    }

    /**
     * Drops a repeat of the join already in flight. Otherwise it leaves any current channel,
     * cancels jobs, stamps the join time and runs a new JoinJob. Because leave() replaces the
     * state, joinAt stamps the fresh State.
     */
    public void join(int sid, int subsid, boolean firstJoin, boolean notifyKickOthers)
    {
        YLog.info(TAG, "join sid=%d, subsid=%d kick=%B, uid = %d", new Object[] { Integer.valueOf(sid), Integer.valueOf(subsid), Boolean.valueOf(notifyKickOthers),
                Integer.valueOf(LoginInfo.getInstance().getUid()) });

        if (sameJob(sid, subsid))
        {
            YLog.warn(TAG, "already busy joining, cells: %s", new Object[] { getLastJob() });
        }
        else
        {
            if (current().isValid()) {
                leave();
            }
            // When a channel was valid, leave() has already cancelled the jobs. This call covers a
            // join or quit still pending while no channel is valid.
            cancelAllNonLiveJobs();

            current().joinAt(System.currentTimeMillis());
            JoinJob joinJob = new JoinJob(this, sid,subsid,firstJoin,notifyKickOthers);
            runJoinJob(joinJob);
        }
    }

    /**
     * Stores the job as both current join and last job before running it, so an ack that arrives
     * while run() is still going finds it.
     */
    public void runJoinJob(JoinJob joinJob)
    {
        this.mJoinJob = joinJob;
        this.mLastJob = joinJob;
        this.mJoinJob.run();
    }

    /**
     * Joins the same root and current sub again as a non-first join with the kick flag on. It goes
     * through join(), so a valid channel is left first, and an uncancelled last join to the same
     * pair makes join() drop the call.
     */
    public void rejoin()
    {
        State cur = current();
        YLog.info(TAG, "rejoin, sid=%d, subsid=%d, uid = %d", new Object[] { Integer.valueOf(cur.rootSid()), Integer.valueOf(cur.currentSid()), Integer.valueOf(LoginInfo.getInstance().getUid()) });
        join(cur.rootSid(), cur.currentSid(), false, true);
    }

    /**
     * Matches the current sub sid, the root sid or the root asid. A sid of 0 never matches, even
     * when the state holds zeros.
     */
    public boolean sameRoot(int sid)
    {
        return (sid != 0) && ((sid == current().currentSid()) || (sid == current().rootSid()) || (sid == current().rootAsid()));
    }

    public JoinRequest pendingRequest()
    {
        return this.mPendingRequest;
    }

    /**
     * Puts r in place and returns the previous request, which is null if none was set.
     */
    public JoinRequest getAndSetPendingRequest(JoinRequest r)
    {
        JoinRequest prev = this.mPendingRequest;
        this.mPendingRequest = r;
        return prev;
    }

    public BizProcessor setPendingRequest(JoinRequest r)
    {
        this.mPendingRequest = r;
        return this;
    }

    /**
     * Picks the sid to quit: the pending join's sid if there is one, otherwise the current root
     * sid. This runs under mLock so the join job read here does not change in between. Afterwards
     * both resume tasks are dropped.
     */
    public void leave()
    {
        YLog.debug(TAG,"Biz to leave channel");
        synchronized (this.mLock)
        {
            State cur = current();
            if (cur != null)
            {
                int sid = this.mJoinJob != null ? this.mJoinJob.sid() : cur.rootSid();
                YLog.info(TAG,"leave channel, top job %s, root sid %d", new Object[] { this.mJoinJob, Integer.valueOf(sid) });
                leave(sid);
            }
            else
            {
                YLog.warn(TAG, "No current state when leave called");
            }
        }
        // Removing both resume tasks stops a ResumeTask retry loop from pausing or resuming the
        // state after the leave.
        this.mHandler.removeCallbacks(this.mPostResumeTask);
        this.mHandler.removeCallbacks(this.mResumeTask);
    }

    /**
     * Refuses sid 0 after cancelling jobs. Otherwise it stops network monitoring, stops the
     * mic-queue counter, sends a quit through a new QuitJob and cleans up at once, without waiting
     * for the quit ack.
     */
    public void leave(int sid)
    {
        cancelAllNonLiveJobs();
        if (sid == 0) {
            YLog.warn(TAG, "Cannot leave a channel with sid %d", new Object[] { Integer.valueOf(0) });
        } else {

            YLog.info(TAG, "leave sid = %d", new Object[] { Integer.valueOf(sid) });
            EventNotifyCenter.remove(this.mNetMonitor);

            // Read before clean() replaces the state. It is used only in logging.
            int rootSid = current().rootSid();
            this.mMicQCounter.stop().reset();
            QuitJob quitJob = new QuitJob(sid);
            this.mQuitJob = quitJob;
            this.mLastJob = quitJob;
            quitJob.run();

            YLog.info(TAG, "created quit job: [%s], when leave %d %d", new Object[] { quitJob, Integer.valueOf(sid), Integer.valueOf(rootSid) });
            // Teardown does not wait for the quit ack. The ack, if it arrives before another
            // cancel, only notifies QUIT_SESSION_ACK and QUIT_CHANNEL_NOTIFY.
            clean(rootSid, sid, true);
        }
    }

    /**
     * Checks run in order, and each failure reports SUBSESSION_CHANGED with a reason and the sid.
     * No channel gives UNKNOWN_ERROR, a limited top channel with a below-member policy gives
     * TOP_DENIED, and a guest-denied target gives ACCESS_DENIED. A password target with no
     * password gives NEED_PWD unless the user counts as manager. When all checks pass, the visit
     * request is sent and a PendingCloseJob waits for the ack.
     */
    public void changeSub(int sid, String pwd, boolean forceJoin)
    {
        State cur = current();
        if (!cur.isValid())
        {
            YLog.info(this, "change sub : current channel is not valid.");
            notifyResult(Channel.Msg.SUBSESSION_CHANGED, new Object[]{ChannelProtoParser.SubSessionChanged.Result.UNKNOWN_ERROR, Integer.valueOf(sid)});
        }
        else if ((cur.root().sid() == sid) && (this.mRoot.topAccessLimited()) && (this.mPolicy.lessThanMember()))
        {
            YLog.info(this, "top denied sid %d, top access limited , role unqualified", new Object[] {sid});
            notifyResult(Channel.Msg.SUBSESSION_CHANGED, new Object[] { ChannelProtoParser.SubSessionChanged.Result.TOP_DENIED, Integer.valueOf(sid) });
        }
        else
        {
            // Own role in the target sid, taken from mMyRoles. roleOf turns an unknown role into
            // NUL_ROLE, never null, so role.value below cannot fail on null.
            ChannelProtoParser.SessionRole myRole = roleOf(LoginInfo.getInstance().getUid(),sid);
            YLog.debug(this,"my role in sid %d is %s, uid = %d", new Object[] { Integer.valueOf(sid), myRole, Integer.valueOf(LoginInfo.getInstance().getUid()) });

            // Walks from the target up through its parents, and any role above MEMBER at any level
            // counts as manager for the password check. Example: MEMBER in the target but a higher
            // role in its parent sets isManagerPolicy on the second step. The walk is skipped when
            // the policy already says manager, and it ends once there is no parent.
            boolean isManagerPolicy = this.mPolicy.isManager();
            Item item = this.mRoot.get(sid);
            Item parent = item;
            while (parent != null && !isManagerPolicy){
                ChannelProtoParser.SessionRole role = roleOf(LoginInfo.getInstance().getUid(),parent.sid());
                YLog.debug(this,"hanmoli:check role for sid:%d role:%s",parent.sid(),role);
                //在该频道或上级频道的角色高于成员，视为管理员
                if(role.value > ChannelProtoParser.SessionRole.MEMBER.value){
                    isManagerPolicy = true;
                    YLog.debug(this,"hanmoli:force update isManagerPolicy as true");
                    break;
                }
                parent = this.mRoot.findParent(parent.sid());
            }

            //限制访客进入，并且当前权限低于成员权限
            if ((cur.root().guestDenied(sid)) && (this.mPolicy.lessThanMember()) && (Policy.lessThanMember(myRole)))
            {
                YLog.info(this, "sid %d guest denied, role unqualified", new Object[] {sid});
                notifyResult(Channel.Msg.SUBSESSION_CHANGED, new Object[] { ChannelProtoParser.SubSessionChanged.Result.ACCESS_DENIED, Integer.valueOf(sid) });
            }
            else
            {
                boolean isProtected = cur.root().pwdProtected(sid);
                boolean isManager =  (Policy.isManager(myRole));
                YLog.info(this, "hanmoli:sid:%d, isProtected:%s, isManagerPolicy:%s, isManager:%s", sid, isProtected, isManagerPolicy, isManager);

                if (cur.root().pwdProtected(sid) && (StringUtils.isNullOrEmpty(pwd)) && (!isManagerPolicy) && (!Policy.isManager(myRole)))
                {
                    YLog.info(this, "sid %d is password protected, is NOT manager", new Object[] {sid});
                    notifyResult(Channel.Msg.SUBSESSION_CHANGED, new Object[] { ChannelProtoParser.SubSessionChanged.Result.NEED_PWD, Integer.valueOf(sid) });
                }
                else
                {
                    YLog.info(TAG, "change sub session, sid = %d, has pwd=%b, curSid = %d", new Object[] { Integer.valueOf(sid), Boolean.valueOf(!StringUtils.isNullOrEmpty(pwd)), Integer.valueOf(cur.currentSid()) });
                    // forceJoin sends the visit request even for the sid already shown as current.
                    // onJoinReal depends on this to move into the requested sub after a forced
                    // join.
                    if ((forceJoin) || (sid != cur.currentSid()))
                    {
                        writeProto(ChannelProtoNative.toVisitSubsession(sid,pwd));
                        // Replaces any earlier pending job without cancelling it. The new job
                        // holds the State that is current when the request is sent.
                        this.mPendingJob = new PendingCloseJob(sid, current());
                    }
                    else
                    {
                        YLog.warn(this, "do not do change sub session, EQ sid %d", new Object[] {sid});
                    }
                }
            }
        }
    }

    public YYMedia getMediaInstance()
    {
        return this.mMediaProxy.getMedia();
    }

    public State current()
    {
        return mState.get();
    }

    public boolean idle()
    {
        return !current().isValid();
    }

    /**
     * Stops the session-face retry, drops all detail queries, swaps in a fresh State while the old
     * one saves the sid map and session cache, and replaces the tree root. Only clean() calls it.
     */
    private void reset()
    {
        YLog.debug(TAG,"state reset");
        this.mQuerySessionFace.stop();
        this.mDetailQueries.clear();
        // getAndSet returns the old State, so save runs on the state being left and not on the new
        // one.
        this.mState.getAndSet(new State(this.mChannel)).save(mXRef, mSessions);
        this.mRoot = new Item(0);

        this.mLastQueriedFirstMicUid = 0;

    }

    static List<IPInfo> toServers(List<LoginProtoParser.ServerInfo> servers)
    {
        return Helpers.toServers(servers);
    }

    private void startMediaService(List<IPInfo> mediaServers,int topSid,int currentSubId,int timeStamp)
    {
        this.mMediaProxy.startMediaService(mediaServers, topSid,currentSubId,timeStamp);
    }

    /**
     * Locks wifi, resumes media, clears the pause flag and clears the monitor's recover flag.
     * Unlike resume(State), it does not restart the media service or pick the next video.
     */
    public void resumeMediaService()
    {
        YLog.debug(TAG,"start play back");
        NetworkUtils.lockWifi();
        this.mMediaProxy.onResumeMedia();
        current().resume();
        this.mNetMonitor.reset();
    }

    public boolean setVideoScaleMode(int scaleMode)
    {
        boolean ok = false;
        // Accepts only the three SCALE_MODE values. Other values are logged, leave mMode unchanged and return
        // false.
        if ((scaleMode == Channel.SCALE_MODE_FIT_CENTER) || (scaleMode == Channel.SCALE_MODE_FIT_WIDTH) || (scaleMode == Channel.SCALE_MODE_FITXY))
        {
            this.mMode = scaleMode;
            ok = true;
        }
        else
        {
            YLog.error(this,"Invalid scale mode %d", new Object[] { Integer.valueOf(scaleMode) });
        }
        return ok;
    }

    /**
     * Refuses when not in a channel or when paused. Without force, the video state must also allow
     * auto-play. With a known size it restarts video at that size, otherwise it notifies the
     * current stream list. Example: width 640 and height 0 takes the notify branch.
     */
    public void restartVideo(boolean force)
    {
        if (!current().isValid())
        {
            YLog.warn(this, "Cannot restart video for invalid channel state.");
        }
        else if (current().isPause())
        {
            YLog.warn(this, "Cannot restart video in pause mode");
        }
        else
        {
            Video video = current().video();
            if ((!force) && (!Video.canAutoPlay(video.state())))
            {
                YLog.warn(this, "Cannot restart video for video state %s, force %b", new Object[] {video.state(),Boolean.valueOf(force)});
            }
            else
            {
                int w = video.width();
                int h = video.height();
                if ((w == 0) || (h == 0)) {
                    notifyResult(Channel.Msg.SESSION_VIDEO_STREAM_NOTIFY, new Object[] { video.streams() });
                } else {
                    startVideo(video.width(),video.height(), "restart");
                }
            }
        }
    }

    /**
     * format is not used. Only width and height reach the media proxy, together with the current
     * scale mode.
     */
    public boolean startVideo(int format, int width, int height)
    {
        return startVideo(width, height, "start");
    }

    public void setFinishObserver(Channel.FuncFinish f)
    {
        this.mMediaProxy.setFinishObserver(f);
    }

    /**
     * Blocks only when a valid channel is paused, so with no valid channel the start still goes
     * through. Returns the proxy's result, or false when blocked.
     */
    private boolean startVideo(int width, int height, String msg)
    {
        boolean started = false;
        if ((!current().isValid()) || (!current().isPause())) {
            started = this.mMediaProxy.startVideo(width, height, msg, this.mMode);
        } else {
            YLog.warn(this, "Cannot start video in pause mode, msg=%s", new Object[] {msg });
        }
        return started;
    }

    /**
     * Asks media for the next video only in a valid, unpaused channel. Without force, the current
     * video state must also allow auto-play.
     */
    public void nextVideo(boolean force)
    {
        State cur = current();
        if (!cur.isValid())
        {
            YLog.warn(this,"CANNOT goto next video for current state is invalid.");
        }
        else if (cur.isPause())
        {
            YLog.warn(this, "Cannot goto next video for current state is paused ");
        }
        else if ((!force) && (!Video.canAutoPlay(cur.video().state())))
        {
            YLog.warn(this, "Cannot goto next video for current state is not proper, paused %b, video state %s.", new Object[] { Boolean.valueOf(cur.isPause()), cur.video().state() });
        }
        else
        {
            if ((force) && (cur.isPause())) {
                YLog.warn(TAG, "nextVideo called when channel is paused.");
            }
            this.mMediaProxy.nextVideo(force);
        }
    }

    public void pauseVideo(Channel.FuncFinish f)
    {
        this.mMediaProxy.pauseVideo(f);
    }

    public void updateRtt(Channel.FuncFinish f)
    {
        this.mMediaProxy.updateRtt(f);
    }

    public void resumeVideo()
    {
        this.mMediaProxy.resumeVideo();
    }

    public void stopVideo()
    {
        stopVideo(new Channel.FuncFinish()
        {
            public void run() {}
        });
    }

    /**
     * A non-null f is also set as the finish observer before stopping. The no-arg form passes an
     * empty callback, so an observer is always replaced.
     */
    public void stopVideo(Channel.FuncFinish f)
    {
        if (f != null) {
            setFinishObserver(f);
        }
        this.mMediaProxy.stopVideo(f);
    }

    public void splitVideo()
    {
        this.mMediaProxy.splitVideo();
    }

    public void mergeVideo()
    {
        this.mMediaProxy.mergeVideo();
    }

    public void switchVideo()
    {
        this.mMediaProxy.switchVideo();
    }

    public void switchMic(boolean on)
    {
        YLog.debug(this,"switch mic to %b", new Object[] { Boolean.valueOf(on) });
        // Turning off is always allowed, turning on needs micEnabled(). The switch runs MIC_INTERVAL
        // (300 ms) later. Example: on, then off 100 ms later. The first post
        // runs, reads off, removes the second post and leaves a closed mic closed.
        if ((!on) || (micEnabled())) {
            this.mHandler.postDelayed(this.mMicSwitcher.toggle(on), MIC_INTERVAL);
        }
    }

    /**
     * The state and listeners change only when the proxy reports that the mic started; a failed
     * start leaves the state as it was.
     */
    private void startMic()
    {
        if (this.mMediaProxy.startMic()) {
            updateMicState(1);
        }
    }

    private void stopMic()
    {
        if (this.mMediaProxy.stopMic()) {
            updateMicState(2);
        }
    }

    /**
     * Status 1 means open and any other value means closed. Both start and stop record the result
     * in the state and notify MIC_STATE_CHANGED.
     */
    private void updateMicState(int status)
    {
        State.Mic mic = status == 1  ?   State.Mic.OPEN: State.Mic.CLOSE;
        YLog.debug(TAG, "mic switched: %s", new Object[] { mic });

        current().setMic(mic);
        notifyResult(Channel.Msg.MIC_STATE_CHANGED, new Object[] { mic });
    }

    private void configAudio(Item i)
    {
    }

    /**
     * Applies the text method from the join ack. Media hands incoming text to mText only when the
     * incoming type is MEDIA or MEDIA2, otherwise the listener is cleared with null.
     */
    private void setMethod(ChannelProtoParser.JoinSessionAck.TextChat method)
    {
        boolean setListener = false;
        YLog.debug(TAG, "set pub text method: %s", new Object[] { method });
        this.mText.setMethod(method);
        if ((this.mText.method().in() == Text.Method.Type.MEDIA) || (this.mText.method().in() == Text.Method.Type.MEDIA2)) {
            setListener = true;
        }
        this.mMediaProxy.setOnPubTextListener(setListener ? this.mText : null);
    }

    /**
     * Runs after a successful join ack: the policy joins first, then the text helper starts.
     */
    private void startLogic()
    {
        this.mPolicy.join();
        this.mText.start();
    }

    /**
     * Counterpart of startLogic, called from clean() while the old state is still current.
     */
    private void stopLogic()
    {
        if (this.mPolicy != null) {
            this.mPolicy.leave();
        }
        if (this.mText != null) {
            this.mText.stop();
        }
    }

    //排队麦
    public void enQ()
    {
        this.mMicQProtos.enQ();
    }


    public void deQ()
    {
        this.mMicQProtos.deQ();
    }

    //文本聊天
    public void switchText()
    {
        // Flips the current text flag and applies it at once, because close is true.
        switchText(!current().isTextOn(),true);
    }

    /**
     * Applies at once when turning on or when close is set. Turning off with close false is
     * deferred: mText gets a switcher whose off() applies it later. Outside a channel the call is
     * ignored.
     */
    public void switchText(boolean on, boolean close)
    {
        if (current().isValid()) {
            if ((on) || (close))
            {
                switchText(on);
            }
            else
            {
                this.mText.setSwitcher(new Text.Switchable()
                {
                    public void off()
                    {
                        BizProcessor.this.switchText(on);
                    }
                });
            }
        }
    }

    /**
     * Order: media, then mText, then the state flag, then the push subscription, so the server's
     * text push follows the local switch. isPaused is only logged.
     */
    private void switchText(boolean on)
    {
        boolean isPaused = current().isPause();
        YLog.debug(this, "switchText %b %b", new Object[] { Boolean.valueOf(on), Boolean.valueOf(isPaused) });

        this.mMediaProxy.switchPubText(on);
        this.mText.switchText(on);
        current().textOn(on);

        // 订阅/取消订阅文本聊天推送
        subscribeSessionPush(on);
    }

    /**
     * Toggles audio by asking for the opposite of the current audio flag, and returns that
     * requested value.
     */
    public boolean mute()
    {
        return mute(!current().isAudioOn());
    }

    /**
     * The audio flag stores the proxy's result, but the return value is the requested on. The
     * phone listener derives mMuted from this return value.
     */
    public boolean mute(boolean on)
    {
        current().audioOn(switchAudio(on));
        return on;
    }

    /**
     * Flips pause for a valid channel. Resuming also restarts the analyzer and accepts session
     * pushes again, while pausing stops the analyzer and ignores session pushes.
     */
    public void toggle()
    {
        State cur = current();
        if (cur.isValid())
        {
            if (cur.isPause())
            {
                YLog.info(TAG,"Toggle channel resume:cur.isPause, so resume");
                resume(cur);
                cur.mPauseStart = 0L;
                this.mAnalyzer.start();
                YService.getInstance().ignorePush(ConnectProtoParser.PushType.SESSION_PUSH, false);
            }
            else
            {
                YLog.info(TAG,"Toggle channel pause:cur is run, pause it");
                pause(cur);
                this.mAnalyzer.pause();
                YService.getInstance().ignorePush(ConnectProtoParser.PushType.SESSION_PUSH, true);
            }
        }
    }

    public void pause()
    {
        pause(current());
    }

    /**
     * Marks the state paused and stamps the time, then stops streams and media. The video source
     * is set to PROXY so resume(State) switches it back to MEDIA.
     */
    public void pause(State cur)
    {
        cur.pause();
        cur.mPauseStart = System.currentTimeMillis();
        stopStreamsWithoutChangeState();
        cur.video().setSource(Video.Source.PROXY);
        this.mMediaProxy.stopMedia();
        notifyResult(Channel.Msg.PAUSE_STATE_CHANGED, new Object[] { Boolean.valueOf(cur.isPause()) });
    }

    public void resume()
    {
        resume(current());
    }

    /**
     * Restarts media with the servers, sids and timestamp the join ack stored on the state, and
     * switches a PROXY video source back to MEDIA. It then sends each video app's info to media
     * again and tries the next video without force.
     */
    public void resume(State cur)
    {
        cur.resume();
        cur.mPauseStart = 0L;
        startMediaService(cur.mServers, cur.rootSid(),cur.currentSid(),cur.mTimeStamp);
        notifyResult(Channel.Msg.PAUSE_STATE_CHANGED, new Object[] { Boolean.valueOf(false) });
        YLog.debug(TAG,"cur.hasVideo = %b", new Object[] { Boolean.valueOf(cur.hasVideo()) });
        if (cur.hasVideo())
        {
            if (cur.video().source() == Video.Source.PROXY)
            {
                YLog.debug(TAG,"set cur.video.source as media");
                cur.video().setSource(Video.Source.MEDIA);
            }
            for (Video.AppInfo app : cur.video().apps())
            {
                YLog.debug(TAG,"resume, updateAppInfo for video app : %s", new Object[] { app });
                YLog.info(TAG,"recover video app: %s", new Object[] { app });
                this.mMediaProxy.updateAppInfo(app);
            }
        }
        nextVideo(false);
    }

    /**
     * Sends to the head of the mic queue, and returns 0 if the head is 0 or the flower app is
     * missing. A negative cnt sends all held flowers. The local count floors at zero, and reaching
     * zero restarts the grow timer. Example: held 3 and cnt -1 sends 3, leaves 0 and starts the
     * timer; held 2 and cnt 5 sends 5 and leaves 0.
     */
    public int sendFlower(int cnt)
    {
        int sent = 0;
        int uid = current().micQ().get(0);
        if (uid != 0)
        {
            Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
            if (app != null)
            {
                if (cnt < 0) {
                    cnt = app.mFlowerCnt;
                }
                writeProto(ChannelProtoNative.toFlowerGiftReq(uid,cnt));
                app.mFlowerCnt = Math.max(0, app.mFlowerCnt - cnt);
                notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.MY_FLOWER_COUNT_CHANGED, app, null });
                if (app.mFlowerCnt == 0) {
                    waitFlower(app.mFlowerGrowTime);
                }
                YLog.debug(this, "sendFlower cnt %d ,remaining %d", new Object[] { Integer.valueOf(cnt), Integer.valueOf(app.mFlowerCnt) });
                sent = cnt;
            }
        }
        return sent;
    }

    /**
     * Restarts the grow timer by removing any queued run first. Only an existing, allowed app gets
     * a new next-grow time, a count clamped to its max and a timer posted after time ms, so a
     * disallowed app is left with no timer queued.
     */
    void waitFlower(long time)
    {
        this.mHandler.removeCallbacks(this.mWaitFlower);
        Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
        if ((app != null) && (app.mAllow))
        {
            app.mNextFlowerTime = (System.currentTimeMillis() + time);
            app.mFlowerCnt = Math.min(app.mFlowerCnt, app.mMaxCnt);
            this.mHandler.postDelayed(this.mWaitFlower, time);
        }
    }

    public void subscribe(ChannelProtoParser.AppType t)
    {
        writeProto(ChannelProtoNative.toAppSubscribeReq(t.value));
    }

    public Policy.Filter prepareSendText(int len, Policy.SImInfo info)
    {
        return this.mPolicy.prepareSendText(len, info);
    }

    public void sendText(int sysMsg, String text)
    {
        if (current().isValid()) {
            // Text, announcement, gift text and extended text calls are all dropped outside a
            // valid channel.
            this.mText.send(sysMsg, text);
        }
    }

    public void annoucement(int sid, String text, String welcomeText)
    {
        if (current().isValid()) {
            this.mText.announcement(sid, text, welcomeText);
        }
    }
    //赠送礼物文字
    public void sendGiftText(String giftText)
    {
        if (current().isValid()) {
            this.mText.sendGiftText(giftText);
        }
    }

    public void onPubTextExtend(int from, int color, String text, Map<String, String> extend)
    {
        if (current().isValid()) {
            this.mText.onPubTextExtend(from, color, text, extend);
        }
    }

    void transmitText(String s)
    {
        if (ServiceConfig.getInstance().isDebuggable())
        {
            YLog.debug(TAG, "send text: %s via %s", new Object[] { s, TextUtils.join(",", this.mText.method().out()) });
        }
        // Text goes out over every method in the out set, so one line can be sent several ways.
        // The proxy path encodes as UTF-16LE, the same encoding incoming text is decoded with.
        if (this.mText.method().out().contains(Text.Method.Type.MEDIA)) {
            this.mMediaProxy.sendChannelPubText(s);
        }
        if (this.mText.method().out().contains(Text.Method.Type.MEDIA3)) {
            this.mMediaProxy.sendChannelPubText3(s);
        }
        if (this.mText.method().out().contains(Text.Method.Type.MEDIA2)) {
            this.mMediaProxy.sendChannelPubText2(s, Helpers.getMyNick(""));
        }
        if (this.mText.method().out().contains(Text.Method.Type.PROXY)) {
            // vip_type and vip_liangno go out as 0, and role is the policy's current role value.
            int vip_type = 0;
            try
            {
                int role = this.mPolicy.getRole().value;
                int vip_liangno = 0;
                writeProto(ChannelProtoNative.toTextChatPublish(current().currentSid(), s.getBytes("UTF-16LE"), vip_type, role, vip_liangno));
            }
            catch (UnsupportedEncodingException e)
            {
               YLog.warn(TAG, "Transmit text %s", e);
            }
            catch (Throwable e)
            {
               YLog.error(TAG,"Failed to send text for %s", e);
            }
        }
    }
    void notifyText(List<Text.Item> lines)
    {
        if (!FP.empty(lines)) {
            notifyResult(Channel.Msg.ON_TEXT, new Object[] { lines });
        }
    }

    /**
     * Merges the incoming item with the cached detail for its sid, caches the merged detail, then
     * records the item's parent if it is not yet known.
     */
    Item cacheFilter(Item i)
    {
        i.merge(this.mSessions.get(Integer.valueOf(i.sid())));
        this.mSessions.put(Integer.valueOf(i.sid()), i.detail());
        return xrefFilter(i);
    }

    /**
     * Keeps the first parent recorded for a sid; later items with another pid do not overwrite it.
     * The sub-tree ack writes mXRef directly and does overwrite.
     */
    Item xrefFilter(Item i)
    {
        Integer pid = this.mXRef.get(Integer.valueOf(i.sid()));
        if (pid == null) {
            this.mXRef.put(Integer.valueOf(i.sid()), Integer.valueOf(i.pid()));
        }
        return i;
    }

    /**
     * Posts the face query with its retry state reset. The task then keeps reposting itself until
     * it is stopped.
     */
    private void querySessionFace()
    {
        this.mHandler.post(this.mQuerySessionFace.reset());
    }

    /**
     * Reuses one task per sid, and a new call resets and reposts it. The task removes its queued
     * copies before each run, so repeated calls do not stack timers.
     */
    public void queryDetail(final int sid)
    {
        RunnableTask r = this.mDetailQueries.get(Integer.valueOf(sid));
        if (r == null)
        {
            r = new RunnableTask()
            {
                public void run()
                {
                    BizProcessor.this.mHandler.removeCallbacks(this);
                    // Stops once its sid has left mDetailQueries (the ack came or reset cleared
                    // the map), when the channel is not valid, or after two sends.
                    stopIf((!BizProcessor.this.current().isValid()) || (!BizProcessor.this.mDetailQueries.containsKey(Integer.valueOf(sid))) || (this.mRetry.incrementAndGet() > 2));
                    if (!isStop())
                    {
                        YLog.debug("BizProcessorMay23","query session detail for %d", new Object[] { Integer.valueOf(sid) });
                        BizProcessor.this.writeProto(ChannelProtoNative.toSubSessionDetailReq(sid));
                        BizProcessor.this.mHandler.postDelayed(this, BizProcessor.this.INTERVAL);
                    }
                }
            };
            this.mDetailQueries.put(Integer.valueOf(sid), r);
        }
        this.mHandler.post(r.reset());
    }

    void printSessions()
    {
        YLog.debug(TAG, "cached sessions");
        for (Pair<Integer, ChannelProtoParser.SessionDetail> p : this.mSessions.toList()) {
            YLog.debug(TAG,"cache: %s", new Object[] { new Item(p.second) });
        }
    }

    /**
     * Builds, from the sid-to-parent map, the path Item.insert needs to place an item under its
     * parent.
     */
    LinkedList<Integer> path(int pid)
    {
        return Item.path(pid, this.mXRef);
    }

    /**
     * Logs an error while the sentinel root still has sid 0, which holds until onJoinReal writes
     * the joined sid into it.
     */
    public Item find(int sid)
    {
        if (this.mRoot.sid() == 0) {
            YLog.error(this, "sid of mRoot is invalid!!! root item will not be found");
        }
        return Item.find(this.mRoot, sid, this.mXRef);
    }

    /**
     * Climbs parents until the next one is the sentinel root, which gives the top-level channel
     * item. i must lie in the tree under mRoot.
     */
    public Item rootOf(Item i)
    {
        while (i.parent() != this.mRoot) {
            i = i.parent();
        }
        return i;
    }

    public Item rootOf(int rootSid)
    {
        return this.mRoot.contains(rootSid) ? this.mRoot.get(rootSid) : null;
    }

    public void search(String keyword, int start, int count)
    {
        YLog.debug(TAG,"search %s from %d limit %d items", new Object[] { keyword, Integer.valueOf(start), Integer.valueOf(count) });
        writeProto(ChannelProtoNative.toSearchChannelByNameReq(keyword, start, count));
    }

    public void queryOnlines(int rootSid)
    {
        writeProto(ChannelProtoNative.toSessionOnlineCountReq(rootSid));
    }

    public String nicknameOf(int uid)
    {
        return this.mText.nicknameOf(uid);
    }

    public void queryMembers(List<Integer> uids)
    {
        mDataProtos.queryMembers(uids);
    }

    /**
     * Turns a user list into Members, records roles, updates the policy role for the own user and
     * notifies. An empty list or no valid channel gives an empty result. A user with no roles gets
     * NORMAL in the root sid. Other users' roles are stored only when text reports an update or
     * some other user is in the mic queue or speaking.
     */
    List<Member> saveMembers(List<ChannelProtoParser.SessionUserInfo> users)
    {
        List<Member> ms = new ArrayList();
        State cur = current();
        if ((FP.empty(users)) || (!cur.isValid())) {
            return ms;
        }
        List<Member.Role> roles = new ArrayList();
        List<Member.Role> myroles = null;
        boolean hasMicQBaby = false;
        boolean hasMicBabies = false;
        Set<Integer> micBabies = cur.speakers().keySet();

        for (Iterator it = users.iterator(); it.hasNext();)
        {
            ChannelProtoParser.SessionUserInfo user = (ChannelProtoParser.SessionUserInfo) it.next();
            UserProtoParser.UserInfo ui = user.user_info;
            if ((ui != null) && (ui.uid != null))
            {
                List<Member.Role> rs = Member.Role.from(ui.uid, user.roles);

                ms.add(new Member(this.mChannel, ui.uid.intValue(), ui.nickname, ui.gender).setRoles(rs));

                if (FP.empty(rs)) {
                    roles = FP.add(roles, new Member.Role(ui.uid.intValue(), cur.rootSid(), ChannelProtoParser.SessionRole.NORMAL));
                } else {
                    roles = FP.concat(roles, rs);
                }
                // The own user's roles feed the policy below and end the periodic session-role
                // query. Other users only count toward the two flags.
                if (ui.uid.intValue() == LoginInfo.getInstance().getUid())
                {
                    myroles = rs;
                    mDataProtos.stopQuerySessionRole();
                }
                else
                {
                    // Sticky flag: once a non-self user is found in the mic queue, it stays true
                    // for the rest of the loop. The speaker flag below works the same way.
                    if ((hasMicQBaby) || (cur.micQ().contains(ui.uid))) {
                        hasMicQBaby = true;
                    } else {
                        hasMicQBaby = false;
                    }
                    if ((hasMicBabies) || (micBabies.contains(ui.uid))) {
                        hasMicBabies = true;
                    } else {
                        hasMicBabies = false;
                    }
                }
            }
        }
        if ((this.mText.hasUpdate(ms)) || (hasMicQBaby) || (hasMicBabies)) {
            putRoles(roles);
        }
        // Only entries for the own uid go into mMyRoles, and one entry per sid replaces the
        // earlier one.
        if (!FP.empty(myroles))
        {
            int myUid = LoginInfo.getInstance().getMyUid();
            for (Member.Role role : myroles) {
                if (role.uid == myUid) {
                    this.mMyRoles.put(Integer.valueOf(role.sid), role.role);
                }
            }
            // The policy takes the role in the current sub if one is known, otherwise the one in
            // the root sid. Example: a user with only a root-sid MEMBER role gets NUL_ROLE for the
            // sub, then MEMBER.
            ChannelProtoParser.SessionRole role = Member.Role.find(myroles, cur.currentSid());
            if (role ==  ChannelProtoParser.SessionRole.NUL_ROLE) {
                role = Member.Role.find(myroles, cur.rootSid());
            }
            this.mPolicy.setRole(role);
            notifyResult(Channel.Msg.SESSION_USER_ROLE_CHANGED, new Object[] { myroles });
        }
        if (hasMicQBaby) {
            notifyResult(Channel.Msg.MIC_QUEUE_CHANGED, new Object[0]);
        }
        if (hasMicBabies) {
            notifyResult(Channel.Msg.VOICE_RECEIVED, new Object[0]);
        }
        ms = FP.nub(ms);
        // Sorted by the member comparator, which is given the current sub and root sids.
        Collections.sort(ms, new Member.ComparatorMember(current().currentSid(),current().rootSid()));
        return ms;
    }

    /**
     * Creates a per-user map the first time a uid is seen, then sets the role for each sid. A
     * later role for the same uid and sid replaces the earlier one.
     */
    void putRoles(List<Member.Role> roles)
    {
        for (Member.Role r : roles)
        {
            if (!this.mRoles.containsKey(Integer.valueOf(r.uid))) {
                this.mRoles.put(Integer.valueOf(r.uid), new ConcurrentHashMap());
            }
            Map<Integer, ChannelProtoParser.SessionRole> srMap = this.mRoles.get(Integer.valueOf(r.uid));
            if (srMap != null) {
                srMap.put(Integer.valueOf(r.sid), r.role);
            }
        }
    }

    /**
     * The own uid reads mMyRoles and other users read mRoles. An unknown user or sid gives
     * NUL_ROLE, never null.
     */
    ChannelProtoParser.SessionRole roleOf(int uid, int sid)
    {
        ChannelProtoParser.SessionRole role;
        if (uid == LoginInfo.getInstance().getMyUid()) {
            role = this.mMyRoles.get(Integer.valueOf(sid));
        } else {
            if (this.mRoles.containsKey(Integer.valueOf(uid))) {
                role = this.mRoles.get(Integer.valueOf(uid)).get(Integer.valueOf(sid));
            } else {
                role = ChannelProtoParser.SessionRole.NUL_ROLE;
            }
        }
        if (role == null) {
            role = ChannelProtoParser.SessionRole.NUL_ROLE;
        }
        return role;
    }

    //鲜花
    public void queryFlowers(List<Integer> uids)
    {
        writeProto(ChannelProtoNative.toUserFlowerQueryReq(FP.toArray(uids)));
    }

    //歌手卡片详情的query机制
    public void querySessionCards(List<Integer> uids)
    {
        YLog.debug(TAG,"querySessionCards uids:%s",new Object[] { uids });
        writeProto(ChannelProtoNative.toSessionCardReq(FP.toArray(uids)));
    }

    public void querySessionTemplate(int sub_sid)
    {
        YLog.debug(TAG,"querySessionTemplate sub_sid:%d",new Object[] { sub_sid });
        // Sub sid 0 is not sent, only logged.
        if(sub_sid != 0){
            writeProto(ChannelProtoNative.toSessionTemplateReq(sub_sid));
        }else{
            YLog.warn(this,"Channel sub sid is 0");
        }
    }

    public void subscribeSessionPush(boolean textChat)
    {
        writeProto(ChannelProtoNative.toSubscribeSessionPushReq(textChat));
    }

    /**
     * Requests the singer card of the mic-queue head only in MICQUEUE style, only when the queue
     * is not empty, and only when the head changed since the last request.
     */
    public void queryFirstMicPhoto()
    {
        State current = current();
        YLog.debug(TAG, "queryFirstMicPhoto style:%s micQ size:%d mLastQueriedFirstMicUid:%d firstMicUid:%d",new Object[] { current.item().style(), Integer.valueOf(current.micQ().size()),  Integer.valueOf(this.mLastQueriedFirstMicUid), Integer.valueOf(current.micQ().get(0)) });
        if ((current.item().style() == ChannelProtoParser.SessionDetail.Style.MICQUEUE) && (current.micQ().size() > 0) && (this.mLastQueriedFirstMicUid != current.micQ().get(0)))
        {
            ArrayList<Integer> uids = new ArrayList();
            uids.add(Integer.valueOf(current.micQ().get(0)));
            querySessionCards(uids);
            this.mLastQueriedFirstMicUid = current.micQ().get(0);
        }
    }

    public List<Info> recent()
    {
        return this.mChannel.getStore().recent();
    }

    public void removeSidFromRecent(int sid)
    {
        this.mChannel.getStore().removeSidFromRecentAndSave(sid);
    }

    public void queryFavorites()
    {
        YLog.debug(TAG, "query favorites");
        writeProto(ChannelProtoNative.toFavoriteReq());
    }

    public void queryGuilds()
    {
        mDataProtos.queryGuilds();
    }

    public void queryGuilds(int uid)
    {
        mDataProtos.queryGuilds(uid);
    }

    public void quitGuild(int sid)
    {
        YLog.debug(this, "leave guild %d", new Object[] { Integer.valueOf(sid) });
        writeProto(ChannelProtoNative.toSessionLeaveGuildReq(sid));
    }

    /**
     * Synchronized so concurrent callers get one executor, and a shut-down executor is replaced
     * instead of reused.
     */
    synchronized ExecutorService executor()
    {
        if ((this.mExecutor == null) || (this.mExecutor.isShutdown())) {
            this.mExecutor = Executors.newSingleThreadExecutor();
        }
        return this.mExecutor;
    }

    /**
     * Posts batch i after i*STEP ms, so the first batch goes at once and the third waits 1000 ms.
     * Each batch is built from GROUP and the remaining list.
     */
    public void querySubNames(List<Integer> sids)
    {
        int i = 0;
        while (!FP.empty(sids))
        {
            this.mHandler.postDelayed(new SubNameQuery(FP.toArray(FP.take(SubNameQuery.GROUP, sids))), SubNameQuery.STEP * i);
            sids = FP.drop(SubNameQuery.GROUP, sids);i++;
        }
    }

    /**
     * Sends the list-all request and, on the worker thread, also publishes a copy of the tree
     * already known, without waiting for the ack that rebuilds it.
     */
    public void querySubTree()
    {
        YLog.debug(TAG, "query sub tree of the current channel");
        writeProto(ChannelProtoNative.toSubSessionListAllReq());
        executor().execute(new Runnable() {
            public void run() {
                State current = BizProcessor.this.current();
                if(current != null){
                    Item root = current.root();
                    if(root != null){
                        notifySubTree(root.deepCopy());
                    }
                }
            }
        });
    }

    /**
     * Moves back to the main thread to notify SUB_TREE_READY. Callers pass a deep copy, so the
     * worker can keep changing the live tree.
     */
    private void notifySubTree(final Item root)
    {
        this.mHandler.post(new Runnable()
        {
            public void run()
            {
                BizProcessor.this.notifyResult(Channel.Msg.SUB_TREE_READY, new Object[] { root });
            }
        });
    }

    public void querySubMembers(int sid)
    {
        YLog.debug(TAG, "query members in sub channel %d", new Object[] { Integer.valueOf(sid) });
        writeProto(ChannelProtoNative.toSubSessionUserListReq(sid));
    }

    public boolean isMicQ()
    {
        return current().item().style() == ChannelProtoParser.SessionDetail.Style.MICQUEUE;
    }

    public static boolean isMicQ(State s)
    {
        return s.item().style() == ChannelProtoParser.SessionDetail.Style.MICQUEUE;
    }

    public static ChannelProtoParser.SessionDetail.Style styleOf(State s)
    {
        return s .item().style();
    }

    public boolean isManager()
    {
        return this.mPolicy.isManager();
    }



    //游客登录或尚未完成加入时返回UNKNOWN
    public State.Mic checkMic()
    {
        // Reads the policy's mic check only for a full login whose join is complete.
        return !YService.getConnectManager().isGuestLogin() ?
                        (joinComplete()) ?
                            this.mPolicy.checkMic().first
                            : State.Mic.UNKNOWN
                            :State.Mic.UNKNOWN;
    }

    public Policy policy()
    {
        return this.mPolicy;
    }

    public boolean micEnabled()
    {
        return checkMic() == State.Mic.ENABLE;
    }

    /**
     * When m differs from the state, a switch is queued, turning the mic on only for OPEN. For
     * OPEN it returns the current mic unchanged; for any other value it stores m at once. Example:
     * state CLOSE and m OPEN queues a switch and returns CLOSE, and the state becomes OPEN only
     * when startMic succeeds.
     */
    public State.Mic setMic(State.Mic m)
    {
        State cur = current();
        if (m != cur.mic()) {
            switchMic(m == State.Mic.OPEN);
            if (m == State.Mic.OPEN) {
                return cur.mic();
            }
        }
        return cur.setMic(m);
    }

    /**
     * A join counts as complete only when in a channel, with the current item's detail loaded and
     * a role known to the policy.
     */
    private boolean joinComplete()
    {
        State cur = current();
        return (cur.isValid()) && (cur.item().hasDetail()) && (this.mPolicy.hasRole());
    }

    public void querySubSpeakers(int rootSid)
    {
        YLog.debug(TAG,"query speakers for all subs in channel %d", new Object[] { Integer.valueOf(rootSid) });
        writeProto(ChannelProtoNative.toSessionMicqueueStatusReq(rootSid));
    }

    public Counter micQCounter()
    {
        return this.mMicQCounter;
    }

    public void bindVideoRoom(int rootSid)
    {
        mDataProtos.bindVideoRoom(rootSid);
    }

    public void queryVideoRoom()
    {
        mDataProtos.queryVideoRoom();
    }

    public void queryAppInfo(ChannelProtoParser.AppType type, int sid)
    {
        mDataProtos.queryAppInfo(type,sid);
    }

    public void updateLiveTitle(String title)
    {
        mDataProtos.updateLiveTitle(title);
    }

    public void startLiveShow(int bind_room)
    {
        mLive.startLiveShow(this,bind_room);
    }

    public void startLiveShow(int bind_room,boolean kickAll)
    {
        mLive.startLiveShow(this,bind_room,kickAll);
    }


    public void stopLiveShow(){ mLive.stopLiveShow(); }
    public void updateLiveConfig(int mediaIP,int mediaPort) {mLive.updateLiveConfig(mediaIP,mediaPort);}

    public void queryOnlines(Set<Integer> sids)
    {
        mDataProtos.queryOnlines(sids);
    }

    public void notifyAppStatus(boolean foreGround)
    {
    }

    public void videoRecordRequest(int app_id,  int context,String uploader, String channel_name, int version, int uid, int channel_id, int subchannel_id)
    {
        writeProto(ChannelProtoNative.toVideoRecordReq(app_id,  context, uploader, channel_name, version, uid, channel_id, subchannel_id));
    }

    public void videoRecordStopRequest(int context, String program_id, String channel_name, String uploader, int app_id, ChannelProtoParser.VideoRecordPerformerInfo[] performer_infos, String activity_name, String type, String two_level_type, String three_level_type, String title, String[] tags, int anchor_rank, boolean is_open_camera, boolean is_publish, String expand, int version, int uid, int channel_id, int subchannel_id)
    {
        writeProto(ChannelProtoNative.toVideoRecordStopReq( context,  program_id, channel_name, uploader, app_id, performer_infos, activity_name, type, two_level_type, three_level_type, title, tags, anchor_rank, is_open_camera, is_publish, expand, version, uid, channel_id, subchannel_id));
    }

    /**
     * Runs on the single worker thread, so tasks submitted here and by tree building run one at a
     * time, in submit order.
     */
    public void runInThread(Runnable runnable)
    {
        executor().execute(runnable);
    }

    public void runOnUI(Runnable runnable)
    {
        mHandler.post(runnable);
    }

    public void runDelayedOnUI(Runnable runnable, long delayMillis)
    {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeInUI(Runnable runnable)
    {
        mHandler.removeCallbacks(runnable);
    }

    public ProtoAccessor getProtoAccessor()
    {
        return mProtoAccessor;
    }

    public MediaController getMediaController()
    {
        return mMediaController;
    }

    public RoleChecker getRoleChecker()
    {
        return mRoleChecker;
    }

    /**
     * Returns the same counter as micQCounter.
     */
    public Counter getMicQueCounter()
    {
        return micQCounter();
    }

    public void playStreams(Video.Stream s1, Video.Stream s2)
    {
        mMediaProxy.playStreamsCustom(s1,s2);
    }

    /**
     * Runs on the thread that delivers the proto, without a post, and forwards the push object
     * itself.
     */
    public class OnSingerCardPush implements IProtoHandler{
        public void onProto(IProto proto){
            ChannelProtoParser.SingerCardPush push = (ChannelProtoParser.SingerCardPush)proto;
            YLog.debug("hanmoli", "OnSingerCardPush received: %s",new Object[]{push.toString()});

            notifyResult(Channel.Msg.SINGER_CARD_PUSH,push);
        }

    }

    /**
     * Also handled on the delivering thread, and the notify object goes to listeners as is.
     */
    public class OnFlowerGiftNotify implements IProtoHandler{
        public void onProto(IProto proto){
            ChannelProtoParser.FlowerGiftNotify notify = (ChannelProtoParser.FlowerGiftNotify)proto;
            YLog.debug("hanmoli", "OnFlowerGiftNotify received: %s",new Object[]{notify.gift_items.toString()});

            notifyResult(Channel.Msg.FLOWER_GIFT_NOTIFY,notify);
        }

    }

    private class OnSessionMediaInfoChanged implements IProtoHandler
    {
        private OnSessionMediaInfoChanged()
        {
        }

        public void onProto(IProto proto)
        {
            ChannelProtoParser.SessionMediaInfoChanged info = (ChannelProtoParser.SessionMediaInfoChanged)proto;
            BizProcessor.this.mMediaProxy.onSessionMediaInfoChanged(info);
        }
    }

    /**
     * Gets connection events through EventNotifyCenter while in a channel. A broken link stops
     * media and marks BROKEN, while a successful login, guest login or relogin in a channel sets
     * the resume flag and rejoins. onJoinReal later checks that flag to restart media.
     */
    private class NetMonitor
    {
        private boolean mResume;
        private NetState mState = NetState.CONNECT;

        private NetMonitor()
        {
        }

        /**
         * Stops streams, finishes video, disconnects media and stops the analyzer. The channel
         * state stays valid, so a later login can rejoin.
         */
        @EventNotifyCenter.MessageHandler(message=8)
        public void onBroken()
        {
            this.mState = NetState.BROKEN;
            State cur = BizProcessor.this.current();
            YLog.info(BizProcessor.TAG, "network broken, in channel = %B", new Object[] { Boolean.valueOf(cur.isValid()) });
            if (cur.isValid())
            {
                BizProcessor.this.stopStreams();
                cur.video().finish();
                BizProcessor.this.notifyResult(Channel.Msg.VIDEO_STOP_ON_BROKEN_NOTIFY, new Object[0]);
                BizProcessor.this.mMediaProxy.disconnect();
                BizProcessor.this.mAnalyzer.stop();
            }
        }

        @EventNotifyCenter.MessageHandler(message=1)
        public void onLogin(LoginProtoParser.LoginAckResult r)
        {
            YLog.info(TAG,"login end");
            recover(r);
        }

        @EventNotifyCenter.MessageHandler(message=3)
        public void onGuestLogin(LoginProtoParser.LoginAckResult r)
        {
            YLog.info(TAG,"guest login end");
            recover(r);
        }

        @EventNotifyCenter.MessageHandler(message=5)
        public void onReLogin(LoginProtoParser.LoginAckResult r)
        {
            YLog.info(TAG,"relogin end");
            recover(r);
        }

        /**
         * Only the ban, freeze and kick-out results force a leave, followed by two notices; other
         * results are ignored.
         */
        @EventNotifyCenter.MessageHandler(message=7)
        public void onEvent(LoginProtoParser.LoginAckResult result ,String note)
        {
            if (EnumSet.of(LoginProtoParser.LoginAckResult.GLOBAL_BANKICK, LoginProtoParser.LoginAckResult.FREEZE_KICK, LoginProtoParser.LoginAckResult.KICK_OUT).contains(result))
            {
                YLog.info("BizProcessorMay23", "leave due to kick out");
                BizProcessor.this.leave();
                BizProcessor.this.notifyResult(Channel.Msg.LEAVE_CHANNEL_NOTIFY, new Object[0]);
                BizProcessor.this.notifyResult(Channel.Msg.FORCE_LEAVE_ON_LOGIN_KICK_EVENT_NOTIFY, new Object[] { result, note });
            }
        }

        /**
         * Only LOGIN_SUCCESS with a valid channel rejoins. The resume flag it sets makes
         * onJoinReal restart media unless paused.
         */
        private void recover(LoginProtoParser.LoginAckResult r)
        {
            YLog.info(BizProcessor.TAG,"network resume: %s, in channel = %B, net-state: %s", new Object[] { r, Boolean.valueOf(BizProcessor.this.current().isValid()), this.mState });
            if ((r == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) && (BizProcessor.this.current().isValid()))
            {
                this.mResume = true;
                this.mState = NetState.CONNECT;
                BizProcessor.this.rejoin();
            }
        }

        /**
         * Rejoins unless the link is marked broken, and returns this for chaining.
         */
        public NetMonitor recover()
        {
            if (this.mState != NetState.BROKEN)
            {
                this.mResume = true;
                BizProcessor.this.rejoin();
            }
            return this;
        }

        /**
         * Cleared by resumeMediaService, so a later join-real does not restart media a second
         * time.
         */
        public NetMonitor reset()
        {
            this.mResume = false;
            return this;
        }

        public boolean waitRecover()
        {
            return this.mResume;
        }
    }

    private static enum NetState
    {
        CONNECT, BROKEN;

        private NetState() {}
    }

    /**
     * A full queue puts video into plain waiting; otherwise the waiting state records the queue
     * position.
     */
    private class OnVideoQueuePositionNotify
            implements IProtoHandler
    {
        private OnVideoQueuePositionNotify() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.VideoQueuePositionNotify ack = (ChannelProtoParser.VideoQueuePositionNotify)pro;
                    YLog.debug(TAG, "video pos, full=%B, pos=%d", new Object[] { Boolean.valueOf(ack.is_full), ack.position });
                    if (ack.is_full) {
                        BizProcessor.this.current().video().waiting();
                    } else {
                        BizProcessor.this.current().video().waiting(ack.position.intValue());
                    }
                    BizProcessor.this.notifyResult(Channel.Msg.VIDEO_QUEUE_POSITION_NOTIFY, new Object[] { ack.position, Boolean.valueOf(ack.is_full) });
                }
            });
        }
    }

    private class OnUpdateVideoRecordConfigAck
            implements IProtoHandler
    {
        private OnUpdateVideoRecordConfigAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.UpdateVideoRecordConfigAck ack = (ChannelProtoParser.UpdateVideoRecordConfigAck)pro;
                    BizProcessor.this.notifyResult(Channel.Msg.UPDATE_VIDEO_RECORD_CONFIG_ACK, new Object[] { ack.result, ack.top_sid, ack.sub_sid });
                }
            });
        }
    }

    private class OnVideoPunishNotify
            implements IProtoHandler
    {
        private OnVideoPunishNotify() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.VideoPunishNotify ack = (ChannelProtoParser.VideoPunishNotify)pro;
                    BizProcessor.this.notifyResult(Channel.Msg.VIDEO_PUNISH_NOTIFY, new Object[] { ack.msg, ack.must_stop });
                }
            });
        }
    }

    private class OnVideoStopAck
            implements IProtoHandler
    {
        private OnVideoStopAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.VideoStopAck ack = (ChannelProtoParser.VideoStopAck)pro;
                    YLog.info(TAG_LIVE, "OnVideoStopAck ack.result:%s", new Object[] { ack.result });
                    BizProcessor.this.notifyResult(Channel.Msg.VIDEO_STOP_ACK, new Object[] { ack.result });
                }
            });
        }
    }

    /**
     * Saves the program id if present, and always the room type, in the store. It then stamps app
     * id, sids and current sub on the state, passing the top sid as both arguments of setSids.
     */
    private class OnVideoStartAck
            implements IProtoHandler
    {
        private OnVideoStartAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.VideoStartAck ack = (ChannelProtoParser.VideoStartAck)pro;
                    if (!FP.empty(ack.program_id)) {
                        BizProcessor.this.mChannel.getStore().saveLivePID(ack.program_id);
                    }
                    BizProcessor.this.mChannel.getStore().saveLiveRoomType(ack.room_type);
                    //更新频道的状态
                    BizProcessor.this.current().setAppId(ack.app_id).setSids(ack.top_sid, ack.top_sid).setCurrentSid(ack.sub_sid);


                    YLog.debug(TAG_LIVE, "OnVideoStartAck ack.result:%s ack.top_sid:%d ack.sub_sid:%d ack.app_id:%d", new Object[] { ack.result, ack.top_sid, ack.sub_sid ,ack.app_id});
                    BizProcessor.this.notifyResult(Channel.Msg.VIDEO_START_ACK, new Object[] { ack.result, ack.top_sid, ack.sub_sid, ack.max_viewer_count, ack.im_invite_max_count, ack.im_invite_min_interval, ack.app_id, ack.room_type });
                }
            });
        }
    }

    private class OnUpdateVideoDescriptionAck
            implements IProtoHandler
    {
        private OnUpdateVideoDescriptionAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.UpdateVideoDescriptionAck ack = (ChannelProtoParser.UpdateVideoDescriptionAck)pro;
                    YLog.debug(TAG_LIVE, "OnUpdateVideoDescriptionAck ack.result:%s", new Object[] { ack.result });
                    BizProcessor.this.notifyResult(Channel.Msg.UPDATE_VIDEO_DESCRIPTION_ACK ,new Object[] { ack.result });
                }
            });
        }
    }

    /**
     * Ignored outside a channel. It builds a sub-sid to top-uid map, and a repeated sub sid keeps
     * its last entry.
     */
    private class OnSessionMicQStatusAck
            implements IProtoHandler
    {
        private OnSessionMicQStatusAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    State cur = BizProcessor.this.current();
                    if (!cur.isValid()) {
                        return;
                    }
                    ChannelProtoParser.SessionMicqueueStatusAck ack = ChannelProtoParser.SessionMicqueueStatusAck.from(pro);
                    if (ServiceConfig.getInstance().isDebuggable())
                    {
                        YLog.debug("qiaosen", "OnSessionMicQStatusAck, sid = " + ack.sid + ", [" + TextUtils.join(",", ack.micqueue_list) + "]");
                        YLog.debug(TAG, "speakers under root %d: [%s]", new Object[] { ack.sid, TextUtils.join(",", ack.micqueue_list) });
                    }
                    SparseIntArray speakers = new SparseIntArray();
                    for (ChannelProtoParser.SessionMicqueueStatusAck.MicqueueStatus s : ack.micqueue_list) {
                        speakers.put(s.sub_sid, s.top_uid);
                    }
                    BizProcessor.this.notifyResult(Channel.Msg.SESSION_MICQUEUE_STATUS_ACK, new Object[] { ack.sid, speakers });
                }
            });
        }
    }

    private class OnSubSessionListAllAck
            implements IProtoHandler
    {
        private OnSubSessionListAllAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SubSessionListAllAck ack = ChannelProtoParser.SubSessionListAllAck.from(pro);
                    YLog.debug("BizProcessorMay23","jni-channel: on sub tree ack, res = %s, size=%d", new Object[] { ack.result, Integer.valueOf(FP.length(ack.id_list)) });
                    State cur = BizProcessor.this.current();
                    // The tree is rebuilt only on SUCCESS while still in a channel; a failed ack
                    // changes nothing and notifies nothing.
                    if ((ack.result == ChannelProtoParser.SubSessionListAllAck.Result.SUCCESS) && (cur.isValid())) {
                        buildTree(ack, cur);
                    }
                }
            });
        }

        /**
         * On the worker, it first builds a sid-to-pid dictionary so each item's path can be
         * computed from the whole list. It then inserts items in list order with their index as
         * order, records each parent in mXRef, points the state root at the found top item, cleans
         * it and posts a copy.
         */
        public void buildTree(final ChannelProtoParser.SubSessionListAllAck ack, final State cur)
        {
            BizProcessor.this.executor().execute(new Runnable()
            {
                public void run()
                {
                    YLog.debug("BizProcessorMay23","constructing sub tree");
                    long start = System.currentTimeMillis();
                    SparseIntArray dict = from(ack.id_list);
                    for (int i = 0; i < ack.id_list.size(); i++)
                    {
                        ChannelProtoParser.SubSessionListAllAck.SidPidPair pair = ack.id_list.get(i);
                        int sid = pair.sid;
                        int pid = getPid(pair);

                        Item item = new Item(sid, pid).update().setOrder(i);
                        BizProcessor.this.mXRef.put(Integer.valueOf(sid), Integer.valueOf(pid));
                        Item.insert(BizProcessor.this.mRoot, item, Item.path(pid, dict));
                    }
                    cur.setRoot(BizProcessor.this.find(cur.rootSid()));
                    cur.root().clean();
                    YLog.debug(TAG, "tree built in %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });
                    BizProcessor.this.notifySubTree(cur.root().deepCopy());
                }
            });
        }

        /**
         * A pid of -1, or one equal to the sid, marks a top node and maps to 0, the sentinel
         * root's sid. Example: (sid 5, pid 5) gives 0, and (sid 6, pid 5) gives 5.
         */
        int getPid(ChannelProtoParser.SubSessionListAllAck.SidPidPair pair)
        {
            return (pair.pid.intValue() != -1) && (!NumberComparer.equal(pair.sid, pair.pid)) ? pair.pid.intValue() : 0;
        }

        SparseIntArray from(List<ChannelProtoParser.SubSessionListAllAck.SidPidPair> subs)
        {
            SparseIntArray dict = new SparseIntArray();
            for (ChannelProtoParser.SubSessionListAllAck.SidPidPair pair : subs) {
                dict.put(pair.sid, getPid(pair));
            }
            return dict;
        }
    }

    private class OnSubSessionNamesAck
            implements IProtoHandler
    {
        private OnSubSessionNamesAck() {}

        public void onProto(final IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SubSessionNamesAck ack = ChannelProtoParser.SubSessionNamesAck.from(pro);
                    checkEmptyName(ack);
                    if (ack.result == ChannelProtoParser.SubSessionNamesAck.Result.SUCCESS) {
                        updateTree(ack);
                    }
                }
            });
        }

        /**
         * Only sids found in the tree get their title, password flag and sort key, and only those
         * are reported back. Sids not in the tree are skipped.
         */
        void updateTree(final ChannelProtoParser.SubSessionNamesAck ack)
        {
            BizProcessor.this.executor().execute(new Runnable()
            {
                public void run()
                {
                    YLog.info(TAG, "updating sub tree, with %d names", new Object[] { Integer.valueOf(FP.length(ack.session_names)) });
                    long start = System.currentTimeMillis();
                    List<Integer> sids = new ArrayList();
                    for (ChannelProtoParser.SubSessionNamesAck.SessionName n : ack.session_names)
                    {
                        Item node = BizProcessor.this.find(n.sid);
                        if (node != null) {
                            node.setTitle(n.session_name).setPwdProtected(n.has_password).setSortKey(n.sort);

                            sids.add(n.sid);
                        }

                    }
                    YLog.info(TAG, "updated tree in %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });
                    BizProcessor.this.current().setRoot(BizProcessor.this.find(BizProcessor.this.current().rootSid()));
                    notifySubNames(sids, BizProcessor.this.current().root().deepCopy());
                }
            });
        }

        /**
         * Only logs names that are empty; the ack is applied as it is.
         */
        private void checkEmptyName(ChannelProtoParser.SubSessionNamesAck ack)
        {
            for (ChannelProtoParser.SubSessionNamesAck.SessionName n : ack.session_names) {
                if (FP.empty(n.session_name)) {
                    YLog.error(TAG, "session name is empty for sid %s", new Object[] { n.sid });
                }
            }
        }

        void notifySubNames(final List<Integer> sids, final Item root)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    BizProcessor.this.notifyResult(Channel.Msg.SUBSESSION_NAMES_ACK, new Object[] { sids, root });
                }
            });
        }
    }

    private class SubNameQuery
            implements Runnable
    {
        /**
         * Batch size used by querySubNames; STEP is the delay step between batches in ms.
         */
        public static final int GROUP = 500;
        public static final long STEP = 500L;
        private final int[] mSids;

        public SubNameQuery(int[] sids)
        {
            this.mSids = sids;
        }

        public void run()
        {
            YLog.debug(TAG, "query names for %d sub sessions", new Object[] { Integer.valueOf(FP.length(this.mSids)) });
            BizProcessor.this.writeProto(ChannelProtoNative.toSubSessionNamesReq(this.mSids));
        }
    }

    /**
     * Only changes for the own uid are handled. The role is stored per sid, applied to the policy
     * when it is the root or current sid, and reported as a one-role list.
     */
    private class OnSessionUserRoleChanged
            implements IProtoHandler
    {
        private OnSessionUserRoleChanged() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                //自身角色的改变，更新当前根频道，子频道的权限
                public void run()
                {
                    ChannelProtoParser.SessionUserRoleChanged ack = ChannelProtoParser.SessionUserRoleChanged.from(pro);
                    if (ack.uid.intValue() == LoginInfo.getInstance().getUid())
                    {
                        BizProcessor.this.mMyRoles.put(ack.sid, ack.role);
                        State cur = BizProcessor.this.current();
                        if ((ack.sid.intValue() == cur.rootSid()) || (ack.sid.intValue() == cur.currentSid())) {
                            BizProcessor.this.mPolicy.setRole(ack.role);
                        }
                        //更新自己的身份
                        Member.Role memberRoler = new Member.Role(ack.uid.intValue(), ack.sid.intValue(), ack.role);
                        BizProcessor.this.notifyResult(Channel.Msg.SESSION_USER_ROLE_CHANGED, new Object[] { FP.toList(memberRoler) });
                    }
                }
            });
        }
    }

    private class OnSessionUserCapabilityChanged
            implements IProtoHandler
    {
        private OnSessionUserCapabilityChanged() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    //文本/语音权限更新.
                    ChannelProtoParser.SessionUserCapabilityChanged ack = ChannelProtoParser.SessionUserCapabilityChanged.from(pro);
                    YLog.debug("BizProcessorMay23", "SessionUserCapabilityChanged: %s, uid=%d, sid=%d", new Object[] { ack.capability, ack.uid, ack.sid });
                    if (ack.uid.intValue() == LoginInfo.getInstance().getUid())
                    {
                        // Both flags are exact matches. ENABLE_TEXT gives textDenied false, and any
                        // capability other than DISABLE_VOICE gives voiceDenied false.
                        boolean textDenied = ack.capability == ChannelProtoParser.SessionUserCapability.DISABLE_TEXT;
                        boolean voiceDenied = ack.capability == ChannelProtoParser.SessionUserCapability.DISABLE_VOICE;
                        // Selects which flag the push concerns. setDenied gets null for the other
                        // flag, and the tree item below sets only the flag this push concerns.
                        boolean textCapability = EnumSet.of(ChannelProtoParser.SessionUserCapability.DISABLE_TEXT,ChannelProtoParser.SessionUserCapability.ENABLE_TEXT).contains(ack.capability);
                        if (BizProcessor.this.current().currentSid() == ack.sid.intValue())
                        {
                            BizProcessor.this.mPolicy.setDenied(textCapability ? textDenied : null, textCapability ? null : voiceDenied);
                            BizProcessor.this.notifyResult(Channel.Msg.SESSION_USER_CAPABILITY_CHANGED, new Object[] { BizProcessor.this.mPolicy });
                        }
                        // The tree item is updated even when the push concerns a sub other than
                        // the current one.
                        Item item = BizProcessor.this.find(ack.sid);
                        if(item != null){
                            if (textCapability) {
                                item.setTextDenied(textDenied);
                            } else {
                                item.setVoiceDenied(voiceDenied);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Every event is reported first. Ban by id, ban by ip, kick out and unknown error also force a
     * leave, followed by two notices.
     */
    private class OnSessionEvent
            implements IProtoHandler
    {
        private OnSessionEvent() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SessionEvent ack = ChannelProtoParser.SessionEvent.from(pro);
                    YLog.debug(TAG, "session event: %s",new Object[] { ack.event });
                    BizProcessor.this.notifyResult(Channel.Msg.SESSION_EVENT, new Object[] { ack.event });
                    if (EnumSet.of(ChannelProtoParser.SessionEvent.Event.BAN_ID, new ChannelProtoParser.SessionEvent.Event[] { ChannelProtoParser.SessionEvent.Event.BAN_IP, ChannelProtoParser.SessionEvent.Event.KICK_OUT, ChannelProtoParser.SessionEvent.Event.UNKNOWN_ERROR }).contains(ack.event))
                    {
                        YLog.info(TAG, "leave channel due to session event: %s",new Object[]  { ack.event });
                        BizProcessor.this.leave();
                        BizProcessor.this.notifyResult(Channel.Msg.LEAVE_CHANNEL_NOTIFY, new Object[0]);
                        BizProcessor.this.notifyResult(Channel.Msg.FORCE_LEAVE_ON_SESSION_EVENT_NOTIFY, new Object[] { ack.event });
                    }
                }
            });
        }
    }

    private class OnGuildListAck
            implements IProtoHandler
    {
        private OnGuildListAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.GuildListAck ack = ChannelProtoParser.GuildListAck.from(pro);
                    List<Info> chs = new ArrayList();
                    if (ServiceConfig.getInstance().isDebuggable())
                    {
                        YLog.debug(TAG, "guild list, res=%s, [%s]",new Object[]  { ack.result, TextUtils.join(",", ack.guild_list) });
                        YLog.debug("ChannelLIVE", "guild list, res=%s, [%s]", new Object[] { ack.result,TextUtils.join(",", ack.guild_list) });
                    }
                    if (ack.result == ChannelProtoParser.GuildListAck.Result.SUCCESS)
                    {
                        for (ChannelProtoParser.GuildItem c : ack.guild_list) {
                            chs.add(new Info(mChannel, c.toChannelInfo(), c.exp.intValue(), c.role, c.users.intValue()));
                        }
                        //更新公会频道列表
                        BizProcessor.this.mChannel.getStore().setGuilds(chs);

                        //记录自己在各公会频道的角色
                        if ((BizProcessor.this.mMyRoles != null) && (ack.uid.intValue() == LoginInfo.getInstance().getUid())) {
                            for (Info info : chs)
                            {//<sid,role>
                                ChannelProtoParser.SessionRole role = info.role();
                                // putIfAbsent keeps roles already known from role pushes or member
                                // lists, so guild-list roles only fill gaps.
                                BizProcessor.this.mMyRoles.putIfAbsent(Integer.valueOf(info.sid()), role);
                            }
                        }
                    }
                    // Reported on failure too, then with an empty list.
                    BizProcessor.this.notifyResult(Channel.Msg.GUILD_LIST_ACK, new Object[] { ack.result, ack.uid, chs });
                }
            });
        }
    }

    private class OnSessionLeaveGuildAck
            implements IProtoHandler
    {
        private OnSessionLeaveGuildAck() {}

        /**
         * Handled on the delivering thread; a null proto is only logged.
         */
        public void onProto(IProto pro)
        {
            if (pro == null)
            {
                YLog.debug(this, "OnSessionLeaveGuildAck : null proto.");
            }
            else
            {
                ChannelProtoParser.SessionLeaveGuildAck ack = (ChannelProtoParser.SessionLeaveGuildAck)pro;
                BizProcessor.this.notifyResult(Channel.Msg.GUILD_LEAVE_ACK, new Object[] {ack.result, ack.sid});
                YLog.debug(this, "OnSessionLeaveGuildAck, result %s, sid %d.", new Object[] {ack.result, ack.sid});
            }
        }
    }

    private class OnSessionTextLimitModeChanged
            implements IProtoHandler
    {
        private OnSessionTextLimitModeChanged() {}

        public void onProto(IProto pro)
        {
            if (pro == null)
            {
                YLog.debug(this, "OnSessionTextLimitModeChanged: null proto.");
            }
            else
            {
                ChannelProtoParser.SessionTextLimitModeChanged ack = (ChannelProtoParser.SessionTextLimitModeChanged)pro;
                // The state is updated by sid for the three named modes. Any other mode changes
                // nothing but is still reported.
                switch (ack.text_limit_mode)
                {
                    case ENABLE_ALL:
                        BizProcessor.this.current().setEnableAllText(ack.sid);
                        break;
                    case DISABLE_ALL:
                        BizProcessor.this.current().setDisableAllText(ack.sid);
                        break;
                    case DISABLE_GUEST:
                        BizProcessor.this.current().setDisableGuestText(ack.sid);
                }
                BizProcessor.this.notifyResult(Channel.Msg.SESSION_TEXT_LIMIT_MODE_CHANGED, new Object[] { ack.text_limit_mode, ack.sid});
                YLog.debug(this, "OnSessionTextLimitModeChanged, mode: %s, sid: %d.",new Object[]  { ack.text_limit_mode, ack.sid });
            }
        }
    }

    private class OnFavoriteAck
            implements IProtoHandler
    {
        private OnFavoriteAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.FavoriteAck ack = ChannelProtoParser.FavoriteAck.from(pro);
                    List<Info> chs = new ArrayList();
                    if (ack.result == ChannelProtoParser.FavoriteAck.Result.SUCCESS) {
                        for (ChannelProtoParser.FavoriteAck.SessionItem c : ack.favorite_list) {
                            chs.add(new Info(mChannel, c.toChannelInfo()));
                        }
                    }
                    if (ServiceConfig.getInstance().isDebuggable()) {
                        YLog.debug(TAG, "res=%s, favorites: [%s]",new Object[] { ack.result, TextUtils.join(",", chs) });
                    }
                    BizProcessor.this.notifyResult(Channel.Msg.FAVORITE_ACK, new Object[] { ack.result, chs });
                    // On failure the list is empty, and the store's favorites are replaced by that
                    // empty list.
                    BizProcessor.this.mChannel.getStore().setFavors(chs);
                }
            });
        }
    }

    private class OnSessionTemplateAck
            implements IProtoHandler
    {
        private OnSessionTemplateAck() {}

        /**
         * Handled on the delivering thread. The template is stored first, so queryFirstMicPhoto
         * reads the new style.
         */
        public void onProto(IProto proto)
        {
            YLog.debug(TAG,"OnSessionTemplateAck");
            ChannelProtoParser.SessionTemplateAck ack = ChannelProtoParser.SessionTemplateAck.from(proto);
            BizProcessor.this.current().setTemplate(ack.sub_sid, ack.getTemplateType());
            BizProcessor.this.queryFirstMicPhoto();
            BizProcessor.this.notifyResult(Channel.Msg.SESSION_TEMPLATE_ACK, new Object[] { ack.sub_sid, ack.getTemplateType() });
        }
    }

    private class OnSubscribeSessionPushAck
            implements IProtoHandler
    {
        private OnSubscribeSessionPushAck() {}

        public void onProto(IProto proto)
        {
            ChannelProtoParser.SubscribeSessionPushAck ack = (ChannelProtoParser.SubscribeSessionPushAck)proto;
            BizProcessor.this.notifyResult(Channel.Msg.SUBSCRIBE_SESSION_PUSH_ACK, new Object[] { ack.result });
        }
    }

    private class OnSessionCardsAck
            implements IProtoHandler
    {
        private OnSessionCardsAck() {}

        /**
         * Handled on the delivering thread, and forwards the card list.
         */
        public void onProto(IProto proto)
        {
            ChannelProtoParser.SessionCardAck ack = ChannelProtoParser.SessionCardAck.from(proto);

            YLog.debug(TAG,"OnSessionCardsAck ack.card_list:%s",new Object[]{ack.card_list.toString()});
            BizProcessor.this.notifyResult(631, new Object[] { ack.card_list });
        }
    }

    //鲜花
    private class OnUserFlowerQueryAck
            implements IProtoHandler
    {
        /**
         * Builds a uid-to-count map from the ack on the main thread and notifies it.
         */
        private OnUserFlowerQueryAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.UserFlowerQueryAck ack = ChannelProtoParser.UserFlowerQueryAck.from(pro);

                    SparseIntArray flowers = new SparseIntArray();
                    for (Pair<Integer, Integer> p : FP.zip(ack.uid, ack.count)) {
                        flowers.put(p.first.intValue(), p.second.intValue());
                    }
                    BizProcessor.this.notifyResult(Channel.Msg.USER_FLOWER_QUERY_ACK, new Object[] { flowers });
                }
            });
        }
    }

    class OnSessionOnlineCountAck
            implements IProtoHandler
    {
        OnSessionOnlineCountAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SessionOnlineCountAck ack = ChannelProtoParser.SessionOnlineCountAck.from(pro);

                    SparseIntArray cnts = new SparseIntArray();
                    // On success, sends a sid-to-count map; any other result sends the separate
                    // failure message with no payload.
                    if (ack.result == ChannelProtoParser.SessionOnlineCountAck.Result.SUCCESS)
                    {
                        for (ChannelProtoParser.SessionOnlineCountAck.SessionOnlineCount cnt : ack.count_list) {
                            cnts.put(cnt.sid, cnt.count);
                        }
                        BizProcessor.this.notifyResult(Channel.Msg.SESSION_ONLINE_COUNT_ACK, new Object[] { ack.result, cnts });
                    }
                    else
                    {
                        BizProcessor.this.notifyResult(Channel.Msg.SESSION_ONLINE_COUNT_ACK_FAIL, new Object[0]);
                        YLog.error(TAG, "OnSessionOnlineCountAck failed");
                    }
                }
            });
        }
    }

    class OnSearchChannelByNameAck
            implements IProtoHandler
    {
        OnSearchChannelByNameAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                 // The channel list is reported together with the keyword and total from the ack,
                 // whatever the result.
                 public void run()
                {
                    ChannelProtoParser.SearchChannelByNameAck ack = ChannelProtoParser.SearchChannelByNameAck.from(pro);

                    List<Info> chs = new ArrayList();
                    YLog.debug(TAG,"on search %s, res = %s, %d items", new Object[] { ack.keyword, ack.result, ack.total });
                    for (ChannelProtoParser.ChannelInfo c : ack.channel_infos) {
                        chs.add(new Info(mChannel,c));
                    }
                    BizProcessor.this.notifyResult(Channel.Msg.SEARCH_CHANNEL_BY_NAME_ACK, new Object[] { ack.result, ack.keyword, ack.total, chs });
                }
            });
        }
    }

    /**
     * Applies a pushed detail: it is cached and inserted into the tree. If it is the current sub,
     * the state and policy take it, and a style change resets the mic queue and counter and closes
     * an open mic.
     */
    private class OnSubSessionDetailChanged
            implements IProtoHandler
    {
        private OnSubSessionDetailChanged() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SubSessionDetailChanged ack = ChannelProtoParser.SubSessionDetailChanged.from(pro);
                    State cur = BizProcessor.this.current();
                    if (cur.isValid())
                    {
                        YLog.debug("qiaosen", "OnSubSessionDetailChanged, pre style:%s, post style:%s",new Object[]  { cur.item().style(), ack.session_detail.style });

                        //新样式推送
                        boolean newStyle = (ack.session_detail.style != null) && (ack.session_detail.style != cur.item().style());
                        Item i = BizProcessor.this.cacheFilter(new Item(ack.session_detail));
                        YLog.debug(TAG, "sub session detail for sid = %d changed", new Object[] { Integer.valueOf(i.sid()) });
                        //把推过来的子会话加入到当前频道的结构中去.
                        if (i.sid() != 0)
                        {
                            BizProcessor.this.configAudio(i);
                            Item.insert(BizProcessor.this.mRoot, i, BizProcessor.this.path(i.pid()));
                            if (cur.currentSid() == i.sid()) {
                                cur.setItem(i);
                                YLog.debug(this,"OnSubSessionDetailChanged set curItem %s",new Object[]  { Boolean.valueOf(i.guestDenied()), Boolean.valueOf(cur.item().guestDenied()) });
                                BizProcessor.this.mPolicy.setCurrent(i);
                                //样式变化时重置麦序
                                if (newStyle) {
                                    YLog.debug("qiaosen", "OnSubSessionDetailChanged, micQ.reset");
                                    cur.micQ().reset();
                                    BizProcessor.this.mMicQCounter.stop().reset();
                                    if (cur.mic() == State.Mic.OPEN) {
                                        BizProcessor.this.switchMic(false);
                                    }
                                }
                            }
                            BizProcessor.this.notifyResult(Channel.Msg.SUBSESSION_DETAIL_CHANGED, new Object[] { i });
                            BizProcessor.this.queryFirstMicPhoto();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reply to queryDetail. Removing the sid from mDetailQueries ends that retry loop at its next
     * run.
     */
    private class OnSubSessionDetailAck
            implements IProtoHandler
    {
        private OnSubSessionDetailAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SubSessionDetailAck ack = ChannelProtoParser.SubSessionDetailAck.from(pro);

                    YLog.debug(TAG, "OnSubSessionDetailAck, res = %s", new Object[] { ack.result });

                    State cur = BizProcessor.this.current();
                    if ((ack.result == ChannelProtoParser.SubSessionDetailAck.Result.SUCCESS) && (cur.isValid()))
                    {
                        YLog.info(TAG, "OnSubSessionDetailAck, sid = %d, style = %s", new Object[] { ack.session_detail.sid, ack.session_detail.style });
                        //Item存放了子会话中的关键属性(style,guestDenied,pid,etc).
                        Item i = BizProcessor.this.cacheFilter(new Item(ack.session_detail));
                        BizProcessor.this.printSessions();
                        if (i.sid() != 0)
                        {
                            BizProcessor.this.mDetailQueries.remove(Integer.valueOf(i.sid()));
                            BizProcessor.this.configAudio(i);
                            //插入到节点树中
                            Item.insert(BizProcessor.this.mRoot, i, BizProcessor.this.path(i.pid()));
                            if (cur.currentSid() == i.sid())
                            {
                                cur.setItem(i);
                                BizProcessor.this.mPolicy.setCurrent(i);
                            }
                            YLog.info(TAG,"OnSubSessionDetailAck sid = %d style = %s, guestDenied %b, pid = %d",new Object[]  { Integer.valueOf(i.sid()), i.style(), Boolean.valueOf(i.guestDenied()),Integer.valueOf(i.pid())});
                            BizProcessor.this.notifyResult(Channel.Msg.SUBSESSION_DETAIL_ACK, new Object[] { i });
                            BizProcessor.this.queryFirstMicPhoto();
                            // Moves to the next video only if the state has video.
                            if(cur.hasVideo()){
                                BizProcessor.this.nextVideo(false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reply to the face query. Retrying stops on success or when not in a channel, and the rest
     * runs only for the current root sid.
     */
    class OnSessionFaceAck
            implements IProtoHandler
    {
        OnSessionFaceAck() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.SessionFaceAck ack = ChannelProtoParser.SessionFaceAck.from(pro);

                    YLog.info(TAG, "on session face, res = %s", new Object[] { ack.result });
                    State cur = BizProcessor.this.current();
                    BizProcessor.this.mQuerySessionFace.stopIf((ack.result == ChannelProtoParser.SessionFaceAck.Result.SUCCESS) || (!cur.isValid()));
                    if ((ack.result == ChannelProtoParser.SessionFaceAck.Result.SUCCESS) && (cur.isValid()) && (cur.mRootSid == ack.top_sid.intValue()))
                    {
                        YLog.debug(TAG, "url=%s", new Object[] { ack.url });

                        cur.mLogoURL = ack.url;

                        // The top item is cached and inserted together with the guest room, which
                        // is set as its child unless both are the same item.
                        Item top = BizProcessor.this.cacheFilter(new Item(cur, ack.top_detail));
                        Item guest = BizProcessor.this.cacheFilter(new Item(ack.guest_room_detail)).setPid(top.sid());

                        YLog.debug(TAG, "top: %s, guest %s", new Object[] { top, guest });

                        BizProcessor.this.mRoot.insert(FP.eq(top, guest) ? top : Item.insert(top, guest));

                        cur.setRoot(top);
                        BizProcessor.this.configAudio(top);

                        YLog.info(TAG, "guest sub[%d]: %s, top = %d",new Object[]  { Integer.valueOf(guest.sid()), guest.title(), ack.top_sid });

                        //保存频道详细信息
                        cur
                                .setLogoURL(ack.url)
                                .setGuestRoom(guest)
                                .setReadOnlySids(ack.text_disabled_subsession_list)
                                .setReadOnlySids(ack.guest_text_disabled_subsession_list, true);

                        BizProcessor.this.notifyResult(Channel.Msg.SESSION_FACE_ACK, new Object[] { ack.result, ack.top_sid, ack.url });
                        BizProcessor.this.mChannel.getStore().visit(cur.rootSid(), cur.rootAsid(), top.title(), ack.url);
                        // Loads the state's data with the sid map that now includes the top and
                        // guest items.
                        cur.load(BizProcessor.this.mXRef);
                    }
                }
            });
        }
    }

    /**
     * Dropped when paused or when text is off. Text is decoded as UTF-16LE, the same encoding
     * transmitText uses, and only lines for the current sub reach mText.
     */
    class OnTextChatNotify
            implements IProtoHandler
    {
        OnTextChatNotify() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    State cur = BizProcessor.this.current();
                    if ((cur.isPause()) || (!cur.isTextOn()))
                    {
                        YLog.debug(this, "Do not publish text for channel is paused or text is not on.");
                    }
                    else
                    {
                        ChannelProtoParser.TextChatNotify ack = ChannelProtoParser.TextChatNotify.from(pro);

                        try
                        {
                            String text = new String(ack.text, "UTF-16LE");
                            if (BizProcessor.this.current().currentSid() == ack.sub_sid.intValue())
                            {
                                // A nickname, when present, is stored before the line is passed
                                // on, so the line shows it.
                                if (!FP.empty(ack.nick))
                                {
                                    YLog.debug(this,"set nick %s for uid %d",new Object[]  { ack.nick, ack.uid});
                                    BizProcessor.this.mText.setNick(ack.uid, ack.nick);
                                }
                                BizProcessor.this.mText.onPubText(ack.uid, 0, text);
                            }
                        }
                        catch (Exception e)
                        {
                            YLog.warn(TAG,"Channel Text Chat %s", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Grow period in seconds becomes milliseconds. Example: 60 gives 60000 ms, and waitFlower
     * restarts the timer with it.
     */
    class OnFlowerConfigNotify
            implements IProtoHandler
    {
        OnFlowerConfigNotify() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.FlowerConfigNotify ack = ChannelProtoParser.FlowerConfigNotify.from(pro);


                    Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
                    State cur = BizProcessor.this.current();
                    if ((cur.isValid()) && (app != null))
                    {
                        app.mFlowerCnt = ack.current_count;
                        app.mMaxCnt = ack.max_count;
                        app.mFlowerGrowTime = TimeUnit.SECONDS.toMillis(ack.grown_period.intValue());

                        BizProcessor.this.waitFlower(app.mFlowerGrowTime);

                        BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.MY_FLOWER_COUNT_CHANGED, app, null });
                    }
                    YLog.debug(TAG,"flower config: cnt = %d, grown-tm=%d, max=%d", new Object[] { ack.current_count, ack.grown_period, ack.max_count });
                }
            });
        }
    }

    /**
     * Applies only to the current sub, and notifies only when a max count is already known.
     */
    class OnFlowerChannelConfigNotify
            implements IProtoHandler
    {
        OnFlowerChannelConfigNotify() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.FlowerChannelConfigNotify ack = ChannelProtoParser.FlowerChannelConfigNotify.from(pro);

                    YLog.debug(TAG,"flower config: sid=%d, enable=%B", new Object[] { ack.channel_id, Boolean.valueOf(ack.is_allowed) });

                    Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
                    State cur = BizProcessor.this.current();
                    if ((cur.isValid()) && (cur.currentSid() == ack.channel_id.intValue()) && (app != null))
                    {
                        app.mAllow = ack.is_allowed;
                        if (app.mMaxCnt > 0) {
                            BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.FLOWER_CONFIG_CHANGED, app, null });
                        }
                    }
                }
            });
        }
    }

    /**
     * The remaining seconds set the first wait only; later runs of mWaitFlower use
     * mFlowerGrowTime.
     */
    class OnFlowerSyncMyData
            implements IProtoHandler
    {
        OnFlowerSyncMyData() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    ChannelProtoParser.FlowerSyncMyData ack = ChannelProtoParser.FlowerSyncMyData.from(pro);

                    Apps.Flower app = (Apps.Flower)Apps.inst().get(ChannelProtoParser.AppType.APP_FLOWER);
                    if ((BizProcessor.this.current().isValid()) && (app != null))
                    {
                        app.mFlowerCnt = ack.current_count;
                        BizProcessor.this.waitFlower(TimeUnit.SECONDS.toMillis(ack.remain_time.intValue()));
                        BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.MY_FLOWER_COUNT_CHANGED, app, null });
                        YLog.debug(TAG,"flower: cnt=%d, grow-tm=%d", new Object[] { Integer.valueOf(app.mFlowerCnt), Long.valueOf(app.mFlowerGrowTime) });
                    }
                }
            });
        }
    }

    class OnAppRemovedNotify
            implements IProtoHandler
    {
        OnAppRemovedNotify() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    if (BizProcessor.this.current().isValid())
                    {
                        // Reports the app that Apps removed, taking the value returned by remove.
                        ChannelProtoParser.AppRemovedNotify ack = ChannelProtoParser.AppRemovedNotify.from(pro);
                        BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.REMOVE, Apps.inst().remove(ack.app_type), null });
                    }
                }
            });
        }
    }
    //应用程序改变推送.
    class OnAppAddedNotify
            implements IProtoHandler
    {
        OnAppAddedNotify() {}

        public void onProto(IProto pro)
        {
            BizProcessor.this.mHandler.post(new Runnable()
            {
                public void run()
                {
                    // The type is read and logged before the channel check. Only supported types
                    // are subscribed and added.
                    ChannelProtoParser.AppType t = ChannelProtoParser.AppAddedNotify.from(pro).app_type;
                    YLog.debug(TAG, "added app: %s",new Object[]{t});
                    if (BizProcessor.this.current().isValid())
                    {
                        //Apps.SUPPORT 支持的APP类型
                        if (Apps.SUPPORT.contains(t))
                        {
                            //订阅APP更新数据
                            BizProcessor.this.subscribe(t);
                            //通知UI更新.
                            BizProcessor.this.notifyResult(Channel.Msg.APP_CHANGED, new Object[] { Apps.Change.ADD, Apps.inst().add(t).get(t), null });
                        }
                    }
                }
            });
        }
    }

    //渠道恢复任务
    private class ResumeTask implements Runnable
    {
        private int mRetryCount;

        private ResumeTask()
        {
        }

        /**
         * Each run with retries left pauses now, resumes 2 s later and schedules itself again
         * after 10 s. When retries run out it reports VIDEO_SERVER_CONNECT_FAIL. Example: a count
         * of 3 gives two pause cycles (2, then 1 after the decrement) and then the failure.
         */
        public void run()
        {
            YLog.debug(TAG,"mResumeTask run......");
            --this.mRetryCount;
            if (this.mRetryCount > 0)
            {
                State cur = current();
                //暂停
                pause(cur);
                //延时恢复
                mHandler.removeCallbacks(mPostResumeTask);
                mHandler.postDelayed(mPostResumeTask, TimeUnit.SECONDS.toMillis(2L));
                //渠道恢复任务延时调用
                mHandler.postDelayed(mResumeTask, TimeUnit.SECONDS.toMillis(10L));
            }
            else
            {
                YLog.debug(TAG,"mResumeTask fail report");
                notifyResult(Channel.Msg.VIDEO_SERVER_CONNECT_FAIL, new Object[0]);
            }
        }
    }

    /**
     * One shared runnable. The latest toggle wins, because run reads the target state only when it
     * fires.
     */
    private class MicSwitcher
            implements Runnable
    {
        //麦克风目标开关状态
        private AtomicBoolean mOn;

        private MicSwitcher() {
            this.mOn = new AtomicBoolean(false);
        }

        public void run()
        {
            boolean on;
            // Removes other queued copies, so overlapping switch requests collapse into this one
            // run.
            mHandler.removeCallbacks(this);
            on = this.mOn.get();
            // Acts only when the target differs from the current mic, so a repeated request does
            // nothing.
            if (on != (current().mic() == State.Mic.OPEN))
            {
                YLog.debug(TAG, "switch mic on = %B", new Object[] { Boolean.valueOf(on) });
                if (on) {
                    BizProcessor.this.startMic();
                } else {
                    BizProcessor.this.stopMic();
                }
            }
        }

        //设置麦克风目标开关状态
        public BizProcessor.MicSwitcher toggle(boolean on) {
            // Only records the target; switchMic posts this object afterwards.
            this.mOn.set(on);
            return this;
        }
    }

    /**
     * Applies a confirmed sub-channel change. The sid is stored atomically and doRun runs while
     * holding this object's monitor.
     */
    private class ChangeSubSession {
        private AtomicInteger mSubSid = new AtomicInteger(0);

        public ChangeSubSession() {

        }

        public ChangeSubSession reset() {
            // Cleared at the start of each join so an earlier sub sid is not reused.
            this.mSubSid.set(0);
            return this;
        }

        public ChangeSubSession run(int subsid)
        {
            this.mSubSid.set(subsid);
            synchronized (this)//强制同步
            {
                doRun();
                return this;
            }
        }

        //频道切换成功的Ack后执行
        private void doRun()
        {
            // Order: close the mic when moving to another sub, switch the sid, notify, point the
            // policy at the new item, tell media, query roles if stopped, query the detail, then
            // reset text.
            int subsid = this.mSubSid.get();
            YLog.debug(TAG, "change sub session task, sid=%d", subsid);
            State cur = current();
            //切换到其他子频道时关麦
            if (cur.currentSid() != subsid)
            {
                switchMic(false);
            }
            int oldSubSid = cur.currentSid();
            cur.setCurrentSid(subsid);//设置当前子频道Sid
            //通知UI频道进行切换.
            notifyResult(Channel.Msg.SUB_CHANNEL_CHANGED_NOTIFY, new Object[] { Integer.valueOf(cur.rootSid()), Integer.valueOf(oldSubSid), Integer.valueOf(subsid) });
            //更新当前的会话信息
            mPolicy.setCurrent(find(subsid));
            mMediaProxy.onChangeSubSession(subsid, cur.isAudioOn());
            mDataProtos.querySessionRoleIfStoped();
            queryDetail(subsid);//subsid查询详情
            mText.reset();
        }
    }

    /**
     * Runs on the delivering thread. The pending close job always gets the result and runs on the
     * main thread. On success the change is applied, the mic queue and speakers are cleared, and
     * members and template are queried. The result is reported in every case.
     */
    class OnSubSessionChanged implements IProtoHandler {
        OnSubSessionChanged() {
        }

        public void onProto(IProto pro) {
            ChannelProtoParser.SubSessionChanged ack = ChannelProtoParser.SubSessionChanged.from(pro);
            YLog.info(TAG, "sub session changed, res=%s, sid=%d", new Object[]{ack.result, ack.new_sid});
            boolean succeeded = ack.result == ChannelProtoParser.SubSessionChanged.Result.SUCCESS;
            executePendingJob(succeeded);
            if (succeeded) {
                mChangeSubSession.run(ack.new_sid);
                current().micQ().clear();
                current().updateSpeakers(new int[0]);
                querySubMembers(ack.new_sid);
                querySessionTemplate(ack.new_sid);
            }
            notifyResult(Channel.Msg.SUBSESSION_CHANGED, new Object[]{ack.result, ack.new_sid});
        }

        private void executePendingJob(boolean succeeded) {
            // Reads and clears mPendingJob before posting, so one ack runs one job.
            BizProcessor.PendingCloseJob pendingJob = mPendingJob;
            if (pendingJob != null) {
                pendingJob.setSubSessionChangeAckResult(succeeded);
                mPendingJob = null;
                mHandler.post(new Runnable() {
                    public void run() {
                        pendingJob.run();
                    }
                });
            }
        }
    }

    class OnQuitSessionAck implements IProtoHandler {
        public void onProto(IProto pro) {
            // A quit ack after cancelQuitJob finds null and is dropped.
            synchronized (mLock) {
                if (mQuitJob != null)
                {
                    mQuitJob.onQuit((ChannelProtoParser.ChannelProto) pro);
                }
            }
        }
    }

    class OnJoinSessionReal implements IProtoHandler {
        public void onProto(IProto pro) {
            YLog.debug(TAG, "on proto join session real, last job: [%s]", new Object[]{getLastJob()});
            ChannelProtoParser.ChannelProto channelProto = (ChannelProtoParser.ChannelProto) pro;
            ChannelProtoParser.JoinSessionReal ack = ChannelProtoParser.JoinSessionReal.from(channelProto);
            // Reported even with no join job. The job, if there is one, checks cancellation and
            // sid match itself.
            notifyResult(Channel.Msg.JOIN_SESSION_REAL_ACK, new Object[]{ack.asid, ack.top_sid});
            synchronized (mLock) {
                if (mJoinJob != null) {
                    mJoinJob.onJoinReal(channelProto);
                }
            }
            // Join timing is recorded even when no job handled the notice.
            ChannelStatis.setDurationToJoin();
        }
    }

    class OnJoinSessionAck implements IProtoHandler {
        public void onProto(IProto pro) {
            YLog.info(TAG, "on proto JoinSessionAck");
            synchronized (mLock) {
                // Held under mLock so cancelJoinJob cannot clear the field in between.
                if (mJoinJob != null) {
                    mJoinJob.onJoin((ChannelProtoParser.ChannelProto) pro);
                } else {
                    YLog.error(TAG, "No Job node to process JoinSessionAck proto");
                }
            }
        }
    }

    /**
     * Sends the quit request once and stamps quit time and sid, both at send and again on the ack,
     * so JoinJob can hold back a quick rejoin.
     */
    class QuitJob extends Job
            implements BizProcessor.SessionJob {
        //退出的SID
        int mSid;

        //是否已取消
        boolean mIsCancelled = false;

        QuitJob(int sid) {

            mSid = sid;
            YLog.info(this, "construct QuitJob %s", new Object[]{this});
        }

        public int sid() {
            return mSid;
        }

        public String toString() {
            return String.format("QuitJob(sid = %d)", new Object[]{Integer.valueOf(mSid)});
        }

        public void run() {
            if (mIsCancelled) {
                YLog.info(TAG, "quit job ignore for cancelled %d", new Object[]{Integer.valueOf(mSid)});
            } else {
                YLog.info(TAG, "leave channel sid = %d, %s", new Object[]{Integer.valueOf(mSid), this});
                // A failed write is only logged; time and sid are still stamped.
                if (!writeProto(ChannelProtoNative.toQuitSessionReq(mSid))) {
                    YLog.warn(TAG, "network invalid(not login), cancel quit %d", new Object[]{Integer.valueOf(mSid)});
                }
                // elapsedRealtime is monotonic, so the later interval check is not upset by
                // wall-clock changes.
                mLastQuitTime.set(SystemClock.elapsedRealtime());
                mLastQuitSid.set(mSid);
            }
        }

        //收到退出应答后调用
        public void onQuit(ChannelProtoParser.ChannelProto pro) {
            // Parsing and notifying happen on the main thread, and the job's own sid is reported
            // as the quit sid next to the ack's top sid.
            mHandler.post(new Runnable() {
                              public void run() {
                                  ChannelProtoParser.QuitSessionAck ack = ChannelProtoParser.QuitSessionAck.from(pro);
                                  int sid = mSid;
                                  YLog.info(TAG, "onQuit %d, notify and cleaned", new Object[]{Integer.valueOf(sid)});
                                  YLog.info(TAG, "on quit sid = %d, res = %s", new Object[]{ack.top_sid, ack.result});
                                  notifyResult(Channel.Msg.QUIT_SESSION_ACK, new Object[]{ack.result, ack.top_sid});
                                  notifyResult(Channel.Msg.QUIT_CHANNEL_NOTIFY, new Object[]{ack.top_sid, Integer.valueOf(sid)});
                                  mLastQuitTime.set(SystemClock.elapsedRealtime());
                                  mLastQuitSid.set(sid);
                              }
                          }
            );
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isCancelled() {
            return this.mIsCancelled;
        }

        public void onJoinReal(ChannelProtoParser.ChannelProto pro) {
            YLog.error(TAG, "wrong invoking, onJoinReal called in QuitJob.");
        }

        public void onJoin(ChannelProtoParser.ChannelProto pro) {
            YLog.error(TAG, "wrong invoking, onJoin called in QuitJob.");
        }
    }

    /**
     * Created for each sub-channel visit request. OnSubSessionChanged passes the ack result and
     * posts run(). On success, and if not cancelled, it queries the new sub's detail, stops
     * streams unrelated to it, and finishes video without a state change if no streams are left.
     */
    class PendingCloseJob extends Job {
        private final int mSid;
        private final State mState;
        /**
         * Written on the delivering thread by the ack handler and read in run() on the main
         * thread.
         */
        private volatile boolean mIsJoinSucceeded = false;
        private boolean mIsCancelled = false;

        public PendingCloseJob(int futureSid, State currentState) {
            mSid = futureSid;
            mState = currentState;

        }

        public void setSubSessionChangeAckResult(boolean success) {
            mIsJoinSucceeded = success;
            YLog.debug(this, "set sub session changed ack result : %b", new Object[]{Boolean.valueOf(success)});
        }

        public void run() {
            YLog.info(this, "run on join sub result : succeeded %B, cancelled %b", new Object[]{Boolean.valueOf(mIsJoinSucceeded), Boolean.valueOf(mIsCancelled)});
            if ((mIsJoinSucceeded) && (!mIsCancelled)) {
                int newSid = mSid;
                //重新查询sid详情
                queryDetail(newSid);
                YLog.info(TAG, "stop and clear unrelated streams of sid %d", new Object[]{Integer.valueOf(newSid)});
                mMediaProxy.stopAndClearUnrelatedStreams(newSid);

                if (FP.empty(current().video().streams())) {
                    current().video().finishWithoutChangeState();
                }
            }
        }

        public void cancel() {
            this.mIsCancelled = true;
        }

        public boolean isCancelled() {
            return this.mIsCancelled;
        }
    }

    /**
     * Static, so it reaches the processor only through mProcessor. It sends one join request,
     * delayed when rejoining a sid just quit. A 12 s timeout cancels it and reports TIMEOUT unless
     * an ack or join-real arrives first. onJoin finishes setup on success, and onJoinReal confirms
     * the sids and may force a sub change.
     */
    static class JoinJob extends Job implements BizProcessor.SessionJob {
        protected BizProcessor mProcessor;
        int mSid;
        int mSubSid;
        boolean mFirstJoin;
        boolean mStart;
        /**
         * Minimum gap between quitting a sid and sending a join to it again.
         */
        private final long JOIN_INTERVAL = TimeUnit.SECONDS.toMillis(3L);
        private final long RETRY = TimeUnit.SECONDS.toMillis(12L);
        /**
         * Cleared by cancel, so a delayed mJoinTask does nothing when it fires.
         */
        AtomicBoolean mRun = new AtomicBoolean(true);
        boolean mIsCancelled = false;
        final boolean KICK_OTHERS;

        /**
         * Fires RETRY ms after the request is sent. It cancels the job, then reports TIMEOUT with
         * this job's sid, firstJoin false and other-client 0.
         */
        Runnable mTimeout = new Runnable() {
            public void run() {
                mProcessor.cancelJoinJob();
                notifyResult(Channel.Msg.JOIN_SESSION_ACK, new Object[]{ChannelProtoParser.JoinSessionAck.Result.TIMEOUT, Integer.valueOf(sid()), Boolean.valueOf(false), Integer.valueOf(0)});
            }
        };

        private final Runnable mJoinTask = new Runnable() {
            public void run() {
                doRun();
            }
        };

        /**
         * Leaves sid and subsid at 0, with the kick flag on.
         */
        JoinJob(BizProcessor processor) {
            KICK_OTHERS = true;
            mProcessor = processor;
        }

        //构造JoinJob
        JoinJob(BizProcessor processor, int sid, int subsid, boolean firstJoin, boolean kickOthers) {

            // kickOthers fixes the flag in the request; see doRun for how it is encoded.
            mSid = sid;
            mSubSid = subsid;
            mFirstJoin = firstJoin;

            KICK_OTHERS = kickOthers;
            mProcessor = processor;
        }

        private void notifyResult(int msgId, Object... params) {
            mProcessor.notifyResult(msgId, params);
        }

        public int sid() {
            return mSid;
        }

        public String toString() {
            return String.format("JoinJob(sid = %d, sub = %d)", new Object[]{Integer.valueOf(mSid), Integer.valueOf(mSubSid)});
        }

        /**
         * If the sid is the last one quit and the quit was between 0 and 3 s ago, the request
         * waits out the rest. Example: a quit 1200 ms ago gives an 1800 ms delay. An interval of
         * 0, 3000 ms or more, or a different sid sends at once.
         */
        public void run() {
            BizProcessor processor = this.mProcessor;
            if (this.mSid == processor.mLastQuitSid.get()) {
                long interval = SystemClock.elapsedRealtime() - processor.mLastQuitTime.get();
                if ((interval < this.JOIN_INTERVAL) && (interval > 0L)) {
                    long delayMillis = this.JOIN_INTERVAL - interval;
                    YLog.info(TAG, "Delay post join task %d millis", new Object[]{Long.valueOf(delayMillis)});
                    processor.mHandler.postDelayed(this.mJoinTask, delayMillis);
                    return;
                }
            }
            YLog.info(TAG, "send join task immediately.");
            doRun();
        }

        private void doRun() {
            boolean ok = true;
            if (this.mRun.get()) {
                YLog.info(TAG, "join channel sid = %d, subsid = %d, kick=%B", new Object[]{Integer.valueOf(this.mSid), Integer.valueOf(this.mSubSid), Boolean.valueOf(this.KICK_OTHERS)});
                BizProcessor processor = mProcessor;
                if (this.mSubSid != 0) {
                    // A non-zero sub sid marks a forced join on the fresh state, which onJoinReal
                    // turns into changeSub.
                    mProcessor.current().setForceJoin(true);
                }
                processor.mChangeSubSession.reset();

                if (this.mSubSid == 0) {
                    ChannelStatis.beginJoin(this.mSid);
                } else {
                    ChannelStatis.beginJoin(this.mSid, this.mSubSid);
                }

                // The rejoin flag is !mFirstJoin. ok is always true here, so the last argument is
                // false when KICK_OTHERS is set and true otherwise.
                this.mStart = processor.writeProto(ChannelProtoNative.toJoinSessionReq(0, this.mSid, this.mSubSid, !this.mFirstJoin, this.KICK_OTHERS ? false : ok));
                //失败调用
                if (!this.mStart) {
                    YLog.warn(TAG, "failed to send join req for network invalid (not login)");
                    // notifyJoinResult cancels the job for this non-success result, so no timeout
                    // is posted.
                    notifyJoinResult(ChannelProtoParser.JoinSessionAck.Result.NETWORK_INVALID, Integer.valueOf(0), Boolean.valueOf(false), Integer.valueOf(0));
                } else {
                    processor.mHandler.postDelayed(this.mTimeout, this.RETRY);
                }
            }
        }

        private void error(int sid, ChannelProtoParser.JoinSessionAck.Result r, boolean firstJoin, int otherClient) {
            YLog.warn(TAG, "join err: sid=%d, res=%s, rejoin=%B, other client=%d", new Object[]{Integer.valueOf(sid), r, Boolean.valueOf(!firstJoin), Integer.valueOf(otherClient)});
            notifyJoinResult(r, Integer.valueOf(0), Boolean.valueOf(firstJoin), Integer.valueOf(otherClient));
        }

        //SessionJob接口实现
        //收到JoinSessionAck时调用
        public void onJoin(final ChannelProtoParser.ChannelProto pro) {
            // The timeout is removed at once on the receiving thread, before the main-thread work
            // is queued.
            removeTimeout();
            final BizProcessor processor = this.mProcessor;
            processor.mHandler.post(new Runnable() {
                public void run() {
                    // Network monitoring is registered on each ack, success or not; leave(int)
                    // removes it.
                    EventNotifyCenter.add(ConnectManager.class, processor.mNetMonitor);
                    ChannelProtoParser.JoinSessionAck ack = ChannelProtoParser.JoinSessionAck.from(pro);
                    int sid = ack.top_sid;//根会话id
                    int asid = ack.asid;
                    ChannelStatis.endJoin(ack.result == ChannelProtoParser.JoinSessionAck.Result.SUCCESS, sid, asid);
                    YLog.info(TAG, "on join: top sid = %d, asid = %d, result = %s, timestamp %s, uid = %d", new Object[]{Integer.valueOf(sid), Integer.valueOf(asid), ack.result, ack.time_stamp, Integer.valueOf(LoginInfo.getInstance().getUid())});

                    // Success needs the SUCCESS result together with a non-zero top sid or asid.
                    if (((sid != 0) || (asid != 0)) && (ack.result == ChannelProtoParser.JoinSessionAck.Result.SUCCESS)) {
                        State cur = processor.current();
                        cur.setSids(sid, asid);
                        //媒体服务器通讯时的时间戳
                        cur.mTimeStamp = ack.time_stamp;
                        //媒体代理服务器的信息
                        cur.mServers = BizProcessor.toServers(ack.media_proxy);

                        //设置文本聊天方式
                        processor.setMethod(ack.text_chat);
                        //启动媒体服务
                        processor.startMediaService(cur.mServers, cur.mRootSid, cur.currentSid(), cur.mTimeStamp);

                        //策略/文本,开启
                        processor.startLogic();

                        processor.mDataProtos.querySessionRole();

                        // Reports the state's first-join flag, not this job's.
                        notifyJoinResult(ack.result, Integer.valueOf(sid), Boolean.valueOf(cur.mFirstJoin), Integer.valueOf(0));
                    } else {
                        // Failure goes through error(), which cancels the job through
                        // notifyJoinResult and reports root sid 0.
                        error(sid, ack.result, false, ack.other_client_type);
                    }
                }
            });
        }

        //收到JoinSessionReal时调用
        public void onJoinReal(ChannelProtoParser.ChannelProto pro) {
            // The timeout is removed before posting, the same as in onJoin.
            removeTimeout();
            final BizProcessor processor = this.mProcessor;
            processor.mHandler.post(new Runnable() {
                public void run() {
                    ChannelProtoParser.JoinSessionReal ack = ChannelProtoParser.JoinSessionReal.from(pro);
                    int sid = ack.top_sid;
                    int asid = ack.asid;
                    State cur = processor.current();
                    YLog.info(TAG, "on join real: sid = %d, asid = %d, uid = %d, mSid = %d", new Object[]{ack.top_sid, ack.asid, Integer.valueOf(LoginInfo.getInstance().getUid()), Integer.valueOf(mSid)});
                    //如果已经取消直接跳出
                    if (mIsCancelled) {
                        YLog.info(TAG, "ignore for cancelled. sid %d asid %d", new Object[]{Integer.valueOf(sid), Integer.valueOf(asid)});
                    }
                    //验证id是否正确
                    else if ((mSid != sid) && (mSid != asid)) {
                        YLog.info(TAG, "Inconsistent join real sid,neither one of incoming (%d %d) != expecting %d, ignored.", new Object[]{Integer.valueOf(asid), Integer.valueOf(sid), Integer.valueOf(mSid)});
                    } else {
                        cur.setSids(sid, asid);
                        // Writes the joined top sid into the sentinel root's detail, so find() no
                        // longer logs its root-sid error.
                        processor.mRoot.mDetail.sid = sid;
                        YLog.info(TAG, "in onJoinReal, sid = %d", new Object[]{Integer.valueOf(sid)});

                        //开启统计服务
                        processor.mAnalyzer.start();
                        //网络恢复后恢复媒体服务
                        if ((processor.mNetMonitor.waitRecover()) && (!cur.isPause())) {
                            YLog.info(TAG, "recover media service");
                            processor.resume(cur);
                        }
                        //查询频道信息
                        processor.querySessionFace();
                        YLog.info(TAG, "onJoinReal, cur.forceJoin = %b, mSubSid = %d", new Object[]{Boolean.valueOf(cur.forceJoin()), Integer.valueOf(mSubSid)});

                        //强制加入时触发子会话切换
                        if ((cur.forceJoin()) && (mSubSid != 0)) {
                            //有可能强制加入的频道是根频道
                            if (mSubSid == mSid) {
                                YLog.info(TAG, "same root sid and sub sid : %d", new Object[]{Integer.valueOf(mSubSid)});
                            }
                            YLog.info(TAG, "Forced join, manually change sub sid = %d", new Object[]{Integer.valueOf(mSubSid)});
                            // Passes forceJoin true so the visit goes out even when the state
                            // already shows this sub.
                            processor.changeSub(mSubSid, null, true);
                        }
                    }
                }
            });
        }

        public void onQuit(ChannelProtoParser.ChannelProto pro) {
            YLog.error(TAG, "JoinJob.onQuit called, should not reach here.");
        }

        /**
         * Any non-success result cancels the job before reporting. Success leaves it as mJoinJob.
         */
        private void notifyJoinResult(ChannelProtoParser.JoinSessionAck.Result result, Integer rootSid, Boolean firstJoin, Integer otherClient) {
            if (result != ChannelProtoParser.JoinSessionAck.Result.SUCCESS) {
                mProcessor.cancelJoinJob();
            }
            notifyResult(Channel.Msg.JOIN_SESSION_ACK, new Object[]{result, rootSid, firstJoin, otherClient});
        }

        private BizProcessor.JoinJob removeTimeout() {
            mProcessor.mHandler.removeCallbacks(mTimeout);
            return this;
        }

        //取消任务
        public void cancel() {
            // mRun false stops a queued delayed run. Removing the timeout means it cannot report
            // TIMEOUT later.
            this.mIsCancelled = true;
            this.mRun.set(false);
            removeTimeout();
        }

        public boolean isCancelled() {
            return this.mIsCancelled;
        }
    }

    /**
     * Common interface of JoinJob and QuitJob for the three ack callbacks. Each job logs an error
     * for the callbacks that do not apply to it.
     */
    static abstract interface SessionJob {
        //最大重试次数
        public static final int MAX_RETRY = 2;

        public abstract int sid();

        public abstract void onJoin(ChannelProtoParser.ChannelProto pro);

        public abstract void onQuit(ChannelProtoParser.ChannelProto pro);

        public abstract void onJoinReal(ChannelProtoParser.ChannelProto pro);
    }

    /**
     * Serializable pair of root sid and sub sid, stored through the pending-request accessors.
     */
    public static class JoinRequest implements Serializable {
        private static final long serialVersionUID = 4794798035714050718L;
        public int sid;
        public int subsid;

        public JoinRequest(int sid, int subsid) {
            this.sid = sid;
            this.subsid = subsid;
        }
    }
}
