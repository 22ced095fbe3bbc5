/*
 * Runs the ProtobufSocketBase protocol over a java.nio SocketChannel, connecting directly or
 * through an HTTP proxy with CONNECT to port 443. The connect itself runs non-blocking under a
 * Selector to enforce a 12000 ms limit. The channel then switches back to blocking mode for all
 * later reads and writes. Only a fully connected channel is stored in mNioChannel. The raw calls
 * log failures and return 0 or -1 instead of throwing.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ProtobufNioSocket extends ProtobufSocketBase {
    private static final String TAG = "ProtobufNioSocket";
    private SocketChannel mNioChannel = null;

    private void connectTunnel(InetSocketAddress address, InetSocketAddress phoneProxy) throws IOException {
        int port = 443;
        String ip = address.getAddress().getHostAddress();
        YLog.debug(this, "Connecting to %s : %d via HTTP tunnel:%s", ip, port, phoneProxy);

        // mNioChannel is assigned inside openNioChannel, so it points at the proxy connection from
        // here on.
        openNioChannel(phoneProxy);
        YLog.debug(this, "Send connect %s:%d command to HTTP tunnel:%s", ip, port, phoneProxy);

        String connect = String.format(
                "CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n", ip, port, ip, port);
        mNioChannel.write(ByteBuffer.wrap(connect.getBytes()));

        YLog.debug(this, "Reading connect %s:%d response from HTTP tunnel:%s", ip, port, phoneProxy);
        ByteBuffer buff = ByteBuffer.allocate(1024);
        int readCount = 0;
        int read;
        // The loop reads until end of stream (read of 0 or less), a full 1024-byte buffer, or the
        // header-ending blank line.
        while (buff.hasRemaining() && (read = mNioChannel.read(buff)) > 0) {
            readCount += read;
            if (new String(buff.array(), 0, readCount).contains("\r\n\r\n")) {
                break;
            }
        }
        if (readCount == -1 || readCount == 0) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
        }
        buff.flip();
        // The status is taken from the backing array, which starts at the first reply byte
        // whatever the buffer position is.
        String retData = new String(buff.array());
        String status = retData.substring(9, 10);
        if (!status.equals("2")) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
        }
        YLog.debug(this, "Succ connected to %s:%d via HTTP tunnel:%s", ip, port, phoneProxy);
    }

    /**
     * Registers for OP_CONNECT and waits up to 12000 ms. No ready key, or a connect that
     * finishChannel has not finished, becomes a SocketTimeoutException. On any IOException the
     * selector and channel are closed before rethrowing, so a half-open channel is never stored.
     */
    private void openNioChannel(InetSocketAddress address) throws IOException {
        SocketChannel tmpChannel = null;
        Selector tmpSelector = null;
        try {
            tmpChannel = SocketChannel.open();
            tmpChannel.configureBlocking(false);
            tmpSelector = Selector.open();
            tmpChannel.register(tmpSelector, SelectionKey.OP_CONNECT);
            tmpChannel.connect(address);
            int count = tmpSelector.select(12000L);
            if (count == 0) {
                throw new SocketTimeoutException();
            }
            // finishConnect also throws if the connection was refused.
            if (!tmpChannel.finishConnect()) {
                throw new SocketTimeoutException();
            }
            // A channel still registered with a selector cannot be switched to blocking mode.
            // Closing the selector deregisters it. Setting the field to null keeps the catch block
            // from closing the selector twice.
            tmpSelector.close();
            tmpSelector = null;
            tmpChannel.configureBlocking(true);

            tmpChannel.socket().setSoTimeout(20000);
            // Disables Nagle's algorithm, so small proto writes are sent at once.
            tmpChannel.socket().setTcpNoDelay(true);

            mNioChannel = tmpChannel;
        } catch (IOException e) {
            if (tmpSelector != null) {
                try {
                    tmpSelector.close();
                } catch (Exception ignore) {}
            }
            if (tmpChannel != null) {
                try {
                    tmpChannel.close();
                } catch (Exception ignore) {}
            }
            throw e;
        }
    }

    @Override
    public void doConnect(InetSocketAddress address, InetSocketAddress phoneProxy) throws Exception {
        YLog.verbose(this, "Connecting to: %s", address);
        assert (mNioChannel == null || !mNioChannel.isConnected());
        try {
            if (phoneProxy != null) {
                YLog.debug(this, "connect tunnel.");
                connectTunnel(address, phoneProxy);
            } else {
                YLog.debug(this, "connect directly.");
                openNioChannel(address);
            }
            YLog.debug(TAG, "connect to:%s SUCC", address);
        } catch (Exception e) {
            YLog.error(TAG, "socket fails to connect %s, %s", address, e);
            throw e;
        }
    }

    @Override
    public void close() {
        super.close();
        try {
            if (mNioChannel != null) {
                // The channel is null if no connect attempt ever got a channel open.
                mNioChannel.close();
            }
        } catch (Exception e) {
            YLog.debug(this, "Close socket %s", e);
        }
    }

    @Override
    protected int writeToSocket(byte[] data) throws IOException {
        return mNioChannel.write(ByteBuffer.wrap(data));
    }

    @Override
    protected int doRead(byte[] buffer, int curPos, int remain) throws IOException {
        // The wrapped view makes the read land at curPos and limits it to remain bytes.
        ByteBuffer tmpBuff = ByteBuffer.wrap(buffer, curPos, remain);
        int readBytes = mNioChannel.read(tmpBuff);
        return readBytes;
    }

    @Override
    public boolean isConnected() {
        return mNioChannel != null && mNioChannel.isConnected();
    }

    @Override
    public int rawWrite(byte[] data) {
        int sent = 0;
        // Returns 0 when data is null or no channel has been opened.
        if (data != null && mNioChannel != null) {
            try {
                sent = mNioChannel.write(ByteBuffer.wrap(data));
            } catch (Exception e) {
                YLog.error(TAG, "ProtobufNioSocket.rawWrite fail, %s", e);
            }
        }
        return sent;
    }

    @Override
    public int rawRead(byte[] buffer, int offset){
        int read = -1;
        // The view covers buffer from offset to its end.
        ByteBuffer tmpBuff = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        try {
            read = mNioChannel.read(tmpBuff);
        } catch (Exception e) {
            YLog.error(TAG, "ProtobufNioSocket.rawRead fail, %s", e);
        }
        return read;
    }
}
