/*
 * Pairs far audio with near audio frame by frame and hands both to native code that returns a
 * delay estimate. processFar queues far frames from one uid into a growable ring once near audio
 * has started. processNear takes one queued far frame per near frame, feeds the pair to the native
 * side and passes each delay to handleDelay. When handleDelay sees a stable delay often enough, it
 * reports to the listener and processNear stops detection; startDetectProcess must run before
 * anything is queued or processed.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.util.Log;

import java.io.FileOutputStream;

public class AudioEchoDetector {
    private static final boolean DEBUG = false;
    
    public static final int AEC_FRAME_PERIOD = 10;//10ms
    public static int AEC_FRAME_SAMPLE = 160;
    /**
     * Computed once at class load, so it ignores later assignments to the non-final
     * AEC_FRAME_SAMPLE; with 160 samples at two bytes each it is 320.
     */
    public static int AEC_FRAME_BYTES = AEC_FRAME_SAMPLE * 2;
    
    private static final int DELAY_RANGE = 16;
    private static final int MAX_CONTINUE_COUNT = 15;
    private static final int MAX_CONTINUE_ZERO_COUNT = 3;
    private static final int MIN_LOSS_DETECT_COUNT = 5;
    private static final int BUFFERED_FAR_DATA_INIT_SIZE = 10;
    private static final int BUFFERED_FAR_DATA_INCREMENT_GAP = 5;
    
    /**
     * Ring of far frames: mBufferedDataPosition indexes the oldest frame and mBufferedDataLength
     * counts queued frames, so the next free slot is (position + length) mod capacity. It is null
     * while detection is stopped.
     */
    private byte[][] mBufferedData = null;
    private int mBufferedDataLength = 0;
    private int mBufferedDataPosition = 0;

    private boolean isDetectProcessRunning = false;
    private IAudioEchoDetectResultListener mResultListener = null;
    private FileOutputStream mFarFile = null;
    private FileOutputStream mNearFile = null;
    
    private boolean startRecord = false;

    private int continueZeroCount = 0;
    private int lastNonZeroDelay = 0;
    private int continueCount = 0;
    private int lossDectectCount = 0;
    private int mLastUid = 0;
    
    private int mReportDelay = 0;
    
    public static AudioEchoDetector getInstance(){
        return mInstance;
    }
    
    private static AudioEchoDetector mInstance = new AudioEchoDetector();
    
    //-----------------------------------------
    public synchronized void startDetectProcess(IAudioEchoDetectResultListener callback) {
        if (!isDetectProcessRunning) {
            Log.e("yy-media", "startDetectProcess.");
            isDetectProcessRunning = true;
            startRecord = false;
            mResultListener = callback;
            
            // The ring starts with 10 slots, and processFar rebuilds it larger when needed.
            mBufferedData = new byte[BUFFERED_FAR_DATA_INIT_SIZE][AEC_FRAME_BYTES];
            reset();
            
            nStart(AEC_FRAME_SAMPLE, 16000, 1);
        }
    }
    
    public synchronized void stopDetectProcess() {
        if (isDetectProcessRunning) {
            Log.e("yy-media", "stopDetectProcess.");
            isDetectProcessRunning = false;
            nStop();
            reset();
            mBufferedData = null;
            
            startRecord = false;
            mResultListener = null;
        }
    }

    public synchronized void processNear(byte[] inBuf, int bufLen) {
        if(isDetectProcessRunning) {
            // Far audio is accepted only after the first near buffer, so the queue does not build
            // up before near audio arrives.
            if (!startRecord) {
                startRecord = true;
            }
    
            int nearNum = bufLen / AEC_FRAME_BYTES;
            // With fewer queued far frames than whole near frames, nothing is processed and the
            // streak counters are cleared, so a streak never spans unmatched audio. For example, a
            // 960-byte near buffer needs 3 queued far frames.
            if (mBufferedDataLength < nearNum) {
                resetStat();
                return;
            }
            
            // Only whole frames are processed; a trailing partial frame is ignored.
            for (int inPos = 0; inPos + AEC_FRAME_BYTES <= bufLen; inPos += AEC_FRAME_BYTES) {
                byte[] farData = mBufferedData[mBufferedDataPosition];
                mBufferedDataPosition = (mBufferedDataPosition + 1) % mBufferedData.length;
                mBufferedDataLength--;
    
                nProcessFar(farData, 0, AEC_FRAME_BYTES);
                nProcessNear(inBuf, inPos, AEC_FRAME_BYTES);
    
                int delay = nGetDelay();
                boolean report = false;
                if (delay > -1) {
                    report = handleDelay(delay);
                    if (report) {
                        // stopDetectProcess nulls mBufferedData, so the loop must break here; the
                        // lock is reentrant, so the nested synchronized call does not block.
                        stopDetectProcess();
                        break;
                    }
                }
            }
        }
    }
    
    public synchronized void removePlayer(int uid) {
        if (mLastUid == uid) {
            Log.e("yy-media", "reset data");
            reset();
        }
    }

    public synchronized void processFar(int uid, byte[] inBuf, int bufLen) {
        // Frames come from one uid: the first accepted uid is kept in mLastUid. Uid 0 always
        // passes and, if it comes first, leaves mLastUid at 0.
        if (isDetectProcessRunning && startRecord && (mLastUid == 0 || uid == 0 || uid == mLastUid)) {
            if (mLastUid == 0) {
                mLastUid = uid;
            }
    
            // A buffer that is not a whole number of frames is dropped entirely.
            if (bufLen % AEC_FRAME_BYTES != 0) {
                Log.e("yy-media", "processFar, bad input bufLen=" + bufLen + ",AEC_FRAME_BYTES=" + AEC_FRAME_BYTES);
                return;
            }
    
            // Growing copies the queued frames out oldest first, so the new ring starts at index
            // 0. With capacity 10, 8 frames queued and 4 arriving, 12 > 10; since 10 + 5 = 15 >
            // 12, the new ring holds 15 slots. If 5 extra slots would not be enough, the ring
            // grows to exactly the needed count.
            if (mBufferedDataLength + bufLen / AEC_FRAME_BYTES > mBufferedData.length) {
                Log.w("yy-media", "far buffer is full, need expand");
                byte[][] tmpData = new byte[mBufferedDataLength][];
                int startPos = mBufferedDataPosition;
                for (int i = 0; i < mBufferedDataLength; i++) {
                    tmpData[i] = mBufferedData[startPos];
                    startPos = (startPos + 1) % mBufferedData.length;
                }
                
                //expand
                int oldLength = mBufferedData.length;
                if (oldLength + BUFFERED_FAR_DATA_INCREMENT_GAP > mBufferedDataLength + bufLen / AEC_FRAME_BYTES) {
                    mBufferedData = new byte[oldLength + BUFFERED_FAR_DATA_INCREMENT_GAP][];
                } else {
                    mBufferedData = new byte[mBufferedDataLength + bufLen / AEC_FRAME_BYTES][];
                }
                mBufferedDataPosition = 0;
                System.arraycopy(tmpData, 0, mBufferedData, 0, tmpData.length);
                for (int i = tmpData.length; i < mBufferedData.length; i++) {
                    mBufferedData[i] = new byte[AEC_FRAME_BYTES];
                }
            }
    
            // Frames are copied into the existing slot arrays, so queued frames never share
            // storage with inBuf.
            int pos = (mBufferedDataPosition + mBufferedDataLength) % mBufferedData.length;
            for (int inPos = 0; inPos < bufLen; inPos += AEC_FRAME_BYTES) {
                System.arraycopy(inBuf, inPos, mBufferedData[pos], 0, AEC_FRAME_BYTES);
                pos = (pos + 1) % mBufferedData.length;
                mBufferedDataLength++;
            }
        }
    }
    
    private void reset() {
        resetStat();
        mBufferedDataPosition = 0;
        mBufferedDataLength = 0;
        mLastUid = 0;
        nReset();
    }
    
    private void resetStat() {
        continueCount = 0;
        lossDectectCount = 0;
        continueZeroCount = 0;
        lastNonZeroDelay = 0;
    }
    
    /**
     * Counts delays in windows of 15. A nonzero delay is a match when it is within 16 of the
     * previous nonzero delay and at most 3 zeros came between them; the 5th match in a window
     * reports. For example, 100, 0, 110, 104, 98, 112, 105 matches on each of the last five values
     * and reports 105.
     */
    private boolean handleDelay(int delay) {
        continueCount++;
        boolean report = false;
        if (delay == 0) {
            continueZeroCount++;
        } else {
            if (lastNonZeroDelay > 0 && continueZeroCount <= MAX_CONTINUE_ZERO_COUNT) {
                if (Math.abs(delay - lastNonZeroDelay) <= DELAY_RANGE) {
                    lossDectectCount++;
                    if (lossDectectCount >= MIN_LOSS_DETECT_COUNT) {
                        Log.e("yy-media", "echo detected!!!");
                        report = true;
                        mReportDelay = delay;
                        if(mResultListener != null){
                            mResultListener.reportEcho(delay);
                        }
                    }
                }
            }
            continueZeroCount = 0;
            lastNonZeroDelay = delay;
        }
        Log.e("yy-media", "calculate delay=" + delay + ",continuecount=" + continueCount + ",lossDetectCount=" + lossDectectCount);
        // Clearing at exactly 15 starts a new window and drops partial matches along with the last
        // nonzero delay.
        if (continueCount == MAX_CONTINUE_COUNT) {
            resetStat();
        }
        return report;
    }
    
    /**
     * Keeps the last reported delay across stop and start until resetReportDelay clears it.
     */
    public int queryReportDelay(){
        return mReportDelay;
    }
    
    public void resetReportDelay(){
        mReportDelay = 0;
    }
    
    //-----------------------------------------
    private native void nStart(int frameSize, int sampleProfile, int factor);
    private native void nReset();
    private native void nStop();
    private native void nProcessNear(byte[] buffer, int inBuf, int inBufLen);
    private native void nProcessFar(byte[] buffer, int inBuf, int inBufLen);
    private native int nGetDelay();
    
    //-----------------------------------------
    public interface IAudioEchoDetectResultListener { 
        public void reportEcho(int delay);
    }
}
