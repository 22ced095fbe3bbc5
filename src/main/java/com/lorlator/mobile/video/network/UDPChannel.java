/*
 * Connected UDP media channel. prepare opens a DatagramChannel bound to one address with a
 * 9-second read timeout, and each read or write handles one unencrypted datagram. In non-blocking
 * mode, when the video client enables P2P modification, onRead consumes transmission-wrapped
 * keep-alive traffic itself: it answers pings and measures round-trip time from acks. Other
 * datagrams go to the protocol parser. While link checking is on, checkHeartBeat sends wrapped
 * pings at most once per second. mClosing suppresses break reports once close begins.
 */
package com.lorlator.mobile.video.network;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2Ack;
import com.lorlator.mobile.video.protocol.PMediaTransmissionData;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.stat.IntAverage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.TimeUnit;

public class UDPChannel extends ChannelBase {

	private static final int PING_BREAK_LIMIT = 3;
	private static final int RTT_UPDATE_INTERVAL = 20;

	public static int UDP_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(9);

	private static long DEFAULT_HEART_BEAT_INTERVAL = TimeUnit.SECONDS
			.toMillis(3);
	private static long DEFAULT_CHECK_BEAT_INTERVAL = TimeUnit.SECONDS
			.toMillis(3);

	private InetSocketAddress mSockAddr;
	private DatagramChannel mChannel;

	private long mBytesRead;
	private long mBytesWrite;
	private int mPktRead;
	private int mPktWrite;

	private long mLastSendHBTime;

	private boolean mIsBlocking = true;

	ByteBuffer mReadBuf = ByteBuffer.allocateDirect(1400);

	/**
	 * Set once close starts and never reset here. While true, read and write failures are not
	 * reported as breaks.
	 */
	private boolean mClosing;

	/**
	 * Scratch arrays wrapped for each outgoing keep-alive ack and ping, so every send reuses the
	 * same array.
	 */
	private byte[] heartBeatAck2 = new byte[40];
	private byte[] mTransmissionAlive2 = new byte[44];

	/**
	 * Set by enableLinkCheck; while false, checkHeartBeat sends nothing.
	 */
	private boolean mLCEnable = false;

	/**
	 * Collects ack round-trip samples, and p2pRtt returns their average.
	 */
	private IntAverage mP2pRtt = new IntAverage(10);

	@Override
	public long bytesRead() {
		return mBytesRead;
	}

	@Override
	public long bytesWrite() {
		return mBytesWrite;
	}

	@Override
	public int pktsRead() {
		return mPktRead;
	}

	@Override
	public int pktsWrite() {
		return mPktWrite;
	}

	public UDPChannel(InetSocketAddress sockAddr) {
		mSockAddr = sockAddr;
	}

	@Override
	public boolean prepare() {
		Log.d("yy-connect", "UDP Connecting to " + mSockAddr.toString());
		try {
			resetStatus();

			mChannel = DatagramChannel.open();
			mChannel.configureBlocking(true);
			mChannel.socket().setSoTimeout(UDP_TIMEOUT);
			mChannel.connect(mSockAddr);
			return true;
		} catch (IOException e) {
			Log.e("yy-connect", "prepare exception", e);
		}
		return false;
	}

	@Override
	public InetSocketAddress address() {
		return mSockAddr;
	}

	@Override
	public synchronized void setBlockingMode(boolean enable) {
		try {
			mIsBlocking = enable;
			if (enable) {
				Env.netRunner().remove(this);
			}
			mChannel.configureBlocking(enable);

			if (!enable) {
				Log.i("yy-connect", "UDP enter non-blocking " + mSockAddr);
				Env.netRunner().setEvent(this, SelectionKey.OP_READ);
			} else {
				Log.i("yy-connect", "UDP enter blocking " + mSockAddr);
			}
		} catch (IOException e) {
			Log.e("yy-connect", "setBlockingMode exception, addr=" + mSockAddr,
					e);
		}
	}

	@Override
	public DatagramChannel channel() {
		return mChannel;
	}

	@Override
	public boolean isTcp() {
		return false;
	}

	@Override
	public boolean isBlocking() {
		return mIsBlocking;
	}

	private void reportBreak() {
		if (!mClosing) {
			Env.connMonitor().onConnBreak(this);
		}
	}

	/**
	 * Blocking pull of one datagram into the shared mReadBuf, or null. Failures are logged without
	 * reporting a break.
	 */
	@Override
	public ByteBuffer read() {
		if (null == mChannel) {
			Log.e("yy-connect", "trying to read null channel " + mSockAddr);
			return null;
		}

		if (!this.isBlocking()) {
			return null;
		}

		try {
			mReadBuf.clear();
			int readLen = mChannel.read(mReadBuf);
			if (readLen < 0) {
				Log.e("yy-connect", "readLen : " + readLen
						+ ", generally it mean server has closed the connection");
				return null;
			} else if (readLen == 0) {
				Log.e("yy-connect", "UDP read 0 byte : " + mSockAddr);
				return null;
			} else {
				mReadBuf.flip();
				Log.v("yy-connect", "UDP read " + readLen + ", " + mSockAddr);
				// Payload plus a fixed 28 bytes; for example, a 200-byte datagram adds 228.
				mBytesRead += readLen + 8 + 20;
				mPktRead++;
				return mReadBuf;
			}
		} catch (IOException ex) {
			Log.e("yy-connect", "read exception, " + mSockAddr, ex);
		}
		return null;
	}

	@Override
	public boolean write(ByteBuffer buf) {
		return doSend(buf) > 0;
	}

	/**
	 * One write sends the buffer as one datagram. It returns the bytes written, -2 for a null
	 * buffer, -1 when there is no channel, and 0 after an IOException.
	 */
	@Override
	protected int doSend(ByteBuffer buf) {
		if (null == buf) {
			return -2;
		}
		if (null == mChannel) {
			Log.e("yy-network", "trying to write null channel " + mSockAddr);
			return -1;
		}
		try {
			int ret = mChannel.write(buf);
			mPktWrite++;
			mBytesWrite += ret + 8 + 20;
			return ret;
		} catch (IOException ex) {
			Log.w("yy-network", "doSend exception:" + mSockAddr);
			reportBreak();
		}
		return 0;
	}

	@Override
	public void onRead() {
		if (null == mChannel) {
			Log.e("yy-network", "trying to read null channel " + mSockAddr);
			return;
		}

		try {
			mReadBuf.clear();
			int readLen = mChannel.read(mReadBuf);
			if (readLen < 0) {
				Log.e("yy-network", "readLen : " + readLen
						+ ", genally it mean server has closed the connection"
						+ mSockAddr);
				reportBreak();
			} else if (readLen == 0) {
				Log.e("yy-network", "UDP read 0 byte : " + mSockAddr);
			} else {
				mReadBuf.flip();
				mBytesRead += readLen + 8 + 20;
				mPktRead++;
				// When P2P modification is off, the first clause is true, so filterP2pMsg is
				// skipped. Otherwise a consumed keep-alive stops here. Anything left that is not a
				// ping-check reply goes to the parser.
				if ((!Env.videoClient().isP2pModifyEnable() || !filterP2pMsg(mReadBuf)) && !filterPingCheckRes(mReadBuf)) {
					Env.protoParser().parse(mReadBuf, true);
				}
			}
		} catch (IOException ex) {
			Log.e("yy-network", "onRead exception, " + mSockAddr, ex);
			if (!mClosing) {
				reportBreak();
			}
		}
	}

	/**
	 * Returns true when the datagram was consumed. For a transmission-wrapped packet, it copies
	 * everything after the 22-byte wrapper into a new buffer and dispatches on the inner URI. A
	 * keep-alive ping is recorded and answered with an ack echoing the sender's uid and timestamp,
	 * while an ack yields an RTT sample. Other packets return false.
	 */
	private boolean filterP2pMsg(ByteBuffer in) {
		int uri = ProtoHeaders.peekUri(in);
		if (uri == 3584514) {
			PMediaTransmissionData.unmarshall(in);
			in.rewind();
			in.order(ByteOrder.LITTLE_ENDIAN);
			// skip the transmission wrapper header
			in.position(22);
			ByteBuffer bb = ByteBuffer.allocate(in.limit() - 22);
			bb.put(in);
			bb.rewind();
			int u = ProtoHeaders.peekUri(bb);
			switch (u) {
			case 5378050:
				PP2pKeepAlive2 hb2 = new PP2pKeepAlive2();
				bb.order(ByteOrder.LITTLE_ENDIAN);
				hb2.unmarshall(bb);
				mLinkQualityChecker.onPing(hb2.seq);
				
				PP2pKeepAlive2Ack ack = new PP2pKeepAlive2Ack();
				ack.peerUid = hb2.peerUid;
				ack.timestamp = hb2.timestamp;

				PMediaTransmissionData trans = new PMediaTransmissionData();
				trans.sid = Env.videoId().sid;
				trans.src = Env.videoId().uid;
				trans.dst = -1;
				ByteBuffer tb = ByteBuffer.wrap(heartBeatAck2);
				trans.marshall(tb, ack);
				doSend(tb);
				return true;
			case 5378306:
				PP2pKeepAlive2Ack ack2 = new PP2pKeepAlive2Ack();
				bb.order(ByteOrder.LITTLE_ENDIAN);
				ack2.unmarshall(bb);
				// RTT is the current uptime truncated to int minus the echoed timestamp, which
				// checkHeartBeat stamped the same way. For example, a ping sent at 10000 and acked
				// at 10085 gives 85.
				int rtt = (int) SystemClock.uptimeMillis() - ack2.timestamp;
				mP2pRtt.push(rtt);
				mLinkQualityChecker.onPingAck(rtt);
				return true;
			default:
				Log.d("yy-p2p", "UDPChannel:filterP2pMsg,not process");
				return false;
			}
		}
		return false;
	}

	/**
	 * mClosing is set before leaveUDP, so break reports stay suppressed from that point on.
	 */
	@Override
	public synchronized void close() {
		Env.netRunner().remove(this);

		if (null == mChannel) {
			Log.w("yy-network", "trying to close null channel");
			return;
		}

		mClosing = true;
		leaveUDP();

		try {
			mChannel.close();
			Log.d("yy-network", "UDP close to " + mSockAddr);
		} catch (IOException ignored) {}
	}

	@Override
	protected long getHeatBeatInterval() {
		return DEFAULT_HEART_BEAT_INTERVAL;
	}

	@Override
	protected long getCheckBeatInterval() {
		return DEFAULT_CHECK_BEAT_INTERVAL;
	}

	@Override
	protected int getPingBreakLimit() {
		return PING_BREAK_LIMIT;
	}

	/**
	 * Sends at most one ping per second by comparing stm with the uptime of the last ping; for
	 * example, a last ping at 5000 and stm 5600 means no send. The sequence number comes from the
	 * link checker, and onPingSend is recorded before the wrapped ping is sent.
	 */
	@Override
	protected void checkHeartBeat(long stm) {
		if (mLCEnable) {
			if (stm - mLastSendHBTime < 1000L) {
				return;
			}
			long timestamp = SystemClock.uptimeMillis();
			PP2pKeepAlive2 hb = new PP2pKeepAlive2();

			hb.peerUid = Env.videoId().uid;
			hb.timestamp = (int) timestamp;
			hb.seq = mLinkQualityChecker.getPingSeq();

			mLinkQualityChecker.onPingSend();

			PMediaTransmissionData trans = new PMediaTransmissionData();
			trans.sid = Env.videoId().sid;
			trans.src = Env.videoId().uid;
			trans.dst = -1;

			ByteBuffer bb = ByteBuffer.wrap(mTransmissionAlive2);
			trans.marshall(bb, hb);
			doSend(bb);
			mLastSendHBTime = timestamp;
		}
	}

	@Override
	public void enableLinkCheck(boolean enable) {
		mLCEnable = enable;
	}

	@Override
	public int p2pRtt() {
		return mP2pRtt.avg();
	}
}
