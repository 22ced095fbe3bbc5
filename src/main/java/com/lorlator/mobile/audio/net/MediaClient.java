/*
 * Keeps an audio session's connections to the media servers and picks which one carries each
 * packet: a ConnBizUnit on a private NetworkLooper maintains UDP prime and slave links plus a TCP
 * link, and an optional P2pPuncher tries a direct peer link. connect() builds the looper and
 * ConnBizUnit, and disconnect() tears them down; login info, the address reget listener and
 * front-end listeners must be set before connect(), which otherwise throws. State reports from
 * ConnBizUnit pass through mMediaStateListener, which swaps the link references under
 * mLinkStateGuard and forwards changes to the external listener. Outgoing data goes through
 * sendImpl, and incoming extra data is routed by uri to registered handlers or unwrapped from a
 * transmission envelope. Timer tasks on the looper start or stop punching and, on the caller side,
 * re-check every 20 seconds whether the p2p link beats the prime link.
 */
package com.lorlator.mobile.audio.net;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.IDataSource;
import com.lorlator.mobile.audio.ITaskScheduler;
import com.lorlator.mobile.audio.statistics.outlet.IConnectionStat;
import com.lorlator.mobile.audio.statistics.outlet.LinkStatItem;
import com.lorlator.mobile.audio.statistics.outlet.P2pPing3Stat;
import com.lorlator.mobile.conn.ConnBizUnit;
import com.lorlator.mobile.conn.ILinkDataHandler;
import com.lorlator.mobile.conn.IMediaNetworkListener;
import com.lorlator.mobile.conn.LoginInfo;
import com.lorlator.mobile.conn.MediaLink;
import com.lorlator.mobile.conn.p2p.IP2pConnListener;
import com.lorlator.mobile.conn.p2p.IPunchListener;
import com.lorlator.mobile.conn.p2p.P2pPuncher;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.mediasdk.IPInfo;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.video.network.NetworkLooper;
import com.lorlator.mobile.video.network.TimerTask;
import com.lorlator.mobile.video.protocol.PMediaTransmissionData;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.protocol.UriDataHandler;
import com.lorlator.mobile.video.protocol.p2p.PeerP2pCloseCmd;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client for the media service.
 *
 * MediaClient handles the following things:
 *
 *  - connections to the media service addresses:
 *    1. prime and slave UDP links;
 *    2. one TCP link, used when the UDP links are down
 *  - p2p punching and choosing between the p2p link and the prime link
 *
 * Caller must call connect to enable the network service, and must call
 * disconnect after using this object.
 */
public class MediaClient
        implements IDataSource, IConnectionStat, IPunchListener {
    private static final String TAG = "yy-audio";

    /** parent client supplied external listener */
    private IMediaNetworkListener mExternalListener;

    /**
     * Supplies uid and sid to the puncher and uid and subSid to the p2p close command; it cannot
     * change once connect() has run, because setLoginInfo throws after that.
     */
    private LoginInfo mLoginInfo;
    /**
     * Handed to ConnBizUnit in connect(); a later call to setMediaAddrs after connect also pushes
     * the list through onReSetAddress.
     */
    private List<IPInfo> mMediaAddrs;

    /** normally 1, may be changed to 2. */
    private int mConnectionNumber = 1;

    /**
     * Created in connect() and nulled in disconnect(); kTaskScheduler posts into it, so a timer
     * task posted before connect or after disconnect is only logged and dropped.
     */
    private NetworkLooper mLooper;
    private ConnBizUnit mConnBiz;

    /**
     * The puncher object exists while a punch is being tried or used, while mP2pLink below is set
     * only after onPunchSucceed; sendImpl looks at mP2pLink alone, so data goes peer to peer only
     * after a successful punch.
     */
    private P2pPuncher mP2pPuncher;
    private IP2pConnListener mP2pConnListener;
    /**
     * Only the caller side schedules the periodic link quality check once its puncher is created.
     */
    private boolean mIsCaller = false;
    private boolean mIsP2pEnabled = false;
    /**
     * When true, voice data that went out over p2p is also sent over the server links.
     */
    private boolean mSendViaBothLink = false;

    /**
     * Set at the end of connect() and cleared in disconnect(); the setters that must precede
     * connect() test it.
     */
    private boolean mStarted = false;

    private IRequestMSListener mMSRegetListener;

    /**
     * Guards the link references, mMediaState and the rtt fields; the link fields are also
     * volatile because checkIfUseP2pLink and onPunchFailed read them without taking the lock.
     */
    final Object mLinkStateGuard = new Object();
    /**
     * Stays -1 until ConnBizUnit reports a state; isConnected counts only states 2 and 3 as
     * connected.
     */
    int mMediaState = -1;
    volatile MediaLink mPrimeLink = null;
    volatile MediaLink mSlaveLink = null;
    volatile MediaLink mTCPLink = null;
    volatile P2pPuncher mP2pLink = null;
    /**
     * Group code of the last logged-in prime link. It is reset to 0 on disconnect, so the next
     * login with a nonzero code fires onFrontEndChanged again.
     */
    private int mPrimeFrontEndCode = 0;

    private AudioIntefaces.IPlayLossRate mPlayLossRateProvider;

    /**
     * Returns true when the direct link should carry voice. A quality of -1 means the link or
     * puncher is absent or not yet measured. When both values are known, a lower value counts as
     * better.
     */
    private boolean checkIfUseP2pLink() {
        boolean useP2pLink = false;

        int primeLinkQuality = -1;
        if (mPrimeLink != null) {
            primeLinkQuality = mPrimeLink.getLinkQualityChecker().getLinkQuality();
        }

        int p2pLinkQuality = -1;
        if (mP2pPuncher != null && mP2pPuncher.isStarted()) {
            p2pLinkQuality = mP2pPuncher.getQualityChecker().getLinkQuality();
        }

        if (p2pLinkQuality == -1) {
            useP2pLink = false; // can't check yet... give turn server a try.
        } else if (primeLinkQuality == -1) {
            useP2pLink = true; // can't check either, give p2p a try.
        } else if (p2pLinkQuality >= 0 && primeLinkQuality >= 0) {
            // 1. quality not higher than 120, go with p2p.
            // 2. quality of p2p are 1.5 times better than prime link, go with
            // p2p.
            // 3. otherwise, use the prime link, unless p2p is already in use
            // and the play loss rate is low.
            if (p2pLinkQuality > 120 && p2pLinkQuality >= (primeLinkQuality * 2 / 3)) {
                // Reached when the p2p quality is above 120 and at least two thirds of the prime
                // quality, using integer division. For example, p2p 150 and prime 200 gives a
                // bound of 400/3 = 133; since 150 >= 133, prime is chosen. With prime 240 the
                // bound is 160, so p2p wins in the else branch.
                useP2pLink = false;

                // Hysteresis: a p2p link already in use is kept while play loss stays under 5%.
                // Without a loss provider, the prime link is chosen.
                if (mP2pPuncher.isP2pModeStarted() && mPlayLossRateProvider != null) {
                    float playLossRate = mPlayLossRateProvider.getPlayLossRate();
                    Log.i("yy-p2p", "playlossrate=" + playLossRate);
                    if (playLossRate < 0.05f) {
                        useP2pLink = true;
                    }
                }
            } else {
                useP2pLink = true;
            }
        }

        return useP2pLink;
    }

    private TimerTask mCheckLinkQualityTask = null;
    private void scheduleCheckLinkQuality() {
        // The task reposts itself from its own timeout, so the check repeats every 20 s. The field
        // always holds the latest instance, which is the one disconnect removes.
        mCheckLinkQualityTask = new TimerTask(20000L) {
            @Override
            public void onTimeout() {
                boolean useP2pLink = checkIfUseP2pLink();
                if (mP2pPuncher != null) {
                    // The decision is exchanged with the peer every round; p2p mode is left
                    // locally only when prime is preferred and p2p mode is active.
                    mP2pPuncher.exchangeP2pLinkInfo(useP2pLink);

                    if (!useP2pLink && mP2pPuncher.isP2pModeStarted())
                        mP2pPuncher.stopUsingP2pLink();
                }

                scheduleCheckLinkQuality();
            }
        };
        kTaskScheduler.postTask(mCheckLinkQualityTask);
    }

    private TimerTask mEnablePuncherTask = null;
    private TimerTask mDisablePunchTask = null;

    /**
     * Creates the puncher 500 ms later, on the looper, if the conditions still hold then;
     * otherwise the task does nothing. It runs again on each state-2 report and after a punch
     * failure that leaves the puncher stopped.
     */
    private void scheduleEnablePuncher() {
        mEnablePuncherTask = new TimerTask(500L) {
            @Override
            public void onTimeout() {
                // Punching needs a logged-in prime link, and the null check keeps a second puncher
                // from replacing a live one.
                if (mIsP2pEnabled && mP2pPuncher == null &&
                      mPrimeLink != null && mPrimeLink.isLogined()) {
                    mP2pPuncher = new P2pPuncher(mLooper, mLoginInfo.uid, mLoginInfo.sid, MediaClient.this);
                    // The punch goes toward the prime link's server address, whose integer IP is
                    // turned into a string first.
                    InetSocketAddress addr = new InetSocketAddress(
                            Utils.getIpString(mPrimeLink.kIP), mPrimeLink.kPort);
                    mP2pPuncher.startPunch(addr, mIsCaller);
                    // Data arriving on the p2p socket is fed into the same uri dispatcher as the
                    // server links.
                    mP2pPuncher.setExtraDataHandler(mDataHandler);
                    mP2pPuncher.setRttProvider(kRttMsProvider);
                    // The null check stops a rebuilt puncher from starting a second quality loop
                    // beside the one already running.
                    if (mIsCaller && mCheckLinkQualityTask == null) {
                        scheduleCheckLinkQuality();
                    }
                }
            }
        };
        kTaskScheduler.postTask(mEnablePuncherTask);
    }

    /**
     * Only marks the current puncher failed after 500 ms; the resulting onPunchFailed callback
     * handles listeners and cleanup.
     */
    private void scheduleDisablePuncher() {
        mDisablePunchTask = new TimerTask(500L) {
            @Override
            public void onTimeout() {
                if (mP2pPuncher != null)
                    mP2pPuncher.punchFail();
            }
        };
        kTaskScheduler.postTask(mDisablePunchTask);
    }

    public MediaClient(IMediaNetworkListener listener) {
        mExternalListener = listener;
    }

    public void setLoginInfo(LoginInfo info) {
        if (mStarted) {
            throw new IllegalStateException("can't set login info after connect().");

        }
        mLoginInfo = info;
    }

    public void setIsCaller(boolean isCaller) {
        mIsCaller = isCaller;
    }

    /**
     * Punch tasks are scheduled only when the enable flag actually flips, so repeated calls with
     * the same value only update the send-both-links option.
     */
    public void enableP2p(boolean enable, boolean sendViaBothLink) {
        Log.e("yy-p2p", "enable p2p enable=" + enable + ",mIsP2pEnabled=" + mIsP2pEnabled);
        if (enable != mIsP2pEnabled) {
            mIsP2pEnabled = enable;
            if (enable) {
                scheduleEnablePuncher();
            } else {
                scheduleDisablePuncher();
            }
        }
        mSendViaBothLink = sendViaBothLink;
    }

    public void setP2pConnListener(IP2pConnListener listener) {
        mP2pConnListener = listener;
    }

    /**
     * Before connect() the list is only stored for ConnBizUnit's constructor; afterwards it is
     * stored and also sent through the reset path at once.
     */
    public void setMediaAddrs(List<IPInfo> msList) {
        if (!mStarted) {
            mMediaAddrs = msList;
        } else {
            mMediaAddrs = msList;
            if (mConnBiz != null) {
                mConnBiz.onReSetAddress(msList);
            }
        }
    }

    public void setMediaAddrsRegetListener(IRequestMSListener listener) {
        if (mStarted) {
            throw new IllegalStateException("can't set MS reget listener after connect().");
        }
        mMSRegetListener = listener;
    }

    /**
     * Both reget and reset calls do nothing before connect() or after disconnect(), when mConnBiz
     * is null.
     */
    public void setReGetMediaAddrs(List<IPInfo> msList) {
        if (mConnBiz != null) {
            Log.i(TAG, "[media-client]set ReGet media addrs:" + msList);
            mConnBiz.onReGetAddress(msList);
        }
    }

    public void setReSetMediaAddrs(List<IPInfo> msList) {
        if (mConnBiz != null) {
            Log.e(TAG, "[media-client]set ReSet media addrs:" + msList);
            mConnBiz.onReSetAddress(msList);
        }
    }

    /**
     * Values other than 1 or 2 are ignored; an accepted value is kept for connect() and, when
     * already connected, applied at once.
     */
    public void setConnectionNumber(int count) {
        if (count == 1 || count == 2) {
            mConnectionNumber = count;
            if (mConnBiz != null) {
                mConnBiz.setConnectionNumber(count);
            }
        }
    }

    public void setPlayLossRateProvider(AudioIntefaces.IPlayLossRate provider) {
        mPlayLossRateProvider = provider;
    }

    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public boolean isConnected() {
        synchronized (mLinkStateGuard) {
            return (mMediaState == 2
                    || mMediaState == 3);
        }
    }

    /**
     * Notified from mMediaStateListener when the prime link's group code changes; the list is
     * cleared on disconnect, so listeners must be added again before the next connect.
     */
    private ArrayList<IDataSource.IFrontEndSvrListener> mFrontEndListeners = new ArrayList<IDataSource.IFrontEndSvrListener>();

    public void addFrontEndSvrListener(IDataSource.IFrontEndSvrListener listener) {
        if (mStarted) {
            throw new IllegalStateException(
                    "front end svr listener MUST be registered before connect.");
        }
        // The same listener added twice is kept once.
        if (!mFrontEndListeners.contains(listener)) {
            mFrontEndListeners.add(listener);
        }
    }

    /**
     * The looper is started before ConnBizUnit is built on it, and the state listener and reget
     * listener are set before ConnBizUnit.start().
     */
    public synchronized void connect() {
        if (mStarted) {
            throw new IllegalStateException("can't connect again after connect().");
        }

        // Resets the state left as 0 by a previous disconnect to "no report yet".
        mMediaState = -1;
        mLooper = new NetworkLooper("media-client");
        mLooper.start();

        mConnBiz = new ConnBizUnit(mLooper, mLoginInfo, mMediaAddrs);
        mConnBiz.setConnectionNumber(mConnectionNumber);
        mConnBiz.setMediaNetworkListener(mMediaStateListener);
        mConnBiz.setMediaAddrsRegetListener(mMSRegetListener);
        mConnBiz.start();

        mStarted = true;
    }

    public synchronized void disconnect() {
        if (!mStarted) {
            Log.w(TAG, "[media-client]duplicate disconnect triggered.");
            return;
        }
        // Link references are cleared first under the guard, so concurrent sends and stat queries
        // find no link while ConnBizUnit shuts down.
        synchronized (mLinkStateGuard) {
            mTCPLink = null;
            mSlaveLink = null;
            mPrimeLink = null;
            mP2pLink = null;
        }

        // ConnBizUnit is marked closing before its looper stops and is closed only afterwards.
        mConnBiz.markClosing();
        mLooper.stop();
        mLooper = null;
        mConnBiz.close();
        mConnBiz = null;
        mStarted = false;

        // The state is set to 0 directly, without a callback to the external listener.
        mMediaState = 0;
        mFrontEndListeners.clear();
        mPrimeFrontEndCode = 0;

        // Stopping the puncher and clearing the field means a pending enable task finds no puncher
        // and may start a new one only if its conditions hold.
        if (mP2pPuncher != null) {
            mP2pPuncher.stopPunch();
            mP2pPuncher = null;
        }
        if (mCheckLinkQualityTask != null) {
            kTaskScheduler.removeTask(mCheckLinkQualityTask);
            mCheckLinkQualityTask = null;
        }
        if (mEnablePuncherTask != null) {
            kTaskScheduler.removeTask(mEnablePuncherTask);
            mEnablePuncherTask = null;
        }
        if (mDisablePunchTask != null) {
            kTaskScheduler.removeTask(mDisablePunchTask);
            mDisablePunchTask = null;
        }
    }

    /**
     * Picks links in a fixed order: p2p first when allowed and established, then prime and slave
     * both, then TCP only if nothing before it succeeded. Each send rewinds the buffer to position
     * 0, so the same bytes go out on every link. With mSendViaBothLink false, a successful p2p
     * send returns at once and the server links get nothing.
     */
    private boolean sendImpl(ByteBuffer data, boolean canUseP2p) {
        boolean ret = false;
        synchronized (mLinkStateGuard) {
            if (canUseP2p && mP2pLink != null) {
                ((Buffer) data).position(0);
                ret = mP2pLink.sendData(data);
                if (ret && !mSendViaBothLink)
                    return ret;
            }
            if (mPrimeLink != null && mPrimeLink.isLogined()) {
                ((Buffer) data).position(0);
                ret |= mPrimeLink.send(data);
            }
            if (mSlaveLink != null && mSlaveLink.isLogined()) {
                ((Buffer) data).position(0);
                ret |= mSlaveLink.send(data);
            }
            // Because ret already holds any UDP or p2p success, TCP is used only as a fallback
            // when every earlier send failed or was skipped.
            if (!ret && mTCPLink != null && mTCPLink.isLogined()) {
                ((Buffer) data).position(0);
                ret |= mTCPLink.send(data);
            }
        }
        return ret;
    }

    /**
     * send data over the media links, never over p2p
     *
     * @param data
     * @return true if send success otherwise failed
     */
    @Override
    public boolean send(ByteBuffer data) {
        return sendImpl(data, false);
    }

    /**
     * send voice data, over the p2p link if there is one
     *
     * @param data
     * @return true if send success otherwise failed
     */
    @Override
    public boolean sendVoiceData(ByteBuffer data) {
        return sendImpl(data, true);
    }

    /**
     * Routes timer tasks into the current looper, so every task this class schedules runs on the
     * looper's thread.
     */
    public final ITaskScheduler kTaskScheduler = new ITaskScheduler() {
        @Override
        public void postTask(TimerTask task) {
            if (mLooper != null) {
                mLooper.addTask(task);
            } else {
                Log.e(TAG, "[mediaclient]no looper yet, post task failed:" + task);
            }
        }

        @Override
        public void removeTask(TimerTask task) {
            if (mLooper != null) {
                Log.d(TAG, "[mediaclient]a timer task removed:" + task);
                mLooper.removeTask(task);
            } else {
                Log.e(TAG, "[mediaclient]no looper yet, remove task failed:" + task);
            }
        }
    };

    /**
     * Reports mCurLinkRtt, which kLastRttListener keeps up to date; it is volatile so this getter
     * reads it without the lock.
     */
    public final AudioIntefaces.IConnectionStatusRender kConnRttRender = new AudioIntefaces.IConnectionStatusRender() {
        @Override
        public int getMediaMaxRtt() {
            return mCurLinkRtt;
        }
    };

    /**
     * Prefers the prime link's latest rtt and falls back to the slave link; it returns -1 when
     * neither is logged in. It is given to the puncher when it is created.
     */
    public final IRttProvider kRttMsProvider = new IRttProvider() {
        @Override
        public int getLatestRttMS() {
            int rtt = -1;
            synchronized (mLinkStateGuard) {
                if (mPrimeLink != null && mPrimeLink.isLogined()) {
                    rtt = mPrimeLink.getLatestRttMS();
                } else if (mSlaveLink != null && mSlaveLink.isLogined()) {
                    rtt = mSlaveLink.getLatestRttMS();
                }
            }
            return rtt;
        }
    };

    /**
     * Last rtt reported per link, reset to 0 when a link logs in; 0 means no report yet.
     */
    private int mCurPrimeLinkRtt = 0;
    private int mCurSlaveLinkRtt = 0;
    private int mCurP2pLinkRtt = 0;
    private volatile int mCurLinkRtt = 0;
    /**
     * Keeps mCurLinkRtt near the larger rtt among the live links. A prime report of 80 with a
     * logged-in slave at 50 sets it to 80. If the slave is at 0, meaning no report yet, the value
     * is left alone. A later slave report of 120, which is above 80, raises it to 120. An active
     * p2p rtt above the value replaces it.
     */
    public final ILastRttListener kLastRttListener = new ILastRttListener() {
        @Override
        public void onLatestRtt(MediaLink link, int rtt) {
            synchronized (mLinkStateGuard) {
                if (mPrimeLink == link) {
                    mCurPrimeLinkRtt = rtt;
                    if (mSlaveLink != null && mSlaveLink.isLogined()) {
                        if (mCurSlaveLinkRtt > 0 && mCurSlaveLinkRtt < mCurPrimeLinkRtt) {
                            mCurLinkRtt = mCurPrimeLinkRtt;
                        }
                    } else {
                        mCurLinkRtt = mCurPrimeLinkRtt;
                    }

                    if (mP2pPuncher != null && mP2pPuncher.isP2pModeStarted()) {
                        mCurP2pLinkRtt = mP2pPuncher.latestRTT();
                        if (mCurP2pLinkRtt > mCurLinkRtt) {
                            mCurLinkRtt = mCurP2pLinkRtt;
                        }
                    }
                } else if (mSlaveLink == link) {
                    mCurSlaveLinkRtt = rtt;
                    if (mCurSlaveLinkRtt > mCurPrimeLinkRtt) {
                        mCurLinkRtt = mCurSlaveLinkRtt;
                    }
                }
            }
        }
    };

    // -------------------------------------------------------------------
    // uri dispatcher handling
    // -------------------------------------------------------------------
    private final ILinkDataHandler mDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            // A handler registered for a uri takes priority, so the wrapper uri below is unpacked
            // internally only when no handler is registered for it.
            UriDataHandler handler = mUriHandlers.get(uri);
            if (handler != null) {
                handler.onData(uri, data, true);
            } else {
                // media transmission wrapper
                if (uri == 3584514) {
                    // Any other unregistered uri is dropped without logging.
                    mMediaTransDataHandler.onData(uri, data, true);
                }
            }
        }
    };

    /**
     * Unwraps the transmission envelope: the first 22 bytes are the envelope header, and the rest
     * is an inner message dispatched by its own uri.
     */
    private UriDataHandler mMediaTransDataHandler = new UriDataHandler() {
        @Override
        public void onData(int uri, ByteBuffer data, boolean toDispatch) {
            // Anything shorter than the header cannot hold an inner message and is dropped.
            if (data == null || data.limit() < 22) {
                Log.w(TAG, "[mediaclient]PMediaTransmission msg too short, dropped");
                return;
            }
            // The unmarshalled envelope is used here only to log its source and destination.
            PMediaTransmissionData trans = PMediaTransmissionData.unmarshall(data);
            Log.d(TAG, "[mediaclient]recv PMediaTransmission msg:" + trans.src+" -> "+trans.dst);
            // skip the leading tag
            ((Buffer) data).rewind();
            // The original buffer is rewound and set to little-endian before the header is
            // skipped.
            data.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) data).position(22); // simple hack for unmarshall PUri
            // The bytes after the header are copied into a new buffer, so a 30-byte message yields
            // an 8-byte inner buffer with its own position.
            ByteBuffer bb = ByteBuffer.allocate(data.limit() - 22);
            bb.put(data);
            ((Buffer) bb).rewind();
            // Only the inner uri is peeked here; each target parses the body itself.
            int internalUri = ProtoHeaders.peekUri(bb);

            switch (internalUri) {
            // The remote side's close request is acted on only while the local puncher is started.
            case 4:
                // remote side closed p2p
                if (mP2pPuncher != null) {
                    Log.i("yy-p2p", "[video-client]stop p2p from remote!!!");
                    if (mP2pPuncher.isStarted()) {
                        mP2pPuncher.remotePunchFail();
                    }
                }
                break;

            // Handed to the puncher as-is; it is ignored when no puncher exists.
            case 5376770:
            {
                if (mP2pPuncher != null) {
                    mP2pPuncher.onData(internalUri, bb, true);
                }
                break;
            }

            // Dispatched to a registered handler with toDispatch false, unlike direct link data,
            // which passes true.
            case 5379074:
            {
                UriDataHandler handler = mUriHandlers.get(internalUri);
                if (handler != null) {
                    handler.onData(internalUri, bb, false);
                }
                break;
            }

            default:
                Log.w(TAG, "unrecognized uri in PMediaTransmission uri=" + internalUri);
                break;
            }
        }
    };

    /**
     * A concurrent map lets regUriHandler and clearUriHandlers run beside dispatch on the looper
     * without extra locking.
     */
    private final ConcurrentHashMap<Integer, UriDataHandler> mUriHandlers = new ConcurrentHashMap<Integer, UriDataHandler>();

    /**
     * register a uri handler to dispatcher, a null handler removes it
     *
     * @param uri
     * @param handler
     */
    @Override
    public void regUriHandler(int uri, UriDataHandler handler) {
        // Passing a null handler unregisters the uri, and a later registration for the same uri
        // replaces the earlier one.
        if (handler != null) {
            mUriHandlers.put(uri, handler);
        } else {
            mUriHandlers.remove(uri);
        }
    }

    public void clearUriHandlers() {
        mUriHandlers.clear();
    }

    /**
     * Applies each ConnBizUnit state report. State 2 takes the prime and slave links, state 3
     * takes the TCP link, and states 0 and 1 drop all server links.
     */
    private final IMediaNetworkListener mMediaStateListener = new IMediaNetworkListener() {
        @Override
        public void onStateChange(int newState) {
            boolean needNotify = false;
            synchronized (mLinkStateGuard) {
                // The external listener hears only real changes, but the link refresh below runs
                // on every report, including repeats.
                if (mMediaState != newState) {
                    needNotify = true;
                }
                mMediaState = newState;

                if (newState == 2) {
                    // The TCP reference is cleared here, so sendImpl uses the UDP links alone in
                    // this state.
                    mPrimeLink = mConnBiz.primeLink();
                    mSlaveLink = mConnBiz.slaveLink();
                    mTCPLink = null;

                    if (mPrimeLink != null && mPrimeLink.isLogined()) {
                        mPrimeLink.setExtraDataHandler(mDataHandler);
                        mPrimeLink.setLastRttListener(kLastRttListener);
                        mCurPrimeLinkRtt = 0;
                        mCurLinkRtt = 0;
                        // Front-end listeners fire only when the prime link's group code differs
                        // from the one seen last.
                        if (mPrimeFrontEndCode != mPrimeLink.kGroupCode) {
                            mPrimeFrontEndCode = mPrimeLink.kGroupCode;
                            for (IDataSource.IFrontEndSvrListener listener : mFrontEndListeners) {
                                listener.onFrontEndChanged();
                            }
                        }
                    }

                    if (mSlaveLink != null && mSlaveLink.isLogined()) {
                        mSlaveLink.setExtraDataHandler(mDataHandler);
                        mSlaveLink.setLastRttListener(kLastRttListener);
                        mCurSlaveLinkRtt = 0;
                        mCurLinkRtt = 0;
                    }

                    // The local IP is refreshed before the punch is scheduled.
                    NetworkUtil.refreshAndGetLocalIp();
                    scheduleEnablePuncher();
                } else if (newState == 3) {
                    // In this state only the TCP link is kept, and it gets the same data handler
                    // and rtt listener as the UDP links.
                    mPrimeLink = mSlaveLink = null;
                    mTCPLink = mConnBiz.tcpLink();
                    mTCPLink.setExtraDataHandler(mDataHandler);
                    mTCPLink.setLastRttListener(kLastRttListener);
                } else if (newState == 1) {
                    mPrimeLink = mSlaveLink = mTCPLink = null;
                } else if (newState == 0) {
                    mPrimeLink = mSlaveLink = mTCPLink = null;
                }
            }

            // The external listener is called after the lock is released.
            if (needNotify && mExternalListener != null) {
                mExternalListener.onStateChange(mMediaState);
            }
        }
    };

    /**
     * get connection statistics
     *
     * @return one item per logged-in link and the p2p link
     */
    @Override
    public List<LinkStatItem> getConnectionStat() {
        // Returns one item per logged-in server link plus one for an established p2p link; the
        // list is empty when nothing is up.
        ArrayList<LinkStatItem> connStatList = new ArrayList<LinkStatItem>();
        synchronized (mLinkStateGuard) {
            if (mPrimeLink != null && mPrimeLink.isLogined()) {
                LinkStatItem item = getConnStats(mPrimeLink);
                connStatList.add(item);
            }

            if (mSlaveLink != null && mSlaveLink.isLogined()) {
                LinkStatItem item = getConnStats(mSlaveLink);
                connStatList.add(item);
            }

            if (mTCPLink != null && mTCPLink.isLogined()) {
                LinkStatItem item = getConnStats(mTCPLink);
                connStatList.add(item);
            }

            if (mP2pLink != null) {
                LinkStatItem item = new LinkStatItem();
                SocketAddress peerAddr = mP2pLink.peerAddr();
                if (peerAddr instanceof InetSocketAddress) {
                    InetSocketAddress inetAddr = (InetSocketAddress) peerAddr;
                    // The peer's address bytes are read as a little-endian int into the ip field.
                    ByteBuffer bb = ByteBuffer.wrap(inetAddr.getAddress().getAddress());
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    item.ip = bb.getInt();
                    item.udpPort = inetAddr.getPort();
                }
                item.udpConnected = true;
                item.udpBytesRead = mP2pLink.bytesRead();
                item.udpBytesWrite = mP2pLink.bytesWrite();
                // no rtt statistics for the p2p link
                item.rttMS = -1;
                item.rttRS = -1;
                connStatList.add(item);
            }
        }
        return connStatList;
    }

    /**
     * Fills the TCP or UDP byte counters depending on the link type, and reports udpConnected
     * false for TCP.
     */
    private LinkStatItem getConnStats(MediaLink link) {
        LinkStatItem item = new LinkStatItem();
        item.ip = link.kIP;
        if (link.kIsTcp) {
            item.tcpPort = link.kPort;
            item.udpConnected = false;
            item.tcpBytesRead = link.bytesRead();
            item.tcpBytesWrite = link.bytesWrite();
        } else {
            item.udpPort = link.kPort;
            item.udpConnected = true;
            item.udpBytesRead = link.bytesRead();
            item.udpBytesWrite = link.bytesWrite();
        }
        item.rttMS = link.getRttMS();
        item.rttRS = link.getRTTRS();
        Log.v(TAG, "## media client get RTT MS:" + item.rttMS + ", RTT RS:" + item.rttRS);
        return item;
    }

    /**
     * get send and recv packet counts of the prime link
     * @param stat
     */
    @Override
    public void getPacketSendRecvStat(IConnectionStat.PacketStat stat) {
        // Reports zeros rather than stale counts when the prime link is not logged in.
        synchronized (mLinkStateGuard) {
            if (mPrimeLink != null && mPrimeLink.isLogined()) {
                stat.sendTotal = mPrimeLink.pktsSend();
                stat.recvTotal = mPrimeLink.pktsRecv();
            } else {
                stat.sendTotal = 0;
                stat.recvTotal = 0;
            }
        }
    }

    @Override
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult result) {
        // Fills the result from the prime link, or else from the TCP link; the slave link is not
        // used, and the result is left untouched when neither is logged in.
        synchronized (mLinkStateGuard) {
            if (mPrimeLink != null && mPrimeLink.isLogined()) {
                mPrimeLink.getP2pRttStat(result);
            } else if (mTCPLink != null && mTCPLink.isLogined()) {
                mTCPLink.getP2pRttStat(result);
            }
        }
    }

    // -------------------------------------------------------------------
    // p2p puncher listener implementation
    // -------------------------------------------------------------------
    @Override
    public void onPunchStarted(P2pPuncher puncher) {
        // A new punch drops any previous p2p link, so voice goes back to the server links until
        // onPunchSucceed runs.
        synchronized (mLinkStateGuard) {
            mP2pLink = null;
        }
    }

    @Override
    public void onPunchFailed(P2pPuncher puncher, boolean notifyRemote) {
        // State 5 goes to the external listener only when an established p2p link is lost.
        if (mP2pLink != null && mExternalListener != null) {
            mExternalListener.onStateChange(5);
        }
        if (mP2pConnListener != null) {
            mP2pConnListener.onP2pDisconnected();
        }

        synchronized (mLinkStateGuard) {
            mP2pLink = null;
        }

        // The close command is wrapped with dst -1 and sent three times. send() never uses p2p,
        // and each call rewinds the same buffer.
        if (notifyRemote) {
            Log.i("yy-p2p", "[video-client]p2p error, notify remote!");
            PeerP2pCloseCmd cmd = new PeerP2pCloseCmd();
            PMediaTransmissionData wrapper = new PMediaTransmissionData();
            wrapper.dst = -1;
            wrapper.src = mLoginInfo.uid;
            wrapper.sid = mLoginInfo.subSid;
            ByteBuffer sendBuf = ByteBuffer.allocate(32);
            wrapper.marshall(sendBuf, cmd);
            send(sendBuf);
            send(sendBuf);
            send(sendBuf);
        }

        // reschedule punch
        if (!mP2pPuncher.isStarted()) {
            // When the puncher has stopped, it is detached from the dispatcher and dropped, and a
            // new punch is scheduled 500 ms later if p2p is still enabled.
            puncher.setExtraDataHandler(null);
            mP2pPuncher = null;
            scheduleEnablePuncher();
        }
    }

    @Override
    public void onPunchSucceed(P2pPuncher puncher) {
        // Publishing the puncher as mP2pLink is what lets sendVoiceData start using the direct
        // path.
        synchronized (mLinkStateGuard) {
            mP2pLink = puncher;
        }

        if (mP2pConnListener != null) {
            mP2pConnListener.onP2pConnected();
        }

        if (mExternalListener != null) {
            // State 4 is reported to the external listener after the p2p listener hears of the
            // connection.
            mExternalListener.onStateChange(4);
        }
    }

    @Override
    public boolean onUseP2pLink(P2pPuncher puncher) {
        // Applies the same decision as the periodic check: p2p mode is entered or left so the
        // puncher matches the answer it is given.
        boolean useP2pLink = checkIfUseP2pLink();
        if (useP2pLink && !puncher.isP2pModeStarted()) {
            puncher.punchSucceed();
        } else if (!useP2pLink && puncher.isP2pModeStarted()) {
            puncher.stopUsingP2pLink();
        }

        return useP2pLink;
    }
}
