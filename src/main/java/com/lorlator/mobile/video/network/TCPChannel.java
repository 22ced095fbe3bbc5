/*
 * Encrypted TCP media connection. prepare() opens a blocking socket, either directly or through an
 * HTTP CONNECT tunnel, then runs an RSA key exchange whose reply supplies the RC4 key held in
 * mCrypt. After that, doSend encrypts outgoing buffers, and read or onRead decrypts incoming
 * chunks. In blocking mode callers pull raw chunks with read(). After setBlockingMode(false), the
 * net runner calls onRead instead, and asmProto cuts the stream into length-prefixed messages for
 * the protocol parser. Byte and packet counters are kept for both directions.
 */
package com.lorlator.mobile.video.network;

import android.os.SystemClock;

import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.mediasdk.protocol.MediaDataUtils;
import com.lorlator.mobile.mediasdk.protocol.ProtoRSA;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.RC4Crypt;
import com.lorlator.mobile.video.env.Env;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

public class TCPChannel extends ChannelBase {

	private static int SOCKET_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(6);
	private static int SOCKET_CONNECT_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(6);
	private static long DEFAULT_HEART_BEAT_INTERVAL = TimeUnit.SECONDS
			.toMillis(20);
	private static long DEFAULT_CHECK_BEAT_INTERVAL = TimeUnit.SECONDS
			.toMillis(3);

	private InetSocketAddress mSockAddr;
	private InetSocketAddress mProxy;

	private SocketChannel mChannel;

	/**
	 * Has no key set until getRC4Key succeeds. The same instance encrypts every send and decrypts
	 * every read.
	 */
	private RC4Crypt mCrypt = new RC4Crypt();

	private long mBytesRead;
	private long mBytesWrite;
	private int mPktsRead;
	private int mPktsWrite;

	private boolean mIsBlocking = true;

	/**
	 * Receives raw socket bytes, at most 1400 per read. In non-blocking mode it is handed to
	 * asmProto, which drains and clears it.
	 */
	private ByteBuffer mReadBuf = ByteBuffer.allocateDirect(1400);
	/**
	 * Reassembly state for asmProto: true while waiting for a 4-byte length header, false while
	 * collecting a body of mProtoLen bytes. mProtoBuf accumulates bytes across reads, and
	 * mBytesBuf is scratch space for copying one complete message out.
	 */
	private boolean mReadingLen = true;
	private int mProtoLen = 0;
	private byte[] mBytesBuf = new byte[2800];
	private ByteBuffer mProtoBuf = ByteBuffer.allocateDirect(2800);
	/**
	 * Carries one reassembled message to the parser. Its 1400-byte capacity also caps the message
	 * length that asmProto accepts.
	 */
	private ByteBuffer mOutBuf = ByteBuffer.allocateDirect(1400);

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
		return mPktsRead;
	}

	@Override
	public int pktsWrite() {
		return mPktsWrite;
	}

	public TCPChannel(InetSocketAddress sockAddr, InetSocketAddress proxy) {
		mSockAddr = sockAddr;
		mProxy = proxy;
	}

	/**
	 * Runs on the still-blocking socket right after connect. It generates an RSA key pair in up to
	 * five attempts, sends the public exponent and modulus, and reads one reply. It then checks
	 * that the reply's URI is the exchange-key response and decrypts the carried key with the
	 * private key to seed mCrypt. Any failure returns false.
	 */
	private boolean getRC4Key() {
		
		if (null == mChannel) {
			return false;
		}
		
		Log.i("yy-connect", "Exchange key with server " + mChannel.socket().getRemoteSocketAddress().toString());

		ByteBuffer buf;
		byte[] data;

		ProtoRSA rsa = null;
		for (int i = 0; i < 5; i++) {
			try {
				rsa = ProtoRSA.generate();
			} catch (Exception e) {
				Log.w("yy-connect", "ProtoRSA.generate fail", e);
			}
			if (null != rsa) {
				break;
			}
		}
		if (null == rsa) {
			Log.e("yy-connect", "ProtoRSA.generate fail finally");
			return false;
		}

		byte[] e = rsa.getPublicKey().getPublicExponent().toByteArray();
		byte[] n = rsa.getPublicKey().getModulus().toByteArray();

		data = MediaProto.toExchangeKey(e, n);

		doSend(ByteBuffer.wrap(data));

		// Only one read is made, so the reply must arrive within a single chunk of at most 1400
		// bytes. It depends on mIsBlocking still being true, since read() returns null otherwise.
		buf = read();
		if (null == buf) {
			Log.e("yy-connect", "getRC4Key read null");
			return false;
		}

		data = Utils.toBytes(buf);

		int uri = MediaDataUtils.pickUri(data);
		if (uri != IProtoDataHandler.PExchangeKey_ProxyRes) {
			return false;
		}

		MediaProto.ExchangeKeyRes resp = new MediaProto.ExchangeKeyRes();
		if (!resp.parse(data)) {
			return false;
		}

		byte[] rc4key = rsa.decryptData(resp.key);
		if (rc4key == null) {
			Log.e("yy-connect", "rc4key from media server is not valid");
			return false;
		}

		mCrypt.setKey(rc4key);

		Log.i("yy-connect", "Exchange key Succeed");
		return true;
	}

	/**
	 * Connects to the proxy and sends a CONNECT request for the target's numeric address and port.
	 * The reply is then read byte by byte until the end of its headers, keeping only the first
	 * 1024 bytes. The tunnel counts as accepted when index 9, the first status-code digit in a
	 * line like "HTTP/1.1 200", is '2'.
	 */
	private void connectTunnel(InetSocketAddress target, InetSocketAddress proxy)
			throws IOException {
		String host = target.getAddress().getHostAddress();
		int port = target.getPort();

		Log.d("yy-connect", "Connecting to HTTP tunnel: " + proxy.toString());
		mChannel.socket().connect(proxy, SOCKET_CONNECT_TIMEOUT);

		OutputStream out = mChannel.socket().getOutputStream();
		String connectStr = String.format(
				"CONNECT %s:%d HTTP/1.1\r\n" + "HOST: %s:%d\r\n\r\n", host,
				port, host, port);
		out.write(connectStr.getBytes());

		InputStream in = mChannel.socket().getInputStream();
		byte[] tmp = new byte[1024];
		int count = 0;
		int tail = 0;
		int b;
		while ((b = in.read()) != -1) {
			if (count < tmp.length) {
				tmp[count] = (byte) b;
			}
			count++;
			// Keeps a rolling window of the last four bytes. After reading \r\n\r\n the window
			// equals 0x0D0A0D0A and the loop stops.
			tail = (tail << 8) | (b & 0xff);
			if (tail == 0x0D0A0D0A) {
				break;
			}
		}
		if (count == -1 || count == 0) {
			Log.e("yy-connect", "Failed to read http tunnel response from:" + proxy.toString());
			throw new IOException("Failed to read http tunnel response");
		}

		String response = new String(tmp);
		if (!response.substring(9, 10).equals("2")) {
			Log.e("yy-connect", proxy.toString() + " not support HTTP tunnel");
			throw new IOException("Http Tunnel not support:" + response);
		}
	}

	/**
	 * Resets status and opens a blocking channel with 6-second read and connect timeouts. It then
	 * connects directly or via the tunnel, and the key exchange's result becomes the method's
	 * result. On an IOException the channel is closed and set to null, so later read and doSend
	 * calls return early.
	 */
	@Override
	public boolean prepare() {
		Log.d("yy-connect", "TCP Connecting to: " + mSockAddr.toString());
		if (mProxy != null) {
			Log.d("yy-connect", "by proxy" + mProxy.toString());
		}

		long stm = SystemClock.uptimeMillis();
		try {

			resetStatus();

			mChannel = SocketChannel.open();
			mChannel.configureBlocking(true);
			mChannel.socket().setSoTimeout(SOCKET_READ_TIMEOUT);

			if (mProxy != null) {
				connectTunnel(mSockAddr, mProxy);
			} else {
				mChannel.socket().connect(mSockAddr, SOCKET_CONNECT_TIMEOUT);
			}

			SocketAddress localSocketAddress = mChannel.socket()
					.getLocalSocketAddress();
			int use = (int) (SystemClock.uptimeMillis() - stm);
			Log.d("yy-connect", "TCP Connect Succeed, time usage " + use
					+ ", localAddr " + localSocketAddress);
			return getRC4Key();
		} catch (IOException e) {
			close();
			mChannel = null;

			int use = (int) (SystemClock.uptimeMillis() - stm);
			Log.e("yy-connect", "TCP Connect to " + mSockAddr.toString() + " Failed, time use " + use);
		}
		return false;
	}

	@Override
	public InetSocketAddress address() {
		return mSockAddr;
	}
	
	/**
	 * mIsBlocking is set first, so read() starts refusing at once. When switching to blocking, the
	 * channel leaves the net runner before configureBlocking. When leaving blocking mode, OP_READ
	 * is requested only after the channel has been switched.
	 */
	@Override
	public synchronized void setBlockingMode(boolean enable) {
		try {
			mIsBlocking = enable;
			if (enable) {
				Env.netRunner().remove(this);
			}
			mChannel.configureBlocking(enable);
			if (!enable) {
				Log.i("yy-connect", "TCP enter non-blocking " + mSockAddr);
				Env.netRunner().setEvent(this, SelectionKey.OP_READ);
			} else {
				Log.i("yy-connect", "TCP enter blocking " + mSockAddr);
			}
		} catch (IOException e) {
			Log.e("yy-connect", "setBlockingMode exception, addr=" + mSockAddr, e);
		}
	}

	@Override
	public SocketChannel channel() {
		return mChannel;
	}

	@Override
	public boolean isTcp() {
		return true;
	}

	@Override
	public boolean isBlocking() {
		return mIsBlocking;
	}

	/**
	 * Blocking-mode pull with no message framing. It returns the shared mReadBuf holding one
	 * decrypted chunk, which the next read overwrites. It returns null when the channel is
	 * missing, non-blocking, at end of stream or empty, or when the read fails.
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
				Log.e("yy-connect", "readLen : " + readLen + ", generally it mean server has closed the connection");
				return null;
			} else if (readLen == 0) {
				Log.w("yy-connect", "TCP read 0 byte" + mSockAddr);
				return null;
			} else {
				mReadBuf.flip();
				mCrypt.decrypt(mReadBuf);

				Log.v("yy-connect", "TCP read " + readLen + ", " + mSockAddr);

				// Counts payload plus a fixed 40 bytes per read; for example, a 100-byte read adds
				// 140.
				mBytesRead += readLen + 20 + 20;
				mPktsRead++;
				return mReadBuf;
			}
		} catch (IOException ex) {
			Log.e("yy-connect", "read exception, " + mSockAddr, ex);
			// Only an IOException reports a connection break here; end of stream just returns
			// null.
			Env.connMonitor().onConnBreak(this);
		}
		return null;
	}

	@Override
	public boolean write(ByteBuffer buf) {
		return doSend(buf) > 0;
	}

	/**
	 * Encrypts buf, then keeps writing until nothing remains and returns the total written. It
	 * returns -2 for a null buffer, -1 when there is no channel, and -1 if the first write throws.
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

		int len = -1;
		try {
			mCrypt.encrypt(buf);
			len = mChannel.write(buf);
			while (buf.hasRemaining()) {
				len += mChannel.write(buf);
			}

			// For example, a fully written 60-byte buffer adds 100.
			mBytesWrite += len + 20 + 20;
			mPktsWrite++;
		} catch (IOException ex) {
			Log.e("yy-network", "doSend exception, " + mSockAddr, ex);

			Env.connMonitor().onConnBreak(this);
		}

		return len;
	}

	/**
	 * Appends newly decrypted bytes to mProtoBuf and extracts every complete message. The first 4
	 * bytes, little-endian, give a length counted from the start of the header, which is why
	 * anything below 4 is rejected. Each complete message is copied into mOutBuf and parsed unless
	 * it is a ping-check reply. Leftover bytes are kept for the next call.
	 */
	private void asmProto(ByteBuffer in) {
		mProtoBuf.put(in);
		// put consumed all of in, so clearing readies mReadBuf for onRead, which does not clear it
		// itself.
		in.clear();

		// Repeats while another header is already buffered, so a read holding several messages
		// delivers all of them. It stops when a body is incomplete.
		do {
			if (mReadingLen) {
				if (mProtoBuf.position() >= 4) {
					mProtoBuf.order(ByteOrder.LITTLE_ENDIAN);
					int rawLen = mProtoBuf.getInt(0);
					// A set high bit selects the compact form, where the length sits in bits 4-15.
					// For example, raw 0x80000640 gives 0x0640 >> 4 = 100.
					boolean isCompact =  ((rawLen & 0x80000000) != 0);
					if (isCompact) {
						mProtoLen = (rawLen & 0xfff0) >> 4;
					} else {
						mProtoLen = mProtoBuf.getInt(0);
					}

					// The effective limit is 1400 bytes. A bad length drops all buffered bytes and
					// reports the connection as broken.
					if (mProtoLen < 4 || mProtoLen > mOutBuf.capacity()
							|| mProtoLen > mBytesBuf.length) {
						Log.e("yy-network", "invalid proto length " + mProtoLen + ", " + mSockAddr);
						mProtoBuf.clear();
						mProtoLen = 0;
						Env.connMonitor().onConnBreak(this);
						return;
					}

					mReadingLen = false;
				}
			}

			if (!mReadingLen) {
				if (mProtoBuf.position() >= mProtoLen) {
					// flip, get and compact remove exactly one message and move the tail to the
					// start, leaving position after it so later put calls append.
					mProtoBuf.flip();
					mProtoBuf.get(mBytesBuf, 0, mProtoLen);
					mProtoBuf.compact();

					mOutBuf.clear();
					mOutBuf.put(mBytesBuf, 0, mProtoLen);
					mOutBuf.flip();

					if (!filterPingCheckRes(mOutBuf)) {
						Env.protoParser().parse(mOutBuf, true);
					}

					mReadingLen = true;
				}
			}
		} while (mReadingLen && mProtoBuf.position() >= 4);
	}

	/**
	 * Called by the net runner in non-blocking mode. Unlike read(), it does not clear mReadBuf
	 * first, and end of stream reports a connection break.
	 */
	@Override
	public void onRead() {
		if (null == mChannel) {
			Log.e("yy-network", "trying to read null channel " + mSockAddr);
			return;
		}

		try {
			int readLen = mChannel.read(mReadBuf);
			if (readLen < 0) {
				// connection shutdown
				Log.e("yy-network", "readLen : " + readLen
						+ ", genally it mean server has closed the connection");
				Env.connMonitor().onConnBreak(this);
			} else if (readLen == 0) {
				Log.w("yy-network", "TCP read 0 byte" + mSockAddr);
				return;
			} else {
				mReadBuf.flip();

				mBytesRead += readLen + 20 + 20;
				mPktsRead++;

				mCrypt.decrypt(mReadBuf);

				asmProto(mReadBuf);
			}
		} catch (IOException ex) {
			Log.e("yy-network", "onRead exception, " + mSockAddr, ex);
			Env.connMonitor().onConnBreak(this);
		}
	}
	
	/**
	 * Unregisters from the net runner even when there is no channel. mChannel itself is not
	 * cleared here.
	 */
	@Override
	public synchronized void close() {
		Env.netRunner().remove(this);
		
		if (null == mChannel) {
			Log.w("yy-network", "trying to close null channel");
			return;
		}

		try {
			mChannel.close();
			Log.d("yy-network", "TCP close to " + mSockAddr);
		} catch (IOException ignored) {
		}
	}
	
	@Override
	protected long getHeatBeatInterval() {
		return DEFAULT_HEART_BEAT_INTERVAL;
	}
	
	@Override
	protected long getCheckBeatInterval() {
		return DEFAULT_CHECK_BEAT_INTERVAL;
	}

	/**
	 * TCP ignores the link-check flag and reports a P2P RTT of 0.
	 */
	@Override
	public void enableLinkCheck(boolean enable) {
	}

	@Override
	public int p2pRtt() {
		return 0;
	}

}
