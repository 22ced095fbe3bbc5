/*
 * Chooses and maintains up to two network connections, a primary and a secondary, from a list of
 * candidate addresses. Each round starts one ChoosePort per address and hands every successful
 * sender to processResult, which fills the primary slot first, then the secondary, and lets a
 * non-TCP sender displace a TCP one. Invalidating a sender promotes the secondary or reports an
 * empty primary, then starts a new round to refill the gap. Choosing rounds and listener callbacks
 * are posted to one handler on the Daemon looper. A 20-second timer reports an empty primary if a
 * round yields none.
 */
package com.lorlator.mobile.conn;

import android.os.Handler;

import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.network.NetSender;
import com.lorlator.mobile.videosdk.IPInfo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ChooseConn implements ChoosePort.OnPortChosenListener {
    /**
     * Every callback is posted through mCBHandler, so it runs on the Daemon looper thread rather
     * than the thread that changed the connection.
     */
    public interface OnConnChosenListener {
        public void onPrimaryChange();
        public void onSecondaryChange();
        public void onPrimaryEmpty();
    }

    /**
     * Delay from the start of a choosing round until the timeout task checks whether any primary
     * was chosen.
     */
    private static final long MS_MAX_WAIT = 20000;  // 20s

    /**
     * primary() returns this instead of null. Every method is a no-op: writes return false and
     * reads return null, so callers can use the result without a null check.
     */
    private static final NetSender EMPTY_SENDER = new NetSender() {
        private ByteBuffer mBuf = ByteBuffer.allocateDirect(1400);

        @Override
        public InetSocketAddress address() {return null;}
        @Override
        public boolean prepare() {return false;}
        @Override
        public boolean write(ByteBuffer buf) {return false;}
        @Override
        public ByteBuffer read() {return null;}
        @Override
        public void close() {}
        @Override
        public void setBlockingMode(boolean isBlocking) {}
        @Override
        public boolean isBlocking() {return false;}
        @Override
        public int pktsRead() {return 0;}
        @Override
        public int pktsWrite() {return 0;}
        @Override
        public long bytesRead() {return 0;}
        @Override
        public long bytesWrite() {return 0;}

        @Override
        public void enableHeartBeat(boolean isEnable) {}
        @Override
        public void enableCheckBeat(boolean isEnable) {}
        @Override
        public boolean checkBeat() {return false;}
        @Override
        public int rttMS() {return 0;}
        @Override
        public int rttRS() {return 0;}
        @Override
        public int ulSend() {return 0;}
        @Override
        public int ulRecv() {return 0;}
        @Override
        public void enableP2PBeat(boolean isEnable) {}
		@Override
		public int linkQuality() {
			return 0;
		}
		@Override
		public void enableLinkCheck(boolean isEnable) {
		}
		@Override
		public int p2pRtt() {
			return 0;
		}
		@Override
		public boolean isTcp() {
			return false;
		}
		@Override
		public int pktsVideoReadAll() {
			return 0;
		}
		@Override
		public int pktsVideoReadNoDup() {
			return 0;
		}
		@Override
		public long bytesVideoReadFec() {
			return 0;
		}
    };

    private OnConnChosenListener mListener;
    private Handler mCBHandler = new Handler(Daemon.looper());

    private NetSender mPrimary;
    private NetSender mSecondary;
    private ArrayList<ChoosePort> mChoosers = new ArrayList<ChoosePort>();
    private MSAddrs mLastAddrs = new MSAddrs();
    /**
     * Number of ChoosePort attempts in the current round that have not reported yet; while it is
     * above zero, startChoose returns without starting a new round.
     */
    private AtomicInteger mChoosingCount = new AtomicInteger();
    private Object mUpdateSync = new Object();
    /**
     * Index into mLastAddrs of the address the primary came from, or -1 when there is none;
     * startChoose skips this index.
     */
    private int mPrimaryId = -1;
    private int mSecondaryId = -1;

    public ChooseConn(OnConnChosenListener listener) {
        assert listener != null;
        mListener = listener;
    }

    /**
     * Rejects a null or empty list. The addresses are copied into mLastAddrs so later refill
     * rounds reuse them, and the first round clears any existing connections.
     */
    public boolean start(MSAddrs addrs) {
        if (addrs == null || addrs.get() == null || addrs.get().isEmpty()) {
            Log.e("yy-connect", "invalid argument: empry MSAddrs");
            return false;
        }

        addrs.cloneTo(mLastAddrs);
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                startChoose(true);
            }
        });

        return true;
    }

    private void startChoose(boolean isCleanAddrList) {
        Log.i("yy-connect", "#### startChoose: " + isCleanAddrList);
        if (mChoosingCount.intValue() > 0) {
            Log.v("yy-connect", "startChoose: mChoosingCount = " + mChoosingCount.intValue());
            return;
        }

        // With true, both connections are closed and every address is probed. With false they are
        // kept, and only the timer and pending choosers are cancelled. Example: with 3 addresses
        // and the primary from index 1, a false round starts choosers for 0 and 2 and sets the
        // count to 2.
        stop(isCleanAddrList);

        synchronized (mChoosers) {
	        for (int i = 0; i < mLastAddrs.get().size(); ++i) {
	            // skip the address already serving as primary
	            if (mPrimaryId == i) continue;
	            IPInfo ipinfo = mLastAddrs.get().get(i);
	            ChoosePort cp = new ChoosePort(ipinfo, i, this);
	            mChoosers.add(cp);
	        }
	        // The count is set before any chooser starts, so a result reported at once still finds
	        // a counter to decrement.
	        mChoosingCount.set(mChoosers.size());
	        for (ChoosePort cp : mChoosers) cp.start();
        }

        startTimer();
    }

    private void closePrimary() {
        synchronized (mUpdateSync) {
            if (mPrimary != null) {
                mPrimary.close();
                // mPrimaryId goes back to -1, so the next round probes this address again.
                mPrimary.enableCheckBeat(false);
                mPrimary.enableHeartBeat(false);
                mPrimary.enableP2PBeat(false);
                mPrimary = null;
                mPrimaryId = -1;
            }
        }
    }

    private void closeSecondary() {
        synchronized (mUpdateSync) {
            if (mSecondary != null) {
                mSecondary.close();
                mSecondary.enableCheckBeat(false);
                mSecondary.enableHeartBeat(false);
                mSecondary.enableP2PBeat(false);
                mSecondary = null;
                mSecondaryId = -1;
            }
        }
    }

    public void stop(boolean clearAll) {
        if (clearAll) {
            closePrimary();
            closeSecondary();
        }

        stopTimer();
        synchronized (mChoosers) {
	        for (ChoosePort cp : mChoosers) cp.stop();
	        mChoosers.clear();
	        mChoosingCount.set(0);
        }
    }

    private void notifyPrimaryChange() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPrimaryChange();
            }
        });
    }

    private void notifySecondaryChange() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSecondaryChange();
            }
        });
    }

    private void notifyPrimaryEmpty() {
        mCBHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPrimaryEmpty();
            }
        });
    }

    /**
     * The promoted secondary has its beats and link check turned off and is switched to blocking
     * mode. No new round starts here; invalidateSender does that.
     */
    public synchronized void invalidatePrimary() {
        synchronized (mUpdateSync) {
            closePrimary();
            if (mSecondary != null) {
                mPrimary = mSecondary;
                mPrimaryId = mSecondaryId;
                mPrimary.enableCheckBeat(false);
                mPrimary.enableHeartBeat(false);
                mPrimary.enableP2PBeat(false);
                mPrimary.enableLinkCheck(false);
                mPrimary.setBlockingMode(true);
                mSecondary = null;
                mSecondaryId = -1;
                notifyPrimaryChange();
            } else {
                notifyPrimaryEmpty();
            }
        }
    }

    public synchronized void invalidateSender(NetSender sender) {
        synchronized (mUpdateSync) {
            if (sender == mPrimary) {
                invalidatePrimary();
            } else if (sender == mSecondary) {
                closeSecondary();
            } else if (sender != null) {
                Log.w("yy-connect", "non-primary-secondary sender, addr=" + sender.address());
                sender.close();
            }

            // A refill round runs only when a slot is empty, with false so the surviving
            // connection is kept.
            if (mPrimary == null || mSecondary == null) {
                mCBHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startChoose(false);
                    }
                });
            }
        }
    }

    public NetSender primary() {
        // Never null, unlike secondary(), which may return null.
        return mPrimary != null ? mPrimary : EMPTY_SENDER;
    }

    public NetSender secondary() {
        return mSecondary;
    }

    private TimerTask mTimeoutTask;
    private Object mTimeoutTaskSync = new Object();

    private void startTimer() {
        synchronized (mTimeoutTaskSync) {
            // At most one timeout is pending. stop() cancels it before startChoose calls this, so
            // each round gets a fresh 20-second wait.
            if (mTimeoutTask == null) {
                mTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Fires once; it only reports the empty primary and does not restart
                        // choosing.
                        if (mPrimary == null) {
                            notifyPrimaryEmpty();
                        }
                    }
                };
                Daemon.timer().schedule(mTimeoutTask, MS_MAX_WAIT);
            }
        }
    }

    private void stopTimer() {
        synchronized (mTimeoutTaskSync) {
            if (mTimeoutTask != null) {
                mTimeoutTask.cancel();
                mTimeoutTask = null;
            }
        }
    }

    /**
     * The order of checks decides placement. Example: a TCP result becomes primary. A later
     * non-TCP result closes that TCP primary rather than demoting it, and takes its place. The
     * next TCP result becomes secondary, and a further TCP result is closed.
     */
    private void processResult(NetSender sender, int ipid) {
        if (sender == null) return;
        synchronized (mUpdateSync) {
            if (mPrimary == null) {
                mPrimary = sender;
                mPrimaryId = ipid;
                notifyPrimaryChange();
            } else if (mPrimary.isTcp() && !sender.isTcp()) {
                mPrimary.close();
                mPrimary = sender;
                mPrimaryId = ipid;
                notifyPrimaryChange();
            } else if (mSecondary == null) {
                mSecondary = sender;
                mSecondaryId = ipid;
                notifySecondaryChange();
            } else if (mSecondary.isTcp() && !sender.isTcp()) {
                mSecondary.close();
                mSecondary = sender;
                mSecondaryId = ipid;
                notifySecondaryChange();
            } else sender.close();
        }
    }

    @Override
    public void onPortChosen(NetSender sender, int ipid) {
        Log.i("yy-connect", "onPortChosen, addr = " + (sender.isTcp() ? "tcp " : "udp ") + sender.address());
        // The count is decremented before the result is applied, so a round can only restart once
        // every attempt has reported success or failure.
        mChoosingCount.decrementAndGet();
        processResult(sender, ipid);
    }

    @Override
    public void onPortChooseFail(int ip) {
        Log.e("yy-connect", "onPortChooseFail: " + Utils.getIpString(ip));
        // A failed address is not retried in this round; it is probed again only when a new round
        // starts.
        mChoosingCount.decrementAndGet();
    }
}
