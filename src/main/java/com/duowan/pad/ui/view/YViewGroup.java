/*
 * Wires annotated view groups to the rest of the app by reflection. initAnnotation, which the
 * other Y layout classes in this package also call from their constructors, inflates the layout
 * named by an IAViewGroup annotation into the view group. It then walks from the runtime class up
 * to a named base class, passing YView-typed fields to Helper.initYView and registering annotated
 * methods as module events, view bindings, YData listeners or YSignal listeners. YViewGroup itself
 * is abstract and runs these steps before its onInit hook.
 */
package com.duowan.pad.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignalManager;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.helpers.Helper;
import com.duowan.pad.ui.helpers.ViewBinding;
import com.duowan.pad.ui.helpers.ViewEventDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class YViewGroup extends ViewGroup {
	
	private static final String BASE_CLASS_NAME = YViewGroup.class.getName();
	
	public YViewGroup(Context context) {
		super(context);
		initAnnotation(this, BASE_CLASS_NAME);
		onInit(null);
	}
	
	public YViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public YViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnnotation(this, BASE_CLASS_NAME);
		onInit(attrs);
	}
	
	/**
	 * Runs inside the base constructor, before a subclass's own field initializers and constructor
	 * body, so it must not rely on state they set.
	 */
	protected void onInit(AttributeSet attrs) { }
	
	/**
	 * The class of vg must be, or extend, the class named baseClassName; the walk stops there, so
	 * that class and its ancestors are never scanned.
	 */
	static void initAnnotation(ViewGroup vg, String baseClassName) {
		IAViewGroup iavg = vg.getClass().getAnnotation(IAViewGroup.class);
		
		if (iavg != null) {
			// The root is vg and the result is attached, so the resource's children become
			// children of vg before the field and method passes run.
			LayoutInflater.from(vg.getContext()).inflate(iavg.value(), vg);
		}
		
		Class<?> currentClazz = vg.getClass();
		while (!currentClazz.getName().equals(baseClassName)) {
			initFields(vg, currentClazz);
			initMethods(vg, currentClazz);
			currentClazz = currentClazz.getSuperclass();
		}
	}
	
	private static void initFields(ViewGroup vg, Class<?> currentClazz) {
		Field[] fields = currentClazz.getDeclaredFields();
		if (fields == null) {
			return;
		}

		final Class<?> yViewClass = YView.class;
		for (Field field : fields) {
			Class<?> type = field.getType();
			if (yViewClass.isAssignableFrom(type)) {
				Helper.initYView(vg, vg, field);
			}
		}
	}

	private static void initMethods(ViewGroup vg, Class<?> currentClazz) {
		Method[] methods = currentClazz.getDeclaredMethods();
		if (methods == null) {
			return;
		}
		
		for (Method m : methods) {
			// The checks short-circuit in this order, so a method with several of these
			// annotations is registered only for the first one found.
			if (addEvent(vg, m)
					|| binding(vg, m)
					|| listenYData(vg, m)
					|| listenYSignal(vg, m)) {
				continue;
			}
		}
	}
	
	private static boolean addEvent(ViewGroup vg, Method m) {
		IAEvent iae = m.getAnnotation(IAEvent.class);
		if (iae == null)
			return false;
		// Makes private and protected handlers callable before they are handed to the registries.
		m.setAccessible(true);
		ModuleCenter.addEventTo(iae.value(), new ViewEventDelegate(vg, m));
		return true;
	}
	
	private static boolean binding(ViewGroup vg, Method m) {
		IABinding iab = m.getAnnotation(IABinding.class);
		if (iab == null)
			return false;
		
		m.setAccessible(true);
		ViewBinding.register(vg, m, iab.value(), null);
		return true;
	}
	
	private static boolean listenYData(ViewGroup vg, Method m) {
		IAYData iayd = m.getAnnotation(IAYData.class);
		if (iayd == null) 
			return false;
		
		m.setAccessible(true);
		YDataManager.addListener(iayd.value(), vg, m);
		return true;
	}
	
	private static boolean listenYSignal(ViewGroup vg, Method m) {
		IAYSignal iays = m.getAnnotation(IAYSignal.class);
		if (iays == null)
			return false;
		
		m.setAccessible(true);
		YSignalManager.addListener(iays.value(), vg, m);
		return true;
	}
}
