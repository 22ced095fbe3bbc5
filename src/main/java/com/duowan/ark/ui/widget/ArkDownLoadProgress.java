/*
 * Wraps `DownLoadProgress`, adding an overload that takes the notification title as a string
 * resource id.
 */
package com.duowan.ark.ui.widget;

import com.duowan.ark.app.BaseApp;
import com.duowan.pad.base.push.DownLoadProgress;

import java.io.File;

/**
 * A file download shown as a progress notification.
 */
public class ArkDownLoadProgress extends DownLoadProgress {

    public ArkDownLoadProgress(int notifyId, File cache, DownLoadListener listener) {
        super(notifyId, cache, listener);
    }

    /**
     * The title id is resolved with `getText` on the app context, so styled text is kept; the icon
     * and message ids pass through unchanged.
     */
    public void setNotifyRes(int iconId, int titleId, int msgId) {
        setNotifyRes(iconId, BaseApp.gContext.getText(titleId), msgId);
    }
}
