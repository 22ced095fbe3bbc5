/*
 * Wraps an AudioTapeManager as a capture unit that starts and stops recording and forwards AGC,
 * microphone, encoder and handler settings to it. init creates the manager, so it must run before
 * any setter, start or release. The volatile flags make start, stop and release act only on the
 * matching state, so repeated calls do nothing.
 */
package com.lorlator.mobile.audio.cap;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.ICaptureUnit;
import com.lorlator.mobile.mediasdk.AudioTapeManager;
import com.lorlator.mobile.util.Log;

public class AudioCaptureUnit implements ICaptureUnit {
    private static final String TAG = "yy-audio";
    private AudioTapeManager mTapeMgr;
    private volatile boolean mIsInited = false;
    private volatile boolean mIsStarted = false;

    public void init() {
        Log.d("yy-audio", "[cap-unit]init()");
        // Each init replaces the manager without releasing any earlier one.
        this.mTapeMgr = new AudioTapeManager();
        this.mIsInited = true;
    }

    public void setAGC(boolean isOn, int enhanceRate) {
        Log.d("yy-audio", "[cap-unit]set agc enable=" + isOn + " val=" + enhanceRate);
        this.mTapeMgr.setAGC(isOn, enhanceRate);
    }

    public void setMicType(int micType) {
        Log.d("yy-audio", "[cap-unit]set mic type=" + micType);
        this.mTapeMgr.setMicType(micType);
    }

    public synchronized void setEncoderType(int type, boolean turboMode, boolean bitrateControl, int qualityValue) {
        Log.d("yy-audio", "[cap-unit]set encoder type=" + type);
        this.mTapeMgr.setEncoderType(type, turboMode, bitrateControl, qualityValue);
    }

    public void setEncodedDataHandler(AudioTapeManager.IEncodedDataHandler encHandler) {
        Log.d("yy-audio", "[cap-unit]set encoded handler=" + encHandler);
        this.mTapeMgr.setEncodedDataHandler(encHandler);
    }

    public void setEncodedDataExHandler(AudioTapeManager.IEncodedDataExHandler encExHandler) {
        Log.d("yy-audio", "[cap-unit]set encoded handler=" + encExHandler);
        this.mTapeMgr.setEncodedDataExHandler(encExHandler);
    }

    public void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener recDevListener) {
        Log.d("yy-audio", "[cap-unit]set record device listener=" + recDevListener);
        this.mTapeMgr.setRecordDeviceListener(recDevListener);
    }

    public void start() {
        if (!this.mIsStarted) {
            Log.d("yy-audio", "[cap-unit]start recorder.");
            this.mTapeMgr.start();
            // The recorder is borrowed after the manager starts, and stop returns it after
            // stopping, in the reverse order.
            this.mTapeMgr.borrowRecorder();
            this.mIsStarted = true;
        }
    }

    public void stop() {
        if (this.mIsStarted) {
            Log.d("yy-audio", "[cap-unit]stop recorder.");
            this.mTapeMgr.stop();
            this.mTapeMgr.returnRecorder();
            this.mIsStarted = false;
        }
    }

    public void release() {
        // Guarded by mIsInited, so only the first call after init releases the manager. It does
        // not call stop first.
        if (this.mIsInited) {
            Log.d("yy-audio", "[cap-unit]release()");
            this.mTapeMgr.release();
            this.mIsInited = false;
        }
    }

    public boolean isStarted() {
        return this.mIsStarted;
    }
}
