/*
 * Bound Android service that hands in-process clients its own instance through YBinder so they can
 * call yMethod directly; each lifecycle callback logs, and all but onBind then fall back to the
 * Service defaults.
 */
package com.duowan.sdk.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.nostra13.universalimageloader.utils.L;

public class YService extends Service {
	private static final String TAG = "YService";
	/**
	 * One binder per service instance, returned to every bind.
	 */
	private YBinder yBinder = new YBinder();
	
	public class YBinder extends Binder{
		/**
		 * Casting to YBinder only works for a client in the same process; another process receives
		 * a proxy.
		 */
		public YService getService(){
			return YService.this;
		}
	}
	
	public void yMethod(){
		L.i(TAG, "YService-->yMethod()");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		L.i(TAG, "YService-->onBind()");
		return yBinder;
	}
	
	
	@Override
	public void onCreate() {
		L.i(TAG, "YService-->onCreate()");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.i(TAG, "YService-->onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		L.i(TAG, "YService-->onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		L.i(TAG, "YService-->onUnbind()");
		return super.onUnbind(intent);
	}
}
