/*
 * Gathers static shortcuts over the app's messaging and binding layers, plus a login check.
 * Signals go through YSignalManager, module events through ModuleCenter, data values through
 * YDataManager, and property bindings through the Binding registries. Overloads that take an
 * activity, fragment or view go to helpers for that owner type, while the Object overloads go to
 * the general registries. Overloads without an IValueConverter pass null for it.
 */
package com.duowan.pad;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.E_DependencyProperty_I;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.module.E_Event_I;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.base.communication.YSignalManager;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.helpers.FragmentBinding;
import com.duowan.pad.ui.helpers.FragmentEventDelegate;
import com.duowan.pad.ui.helpers.Helper;
import com.duowan.pad.ui.helpers.ViewBinding;
import com.duowan.pad.ui.helpers.ViewEventDelegate;
import com.duowan.pad.ui.helpers.YActivityBinding;
import com.duowan.pad.ui.helpers.YActivityEventDelegate;
import com.yy.sdk.LoginModel;

public class YY {

	public static boolean isUserLogined() {
		// A user counts as logged in only when both logged in and online.
		return LoginModel.isUserLogin() && LoginModel.isOnLine();
	}

	public static boolean login(Context context) {
		boolean isUserLogined = isUserLogined();
		if (!isUserLogined) {
			// The dialog is shown only when the user is not logged in. The value returned is the
			// state from before the dialog opened, so false means the calling action did not go
			// ahead and the login dialog is now up.
			LoginDialog.getInstance(context).showLogin();
		}
		return isUserLogined;
	}

	/**
	 * 简化YDataManager.setValue函数引用
	 */
	public static void set(YData data, Object value) {
		// Writes the value of data through YDataManager; listeners for it are added with the YData
		// connect overloads below.
		YDataManager.setValue(data, value);
	}

	/**
	 * 简化YSignalManager.send函数引用
	 */
	public static void send(YSignal signal, Object... args) {
		// The args are passed on as one array to YSignalManager.send.
		YSignalManager.send(signal, args);
	}

	/**
	 * 简化YSignalManager.addListener函数引用
	 */
	public static int connect(YSignal signal, YActivity ya, String methodName) {
		// Returns a key, which disconnect(YSignal, int) takes to remove this listener.
		return YSignalManager.addListener(signal, ya, methodName);
	}

	public static int connect(YSignal signal, Fragment f, String methodName) {
		return YSignalManager.addListener(signal, f, methodName);
	}

	public static int connect(YSignal signal, View v, String methodName) {
		return YSignalManager.addListener(signal, v, methodName);
	}

	public static int connect(YSignal signal, Object o, String methodName) {
		return YSignalManager.addListener(signal, o, methodName);
	}

	public static int connect(YSignal signal, YSignalManager.onSignalListener listener) {
		return YSignalManager.addListener(signal, listener);
	}

	/**
	 * 简化YSignalManager.removeListener函数引用
	 */
	public static void disconnect(YSignal signal, int key) {
		YSignalManager.removeListener(signal, key);
	}

	public static void disconnect(YSignal signal, YSignalManager.onSignalListener listener) {
		YSignalManager.removeListener(signal, listener);
	}

	/**
	 * 事件处理
	 */
	public static void connect(E_Event_I event, YActivity ya, String methodName) {
		// add to ModuleCenter
		ModuleCenter.addEventTo(event, new YActivityEventDelegate(ya, methodName));
	}

	/**
	 * Activity, fragment and view owners are wrapped in their own delegate types, while a plain
	 * Object goes to ModuleCenter with the method name directly.
	 */
	public static void connect(E_Event_I event, Fragment f, String methodName) {
		ModuleCenter.addEventTo(event, new FragmentEventDelegate(f, methodName));
	}

	public static void connect(E_Event_I event, View v, String methodName) {
		ModuleCenter.addEventTo(event, new ViewEventDelegate(v, methodName));
	}

	public static void connect(E_Event_I event, Object o, String methodName) {
		ModuleCenter.addEventTo(event, o, methodName);
	}

	public static void disconnect(E_Event_I event, Object o, String methodName) {
		ModuleCenter.removeEventFrom(event, o, methodName);
	}

	/**
	 * Binding 中控件
	 */

	public static void connect(E_DependencyProperty_I dstProp, YActivity ya, E_Property_I srcProp) {
		connect(dstProp, ya, srcProp, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, YActivity ya, E_Property_I srcProp, IValueConverter converter) {
		YActivityBinding.register(ya, srcProp, dstProp, converter);
	}

	/**
	 * These string-and-class overloads name the source by method name and parameter type rather
	 * than by an E_Property_I value.
	 */
	public static void connect(E_DependencyProperty_I dstProp, YActivity ya, String methodName, Class<?> parameterTypes) {
		connect(dstProp, ya, methodName, parameterTypes, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, YActivity ya, String methodName, Class<?> parameterTypes, IValueConverter converter) {
		YActivityBinding.register(ya, methodName, parameterTypes, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, Fragment f, E_Property_I srcProp) {
		connect(dstProp, f, srcProp, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, Fragment f, E_Property_I srcProp, IValueConverter converter) {
		FragmentBinding.register(f, srcProp, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, Fragment f, String methodName, Class<?> parameterTypes) {
		connect(dstProp, f, methodName, parameterTypes, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, Fragment f, String methodName, Class<?> parameterTypes, IValueConverter converter) {
		FragmentBinding.register(f, methodName, parameterTypes, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, View v, E_Property_I srcProp) {
		connect(dstProp, v, srcProp, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, View v, E_Property_I srcProp, IValueConverter converter) {
		ViewBinding.register(v, srcProp, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, View v, String methodName, Class<?> parameterTypes) {
		connect(dstProp, v, methodName, parameterTypes, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, View v, String methodName, Class<?> parameterTypes, IValueConverter converter) {
		ViewBinding.register(v, methodName, parameterTypes, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, Object o, E_Property_I srcProp) {
		connect(dstProp, o, srcProp, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, Object o, E_Property_I srcProp, IValueConverter converter) {
		// Note the argument order: register takes the source before the destination, the reverse
		// of this method's parameter order.
		Binding.register(o, srcProp, dstProp, converter);
	}

	public static void connect(E_DependencyProperty_I dstProp, Object o, String methodName, Class<?> parameterTypes) {
		connect(dstProp, o, methodName, parameterTypes, null);
	}

	public static void connect(E_DependencyProperty_I dstProp, Object o, String methodName, Class<?> parameterTypes, IValueConverter converter) {
		// Wraps the method name and type in a Helper.Property so that the general Binding.register
		// can treat them like any other source property.
		Binding.register(o, new Helper.Property(methodName, parameterTypes), dstProp, converter);
	}

	/**
	 * 简化YDataManager.addListener 函数引用
	 */
	public static void connect(YData data, YActivity ya, String methodName) {
		// Registers methodName on the owner as a listener for data, whose values are written
		// through set above.
		YDataManager.addListener(data, ya, methodName);
	}

	public static void connect(YData data, Fragment f, String methodName) {
		YDataManager.addListener(data, f, methodName);
	}

	public static void connect(YData data, View v, String methodName) {
		YDataManager.addListener(data, v, methodName);
	}

	public static void connect(YData data, Object o, String methodName) {
		YDataManager.addListener(data, o, methodName);
	}

	public static void connect(YData data, YDataManager.onValueSetListener listener) {
		YDataManager.addListener(data, listener);
	}

	/**
	 * 简化YDataManager.removeListener函数引用
	 */
	public static void disconnect(YDataManager.onValueSetListener listener) {
		// Removes by listener object only; unlike signals, YData offers no key-based removal here.
		YDataManager.removeListener(listener);
	}
}
