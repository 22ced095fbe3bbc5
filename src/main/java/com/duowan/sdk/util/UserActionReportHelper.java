/*
 * Adds up integer counters per key and reports them in the background. Creating the singleton
 * posts one SendReportTask to a Handler, and each run reposts it 6 seconds later. When the network
 * is up, a run asks the native getReportData for a URL and body for each nonzero total, starts a
 * DoSendTask thread to POST it, and sets that total to 0. The map of totals is guarded by the
 * task's monitor, since put callers and the Handler thread both touch it. onAppTerminate swaps the
 * pending delayed run for an immediate one.
 */
package com.duowan.sdk.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.Event;
import com.duowan.ark.util.Utils;
import com.duowan.ark.util.VersionUtil;
import com.duowan.pad.LiveShowApp;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.sdk.LibraryLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UserActionReportHelper {
	private static UserActionReportHelper sInstance;
	/**
	 * Milliseconds between runs: 6000 ms is 6 s, used for the first run and for every repost.
	 */
	private static final long DELAY_TIME = 6000;
	public static final String CLICK_CHANNEL_TYPE_RECOMMEND="0x10000780";
	public static final String CLICK_CHANNEL_TYPE_FUN="0x10000781";
	public static final String CLICK_CHANNEL_TYPE_GAME="0x10000782";
	public static final String CLICK_CHANNEL_TYPE_PROGRAM="0x10000783";
	public static final String CLICK_CHANNEL_TYPE_ATTENTION="0x10000784";
	public static final String CLICK_CHANNEL_TYPE_USERINFO="0x10000785";
	public static final String CHANNEL_PAGE_STAY_TIME="0x10000789";
	public static final String CLICK_INTERACT_SEND_FLOWER="0x10000786";
	public static final String CLICK_INTERACT_FOLLOW="0x10000787";
	public static final String CLICK_INTERACT_SEND_MESSAGE="0x10000788";
	/**
	 * subT values passed to getReportData; run starts subT at 1, which equals CLICK_REPORT, so any
	 * key other than CHANNEL_PAGE_STAY_TIME is sent with 1 whichever branch it takes.
	 */
	public static final int CLICK_REPORT=1;
	public static final int STATUS_REPORT=2;
	public static final int COUNT_REPORT=3;
	public static final int STAY_TIME_REPORT=4;
	public static final int AVERAGE_VALUE_REPORT=5;
	
	/**
	 * Both values are read once, when the class loads, so BaseApp.gContext must already be set by
	 * the first use of this class.
	 */
	public static final String VERSION = VersionUtil.getLocalVer(BaseApp.gContext).toString();
	private static final String IMEI=Utils.getImei(BaseApp.gContext);
	/**
	 * One object both holds the totals and is the posted Runnable; removeCallbacks in
	 * onAppTerminate only finds the pending run because it is this same instance.
	 */
	private SendReportTask mSendTask=new SendReportTask();
	private Handler mHandler;
	
	static {
		try{
			// Loads the native library behind getReportData; a failure is only logged, and a later
			// native call then fails with UnsatisfiedLinkError.
			LibraryLoader.load(LiveShowApp.gContext,"report", UserActionReportHelper.class.getClassLoader());
		}catch(Exception e){
			Logger.error("hztest", e.toString());
		}
	}
	
	/**
	 * The first call also starts the reporting cycle, through the constructor.
	 */
	public static synchronized UserActionReportHelper getInstance(){
		if (sInstance == null) {
			sInstance = new UserActionReportHelper();
		}
		return sInstance;
	}
	
	private UserActionReportHelper(){
		// new Handler() binds to the calling thread's Looper, so the first getInstance needs a
		// thread with a Looper, and every run executes on that thread.
		mHandler = new Handler();
		mHandler.postDelayed(mSendTask, DELAY_TIME);
		Event.AppTerminate.connect(this,"onAppTerminate");
	}
	
	public void onAppTerminate(){
		mHandler.removeCallbacks(mSendTask);
		// Removing first keeps only one run queued, because the run posted here reposts itself
		// when it finishes.
		mHandler.post(mSendTask);
	}
	
	public void put(String key,int value){
		mSendTask.put(key, value);
	}
	
	/**
	 * 获取上传报时所需的URL以及postData，其类型为UserActionReportData
	 */
	private static native Object getReportData(int uid,String ver,String imei,String key,int subT,int report);

	public static class UserActionReportData{
		public String url;
		public String postData;
	}

	private class SendReportTask implements Runnable{
		/**
		 * Key to the total not yet sent; a sent key stays in the map at 0 and is skipped until put
		 * adds to it again.
		 */
		private HashMap<String, Integer> mHashMap;
		
		public SendReportTask(){
			mHashMap = new HashMap<String, Integer>();
		}
		
		public void put(String key, int value){
			synchronized (this) {
				Integer report=value;
				Integer last=mHashMap.get(key);
				// Totals accumulate, e.g. put("k",3) then put("k",2) leaves 5.
				mHashMap.put(key, last==null?report:last+value);
			}
		}

		@Override
		public void run() {
			// An offline run sends nothing and keeps all totals for the next run.
			if (Ln.isNetworkAvailable()) {
				int uid = Properties.uid.get();
				synchronized (this) {
					Iterator<Map.Entry<String, Integer>> iter = mHashMap.entrySet().iterator();
					DoSendTask task = null;
					while (iter.hasNext()) {
						Map.Entry<String, Integer> entry = iter.next();
						String key = entry.getKey();
						Integer value = entry.getValue();
						if (value == 0) {
							continue;
						}
						int subT = 1;
						if (key.contains("CLICK")) {
							subT = CLICK_REPORT;
						}else if(CHANNEL_PAGE_STAY_TIME.equals(key)){
							subT = STAY_TIME_REPORT;
						}
						UserActionReportData data = (UserActionReportData) getReportData(
								uid, VERSION, IMEI, key, subT, value);
						String url = data.url;
						String postData = data.postData;
						// The total is cleared only when the native call gave both a URL and a
						// body; otherwise it waits for the next run. The clear happens when the
						// thread starts, so a POST that later fails does not restore the count.
						if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(postData)) {
							task = new DoSendTask(url, postData);
							task.start();
							// Replacing the value of an existing key is not a structural change,
							// so the iterator stays valid.
							mHashMap.put(key, 0);
						}else {
							continue;
						}
					}
				}
			}
			// Reposts even when offline, so the cycle continues until the Handler's Looper stops.
			mHandler.postDelayed(mSendTask, DELAY_TIME);
		}
	}
	
	private class DoSendTask extends Thread{
		
		private String mUrl;
		private String mPostData;
		
		public DoSendTask(String url,String postData){
			mUrl=url;
			mPostData=postData;
		}
		
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost postRequest = new HttpPost(mUrl);
				StringEntity reqEntity = new StringEntity(mPostData, "UTF-8");
				postRequest.setEntity(reqEntity);
				HttpResponse response = client.execute(postRequest);
				// Any other status is ignored, and exceptions are only printed, so delivery is not
				// retried.
				if (response.getStatusLine().getStatusCode() == 200) {
					Log.d("report", "success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each thread builds its own client, and this shuts its connections down.
				client.getConnectionManager().shutdown();
			}
		}
	}

}
