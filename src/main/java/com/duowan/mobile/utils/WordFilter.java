/*
 * Wraps a native keyword-filter instance referenced by an int handle. create must succeed before
 * loadFromFile, filter or checkFilter are used; close, also run from finalize, destroys the
 * instance and resets the handle to 0, so a second close does nothing.
 */
package com.duowan.mobile.utils;

public class WordFilter {
	public WordFilter() {
	}

	public void close() {
		if (m_handle != 0) {
			jniDestroyInst(m_handle);
			m_handle = 0;
		}
	}

	/**
	 * Returns false when an instance already exists or native creation yields 0.
	 */
	public boolean create() {
		if (m_handle == 0) {
			m_handle = jniCreateInst();
			if (m_handle != 0) {
				return true;
			}
		}

		return false;
	}

	public boolean loadFromFile(String fileName) {
		return jniLoadFromFile(m_handle, fileName);
	}

	public String filter(String input, char replaceToken) {
		return jniFilter(m_handle, input, replaceToken);
	}

	public String filter(String input) {
		return filter(input, '*');
	}

	public boolean checkFilter(String input) {
		return jniCheckFilter(m_handle, input);
	}

	@Override
	protected void finalize() {
		close();
	}

	private static native int jniCreateInst();

	private static native void jniDestroyInst(int handle);

	private static native boolean jniLoadFromFile(int handle, String fileName);

	private static native String jniFilter(int handle, String input,
			char replaceToken);

	private static native boolean jniCheckFilter(int handle, String input);

	private int m_handle = 0;

	static {
		// Loads the native library when the class is first initialized; failure throws
		// UnsatisfiedLinkError.
		System.loadLibrary("keywordfilter");
	}

}
