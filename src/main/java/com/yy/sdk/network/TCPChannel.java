/*
 * Runs one non-blocking TCP connection whose connect and read events come from the NIORunner it
 * registers with. connect starts the socket connect and a timeout timer. onConnected finishes the
 * connect and then either starts the RC4 key exchange or reports the link connected at once. Each
 * onRead passes mReadBuf to doRead, which routes the bytes by mStatus: to onExchangeKey during the
 * key exchange, or through decrypt into asmProto, which rebuilds length-prefixed packets and hands
 * each one to the link handler. Errors are reported through onError, which closes the channel at
 * most once and then notifies the handler.
 */
package com.yy.sdk.network;

import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;

public class TCPChannel extends ChannelBase implements NIORunnable {

	private SocketChannel 	mChannel;
	private TimerTask		mConnectTimeTask;
	private ByteBuffer		mReadBuf = ByteBuffer.allocate(10250);
	
	// 0 init, 1 connecting, 2 exchanging key, 3 connected, 4 closed
	private int 			mStatus = 0;
	/**
	 * Guards mConnectTimeTask, since the timeout task runs on the timer's thread while start and
	 * stop are called from other threads.
	 */
	private Object			mSycnTimer = new Object();
	private InetSocketAddress mProxy;
	/**
	 * Length of the packet at the front of mProtoBuf, read in asmProto from its first four bytes.
	 */
	private int 			mProtoLen = 0;
	/**
	 * Scratch array that each whole packet is copied through on its way from mProtoBuf to mOutBuf.
	 */
	private byte[]			mBytesBuf = new byte[20500];
	/**
	 * Holds decrypted bytes that do not yet form a whole packet; it stays in write mode between
	 * reads.
	 */
	private ByteBuffer		mProtoBuf = ByteBuffer.allocate(20500);
	/**
	 * Reused for the key-exchange reply and for every packet passed to onData, so a handler must
	 * be done with it before the next packet overwrites it.
	 */
	private ByteBuffer		mOutBuf = ByteBuffer.allocate(10250);

	private final int		kConnTimeout;
	private final int		kReadTimeout;

	public TCPChannel(InetSocketAddress socAddr, InetSocketAddress proxy, int cryptOption, ILinkHandler lh) {
		super(socAddr, cryptOption, lh);
		mSockAddr = socAddr;
		mProxy = proxy;
		kConnTimeout = SDKTimeouts.TCP_CONN_TIMEOUT;
		kReadTimeout = SDKTimeouts.IP_READ_TIMEOUT;
	}
	
	public TCPChannel(InetSocketAddress socAddr, InetSocketAddress proxy, int cryptOption, ILinkHandler lh, 
			int connetctTimeOut, int readTimeOut) {
		super(socAddr, cryptOption, lh);
		mSockAddr = socAddr;
		mProxy = proxy;
		kConnTimeout = connetctTimeOut;
		kReadTimeout = readTimeOut;
	}
	
	private void startConnectTimer() {
		synchronized(mSycnTimer) {
			mConnectTimeTask = new TimerTask() {
				@Override
				public void run() {
					YYDebug.logfile("lorlator-network", "TCP connecting timeout " + mSockAddr);
					onError();
				}
			};
			// If this fires before stopConnectTimer, onError closes the channel and tells the
			// handler the link failed.
			Daemon.timer().schedule(mConnectTimeTask, kConnTimeout);
		}
	}
	
	private void stopConnectTimer() {
		synchronized(mSycnTimer) {
			if (mConnectTimeTask != null) {
				mConnectTimeTask.cancel();
				mConnectTimeTask = null;
			}
		}
	}
	
	@Override
	public boolean connect() {
		Log.i("lorlator-network", "TCP Connecting to: " + mSockAddr.toString() + " connId = " + mConnId);
		if (null != mProxy) {
			Log.d("lorlator-network", "by proxy" + mProxy.toString());
		}
		long startTime = System.currentTimeMillis();
		try {
			mChannel = SocketChannel.open();
			// In non-blocking mode connect usually returns before the handshake ends; completion
			// arrives as OP_CONNECT and is finished in onConnected.
			mChannel.configureBlocking(false);
			mChannel.socket().setSoTimeout(kReadTimeout);
			mChannel.connect(mSockAddr);
			mStatus = 1;
			NIORunner.getInstance().add(this, SelectionKey.OP_CONNECT);
			startConnectTimer();
			return true;
		} catch (IOException e) {
			int useTime = (int) (System.currentTimeMillis() - startTime);
			Log.e("lorlator-network", "TCP Connect to " + mSockAddr.toString() + " Failed, time use " + useTime);
		} catch (java.lang.AssertionError e) {
			int useTime = (int) (System.currentTimeMillis() - startTime);
			Log.e("lorlator-network", "TCP Connect to " + mSockAddr.toString() + " Failed, time use " + useTime);
		}
		return false;
	}

	/**
	 * Returns false only while finishConnect reports the handshake still in progress; every other
	 * outcome, failures included, stops the connect timer and returns true.
	 */
	@Override
	public boolean onConnected() {
		try {
			if (!mChannel.isConnectionPending()) {
				Log.e("lorlator-network", "TCP is not in connection pending state.");
				onError();
				stopConnectTimer();
				return true;
			}
			
			if (!mChannel.finishConnect()) {
				Log.e("lorlator-network", "TCP still connecting..." + mSockAddr.toString() + " connId = " + mConnId);
				return false;
			}
			
			Log.i("lorlator-network", "TCP Connected to: " + mSockAddr.toString() + " connId = " + mConnId);
			
			if (needCrypt()) {
				if (!getRC4Key()) {
					Log.e("lorlator-network", "getRC4Key failed connId = " + mConnId);
					onError();
					stopConnectTimer();
					return true;
				}
				// With encryption, the link counts as connected only after the server's key reply
				// is accepted in onExchangeKey.
				mStatus = 2;
			}
			else {
				mStatus = 3;
				if (mLinkHandler != null) {
					mLinkHandler.onConnected();
				}
			}
			stopConnectTimer();
			return true;
		} catch (IOException e) {
			Log.e("lorlator-network", "onConnected exception  connId = " + mConnId, e);
			onError();
			stopConnectTimer();
		} catch (NoConnectionPendingException ex) {
			Log.e("lorlator-network", "onConnected exception  connId = " + mConnId, ex);
			onError();
			stopConnectTimer();
		}
		return true;
	}

	@Override
	public void onRead() {
		if (mChannel == null) {
			Log.e("lorlator-network", "trying to read null channel " + mSockAddr + " connId = " + mConnId);
			return;
		}
		try {
			// mReadBuf is not cleared here; the status 2 and 3 paths clear it after consuming its
			// bytes.
			int readLen = mChannel.read(mReadBuf);
			if (readLen > 0) {
				mReadBuf.flip();
				doRead();
			} else {
				// -1 means the peer closed the stream; a zero-byte read is handled the same way.
				Log.e("lorlator-network", "readLen : " + readLen + ", generally it mean server has closed the connection");
				YYDebug.logfile("lorlator-network", "TCP read " + "-1, server close conn: " + mSockAddr);
				onError();
			}			
		} catch (IOException e) {
			Log.e("lorlator-network", "onRead exception, " + mSockAddr, e);	
			YYDebug.logfile("lorlator-network", "TCP onRead exception @" + mSockAddr + ":" + e);
			onError();
		}
	}
	
	private void doRead() {
		int status = mStatus;
		if (status == 2) {
			onExchangeKey(mReadBuf);
		}
		else if (status == 3) {
			decrypt(mReadBuf);
			asmProto(mReadBuf);
		}
		else {
			Log.w("lorlator-network", "recv data in invalid conn");
		}
	}
	
	@Override
	protected int doSend(ByteBuffer data) {
		if (data == null) {
			return -2;
		}
		if (mChannel == null) {
			Log.e("lorlator-network", "trying to write null channel " + mSockAddr + " connId = " + mConnId);
		}
		else {
			try {
				ByteBuffer buf = encrypt(data);
				if (buf == null) {
					Log.e("lorlator-network", "encrypt return null");
					YYDebug.logfile("lorlator-network", "TCP doSend exception, encrypt return null, " + mSockAddr);
					onError();
				}
				else {
					int total = 0;
					// One write may send only part of the buffer, so it repeats until all of it is
					// written.
					while (buf.hasRemaining()) {
						total += mChannel.write(buf);
					}
					return total;
				}
			} catch (IOException e) {
				Log.e("lorlator-network", "doSend exception, " + mSockAddr, e);	
				YYDebug.logfile("lorlator-network", "TCP doSend exception, " + mSockAddr + ":" + e);
				onError();
			}
		}
		return -1;
	}

	
	private void onExchangeKey(ByteBuffer buf) {
		mOutBuf.clear();
		// The reply is copied out so mReadBuf can be cleared and reused for the next read.
		mOutBuf.put(buf);
		mOutBuf.flip();
		buf.clear();
		if (readRC4Key(mOutBuf)) {
			mStatus = 3;
			if (mLinkHandler != null) {
				mLinkHandler.onConnected();
			}
		}
		else {
			Log.e("lorlator-network", "readRC4Key failed connId = " + mConnId);
			onError();
		}
	}
	
	// Splits the stream into packets; each packet starts with its little-endian total length.
	private void asmProto(ByteBuffer buf) {
		mProtoBuf.put(buf);
		buf.clear();
		// Example: with 10 bytes buffered and a length of 6, the first 6 bytes go to onData and
		// compact leaves 4, which are then read as the next length; if that length is above 4 the
		// loop stops and waits for more data.
		while (mProtoBuf.position() >= 4) {
			mProtoBuf.order(ByteOrder.LITTLE_ENDIAN);
			// getInt(0) reads the first four bytes by absolute index, whatever the current write
			// position.
			mProtoLen = mProtoBuf.getInt(0);
			// A length below 4 cannot cover its own length field, and one above mOutBuf's 10250
			// bytes would not fit; either drops all buffered bytes and fails the link.
			if (mProtoLen < 4 || mProtoLen > mOutBuf.capacity()) {
				Log.e("lorlator-network", "invalid packet length " + mProtoLen + " connId = " + mConnId);
				mProtoBuf.clear();
				onError();
				return;
			}
			if (mProtoBuf.position() < mProtoLen) {
				break;
			}
			// flip exposes the buffered bytes for reading; compact then moves the unread rest to
			// the front and returns the buffer to write mode.
			mProtoBuf.flip();
			mProtoBuf.get(mBytesBuf, 0, mProtoLen);
			mProtoBuf.compact();
			mOutBuf.clear();
			mOutBuf.put(mBytesBuf, 0, mProtoLen);
			mOutBuf.flip();
			if (mLinkHandler != null) {
				mLinkHandler.onData(mOutBuf);
			}
		}
	}
	
	@Override
	public SelectableChannel channel() {
		return mChannel;
	}

	@Override
	public InetSocketAddress address() {
		return mSockAddr;
	}
	
	@Override
	public void onError() {
		Log.e("lorlator-network", "error happes " + mSockAddr + " connId = " + mConnId);
		close();
		if (mLinkHandler != null) {
			mLinkHandler.onError();
		}
	}

	@Override
	public void close() {
		// The timer is cancelled on every call, while mStatus 4 makes later calls skip closing the
		// socket again.
		stopConnectTimer();
		if (mStatus != 4) {
			Log.i("lorlator-network", "close TCP channel " + mSockAddr + " connId = " + mConnId);
			try {
				if (mChannel != null) {
					mChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mStatus = 4;
		}
	}

	@Override
	public boolean sendData(ByteBuffer data) {
		// True only when at least one byte was written; null data gives -2 and other failures -1.
		return doSend(data) > 0;
	}
}
