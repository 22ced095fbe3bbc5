/*
 * Keeps the media-server connection up by holding the address list, letting a ChooseConn pick
 * primary and secondary senders from it, logging into the primary and reporting state changes to
 * registered OnConnChangeListener instances. The onPrimaryChange, onPrimaryEmpty,
 * onSecondaryChange and onConnBreak callbacks react to the chooser's picks. A successful login
 * sets mConnected and fires onVSConnected. An empty primary instead starts a periodic reconnect
 * task that retries connect and asks listeners to refetch servers until it gives up and fires
 * onVSDisconnected. mAddrs is locked around every use, and mTimeoutTaskSync guards the single
 * reconnect task.
 */
package com.lorlator.mobile.conn;

import com.lorlator.mobile.util.ListenerMgr;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.network.NetSender;
import com.lorlator.mobile.videosdk.IPInfo;

import java.util.List;
import java.util.TimerTask;

public class ConnMgr implements ConnMonitor, ChooseConn.OnConnChosenListener {
    public interface OnConnChangeListener {
        public void onVSConnected();
        public void onVSDisconnected();
        public void onVSReconnecting();
        public void onServerChange();
        public void onRequestRegetVS();
    }

    /**
     * Each notify helper below hands one callback to ListenerMgr, which runs it for the registered
     * listeners.
     */
    private ListenerMgr<OnConnChangeListener> mListenMgr = new ListenerMgr<OnConnChangeListener>();

    public void addListener(OnConnChangeListener l) {
        mListenMgr.add(l);
    }

    public void removeListener(OnConnChangeListener l) {
        mListenMgr.remove(l);
    }

    private void notifyChange() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            public void run(OnConnChangeListener l) {
                l.onServerChange();
            }
        });
    }

    private void notifyConnect() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            public void run(OnConnChangeListener l) {
                l.onVSConnected();
            }
        });
    }

    private void notifyDisconnect() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            public void run(OnConnChangeListener l) {
                l.onVSDisconnected();
            }
        });
    }

    private void notifyReConnecting() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            public void run(OnConnChangeListener l) {
                l.onVSReconnecting();
            }
        });
    }

    private void notifyRequestRegetVS() {
        mListenMgr.notify(new ListenerMgr.ListenerRunner<OnConnChangeListener>() {
            public void run(OnConnChangeListener l) {
                l.onRequestRegetVS();
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * op and list go unchanged to MSAddrs.update; the lock keeps this from racing connect and
     * handleReget, which read or reset the same list.
     */
    public void update(int op, List<IPInfo> list) {
        synchronized (mAddrs) {
            mAddrs.update(op, list);
        }
    }

    /**
     * Returns the chooser's current primary, the sender that onPrimaryChange logs in.
     */
    public NetSender defaultSender() {
        return mChooser.primary();
    }

    public void onPrimaryChange() {
        NetSender s = mChooser.primary();
        Log.i("yy-connect", "onPrimaryChange " + s.address());

        // A new primary means the old session is gone, so a connected state is dropped first and
        // listeners hear onVSReconnecting before the login attempt.
        if (mConnected) {
            Log.i("yy-connect", "onPrimaryChange notify out to reconnect");
            android.util.Log.w("mark", "[connMgr]onPrimeChange, connected=false, notify reconnecting");
            mConnected = false;
            notifyReConnecting();
        }
        // Logs in with the current video id; the call loops on reads until a login response, a
        // failed read or the LoginHelper time limit.
        LoginHelper.LoginResult ret = mLoginHelper.login(Env.videoId(), s);
        if (ret != null) {
            // The primary carries the session keep-alives: heartbeat and P2P beat on, and the
            // check beat that the secondary uses off.
            s.setBlockingMode(false);
            s.enableCheckBeat(false);
            s.enableHeartBeat(true);
            s.enableP2PBeat(true);

            // A working primary ends any reconnect cycle started by onPrimaryEmpty, so that cycle
            // never fires onVSDisconnected.
            stopReConnectTimer();
            if (!mConnected) {
                mConnected = true;
                notifyConnect();
                // P2P hole punching starts only on the transition into connected, only after a UDP
                // login and only if the video client enables P2P; it targets the address the login
                // used.
                if (ret.isUdp && Env.videoClient().isP2pEnabled()) {
                    Env.videoClient().getVideoSender().startP2pPunchHole(ret.remoteAddr);
                }
            } else {
                // Reached when mConnected is already true at this point, so listeners only hear of
                // a server change.
                notifyChange();
            }
            Log.i("yy-connect", "Join Channel SUCCESSFUL, use " + ret.time + "ms" +
                    ", addr " + (s.isTcp() ? "tcp " : "udp ") + s.address().toString());
        } else /* login failed */ {
            // A failed login invalidates the primary; LoginHelper has already closed this sender.
            mChooser.invalidatePrimary();

            if (s.address() != null) {
                Log.e("yy-connect", "Join Channel FAIL, addr " + (s.isTcp() ? "tcp " : "udp ") + s.address().toString());
            }
        }
    }

    public void onPrimaryEmpty() {
        Log.e("yy-connect", "onPrimaryEmpty");
        // Starting does nothing if a reconnect task already exists, so repeated empty callbacks do
        // not stack timers.
        startReConnectTimer();
    }

    public void onSecondaryChange() {
        // The secondary only sends check beats; heartbeats and P2P beats stay with the primary.
        NetSender s = mChooser.secondary();
        if (s != null) {
            Log.i("yy-connect", "onSecondaryChange " + s.address());
            s.setBlockingMode(false);
            s.enableCheckBeat(true);
            s.enableHeartBeat(false);
            s.enableP2PBeat(false);
        }
    }

    public void onConnBreak(NetSender bad) {
        Log.e("yy-connect", "connBreak");
        // No state changes here; the chooser decides what replaces the broken sender.
        mChooser.invalidateSender(bad);
    }

    public void connect() {
        synchronized (mAddrs) {
            // The chooser starts from the address list while the lock is held, so update or reset
            // cannot change the list mid-call.
            mChooser.start(mAddrs);
        }
    }

    public void disconnect() {
        // The timer is stopped before the chooser so later ticks do not call connect on a stopped
        // chooser; this path sends no listener callback.
        stopReConnectTimer();
        mConnected = false;
        mChooser.stop(true);
    }

    public void handleReget(List<IPInfo> ips) {
        synchronized (mAddrs) {
            // The new server list replaces the old one; a live connection is left as it is.
            mAddrs.reset(ips);
        }
        android.util.Log.i("mark", "[connMgr]handleReget, connected:" + mConnected);
        if (!mConnected) {
            // Any running reconnect cycle is cancelled, so the fresh list gets one direct connect
            // and no leftover timeout disconnect.
            stopReConnectTimer();
            connect();
        }
    }

    private void startReConnectTimer() {
        Log.e("yy-connect", "#### startReConnectTimer");
        synchronized (mTimeoutTaskSync) {
            // At most one reconnect task exists, and mWaitMS restarts at 0 with each new one.
            if (mTimeoutTask == null) {
                mWaitMS = 0;
                mTimeoutTask = new TimerTask() {
                    public void run() {
                        // Trace with 5000 ms steps and a 30000 ms cap: the first tick runs at once
                        // and gives 5000, then 10000 at 5 s, up to 25000 at 20 s. These five ticks
                        // reconnect and request a server refetch, and the sixth tick at 25 s
                        // reaches 30000 and ends the cycle.
                        mWaitMS += MS_EVERY_WAIT;
                        if (mWaitMS >= MS_MAX_WAIT) {
                            synchronized (mTimeoutTaskSync) {
                                cancel();
                                // If stop and start replaced the task while this tick waited for
                                // the lock, this stale tick exits without clearing the newer task
                                // or notifying disconnect.
                                if (mTimeoutTask != this) {
                                    return;
                                }
                                mTimeoutTask = null;
                            }
                            android.util.Log.e("mark", "reconnect timeout after 20000ms, notify disconnect");
                            Log.e("yy-connect", "#### startReConnectTimer notifyDisconnect mWaitMS:" + mWaitMS);
                            notifyDisconnect();
                        } else /* reconnect & regetVS */ {
                            Log.e("yy-connect", "#### startReConnectTimer mWaitMS:" + mWaitMS);
                            android.util.Log.i("mark", "reget & reconnect after ms:" + mWaitMS);
                            connect();
                            notifyRequestRegetVS();
                        }
                    }
                };

                android.util.Log.i("mark", "reconnect immediately.");
                connect();  // immediately
                // Delay 0 makes the first tick run right away, which calls connect a second time
                // after the direct call above.
                Daemon.timer().schedule(mTimeoutTask, 0, MS_EVERY_WAIT);
            }
        }
    }

    public void stopReConnectTimer() {
        Log.i("yy-connect", "stopReConnectTimer");
        // Cancel and clear happen under the same lock the task uses for its own cleanup, so the
        // two stay consistent.
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask != null) {
                mTimeoutTask.cancel();
                mTimeoutTask = null;
            }
        }
    }

    /**
     * Tick period and total budget of the reconnect cycle: six ticks of 5000 ms reach 30000.
     */
    private static final long       MS_EVERY_WAIT = 5000;
    private static final long       MS_MAX_WAIT = 30000;
    private TimerTask               mTimeoutTask;
                                    // 重连计时器已累计的等待时间
    private int                     mWaitMS = 0;
    /**
     * Guards mTimeoutTask between the timer thread and callers.
     */
    private Object                  mTimeoutTaskSync = new Object();

                                    // 地址列表
    private MSAddrs                 mAddrs = new MSAddrs();

    private LoginHelper             mLoginHelper = new LoginHelper();
    private ChooseConn              mChooser;   // 根据mAddrs创建多个连接，选最优的2个连接作为当前连接

    /**
     * Volatile, so reads in isConnected and handleReget see writes made on other threads.
     */
    private volatile boolean        mConnected;

    public ConnMgr() {
        // The chooser gets this manager, which implements both ConnMonitor and
        // OnConnChosenListener, as its callback target.
        mChooser = new ChooseConn(this);
    }
}
