/*
 * Sets up a direct UDP path to a peer, with a relay server used only to swap addresses. start
 * opens a blocking channel with a one-second receive timeout, then starts a read thread that
 * dispatches incoming packets and a write HandlerThread that runs every send task. The caller
 * sends punch requests to the server; when the peer's public and local addresses come back, both
 * sides send try-punch packets every second. They also punch back to whatever address the peer's
 * packets came from. The first try-punch ack fixes the connected address and starts heartbeats
 * plus a connection check. After 20 heartbeats and 20 acks, onBothConnected compares the direct
 * round trip with the relayed one, then either hands the socket to the listener as a PeerChannel
 * or reports failure.
 */
package com.lorlator.mobile.video.p2p;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.network.PeerChannel;
import com.lorlator.mobile.video.p2p.modify.IP2pHolePuncher;
import com.lorlator.mobile.video.p2p.modify.IP2pPunchListener;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.stat.IntAverage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;

public class P2pHolePuncher implements IP2pHolePuncher{
	
	private VideoId mVideoInfo;
	private SocketAddress mServerAddr;
	private boolean mIsCaller=false;
	/**
	 * Each of these flags lets its retry task start at most once per run.
	 */
	private boolean mReqPunchStarted=false;
	private boolean mTryPunchStarted=false;
	/**
	 * These count heartbeats received from the peer and acks received for our own heartbeats; both
	 * must reach HEARTBEAT_COUNT before the link is judged.
	 */
	private int mHBRecvCount=0, mHBAckCount=0;
	
	private IP2pPunchListener mPunchListener;
	private DatagramChannel mUdpChannel;
	private ReadThread mReadThread;
	/**
	 * Volatile because stop writes it from another thread while ReadThread's loop reads it.
	 */
	private volatile boolean mIsRunning=false;
	private HandlerThread mWriteThread;
	/**
	 * Every send task is posted to this handler, so they run one at a time on the write thread.
	 */
	private Handler mHandler;
	
	private SocketAddress mPeerConnectedAddr;
	private SocketAddress mPeerPublicAddr;
	private SocketAddress mPeerLocalAddr;
	/**
	 * The source address of the peer's try-punch as this socket saw it, which can differ from both
	 * advertised addresses.
	 */
	private SocketAddress mPeerPunchAddr;
	/**
	 * Set once a try-punch arrives; this halts the punch-request task.
	 */
	private boolean mTryPunchRecv=false;
	/**
	 * Set by the first try-punch ack; this halts all three try-punch tasks and makes onConnected
	 * run its body once.
	 */
	private boolean mTryPunchAckRecv = false;
	private boolean mTryPunchBackStarted = false;
	
	private static final int HEARTBEAT_COUNT = 20;
	private static final int RETRY_COUNT = 20;
	
	/**
	 * Heartbeats sent minus acks received, guarded by mHbLock; above 10 the connection check
	 * fails.
	 */
	private int mHbBalance=0;
	private final Object mHbLock = new Object();
	/**
	 * Uptime of the last heartbeat received from the peer; 0 means none has arrived yet.
	 */
	private long mHbLastTs=0;
	private boolean mIsConnected=false;
	public static final int P2P_ACCEPTABLE_RTT = 1000;
	/**
	 * Samples come from the round trip of each heartbeat ack.
	 */
	private IntAverage mP2pRtt = new IntAverage(10);
	/**
	 * Samples are the peer's relay RTT plus our own, to compare against the direct RTT.
	 */
	private IntAverage mBothRttMs = new IntAverage(10);
	
	private static final int UDP_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(1);
	
// ---------- 数据打包相关 ----------------
	private byte[] heartBeatMsg=new byte[18];
	private byte[] heartBeatAck = new byte[22];

	@Override
	public void setListener(IP2pPunchListener listener){
		this.mPunchListener = listener;
	}

	// ------------------ 启动/停止 -------------------
	@Override
	public void start(boolean isCaller, SocketAddress server, VideoId videoInfo) {
		Log.d("yy-video-p2p", "##puncher start:"+isCaller+", svr:"+server);
		mWriteThread = new HandlerThread("p2p-write");
		mWriteThread.start();
		// The handler must exist before requestPunch posts to it a few lines below.
		mHandler = new Handler(mWriteThread.getLooper());
		
		this.mIsCaller = isCaller;
		this.mServerAddr = server;
		this.mVideoInfo = videoInfo;
		try {
			mUdpChannel = DatagramChannel.open();
			// Binding to null picks an ephemeral local port, which is later advertised to the
			// server.
			mUdpChannel.socket().bind(null);
			mUdpChannel.configureBlocking (true);
			// The timeout makes ReadThread's socket receive return every second, so it can
			// re-check mIsRunning.
			mUdpChannel.socket().setSoTimeout(UDP_TIMEOUT);

		} catch (IOException e) {
			e.printStackTrace();
			// The listener must already be set, because it is called here and at the end of start.
			mPunchListener.onPunchFail();
			stop(false);
			return;
		}
		
		// Must be true before the reader starts, or its loop exits at once.
		mIsRunning = true;
		mReadThread = new ReadThread ();
		mReadThread.start();
		
		// Only the caller asks the server right away; the callee begins when the forwarded request
		// reaches onPunchRequest.
		if(mIsCaller){
			Log.d("yy-video-p2p", "isCaller="+mIsCaller+",requestPunch");
			requestPunch();
			this.mReqPunchStarted=true;
		}
		mPunchListener.onPunchStarted (this);
	}
	
	@Override
	public void stop(boolean isForce) {
		// This lock is shared with ReadThread's channel read and onBothConnected's channel detach.
		synchronized(this) {
			Log.d("yy-video-p2p", "##puncher stop.."+"peer="+mPeerConnectedAddr);
			this.mTryPunchStarted = false;
			this.mTryPunchBackStarted = false;
			this.mReqPunchStarted=false;
			if (null != mWriteThread) {
				// Quitting the looper discards pending posts, which ends the self-rescheduling
				// send tasks.
				mWriteThread.quit();
				if (isForce) {
					try {
						mWriteThread.join(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mWriteThread = null;
			}
			
			if (null != mReadThread) {
				// stopMe only clears mIsRunning, so the reader stops within about one UDP_TIMEOUT;
				// a forced stop also interrupts it.
				mReadThread.stopMe();
				if (isForce) {
					mReadThread.interrupt();
				}
				try {
					mReadThread.join(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mReadThread = null;
			}
			// If onBothConnected has already taken the channel, this is null and the socket stays
			// open for the new owner.
			if (null != mUdpChannel) {
				try {
					Log.e("yy-p2p", "[hole-puncher]close current UdpChannel.");
					mUdpChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mUdpChannel = null;
			}
			this.mIsCaller=false;
			this.mIsRunning=false;
			this.mTryPunchRecv=false;
			this.mTryPunchAckRecv = false;
			Log.d("yy-video-p2p", "P2pHolePuncher:stop");
		}
		
	}
	
// ------------------ 打洞 -----------------------
	@Override
	public void requestPunch() {
		// Requires start to have created mHandler.
		mHandler.post(mRequestPunchTask);
	}
	
	/**
	 * Reschedules itself every 1000 ms until a try-punch arrives. Only successful sends are
	 * counted, so the 21st successful send (triedCount 21 > 20) triggers failure and stop.
	 */
	private Runnable mRequestPunchTask=new Runnable(){
		private int triedCount=0;
		private ByteBuffer buffer=ByteBuffer.allocate(28);
		@Override
		public void run() {
			if(!mTryPunchRecv){
				Log.d("yy-video-p2p", "P2pHolePuncher:requestPunch");
				PP2pPunchReq req=new PP2pPunchReq();
				req.from_id=P2pHolePuncher.this.mVideoInfo.uid;
				req.sid=P2pHolePuncher.this.mVideoInfo.sid;
				req.to_id=-1;
				req.local_ip=NetworkUtil.getCachedLocalIp();
				DatagramSocket socket=mUdpChannel.socket();
				int port=socket.getLocalPort();
				// A port above 32767 wraps negative in the cast but keeps its 16 bits; for
				// example, 50000 is sent as -15536.
				req.local_port=(short)port;
				Log.d("yy-p2p", "sending PP2pPunchReq:"+req);
				// The buffer is reused across retries, so it is reset before each marshal.
				buffer.clear();
				req.marshal(buffer);
				try {
					mUdpChannel.send(buffer, mServerAddr);
					triedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}	
				if(triedCount>RETRY_COUNT){
					mPunchListener.onPunchFail();	// 尝试20次失败后，不再尝试
					Log.w("yy-video-p2p", "try punch req tried "+RETRY_COUNT+" times but failed, closing");
					stop(false);
				}
				else
					mHandler.postDelayed(this, 1000);
			}
		}
		
	};
	
	@Override
	public void onPunchRequest(ByteBuffer bb) {
		PP2pPunchReqForward req=PP2pPunchReqForward.unmarshal(bb);
		// The forwarded request carries both the peer's LAN address and its server-observed
		// address.
		mPeerLocalAddr=NetworkUtil.parseNetAddress(req.local_ip, req.local_port);
		mPeerPublicAddr=NetworkUtil.parseNetAddress(req.public_ip, req.public_port);
		Log.d("yy-p2p", "peer local addr:"+this.mPeerLocalAddr);
		Log.d("yy-p2p", "peer public addr:"+this.mPeerPublicAddr);
		Log.d("yy-video-p2p", "P2pHolePuncher:onPunchRequest()");
		if(!mTryPunchStarted){
			tryPunch();
			mTryPunchStarted=true;
		}
		// The callee sends its own request once, so the server can forward its addresses to the
		// caller.
		if(!mIsCaller && !mReqPunchStarted){
			requestPunch();
			mReqPunchStarted=true;
		}
	}
	
	// 同时向对方的公网地址和内网地址打洞
	@Override
	public void tryPunch() {
		// The two tasks share one stop condition but keep separate counters; either one hitting
		// the limit fails the whole punch.
		mHandler.post(mTryPunchPublicTask);
		mHandler.post(mTryPunchLocalTask);
	}
	
	private Runnable mTryPunchPublicTask = new Runnable(){
		private int triedCount = 0;
		private int curSeq=0;
		private ByteBuffer pubPunchMsg=ByteBuffer.allocate(18);
		@Override
		public void run() {
			if(!mTryPunchAckRecv){
				// With no address, nothing is sent and nothing is counted, so the task keeps
				// waiting without using up its retries.
				if(mPeerPublicAddr==null)
					Log.e("yy-p2p", "try punch public ip: null");
				else{
					PTryPunch tryPunch=new PTryPunch();
					tryPunch.seq = curSeq++;
					tryPunch.uid=mVideoInfo.uid;
					pubPunchMsg.clear();
					tryPunch.marshal(pubPunchMsg);
					try {
						mUdpChannel.send(pubPunchMsg, mPeerPublicAddr);
						triedCount++;
						Log.d("yy-p2p", "try punch public ip:"+mPeerPublicAddr);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(triedCount>RETRY_COUNT){
					mPunchListener.onPunchFail();	// 尝试20次失败后，不再尝试
					Log.w("yy-video-p2p", "try punch "+RETRY_COUNT+" times no response, closing");
					stop(false);
				}
				else
					mHandler.postDelayed(this, 1000);
			}
		}
		
	};
	
	private Runnable mTryPunchLocalTask=new Runnable(){
		private int triedCount=0;
		private int curSeq=0;
		private ByteBuffer localPunchMsg=ByteBuffer.allocate(18);
		@Override
		public void run() {
			if(!mTryPunchAckRecv){
				if(mPeerLocalAddr==null)
					Log.e("yy-p2p", "try punch local ip: null");
				else{
					PTryPunch tryPunch=new PTryPunch();
					tryPunch.seq = curSeq++;
					tryPunch.uid=mVideoInfo.uid;
					localPunchMsg.clear();
					tryPunch.marshal(localPunchMsg);
					try {
						mUdpChannel.send(localPunchMsg, mPeerLocalAddr);
						triedCount++;
						Log.d("yy-p2p", "try punch local ip:"+mPeerLocalAddr);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(triedCount>RETRY_COUNT){
					mPunchListener.onPunchFail();	// 尝试20次失败后，不再尝试
					Log.w("yy-video-p2p", "try punch "+RETRY_COUNT+" times no response, closing");
					stop(false);
				}
				else
					mHandler.postDelayed(this, 1000);
			}
		}
		
	};
	
	/**
	 * Punches toward the address the peer's try-punch actually came from; ReadThread starts it
	 * only before any ack arrives.
	 */
	private Runnable mTryPunchBackTask = new Runnable() {
		private int triedCount = 0;
		private int curSeq = 0;
		private ByteBuffer localPunchMsg = ByteBuffer.allocate(18);
		@Override
		public void run() {
			if (!mTryPunchAckRecv) {
				if (mPeerPunchAddr == null) {
					Log.e("yy-p2p", "try punch back ip: null");
				}
				else {
					PTryPunch tryPunch = new PTryPunch();
					tryPunch.seq = curSeq++;
					tryPunch.uid = mVideoInfo.uid;
					localPunchMsg.clear();
					tryPunch.marshal(localPunchMsg);
					try {
						mUdpChannel.send(localPunchMsg, mPeerPunchAddr);
						++triedCount;
						Log.d("yy-p2p", "try punch back ip:"+mPeerPunchAddr);
					} catch (IOException err) {
						err.printStackTrace();
					}
				}

				if (triedCount > RETRY_COUNT) {
					mPunchListener.onPunchFail();	// 尝试20次失败后，不再尝试
					Log.w("yy-video-p2p", "try punch "+RETRY_COUNT+" times no response, closing");
					stop(false);
				}
				else {
					mHandler.postDelayed(this, 1000);
				}
			}
		}
	};
	
	@Override
	public void onTryPunch(SocketAddress target, PTryPunch req) {
		// Receiving any try-punch stops our punch requests to the server.
		mTryPunchRecv=true;
		PTryPunchAck ack=new PTryPunchAck();
		ack.uid=req.uid;
		ack.seq=req.seq;
		ack.peerUid=mVideoInfo.uid;
		// The ack echoes the sender's uid and seq and adds our own uid.
		ByteBuffer bb=ByteBuffer.allocate(22);
		ack.marshal(bb);
		try {
			mUdpChannel.send(bb, target);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnected() {
		Log.d("yy-video-p2p", "P2pHolePuncher:onTryPunchAck");
		// Every ack that arrives calls this method, so the guard starts heartbeats and the check
		// only once.
		if (mTryPunchAckRecv) {
			return;
		}
		mTryPunchAckRecv=true;
		mHandler.post(mHeartBeatTask);
		mHandler.post(mConnCheckTask);
	}
	
// ---------- 心跳请求相关fields、methods ----------------
	@Override
	public void heartBeat() {
		PPeerKeepAlive hb=new PPeerKeepAlive();
		hb.peerUid=mVideoInfo.uid;
		// Uptime is truncated to int; ReadThread subtracts in int too, so the wrap cancels out in
		// the RTT.
		hb.timestamp=(int)SystemClock.uptimeMillis();
		ByteBuffer bb =ByteBuffer.wrap(heartBeatMsg);
		hb.marshal(bb);
		Log.d("yy-video-p2p", "P2pHolePuncher:"+"heartBeat()");
		DatagramSocket mSocket = mUdpChannel.socket();
		mSocket.getLocalPort();
		try {
			// mPeerConnectedAddr is set by ReadThread before onConnected starts this task.
			mUdpChannel.send(bb, mPeerConnectedAddr);    // 已连接
			synchronized(mHbLock) {
				// The balance rises only when the send succeeds; each ack lowers it again.
				mHbBalance++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private Runnable mHeartBeatTask = new Runnable() {
		@Override
		public void run(){
			heartBeat();
			mHandler.postDelayed(this, 1000);
		}
	};
	
	@Override
	public void onHeartBeat(SocketAddress target, PPeerKeepAlive ka) {
		Log.v("yy-p2p", "p2p keep-alive:"+ka.peerUid+" @ "+ka.timestamp);
		++mHBRecvCount;
		// Feeds the connection check's five-second silence rule.
		mHbLastTs = SystemClock.uptimeMillis();
		
		PPeerKeepAliveAck ack=new PPeerKeepAliveAck();
		ack.peerUid=ka.peerUid;
		ack.timestamp=ka.timestamp;
		// Our relay RTT travels with the ack so the peer can total both relay legs.
		ack.peerRtt = Env.netSender().rttMS();
		ByteBuffer bb=ByteBuffer.wrap(heartBeatAck);
		ack.marshal(bb);
		
		try {
			Log.d("yy-p2p", "p2p keep-alive ack to:"+target);
			if(mUdpChannel!=null)
				mUdpChannel.send(bb, target);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each second: the link is up if at most 10 heartbeats are unanswered and the last peer
	 * heartbeat is under 5000 ms old, or none has come yet. For example, a balance of 3 with the
	 * last heartbeat 6000 ms ago fails and stops. Once both counters reach 20, it hands off and
	 * stops rescheduling.
	 */
	private Runnable mConnCheckTask = new Runnable(){
		@Override
        public void run(){
			Log.v("yy-p2p", "p2p heartbeat balance count="+mHbBalance+",lastRecv="+mHbLastTs);
			long curTs = SystemClock.uptimeMillis();
			if(mHbBalance <= 10) {
				if(mHbLastTs != 0 && (curTs - mHbLastTs) > 5000)
					mIsConnected=false;
				else 
					mIsConnected=true;
			}
			else {
				mIsConnected=false;
			}
			if (mIsConnected) {
				if ((mHBRecvCount >= HEARTBEAT_COUNT) && (mHBAckCount >= HEARTBEAT_COUNT)) {
					Log.d("yy-p2p", "p2p conn check OK!");
					onBothConnected();
				}
				else{
					mHandler.postDelayed(this, 1000);
				}
			}
			else {
				mPunchListener.onPunchFail();
				Log.w("yy-video-p2p", "conn check failed, closing.");
				stop(false);
			}
        }
	};
	
	@Override
	public void onBothConnected() {
		DatagramChannel channel;
		// The channel is detached under the lock, so stop won't close it and the reader sees null
		// and exits.
		synchronized(this) {
			channel = mUdpChannel;
			mUdpChannel = null;
		}
		stop(false);
		
		int p2pRtt = mP2pRtt.avg();
		int normRtt = mBothRttMs.avg();
		Log.d("yy-video-p2p", "[HolePuncher]hole punch done. p2p RTT="+p2pRtt+", total RTTMS="+normRtt);
		// For example, a direct 100 ms against a relayed 120 ms passes (110 < 120), but a direct
		// 115 ms fails because 126.5 is not below 120.
		if (p2pRtt * 1.1 < normRtt && p2pRtt < P2P_ACCEPTABLE_RTT) {
			Log.d("yy-video-p2p", "onPunchSucceed()");
			PeerChannel p2pChan = new PeerChannel(channel, (InetSocketAddress) mPeerConnectedAddr);
			if (p2pChan.prepare()) {
				p2pChan.setBlockingMode(false);
				p2pChan.enableCheckBeat(false);
				p2pChan.enableHeartBeat(false);
				p2pChan.enableP2PBeat(false);
				mPunchListener.onPunchSucceed(p2pChan);
				// Ownership has passed to the PeerChannel, so nulling this skips the close below.
				channel = null;
			} 
			else {
				mPunchListener.onPunchFail();
			}
		} 
		else {
			mPunchListener.onPunchFail();
		}
		
		// On every failure path, the detached socket is closed here.
		if (null != channel) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class ReadThread extends Thread{
		private ByteBuffer buffer=ByteBuffer.allocate(2048);
		
		public ReadThread() {
			super("p2p-read");
		}

		@Override
		public void run(){
			// The loop ends when stop clears mIsRunning or when the channel is detached.
			while(mIsRunning && (null != mUdpChannel)){
				try {
					buffer.clear();
					SocketAddress addr = null;
					DatagramChannel channel;
					synchronized(P2pHolePuncher.this) {
						channel = mUdpChannel;
					}
					if (null == channel) {
						break;
					}
					// The socket's receive, unlike the channel's, returns after UDP_TIMEOUT.
					DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.capacity());
					channel.socket().receive(packet);
					addr = packet.getSocketAddress();
					// Setting position to the packet length makes the flip below yield exactly the
					// received bytes.
					buffer.position(packet.getLength());
					if ( null != addr) {
						buffer.flip();
						// Packets with a compact header are ignored; only the others are
						// dispatched by URI.
						if (!ProtoHeaders.peekCompactHeader(buffer)) {
							int uri = ProtoHeaders.peekUri(buffer);
							switch (uri) {
								case 0x520C02:
									Log.d("yy-video-p2p", "[HolePuncher]##TryPunch received:"+addr);
									PTryPunch punch = PTryPunch.unmarshal(buffer);
									onTryPunch(addr, punch);
									// Punch-back is armed only before the first ack. The target
									// address is refreshed on every try-punch, but the task is
									// posted once.
									if (!mTryPunchAckRecv) {
										mPeerPunchAddr = addr;		// 目标地址用被对方正常发送的消息
										if (!mTryPunchBackStarted) {
											mTryPunchBackStarted = true;
											mHandler.post(mTryPunchBackTask);
										}
									}
									break;
								case 0x520D02:
									// The sender of the ack becomes the address used for
									// heartbeats and for the final PeerChannel.
									mPeerConnectedAddr = addr;
									Log.d("yy-video-p2p", "[HolePuncher]##TryPunchAck received:"+mPeerConnectedAddr);
									onConnected();
									break;
								case 0x520E02:
									Log.d("yy-video-p2p", "[HolePuncher]p2p keep-alive received:"+addr);
									PPeerKeepAlive ka=PPeerKeepAlive.unmarshal(buffer);
									onHeartBeat(addr, ka);
									break;
								case 0x520F02:
									PPeerKeepAliveAck ackka=PPeerKeepAliveAck.unmarshal(buffer);
									synchronized(mHbLock) {
										mHbBalance--;
									}
									++mHBAckCount;
									// For example, an echoed timestamp of 5000 and a current
									// uptime of 5080 give an RTT of 80 ms.
									int rtt=(int)SystemClock.uptimeMillis() - ackka.timestamp;
									mP2pRtt.push(rtt);
									int hisRttMs = ackka.peerRtt;
									int myRttMs = Env.netSender().rttMS();
									// A sample is recorded only when both relay RTTs are known,
									// meaning positive.
									if (hisRttMs > 0 && myRttMs > 0)
										mBothRttMs.push(hisRttMs + myRttMs);
									Log.d("yy-video-p2p", "[HolePuncher]p2p keep-alive ack. p2p RTT="+rtt+", from="+addr+", hisRttMs="+hisRttMs+",myRttMs="+myRttMs);
									break;
								default:
									Log.e("yy-p2p", "[HolePuncher]unknown p2p msg, uri="+uri);
									break;
							}
						}							
					}
				} catch (SocketTimeoutException e) {
					// nothing within UDP_TIMEOUT: check mIsRunning again
				} catch (IOException e) {
					// Any other I/O error, such as the socket being closed, ends the read thread.
					e.printStackTrace();
					break;
				}
			}
		}
		
		/**
		 * The loop notices within one receive timeout.
		 */
		public void stopMe() {
			mIsRunning = false;
		}
	}

} // end of class
