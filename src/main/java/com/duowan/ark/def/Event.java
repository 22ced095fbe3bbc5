/*
 * Defines app-wide signals, each constant owning a SignalReal built from its declared parameter
 * types, with connect, disconnect and send forwarding to it. Receivers register a target object
 * and a method name, and the method is looked up by that name with the signal's parameter types. A
 * handler must therefore accept exactly those types, such as one Boolean for NetworkStatusChanged.
 */
package com.duowan.ark.def;

import com.duowan.ark.event.Signal;
import com.duowan.ark.event.SignalReal;
import com.duowan.ark.event.Slot;

public enum Event implements Signal {
	AppLaunched, 									// 应用程序启动事件 -- app launched.
	AppTerminate,									// 应用程序退出事件 -- app terminate.
	AppLowMemory,									// apk内存不足事件
	NetworkStatusChanged(Boolean.class),			// 网络状态改变
	DownloadStart,									// 下载开始
	AutoDownLoadInstallStateChanged(Integer.class,Integer.class),		// 自动下载-Auto Down Load Install State Changed
	End(Void.class);								// 结束

	private SignalReal mSignalReal;
		
	public void connect(Object target, String method) {
		connect(target, method, false);
	}
	
	public void connect(Object target, String method, boolean invokeInMain) {
		connect(new Slot(target, invokeInMain, method,getParameterTypes()));
	}
	
	/**
	 * Slot.equals compares only target identity and method name, so the false invokeInMain passed
	 * here does not affect which slot is removed.
	 */
	public void disconnect(Object target, String method) {
		disconnect(new Slot(target, false, method, getParameterTypes()));
	}

	public synchronized void send(Object... args) {
		mSignalReal.send(args);
	}

	public Class<?>[] getParameterTypes() {
		return mSignalReal.getParameterTypes();
	}
	
	public synchronized void connect(Slot slot) {
		mSignalReal.connect(slot);
	}

	public synchronized void disconnect(Slot slot) {
		mSignalReal.disconnect(slot);
	}

	/**
	 * Constants declared without arguments, such as AppLaunched, get an empty array, so their
	 * handlers take no parameters.
	 */
	private Event(Class<?>... parameterTypes) {
		mSignalReal = new SignalReal(parameterTypes);
	}
}
