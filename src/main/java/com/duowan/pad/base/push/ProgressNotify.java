/*
 * Builds one ongoing notification and updates its progress bar on a HandlerThread. setValue stores
 * the percent and, when no update is pending, posts one 300 ms later; the posted runnable reads
 * the latest percent, so values in between are merged. Call setRes, then start, then setValue;
 * setValue does nothing before start or after cancle.
 */
package com.duowan.pad.base.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.app.Notification;

import com.duowan.ark.app.BaseApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A notification that shows the progress of a download, refreshed at most every 300 ms.
 */
public class ProgressNotify {
    private int mNotifyId;
    private int mCurValue = 0;
    private Notification.Builder mBuilder;
    private NotificationManager mManager;
    private HandlerThread mProgressThread;
    private Handler mProgressHandler;
    private Runnable mProgressRunnable;
    /**
     * True means no update is pending; it is set by the runnable and by cancle.
     */
    private AtomicBoolean mIsProgressed = new AtomicBoolean(true);

    public ProgressNotify(int id) {
        mNotifyId = id;
        mManager = (NotificationManager) BaseApp.gContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(BaseApp.gContext);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                mIsProgressed.set(true);
                mBuilder.setProgress(100, mCurValue, false);
                mManager.notify(mNotifyId, mBuilder.build());
            }
        };
    }

    public void setRes(int iconId, CharSequence title, int msgId) {
        mBuilder.setSmallIcon(iconId);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(BaseApp.gContext.getText(msgId));
        mManager.notify(mNotifyId, mBuilder.build());
    }

    public void setValue(int curValue, int maxValue) {
        if (maxValue > 0 && mProgressHandler != null) {
            // The percent is rounded up: 1 of 3 gives 34.
            mCurValue = (int) Math.ceil(curValue * 100.0 / maxValue);
            // getAndSet lets only one post through until the runnable runs again.
            if (mIsProgressed.getAndSet(false)) {
                mProgressHandler.postDelayed(mProgressRunnable, 300);
            }
        }
    }

    public void start() {
        cancle();
        mProgressThread = new HandlerThread("ProgressThread");
        mProgressThread.start();
        mProgressHandler = new Handler(mProgressThread.getLooper());
        // cancle() took down the notice that setRes posted: show it again, at 0 %
        mProgressRunnable.run();
    }

    public void cancle() {
        if (mProgressThread != null) {
            // The pending update is removed before the thread quits, so it cannot repost the
            // notice.
            mProgressHandler.removeCallbacks(mProgressRunnable);
            mProgressThread.quit();
            mProgressThread = null;
            mProgressHandler = null;
        }
        mManager.cancel(mNotifyId);
        // Resetting here lets the next start begin at 0 with the next setValue able to post.
        mIsProgressed.set(true);
        mCurValue = 0;
    }
}
