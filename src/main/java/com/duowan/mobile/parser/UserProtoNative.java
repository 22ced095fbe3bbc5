/*
 * Bridges Java to a native library that encodes and decodes user-protocol packets. nativeParse
 * turns a received byte packet into a UserProtoParser.YYUserProto. Each other to... method builds
 * the request bytes for one operation from plain Java arguments. The non-native overloads only
 * adapt their arguments (a list, an enum, an omitted array) and then delegate to the native method
 * of the same name, so the encoding itself happens in native code.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.utils.FP;

import java.util.List;

public class UserProtoNative {

    /**
     * This is the decoding direction: it takes the whole received byte array and returns it parsed
     * as a YYUserProto object.
     */
    public static native UserProtoParser.YYUserProto nativeParse(byte[] packet);

    public static native byte[] toGetBuddyVIP(int[] buddyIds);

	/**
	 * Converts the boxed list to an int[] through FP.toArray before the native call, so callers
	 * holding a List need not unbox the IDs themselves.
	 */
	public static byte[] toGetBuddyVIP(List<Integer> uids) {
		return toGetBuddyVIP(FP.toArray(uids));
	}

    public static native byte[] toImUserImidReq(int[] uids);

    public static native byte[] toMyInfoReq();

    public static native byte[] toUpdateMyInfoReq(UserProtoParser.ImUserDetail myDetail);

    public static native byte[] toImUserPortraitReq(int[] uids);

    public static native byte[] toImUserPortrait1x1Req(int[] uids, int srcid);

    public static native byte[] toRemoveMyPictureReq(int pid);

    public static native byte[] toRegisterReq(String mobile, String verify, String password, int operate);

    /**
     * Passes the enum's numeric code from value(). A null operate throws NullPointerException
     * before any native code runs.
     */
    public static byte[] toRegisterReq(String mobile, String verify, String password, UserProtoParser.Operate operate) {
        return toRegisterReq(mobile, verify, password, operate.value());
    }

    public static native byte[] toQueryUserPassReq(String mobile, String verify, String password, int phoneId, String clientIp);

    public static native byte[] toClientConfigReq(boolean useNativeMethod, boolean isWiFiNow, boolean isHuaWeiNow, boolean updateBackground, boolean updateStartupMusic, boolean updateClientLocationConfig, boolean updateSwitchRoom, String[] configKeyArray);

    public static native byte[] toGetBindMobileReq();

    public static native byte[] toChangePasswordReq(String phoneNo, String verifyCode, String newPassword);

    public static native byte[] toFriendUserPictureReq(int[] uids, String userId);

    public static native byte[] toImUserDetailReq(int uid);

    public static native byte[] toGetDataLinkdReq();

    public static native byte[] toImUserInfoReq(int[] uids);

    public static native byte[] toImBuddyRemarkReq(int[] uids);

    public static native byte[] toImUserInfoFromImidReq(int imid);

    public static native byte[] toImUserStatusReq(int[] uids);

    public static native byte[] toImQueryUserChannelReq(int[] uids, boolean fromWeb);

    public static native byte[] toGetOnlineStatusReq();

    /**
     * 踢除某个终端的在线状态 比如踢出 Android 终端
     */
    public static native byte[] toKickSomeClientReq(int clientType);

    /**
     * 批量查询上次登出信息的requset
     */
    public static native byte[] toLastLogoutQueryReq(int[] uids);

    public static native byte[] toImUpdateMyPortrait1x1Req(String defaultPicUrl, UserProtoParser.CustomPortraitItem[] customList);

    /**
     * Delegates with null for customList, for callers that only set a default picture URL.
     */
    public static byte[] toImUpdateMyPortrait1x1Req(String defaultPicUrl) {
        return toImUpdateMyPortrait1x1Req(defaultPicUrl, null);
    }

    public static native byte[] toImUpdateRemarkReq(int uid, String remarkName);

}
