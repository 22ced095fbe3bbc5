/*
 * Opens a TCP tunnel through an HTTP proxy. connect reaches the proxy over the given socket,
 * writes a CONNECT request for the destination that carries the credentials from AuthInfo, and
 * then reads and parses the proxy's status line. sendRequest, getResponse and parseResponse run in
 * that order, and a failure at any step makes connect return false; only a 2xx status returns
 * true. connect never closes the socket, so the caller owns it in every case.
 */
package com.duowan.mobile.framework;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class HttpTunnelProxy {

  private final static String TAG = "ProxyConnection";
  /**
   * Milliseconds of zero-byte reads that getResponse tolerates before it gives up on the reply.
   */
  private static long READ_TIMEOUT = 10000;

  private final static String LF = "\r\n";
  /**
   * The first slot takes host:port and the second the TCP auth string, which supplies the header
   * lines; the extra CRLF ends the request. For example, host h and port 80 give a first line of
   * CONNECT h:80 HTTP/1.1.
   */
  private final static String CONNECT_REQ = "CONNECT %s HTTP/1.1\r\n%s\r\n\r\n";

  private final OperatorProxy.ProxyAddr mProxyAddr;
  private final AuthInfo mAuth;

  public HttpTunnelProxy(OperatorProxy.ProxyAddr addr, AuthInfo auth) {
    this.mProxyAddr = addr;
    mAuth = auth;
  }

  public boolean connect(String dstAddr, int dstPort, ISocket socket, InetSocketAddress proxyVpnAddr) {
    final String dstHostPort = dstAddr + ':' + dstPort;
    Log.d(TAG, "try to connect " + dstHostPort + " with HTTP proxy " + mProxyAddr);
    YLog.debug(TAG, "try to connect %s with HTTP proxy %s", dstHostPort, mProxyAddr);

    // Any exception while connecting to the proxy counts as failure and is not rethrown.
    boolean isProxyConnected = true;
    try {
      socket.connect(new InetSocketAddress(mProxyAddr.addr, mProxyAddr.port), proxyVpnAddr);
    } catch (Exception e) {
      isProxyConnected = false;
    }

    if (!isProxyConnected) {
      Log.d(TAG, "fail to connect proxy " + mProxyAddr);
      YLog.error(TAG, "fail to connect proxy %s", mProxyAddr);
      return false;
    }

    Log.d(TAG, mProxyAddr + " is connected");
    YLog.debug(TAG, "connected to %s", mProxyAddr);

    if (!sendRequest(socket, dstHostPort)) {
      YLog.debug(TAG, "fail to send connect request");
      Log.d(TAG, "fail to send connect request");
      return false;
    }

    Response res = getResponse(socket);
    if (res == null) {
      Log.d(TAG, "fail to establish tcp channel, invalid response");
      YLog.debug(TAG, "fail to establish tcp channel, invalid response");
      return false;
    }
    // Success means a 2xx status; any other code, for example 403, returns false and logs the
    // status and reason.
    if (res.isSucc()) {
      Log.d(TAG, "succ to establish tcp channel");
      YLog.debug(TAG, "succ to establish tcp channel");
      return true;
    } else {
      Log.d(TAG, "fail to establish tcp channel, res = [" + res.status + ", " + res.msg + "]");
      YLog.debug(TAG, "fail to establish tcp channel, res = [%d, %s]", res.status, res.msg);
      return false;
    }
  }

  private static class Response {
    public final int status;
    public final String msg;

    public Response(int status, String msg) {
      this.status = status;
      this.msg = msg;
    }

    public boolean isSucc() {
      // Any 2xx code passes, so 200 and 204 count as success while 199 and 300 do not.
      return status >= 200 && status < 300;
    }
  }

  private boolean sendRequest(ISocket socket, String dstAddr) {
    final String req = String.format(CONNECT_REQ, dstAddr, mAuth.getTcpProxyAuthInfo());
    Log.d(TAG, "send connect request to " + dstAddr);
    // The request counts as sent when rawWrite reports a positive byte count. getBytes encodes
    // with the platform default charset.
    return socket.rawWrite(req.getBytes()) > 0;
  }

  private static final int BUF_LEN = 4096;

  /**
   * Reading continues until the blank line that ends the reply has arrived, and the buffer grows by
   * BUF_LEN each time it is full. For example, with a 5000-byte reply the first read fills 4096
   * bytes and the buffer grows to 8192. The next read brings 904, so offset is 5000 and the loop
   * ends.
   */
  private Response getResponse(ISocket socket) {
    byte[] buf = new byte[BUF_LEN];
    int offset = 0;
    int read = 0;
    Log.d(TAG, "getResponse, start read");
    long lastReadTime = SystemClock.elapsedRealtime();
    do {
      // A full buffer grows by BUF_LEN. Arrays.copyOf is used only above SDK level 8, and a manual
      // copy is used otherwise.
      int idle = buf.length - offset;
      if (idle == 0) {
        byte[] spaceMore;

        if (Build.VERSION.SDK_INT > 8) {
          spaceMore = Arrays.copyOf(buf, buf.length + BUF_LEN);
        } else {
          spaceMore = new byte[buf.length + BUF_LEN];
          System.arraycopy(buf, 0, spaceMore, 0, buf.length);
        }

        buf = spaceMore;
      }

      // Reads append after offset. A return of -1 stops the loop and 0 counts toward the timeout.
      // Otherwise the loop runs until the text read so far contains CRLF CRLF, and it always
      // continues when the buffer was just filled.
      read = socket.rawRead(buf, offset);
      if (read > 0) offset += read;

      // The clock restarts at each read that returns bytes, so a reply that keeps arriving slowly
      // is not cut off; only READ_TIMEOUT of continuous zero-byte reads ends the loop.
      if (read == 0 && SystemClock.elapsedRealtime() - lastReadTime >= READ_TIMEOUT) {
        Log.d(TAG, "getResponse, read timeout");
        break;
      }

      if (read > 0) {
        lastReadTime = SystemClock.elapsedRealtime();
      }

    } while (read != -1 && (offset == buf.length || !new String(buf, 0, offset).contains(LF + LF)));
    Log.d(TAG, "getResponse, read = " + read + ", offset = " + offset);

    // Trims the buffer to the bytes actually received, so parsing sees no trailing zero bytes.
    byte[] data = new byte[offset];
    System.arraycopy(buf, 0, data, 0, offset);
    buf = data;
    return parseResponse(buf);
  }

  private static final String HTTP_1_1 = "HTTP/1.1";
  private static final char SPACE = ' ';

  private Response parseResponse(byte[] data) {
    try {
      String ret = new String(data);
      Log.d(TAG, "parseResponse, ret = " + ret + LF);

      // A reply with no CRLF makes indexOf return -1, so substring throws and the catch returns
      // null.
      int lineEnd = ret.indexOf(LF);
      String firstLine = ret.substring(0, lineEnd);
      Log.d(TAG, "parseResponse, firstLine = " + firstLine);
      if (FP.empty(firstLine)) return null;
      // Only HTTP/1.1 status lines are accepted, so an HTTP/1.0 reply returns null.
      if (!firstLine.startsWith(HTTP_1_1)) return null;

      int space1 = HTTP_1_1.length();
      if (space1 >= firstLine.length()) return null;
      if (firstLine.charAt(space1) != SPACE) return null;

      // For HTTP/1.1 200 Connection established, space1 is 8 and space2 is 12, which gives code
      // 200 and reason Connection established. For HTTP/1.1 200 alone, space2 is -1 and the reason
      // stays empty.
      int space2 = firstLine.indexOf(SPACE, space1 + 1);
      final String codeStr;
      String msg = "";
      if (space2 != -1) {
        codeStr = firstLine.substring(space1 + 1, space2);
        msg = firstLine.substring(space2 + 1);
      } else {
        codeStr = firstLine.substring(space1 + 1);
      }

      Log.d(TAG, "parseResponse, code = " + codeStr + ", msg = " + msg);
      // A non-numeric code makes Integer.valueOf throw, which also returns null.
      return new Response(Integer.valueOf(codeStr), msg);
    } catch (Exception e) {
      YLog.debug(TAG, "fail to parse response of tcp proxy, %s", e);
      return null;
    }
  }

}
