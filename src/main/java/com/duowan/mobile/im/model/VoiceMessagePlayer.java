/*
 * Plays voice-message files one at a time through FilePlayer and reports start, stop, progress and
 * errors to the business model as IMService callback events. play adds a path to a queue that is
 * static to the class and starts it at once when nothing is running. playNow replaces the current
 * player, and the completion callback takes the next path from the queue. Each FilePlayer gets a
 * fresh tag, and callbacks whose tag differs from mTag come from a replaced player and are
 * ignored. Every method that touches the player is synchronized on the instance.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.media.FilePlayer;
import com.duowan.mobile.media.IPlayer;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ConcurrentLinkedQueue;

public class VoiceMessagePlayer implements IPlayer.IPlayerStatusUpdate, IPlayer.IProgressUpdate {
    private final IBizModel mService;
    private FilePlayer mPlayer;
    private String mCurPath;
    private static ConcurrentLinkedQueue<String> mPlayQue = new ConcurrentLinkedQueue<String>();

    /**
     * Tag of the current player: the time in milliseconds when its playback began, and 0 before
     * any playback.
     */
    private long mTag = 0;

    public VoiceMessagePlayer(IBizModel service) {
        mService = service;
    }

    /**
     * Always stops the current player first. An empty path starts nothing, and a missing file also
     * starts nothing but posts PLAY_ERROR with code -1. In both cases control falls through and
     * tries the next queued path recursively, so a run of bad entries is skipped until one plays
     * or the queue empties. A null from an empty queue takes the empty-path branch.
     */
    private synchronized void playNow(String path) {
        YLog.info(this, "VoiceMessagePlayer.playNow, path = %s, mPlayer = %s", path, mPlayer);
        stopNow();
        if (StringUtils.isNullOrEmpty(path)) {
            YLog.debug(this, "Player.playNow, path is empty");
        } else if (!BasicFileUtils.isFileExisted(path)) {
            YLog.warn(this, "Player.playNow, voice file %s is not existed", path);
            mService.notifyEvent(IMService.CallbackMessage.PLAY_ERROR, path, -1);
        } else {
            mCurPath = path;
            YLog.info(this, "Player.playNow, ready to play %s", path);
            mTag = System.currentTimeMillis();
            mPlayer = new FilePlayer(mTag);
            mPlayer.setProgressUpdateHandler(this);
            mPlayer.setStatusUpdateHandler(this);
            mPlayer.startPlayback(path);
            // Returning here leaves the rest of the queue waiting until this file finishes.
            return;
        }

        if (!mPlayQue.isEmpty()) {
            playNow(mPlayQue.poll());
        }
    }

    public synchronized boolean isPlaying(String path) {
        return (mPlayer != null && mPlayer.isRunning() && StringUtils.equal(mCurPath, path));
    }

    /**
     * Asking for the path that is already playing acts as a toggle: it stops playback and drops
     * every queued path. Otherwise the path is queued once, with duplicates ignored, and started
     * only if no player is running.
     */
    public synchronized void play(String path) {
        YLog.info(this, "VoiceMessagePlayer.play, path = %s", path);
        if (FP.empty(path)) {
            YLog.warn(this, "Player.play, path is empty");
        } else if (isPlaying(path)) {
            YLog.info(this, "Player.play, file %s is playing, stop", path);
            stop();
        } else {
            if (!mPlayQue.contains(path)) {
                mPlayQue.add(path);
            } else {
                YLog.info(this, "mPlayQue.contains %s, so don't add", path);
            }
            if (mPlayer != null && mPlayer.isRunning()) {
                YLog.info(this, "Player.play, file %s is playing, so wait in queue", mCurPath);
            } else {
                playNow(mPlayQue.poll());
            }
        }
    }

    private synchronized void stopNow() {
        if (mPlayer != null) {
            mPlayer.stopPlayback();
            mPlayer = null;
        }
    }

    /**
     * Unlike stopNow, this also empties the shared queue and forgets the current path, so a later
     * completion callback finds nothing queued.
     */
    public synchronized void stop() {
        stopNow();
        mPlayQue.clear();
        mCurPath = null;
    }

    @Override
    public synchronized void onStatusUpdate(long tag, int status, int errorCode) {
        if (tag != mTag) {
            return;
        }
        // Only status 3 moves on to the next queued path. Status 2 stops and reports PLAY_STOP
        // without starting another file, and status 101 reports the error but leaves the player in
        // place.
        switch (status) {
            case 1:
                mService.notifyEvent(IMService.CallbackMessage.PLAY_START, mCurPath);
                break;
            case 2:
                stopNow();
                mService.notifyEvent(IMService.CallbackMessage.PLAY_STOP, mCurPath);
                break;
            case 101:
                mService.notifyEvent(IMService.CallbackMessage.PLAY_ERROR, mCurPath, errorCode);
                break;
            case 3:
                mService.notifyEvent(IMService.CallbackMessage.PLAY_STOP, mCurPath);
                playNow(mPlayQue.poll());
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onProgressUpdate(long tag, int duration, int progress) {
        YLog.debug(this, "onProgressUpdate, idx = %d, mTag = %d, duration = %d, progress = %d",
            tag, mTag, duration, progress);
        if (tag != mTag) {
            return;
        }
        mService.notifyEvent(IMService.CallbackMessage.PLAY_PROGRESS, mCurPath, duration, progress);
    }
}
