/*
 * Pulls video packets out of a send window on each interval tick and writes them either through
 * the shared net sender or over a peer-to-peer channel, returning each packet's buffer to a shared
 * pool once the window reports it done. Acks feed both the window and an RTO calculator, which the
 * window reads back through rto(). A background handler thread schedules hole punching; a
 * successful punch installs the peer channel, and mIsInP2pMode then decides which path sendData
 * takes. The caller side periodically compares link qualities, sends its verdict to the callee,
 * and both sides switch p2p mode on or off from that exchange. Write counters are kept here, while
 * read counters and byte totals add the net sender's and the channel's figures.
 */
package com.lorlator.mobile.video.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.lorlator.mobile.conn.ConnMonitor;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.VideoSoundControl;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.mem.IAllocator;
import com.lorlator.mobile.video.network.CalcRTO;
import com.lorlator.mobile.video.network.ISendWindow;
import com.lorlator.mobile.video.network.NIORunnable;
import com.lorlator.mobile.video.network.NetSender;
import com.lorlator.mobile.video.network.PeerChannel;
import com.lorlator.mobile.video.network.SendWindow;
import com.lorlator.mobile.video.network.tcpfriendly.modified.SendWindowTcpFriendly;
import com.lorlator.mobile.video.p2p.PCanUseP2pLink;
import com.lorlator.mobile.video.p2p.PCanUseP2pLinkAck;
import com.lorlator.mobile.video.p2p.modify.IP2pHolePuncher;
import com.lorlator.mobile.video.p2p.modify.IP2pPunchListener;
import com.lorlator.mobile.video.p2p.modify.P2pHolePuncher;
import com.lorlator.mobile.video.protocol.PPackVideoStreamData;
import com.lorlator.mobile.video.protocol.PPackVideoStreamDataAck;
import com.lorlator.mobile.video.protocol.p2p.PeerP2pCloseCmd;
import com.lorlator.mobile.video.stat.StatRunner;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectableChannel;

/**
 * sends video packets over the server link or the p2p channel,
 * driven by the NioThread's loop, thus it needs to implement NIORunnable
 */

public class VideoSender implements NIORunnable, SendWindow.OnPacketSendDoneListener, SendWindow.RTOProvider, IP2pPunchListener {
	
	/**
	 * Name of the handler thread created in startPunchBase.
	 */
	private static final String VIDEO_SENDER = "videoSenderThread";

	/**
	 * Delay in milliseconds (15 s) before punching is scheduled again after the p2p channel breaks
	 * or is stopped, used only when isP2pModifyEnable is on.
	 */
	private static final int TASK_INTERVAL = 1000 * 15;
	
	/**
	 * Created by initSendWindow and possibly replaced by reset(); onInterval and sendQueueLen use
	 * it without a null check, so initSendWindow must run before the NIO loop ticks.
	 */
	private ISendWindow mSendWindow = null;
	/**
	 * Uptime in ms of the last send slot, or -1 before the first tick; onInterval steps it by
	 * mWaitInterval until it passes now, so a late tick runs several slots to catch up.
	 */
	private long mLastWrite = -1;
	/**
	 * Milliseconds between send slots, also returned from onInterval as the next tick interval.
	 */
	private int mWaitInterval = 2;
	private CalcRTO mCalcRTO = new CalcRTO();
	/**
	 * Server UDP address handed to the puncher when the scheduled task starts it; set by
	 * startP2pPunchHole.
	 */
	private SocketAddress mLastSocketAddr;

	/**
	 * Hands out send buffers from the shared video pack pool; onPacketSendDone gives them back.
	 * reference always returns null and reset does nothing.
	 */
	private IAllocator mSendBufAllocator = new IAllocator() {
			@Override
			public ByteBuffer obtain() {
				return Env.VIDEO_PACK_POOL.borrow();
			}

			@Override
			public boolean recycle(ByteBuffer x) {
				return Env.VIDEO_PACK_POOL.giveBack(x);
			}

			@Override
			public ByteBuffer reference(ByteBuffer x) {
				return null;
			}

			@Override
			public void reset() {				
			}  
		};
		
	/**
	 * Uptime of the last link-quality check window in modified p2p mode; -1 until the first tick
	 * primes it.
	 */
	private long mLastCheckTime = -1;  // in millisecond
	private Handler mHandler = null;
	
	/**
	 * Runs on the handler thread and creates a puncher only when neither a channel nor a puncher
	 * exists, so repeated posts never start a second punch while one is in progress or connected.
	 */
	private Runnable mTaskSchedulePuncher = new Runnable() {
		@Override
		public void run() {
			Log.i("yy-video-p2p", "mTaskSchedulePuncher running");

			if (mP2pChannel == null && mP2pPuncherModify == null) {
				
				// Turns link checking on the net sender on in modified mode and off otherwise,
				// before the puncher starts.
				startRttCalc();

				if (Env.videoClient().isP2pModifyEnable()) {
					Log.d("yy-video-p2p", "mTaskSchedulePuncher new puncher.modify");
					mP2pPuncherModify = new P2pHolePuncher();
				} else {
					Log.d("yy-video-p2p", "mTaskSchedulePuncher new puncher");
					mP2pPuncherModify = new com.lorlator.mobile.video.p2p.P2pHolePuncher();
				}

				// The listener is set before start so that punch success or failure callbacks
				// reach this sender.
				mP2pPuncherModify.setListener(VideoSender.this);
				mP2pPuncherModify.start(Env.videoClient().isCaller(), mLastSocketAddr, Env.videoId());

			}
		}
	};

	/**
	 * Builds the window only once. Congestion control on with the modified flag gives the modified
	 * TCP-friendly window, congestion control on without it gives the other TCP-friendly window,
	 * and congestion control off gives a plain SendWindow with this object as both send-done
	 * listener and RTO provider.
	 */
	public void initSendWindow() {
		if (mSendWindow == null) {
			if (Env.sEnableCongestionControl) {
				Log.e("yy-tcpsend", "enable sEnableCongestionControl.");
				if (Env.sEnableModifiedCongestionControl) {
					mSendWindow = new SendWindowTcpFriendly(this);
					Log.d("yy-video-p2p", "initSendWindow:modify TcpFriendy");
				} else {
					mSendWindow = new com.lorlator.mobile.video.network.tcpfriendly.SendWindowTcpFriendly(this);
					Log.d("yy-video-p2p", "initSendWindow:TcpFriendy");
				}
			} else { 
				Log.d("yy-video-p2p", "initSendWindow:sendWindow");
				mSendWindow = new SendWindow(this, this);
			}			
		}
	}
	
	/**
	 * Null packets are logged and dropped; with no window yet the packet is ignored.
	 * maxSendQueueLen keeps the largest queue length seen and is never lowered here.
	 */
	public void pushToSendWindow(PPackVideoStreamData pack) {
		if (pack == null) {
			Log.e("yy-video-p2p", "pushToSendWindow,null");
			return;
		}
		if (mSendWindow != null) {
			mSendWindow.addNewSend(pack);
			
			if (maxSendQueueLen < mSendWindow.size()) {
				maxSendQueueLen = mSendWindow.size();
			}			
		}
	}
	
	public void setSendWindowSizeInFrame(int size) {
		if (mSendWindow != null) {
			mSendWindow.setFrameCountLimit(size);
		}
	}
	
	/**
	 * Reports 0 when no window has been created.
	 */
	public int queueEmptySize() {
		return mSendWindow != null ? mSendWindow.emptyFrameSize() : 0;
	}

	/**
	 * Replaces the window, dropping whatever it held, only when both congestion flags are set; any
	 * other configuration keeps the current window.
	 */
	public void reset() {
		if (Env.sEnableCongestionControl 
				&& Env.sEnableModifiedCongestionControl) {
			//set TCPFriendly with our modification.
			mSendWindow = new SendWindowTcpFriendly(this);			
		}
	}
	
	public void clearQueue() {
		if (mSendWindow != null) {
			mSendWindow.clear();
		}
	}
	
	/**
	 * Milliseconds the most recent first-time packet waited between capture and its first send.
	 */
	private int sendWaitTime = 0;
	private int maxSendWaitTime = 0;
	
	public int sendWaitTime() {
		return sendWaitTime;
	}
	
	public int maxSendWaitTime() {
		return maxSendWaitTime;
	}
	
	/**
	 * Setting -1 lets the wait of the next first-time send replace the maximum.
	 */
	public void resetMaxSendWaitTime() {
		maxSendWaitTime = -1;
	}
	
	private int maxSendQueueLen;
	/**
	 * No null check, so initSendWindow must have run.
	 */
	public int sendQueueLen() {
		return mSendWindow.size();
	}
	
	public int maxSendQueueLen() {
		return maxSendQueueLen;
	}

	public int maxRto() {
		return mCalcRTO.maxRto();
	}
	
	public int minRTO() {
		return mCalcRTO.minRto();
	}
	
	@Override
	public int rto() {
		return mCalcRTO.rto();
	}
	
	public void resetMaxMinRto() {
		mCalcRTO.resetMaxMinRto();
	}
	
	/**
	 * Sound acks only mark the other side as connected. Video acks go to the window, whose return
	 * value is the resend count, passed to the RTO calculator along with the echoed stamp.
	 */
	public void handleAck(ByteBuffer in) { 
		PPackVideoStreamDataAck ack = PPackVideoStreamDataAck.unmarshal(in);
		// seq is masked with 0xFFFF so it logs as an unsigned 16-bit number.
		Log.d("yy-p2p", "[send]ack Packseq = " + (ack.seq & 0xFFFF) + " ackTime = " + ack.stampc + " curtime = " + (int)SystemClock.uptimeMillis() + 
				" isValidTS = " + ack.isValidTimeStamp() + ", recvState:" + (int) ack.recvStatus);
		if (!ack.isSoundAck()) {
			int resendCnt = 0;
			if (mSendWindow != null) {
				resendCnt = mSendWindow.handleAck(ack);
			}
			// RTT samples are taken only from acks that carry a valid timestamp.
			if (ack.isValidTimeStamp()) {
				mCalcRTO.onNewRTT(ack.stampc, resendCnt);
			}
		} else {
			Log.d("yy-biz", "[ChannelBase.java]:handleAck,get sound ack");
			VideoSoundControl.isOtherConnected = true;
		}
	}

	public IAllocator sendBufAllocator() {
		return mSendBufAllocator;
	}

	/**
	 * Window callback once a packet is finished: its buffer goes back to the pool, and a frame-end
	 * packet also notifies the encoder.
	 */
	@Override
	public void onPacketSendDone(PPackVideoStreamData pack) {
		mSendBufAllocator.recycle(pack.data);
		if (pack.isFrameEnd) {
			Env.videoEncoder().notifySendDone();
		}
	}
	
	/*-----------------p2p-------------------*/
	private IP2pHolePuncher mP2pPuncherModify  = null;
	private PeerChannel mP2pChannel = null;
	
	/**
	 * The p2p channel carries data only when it exists and p2p mode is on; a connected channel
	 * that has not been switched to stays unused for video.
	 */
	public synchronized boolean sendData(ByteBuffer data) {
		if (mP2pChannel != null && mIsInP2pMode) {
			return mP2pChannel.write(data);
		} else {
			return Env.netSender().write(data);
		}
	}
	
	/**
	 * Uses the same channel choice as sendData; on the server path, modified mode reads p2pRtt and
	 * otherwise rttMS.
	 */
	public int currentRtt() {
		int rtt;
		if (mP2pChannel != null && mIsInP2pMode) {
			rtt = mP2pChannel.p2pRtt();
		} else {
			if (Env.videoClient().isP2pModifyEnable()) {					
				rtt = Env.netSender().p2pRtt();
			} else {
				rtt = Env.netSender().rttMS();
			}			
		}
		return rtt;
	}
	
	@Override
	public SelectableChannel channel() {
		return null; // not backed by a selectable channel
	}
	
	@Override
	public InetSocketAddress address() {
		return null; // we don't recv
	}

	@Override
	public boolean isBlocking() {
		return false; // we never block
	}

	@Override
	public void onRead() {
		// we don't recv
	}

	/**
	 * Each loop pass is one send slot of mWaitInterval ms and sends at most one packet. With
	 * interval 2, mLastWrite 100 and now 105, slots run at 100, 102 and 104, then mLastWrite
	 * becomes 106 and the loop ends.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onInterval() {
		long now = SystemClock.uptimeMillis();
		ISendWindow.SendInfo toSend;
		while (mLastWrite < now) {
			mSendWindow.onInterval();
			toSend = mSendWindow.getSend(now);
			if (toSend != null) {				
				Log.d("yy-send", "[send]uplink send frameSeq:" + toSend.data.frameSeq + ",packseq=" 
						+ (toSend.data.seq & 0xFFFF) + ",linkSeq:" 
						+ (int) toSend.linkSeq + ", sendCount=" + toSend.sendCount + ", rto=" + rto() + ", frametype=" +
						(int) toSend.data.getFrameType());
				// Passes the current send time and whether this is a resend (sendCount non-zero)
				// into the packet buffer before it is written.
				PPackVideoStreamData.preSend(toSend.data.data, (int)toSend.cursendTime, toSend.sendCount != 0);				

				// Queue delay is measured only on a packet's first send, so resends don't inflate
				// it.
				if (toSend.sendCount == 0) {
					sendWaitTime = (int) (now - toSend.captureTime);
					if (maxSendWaitTime < sendWaitTime) {
						maxSendWaitTime = sendWaitTime;
					}
				}

				// FEC and no-dup counters count first sends only, so resends show up only in the
				// All counters.
				if (toSend.sendCount == 0) {
					// frame type 0 marks FEC packets
					if (toSend.data.getFrameType() == 0) {
						pktsVideoWriteFec += 1;
						bytesVideoWriteFec += toSend.data.data.limit();
					} else {
						pktsVideoWriteNoDup += 1;
						bytesVideoWriteNoDup += toSend.data.data.limit();
					}
				}

				pktsVideoWriteAll += 1;
				bytesVideoWriteAll += toSend.data.data.limit();
				
				sendData(toSend.data.data);				

				// The window records the send after the write, with the same send time stamped
				// into the packet.
				mSendWindow.updataSend(toSend, toSend.cursendTime);
			}
			
			// Without this, stepping from -1 at an uptime of 50000 ms with interval 2 would run
			// about 25000 slots in one tick.
			if (mLastWrite == -1) {
				// 最开始是-1，需要做下特别处理  否则会一次性发多次
				mLastWrite = now;
			} else {
				mLastWrite += mWaitInterval;
			}
		}
		// In modified mode, every 20 s the caller runs the link-quality check when a channel
		// exists; the first tick only sets the start time.
		if (Env.videoClient().isP2pModifyEnable()) {
			if (mLastCheckTime == -1) {
				mLastCheckTime = now;
			} else {
				if (now - mLastCheckTime >= 20 * 1000) {
					mLastCheckTime = now;
					if (Env.videoClient().isCaller() && mP2pChannel != null) {
						scheduleCheckLinkQuality();							
					}
				}	
			}
		}
		return mWaitInterval;
	}
	
	/**
	 * Link checking on the net sender follows the modified-mode flag exactly.
	 */
	public void startRttCalc() {
		if (Env.videoClient().isP2pModifyEnable()) {
			Env.netSender().enableLinkCheck(true);
		} else {
			Env.netSender().enableLinkCheck(false);
		}
	}
	
	/**
	 * Creates the handler thread and handler once and reuses them; every call posts the puncher
	 * task again with a 3 s delay.
	 */
	public void startPunchBase() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread(VIDEO_SENDER);
			mHandlerThread.start();			
		}
		if (mHandler == null) {
			mHandler = new Handler(mHandlerThread.getLooper());			
		}
		
		mHandler.postDelayed(mTaskSchedulePuncher, 3000);
		
		Log.d("yy-video-p2p", "startPunchBase");
	}
	
	/**
	 * Removes the pending puncher task, quits the thread and nulls both, so the next
	 * startPunchBase builds fresh ones.
	 */
	public void stopPunchBase() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mTaskSchedulePuncher);
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			
		}
		mHandler = null;
		mHandlerThread = null;
		
		Log.d("yy-video-p2p", "stopPunchBase");
	}
	
	/**
	 * The address is stored either way; the task is posted only if startPunchBase has created the
	 * handler.
	 */
	public void startP2pPunchHole(SocketAddress svrUdpAddr) {
		mLastSocketAddr = svrUdpAddr;
		if (mHandler != null) {
			Log.i("yy-video-p2p", "startP2pPuncherHole post mTaskSchedulePuncher");
			mHandler.postDelayed(mTaskSchedulePuncher, 3000);
		}
	}
	
	/**
	 * Punch requests arriving while no puncher exists are dropped.
	 */
	public void onPunchRequest(ByteBuffer data) {
		if (mP2pPuncherModify != null) {
			mP2pPuncherModify.onPunchRequest(data);
		}
	}
	
	public boolean isInP2pMode() {
		return mIsInP2pMode;
	}
	
	/**
	 * Leaves p2p mode, closes a connected channel, stops the puncher, and nulls both so a later
	 * scheduled task can start a new punch.
	 */
	public void stop() {
		Log.d("yy-video-p2p", "[videoSender]:stop p2pPuncher & p2pChannel");
		mIsInP2pMode = false;
		if (mP2pChannel != null && mP2pChannel.isConnected()) { 
			mP2pChannel.close();
		}
		if (mP2pPuncherModify != null) {
			mP2pPuncherModify.stop(true);
		}
		mP2pChannel = null;
		mP2pPuncherModify = null;
	}
	
	/**
	 * Also tears down the handler thread, so no further punch tasks run.
	 */
	public void clientStop() {
		stop();
		stopPunchBase();
	}

	@Override
	public void onPunchStarted(IP2pHolePuncher puncher) {
		
	}

	/**
	 * Only in non-modified mode: clears the puncher and channel and sends the close command to the
	 * peer three times. In modified mode failure changes nothing here.
	 */
	@Override
	public void onPunchFail() {
		if (!Env.videoClient().isP2pModifyEnable()) {
			mP2pPuncherModify = null;
			mP2pChannel = null;
			Log.e("yy-video-p2p", "##p2p hole punch failed.");
			Log.i("yy-biz", "[video-client]p2p error, notify remote!");
			PeerP2pCloseCmd msg = new PeerP2pCloseCmd();
			Env.protoAsmer().asmP2PCmd(msg, -1);
			Env.protoAsmer().asmP2PCmd(msg, -1);
			Env.protoAsmer().asmP2PCmd(msg, -1);
		}		
	}
	
	/**
	 * Total milliseconds spent in p2p mode; p2pSucceedTime is the start of the open span, or -1
	 * when none is open.
	 */
	private int p2pLastTime = 0;
	private long p2pSucceedTime = -1;
	/**
	 * Folds any open span into the total and closes it. With a total of 1000, a span started at
	 * 5000 and now 8000, it returns 4000; later calls add nothing until a new span opens.
	 */
	public int getP2pLastTime() {
		if (p2pSucceedTime != -1) {
			p2pLastTime += (int) (SystemClock.uptimeMillis() - p2pSucceedTime);
			p2pSucceedTime = -1;
		}
		return p2pLastTime;
	}
	
	public void resetP2pLastTime() {
		p2pLastTime = 0;
		p2pSucceedTime = -1;
		mSwitchTimes = 0;
	}

	/**
	 * Takes over the channel from the puncher and drops the puncher reference. Non-modified mode
	 * switches to p2p at once; modified mode waits for the link-info exchange to call
	 * startP2pLink.
	 */
	@Override
	public void onPunchSucceed(PeerChannel channel) {
		Log.d("yy-video-p2p", "VideoSender:onPunchSucceed()");
		mP2pPuncherModify = null;
		mP2pChannel = channel;
		// when peer p2p channel connect break, we should continue p2p mission
		mP2pChannel.setConnMonitor(new ConnMonitor()  {
			@Override
			public void onConnBreak(NetSender peer) {
				Log.d("yy-video-p2p", "VideoSender:onP2pChanner Break");
				Env.videoClient().msgSender().sendSimpleCmd(9001);
				if (p2pSucceedTime != -1) {
					p2pLastTime += (SystemClock.uptimeMillis() - p2pSucceedTime);
					p2pSucceedTime = -1;					
				}
				notifyRemoteCloseP2p();
								
				stop();
				if (Env.videoClient().isP2pModifyEnable() && mHandler != null) {
					mHandler.postDelayed(mTaskSchedulePuncher, TASK_INTERVAL);					
				}
			}
		});
		Log.i("yy-video-p2p", "##p2p hole punch succeed!!!");
		// Resetting the ignore count makes the first three loss updates for the new channel be
		// skipped.
		mP2pLossRateMonitor.reset();
		Env.videoClient().statRunner().setLossRateListener(mP2pLossRateMonitor);
		if (!Env.videoClient().isP2pModifyEnable()) {
			Env.videoClient().msgSender().sendSimpleCmd(9000);
			mIsInP2pMode = true;
			p2pSucceedTime = SystemClock.uptimeMillis();
			mSwitchTimes++;
		}
	}
	
	private boolean mIsInP2pMode = false;
	
	private void notifyRemoteCloseP2p() {
		Log.d("yy-video-p2p", "[videoSender] notify remote stop p2p!");
		PeerP2pCloseCmd msg = new PeerP2pCloseCmd();
		Env.protoAsmer().asmP2PCmd(msg, -1);
		Env.protoAsmer().asmP2PCmd(msg, -1);
		Env.protoAsmer().asmP2PCmd(msg, -1);
	}
	
	private HandlerThread mHandlerThread;
	
	/**
	 * Like stop(), but when a connected channel was closed it also sends the same command as
	 * stopP2pLink and closes the time span, and in modified mode it schedules a new punch.
	 */
	public void onP2pStopAction() {
		Log.i("yy-video-p2p", "[videoSender]onP2pStopAction!!!");
		mIsInP2pMode = false;
		if (mP2pChannel != null && mP2pChannel.isConnected()) { 
			mP2pChannel.close();
			Env.videoClient().msgSender().sendSimpleCmd(9001);
			if (p2pSucceedTime != -1) {
				p2pLastTime += (SystemClock.uptimeMillis() - p2pSucceedTime);
				p2pSucceedTime = -1;					
			}
		}
		if (mP2pPuncherModify != null) {
			mP2pPuncherModify.stop(true);
		}
		mP2pChannel = null;
		mP2pPuncherModify = null;
		if (Env.videoClient().isP2pModifyEnable() && mHandler != null) {
			mHandler.postDelayed(mTaskSchedulePuncher, TASK_INTERVAL);
		}
	}
	
	/**
	 * Reused 15-byte little-endian buffers for the link-info message and its ack, allocated on
	 * first use.
	 */
	private ByteBuffer mP2pLinkInfoBuffer = null;
	private ByteBuffer mP2pLinkInfoAckBuffer = null;
	
	/**
	 * Skips the first kIgnoredTimes updates after reset, then stores each rate; in non-modified
	 * mode a rate of at least 0.05 while p2p mode is active reports a break on the channel.
	 */
	private class P2pLossRateMonitor implements StatRunner.ILossRateListener {
		public float getLossRate() {
			return mLossRate;
		}

		public void reset() {
			mIgnoredTimes = 0;
		}

		@Override
		public void onLossRateUpdate(float lossRate) {
			// Post-increment means updates one to three return early and the fourth is the first
			// one kept.
			if (mIgnoredTimes++ < kIgnoredTimes) {
				return;
			}
			mLossRate = lossRate;
			if (!Env.videoClient().isP2pModifyEnable() 
					&& lossRate >= 0.05f
					&& mP2pChannel != null 
					&& mIsInP2pMode) {
				Log.e("yy-p2p", "close p2p channel due to high loss rate:" + lossRate);
				Log.e("yy-video-p2p", "VideoSender,onLossRateUpdate,lossRate>=0.5%,break p2pChannel");
				mP2pChannel.reportBreak();
			}
		}
		
		private float mLossRate = 0;
		private int mIgnoredTimes = 0;
		private static final int kIgnoredTimes = 3;
	}
	
	private P2pLossRateMonitor mP2pLossRateMonitor = new P2pLossRateMonitor();
	
	/**
	 * Returns false unless both qualities are known (non-negative). When p2p quality is above 120
	 * and at least two-thirds of the server quality, the p2p link is kept only if already active
	 * with loss below 0.05; otherwise it is chosen. With server 150 the threshold is 100: p2p 130
	 * falls in the first branch, p2p 90 gives true.
	 */
	private boolean checkIfUseP2pLink() {
		int netlinkQuality = Env.netSender().linkQuality();
		int p2pLinkQuality = -1;
		if (mP2pChannel != null) {
			p2pLinkQuality = mP2pChannel.linkQuality();
		}
		boolean useP2pLink = false;
		if (p2pLinkQuality >= 0 && netlinkQuality >= 0) {
			if (p2pLinkQuality > 120 
					&& p2pLinkQuality >= (netlinkQuality * 2 / 3)) {
				useP2pLink = false;
				// an active p2p link is kept while its loss rate stays below 5%
				if (mP2pChannel != null
						&& mIsInP2pMode
						&& mP2pLossRateMonitor.getLossRate() < 0.05f) {
					useP2pLink = true;
				}
			} else {
				useP2pLink = true;
			}
		}

		Log.d("yy-video-p2p", "linkQuality,udp=" + netlinkQuality + ",p2p=" + p2pLinkQuality + ",useP2pLink=" + useP2pLink);
		return useP2pLink;
	}

	/**  
	 * caller checks if we can use p2p link, sends the result to remote
	 * and leaves p2p mode when the link should not be used.
	 */
	private void scheduleCheckLinkQuality() {
		boolean useP2pLink = checkIfUseP2pLink();
		// The verdict goes to the callee even when false; the caller only stops locally here, and
		// switching on waits for the callee's ack in onPCanUseP2pLinkAck.
		exchangeP2pLinkInfo(useP2pLink);
		if (!useP2pLink) {
			// stop peerLink
			if (mIsInP2pMode) {
				stopP2pLink();
			}
		}
	}
	
	/*caller send use p2pLink information to callee*/
	public void exchangeP2pLinkInfo(boolean useP2pLink) {
		// The message travels over the p2p channel itself, so without one nothing is sent.
		if (mP2pChannel == null) {
			Log.e("yy-video-p2p", "p2pChannel is null");
			return;
		}
		PCanUseP2pLink msg = new PCanUseP2pLink();
		msg.uid = Env.videoId().uid;	
		msg.setUseP2pLink(useP2pLink);
		Log.d("yy-video-p2p", "caller: useP2pLink = " + useP2pLink);
		if (mP2pLinkInfoBuffer == null) {
			mP2pLinkInfoBuffer = ByteBuffer.allocate(15);
			mP2pLinkInfoBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		// Clearing resets the buffer to position 0 and full limit before each marshal.
		mP2pLinkInfoBuffer.clear();
		msg.marshal(mP2pLinkInfoBuffer);
		mP2pChannel.write(mP2pLinkInfoBuffer);
	}
	
	/**
	 * Routes the two link-info message kinds to their handlers; any other uri is only logged.
	 */
	public void onExchLinkInfo(int uri, ByteBuffer data) {
		switch(uri) {
		case 0x521202:
			onPCanUseP2pLink(data);
			break;
		case 0x521302:
			onPCanUseP2pLinkAck(data);
			break;
		default:
			Log.i("yy-video-p2p", "onExChLinkInfo: not suport Uri");
			break;
		}
	}
	
	/*callee receives caller's use p2pLink information*/
	private void onPCanUseP2pLink(ByteBuffer data) {
		PCanUseP2pLink msg = new PCanUseP2pLink();
		msg.unmarshall(data);
		Log.i("yy-video-p2p", "onPCanUseP2pLink useP2pLink = " + msg.canUseP2pLink());
		// When the caller allows p2p, the callee runs its own check, answers with its verdict, and
		// switches locally to match that verdict; when the caller refuses, the callee simply
		// leaves p2p mode.
		if (msg.canUseP2pLink()) {
			boolean useP2pLink = checkIfUseP2pLink();
			PCanUseP2pLinkAck ack = new PCanUseP2pLinkAck();
			ack.uid = Env.videoId().uid;
			ack.setUseP2pLink(useP2pLink);
			if (mP2pLinkInfoAckBuffer == null) {
				mP2pLinkInfoAckBuffer = ByteBuffer.allocate(15);
				mP2pLinkInfoAckBuffer.order(ByteOrder.LITTLE_ENDIAN);
			}
			mP2pLinkInfoAckBuffer.clear();
			ack.marshal(mP2pLinkInfoAckBuffer);
			if (mP2pChannel != null) {
				mP2pChannel.write(mP2pLinkInfoAckBuffer);
			}
			if (!mIsInP2pMode && useP2pLink) {
				startP2pLink();
			} else if (mIsInP2pMode && !useP2pLink) {
				stopP2pLink();
			}
		} else if (mIsInP2pMode){
			stopP2pLink();
		}
	}
	
	private int mSwitchTimes = 0;
	
	public int p2pSwitchTimes() {
		return mSwitchTimes;
	}
	
	/**
	 * Caller side: starts p2p if the callee agreed and it isn't active yet, and stops it if the
	 * callee refused.
	 */
	private void onPCanUseP2pLinkAck(ByteBuffer data) {
		PCanUseP2pLinkAck ack = new PCanUseP2pLinkAck();
		ack.unmarshall(data);
		Log.d("yy-video-p2p", "called: useP2pLink = " + ack.canUseP2pLink());
		if (ack.canUseP2pLink()) {
			if (!mIsInP2pMode) {
				startP2pLink();
			}
		} else {
			if (mIsInP2pMode) {
				stopP2pLink();
			}
		}
	}
	
	/**
	 * Acts only when in p2p mode with a channel; the channel stays open and only the path used by
	 * sendData changes.
	 */
	public void stopP2pLink() {
		Log.d("yy-video-p2p", "stopP2pLink");
		if (mIsInP2pMode && mP2pChannel != null) {
			Env.videoClient().msgSender().sendSimpleCmd(9001);
			mIsInP2pMode = false;
			if (p2pSucceedTime != -1) {
				p2pLastTime += (SystemClock.uptimeMillis() - p2pSucceedTime);
				p2pSucceedTime = -1;					
			}
		}
	}
	
	/**
	 * With no channel, mode is forced off; otherwise a new time span opens and the switch count
	 * goes up.
	 */
	public void startP2pLink() {
		Log.d("yy-video-p2p", "startP2pLink");
		if (mP2pChannel == null) {
			mIsInP2pMode = false;
		} else {
			Env.videoClient().msgSender().sendSimpleCmd(9000);
			mIsInP2pMode = true;
			p2pSucceedTime = SystemClock.uptimeMillis();
			mSwitchTimes++;
		}
	}
	
	/**
	 * Once the channel is cleared, its counts drop out of these totals.
	 */
	public long bytesWrite() {
		long videoBytesWrite = Env.netSender().bytesWrite(); 
		if (mP2pChannel != null) {
			videoBytesWrite += mP2pChannel.bytesWrite();
		}
		return videoBytesWrite;
	}
	
	public long bytesRead() {
		long videoBytesRead = Env.netSender().bytesRead(); 
		if (mP2pChannel != null) {
			videoBytesRead += mP2pChannel.bytesRead();
		}
		return videoBytesRead;
	}
	
	public int pktsRead() {
		int videoPktsRead = Env.netSender().pktsRead(); 
		if (mP2pChannel != null) {
			videoPktsRead += mP2pChannel.pktsRead();
		}
		return videoPktsRead;
	}
	
	public int pktsWrite() {
		int videoPktsWrite = Env.netSender().pktsWrite();
		if (mP2pChannel != null) {
			videoPktsWrite += mP2pChannel.pktsWrite();
		}
		return videoPktsWrite; 
	}
	
	public int pktsVideoReadAll() {
		int videoPktsReadAll = Env.netSender().pktsVideoReadAll();
		if (mP2pChannel != null) {
			videoPktsReadAll += mP2pChannel.pktsVideoReadAll();
		}
		return videoPktsReadAll;
	}
	
	/**
	 * Counts every packet written in onInterval, including resends.
	 */
	private int pktsVideoWriteAll;
	public int pktsVideoWriteAll() {		
		return pktsVideoWriteAll;
	}
	
	private long bytesVideoWriteAll;
	public long bytesVideoWriteAll() {		
		return bytesVideoWriteAll;
	}
	
	public int pktsVideoReadNoDup() {
		int videoPktsReadNoDup = Env.netSender().pktsVideoReadNoDup();
		if (mP2pChannel != null) {
			videoPktsReadNoDup += mP2pChannel.pktsVideoReadNoDup();
		}
		return videoPktsReadNoDup;
	}

	private int pktsVideoWriteNoDup;
	public int pktsVideoWriteNoDup() {
		return pktsVideoWriteNoDup;
	}
	
	private long bytesVideoWriteNoDup;
	public long bytesVideoWriteNoDup() {
		return bytesVideoWriteNoDup;
	}
	
	/**
	 * Packets the window still holds without an ack, or 0 without a window.
	 */
	public int pktsVideoWriteNoAck() {
		return mSendWindow != null ? mSendWindow.noAckCount() : 0;
	}
	
	private int pktsVideoWriteFec;
	public int pktsVideoWriteFec() {
		return pktsVideoWriteFec;
	}
	
	private long bytesVideoWriteFec;
	public long bytesVideoWriteFec() {
		return bytesVideoWriteFec;
	}
	
	/**
	 * Adds the channel's FEC bytes to the net sender's only while a channel exists.
	 */
	public long bytesVideoReadFec() {
		long videoBytesReadFec = Env.netSender().bytesVideoReadFec();
		if (mP2pChannel != null) {
			videoBytesReadFec += mP2pChannel.bytesVideoReadFec();
		}
		return videoBytesReadFec;
	}
	
}
