/*
 * Abstract base for a network channel that keeps its link alive with three periodic beats (ping,
 * check and P2P) and tracks link health. The network runner calls onInterval, which at most once a
 * second sends whichever beats are enabled and due through the subclass's doSend. Each ping or
 * check sent raises an unanswered counter, and the connection monitor is told to break once a
 * counter passes its limit. Subclasses pass every received packet through filterPingCheckRes,
 * which clears both counters, handles beat responses to update RTT figures and counts video stream
 * packets. Subclasses supply the send primitive and the beat intervals.
 */
package com.lorlator.mobile.video.network;

import android.os.SystemClock;

import com.lorlator.mobile.conn.LinkQualityChecker;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.VideoSoundControl;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.protocol.PPackVideoStreamData;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.stat.IntAverage;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public abstract class ChannelBase implements NIORunnable, NetSender {
	/**
	 * Minimum gap in milliseconds between P2P beats, compared against SystemClock.uptimeMillis
	 * values.
	 */
	private static final long P2P_INTERVAL = 5000;

	/**
	 * With a limit of 2, the third ping in a row without any received packet triggers a break.
	 */
	private static final int PING_BREAK_LIMIT = 2;
	/**
	 * With a limit of 10, the eleventh unanswered check beat triggers a break.
	 */
	private static final int CHECK_BREAK_LIMIT = 10;

	private static final int RTT_MS_SAMPLES = 6;

	// network link-check protocol.
	protected LinkQualityChecker mLinkQualityChecker = new LinkQualityChecker();

	// {{ network status
	private IntAverage rttMSAverage = new IntAverage(RTT_MS_SAMPLES);
	/**
	 * Sum of the accepted P2P round-trip values; rttRS divides it by mRttRSCount.
	 */
	private int mRttRS;
	private int mRttRSCount;
	/**
	 * Uplink send and receive counts reported by the proxy in ping responses; updated only on
	 * non-TCP channels.
	 */
	private int mULSend;
	private int mULRecv;
	// }} network status

	// {{ traffic statistics
	private long bytesVideoWriteAll;
	/**
	 * Compact-header packets with uri 5 seen by filterPingCheckRes, resends included.
	 */
	private int pktsVideoReadAll;
	/**
	 * Counts only packets that are video frames and not resends.
	 */
	private int pktsVideoReadNoDup;
	/**
	 * Byte total of uri 5 packets whose info marks them as not being a video frame.
	 */
	private long bytesVideoReadFec;
	// }} traffic statistics

	// {{ synchronously heart beat
	private int mPingSendMinusRecv;
	/**
	 * Uptime in milliseconds of the last ping sent; needHeartBeat measures the interval from here.
	 */
	private long mLastHBMs;
	private int mCheckSendMinusRecv;
	private long mLastCBMs; // check beat
	private long mLastP2PBMs = 0; // p2p beat
	private int mSerialNo = 0;
	/**
	 * Uptime of the last one-second tick in onInterval; the starting -1 makes the first call a
	 * tick.
	 */
	private long mLastSeconds = -1;
	private volatile boolean mHBEnabled; // enable/disable heart beat
	private volatile boolean mCBEnabled; // enable/disable check beat
	private volatile boolean mP2PBEnabled; // enable/disable P2P beat
	// }} synchronously heart beat

	protected abstract int doSend(ByteBuffer b);

	protected abstract long getHeatBeatInterval();

	protected abstract long getCheckBeatInterval();

	public int ulSend() {
		return mULSend;
	}

	public int ulRecv() {
		return mULRecv;
	}

	public int rttMS() {
		// Returns -1 until at least one ping RTT has been pushed, so callers such as p2pBeat can
		// tell that no sample exists yet.
		return rttMSAverage.isEmpty() ? -1 : rttMSAverage.avg();
	}

	public int rttRS() {
		// Integer mean of accepted P2P round trips, for example 120 and 80 give 200 / 2 = 100;
		// returns -1 when nothing was accepted.
		return (mRttRS > 0 && mRttRSCount > 0) ? (mRttRS / mRttRSCount) : -1;
	}

	/**
	 * Subclasses may override this to allow more or fewer unanswered pings before a break.
	 */
	protected int getPingBreakLimit() {
		return PING_BREAK_LIMIT;
	}

	/**
	 * if there are more pings than the break-limit to send successfully,the link need to
	 * notify the conn-monitor to break.
     */
	private void incPingCount() {
		mPingSendMinusRecv++;
		// The counter is not cleared here, so every further unanswered ping reports the break
		// again until a packet arrives or the beat is re-enabled.
		if (mPingSendMinusRecv > getPingBreakLimit()) {
			Log.e("yy-network", "network break because of ping is not balanced, mPingSendMinusRecv = " + mPingSendMinusRecv);
			Env.connMonitor().onConnBreak(this);
		}
	}

	/**
	 * Clears the unanswered count so earlier pings do not count against the new state. Registering
	 * OP_READ with the runner lets the ping responses reach filterPingCheckRes, and setEvent also
	 * starts the runner if it is stopped.
	 */
	public void enableHeartBeat(boolean enable) {
		mPingSendMinusRecv = 0;
		mHBEnabled = enable;
		if (enable) {
			Env.netRunner().setEvent(this, SelectionKey.OP_READ);
		}
	}

	public boolean needHeartBeat(long now) {
		// Blocking channels are skipped by the runner's selector, so the asynchronous beats are
		// turned off for them.
		if (isBlocking())
			return false;
		return mHBEnabled && (now - mLastHBMs > getHeatBeatInterval());
	}

	public void heartBeat() {
		if (mHBEnabled) {
			long nowms = SystemClock.uptimeMillis();
			VideoId vid = Env.videoId();
			// The send time, truncated to int, goes into the packet and comes back as stampc,
			// which handlePingRes uses to compute RTT.
			byte[] packet = MediaProto.toPingPacket(vid.uid, vid.sid, (int)nowms, vid.loginStamp, pktsWrite());
			if (packet == null) {
				Log.e("yy-network", "toPingPacket return null");
				return;
			}
			ByteBuffer buf = ByteBuffer.wrap(packet);

			doSend(buf);
			// The count rises whether or not doSend succeeded; only a received packet clears it.
			incPingCount();
			Log.d("yy-network", "heartBeat " + address());
			// Set only after a send, so a null packet leaves the old time and the ping is tried
			// again on the next tick.
			mLastHBMs = nowms;
		}
	}
	
	/**
	 * counts check beats sent without an echo from the proxy; once the limit is exceeded
	 * the conn-monitor is notified to break.
	 */
	private void incCheckCount() {
		mCheckSendMinusRecv++;
		if (mCheckSendMinusRecv > CHECK_BREAK_LIMIT) {
			Log.e("yy-network", "network break because of check is not balanced, mCheckSendMinusRecv = " + mCheckSendMinusRecv);
			Env.connMonitor().onConnBreak(this);
		}
	}

	public void enableCheckBeat(boolean enable) {
		mCheckSendMinusRecv = 0;
		mCBEnabled = enable;
		if (enable) {
			Env.netRunner().setEvent(this, SelectionKey.OP_READ);
		}
	}

    public boolean needCheckBeat(long now) {
		if (isBlocking())
			return false;
		return mCBEnabled && (now - mLastCBMs > getCheckBeatInterval());
	}

	/**
	 * Returns true when the beat was accepted. In blocking mode the response is read and parsed
	 * here and only a valid one counts. In non-blocking mode success means the packet was sent,
	 * and the reply arrives later through handleCheckRes.
	 */
	public boolean checkBeat() {
		boolean result = false;
		long nowms = SystemClock.uptimeMillis();
		VideoId vid = Env.videoId();
		byte[] packet = MediaProto.toCheckPacket(vid.uid, vid.sid, (int)nowms, vid.loginStamp);
		if (packet == null) {
			Log.e("yy-network", "toCheckPacket return null");
		} else {
			ByteBuffer buf = ByteBuffer.wrap(packet);
			doSend(buf);
			incCheckCount();
			Log.d("yy-network", "checkBeat " + address());

			// Only the blocking path waits for the reply, so mLastCBMs moves only after a parsed
			// response there. A failed read leaves it unchanged, which keeps the beat due.
			if (isBlocking()) {
				buf = read();
				if (buf == null) {
					Log.d("yy-network", "checkBeat return null");
				} else {
					MediaProto.CheckRes res = new MediaProto.CheckRes();
					if (res.parse(Utils.toBytes(buf))) {
						mLastCBMs = nowms;
						result = true;
						Log.d("yy-network", "checkBeat success");
					} else {
						Log.e("yy-network", "checkBeat parse res fail");
					}
				}
			} else {
				result = true;
				mLastCBMs = nowms;
			}
		}
		
		return result;
	}

	/**
	 * Unlike the other beats this keeps no unanswered counter, so enabling it only registers
	 * OP_READ.
	 */
	public void enableP2PBeat(boolean enable) {
		mP2PBEnabled = enable;
		if (enable) {
			Env.netRunner().setEvent(this, SelectionKey.OP_READ);
		}
	}

	public boolean needP2PBeat(long now) {
		if (isBlocking())
			return false;
		return mP2PBEnabled && (now - mLastP2PBMs > P2P_INTERVAL);
	}

	/**
	 * Needs a ping RTT sample first and returns false without one. It sends a single hop with id 0
	 * and the averaged RTT as its value; peers' echoes are summed in handleP2PPingRes.
	 */
	public boolean p2pBeat() {
		boolean ret = true;

		int rttMS = rttMS();
		if (rttMS == -1) {
			Log.w("yy-network", "not read to p2p: ");
			ret = false;

		} else {
			VideoId vid = Env.videoId();

			long[] hopIds = new long[] {0};
			int[] values = new int[] {rttMS};

			// The serial advances before the packet is built, so a null packet still uses up a
			// serial number; mLastP2PBMs is unchanged and the beat is retried on the next tick.
			mSerialNo++;
			byte[] packet = MediaProto.toP2pPing3(vid.sid, vid.uid, mSerialNo, 1, hopIds, values);

			if (packet == null) {
				Log.e("yy-network", "toP2pPing3 return null");
				ret = false;
			} else {
				Log.d("yy-network", "[video-chann]send p2pPing3, serial:" + mSerialNo + ",rttMs:" + rttMS);
				ByteBuffer buf = ByteBuffer.wrap(packet);
				doSend(buf);
				mLastP2PBMs = SystemClock.uptimeMillis();
			}
		}
		
		return ret;
	}
	
	// {{ synchronously heart beat

	private boolean sendMediaProxyRealRtt2(int sid, int uid, int rtt, int maxRtt) {
		byte[] packet = MediaProto.toMediaProxyRealRtt2(sid, uid, rtt, maxRtt);
		ByteBuffer buf = ByteBuffer.wrap(packet);
		// True only when doSend reports more than zero bytes sent.
		return (doSend(buf) > 0);
	}

	private void handlePingRes(ByteBuffer buf) {
		Log.d("yy-network", "handlePingRes " + address());

		MediaProto.PingRes res = new MediaProto.PingRes();
		if (res.parse(Utils.toBytes(buf))) {
			// A parsed ping response clears the unanswered count, although filterPingCheckRes has
			// already cleared it for any packet.
			mPingSendMinusRecv = 0; // ping count reset
			if (!isTcp()) {
				mULSend = res.upLinkSend;
				mULRecv = res.upLinkRecv;
			}
			int stampms = (int) SystemClock.uptimeMillis();
			// Both stamps are uptime truncated to int, so the difference is the round trip, e.g.
			// sent at 1000 and received at 1045 gives 45 ms. A stamp that is not earlier than now
			// is dropped instead of pushing a zero or negative sample.
			if (res.stampc < stampms) {
				int rttMS = stampms - res.stampc;
				rttMSAverage.push(rttMS);
				// report this RTT to the media proxy.
				VideoId vid = Env.videoId();
				// The same value is sent as both the current and the maximum RTT.
				sendMediaProxyRealRtt2(vid.sid, vid.uid, rttMS, rttMS);
			}
		} else {
			Log.w("yy-network", "parse PingRes fail, len = " + buf.limit());
		}
	}

	private void handleCheckRes(ByteBuffer buf) {
		Log.d("yy-network", "handleCheckRes " + address());
		
		MediaProto.CheckRes res = new MediaProto.CheckRes();
		if (res.parse(Utils.toBytes(buf))) {
			mCheckSendMinusRecv = 0; // check count reset
		} else {
			Log.w("yy-network", "parse CheckRes fail, len = " + buf.limit());
		}
	}

	private void handleP2PPingRes(ByteBuffer buf) {
		Log.d("yy-network", "handleP2PPingRes " + address());

		MediaProto.P2pPing3 res = new MediaProto.P2pPing3();
		if (res.parse(Utils.toBytes(buf))) {
			// This channel's own P2P ping comes back with its own uid and is dropped without
			// affecting any statistics.
			if (res.uid == Env.videoId().uid) {
				Log.v("yy-network", "P2pPing3 echo from myself, ignore");
				return;
			}
			// The sample counts only if this side has a positive RTT and every hop value is
			// positive. Otherwise the sum is just logged.
			boolean state = (rttMS() > 0);
			String way = isTcp() ? "TCP" : "UDP";
			int rtt = 0;
			for (int i = 0; i < res.values.length; ++i) {
				if (res.values[i] <= 0) {
					state = false;
				}
				rtt += res.values[i];
				// long数据中8个字节为一个ip+port
				long longdata = res.hopIds[i];

				byte[] ipb = new byte[4];
				byte[] portb = new byte[4];
				// The low 32 bits fill portb and the high 32 bits fill ipb, least significant byte
				// first in each array. Utils.byte4ToInt then turns each into an int that is used
				// only for the log line.
				portb[0] = (byte) ((longdata >> 0) & 0xFF);
				portb[1] = (byte) ((longdata >> 8) & 0xFF);
				portb[2] = (byte) ((longdata >> 16) & 0xFF);
				portb[3] = (byte) ((longdata >> 24) & 0xFF);

				ipb[0] = (byte) ((longdata >> 32) & 0xFF);
				ipb[1] = (byte) ((longdata >> 40) & 0xFF);
				ipb[2] = (byte) ((longdata >> 48) & 0xFF);
				ipb[3] = (byte) ((longdata >> 56) & 0xFF);
				int ip = Utils.byte4ToInt(ipb);
				int port = Utils.byte4ToInt(portb);
				Log.d("yy-network", "ID" + i + " ip " + Utils.getIpString(ip) + " port " + port + " value " + res.values[i]);
			}
			if (!state) {

				Log.d("yy-network", "Mutual detect p2pPing3");
			} else {

				// Sums outside 0..10000 ms are rejected. For example, values {40, 60} give 100,
				// which adds 1 to mRttRSCount and 100 to mRttRS.
				if (rtt > 10000 || rtt < 0) {
					// ignore it so it doesn't influence the RTT statistics.
					Log.e("yy-network", "P2pPing3 ERROR!!! from " + way + " cursid:" + res.cursid + " uid:" + res.uid + " serial:" + res.serial + " rtt:" + rtt);
				} else {
					mRttRSCount++;
					mRttRS += rtt;
					Log.d("yy-network", "P2pPing3 from " + way + " cursid:" + res.cursid + " uid:" + res.uid + " serial:" + res.serial + " rtt:" + rtt);
				}

			}
			// Set for any parsed P2P ping from another uid, whether or not its RTT was accepted.
			VideoSoundControl.isOtherConnected = true;
		}
	}

	protected void leaveUDP() {
		VideoId vid = Env.videoId();
		byte[] packet = MediaProto.toLeaveUdpPacket(vid.uid, vid.sid, vid.loginStamp);
		if (packet == null) {
			Log.e("yy-network", "leaveUDP return null");
		} else {
			ByteBuffer buf = ByteBuffer.wrap(packet);
			doSend(buf);
		}
	}

	/**
	 * Returns true when the packet was a check, ping or P2P response and has been handled here, so
	 * the caller should not process it further. Video packets are only counted and return false.
	 * Both unanswered counters are cleared for every packet that arrives, not only for beat
	 * responses.
	 */
	protected boolean filterPingCheckRes(ByteBuffer buf) {
		boolean ignore = false;
		mPingSendMinusRecv = 0;
		mCheckSendMinusRecv = 0;

		// Compact-header packets are only inspected for video statistics. Beat responses are
		// recognised by the full header's uri.
		if (ProtoHeaders.peekCompactHeader(buf)) {
			int uri = ProtoHeaders.peekCompactUri(buf);
			if (uri == 5) {
				pktsVideoReadAll += 1;
				PPackVideoStreamData.BasicInfo basicVideoInfo;
				basicVideoInfo = PPackVideoStreamData.fetchInfo(buf);
				if ((!basicVideoInfo.isResend) && basicVideoInfo.isVideoFrame) {
					pktsVideoReadNoDup += 1;
				} else if (!basicVideoInfo.isVideoFrame) {
					bytesVideoReadFec += buf.limit();
				}
			}
		} else {
			int uri = ProtoHeaders.peekUri(buf);
			if (uri == IProtoDataHandler.PMediaProxyCheckRes) {
				handleCheckRes(buf);
				ignore = true;
			} else if (uri == IProtoDataHandler.PMediaProxyPingRes) {
				handlePingRes(buf);
				ignore = true;
			} else if (uri == IProtoDataHandler.PP2pPing3) {
				handleP2PPingRes(buf);
				ignore = true;
			}
		}

		return ignore;
	}
	
	/**
	 * Clears RTT samples and unanswered counts. Traffic statistics and P2P RTT totals are kept.
	 */
	protected void resetStatus() {
		rttMSAverage.reset();
		mPingSendMinusRecv = 0;
		mCheckSendMinusRecv = 0;
	}

	public long bytesVideoWriteAll() {
		return bytesVideoWriteAll;
	}

	@Override
	public int pktsVideoReadAll() {
		return pktsVideoReadAll;
	}

	@Override
	public int pktsVideoReadNoDup() {
		return pktsVideoReadNoDup;
	}
	
	@Override
	public long bytesVideoReadFec() {
		return bytesVideoReadFec;
	}

	@Override
	public int onInterval() {
		long nowms = SystemClock.uptimeMillis();
		boolean need = false;
		// Any uptime of 0 or less in mLastSeconds, including the starting -1, makes this call a
		// tick. After that a tick needs more than 1000 ms since the last one.
		if (mLastSeconds <= 0) {
			mLastSeconds = nowms;
			need = true;
		} else {
			if (mLastSeconds + 1000 < nowms) {
				mLastSeconds = nowms;
				need = true;
			}
		}

		if (need) {
			if (needHeartBeat(nowms))
				heartBeat();
			if (needCheckBeat(nowms))
				checkBeat();
			if (needP2PBeat(nowms))
				p2pBeat();
			// Called after the beats on each tick so a subclass can look at their state.
			checkHeartBeat(nowms);
		}
		// select timeout in milliseconds
		return 3;
	}

	/**
	 * Hook that does nothing by default. Subclasses can override it to check beat state once a
	 * second.
	 */
	protected void checkHeartBeat(long now) { }
	// }} synchronously heart beat

	@Override
	public int linkQuality() {
		return mLinkQualityChecker.getLinkQuality();
	}
}
