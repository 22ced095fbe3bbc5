/*
 * Reads and writes typed values in an activity's private preferences. Activity.getPreferences
 * looks these up on every call, so values are kept separately for each activity class. The
 * one-argument getters delegate to their defaulted overloads with null, -1, false or -1L as the
 * fallback. Each putValue opens an editor, stores one key and commits it.
 */
package com.duowan.ark.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ArkPreferences {
	
	/**
	 * A key constant. Nothing in this class reads or writes it.
	 */
	public static final String QRCODE_PROMPT = "qrcodePrompt";

	public static String getString(Activity activity, String key)
	{
		return getString(activity,key,null);
	}

	public static String getString(Activity activity, String key, String def) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		String value = pref.getString(key, def);
		return value;
	}
	
	public static int getInt(Activity activity, String key)
	{
		// A missing key returns -1, so a stored -1 looks the same as an absent key.
		return getInt(activity,key,-1);
	}

	public static int getInt(Activity activity, String key, int def) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		int value = pref.getInt(key, def);
		return value;
	}
	
	public static boolean getBoolean(Activity activity, String key)
	{
		return getBoolean(activity,key,false);
	}

	public static boolean getBoolean(Activity activity, String key, boolean def)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		boolean value = pref.getBoolean(key, def);
		return value;
	}

	public static long getLong(Activity activity, String key) {
		return getLong(activity,key,-1l);
	}

	public static long getLong(Activity activity, String key, long def)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		long value = pref.getLong(key, def);
		return value;
	}
	
	public static void putValue(Activity activity, String key, boolean value)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		// commit() writes synchronously on the calling thread and returns whether it succeeded.
		// That result is ignored here, as it is in the other putValue overloads.
		editor.commit();
	}
	
	public static void putValue(Activity activity, String key, int value)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putValue(Activity activity, String key, String value)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	

	public static void putValue(Activity activity, String key, Long value)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The boxed Long is unboxed for putLong, so passing null throws NullPointerException.
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * Unlike the other methods this one is an instance method, so it needs an ArkPreferences
	 * object. The caller must commit or apply the returned editor.
	 */
	public SharedPreferences.Editor geEditor(Activity activity)
	{
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		return pref.edit();
	}
	
}
