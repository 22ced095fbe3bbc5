/*
 * Defines process-wide signals; each constant wraps one SignalReal built from its declared
 * parameter types. Listeners attach by target object and method name, which is turned into a Slot
 * checked against those types, and send() forwards arguments to every connected slot.
 */
package com.duowan.sdk.def;

import com.duowan.ark.event.Signal;
import com.duowan.ark.event.SignalReal;
import com.duowan.ark.event.Slot;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.ybpay.YBPayModule;

public enum Event_Biz implements Signal {	
	
	InformReceived(Json.Inform.class),

	/**
	 * 控制上报支付结果的通知
	 */
	YBPayConfirmResult(YBPayModule.YBPayConfirmResult.class),

	LoginModeChange(LoginModule.LoginMode.class),

	/**
	 * Declares no parameter types, so its SignalReal gets an empty array and send() is expected to
	 * carry no arguments.
	 */
	LeaveChannel(),
    ;
    private SignalReal mSignalReal=null;

	Event_Biz(Class<?>... parameterTypes) {
		mSignalReal = new SignalReal(parameterTypes);
	}
	/**
	 * connect, disconnect and send lock on the enum constant, so operations on one signal run one
	 * at a time while different signals never block each other.
	 */
	@Override
	public synchronized void connect(Slot slot) {
		mSignalReal.connect(slot);
	}

	/**
	 * Delivery on the calling thread is the default; use the three-argument form to request
	 * main-thread delivery.
	 */
	public void connect(Object target, String methodName) {
		connect(target, methodName, false);
	}

	public void connect(Object target, String methodName, boolean invokeInMain) {
		connect(new Slot(target, invokeInMain, methodName,
				getParameterTypes()));
	}

	@Override
	public synchronized void disconnect(Slot slot) {
		mSignalReal.disconnect(slot);
	}

	/**
	 * Builds a fresh Slot with invokeInMain false to name the listener to remove.
	 */
	public void disconnect(Object target, String methodName) {
		disconnect(new Slot(target, false, methodName,
				getParameterTypes()));
	}

	public synchronized void send(Object... parameters) {
		mSignalReal.send(parameters);
	}

	@Override
	public Class<?>[] getParameterTypes() {
		return mSignalReal.getParameterTypes();
	}
}
