/*
 * Wraps a non-blocking UDP socket for raw datagram exchange, registered with a NetworkLooper for
 * read events and handing each datagram to an IRawLinkHandler. open binds a local port and
 * registers the link. Until connect fixes a destination, reads use receive and report each
 * sender's address, and sends need an explicit address. Any I/O failure goes through onError,
 * which closes the socket and then tells the handler. mStatus says whether the socket is usable,
 * while mIsConnected says whether a destination is set.
 */
package com.lorlator.mobile.video.network;

import com.lorlator.mobile.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public class RawUDPLink implements ILink {
    private static final String TAG = "yy-network";

    /**
     * Receive buffer size; the channel discards any part of a larger datagram beyond this length.
     */
    private static final int MAX_RECV_BUF_LENGTH = 10250;

    /**
     * open sets CONNECTED once the socket is bound, whether or not a destination exists, and close
     * sets CLOSED.
     */
    private final static int STATUS_UNINIT = 0;
    private final static int STATUS_CONNECTED = 2;
    private final static int STATUS_CLOSED = 3;

    private IRawLinkHandler mDataHandler;
    private NetworkLooper mLooper;

    /**每次读取时，需要重置ByteBuffer，只生成一个Buffer*/
    private ByteBuffer mReadBuf;

    private DatagramChannel mChannel;
    private InetSocketAddress mLocalSockAddr;
    private InetSocketAddress mDestSockAddr;
    
    private int mStatus;

    /**
     * Set by connect through onConnected; volatile, so its updates are visible across threads.
     */
    private volatile boolean mIsConnected;

    public RawUDPLink(NetworkLooper looper, IRawLinkHandler dataHandler) {
        mLooper = looper;
        mDataHandler = dataHandler;
        mReadBuf = ByteBuffer.allocate(MAX_RECV_BUF_LENGTH);
        mStatus = STATUS_UNINIT;
        mIsConnected = false;
    }

    @Override
    public SelectableChannel channel() {
        return mChannel;
    }

    @Override
    public InetSocketAddress address() {
        return mDestSockAddr;
    }

    @Override
    public void onRead() {
        // The single buffer is cleared before every read, so a handler must consume the data
        // before the next read.
        mReadBuf.clear();
        if (!mIsConnected) {
            try {
                // Before connect, receive accepts datagrams from any sender and returns null when
                // none is waiting, which is skipped silently.
                SocketAddress fromAddr = mChannel.receive(mReadBuf);
                if (fromAddr != null) {
                    mReadBuf.flip();
                    // Datagrams are handed on only while the socket is open; after close they are
                    // logged and dropped.
                    if (mStatus == STATUS_CONNECTED) {
                        if (mDataHandler != null) {
                            mDataHandler.onRecv(mReadBuf, fromAddr);
                        }
                    } else {
                        Log.w(TAG, "[RawUDPLink]recv data in invalid conn");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "[RawUDPLink]onRead(not connected) fail:", e);
                onError();
            }
        } else {
            try {
                int readLen = mChannel.read(mReadBuf);
                // Once connected, a read of zero or fewer bytes is handled like an I/O failure and
                // closes the link.
                if (readLen <= 0) {
                    Log.e(TAG, "[RawUDPLink]read error, len=" + readLen);
                    onError();
                } else {
                    mReadBuf.flip();
                    if (mStatus == STATUS_CONNECTED) {
                        if (mDataHandler != null) {
                            // Connected reads report the fixed destination as the sender.
                            mDataHandler.onRecv(mReadBuf, mDestSockAddr);
                        }
                    } else {
                        Log.w(TAG, "[RawUDPLink]recv data in invalid conn");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "[RawUDPLink]onRead(in connected) fail:", e);
                onError();
            }
        }
    }

    @Override
    public boolean onConnected() {
        mIsConnected = true;
        return true;
    }

    @Override
    public void onError() {
        close();
        if (mDataHandler != null) {
            mDataHandler.onError();
        }
    }

    public boolean open() {
        boolean ret = true;
        try {
            mChannel = DatagramChannel.open();
            mChannel.configureBlocking(false /*blocking*/);
            mChannel.socket().setSoTimeout(UDP_TIMEOUT);
            // 不isBoud下IP和端口为null
            mChannel.socket().bind(null);
            mLocalSockAddr = ((InetSocketAddress)mChannel.socket().getLocalSocketAddress());
            Log.e("yy-audio", "[RawUDPLink]created, source addr=" + mLocalSockAddr);
            mStatus = STATUS_CONNECTED;
            // Registration with the looper comes last, after the socket has been configured and
            // bound.
            mLooper.add(this, SelectionKey.OP_READ);
        } catch (IOException e) {
            Log.e(TAG, "[RawUDPLink]failed to create raw UDP link:", e);
            ret = false;
        }
        return ret;
    }

    public boolean connect(SocketAddress destAddr) {
        boolean ret = true;
        try {
            // Connecting limits the channel to this peer; onConnected then switches onRead to read
            // and enables sendData(ByteBuffer).
            mChannel.connect(destAddr);
            mDestSockAddr = (InetSocketAddress)destAddr;
            onConnected();
            Log.e("yy-audio", "[RawUDPLink]connected, target addr=" + destAddr);
        } catch (IOException e) {
            Log.e(TAG, "[RawUDPLink]failed to connect raw UDP link to " + destAddr, e);
            ret = false;
        }
        return ret;
    }

    public void close() {
        // Repeat calls return at once, so onError and an explicit close can both run without harm.
        if (mStatus == STATUS_CLOSED) {
            return;
        }
        Log.i(TAG, "[RawUDPLink]closing, src addr:" + mLocalSockAddr + ", dest addr:" + mDestSockAddr);
        try {
            if (mChannel != null) {
                mChannel.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "[RawUDPLink]failed to close raw UDP link:", e);
        }
        mStatus = STATUS_CLOSED;
    }

    public boolean sendData(ByteBuffer pkt, SocketAddress destAddr) {
        boolean ret = false;
        if (pkt == null) {
            return ret;
        }

        if (mChannel == null) {
            Log.e(TAG, "[RawUDPLink]trying to write null channel");
            return ret;
        }
        //todo:判断状态
        if (mIsConnected) {
        }

        try {
            // Success means more than zero bytes went out; a failure closes the link through
            // onError.
            int len = mChannel.send(pkt, destAddr);
            if (len > 0) {
                ret = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "[RawUDPLink]send data failed to " + destAddr, e);
            onError();
        }

        return ret;
    }

    public boolean sendData(ByteBuffer pkt) {
        boolean ret = false;
        if (pkt != null && mChannel != null) {
            // This overload needs a destination from connect; without one it fails without
            // touching the socket.
            if (!mIsConnected) {
                Log.e(TAG, "[RawUDPLink]send fail due to not connected.");
                return ret;
            }
            try {
                int len = mChannel.write(pkt);
                if (len > 0) {
                    ret = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                onError();
            }
        }
        return ret;
    }

    public InetSocketAddress localAddress() {
        return mLocalSockAddr;
    }

    public static interface IRawLinkHandler {

        public void onRecv(ByteBuffer buff, SocketAddress fromAddr);

        public void onError();

    }
    
    public boolean isConnected(){
    	return mIsConnected;
    }
}
