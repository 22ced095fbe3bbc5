/*
 * Sends group-channel join requests and media-server re-fetch requests through the linkd
 * connection, and turns the replies into PYYMediaServerInfo events for one listener. init
 * registers this object as the handler for both response URIs and deinit removes it, so replies
 * arrive only between those calls. Each request gets a fresh request id, is serialized by
 * IProtoHelper and is sent with ensureSend, keyed to the response URI it expects. onData
 * unmarshalls each reply and, if a listener is set, calls onJoinChannelRes or onRegetMsRes with
 * the session id and the server info copied out of the reply.
 */
package com.yy.sdk.groupchat;

import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.linkd.IUriDataHandler;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.group.PJoinChannelString;
import com.yy.sdk.proto.group.PJoinChannelStringRes;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GroupSignalHandler extends IUriDataHandler.Stub {

    /**
     * Seeded from the uptime clock and incremented by getReqId before each request, so ids from
     * one handler are consecutive; the int cast and the increment wrap silently on overflow.
     */
    private int mRequestIdIndex = (int)SystemClock.uptimeMillis();

    /**
     * Local user id; it is the source and user id in re-fetch requests and the filter for re-fetch
     * replies.
     */
    private int mUid;

    public interface ISignalEventListener {
        public void onRegetMsRes(int sid, PYYMediaServerInfo msinfo);
        public void onJoinChannelRes(int sid, PYYMediaServerInfo msinfo);
    }

    /**
     * Null until setListener is called; while it is null, parsed replies are dropped without
     * notice.
     */
    private ISignalEventListener mEventListener = null;

    public GroupSignalHandler(int uid) {
        mUid = uid;
    }

    /**
     * Returns false if either registration throws; a registration that succeeded before the
     * exception stays in place.
     */
    public boolean init() {
        boolean ret = true;

        try {
            YYGlobals.linkd().regUriHandler(IProtoHelper.PJoinChannelStringResURI, this);
            YYGlobals.linkd().regUriHandler(IProtoHelper.PReGetMediaServerResURI, this);
        } catch (RemoteException ex) {
            Log.e("lorlator-group", "[group]register uri handler failed", ex);
            ret = false;
        }
        return ret;
    }

    public void deinit() {
        try {
            YYGlobals.linkd().unregUriHandler(IProtoHelper.PJoinChannelStringResURI, this);
            YYGlobals.linkd().unregUriHandler(IProtoHelper.PReGetMediaServerResURI, this);
        } catch (RemoteException ex) {
            Log.e("lorlator-group", "[group]unregister uri handler failed", ex);
        }
    }

    public void setListener(ISignalEventListener listener) {
        mEventListener = listener;
    }

    private int getReqId() {
        return ++mRequestIdIndex;
    }

    /**
     * Builds the join request from the arguments, taking the source id from the uid argument
     * rather than mUid and encoding both strings with the platform default charset. It returns
     * false only when the remote send throws; the reply comes later through onData.
     */
    public boolean sendJoinChannel(String channelId, int appId, int uid, int clientIp,
            String oaId) {
        boolean ret = true;
        PJoinChannelString req = new PJoinChannelString();
        req.mReqId = getReqId();
        req.mSrcId = uid;
        req.mGameStr = channelId.getBytes();
        req.mClientMac = oaId.getBytes();
        req.mAppId = appId;
        req.mIp = clientIp;
        req.mClientType = 1;
        req.mFlag = 145;

        ByteBuffer bb = IProtoHelper.protoToByteBuffer(IProtoHelper.PJoinChannelStringURI, req);

        try {
            YYGlobals.linkd().ensureSend(bb.array(), IProtoHelper.PJoinChannelStringResURI);
        } catch (RemoteException ex) {
            Log.e("lorlator-group", "send join channel string failed", ex);
            ret = false;
        }

        return ret;
    }

    public void sendLeaveChannel() {
    }

    /**
     * Asks again for the media server of session sid, and a sid of 0 leaves the extra flag bit
     * clear. Send failures are only printed, so the caller gets no result either way.
     */
    public void sendRegetMSRequest(int sid, int clientIp) {
        PReGetMediaServer msg = new PReGetMediaServer();
        msg.mReqId = getReqId();
        msg.mSrcId = mUid;
        msg.mUid = mUid;
        msg.mIp = clientIp;
        msg.mSid = sid;

        msg.mFlag = 17;
        // mark the sid as valid
        if (msg.mSid != 0) {
            msg.mFlag |= 0x20;
        }

            ByteBuffer bb = IProtoHelper
                    .protoToByteBuffer(IProtoHelper.PReGetMediaServerURI, msg);
            try {
                YYGlobals.linkd().ensureSend(bb.array(), IProtoHelper.PReGetMediaServerResURI);
            } catch (RemoteException ex) {
                ex.printStackTrace();
           }
    }

    @Override
    public void onData(int uri, byte[] data, boolean isSecurity) throws RemoteException {
        // Both branches read the body from byte 10 in little-endian order, and a body that fails
        // to unmarshall is printed and dropped with no listener call.
        switch (uri) {
            case IProtoHelper.PJoinChannelStringResURI:
            {
                PJoinChannelStringRes joinRes = new PJoinChannelStringRes();
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.position(10);
                try {
                    joinRes.unmarshall(bb);
                } catch (InvalidProtocolData e) {
                    e.printStackTrace();
                    break;
                }

                // The join reply carries a timestamp and a cookie, so they are copied along with
                // both proxy lists.
                PYYMediaServerInfo msinfo = new PYYMediaServerInfo();
                msinfo.mSrcId = joinRes.srcid;
                msinfo.mTimestamp = joinRes.timestamp;
                msinfo.mCookie = joinRes.cookie;
                msinfo.mMediaProxyInfo = joinRes.mediaProxyInfo;
                msinfo.mVideoProxyInfo = joinRes.videoProxyInfo;
                int sid = joinRes.sid;
                if (mEventListener != null) {
                    mEventListener.onJoinChannelRes(sid, msinfo);
                }

                break;
            }
            case IProtoHelper.PReGetMediaServerResURI:
            {
                PReGetMediaServerRes regetRes = new PReGetMediaServerRes();
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.position(10);
                try {
                    regetRes.unmarshall(bb);
                } catch (InvalidProtocolData e) {
                    e.printStackTrace();
                    break;
                }

                // Re-fetch replies addressed to another user are ignored; join replies get no such
                // check.
                if (regetRes.mSrcId != mUid) {
                    break;
                }

                // Only the proxy lists are filled here; the timestamp and cookie keep their
                // defaults.
                PYYMediaServerInfo msinfo = new PYYMediaServerInfo();
                msinfo.mSrcId = mUid;
                msinfo.mMediaProxyInfo = regetRes.mMediaProxyInfo;
                msinfo.mVideoProxyInfo = regetRes.mVideoProxyInfo;
                if (mEventListener != null) {
                    mEventListener.onRegetMsRes(regetRes.mSid, msinfo);
                }
                break;
            }
            default:
                // init registers no other URI, so anything else is only logged.
                Log.w("lorlator-group", "unknown group signal data, uri=" + uri);
                break;
       }
    }
}
