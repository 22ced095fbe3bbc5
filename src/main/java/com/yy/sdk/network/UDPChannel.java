/*
 * Runs one connected UDP socket for the link handler, driven by read events from the NIORunner.
 * With no handshake to wait for, connect calls onConnected itself, which either starts the RC4 key
 * exchange or reports the link connected at once. Each datagram is read whole into a cleared
 * mReadBuf and, depending on mStatus, either taken as the key reply or decrypted and handed to
 * onData as one message, with no reassembly.
 */
package com.yy.sdk.network;

import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public class UDPChannel extends ChannelBase implements NIORunnable {

	private DatagramChannel mChannel;
	private ByteBuffer		mReadBuf = ByteBuffer.allocate(10250);
	// 0 init, 1 connecting, 2 exchanging key, 3 connected, 4 closed
	private int 			mStatus = 0;
	
	public UDPChannel(InetSocketAddress socAddr, int cryptOption, ILinkHandler lh) {
		super(socAddr, cryptOption, lh);
	}

	@Override
	public boolean connect() {
		Log.i("lorlator-network", "UDP Connecting to: " + mSockAddr.toString() + " connId = " + mConnId);
		long startTime = System.currentTimeMillis();
		try {
			mChannel = DatagramChannel.open();
			mChannel.configureBlocking(false);
			mChannel.socket().setSoTimeout(SDKTimeouts.IP_READ_TIMEOUT);
			// Only OP_READ is registered, as there is no connect event to wait for.
			NIORunner.getInstance().add(this, SelectionKey.OP_READ);
			mChannel.connect(mSockAddr);
			mStatus = 1;
			// UDP has no connect handshake, so move on to the connected step at once
			onConnected();
			// connect returns true even if onConnected fails the key request, since its result is
			// ignored here; that failure is reported through onError instead.
			return true;
		} catch (IOException e) {
			int useTime = (int) (System.currentTimeMillis() - startTime);
			Log.e("lorlator-network", "UDP Connect to " + mSockAddr.toString() + " Failed, time use " + useTime);
		}
		return false;
	}

	@Override
	public boolean onConnected() {
		Log.i("lorlator-network", "UDP Connected to: " + mSockAddr.toString() + " connId = " + mConnId);

		if (needCrypt()) {
			if (!getRC4Key()) {
				onError();
				// Unlike the TCP channel, a failed key request returns false here.
				return false;
			}
			mStatus = 2;
		}
		else {
			mStatus = 3;
			if (mLinkHandler != null) {
				mLinkHandler.onConnected();
			}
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
			// Clearing first makes each read start empty, so mReadBuf holds exactly one datagram.
			mReadBuf.clear();
			int readLen = mChannel.read(mReadBuf);
			if (readLen > 0) {
				mReadBuf.flip();
				doRead();
			} else {
				// On a non-blocking datagram channel a zero return means no datagram was waiting;
				// it is still handled as an error here.
				Log.e("lorlator-network", "readLen : " + readLen + ", generally it means server has closed the connection");
				onError();
			}			
		} catch (IOException e) {
			Log.e("lorlator-network", "onRead exception, " + mSockAddr, e);
			onError();
		}
	}
	
	private void doRead() {
		int status = mStatus;
		if (status == 2) {
			if (readRC4Key(mReadBuf)) {
				mStatus = 3;
				if (mLinkHandler != null) {
					mLinkHandler.onConnected();
				}
			}
			else {
				onError();
			}
		}
		else if (status == 3) {
			decrypt(mReadBuf);
			if (mLinkHandler != null) {
				// The handler gets mReadBuf itself, which the next onRead clears and refills.
				mLinkHandler.onData(mReadBuf);
			}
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
					YYDebug.logfile("lorlator-network", "Udp doSend exception, encrypt return null, " + mSockAddr);
					onError();
				}
				else {
					// A datagram is sent whole or not at all, so unlike the TCP channel no write
					// loop is needed.
					return mChannel.write(buf);
				}
			} catch (IOException e) {
				Log.e("lorlator-network", "doSend exception, " + mSockAddr, e);	
				onError();
			}
		}
		return -1;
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
		// There is no connect timer here, so close only closes the socket, and only once.
		if (mStatus != 4) {
			Log.i("lorlator-network", "close UDP channel " + mSockAddr + " connId = " + mConnId);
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
		// True only when the write reported a positive byte count.
		return doSend(data) > 0;
	}
}
