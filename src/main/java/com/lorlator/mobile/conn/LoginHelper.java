/*
 * Logs into the media proxy over one NetSender. It sends a login request built from the VideoId,
 * then reads replies until a login response parses, a read fails or the time limit passes. login
 * stores its arguments in fields, doLogin picks the TCP or UDP loop by sender type and fills in
 * timing and address, and a failed attempt closes the sender. The returned LoginResult is the same
 * instance on every call, so a later login overwrites what an earlier caller holds.
 */
package com.lorlator.mobile.conn;

import android.os.SystemClock;

import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.mediasdk.protocol.MediaDataUtils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.network.NetSender;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Login动作封装，负责发送登陆数据完成登陆逻辑
 */
public class LoginHelper {
    /**
     * Milliseconds allowed for the reply loop, counted from just after the request is written.
     */
    private static final int    LOGIN_TIMEOUT = 2000;
    
    /**
     * Fields are package-private and read directly by ConnMgr after a login.
     */
    public static class LoginResult {
        int             retSid;
        int             retUid;
        long            time;       // login耗费时间，以ms为单位
        boolean         isUdp;
        InetSocketAddress remoteAddr;
    }
    
    public LoginResult login(VideoId vid, NetSender sender) {
        mVid = vid;
        mSender = sender;
        
        // null signals failure; on success the shared mResult is returned.
        return doLogin() ? mResult : null;
    }
    
    private boolean tcpLogin() {
        // uid and sid are masked so they print as unsigned 32-bit values.
        Log.i("yy-connect", "tcpLogin uid=" + (mVid.uid & 0xFFFFFFFFL) + ", sid=" + (mVid.sid & 0xFFFFFFFFL));
        byte[] req = MediaProto.toLoginMediaProxy2(mVid.uid, mVid.sid, mVid.cookies, mVid.loginStamp, 1);
        if (req != null) {
            mSender.write(ByteBuffer.wrap(req));
        } else {
            Log.e("yy-connect", "MediaProto.toLoginMediaProxy2 return null");
            return false;
        }

        long start = SystemClock.uptimeMillis();
        // The time limit is checked only after a packet that is not a parsed login response, so a
        // peer that sends nothing ends the loop only through read returning null.
        while (true) {
            ByteBuffer bb = mSender.read();
            if (bb == null) {
                Log.w("yy-connect", "tcpLogin read fail");
                return false;
            }

            byte[] data = Utils.toBytes(bb);
            int uri = MediaDataUtils.pickUri(data);
            // A login response that fails to parse falls through and is treated like any other
            // packet.
            if (uri == IProtoDataHandler.PLoginMediaProxyRes) {
                MediaProto.LoginMediaProxyRes res = new MediaProto.LoginMediaProxyRes();
                if (res.parse(data)) {
                    Log.i("yy-connect", "Login Succeed " + mSender.address());

                    mResult.retSid = res.sid;
                    mResult.retUid = res.uid;
                    return true;
                }
            }
            Log.w("yy-connect", "tcpLogin non login res uri=" + uri);
            if (SystemClock.uptimeMillis() - start >= LOGIN_TIMEOUT) {
                Log.w("yy-connect", "tcpLogin timeout");
                return false;
            }
        }
    }

    private boolean udpLogin() {
        Log.i("yy-connect", "udpLogin uid=" + (mVid.uid & 0xFFFFFFFFL) + ", sid=" + (mVid.sid & 0xFFFFFFFFL));
        byte[] req = MediaProto.toLoginMediaProxy2(mVid.uid, mVid.sid, mVid.cookies, mVid.loginStamp, 1);
        if (req != null) {
            mSender.write(ByteBuffer.wrap(req));
        } else {
            Log.e("yy-connect", "MediaProto.toLoginUdp2Packet return null");
            return false;
        }

        long start = SystemClock.uptimeMillis();
        while (true) {
            ByteBuffer bb = mSender.read();
            if (bb == null) {
                Log.w("yy-connect", "udpLogin read fail");
                return false;
            }

            byte[] data = Utils.toBytes(bb);
            int uri = MediaDataUtils.pickUri(data);
            // Over UDP, chat voice and text packets are also tried with the login-response parser,
            // and any of them that parses counts as success.
            if (uri == IProtoDataHandler.PLoginMediaProxyRes
                    || uri == IProtoDataHandler.PChatQualityVoiceRes
                    || uri == IProtoDataHandler.PChatText
                    || uri == IProtoDataHandler.PChatVoice) {
                MediaProto.LoginMediaProxyRes res = new MediaProto.LoginMediaProxyRes();
                if (res.parse(data)) {
                    Log.i("yy-connect", "Login to UDP " + mSender.address() + " Succeed");
                    mResult.retSid = res.sid;
                    mResult.retUid = res.uid;
                    return true;
                }
            }
            Log.w("yy-connect", "udpLogin non login res uri=" + uri);
            if (SystemClock.uptimeMillis() - start >= LOGIN_TIMEOUT) {
                Log.w("yy-connect", "udpLogin timeout");
                return false;
            }
        }
    }

    private boolean doLogin() {
        // Holds the start timestamp first and is replaced by the elapsed time once the login loop
        // returns.
        mResult.time = SystemClock.uptimeMillis();
        boolean isSucceed = mSender.isTcp() ? tcpLogin() : udpLogin();
        if (!isSucceed) {
            // A failed sender is closed here, so callers get it back closed.
            mSender.close();
        }
        mResult.time = SystemClock.uptimeMillis() - mResult.time;
        // Filled on failure too, though login discards the result then.
        mResult.isUdp = !mSender.isTcp();
        mResult.remoteAddr = mSender.address();
        return isSucceed;
    }
    
    private VideoId                 mVid;
    private NetSender               mSender;
    private LoginResult             mResult = new LoginResult();
}
