/*
 * Records voice messages into one temporary file under the SDK voice directory through
 * FileRecorder and turns its callbacks into IMService record events. startRecord and stopRecord
 * flip an AtomicBoolean, so each accepted start is paired with at most one stop. Both tasks go to
 * the same executor from ThreadPoolFactory.getSingleThreadPool, and a stop task is submitted only
 * after the start it ends.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.utils.ImSdkConfig;
import com.duowan.mobile.media.FileRecorder;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceMessageRecorder implements FileRecorder.IRecordLocalFileListener {
    private final IBizModel mService;
    private final ExecutorService mThread = ThreadPoolFactory.getSingleThreadPool();
    private final AtomicBoolean mStartRecording = new AtomicBoolean();
    private FileRecorder mRecorder = null;
    private static final String TEMP_NAME = "temp_voice.aud";

    public VoiceMessageRecorder(IBizModel service) {
        mService = service;
    }

    /**
     * Builds root dir + voice subdirectory + separator and makes sure the directory exists, on
     * every call.
     */
    private String getVoiceDir() {
        String dir = BasicFileUtils.getRootDir() + File.separator
                + ImSdkConfig.voiceFileDir() + File.separator;
        BasicFileUtils.ensureDirExists(dir);
        return dir;
    }

    /**
     * Creates a new FileRecorder for each recording, tagged with the logged-in uid. It always
     * writes to the same temp file name, so each recording replaces the previous file.
     */
    private Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            YLog.debug("testVoice", "start record, %s", getVoiceDir() + TEMP_NAME);
            mRecorder = new FileRecorder();
            mRecorder.startRecordToFile(LoginInfo.getInstance().getUid(),
                    getVoiceDir() + TEMP_NAME,
                    VoiceMessageRecorder.this);
        }
    };

    /**
     * compareAndSet ignores repeated starts while a recording is active; only stopRecord clears
     * the flag.
     */
    public void startRecord() {
        if (mStartRecording.compareAndSet(false, true)) {
            mThread.execute(mStartTask);
        }
    }

    /**
     * Uses the mRecorder assigned by the start task that was submitted earlier to the same
     * executor, and passes only the directory.
     */
    private Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            YLog.debug("testVoice", "stop record, %s", getVoiceDir());
            mRecorder.stopRecordToFile(getVoiceDir());
        }
    };

    /**
     * Does nothing unless a start was accepted, so a stop without a start never submits this task.
     */
    public void stopRecord() {
        if (mStartRecording.compareAndSet(true, false)) {
            mThread.execute(mStopTask);
        }
    }

    @Override
    public void onVolumeUpdate(int volume) {
        mService.notifyEvent(IMService.CallbackMessage.RECORD_VOLUME_UPDATE, volume);
    }

    @Override
    public void onRecordEvent(int status, int toUid, int msgid, String path) {
        switch (status) {
            case 1:
                mService.notifyEvent(IMService.CallbackMessage.RECORD_START);
                break;
            case 0:
                // A finished recording with no path is reported as RECORD_TOO_SHORT rather than RECORD_STOP.
                if (FP.empty(path)) {
                    mService.notifyEvent(IMService.CallbackMessage.RECORD_TOO_SHORT);
                } else {
                    mService.notifyEvent(IMService.CallbackMessage.RECORD_STOP, path);
                }
                break;
            // Status 401 also reports RECORD_STOP, but with a null path; any other status is
            // ignored.
            case 401:
                mService.notifyEvent(IMService.CallbackMessage.RECORD_STOP, (String)null);
                break;
            default:
        }
    }

    /**
     * The error code is not forwarded, so listeners only learn that recording failed.
     */
    @Override
    public void onError(int errorCode) {
        mService.notifyEvent(IMService.CallbackMessage.RECORD_ERROR);
    }

}
