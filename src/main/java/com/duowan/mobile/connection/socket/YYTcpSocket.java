/*
 * Blocking TCP transport over java.net.Socket, connected directly or through an HTTP CONNECT
 * tunnel. Here the 4-byte little-endian header counts the whole frame including itself, and
 * getProtoData returns the header with the frame. Outgoing data is sent as given after encryption,
 * since getWriteData keeps its default. Reads block for at most READ_TIMEOUT, and the timeout
 * surfaces from readOneProto. close stops SocketBase's loops, drops buffered bytes and shuts the
 * socket down.
 */
package com.duowan.mobile.connection.socket;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.utils.EncryptCipher;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Socket based on BIO
 * 
 * @see SocketBase
 */
public class YYTcpSocket extends SocketBase {
    protected static final int SIZE_LEN = 4;
    private final Socket mSocket;
    
    public YYTcpSocket() {
        mSocket = new Socket();
        try {
            // TCP_NODELAY turns off Nagle batching so small frames go out at once. A failure is
            // only logged.
            mSocket.setTcpNoDelay(true);
        } catch (SocketException e) {
            YLog.error(TAG, "YYTcpSocket, fail to set TcpNoDelay, %s", e);
        }
    }
    
    @Override
    protected int getProtoSize(byte[] data, int start) {
        // Used as the total frame length. Example: a header of 12 means 12 bytes in all, 8 of them
        // after the header.
        int size = NetworkUtils.getLittleEndianInt(data, start);
        Log.d("p2p", "YYTcpSocket, getProtoSize, size = " + size);
        return size;
    }

    @Override
    protected byte[] getProtoData(byte[] data, int start, int len) {
        byte[] dest;
        // Arrays.copyOfRange is used on API levels above 8; the manual copy serves older ones.
        if (Build.VERSION.SDK_INT > 8) {
            dest = Arrays.copyOfRange(data, start, start+len);
        } else {
            dest = new byte[len];
            // If the buffer holds fewer bytes than len, the rest of dest stays zero.
            System.arraycopy(data, start, dest, 0, Math.min(data.length-start, len));
        }
        return dest;
    }

    @Override
    protected void doConnect(InetSocketAddress address, InetSocketAddress proxy) throws Exception {
        YLog.verbose(TAG, "Connecting to:%s, proxy:%s", address, proxy);
        // Checked only when assertions are enabled.
        assert(!mSocket.isConnected());
        
        try {
            if (proxy != null) {
                connectTunnel(address, proxy);
            } else {
                mSocket.connect(address, CONNECT_TIMEOUT);
            }
            
            // After connecting, a blocked read throws SocketTimeoutException after 20 seconds.
            mSocket.setSoTimeout(READ_TIMEOUT);
            YLog.debug(TAG, "connect to:" + mRemoteAddress + " SUCC");
        } catch (Exception e) {
            YLog.warn(TAG, "socket fails to connect " + mRemoteAddress + ", " + e);
            throw e;
        }
    }
    
    /**
     * The target port is always 443; the port in addr is ignored, and the IP literal is used as
     * host.
     */
    private void connectTunnel(InetSocketAddress addr, InetSocketAddress proxy) throws IOException {
        String ip = addr.getAddress().getHostAddress();
        
        YLog.debug(TAG, "Connecting to %s : %d via HTTP tunnel:%s", ip, 443, proxy);
        mSocket.connect(proxy, CONNECT_TIMEOUT);
        
        YLog.debug(TAG, "Send connect %s:%d command to HTTP tunnel:%s", ip, 443, proxy);
        OutputStream out = mSocket.getOutputStream();
        String connectStr = String.format("CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n", ip, 443, ip, 443);
        out.write(connectStr.getBytes());
        
        YLog.debug(this, "Reading connect %s:%d response from HTTP tunnel:%s", ip, 443, proxy);
        InputStream in = mSocket.getInputStream();
        byte[] data = new byte[1024];
        // The proxy reply is read up to the blank line that ends its headers.
        int readCount = readTunnelReply(in, data);
        // readTunnelReply never returns -1 here. 0 means the proxy closed before sending anything.
        if (-1 == readCount || 0 == readCount) {
            YLog.error(TAG, "Failed connect to " + ip + ":443 via HTTP tunnel:" + proxy.toString() + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + ip + ":443 via HTTP tunnel:" + proxy.toString() + ". Failed to read http tunnel response");
        }
        String retData = new String(data);
        // Character 9 of a status line such as "HTTP/1.1 200 Connection established" is the first
        // status digit, so any 2xx reply is accepted. Other replies fail with the reply text.
        if (!retData.substring(9, 10).equals("2")) {
            YLog.error(TAG, "Failed connect to " + ip + ":443 via HTTP tunnel:" + proxy.toString() + ", proxy not support HTTP tunnel." + retData);
            throw new IOException("Failed connect to " + ip + ":443 via HTTP tunnel:" + proxy.toString() + ", proxy not support HTTP tunnel." + retData);
        }
        
        YLog.debug(TAG, "Succ connected to " + ip + ":443 via HTTP tunnel:" + proxy.toString());
    }
    
    @Override
    protected int doRead(byte[] buffer, int curPos, int remain) throws IOException {
        Log.d("p2p", "YYTcpSocket.doRead, buffer.length = " + buffer.length + ", curPos = " + curPos + ", remain = " + remain);
        InputStream in = mSocket.getInputStream();

        // May return fewer than remain bytes, or -1 at end of stream, which loopRead turns into
        // EOFException.
        int readed = in.read(buffer, curPos, remain);
        Log.d("p2p", "YYTcpSocket.doRead, readed = " + readed);

        return readed;
    }

    @Override
    public boolean isConnected() {
        return mSocket.isConnected();
    }
    
    @Override
    protected int writeToSocket(byte[] data) throws IOException {
        int writed;
        
        // Returns 0 when not connected, so write reports false.
        if (!mSocket.isConnected()) {
            writed = 0;
        } else {
            OutputStream out = mSocket.getOutputStream();
            out.write(data);
            out.flush();
            writed = data.length;
        }
        
        return writed;
    }
    
    @Override
    public void close() {
        // Clears mStart first so any readOneProto loop ends.
        super.close();
        
        try {
            // Buffered bytes from the old connection are dropped.
            mReadBufferPos = 0;
            
            // shutdown input and output at first which lets others know that our connection broken 
            if (mSocket.isConnected()) {
                try {
                    mSocket.shutdownInput();
                } catch (IOException e) {
                }// catch
                
                try {
                    mSocket.shutdownOutput();
                } catch (IOException e) {
                }// catch
            }// if
            
            mSocket.close();
        } catch (Exception e) {
            // Failures while closing are only logged.
            YLog.debug(this, "Close socket %s", e);
        }// catch
    }
    
    @Override
    public boolean isClosed() {
        // Reports the socket's own state, not the mStart flag.
        return mSocket.isClosed();
    }
    
    @Override
    protected byte[] encrypt(byte[] data) {
        EncryptCipher cipher = mDataCipher.get();
        return cipher != null ? cipher.encrypt(data) : data;
    }
    
    
    @Override
    protected boolean needShrinkBuffer() {
        // The read buffer is reallocated for every pending frame shorter than the current limit.
        return true;
    }
}
