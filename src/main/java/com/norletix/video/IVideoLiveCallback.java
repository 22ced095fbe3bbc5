package com.norletix.video;

import com.duowan.mobile.mediaproxy.CameraClient;

/**
 * Follows the camera preview and recording of a video live broadcast.
 */
public interface IVideoLiveCallback extends CameraClient.CameraStatusListener {
}
