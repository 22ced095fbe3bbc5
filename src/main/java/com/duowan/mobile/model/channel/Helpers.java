/*
 * Static helpers for the channel model. They convert login-protocol server records into media
 * IPInfo objects or a log string, and read the debug flag and the app files directory from the
 * ServiceConfig singleton. They also join path segments with the platform separator, look up
 * nicknames through the IMUserManager singleton, and log an error when called off the Android main
 * thread. The methods keep no shared state; each one queries its singleton again on every call.
 */
package com.duowan.mobile.model.channel;

import android.os.Looper;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Helpers {
  public static List<IPInfo> toServers(List<LoginProtoParser.ServerInfo> servers) {
    List<IPInfo> ips = new ArrayList<IPInfo>();
    for (LoginProtoParser.ServerInfo server : servers) {
      IPInfo ip = new IPInfo();
      ip.setIP(server.ipv4);
      ip.setTcpPorts(server.tcp_ports);
      ip.setUdpPorts(server.udp_ports);
      ip.setIspType(server.isp_type.value);
      ips.add(ip);
    }
    return ips;
  }

  public static String ipToString(List<LoginProtoParser.ServerInfo> servers) {
    StringBuilder sb = new StringBuilder(256);
    for (LoginProtoParser.ServerInfo server : servers) {
      sb.append("IP:");
      sb.append(server.ipv4);
      sb.append(" ");
    }
    return sb.toString();
  }

  public static boolean isDebuggable() {
    return ServiceConfig.getInstance().isDebuggable();
  }

  public static String getPkgDir() {
    return ServiceConfig.getInstance().context().getFilesDir().getAbsolutePath();
  }

  /**
   * Folding starts from an empty string, and an empty string never ends with the separator, so the
   * result always starts with one; with "/" as separator, ("a","b") gives "/a" and then "/a/b",
   * while no arguments give "".
   */
  public static String concatPaths(String ... ss) {
    String path = "";
    for (String s : ss) {
      path = concatPath(path, s);
    }
    return path;
  }

  /**
   * Only one leading separator of p2 is stripped, so "a" plus "//x" gives "a//x", while "a/" plus
   * "/x" gives "a/x".
   */
  public static String concatPath(String p1, String p2) {
    return p1.endsWith(File.separator) ?
        (p1 + dropPrefix(p2, File.separator)) :
        (p1 + File.separator + dropPrefix(p2, File.separator));
  }

  /**
   * Removes the prefix at most once and returns s unchanged when it does not start with it.
   */
  public static String dropPrefix(String s, String prefix) {
    return s.startsWith(prefix) ? FP.drop(FP.length(prefix), s) : s;
  }

  public static String getUserByUid(int uid) {
    UserInfo userInfo = IMUserManager.getInstance().getUserByUid(uid);
    // Returns null for an unknown uid, unlike getMyNick, which falls back to the caller's default.
    return userInfo != null ? userInfo.nickname : null;
  }

  public static String getMyNick(String defaultName) {
    UserInfo myInf = IMUserManager.getInstance().getMyInfo();
    return myInf != null ? myInf.getNickname() : defaultName;
  }

  public static void assertMainThread(String tag) {
    // Compares thread ids, and on a mismatch only logs, so the caller keeps running on the wrong
    // thread.
    if ((Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId())) {
      YLog.error("YChannel", "%s Thread check failed : not main thread : %s, %d",
          tag, Thread.currentThread().getName(), Thread.currentThread().getId());
    }
  }
}
