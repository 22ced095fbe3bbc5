/*
 * Binds a weakly held target to a reflected method so a signal can call it without keeping the
 * target alive. receive calls the method directly, or passes the call to BaseApp.runAsync when
 * main-thread delivery was requested and the caller's thread id differs from
 * Constant.mainThreadId. After the target is gone or a call throws, the slot flags itself invalid
 * so SignalReal drops it on a later send.
 */
package com.duowan.ark.event;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.app.Constant;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class Slot {
	private boolean mInvokeInMain = false;
	private boolean mInvalid = false;

	private WeakReference<Object> mTarget;
	private Method mMethod;

	public Slot(Object target, Method method, boolean invokeInMain) {
		mTarget = new WeakReference<Object>(target);
		mMethod = method;
		mInvokeInMain = invokeInMain;
		// Lets non-public handler methods be invoked.
		mMethod.setAccessible(true);
	}

	public Slot(Object target, boolean invokeInMain, String methodName,Class<?>... parameterTypes) {
		this(target, Utils.getMethod(target, methodName, parameterTypes),
				invokeInMain);
	}

	public Slot(Object target, Method method) {
		this(target, method, false);
	}

	public boolean isInvalid() {
		return mInvalid;
	}

	public void receive(final Object... args) {
		final Object target = mTarget.get();
		// Target already collected: nothing is called; the flag makes the owning signal remove
		// this slot.
		if (target == null) {
			 
			mInvalid = true;
		} else if (mInvokeInMain && !inMainThread()){
			BaseApp.runAsync(new Runnable() {
				@Override
				public void run() {
					invoke(target, args);
				}
			});
		} else {
			invoke(target, args);
		}
	}

	public Object getTarget() {
		return mTarget.get();
	}

	public Method getMethod() {
		return mMethod;
	}

	public String getMethodName() {
		return mMethod.getName();
	}

	/**
	 * Equal when both slots point at the same target object, or both targets are collected, and
	 * the method names match; parameter types and invokeInMain are not compared.
	 */
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof Slot) {
			Slot slot = (Slot) o;
			if (mTarget.get() == slot.mTarget.get()
					&& mMethod.getName().compareTo(slot.mMethod.getName()) == 0) {
				result = true;
			}
		}

		return result;
	}

	private void invoke(Object target, Object... args) {
		try {
			mMethod.invoke(target, args);
		} catch (Exception e) {
			// Any failure, including an exception thrown inside the handler, disables the slot for
			// good.
			mInvalid = true;
			L.error(target,"slot invoke %s fail.Exception : %s",mMethod.getName(),e);
		}
	}
	
	private boolean inMainThread() {
		return Thread.currentThread().getId() == Constant.mainThreadId;
	}
}
