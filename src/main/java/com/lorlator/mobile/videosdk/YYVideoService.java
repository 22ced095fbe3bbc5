/*
 * An Android bound service that loads the native video module on creation and forwards client
 * calls to the shared video client obtained from Env. Local callers bind, get the service instance
 * through LocalBinder, and register a Messenger for video callbacks. They then call the prepare,
 * network and start/stop methods, each of which delegates directly. Below API level 18 the service
 * also puts itself in the foreground through methods looked up by reflection, found by
 * initForeground before startForegroundCompat runs.
 */
package com.lorlator.mobile.videosdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Messenger;

import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class YYVideoService
  extends Service
{
  private Method mStartForeground;
  private Method mStopForeground;
  private Method mSetForeground;
  private final IBinder mBinder = new LocalBinder();
  /**
   * These argument arrays are reused across reflective calls, so each compat method fills them
   * before invoking.
   */
  private Object[] mSetForegroundArgs = new Object[1];
  private Object[] mStartForegroundArgs = new Object[2];
  private Object[] mStopForegroundArgs = new Object[1];
  
  @Override
  public void onCreate() 
  {
    super.onCreate();
    
    // initForeground must run first, because startForegroundCompat chooses its path by whether
    // those Method fields were found.
    if (Build.VERSION.SDK_INT < 18) {
      initForeground();
      startForegroundCompat();
    }
    
    // A missing native library is logged and swallowed, so the service still starts without the
    // module loaded.
    try
    {
      CPUFeatures.init();
      YYVideo.initModule();
    }
    catch (UnsatisfiedLinkError e)
    {
      Log.e("yy-media", "### load library failed in YYVideoService!!!", e);
    }
  }

  @Override
  public void onDestroy()
  {
    Log.i("yy-video", "### YYVideoService onDestroy()");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    Log.i("yy-video", "### YYVideoService onBind()");
    return this.mBinder;
  }

  public void registerClient(Messenger vmsg)
  {
    // The messenger is held by the shared video client; unregisterClient replaces it with null.
    Env.videoClient().setVideoMessenger(vmsg);
  }

  public void unregisterClient()
  {
    Env.videoClient().setVideoMessenger(null);
  }

  public void prepare(int myUid, int vid, int maxBps, int maxVideoFps, int maxViewCount, byte[] token)
  {
    Env.videoClient().prepare(myUid, vid, maxBps, maxVideoFps, maxViewCount, token);
  }
  
  public void networkOP(int ok, List<IPInfo> ips)
  {
    Env.videoClient().networkOP(ok, ips);
  }
  
  public void checkConnect()
  {
    Env.videoClient().checkConnect();
  }
  
  public void handleReget(List<IPInfo> ips)
  {
    Env.videoClient().handleReget(ips);
  }
  
  public void startVideo(int vw, int vh, int userData, int vbr, int fps, int framelist)
  {
    // Ensures a videosdk directory exists under external storage before starting, while the start
    // call itself receives YYVideo.appPath.
    File f = Environment.getExternalStorageDirectory();
    String fs = f.getAbsolutePath() + "/videosdk";
    f = new File(fs);
    if (!f.exists()) {
      f.mkdirs();
    }
    
    Env.videoClient().start(YYVideo.appPath, vw, vh, userData, vbr, fps, framelist);
  }
  
  public void stopVideo()
  {
    Env.videoClient().stop();
  }
  
  public void stopVideoStat()
  {
    Env.videoClient().stopStat();
  }
  
  public class LocalBinder
    extends Binder
  {
    public LocalBinder()
    {
    }

    /**
     * Lets a caller in the same process reach the service object directly from the binder returned
     * by onBind.
     */
    YYVideoService getService()
    {
      return YYVideoService.this;
    }
  }
  
  private static final Class<?>[] mStartForegroundSignature = {
    int.class, Notification.class};
  private static final Class<?>[] mStopForegroundSignature = {
    boolean.class};
  private static final Class<?>[] mSetForegroundSignature = { boolean.class};

  protected void startForegroundCompat() {
    if (mStartForeground != null) {
      // The startForeground path posts notification id 1024 with an empty Notification; otherwise
      // the older setForeground(true) is used.
      mStartForegroundArgs[0] = 1024;
      mStartForegroundArgs[1] = new Notification();
      invokeMethod(mStartForeground, mStartForegroundArgs);
    } else {
      mSetForegroundArgs[0] = Boolean.valueOf(true);
      invokeMethod(mSetForeground, mSetForegroundArgs);
    }
  }

  protected void stopForegroundCompat() {
    if (mStopForeground != null) {
      mStopForegroundArgs[0] = Boolean.valueOf(true);
      invokeMethod(mStopForeground, mStopForegroundArgs);
    } else {
      mSetForegroundArgs[0] = Boolean.valueOf(false);
      invokeMethod(mSetForeground, mSetForegroundArgs);
    }
  }

  private void initForeground() {
    try {
      // If either method is missing, both are cleared and setForeground is looked up instead, so
      // the start and stop paths always agree.
      mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);

      mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
    }
    catch (NoSuchMethodException e) {
      mStopForeground = (this.mStartForeground = null);
      Log.e("yy-biz", "", e);
      try {
        this.mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
      }
      catch (NoSuchMethodException e2)
      {
        Log.e("yy-biz", "", e2);
      }
    }
  }

  private void invokeMethod(Method method, Object[] args) {
    try {
      // Reflective failures are logged and not rethrown, so a failed foreground call does not stop
      // service creation.
      method.invoke(this, args);
    } catch (InvocationTargetException e) {
      Log.e("yy-biz", "invokeMethod", e);
    } catch (IllegalAccessException e) {
      Log.e("yy-biz", "invokeMethod", e);
    }
  }
}
