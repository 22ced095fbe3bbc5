/*
 * Manages one client connection to a linkd server and the traffic that flows over it. connect
 * builds an interleaved list of TCP addresses from the stored user address info or from an lbs
 * request. Each doConnect call then takes the next address and tracks the state as disconnected,
 * connecting or connected. Listeners queued by connect get one result each and are then cleared.
 * Incoming packets enter through onData and are fanned out per uri to in-process and IPC handlers,
 * with wrapped packets unpacked first. Power events switch the live connection between active and
 * push ping modes, and sends are posted to the Daemon handler thread.
 */
package com.yy.sdk.linkd;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.outlet.YYError;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.proto.linkd.PCS_WrapRequest;
import com.yy.sdk.proto.sleep.PCS_IMSleepPing;
import com.yy.sdk.proto.sleep.PCS_IMSleepPingRes;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.sleep.ISleepDataListener;
import com.yy.sdk.sleep.SafeWakeLock;
import com.yy.sdk.sleep.ScreenMonitor;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the ILinkd binder stub, receives connection callbacks from LinkdConn, serves as the
 * DataSource and UriDataHandler for packets, and listens for screen power changes.
 */
public class LinkdManager extends ILinkd.Stub implements LinkdConn.ConnectionMonitor
	, DataSource, UriDataHandler, ScreenMonitor.IPowerStateListener {
	
	private static final String TAG = "lorlator-linkd";
	
	/**
	 * Values kept in mLinkdState; updateConnectStat notifies connection listeners only when the
	 * stored value actually changes.
	 */
	public static final int LINKD_STATE_DISCONNECT = 0;
	public static final int LINKD_STATE_CONNECTING = 1;
	public static final int LINKD_STATE_CONNECTED = 2;
	
	/**
	 * 连接状态,值为LINKD_STATE_*
	 */
	private AtomicInteger mLinkdState = new AtomicInteger(LINKD_STATE_DISCONNECT);

	/**
	 * Listeners waiting for a connect result, guarded by their own monitor; a listener added twice
	 * before a result is called once, because this is a set.
	 */
	private HashSet<IResultListener> mLoginListeners = new HashSet<IResultListener>();

	/**
	 * 防止设备进入休眠的wakelock.
	 * 由setReconnWakeLock赋值，并在连接成功或者断开的时候放掉。
	 */
	private volatile SafeWakeLock mReconnWlock = null;
	/**
	 * Separate lock so the wake lock can be set or released without holding the manager's monitor.
	 */
	private Object mReconnWlockGuard = new Object();
	/**
	 * 设置重连接wakelock。
	 * 如果已经设过wakelock，并且没有释放，则会释放掉先前的wakelock.
	 * @param wlock wakelock对象。
	 */
	public void setReconnWakeLock(SafeWakeLock wlock) {
		// Releasing the old lock before replacing it means this manager holds at most one
		// reconnect wake lock.
		synchronized (mReconnWlockGuard) {
			if (mReconnWlock != null) {
				mReconnWlock.release();
			}
			mReconnWlock = wlock;
		}
	}

	/**
	 * Called on login success and on disconnect; nulling the field makes a second call a no-op.
	 */
	private void releaseReconnWakeLock() {
		synchronized (mReconnWlockGuard) {
			if (mReconnWlock != null) {
				mReconnWlock.release();
				mReconnWlock = null;
			}
		}
	}


	/**
	 * 地址列表，以尽早成功连接为目标，交错解析地址池	
	 */
	private LinkedList<InetSocketAddress> mTcpAddrs;
	
	/**
	 * 当前连接
	 */
	private LinkdConn mConnConnecting;
	/**
	 * Connection that finished login and carries traffic, while mConnConnecting is the attempt in
	 * progress; set only in onLoginSuccess for TCP connections, and cleared by onDisconnected and
	 * disconnect.
	 */
	private LinkdConn mTcpConn;

	/**
	 *  ui thread handler
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * 连接超时
	 */
	private ConnTimeoutTask mConnTimeoutTask = new ConnTimeoutTask();
	
	private Context mContext;
	private YYConfig mConfig;
	private LbsManager mLbs;
	private OnLinkdEventListener mEventListener;
	/**
	 * linkd连接状态监听者
	 */
	private HashSet<ILinkdConnStatListener> mConnListeners;
	/**
	 * uriHandlers
	 */
	private HashMap<Integer, ArrayList<UriDataHandler>> mHandlers;
	/**
	 * Keyed by the uri carried inside a PCS_WrapRequest, not by the outer packet uri.
	 */
	private HashMap<Integer, ArrayList<WrapUriDataHandler>> mWrapHandlers;
	/**
	 * 确认
	 */
	private EnsureSender mEnsureSender;
	/**
	 * 是否在休眠模式
	 */
	private volatile boolean mIsSleepMode = false;
	
	private ScreenMonitor mScreenMonitor;
	private ISleepDataListener mPushListener;
	private ISleepStateChangeListener mStateChangeListener;
	/**
	 * Registered in the constructor for PCS_IMSleepPingResURI; decodes the ping response and hands
	 * non-empty data to mPushListener.
	 */
	private UriDataHandler mPushDataHandler = new UriDataHandler() {

		@Override
		public void onData(int uri, ByteBuffer data, boolean hasHead) {
			PCS_IMSleepPingRes res = new PCS_IMSleepPingRes();
			// Moves past the header so unmarshall starts at the body.
			if (hasHead) {
				IProtoHelper.skipHeader(data);
			}
			try {
				res.unmarshall(data);
			} catch (InvalidProtocolData e) {
				// A malformed response is dropped without reaching the push listener.
				e.printStackTrace();
				return;
			}
			Log.d(TAG, "[linkd]recv push res:" + res.data);
			YYDebug.logfile(TAG, "[linkd]recv push res:" + res.data);
			
			if (!res.data.isEmpty() && mPushListener != null) {
				mPushListener.onPushMessages(res.data, null);
			}
		}
	};
	
	/**
	 * IPC handler maps, each guarded by synchronizing on the map itself; mHandlers and
	 * mWrapHandlers take no lock.
	 */
	private HashMap<Integer, ArrayList<IUriDataHandler>> mIHandlers;
	private HashMap<Integer, ArrayList<IWrapUriDataHandler>> mIWrapHandlers;
	
	/**
	 * Only stored and returned here.
	 */
	private boolean mIsForeground;
	
	public LinkdManager(Context context, YYConfig config, LbsManager lbs
			, ScreenMonitor sm) {
		mConnListeners = new HashSet<ILinkdConnStatListener>();
		mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();
		mWrapHandlers = new HashMap<Integer, ArrayList<WrapUriDataHandler>>();
		mIHandlers = new HashMap<Integer, ArrayList<IUriDataHandler>>();
		mIWrapHandlers = new HashMap<Integer, ArrayList<IWrapUriDataHandler>>();
		mContext = context;
		mConfig = config;
		mLbs = lbs;
		mScreenMonitor = sm;
		// The EnsureSender gets this manager as its DataSource; onData reports each received uri
		// to it through onRes.
		mEnsureSender = new EnsureSender(this);
		// Routes push ping responses to mPushDataHandler from the start.
		regUriHandler(IProtoHelper.PCS_IMSleepPingResURI, mPushDataHandler);
	}

	/**
	 * 当前的登录用户数据
	 */
	public SDKUserData getUserData() {
		return mConfig.userData();
	}
	
	/**
	 * 成功连接通知
	 */
	private synchronized void onLoginSuccess(LinkdConn conn) {
		//释放reconnect wakelock
		releaseReconnWakeLock();
		// The wake lock is released before this check, so it is freed even when conn is null.
		if (null==conn) {
			return;
		}
		// Any earlier logged-in connection is closed before being replaced, so only one stays
		// active.
		if (mTcpConn != null) {
			mTcpConn.close(9);
		}
		// A non-TCP connection is not stored in mTcpConn, though the state still becomes
		// connected.
		if (conn.isTcp()) {
			mTcpConn = conn;
		}
		updateConnectStat(LINKD_STATE_CONNECTED);
		Log.i(TAG, "##linkd onLoginSuccess(),state="+mLinkdState);
		YYDebug.logfile(TAG, "## linkd onLoginSuccess:" + conn);
		// The ping mode follows the current sleep flag; onWakeup and onEnterSleep switch it later
		// through switchMode.
		if (isInSleepMode()) {
			conn.startPushPing();
		} else {
			conn.startActivePing();
		}
		
	}
	
	/**
	 * 断开连接通知
	 */
	@Override
	public synchronized void onDisconnected(LinkdConn conn, int reason) {
		Log.e(TAG, "##linkd onDisconnected(), conn="+conn);
		YYDebug.logfile(TAG, "## linkd onDisconnected, conn="+conn);
		// Disconnects from a connection other than the current one are ignored. When mTcpConn is
		// null, any connection's disconnect resets the state; for example, a timeout during the
		// first attempt sets DISCONNECT.
		if (mTcpConn != null && conn != mTcpConn) {
			return;
		}
		mTcpConn = null;
		updateConnectStat(LINKD_STATE_DISCONNECT);
		//清除reconnect wakelock.
		releaseReconnWakeLock();

		// Kick-off is reported only for the GLOBAL_KICK reason.
		if (reason == YYError.GLOBAL_KICK && mEventListener != null) {
			mEventListener.onLinkdKickOff();
		}

	}
	/**
	 * 分段解析地址,目的尽快找到可以连接的tcp地址
	 * @param ipInfoList
	 */
	private void parseIpInfo(List<IpInfo> ipInfoList) {
		// A null list leaves mTcpAddrs untouched; mTcpAddrs must already exist, since connect
		// creates it before calling here.
		if (ipInfoList != null) {
			mTcpAddrs.clear();
			ArrayList<ArrayList<InetSocketAddress>> tcpAddrs = 
				new ArrayList<ArrayList<InetSocketAddress>>();
			for (IpInfo ipInfo : ipInfoList) {
				ArrayList<InetSocketAddress> iaddrs = new ArrayList<InetSocketAddress>();
				tcpAddrs.add(iaddrs);
				int ip = ipInfo.getIP();
				for (Short port : ipInfo.getTcpPorts()) {
					try {
						// Ports are held as signed shorts; masking gives 0..65535, so short -1
						// becomes port 65535.
						int intPort = port.shortValue() & 0xFFFF;
						iaddrs.add(new InetSocketAddress(InetAddress.getByAddress(Utils.getIPArray(ip)), intPort));
					} catch (UnknownHostException e) {
						// A failure on one port is logged and that address is skipped; the other
						// ports are still parsed.
						Log.e(TAG, "parse tcp addr", e);
					}
				}
			}
			// Round-robin interleave. For server A with ports [a1,a2] and server B with [b1], the
			// first pass yields a1 and b1 and drops B, and the second pass yields a2. The result
			// is a1, b1, a2, so every server's first port comes before any second port.
			while (!tcpAddrs.isEmpty()) {
				Iterator<ArrayList<InetSocketAddress>> itr = tcpAddrs.iterator();
				while (itr.hasNext()) {
					ArrayList<InetSocketAddress> iaddrs = itr.next();
					// An IpInfo with no ports gives an empty list, which is dropped on the first
					// pass.
					if (iaddrs.isEmpty()) {
						itr.remove();
						continue;
					}
					InetSocketAddress addr = iaddrs.remove(0);
					Log.v(TAG, "tcp addr: "+addr);
					mTcpAddrs.add(addr);
					if (iaddrs.isEmpty()) {
						itr.remove();
					}
				}
			}
		}
	}

	/**
	 * 连接linkd，已连接或正在连接时不重复连接
	 */
	private synchronized void doConnect() {
		// When already connected, waiting listeners get success at once and no new attempt starts.
		if (mLinkdState.get() == LINKD_STATE_CONNECTED) {
			Log.e(TAG, "already connected.");
			//已经是登录状态，回调通知上层，登录请求已经完成。
			notifyLoginResult(true, 0);
			return;
		}
		//已在连接中状态，则返回
		if (mLinkdState.get() == LINKD_STATE_CONNECTING) {
			Log.e(TAG, "duplicated linkd connect request while connecting/connected: "+mLinkdState.get());
			YYDebug.logfile(TAG, "error: duplicate linkd conn request!");
			return;
		}
		byte[] cookie = mConfig.userData().cookie;
		if (cookie != null && cookie.length> 0) {
			// The state moves to CONNECTING before the address check, so a concurrent call is
			// rejected; it is reset below if no address is left.
			updateConnectStat(LINKD_STATE_CONNECTING);
			Log.i(TAG, "## linkd start connecting, state="+mLinkdState);
		} else {
			Log.e(TAG, "cannot connect without cookie.");
			YYDebug.logfile(TAG, "error: cannot connect without cookie!");
			notifyLoginResult(false, YYError.INVALID_ARG);
			return;
		}
		//没有尝试的地址
		if (mTcpAddrs.isEmpty()) {
			Log.e(TAG, "start connecting but no addr");
			YYDebug.logfile(TAG, "start connecting but no addr");
			notifyLoginResult(false, YYError.E_INTERNAL);
			updateConnectStat(LINKD_STATE_DISCONNECT);
			return;
		}
		// removeFirst consumes the address, so the next attempt uses the next one in interleaved
		// order.
		InetSocketAddress tcpAddrs = mTcpAddrs.removeFirst();
		//如果有正在连接中的连接，则关闭掉
		if (mConnConnecting != null) {
			mConnConnecting.close(YYError.CANCELLED);
		}
		mConnConnecting = new LinkdConn(mContext, tcpAddrs, true,
				this, mScreenMonitor);
		YYDebug.logfile(TAG, "## linkd start connecting, conn="+mConnConnecting+" ->"+tcpAddrs);
		//启动超时
		mConnTimeoutTask.setConn(mConnConnecting);
		final LinkdConn conn = mConnConnecting;
		// The delay is TCP_CONN_TIMEOUT + 3 * IP_READ_TIMEOUT. A single task instance is reused:
		// setConn retargets it, and removeCallbacks below cancels the pending post.
		Daemon.handler().postDelayed(mConnTimeoutTask,
				SDKTimeouts.TCP_CONN_TIMEOUT+SDKTimeouts.IP_READ_TIMEOUT*3);
		Daemon.handler().post(new Runnable(){
			@Override
			public void run() {
				// The connect runs later on the daemon thread and is skipped if this connection is
				// no longer the pending one at that point.
				synchronized(LinkdManager.this) {
					if (mConnConnecting != conn) {
						return;
					}
					// The cookie is read again when the connect actually runs on the daemon
					// thread.
					conn.connect(mConfig.userData().cookie,
							new IResultListener() {
								@Override
								public IBinder asBinder() {
									return null;
								}
								@Override
								public void onOpSuccess() throws RemoteException {
									// The timeout is cancelled under the lock, only for the pending
									// connection. Listeners are notified after the lock is released.
									synchronized(LinkdManager.this) {
										if (mConnConnecting != conn) {
											return;
										}
										Daemon.handler().removeCallbacks(mConnTimeoutTask);
										// onLoginSuccess runs while mConnConnecting still equals
										// conn; clearing it afterwards makes later callbacks for
										// this attempt return early.
										onLoginSuccess(conn);
										mConnConnecting = null;
									}
									notifyLoginResult(true, 0);
								}
								@Override
								public void onOpFailed(int err) throws RemoteException {
									synchronized(LinkdManager.this) {
										if (mConnConnecting != conn) {
											return;
										}
										Daemon.handler().removeCallbacks(mConnTimeoutTask);
										// With no logged-in connection, this resets the state to
										// DISCONNECT. The error is passed on, so GLOBAL_KICK also
										// triggers the kick-off callback.
										onDisconnected(conn, err);
										mConnConnecting = null;
									}
									// Waiting listeners get the connection's own error code.
									notifyLoginResult(false, err);
								}
					});
				}
			}});
	}
	
	/**
	 * Snapshots and clears under the lock, then calls outside it, so listeners added during a
	 * callback wait for the next result. A RemoteException from one listener is logged and the
	 * rest are still called.
	 */
	private void notifyLoginResult(boolean ok, int err) {
		LinkedList<IResultListener> ll = new LinkedList<IResultListener>();
		synchronized (mLoginListeners) {
			ll.addAll(mLoginListeners);
			mLoginListeners.clear();
		}
		for (IResultListener l : ll) {
			try {
				if (ok) {
					l.onOpSuccess();
				} else {
					l.onOpFailed(err);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 直连linkd
	 */
	@Override
	public void connect(IResultListener listener) {
		// The listener is queued before any check, so each path below, including the
		// missing-cookie one, reaches it through notifyLoginResult.
		synchronized (mLoginListeners) {
			mLoginListeners.add(listener);
		}
		byte[] cookie = mConfig.userData().cookie;
		if (cookie != null && cookie.length> 0) {
			//没有地址列表时初始化
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
				//解析上次的地址
				parseIpInfo(mConfig.userData().linkAddrs);
			}
			// An empty list, whether never filled or fully consumed, triggers an lbs request; on
			// success userData().linkAddrs is parsed again before connecting.
			if (mTcpAddrs.isEmpty()) {
				//从lbs获取地址
				mLbs.requestLinkdIp(new IResultListener() {
					@Override
					public void onOpSuccess() {
						Log.v(TAG, "requestLinkdIp.onOpSuccess");
						//解析地址
						parseIpInfo(mConfig.userData().linkAddrs);
						//连接linkd
						doConnect();
					}
					
					@Override
					public void onOpFailed(int err) {
						Log.v(TAG, "requestLinkdIp.onOpFailed:"+err);
						notifyLoginResult(false, err);
						// An lbs failure also resets the state, even though no connect attempt was
						// made.
						updateConnectStat(LINKD_STATE_DISCONNECT);
					}
					
					@Override
					public IBinder asBinder() {
						return null;
					}
				});
			} else {
				//连接linkd
				doConnect();
			}
		} else {
			Log.e(TAG, "cannot connect without cookie.");
			YYDebug.logfile(TAG, "error: cannot connect without cookie!");
			notifyLoginResult(false, YYError.INVALID_ARG);
		}
	}

	/**
	 * 通过Lbs登陆
	 */
	public void connect(LoginLbsAuthType loginType, IResultListener listener) {
		synchronized (mLoginListeners) {
			mLoginListeners.add(listener);
		}
		// This lbs login path always clears the list, so only addresses parsed after this login
		// are tried.
		if (mTcpAddrs == null) {
			mTcpAddrs = new LinkedList<InetSocketAddress>();
		}
		mTcpAddrs.clear();
		mLbs.login(loginType, new IResultListener() {
			@Override
			public void onOpSuccess() {
				Log.v(TAG, "login lbs.onOpSuccess");
				//解析地址
				parseIpInfo(mConfig.userData().linkAddrs);
				//连接linkd
				doConnect();
			}
			
			@Override
			public void onOpFailed(int err) {
				Log.v(TAG, "login lbs.onOpFailed:"+err);
				notifyLoginResult(false, err);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
			
			@Override
			public IBinder asBinder() {
				return null;
			}
		});
	}

	/**
	 * 清除地址列表
	 */
	public synchronized void clearAddrs() {
		// After this, the next connect(listener) finds an empty list and asks lbs for addresses.
		Log.d(TAG, "clearAddrs");
		if (mTcpAddrs != null) {
			mTcpAddrs.clear();
		}
	}

	public void addConnStatListener(ILinkdConnStatListener l) {
		Log.d(TAG, "linkdMgr->addConnStatListener:" + l);
		synchronized (mConnListeners) {
			mConnListeners.add(l);
		}
	}

	public void removeConnStatListener(ILinkdConnStatListener l) {
		Log.d(TAG, "linkdMgr->removeConnStatListener:" + l);
		synchronized (mConnListeners) {
			mConnListeners.remove(l);
		}
	}

	@Override
	public int connectState() {
		return mLinkdState.get();
	}

	@Override
	public boolean isConnected() {
		return mLinkdState.get() == LINKD_STATE_CONNECTED;
	}

	public boolean isConnecting() {
		return mLinkdState.get() == LINKD_STATE_CONNECTING;
	}
	/**
	 * 更新链接状态
	 * @param stat
	 */
	private void updateConnectStat(final int stat) {
		// Notifies only on a real change; for example, DISCONNECT to DISCONNECT posts nothing. The
		// new value is captured, so the main thread reports each transition even if the state
		// changes again before it runs.
		if (mLinkdState.get() != stat) {
			Log.v(TAG, "updateConnectStat:"+stat);
			mLinkdState.set(stat);
			//通知connection
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<ILinkdConnStatListener> ls =
							new ArrayList<ILinkdConnStatListener>();
					synchronized (mConnListeners) {
						ls.addAll(mConnListeners);
					}
					for (ILinkdConnStatListener l : ls) {
						// Checks membership again so a listener removed after the snapshot is not
						// called.
						boolean present;
						synchronized (mConnListeners) {
							present = mConnListeners.contains(l);
						}
						if (present) {
							l.onLinkdConnStat(stat);
						}
					}
				}
			});
		}
	}

	public void setEventListener(OnLinkdEventListener l) {
		mEventListener = l;
	}

	/**
	 * 断开连接
	 */
	@Override
	public synchronized void disconnect() {
		Log.i(TAG, "##linkd disconnect(). state:"+mLinkdState+"->"+LINKD_STATE_DISCONNECT);
		// Sets the state first, then closes both the pending and the logged-in connection with
		// CANCELLED. Addresses and queued login listeners are left as they are.
		updateConnectStat(LINKD_STATE_DISCONNECT);
		YYDebug.logfile(TAG, "## linkd disconnecting. tcp-conn="+mTcpConn);
		//清除连接中连接
		if (mConnConnecting != null) {
			mConnConnecting.close(YYError.CANCELLED);
			mConnConnecting = null;
		}
		//清除tcp连接
		if (mTcpConn != null) {
			mTcpConn.close(YYError.CANCELLED);
			mTcpConn = null;
		}
	}

	/**
	 * 发送链路层上行数据包
	 * @param data
	 * @return 是否可以发送
	 */
	@Override
	public boolean send(final ByteBuffer data) {
		// true means only that the packet was queued. The daemon task checks mTcpConn again, since
		// the connection may be gone by then, and ignores the send result.
		boolean canSend = true;
		if (mTcpConn != null) {
			Daemon.handler().post(new Runnable() {
				@Override
				public void run() {
					if (mTcpConn != null) {
						mTcpConn.send(data);
					}
				}
			});
		} else {
			canSend = false;
		}
		return canSend;
	}
	
	@Override
	public boolean ensureSend(final ByteBuffer data, final int resUri) {
		// The connection is checked only at call time; EnsureSender gets the packet together with
		// the response uri it waits for.
		boolean canSend = true;
		if (mTcpConn != null) {
			Daemon.handler().post(new Runnable() {
				@Override
				public void run() {
					mEnsureSender.send(data, resUri);
				}
			});
		} else {
			canSend = false;
		}
		return canSend;
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		// Wrapped packets always have their header skipped, and the inner uri and payload are used
		// for both the ensure-sender ack and the handler lookup.
		if (uri == IProtoHelper.PCS_WrapRequestURI) {
			IProtoHelper.skipHeader(data);
			PCS_WrapRequest res = new PCS_WrapRequest();
			try {
				res.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			Log.v(TAG, "[linkdconn]recv wrapped: uri="+res.mUri
					+",size="+res.mPacketData.length);
			mEnsureSender.onRes(res.mUri);

			ArrayList<WrapUriDataHandler> whList = mWrapHandlers.get(res.mUri);
			if (whList != null) {
				// Iterates over a copy so handlers can unregister during a callback; the contains
				// check skips any handler already removed.
				ArrayList<WrapUriDataHandler> hl = new ArrayList<WrapUriDataHandler>();
				hl.addAll(whList);
				for (WrapUriDataHandler h : hl) {
					if (whList.contains(h)) {
						// Each handler gets its own ByteBuffer wrapping the same payload array.
						h.onWrappedData(res.mUri, ByteBuffer.wrap(res.mPacketData));
					}
				}
			}
			
			ArrayList<IWrapUriDataHandler> iwhList;
			synchronized (mIWrapHandlers) {
				iwhList = mIWrapHandlers.get(res.mUri);
			}
			if (iwhList != null) {
				ArrayList<IWrapUriDataHandler> hl = new ArrayList<IWrapUriDataHandler>();
				synchronized (mIWrapHandlers) {
					hl.addAll(iwhList);
				}
				for (IWrapUriDataHandler h : hl) {
					boolean present;
					synchronized (mIWrapHandlers) {
						present = iwhList.contains(h);
					}
					if (present) {
						try {
							h.onWrappedData(res.mUri, res.mPacketData);
						} catch (DeadObjectException e) {
							synchronized (mIWrapHandlers) {
								iwhList.remove(h);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} else {
			mEnsureSender.onRes(uri);

			ArrayList<UriDataHandler> hList = mHandlers.get(uri);
			if (null != hList) {
				ArrayList<UriDataHandler> hl = new ArrayList<UriDataHandler>();
				hl.addAll(hList);
				for (UriDataHandler h : hl) {
					if (hList.contains(h)) {
						h.onData(uri, data, hasHead);
						// Rewinds to 0 after each handler so the next one reads from the start,
						// header included when hasHead.
						data.position(0);
					}
				}
			}
			
			ArrayList<IUriDataHandler> ihList;
			synchronized (mIHandlers) {
				ihList = mIHandlers.get(uri);
			}
			if (ihList != null) {
				ArrayList<IUriDataHandler> hl = new ArrayList<IUriDataHandler>();
				synchronized (mIHandlers) {
					hl.addAll(ihList);
				}
				for (IUriDataHandler h : hl) {
					boolean present;
					synchronized (mIHandlers) {
						present = ihList.contains(h);
					}
					if (present) {
						try {
							// IPC handlers get a byte array built by Utils.toBytes from the
							// buffer, which is rewound afterwards for the next handler.
							h.onData(uri, Utils.toBytes(data), hasHead);
							data.position(0);
						} catch (DeadObjectException e) {
							synchronized (mIHandlers) {
								ihList.remove(h);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	@Override
	public void regUriHandler(int uri, UriDataHandler h) {
		// Duplicate registrations are ignored; lists are created on first use and never removed.
		ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
		if (handlerList == null) {
			handlerList = new ArrayList<UriDataHandler>();
			mHandlers.put(uri, handlerList);
		}
		if (!handlerList.contains(h)) {
			handlerList.add(h);
		}
	}

	@Override
	public void unregUriHandler(int uri, UriDataHandler h) {
		// Leaves an empty list in the map when its last handler is removed.
		ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
		if (handlerList != null && handlerList.contains(h)) {
			handlerList.remove(h);
		}
	}
	
	@Override
	public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
		ArrayList<WrapUriDataHandler> handlerList = mWrapHandlers.get(uri);
		if (handlerList == null) {
			handlerList = new ArrayList<WrapUriDataHandler>();
			mWrapHandlers.put(uri, handlerList);
		}
		if (!handlerList.contains(h)) {
			handlerList.add(h);
		}
	}

	@Override
	public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
		ArrayList<WrapUriDataHandler> handlerList = mWrapHandlers.get(uri);
		if (handlerList != null && handlerList.contains(h)) {
			handlerList.remove(h);
		}
	}

	public void setPushListener(ISleepDataListener listener) {
		this.mPushListener = listener;
	}
	
	public void setPushStateChangeListener(ISleepStateChangeListener listener) {
		mStateChangeListener = listener;
	}

	/**
	 * 发送keep alive ping.
	 */
	public void sendKeepAlive(final SafeWakeLock wlock) {
		// Runs on the daemon thread under the manager lock and sends a PCS_IMSleepPing only when
		// connected. The caller's wake lock is released whether or not the send succeeded.
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				synchronized(LinkdManager.this) {
					boolean sendSuc = false;
					if (isConnected()) {
						PCS_IMSleepPing ping = new PCS_IMSleepPing();
						ByteBuffer data =  IProtoHelper.protoToByteBuffer(
								IProtoHelper.PCS_IMSleepPingURI, ping);
						// Success means mTcpConn.send returned true.
						if (mTcpConn != null && mTcpConn.send(data)) {
							sendSuc = true;
							Log.d(TAG, "[linkd]send push ping success.");
							YYDebug.logfile(TAG, "push-conn sent a keep-alive:" + mTcpConn);
						}
					}
					if (!sendSuc) {
						Log.w(TAG, "[linkd]send push ping failed.");
					}
					if (null != wlock) {
						wlock.release();
					}
				}
			}
		});
	}

	@Override
	public void onWakeup() {
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				synchronized(LinkdManager.this) {
					Log.i(TAG, "[linkd]system wakeup.");
					//正常逻辑是如果之前没进过休眠模式，不应当触发唤醒事件
					if (mIsSleepMode) {
						mIsSleepMode = false;
						if (isConnected()) {
							//now in active mode
							mTcpConn.switchMode();
						}
						if (mStateChangeListener != null) {
							mStateChangeListener.onEnterNormalMode();
						}
					}
				}
			} 
		});
	}

	@Override
	public void onEnterSleep() {
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				synchronized(LinkdManager.this) {
					Log.i(TAG, "[linkd]system enter sleep.");
					YYDebug.logfile(TAG, "[linkd]system enter sleep.");
					// Mirrors onWakeup: only the first sleep event after normal mode flips the
					// flag, switches the live connection and notifies the listener.
					if (!mIsSleepMode) {
						mIsSleepMode = true;
						if (isConnected()) {
							// now push ping.
							mTcpConn.switchMode();
						}
						if (mStateChangeListener != null) {
							mStateChangeListener.onEnterPushMode();
						}
					}
				}
			} 
		});
	}

	@Override
	public boolean isInSleepMode() {
		return mIsSleepMode;
	}

	@Override
	public boolean send(byte[] data) {
		// Wraps the array without copying and uses the ByteBuffer path.
		return send(ByteBuffer.wrap(data));
	}
	
	@Override
	public boolean ensureSend(byte[] data, int resUri) {
		return ensureSend(ByteBuffer.wrap(data), resUri);
	}

	@Override
	public void regUriHandler(int uri, IUriDataHandler h) {
		Log.v(TAG, "regUriHandler uri="+uri+", ih="+h);
		// Synchronized on the map, matching the locking onData uses when it reads and prunes these
		// lists.
		synchronized (mIHandlers) {
			ArrayList<IUriDataHandler> handlerList = mIHandlers.get(uri);
			if (handlerList == null) {
				handlerList = new ArrayList<IUriDataHandler>();
				mIHandlers.put(uri, handlerList);
			}
			if (!handlerList.contains(h)) {
				handlerList.add(h);
			}
		}
	}

	@Override
	public void unregUriHandler(int uri, IUriDataHandler h) {
		Log.v(TAG, "unregUriHandler uri="+uri+", ih="+h);
		synchronized (mIHandlers) {
			ArrayList<IUriDataHandler> handlerList = mIHandlers.get(uri);
			if (handlerList != null && handlerList.contains(h)) {
				handlerList.remove(h);
			}
		}
	}
	@Override
	public void regWrapUriHandler(int uri, IWrapUriDataHandler h) {
		Log.v(TAG, "regWrapUriHandler uri="+uri+", ih="+h);
		synchronized (mIWrapHandlers) {
			ArrayList<IWrapUriDataHandler> handlerList = mIWrapHandlers.get(uri);
			if (handlerList == null) {
				handlerList = new ArrayList<IWrapUriDataHandler>();
				mIWrapHandlers.put(uri, handlerList);
			}
			if (!handlerList.contains(h)) {
				handlerList.add(h);
			}
		}
	}

	@Override
	public void unregWrapUriHandler(int uri, IWrapUriDataHandler h) {
		Log.v(TAG, "unregWrapUriHandler uri="+uri+", ih="+h);
		synchronized (mIWrapHandlers) {
			ArrayList<IWrapUriDataHandler> handlerList = mIWrapHandlers.get(uri);
			if (handlerList != null && handlerList.contains(h)) {
				handlerList.remove(h);
			}
		}
	}
	
	public void setForeground(boolean b) {
		mIsForeground = b;
	}
	public boolean isForeground(){
		return mIsForeground;
	}
	
	/**
	 * Posted by doConnect for each attempt; run reports a TIMEOUT disconnect for the last
	 * connection given to setConn, which onDisconnected ignores if a different logged-in
	 * connection exists.
	 */
	class ConnTimeoutTask implements Runnable {
		private LinkdConn mConn;
		public void setConn(LinkdConn conn) {
			mConn = conn;
		}
		
		@Override
		public void run() {
			onDisconnected(mConn, YYError.TIMEOUT);
		}
	}
	
	/**
	 * Called from onDisconnected when the reason is GLOBAL_KICK.
	 */
	public interface OnLinkdEventListener {
		public void onLinkdKickOff();
	}

	/**
	 * linkd页面监听休眠模式变化
	 *
	 */
	public interface ISleepStateChangeListener {
		public void onEnterPushMode();
		public void onEnterNormalMode();
	}

}
