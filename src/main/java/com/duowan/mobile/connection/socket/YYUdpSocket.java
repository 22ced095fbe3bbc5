/*
 * Datagram transport over a connected DatagramSocket, parsing frames the same way as the TCP
 * socket. The 4-byte little-endian header counts the whole frame and is returned with it. Each
 * doRead receives one datagram into the free tail of the read buffer, so a frame can be built from
 * several datagrams in arrival order. The proxy argument to connect is ignored.
 */
package com.duowan.mobile.connection.socket;

import android.os.Build;

import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class YYUdpSocket extends SocketBase {
    private static final String TAG = "udp_socket";
    private final DatagramSocket mSocket;

    public YYUdpSocket() throws SocketException {
        mSocket = new DatagramSocket();
    }

    @Override
    public void close() {
        // Closes only the datagram socket, leaving mStart as it is. A receive blocked at that
        // moment ends with a SocketException.
        mSocket.close();
    }

    @Override
    public boolean isConnected() {
        return mSocket.isConnected();
    }

    @Override
    protected int getProtoSize(byte[] data, int start) {
        int size = NetworkUtils.getLittleEndianInt(data, start);
        return size;
    }

    @Override
    protected byte[] getProtoData(byte[] data, int start, int len) {
        byte[] dest;
        if (Build.VERSION.SDK_INT > 8) {
            dest = Arrays.copyOfRange(data, start, start + len);
        } else {
            dest = new byte[len];
            System.arraycopy(data, start, dest, 0, Math.min(data.length - start, len));
        }
        return dest;
    }

    @Override
    protected void doConnect(InetSocketAddress addr, InetSocketAddress proxy) throws Exception {
        try {
            // Connecting fixes the peer: sends go only to addr and only its datagrams are
            // received.
            mSocket.connect(addr);
            mSocket.setSoTimeout(READ_TIMEOUT);
        } catch (SocketException e) {
            YLog.error(TAG, "connect fail, %s", e);
            throw e;
        }
    }

    @Override
    protected int writeToSocket(byte[] data) throws IOException {
        int writed = 0;

        if (mSocket.isConnected()) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            mSocket.send(packet);

            writed = data.length;
        }

        return writed;
    }

    @Override
    protected int doRead(byte[] buffer, int offset, int len) throws IOException {
        
        if (mSocket.isConnected()) {
            // The datagram lands at offset, and bytes beyond len are discarded. getLength reports
            // how many bytes were stored.
            DatagramPacket packet = new DatagramPacket(buffer, offset, len);
            mSocket.receive(packet);
            return packet.getLength();
        } else {
            // Returning 0 when not connected makes loopRead raise SocketTimeoutException.
            return 0;
        }
    }

    @Override
    public boolean isClosed() {
        return mSocket.isClosed();
    }

    @Override
    protected boolean needShrinkBuffer() {
        // The read buffer is reallocated for every pending frame shorter than the current limit.
        return true;
    }
}
