/*
 * Reports a crash to two HTTP endpoints through the shared BaseApp.gAsyncHttpClient.
 * submitCrashLog(crashStack) first posts a summary form built by generateReportInfo and waits. It
 * then reads the last 16 KiB of the app's Java log, writes the stack plus that log into crash.txt,
 * and uploads the file with the fields from generateBasicInfo. Both forms carry a report id, a
 * CRC32 over the innermost cause's error line and frames, so one crash site keeps one id. The
 * posts are asynchronous, so their outcome only reaches the debug log.
 */
package com.duowan.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.duowan.SdkConfig;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.L;
import com.duowan.ark.util.LogToES;
import com.duowan.ark.util.VersionUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yy.androidlib.util.logging.Logger;
import com.yy.sdk.SelfInfoModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.Header;

public class CrashLogSender {
	private static final String CRASH_REPORT_URL = "http://crashreport.example/crashreport/crashreport.php";
	private static final String CRASH_DUMP_UPLOAD_URL = "http://crashreport.example/crashreport/uploaddumpfile.php";

	/**
	 * Upper bound, in bytes, on how much of the log tail is attached.
	 */
	private static final long MAX_SUBMIT_LOG_LENGTH = 16 * 1024;

	private static final String CRASH_PRODUCT_ID = "product_id";
	private static final String CRASH_PRODUCT_LANG = "product_lang";
	private static final String CRASH_PRODUCT_VER = "product_ver";
	private static final String CRASH_PRODUCT_VER_DETAIL = "product_ver_detail";
	private static final String CRASH_TYPE = "type";
	private static final String CRASH_USER_DISCRIPTION = "user_discription";
	private static final String CRASH_USER_CONTACT = "user_contact";
	private static final String CRASH_USER_ID = "user_id";
	private static final String CRASH_OS_VER = "os_ver";
	private static final String CRASH_RUN_ENV = "run_env";
	private static final String CRASH_USER_ACTION = "user_action";
	private static final String CRASH_COUNT_24HOUR = "count_24hour";
	private static final String CRASH_EXCEP_DISCRIPTION = "excep_discription";
	private static final String CRASH_CUSTOM_PROPERTY = "custom_property";
	private static final String CRASH_EXCEP_CODE = "excep_code";
	private static final String CRASH_EXCEP_ADDR = "excep_addr";
	private static final String CRASH_EXCEP_MODULE = "excep_module";
	private static final String CRASH_FILE_UPLOAD = "files";
	private static final String CRASH_REPORT_ID = "report_id";

	/**
	 * Serves both as the map key that marks the log content in generateCrashInfo and as the temp
	 * file name.
	 */
	private static final String CRASH_FILE_NAME = "crash.txt";

	private String productName;
	private Context context;

	public CrashLogSender(Context context, String productName) {
		this.context = context;
		this.productName = productName;
	}

	/**
	 * Returns an empty string when the log cannot be opened or read; the file is closed in every
	 * case.
	 */
	private String getLatestLog() {
		String ret = "";
		RandomAccessFile file = null;
		try {
			L.error(this, "file path:" + SdkConfig.getAppJavaLogPath());
			file = new RandomAccessFile(SdkConfig.getAppJavaLogPath(), "r");
			ret = getLatestLogFromFile(file);
		} catch (Exception e) {
			Logger.error(this, "getLatestLog error", e);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Reads only the tail. With a 40000-byte log, seek is 16384 and offset is 23616, so the last
	 * 16384 bytes are read; because offset > 0, the partial first line is trimmed. A 1000-byte log
	 * gives offset 0 and is returned whole. Bytes are decoded with the platform default charset.
	 */
	private String getLatestLogFromFile(RandomAccessFile file) throws IOException {
		long fileSize = file.length();
		long maxReadSize = MAX_SUBMIT_LOG_LENGTH;
		long seek = Math.min(fileSize, maxReadSize);
		long offset = fileSize - seek;

		byte[] buffer = new byte[(int) seek];
		file.seek(offset);
		int readLength = file.read(buffer);
		Log.d("YYHD", String.format("latest log read, length: %d", readLength));

		return offset > 0 ? getTidiedString(buffer) : new String(buffer);
	}

	/**
	 * Drops everything up to and including the first newline. With no newline, indexOf gives -1,
	 * startOffset becomes 0 and the whole text is kept. A newline as the last character makes
	 * startOffset equal the length, which also keeps the text.
	 */
	private String getTidiedString(byte[] buffer) {
		String ret = new String(buffer);
		int startOffset = ret.indexOf('\n');
		startOffset = startOffset + 1;
		if (startOffset >= 0 && startOffset < ret.length()) {
			ret = ret.substring(startOffset);
		}
		return ret;

	}

	public void submitCrashLog(String crashStack) {
		submitCrashLogToGuangzhouServer(crashStack);
	}

	/**
	 * Runs on the caller's thread and blocks it for about 2.5 seconds in total. Each sleep follows
	 * an asynchronous post, giving the client time to send before the caller moves on.
	 */
	private void submitCrashLogToGuangzhouServer(String crashStack) {
		reportCrashed(crashStack);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Logger.error(this, e);
		}

		String latestLog = getLatestLog();
		submitCrashLog(crashStack, latestLog);

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Logger.error(this, e);
		}
	}

	/**
	 * Every entry of the summary map becomes a plain form field.
	 */
	private void reportCrashed(String crashStack) {
		RequestParams params = new RequestParams();
		Map<String, String> values = generateReportInfo(crashStack);
		for (String key : values.keySet()) {
			String val = values.get(key);
			params.put(key, val);
		}
		BaseApp.gAsyncHttpClient.post(CRASH_REPORT_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				L.debug(this, "crash report request is success, statusCode is:" + statusCode + ",responseBody is:"
						+ new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				L.debug(this, "crash report request is fail, statusCode is:" + statusCode);
			}
		});
	}

	public void submitCrashLog(String crashStack, String latestLog) {
		RequestParams params = new RequestParams();
		Map<String, String> values = generateCrashInfo(crashStack, latestLog);
		for (String key : values.keySet()) {
			// The crash.txt key holds the stack-plus-log text, which is sent as a file rather than
			// as a field.
			if (!key.equalsIgnoreCase(CRASH_FILE_NAME)) {
				String val = values.get(key);
				params.put(key, val);
			} else {
				String val = values.get(key);
				String cacheDir;
				// The file goes beside the external logs when storage is mounted, and into the app
				// cache directory otherwise.
				if (DefaultUEH.externalStorageExist()) {
					cacheDir = Environment.getExternalStorageDirectory().getPath() + LogToES.sLogPath + "/"
							+ CRASH_FILE_NAME;
				} else {
					cacheDir = DefaultUEH.getCacheDir(context) + "/" + CRASH_FILE_NAME;
				}

				File file = new File(cacheDir);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						Logger.error(this, "createTmpCrashFile error", e);
					}
				}

				FileWriter writer = null;
				try {
					// FileWriter truncates, so each submission overwrites the previous crash.txt.
					writer = new FileWriter(cacheDir);
					BufferedWriter bw = new BufferedWriter(writer);
					bw.write(val);
					bw.close();
				} catch (IOException e) {
					Logger.error(this, "writeContentToFile error", e);
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
						}
					}
				}

				try {
					// If the file is missing, the upload still goes ahead with only the form
					// fields.
					params.put(CRASH_FILE_UPLOAD, new File(cacheDir), "application/x-www-form-urlencoded");
				} catch (FileNotFoundException e) {
					L.error(this, "this file is not exist");
				}
			}
		}

		BaseApp.gAsyncHttpClient.post(CRASH_DUMP_UPLOAD_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				L.debug(this, "crash file request is success, statusCode is:" + statusCode + ",responseBody is:"
						+ new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				L.debug(this, "crash file request is fail, statusCode is:" + statusCode);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Map<String, String> generateReportInfo(String crashStack) {
		Map<String, String> values = generateBasicInfo(crashStack);
		String customProperty = "IMID=";
		customProperty += Integer.toString((int) SelfInfoModel.imid());
		customProperty += ", UID=";
		customProperty += Integer.toString((int) SelfInfoModel.uid());
		customProperty += ", DISPLAY=";
		customProperty += Build.DISPLAY;
		customProperty += ", Manufacturer=";
		customProperty += Build.MANUFACTURER;
		customProperty += ", Brand=";
		customProperty += Build.BRAND;
		customProperty += ", Model=";
		customProperty += Build.MODEL;
		customProperty += ", Version=";
		// getRadioVersion is available from API 14; older devices fall back to Build.RADIO.
		if(Build.VERSION.SDK_INT >= 14){
			customProperty += Build.getRadioVersion();
		}else {
			customProperty += Build.RADIO;
		}
		customProperty += ", Device=";
		customProperty += Build.DEVICE;
		customProperty += ", SDKLevel=";
		customProperty += Build.VERSION.SDK_INT;


		String strOSVer = Build.MANUFACTURER + ", " + Build.BRAND;
		strOSVer += ", " + Build.MODEL;
		strOSVer += ", " + Build.VERSION.RELEASE;
		strOSVer += ", " + Build.DEVICE;
		String exceptionDescription = getCauseStack(crashStack);
		if (exceptionDescription.length() > 500) {
			exceptionDescription = exceptionDescription.substring(0, 500);
		}
		values.put(CRASH_COUNT_24HOUR, "1");
		values.put(CRASH_CUSTOM_PROPERTY, customProperty);
		values.put(CRASH_EXCEP_ADDR, "0x6000ffee");
		values.put(CRASH_EXCEP_CODE, "0xc0000005");
		values.put(CRASH_EXCEP_DISCRIPTION, exceptionDescription);
		values.put(CRASH_EXCEP_MODULE, "Android");
		values.put(CRASH_OS_VER, strOSVer);
		values.put(CRASH_USER_ACTION, "close");
		values.put(CRASH_USER_CONTACT, "");
		values.put(CRASH_USER_DISCRIPTION, "");
		values.put(CRASH_USER_ID, Integer.toString((int) SelfInfoModel.uid()));

		return values;
	}

	/**
	 * Stores the log text under the crash.txt key so that submitCrashLog recognises it and turns
	 * it into the file part.
	 */
	private Map<String, String> generateCrashInfo(String crashStack, String latestLog) {
		Map<String, String> values = generateBasicInfo(crashStack);
		String crashLog = crashStack + "\n" + latestLog;
		values.put(CRASH_FILE_NAME, crashLog);
		return values;
	}

	/**
	 * Fields shared by both requests; the report id ties the summary and the file upload to the
	 * same crash.
	 */
	private Map<String, String> generateBasicInfo(String crashStack) {
		String version = getVersion();

		Map<String, String> ret = new HashMap<String, String>();
		ret.put(CRASH_PRODUCT_ID, productName);
		ret.put(CRASH_PRODUCT_LANG, "zh-CN");
		ret.put(CRASH_PRODUCT_VER, version);
		ret.put(CRASH_PRODUCT_VER_DETAIL, version);

		ret.put(CRASH_REPORT_ID, Long.toString(getReportId(crashStack)));
		ret.put(CRASH_RUN_ENV, "0");
		ret.put(CRASH_TYPE, "crash");
		return ret;
	}

	private String getVersion() {
		String version = "";
		if (context != null) {
			String versionName = VersionUtil.getOriginalVersionName(context);
			if (VersionUtil.isSnapShot(context)) {
				version = versionName.substring(0, versionName.lastIndexOf('.')) + "."
						+ VersionUtil.getSvnBuildVersion(context);
			} else {
				version = versionName + ".0";
			}
		}
		return version;
	}

	/**
	 * Falls back to 9999 when the stack cannot be parsed. Examples are fewer than two lines, a
	 * second line with no space or '(', or a null context.
	 */
	private long getReportId(String crashStack) {
		long ret = 9999L;
		try {
			ret = generateReportId(crashStack);
		} catch (Exception e) {
			Log.e("CrashLogSender", "generate id error: " + e);
		}
		return ret;
	}

	/**
	 * Hashes three parts of the innermost cause, joined by "|". The first is its first frame's
	 * method, with the argument list cut to "()". The second is the method of the last frame that
	 * mentions the app's package, or "null" if none does. The third is the trimmed error line. For
	 * "Caused by: java.lang.NullPointerException\n\tat com.x.A.b(A.java:10)", the first part is
	 * "com.x.A.b()". CRC32 gives a value from 0 to 2^32 - 1, and the same crash site gets the same
	 * id.
	 */
	private long generateReportId(String crashStack) {
		String[] stackInfo = getCauseStack(crashStack).split("\n");
		String error = stackInfo[0].trim();
		String lastMyMethod = getMethod(stackInfo[1]);
		String preMethod = lastMyMethod.substring(0, lastMyMethod.indexOf('(')) + "()";
		String packageName = context.getPackageName();
		String firstMyMethod = null;
		for (String info : stackInfo) {
			if (info.contains(packageName)) {
				firstMyMethod = getMethod(info);
			}
		}
		String vitalInfo = preMethod + "|" + firstMyMethod + "|" + error;

		Log.d("CrashLogSender", vitalInfo);
		CRC32 crc32 = new CRC32();
		crc32.update(vitalInfo.getBytes());
		long id = crc32.getValue();

		return id;
	}

	/**
	 * Returns the text after the last "Caused by:", which is the innermost cause, or the whole
	 * stack when there is no such marker. The result starts with the space that follows the
	 * marker.
	 */
	private String getCauseStack(String crashStack) {
		String ret = crashStack;
		String causedBy = "Caused by:";
		int offsetCausedBy = crashStack.lastIndexOf(causedBy);
		if (offsetCausedBy >= 0) {
			ret = crashStack.substring(offsetCausedBy + causedBy.length());
		}
		return ret;
	}

	/**
	 * Takes the second space-separated token, which in a "\tat pkg.Class.method(File.java:N)"
	 * frame is the method with its location.
	 */
	private String getMethod(String info) {
		String[] split = info.split(" ");
		return split[1];
	}
}
