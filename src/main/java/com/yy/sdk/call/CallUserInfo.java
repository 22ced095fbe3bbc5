package com.yy.sdk.call;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.util.Vector;

/**
 * What one call session knows about this user's side (mUid, mSSrcId) and the peer's (target uid
 * and name, its source id mDSrcId, picture size, network, version and platform), the channel and
 * its media servers.
 */
public class CallUserInfo {
	public int mUid;
	public int mSSrcId;
	public int mDSrcId;
	public int mCallType;
	public int mCallAcceptType;
	public int mTargetUid;
	public String mTargetUserName;
	public int mSid;
	public int mGid;
	public int mRemoteW;
	public int mRemoteH;
	public int mNet;
	public int mVersion;
	public int mPlatform;
	public int mUVersion;
	public Vector<PYYMediaServerInfo> msInfos;
	public Vector<IpInfo> mOnRegetMediaProxyInfo;
	public Vector<IpInfo> mOnRegetVideoProxyInfo;

	public CallUserInfo(int uid) {
		mUid = uid;
	}
}
