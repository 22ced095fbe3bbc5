/*
 * Version contract: get the local version, parse a string, compare versions.
 */
package com.duowan.mobile.utils;

public interface IVersionUtils {
	public IVersionUtils getLocalVer();
	public IVersionUtils getVerFromStr(String strVer);
	public int compare(IVersionUtils version);
}
