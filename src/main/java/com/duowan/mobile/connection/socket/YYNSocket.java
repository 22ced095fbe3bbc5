/*
 * Wraps an integer handle from YYNSocketImpl.create and forwards connect, read, write, timeout and
 * shutdown calls to YYNSocketImpl with that handle. The connected flag is set only when
 * YYNSocketImpl.connect returns 0, and cleared by close.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;

public class YYNSocket {

    private int sfd = -1;
    private boolean connected = false;

    public YYNSocket() {
        sfd = YYNSocketImpl.create();
    }

    public void connect(InetSocketAddress addr, int timeout) throws IOException {
        connect(addr.getAddress().getHostAddress(), addr.getPort(), timeout);
    }

    public void connect(String addr, int port, int timeout) throws IOException {
        YLog.debug(this, "connecting to " + addr + ":" + port);
        // A nonzero result raises ConnectException and leaves the connected flag unchanged.
        if (0 != YYNSocketImpl.connect(sfd, addr, port, timeout)) {
            throw new ConnectException();
        } else {
            connected = true;
        }
    }

    public void close() throws IOException {
        // The handle is cleared before the close call, so later calls on this object pass -1
        // rather than the old handle.
        int fd = sfd;
        sfd = -1;
        connected = false;
        YYNSocketImpl.close(fd);
    }

    public boolean isConnected() {
        return connected;
    }

    public int write(byte[] data, int pos, int len) throws IOException {
        return YYNSocketImpl.write(sfd, data, pos, len);
    }

    public int write(byte[] data) throws IOException {
        // The whole-array overloads use offset 0 and the full array length.
        return this.write(data, 0, data.length);
    }

    public int read(byte[] buffer, int pos, int len) throws IOException {
        return YYNSocketImpl.read(sfd, buffer, pos, len);
    }

    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    public void setSoTimeout(int timeout) throws IOException {
        YYNSocketImpl.setSoTimeout(sfd, timeout);
    }

    public void shutdownInput() throws IOException {
        YYNSocketImpl.shutdownInput(sfd);
    }

    public void shutdownOutput() throws IOException {
        YYNSocketImpl.shutdownOutput(sfd);
    }
}
