/*
 * Sends numbered data packets from one worker thread and resends them until they are acked, then
 * sends a finish message. sendData gives each payload an id and puts it on a bounded queue. run()
 * writes each packet and records it in mSendMap, and acks remove it. checkTimeoutData, called from
 * the reader thread, requeues packets left unacked for more than 6 s. Once everything has been
 * written and acked, it queues the Finish sentinel. getResult blocks until run() ends.
 */
package com.duowan.mobile.im.p2plinkd;

import com.duowan.mobile.connection.socket.SocketBase;
import com.duowan.mobile.parser.PP2PLinkdNative;
import com.duowan.mobile.parser.PP2PLinkdParser;
import com.duowan.mobile.utils.ThreadPoolFactory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class UdpWriter implements Runnable {
	
	/**
	 * Sentinel compared by identity; it is never written to the socket itself.
	 */
	public static final PP2PLinkdParser.UdpTransmitData Finish = new PP2PLinkdParser.UdpTransmitData(); 
	private final ConcurrentHashMap<Integer, UdpDataPacket> mSendMap = new ConcurrentHashMap<Integer, UdpDataPacket>();
	/**
	 * Capacity 5, so sendData blocks the sending thread while five packets wait unwritten.
	 */
	private final ArrayBlockingQueue<PP2PLinkdParser.UdpTransmitData> mDataQueue = new ArrayBlockingQueue<PP2PLinkdParser.UdpTransmitData>(5);
	private final CountDownLatch mSignal = new CountDownLatch(1);
	private final AtomicReference<PP2PLinkdParser.DataTransRes> mRet = new AtomicReference<PP2PLinkdParser.DataTransRes>(PP2PLinkdParser.DataTransRes.OTHER);
	private final ExecutorService mWriteThread = ThreadPoolFactory.getSingleThreadPool();
	private final SocketBase mSocket;
	private final PP2PLinkdParser.DatalinkdLoginInfo mLogin;
	/**
	 * Set after the first enqueue, so the finish check cannot fire before anything has been sent.
	 */
	private final AtomicBoolean mSendData = new AtomicBoolean();
	private final AtomicInteger mPacketId = new AtomicInteger();
	/**
	 * Counts packets queued but not yet written or recorded, so a packet moving between the queue
	 * and the map is never missed by the empty check.
	 */
	private final AtomicInteger mPending = new AtomicInteger();
	
	public UdpWriter(SocketBase socket, PP2PLinkdParser.DatalinkdLoginInfo login) {
		mSocket = socket;
		mLogin = login;
	}
	
	public void start() {
		mWriteThread.execute(this);
	}
	
	public void stop() {
		mWriteThread.shutdownNow();
	}
	
	public int getPacketId() {
		return mPacketId.get();
	}
	
	public void updatePacketId(int packetId) {
		mPacketId.set(packetId);
	}
	
	public boolean sendData(byte[] data) {
		PP2PLinkdParser.UdpTransmitData uData = new PP2PLinkdParser.UdpTransmitData();
		uData.m_strGuid = mLogin.m_strGuid;
		uData.m_uUid = mLogin.m_uUid;
		uData.m_strInnerData = data;
		// Ids start at 1 and go up by one per call.
		uData.m_uPacketId = mPacketId.incrementAndGet();
		
		mPending.incrementAndGet();
		try {
			mDataQueue.put(uData);
			mSendData.set(true);
			return true;
		} catch (InterruptedException e) {
			mPending.decrementAndGet();
			return false;
		}
	}
	
	public void onTransmitDataAck(PP2PLinkdParser.UdpTransmitDataAck ack) {
		if (ack != null) mSendMap.remove(ack.m_uPacketId);
	}
	
	public void checkTimeoutData() {
		if (!mSendData.get()) return;
		if (mDataQueue.isEmpty() && mPending.get() == 0 && mSendMap.isEmpty()) {
			mDataQueue.add(Finish);
		} else {
			for (Map.Entry<Integer, UdpDataPacket> entry : mSendMap.entrySet()) {
				if (entry.getValue().isTimeout()) {
					mPending.incrementAndGet();
					mSendMap.remove(entry.getKey());
					// offer, not put: this runs on the reader thread and must not block; when the
					// queue is full the entry is restored and tried at the next check.
					if (!mDataQueue.offer(entry.getValue().data)) {
						mSendMap.put(entry.getKey(), entry.getValue());
						mPending.decrementAndGet();
					}
				}
			}
		}
	}
	
	public PP2PLinkdParser.DataTransRes getResult() {
		try {
			mSignal.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
		return mRet.get();
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				PP2PLinkdParser.UdpTransmitData data = mDataQueue.take();
				if (data == Finish) {
					mRet.set(PP2PLinkdParser.DataTransRes.SUCCESS);
					// The finish message takes the next id after the last data packet: three
					// chunks use ids 1 to 3, and the finish message uses 4.
					reportFinish(mPacketId.incrementAndGet(), PP2PLinkdParser.DataTransRes.SUCCESS);
					break;
				} else {
					mSocket.write(PP2PLinkdNative.toUdpTransmitData(data));
					// If an entry with this id already exists, retry() restarts its timer instead
					// of replacing it.
					UdpDataPacket packet = mSendMap.putIfAbsent(data.m_uPacketId, new UdpDataPacket(data));
					if (packet != null) packet.retry();
					mPending.decrementAndGet();
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		
		// Also reached on interrupt, so mRet stays OTHER when the finish message was never sent.
		mSignal.countDown();
	}
	
	private void reportFinish(int packetId, PP2PLinkdParser.DataTransRes res) {
		PP2PLinkdParser.UdpTransmitFinish finish = new PP2PLinkdParser.UdpTransmitFinish();
		finish.m_strGuid = mLogin.m_strGuid;
		finish.m_uUid = mLogin.m_uUid;
		finish.m_uPacketId = packetId;
		finish.m_uResCode = res;
		mSocket.write(PP2PLinkdNative.toUdpTransmitFinish(finish));
	}
	
}
