/*
 * Maps a numeric log level to the matching YLog call under one tag, prefixing the module id and a
 * level letter.
 */
package com.duowan.mobile.media;

import com.duowan.mobile.utils.YLog;

public class YLogProxy {
	final static String TAG = "mLog";
	final static int kLogTrace = 0;
	final static int kLogDebug = 1;
	final static int kLogInfo = 2;
	final static int kLogWarning = 3;
	final static int kLogError = 4;
	final static int kLogAssert = 5;

	//日志等级logLevel=[0,5]，日志格式为：[media_sdk: %d] 等级 %s
	public static void LogText(int logLevel, int moudleId, String strLog) {
		// Levels 4 and 5 both log as errors, and a level outside 0 to 5 is dropped without output.
		switch (logLevel) {
		case kLogTrace:
			YLog.verbose(TAG, "[media_sdk: %d] V %s", moudleId, strLog);
			break;
		case kLogDebug:
			YLog.debug(TAG, "[media_sdk: %d] D %s", moudleId, strLog);
			break;
		case kLogInfo:
			YLog.info(TAG, "[media_sdk: %d] I %s", moudleId, strLog);
			break;
		case kLogWarning:
			YLog.warn(TAG, "[media_sdk: %d] W %s", moudleId, strLog);
			break;
		case kLogError:
		case kLogAssert:
			YLog.error(TAG, "[media_sdk: %d] E %s", moudleId, strLog);
			break;
		}
	}
}
