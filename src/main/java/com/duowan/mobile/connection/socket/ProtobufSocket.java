/*
 * Runs the ProtobufSocketBase protocol over one java.net.Socket, created once with TCP_NODELAY,
 * connecting directly or through an HTTP proxy with CONNECT to port 443. Because the socket is
 * final and a closed java.net.Socket cannot connect again, each instance supports a single
 * connection. close also clears the data cipher and resets the read buffer position. Framed writes
 * are flushed, and the raw calls log errors and return 0 or -1.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class ProtobufSocket extends ProtobufSocketBase {
    /**
     * Created once in the constructor; close does not replace it.
     */
    private final Socket mSocket;

    ProtobufSocket() {
        mSocket = new Socket();
        try {
            mSocket.setTcpNoDelay(true);
        } catch (SocketException e) {
            YLog.error(this, "ProtobufSocket, fail to set TcpNoDelay, %s", e);
        }
    }

    private void connectTunnel(InetSocketAddress address, InetSocketAddress phoneProxy) throws IOException {
        int port = 443;
        String ip = address.getAddress().getHostAddress();
        YLog.debug(this, "Connecting to %s : %d via HTTP tunnel:%s", ip, port, phoneProxy);

        // The 12000 ms timeout covers only the TCP connect to the proxy.
        mSocket.connect(phoneProxy, 12000);
        YLog.debug(this, "Send connect %s:%d command to HTTP tunnel:%s", ip, port, phoneProxy);

        OutputStream out = mSocket.getOutputStream();
        String connect = String.format(
                "CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n", ip, port, ip, port);
        out.write(connect.getBytes());

        YLog.debug(this, "Reading connect %s:%d response from HTTP tunnel:%s", ip, port, phoneProxy);
        InputStream in = mSocket.getInputStream();
        byte[] data = new byte[1024];
        // A count of 0 or -1 is treated as no reply from the proxy.
        int readCount = readTunnelReply(in, data);
        if (readCount == -1 || readCount == 0) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ". Failed to read http tunnel response");
        }
        String retData = new String(data);
        // Index 9 is the first digit of the status code after "HTTP/1.x ".
        String status = retData.substring(9, 10);
        if (!status.equals("2")) {
            YLog.error(this, "Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
            throw new IOException("Failed connect to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString() + ", proxy not support HTTP tunnel." + retData);
        }
        YLog.debug(this, "Succ connected to " + ip + ":" + port + " via HTTP tunnel:" + phoneProxy.toString());
    }

    @Override public void doConnect(InetSocketAddress address, InetSocketAddress phoneProxy) throws Exception {
        YLog.verbose(this, "Connecting to:%s", address);
        assert (!mSocket.isConnected());
        try {
            if (phoneProxy != null) {
                connectTunnel(address, phoneProxy);
            } else {
                mSocket.connect(address, 12000);
            }
            // The read timeout is set only after either connect path succeeds.
            mSocket.setSoTimeout(20000);

            YLog.debug(this, "connect to:" + mRemoteAddress + " SUCC");
        } catch (Exception e) {
            YLog.warn("socket", "socket fails to connect " + mRemoteAddress + ", " + e);
            throw e;
        }
    }

    /**
     * Besides the base close, this clears the cipher and sets mReadBufferPos to 0, so buffered
     * partial data and the old key are not kept. Shutdown errors are ignored so that mSocket.close
     * is still reached.
     */
    @Override public void close() {
        super.close();
        try {
        	mDataCipher.set(null);
        	mReadBufferPos = 0;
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

    @Override
    protected int writeToSocket(byte[] data) throws IOException {
    	// Flushes after each framed write. It returns the full length because OutputStream.write
    	// either writes every byte or throws.
    	OutputStream out = mSocket.getOutputStream();
        out.write(data);
        out.flush();
        return data.length;
    }

    @Override
    protected int doRead(byte[] buffer, int curPos, int remain) throws IOException {
    	InputStream in = mSocket.getInputStream();
        int readResult = in.read(buffer, curPos, remain);
    	return readResult;
    }

    @Override public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Returns 0 if the socket is not connected or the write threw; otherwise returns the full
     * length.
     */
    @Override public int rawWrite(byte[] data) {
        int sent = 0;
        if (mSocket.isConnected()) {
            try {
            	OutputStream out = mSocket.getOutputStream();
                out.write(data);
                sent = data.length;
            } catch (Exception e) {
                YLog.error("socket", "ProtobufSocket.rawWrite fail, %s", e);
            }
        }
        return sent;
    }

    /**
     * Returns -1 if the stream could not be obtained or the read threw.
     */
    @Override public int rawRead(byte[] buffer, int offset) {
        int read = -1;
        try {
        	InputStream in = mSocket.getInputStream();
            read = in.read(buffer, offset, buffer.length-offset);
        } catch (Exception e) {
            YLog.error("socket", "ProtobufSocket.rawRead fail, %s", e);
        }
        return read;
    }

    /**
     * True once close has run, even if the socket was never connected.
     */
    @Override
    public boolean isClosed() {
        return mSocket.isClosed();
    }

}
