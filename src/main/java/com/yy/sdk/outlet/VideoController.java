/*
 * Declares the video controls of a call: binding one plain and two GL surfaces, camera checks and
 * switching, muting and capture pause, view swapping, first-frame tracking, remote frame size, and
 * RTT, traffic and status readouts.
 */
package com.yy.sdk.outlet;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

public interface VideoController {
  void getVideoStatusInfo(StringBuilder sb);
  int getVideoRTT();
  boolean isCameraUsable();
  boolean isCameraSwitchable();
  void setSurfaceView(SurfaceView surface, GLSurfaceView localSurface, GLSurfaceView remoteSurface);
  int getNetworkVideoTraffic();
  void muteVideo();
  void unmuteVideo();
  void pauseCapture();
  void resumeCapture();
  boolean isCapturePaused();
  void setViewBorderWidth(GLSurfaceView surface, int borderWidth);
  boolean switchCamera();
  void switchViews();
  boolean IsPreviewInFront();
  void clearFirstIFrameFlag();
  boolean IsFirstFrameArrived();
  int getRemoteWidth();
  int getRemoteHeight();
}
