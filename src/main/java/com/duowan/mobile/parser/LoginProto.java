/*
 * Builds login-server request packets (member login, guest login, logout, acks and state changes)
 * through private or public native encoders, and parses replies with nativeParse. The public
 * toLoginReq and toGuestLoginReq wrappers take only account data from the caller. They add build
 * and device details from ServiceConfig, getClientVersion and NetworkUtils, then call the matching
 * private native method. The short toLoginReq forwards to the long one, which in turn calls native
 * code. The state methods turn a BaseNativeParser.UserStateDetail into its int value before
 * encoding.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.BasicVersionUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

/**
 * Login Proto
 */
public class LoginProto {

	/**
	 * Returns a LoginProtoParser.YYLoginProto whose getUri() tells callers which reply type was
	 * decoded.
	 */
	public static native LoginProtoParser.YYLoginProto nativeParse(byte[] resProtoData);

	/**
	 * make login
	 */
	public static byte[] toLoginReq(String passport, String password, String passwordHash, String myPassport, boolean isQuit, int uid, byte[] cookie, int cookie_keyver, boolean isRooted, int historyCount, String openid) {
		YLog.verbose("ProxyProtoNative", "send proto: LoginReq");
		// Arguments must keep the exact order of the private native signature. The password goes
		// through StringUtils.getHashIfPassIsPlainText first, and myPassport gets ServiceConfig's
		// proto source string prepended. new_media is always sent as true from this path.
		return toLoginReq(
				passport,
				StringUtils.getHashIfPassIsPlainText(password),
				passwordHash,
				ServiceConfig.getInstance().getProtoAndroidFrom() + myPassport,
				ServiceConfig.getInstance().getProtoAndroidVersion(),
				isQuit,
				getClientVersion(),
				ServiceConfig.getInstance().getClientVariant(),
				uid,
				cookie,
				cookie_keyver,
				isRooted, historyCount, openid, true,
				ServiceConfig.getInstance().getMediaVersion(),
				ServiceConfig.getInstance().getPType(),
				NetworkUtils.getWifiMacAddr(),
				NetworkUtils.getSubscriberId());
	}
	
	/**
	 * make login
	 */
	public static byte[] toLoginReq(String passport, String password, String passwordHash, String myPassport, boolean isQuit, boolean isRooted, int historyCount, String openid) {
		// For callers with no uid or cookie. It forwards uid 0, a null cookie and cookie key
		// version 0 to the full overload.
		return toLoginReq(passport, password, passwordHash, myPassport, isQuit, 0, null, 0, isRooted, historyCount, openid);
	}

	/**
	 * make login
	 */
	private static native byte[] toLoginReq(String passport, String password, String passwordHash, String myPassport, String version,
			boolean isQuit, String clientVersion, String clientVariant, int uid, byte[] cookie, int cookie_keyver, boolean isRooted, 
			int n_history, String openid, boolean new_media, int media_ver, int ptype, String wifi_mac_id, String imsi);
	
	
	/**
	 * make guest login
	 */
	public static byte[] toGuestLoginReq(String passport, String myPassport, boolean isRooted) {
		YLog.verbose("ProxyProtoNative", "send proto: GuestLoginReq");
		// Same device and build fields as the member login, but no password, uid, cookie, history
		// count or openid are sent.
		return toGuestLoginReq(
				passport,
				ServiceConfig.getInstance().getProtoAndroidFrom() + myPassport,
				ServiceConfig.getInstance().getProtoAndroidVersion(),
				getClientVersion(),
				ServiceConfig.getInstance().getClientVariant(),
				isRooted,
				ServiceConfig.getInstance().getMediaVersion(),
				ServiceConfig.getInstance().getPType(),
				NetworkUtils.getWifiMacAddr(),
				NetworkUtils.getSubscriberId());
	}
	
	/**
	 * Prefers ServiceConfig's client version. When FP.empty judges it empty, it falls back to
	 * BasicVersionUtil.getLocalName(), so both login paths send the same version string.
	 */
	private static String getClientVersion() {
		String clientVersion = ServiceConfig.getInstance().getClientVersion();
		if (FP.empty(clientVersion)) {
			clientVersion = BasicVersionUtil.getLocalName();
		}
		return clientVersion;
	}
	

	private static native byte[] toGuestLoginReq(String passport, String myPassport, String version, String clientVersion,
			String clientVariant, boolean isRooted, int media_ver, int ptype, String wifi_mac_id, String imsi);


	/**
	 * logout
	 */
	public static native byte[] toLogoutReq();
	
	/**
	 * login event Ack
	 */
	public static native byte[] toLoginEventAck();
	
	/**
	 * check dkey Ack
	 */
	public static native byte[] toCheckDkeyAck(int task_id, int status);
	
	/**
	 * image code Ack
	 */
	public static native byte[] toImageCodeAck(String context, String recode, String codeHeight);
	
	/**
	 * set my state
	 */
	private static native byte[] toSetMyStateReq(int detail);
	
	/**
	 * set state
	 */
	public static byte[] toSetMyStateReq(BaseNativeParser.UserStateDetail state) {
		// state.value() supplies the int detail; a null state throws NullPointerException before
		// native code runs.
		return toSetMyStateReq(state.value());
	}

	/**
	 * notify the online status to login server
	 */
	private static native byte[] toNotifyOnlineStatusReq(int detail);
	
	/**
	 * notify the online status to login server
	 */
	public static byte[] toNotifyOnlineStatusReq(BaseNativeParser.UserStateDetail state) {
		// Same conversion as toSetMyStateReq, but it encodes the notify-online-status request
		// instead.
		return toNotifyOnlineStatusReq(state.value());
	}
}
