/*
 * Runs the ProtobufSocketBase protocol over a YYNSocket, connecting either directly or through an
 * HTTP proxy with a CONNECT request. Connect waits up to 12000 ms, and reads then time out after
 * 20000 ms. The base class drives framing through writeToSocket and doRead. The raw calls log
 * errors and return 0 or -1 instead of throwing.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ProtobufNativeSocket extends ProtobufSocketBase {
    private YYNSocket mSocket;

    /**
     * The target port is fixed at 443, whatever port the address carries. The method connects to
     * the proxy, sends CONNECT, and reads the reply until the header-ending blank line or 1024
     * bytes. It then requires the status code to start with '2'.
     */
    private void connectTunnel(InetSocketAddress address, InetSocketAddress phoneProxy) throws IOException {
        String ip = address.getAddress().getHostAddress();
        int port = 443;
        YLog.debug(this, "Connecting to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString());

        // Replaces the socket doConnect just created, so the one connected to the proxy is the one
        // used afterwards.
        mSocket = new YYNSocket();
        mSocket.connect(phoneProxy, 12000);
        YLog.debug(this, "Send connect " + ip + ":" + port + " command to HTTP tunnel:" + phoneProxy.toString());

        String connect = String.format(
            "CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n", ip, port, ip, port);

        mSocket.write(connect.getBytes());

        YLog.debug(this, "Reading connect " + ip + ":" + port + " response from HTTP tunnel:" + phoneProxy.toString());
        byte[] data = new byte[1024];
        int readCount = 0;
        int read;
        // The loop stops at end of stream or error (read of 0 or less), when the buffer is full,
        // or once "\r\n\r\n" has arrived.
        while (readCount < data.length && (read = mSocket.read(data, readCount, data.length - readCount)) > 0) {
            readCount += read;
            if (new String(data, 0, readCount).contains("\r\n\r\n")) {
                break;
            }
        }
        if (readCount == -1 || readCount == 0) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
        }
        String retData = new String(data);
        // Index 9 is the first status digit in a line such as "HTTP/1.1 200 Connection
        // established".
        String status = retData.substring(9, 10);
        if (!status.equals("2")) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
        }
        YLog.debug(this, "Succ connected to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString());
    }

    @Override public void doConnect(InetSocketAddress address, InetSocketAddress phoneProxy) throws Exception {
        YLog.verbose(this, "Connecting to:" + address.toString());
        // A fresh YYNSocket is made on every connect attempt.
        mSocket = new YYNSocket();
        assert (!mSocket.isConnected());
        try {
            if (phoneProxy != null) {
                connectTunnel(address, phoneProxy);
            } else {
                mSocket.connect(address, 12000);
            }
            // The 20000 ms read timeout is set only after either connect path succeeds.
            mSocket.setSoTimeout(20000);

            YLog.debug(this, "connect to:" + mRemoteAddress + " SUCC");
        } catch (Exception e) {
            YLog.warn("socket", "socket fails to connect " + mRemoteAddress + ", " + e);
            throw e;
        }
    }

    /**
     * Runs the base close first. Shutdown errors are ignored so that mSocket.close is still
     * reached, and any other error is only logged at debug.
     */
    @Override public void close() {
        super.close();
        try {
            if (mSocket.isConnected()) {
                try {
                    mSocket.shutdownInput();
                } catch (IOException e) {
                }
                try {
                    mSocket.shutdownOutput();
                } catch (IOException e) {
                }
            }
            mSocket.close();
        } catch (Exception e) {
            YLog.debug(this, "Close socket %s", e);
        }
    }

    @Override protected int writeToSocket(byte[] data) throws IOException {
        return mSocket.write(data);
    }

    @Override protected int doRead(byte[] buffer, int curPos, int remain) throws IOException {
        int readResult = mSocket.read(buffer, curPos, remain);
        return readResult;
    }

    @Override public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Returns the count YYNSocket.write reports, or 0 if it threw.
     */
    @Override public int rawWrite(byte[] data) {
        int sent = 0;
        try {
            sent = mSocket.write(data);
        } catch (Exception e) {
            YLog.error("socket", "ProtobufNativeSocket.rawWrite fail, %s", e);
        }
        return sent;
    }

    /**
     * Reads at most up to the end of the buffer; returns -1 if the read threw.
     */
    @Override public int rawRead(byte[] buffer, int offset) {
        int read = -1;
        try {
            read = mSocket.read(buffer, offset, buffer.length - offset);
        } catch (Exception e) {
            YLog.error("socket", "ProtobufNativeSocket.rawRead fail, %s", e);
        }
        return read;
    }
}
