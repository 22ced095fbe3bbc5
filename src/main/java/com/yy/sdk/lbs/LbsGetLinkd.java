/*
 * Performs the LBS login step, which trades the configured app and user credentials for a list of
 * linkd addresses, a uid and a cookie. doExecute registers this object for the login reply, starts
 * the read timeout and sends the request built by getLoginLbsData; onData or onTimeout then ends
 * the attempt. Both of those paths unregister the handler and reset the manager's isLogining flag
 * from true to false, and the result goes to the IResultListener as a YYError code. On success the
 * returned values are written into SDKUserData and saved before the listener is told.
 */
package com.yy.sdk.lbs;

import android.content.Context;

import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.outlet.YYError;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.lbs.CImLinkdInfo;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.proto.lbs.PCS_LoginLbs;
import com.yy.sdk.proto.lbs.PCS_LoginLbsRes;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.DeviceId;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LbsGetLinkd extends LbsOperation implements UriDataHandler {
    private static final String TAG = "lorlator-lbs";
    private YYConfig mConfig;
    private IResultListener mResultListener;
    /**
     * Decides which credential goes into the request token and whether the reply's appId is
     * applied.
     */
    private LoginLbsAuthType mAuthType;

    public LbsGetLinkd(Context ctx, LbsManager lbsMgr, YYConfig config, IResultListener listener,
            LoginLbsAuthType authType) {
        super(ctx, lbsMgr);
        mConfig = config;
        mResultListener = listener;
        mAuthType = authType;
    }

    /**
     * Fills the request from the stored user data, the device id, the SDK version code and a
     * client version that encodes the current network type; only the token, and for COOKIE also
     * the uid, depends on the auth type.
     */
    private PCS_LoginLbs getLoginLbsData() {
        PCS_LoginLbs loginLbsData = new PCS_LoginLbs();
        SDKUserData sdkUserData = mConfig.userData();

        loginLbsData.appId = sdkUserData.appIdStr;
        loginLbsData.appSecret = sdkUserData.appSecret;
        loginLbsData.authType = mAuthType;
        loginLbsData.userId = sdkUserData.name;
        loginLbsData.deviceId = DeviceId.get(mContext);
        loginLbsData.sdkVersion = YYConfig.getCurVersionCode(mContext);
        int sdkNetType = ClientVerUtil.utilNetTypeToClientNetType(Utils
                .getMyNetworkType(mContext));
        loginLbsData.userFlag = ClientVerUtil.composeClientVer(sdkNetType);

        // YYUID_MAPPING and NAME_MAPPING send no token. OAUTH and PASSWD send the stored token's
        // bytes when one exists. COOKIE sends the stored uid together with the stored cookie.
        switch (mAuthType) {
            case YYUID_MAPPING: {
                loginLbsData.token = null;
                break;
            }
            case OAUTH: {
                if (sdkUserData.token != null) {
                    loginLbsData.token = sdkUserData.token.getBytes();
                } else {
                    sdkUserData.token = null;
                }
                break;
            }
            case PASSWD: {
                if (sdkUserData.token != null) {
                    loginLbsData.token = sdkUserData.token.getBytes();
                } else {
                    sdkUserData.token = null;
                }
                break;
            }
            case COOKIE: {
                loginLbsData.uid = sdkUserData.uid;
                loginLbsData.token = sdkUserData.cookie;
                break;
            }
            case NAME_MAPPING: {
                loginLbsData.token = null;
                break;
            }
            default:
                break;
        }

        return loginLbsData;
    }

    /**
     * Maps each linkd entry to an IpInfo in the same order, parsing the IP text with Utils.str2Ip
     * and giving the same port list to both TCP and UDP; an empty vector yields an empty list.
     */
    private List<IpInfo> convertIp(Vector<CImLinkdInfo> linkdInfos) {
        List<IpInfo> ipList = new ArrayList<>();
        for (CImLinkdInfo linkdInfo : linkdInfos) {
            IpInfo ipInfo = new IpInfo();
            ipInfo.setIP(Utils.str2Ip(new String(linkdInfo.m_strIp)));
            ipInfo.setTcpPorts(linkdInfo.m_vecPort);
            ipInfo.setUdpPorts(linkdInfo.m_vecPort);
            ipList.add(ipInfo);
        }
        return ipList;
    }

    @Override
    protected int doExecute(int reason) {
        Log.v(TAG, "LbsGetLinkd.doExecute");
        // A nonzero reason means an earlier step failed: it is passed to the listener and the
        // login flag is cleared without sending anything. In both branches the reason is returned
        // unchanged.
        if (reason != 0) {
            notifyResult(mResultListener, reason);
            if (!mLbsManager.compareAndSetIsLogining(true, false)) {
                Log.w(TAG, "LbsGetLinkd.doExecute isLogining value is messed");
            }
        } else {
            // The handler is registered before the send so that a fast reply is not missed.
            mLbsManager.regUriHandler(PCS_LoginLbsRes.URI, this);
            PCS_LoginLbs req = getLoginLbsData();

            Log.d(TAG, req.toString());
            // The timer starts before ensureSend, so time spent sending counts toward
            // IP_READ_TIMEOUT.
            startTimeoutCheck(SDKTimeouts.IP_READ_TIMEOUT);
            mLbsManager.ensureSend(IProtoHelper.protoToByteBuffer(PCS_LoginLbs.URI, req),
                    PCS_LoginLbsRes.URI);
        }
        return reason;
    }

    @Override
    protected void onTimeout() {
        Log.d(TAG, "fail LbsGetLinkd.onTimeout");
        // Unregistering first keeps a late reply from reaching onData after the timeout has been
        // reported; the LBS connection is dropped as well.
        mLbsManager.unregUriHandler(PCS_LoginLbsRes.URI, this);
        mLbsManager.disconnect();
        if (!mLbsManager.compareAndSetIsLogining(true, false)) {
            Log.w(TAG, "LbsGetLinkd.onTimeout isLogining value is messed");
        }

        notifyResult(mResultListener, YYError.TIMEOUT);
    }

    @Override
    public void onData(int uri, ByteBuffer bb, boolean isSecKey) {
        // Unregistering and stopping the timer before parsing keeps the timeout from reporting an
        // attempt that already got its reply.
        mLbsManager.unregUriHandler(PCS_LoginLbsRes.URI, this);
        stopTimeoutCheck();

        // Secure-key data still carries the protocol header, which must be skipped before
        // unmarshalling.
        if (isSecKey)
            IProtoHelper.skipHeader(bb);

        PCS_LoginLbsRes res = new PCS_LoginLbsRes();
        try {
            res.unmarshall(bb);
            Log.d(TAG, res.toString());
            if (res.resCode == LoginResCode.SUCCESS) {
                Log.i(TAG, "==  LinkD addrs return by LBS  ==");
                for (CImLinkdInfo linkd : res.linkds) {
                    Log.i(TAG, linkd.toString());
                }
                Log.i(TAG, "==  LinkD addrs return by LBS  ==");

                // A differing user id is only logged; the reply's values are still stored.
                if (!res.userId.equals(mConfig.userData().name)) {
                    Log.w(TAG, "login lbs result user id is not consistent with user config. "
                            + "res.userId=" + res.userId + ", config.name="
                            + mConfig.userData().name);
                }

                SDKUserData sdkUserData = mConfig.userData();
                // For COOKIE logins the stored appId is kept; for other auth types a negative
                // appId from the server is ignored with a warning.
                if (mAuthType != LoginLbsAuthType.COOKIE) {
                    if (res.appId < 0) {
                        Log.w(TAG, "oops appId is negative");
                    } else {
                        sdkUserData.appId = res.appId;
                    }
                }
                sdkUserData.cookie = res.cookie;
                sdkUserData.uid = res.uid;
                sdkUserData.linkAddrs = convertIp(res.linkds);
                sdkUserData.loginTS = res.timestamp;
                sdkUserData.clientIp = res.clientIp;

                // Saved before notifying, so the listener finds the new cookie, uid and linkd
                // addresses already in SDKUserData.
                sdkUserData.save();
                notifyResult(mResultListener, YYError.RES_SUCCESS);
            } else {
                Log.d(TAG, "lbs login fail: " + String.valueOf(res.resCode));
                // Server result codes are turned into YYError values by LoginResCode.toErrorCode.
                notifyResult(mResultListener, LoginResCode.toErrorCode(res.resCode));
            }
        } catch (InvalidProtocolData invalidProtocolData) {
            Log.d(TAG, "fail InvalidProtocolData");
            notifyResult(mResultListener, YYError.INVALID_DATA);
            mLbsManager.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "fail " + e);
            notifyResult(mResultListener, YYError.UNKNOWN);
            mLbsManager.disconnect();
        } finally {
            // Runs on every path; the warning fires if the flag was already false.
            if (!mLbsManager.compareAndSetIsLogining(true, false)) {
                Log.w(TAG, "LbsGetLinkd.onData isLogining value is messed");
            }
        }
    }
}
