/*
 * Loads the native library "signalsdk" and links it to a Java callback object. The static native
 * methods read table rows and send requests on the native side, and init must load the library
 * before any of them is called. The instance methods forward to the IYYAPICallback given to the
 * constructor. When that callback is null, each of them returns an empty byte array or does
 * nothing. Any Exception the callback throws is logged and swallowed, except in onEvent in debug
 * mode.
 */
package com.bratevik.jni;

import android.util.Log;

import com.duowan.mobile.utils.YLog;
import com.bratevik.base.IYYAPICallback;

public class LorlaTor {
	/**
	 * Static, so setDebugMode on any instance switches the mode for every instance.
	 */
	static boolean mDebug = false;
	static int kMaxTry = 3;

	public native void InitSDK();

	static public native byte[] getAllRows(int dbId, int tableId);

	static public native byte[] getRow(int dbId, int tableId, int rowId);

	static public native byte[] queryInfo(int dbId, int tableId, int rowId);

	static public native int sendRequest(int serviceId, int reqId, byte[] req);

	static public native void DeInitSDK();

	private IYYAPICallback mApi = null;
	private boolean mInit = false;

	public boolean isInit() {
		return mInit;
	}

	/**
	 * Tries the load up to kMaxTry times and stops at the first success, where it sets mInit
	 * before calling InitSDK and returns true. Only UnsatisfiedLinkError is caught; after three
	 * failures it returns false and mInit stays false. Because mInit is set first, isInit reports
	 * true even if InitSDK then throws.
	 */
	public boolean init() {
		for (int i = 0; i < kMaxTry; i++) {
			try {
				System.loadLibrary("signalsdk");

				YLog.info(this, "LorlaTor LoadLibrary success!");
				mInit = true;
				InitSDK();
				return true;
			} catch (UnsatisfiedLinkError e) {
				YLog.error(this, "LorlaTor LoadLibrary failed " + e.getMessage());
			}
		}
		return false;
	}

	public LorlaTor(IYYAPICallback api) {
		mApi = api;
	}

	public void setDebugMode(boolean mode) {
		mDebug = mode;
	}

	/**
	 * In debug mode a callback exception reaches the caller; otherwise it is logged under
	 * LORLATOR, with a fallback text when it has no message.
	 */
	public void onEvent(int modType, int eventType, byte[] data) {
		if (null == mApi) {
			return;
		}

		if (mDebug) {
			mApi.onEvent(modType, eventType, data);
			return;
		}

		try {
			mApi.onEvent(modType, eventType, data);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}
	}

	/**
	 * The default is a zero-length array, returned when there is no callback or the callback
	 * throws; whatever the callback returns, null included, is passed through.
	 */
	public byte[] getToken() {
		byte[] result = "".getBytes();
		if (null == mApi) {
			return result;
		}

		try {
			result = mApi.getToken();
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}

		return result;
	}

	public byte[] getAntiRes(byte[] antiCode) {
		byte[] result = "".getBytes();
		if (null == mApi) {
			return result;
		}

		try {
			result = mApi.getAntiRes(antiCode);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}

		return result;
	}

	public void synServerTime(int timeStamp) {
		if (null == mApi) {
			return;
		}

		try {
			mApi.synServerTime(timeStamp);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}
	}

	/**
	 * Hands data to the callback; getLbsIp asks the callback for a value by the same appId, with
	 * the same fallback as getToken.
	 */
	public void cacheLbsIp(int appId, byte[] data) {
		if (null == mApi) {
			return;
		}

		try {
			mApi.cacheLbsIp(appId, data);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}
	}

	public byte[] getLbsIp(int appId) {
		byte[] result = "".getBytes();
		if (null == mApi) {
			return result;
		}

		try {
			result = mApi.getLbsIp(appId);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}

		return result;
	}

	public void cacheDynDefLbs(byte[] data) {
		if (null == mApi) {
			return;
		}

		try {
			mApi.cacheDynDefLbs(data);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}
	}

	public byte[] getDynDefLbs() {
		byte[] result = "".getBytes();
		if (null == mApi) {
			return result;
		}

		try {
			result = mApi.getDynDefLbs();
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}

		return result;
	}

	/**
	 * cacheCliConfig and getCliConfig follow the same store and fetch pattern through the callback
	 * as the LBS methods.
	 */
	public void cacheCliConfig(byte[] cliConfig) {
		if (null == mApi) {
			return;
		}

		try {
			mApi.cacheCliConfig(cliConfig);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}
	}

	public byte[] getCliConfig() {
		byte[] result = "".getBytes();
		if (null == mApi) {
			return result;
		}

		try {
			result = mApi.getCliConfig();
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (null != errMsg) {
				Log.e("LORLATOR", errMsg);
			} else {
				Log.e("LORLATOR", "unknow exception");
			}
		}

		return result;
	}


}
