/*
 * Plays video in step with audio: frames go into a SparseFrameList and are released when the audio
 * clock says they are due. push discards frames at or below the last played sequence and stores
 * the rest. It wakes the consumer through the data-available listener when the list had been empty
 * or a frame arrives already due. poll(LinkedList) takes audio capture and play times from
 * PlaybackTime and scans queued frames to find the last due one. It then appends Data entries in
 * order up to that frame, halting at a sequence gap before a non-type-1 frame; both synchronized
 * paths share mLastPlaySeq and lastShouldPlayFrameSeq.
 */
package com.lorlator.mobile.video.jitter;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.codec.VideoFrame;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.env.PlaybackTime;

import java.util.LinkedList;

public class VideoJitterBufferImplSync implements IVideoJitterBuffer {
    public static final int STATE_EMPTY = 0;
    public static final int STATE_PLAY = 2;
    
    /**
     * Clamp bounds in ms for getBufDelay.
     */
    private static final int MIN_BUFFER_MS = 500;
    private static final int MAX_BUFFER_MS = 5000;
    
    private static final int RTO_COUNT_MIN = 1;
    private static final int RTO_COUNT_MAX = 4;
    private static final double RTO_DELTA_INCREASE = 0.5;
    private static final double RTO_DELTA_DECREASE = 0.25;
    private static final long JITTER_ADJ_TIME = 10 * 1000;

    private long continiusPickTs;
    private VideoJitterBuffer.OnFrameDropListener mFrameDropListener;
    private VideoJitterBuffer.OnDataAvailable mDataAvailListener;
    private long mLostStartTs;
    /**
     * Fixed ms added to each frame's audio-derived due time, so video trails the aligned audio by
     * this amount.
     */
    private int mVideoDelay = 200;

    /**
     * Sequence of the latest frame that poll found due; push uses it to spot frames that arrive
     * after their due point.
     */
    private int lastShouldPlayFrameSeq = -1;
    /**
     * Last sequence handed out for play, or -1 before any; push rejects frames at or below it, and
     * poll plays non-type-1 frames only when they directly follow it.
     */
    private int mLastPlaySeq = -1;
    
    private SparseFrameList mFrameList = new SparseFrameList(100);
    private int mState = STATE_EMPTY;
    private long mLastPlayTS = 0;
    private int mLastCapTS = 0;

    
    private double rtoCount = RTO_COUNT_MIN;

    private boolean mIsLostingFrame = false;
    
    public VideoJitterBufferImplSync() {
    }
    
    @Override
    public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener l) {
        mFrameDropListener = l;
        mFrameList.setOnFrameDropListener(l);
    }

    @Override
    public void setOnDataAvailableListener(VideoJitterBuffer.OnDataAvailable l) {
        mDataAvailListener = l;
    }
    
    @Override
    public synchronized boolean push(VideoFrame frame) {
        boolean notify = false;
        // Frames not newer than the last played one can no longer be shown, so they are reported
        // as dropped.
        if (mLastPlaySeq != -1 && frame.frameSeq <= mLastPlaySeq) {
            Log.w("yy-jitter", "[jitter]drop late frame.seq=" + frame.frameSeq + ",last seq=" + mLastPlaySeq);
            if (mFrameDropListener != null) mFrameDropListener.onDrop(frame);
        } else {
            totalRTO();
            
            // Notify when the list was empty before this frame, since the consumer may be waiting
            // after an empty poll.
            if (mFrameList.getEffSize() == 0) {
                notify = true;
            }
            
            if (mFrameList.put(frame)) {
                // A frame below lastShouldPlayFrameSeq is already due on arrival. A type-1 frame
                // clears everything ahead of it and wakes the consumer, and so does the frame that
                // closes the gap after mLastPlaySeq.
                if (frame.frameSeq < lastShouldPlayFrameSeq) {
                    if (frame.frameType == 1) {
                        removeUntilIFrame(frame);
                        notify = true;
                    }
                    if (mLastPlaySeq != -1 && frame.frameSeq == mLastPlaySeq + 1) {
                        notify = true;
                    }
                }
                
                if (notify) {
                    Log.i("yy-jitter", "notify data arrived frameseq=" + frame.frameSeq + ",frameType" + frame.frameType + ",lastShouldPlayFrameSeq=" + lastShouldPlayFrameSeq + ",mLastPlaySeq=" + mLastPlaySeq);
                    if (mDataAvailListener != null) mDataAvailListener.dataArrived();                        
                }
            }
        }
        
        return false;
    }

    /**
     * Appends at least one entry per call. Entries carrying a frame have wait 0 except the one for
     * the last due frame, whose wait runs to the next frame's due time or 100 ms; a null-frame
     * entry ends the batch.
     */
    @Override
    public synchronized void poll(LinkedList<VideoJitterBuffer.Data> pollDatas) {
        int audioTS = (int)PlaybackTime.DUMMY_TABLE.getCapTime();  //ms
        int audioTSAtPlayTime = (int)PlaybackTime.DUMMY_TABLE.getPlayTime(); //ms
        
        // Without both audio clocks there is nothing to sync to, so a single empty entry asks for
        // a retry in 100 ms.
        if (audioTS == -1 || audioTSAtPlayTime == -1) {
            VideoJitterBuffer.Data data = new VideoJitterBuffer.Data();
            data.frame = null;
            data.wait = 100;
            pollDatas.add(data);
            return;
        }
        
        int now = (int)SystemClock.uptimeMillis();
        int capTimeDiff;
        //timestamp音视频间对齐
        VideoFrame shouldPlayFrame = null;
        VideoFrame nextFrame;
        int index = 0;
        int toSyncFrameWait = -1;
        // Due time = audio play time + (frame timestamp − audio capture time) + mVideoDelay. Play
        // time 10000, capture 5000 and frame timestamp 5300 give 10500. At now 10400 the scan
        // stops with a 100 ms wait; at 10600 the frame becomes shouldPlayFrame and the scan moves
        // on.
        while((nextFrame = mFrameList.getNextPlayFrame(index)) != null) {
            capTimeDiff = nextFrame.timestamp - audioTS;
            Log.d("yy-jitter","[poll] sync with audio =" + nextFrame.frameSeq + ", capDelta=" +capTimeDiff + ", playTime=" + audioTSAtPlayTime + ", now=" + now);
            if (now < audioTSAtPlayTime + capTimeDiff + mVideoDelay) {
                toSyncFrameWait = audioTSAtPlayTime + capTimeDiff + mVideoDelay - now;
                Log.i("yy-jitter", "[poll] sync with audio until frame =" + nextFrame.frameSeq);
                break;
            } else if (nextFrame.frameType == 1) {
                removeUntilIFrame(nextFrame);
            }
            shouldPlayFrame = nextFrame;
            index ++;
        }
        
        VideoFrame firstFrame;
        boolean needPlayMore = false;
        VideoJitterBuffer.Data shouldput;
        // Each pass inspects the head with poll(false) and appends one entry; the loop continues
        // only while frames are emitted and the last due frame has not been reached.
        do {
            shouldput = new VideoJitterBuffer.Data();

            firstFrame = mFrameList.poll(false);
            if (shouldPlayFrame == null) {
                //没有帧可播
                shouldput.frame = null;
                // No due frame: wait until the first not-yet-due frame, or 1000 ms if none is
                // queued.
                shouldput.wait = toSyncFrameWait < 0 ? 1000 : toSyncFrameWait;
                Log.d("yy-jitter","[poll] no new frame to play wait = " + shouldput.wait);
            } else {
                lastShouldPlayFrameSeq = shouldPlayFrame.frameSeq;
                if (firstFrame.frameType != 1) {
                    //delta帧只有在有序的情况下可播，否则停下等关键帧到来
                    if (firstFrame.frameSeq != mLastPlaySeq + 1 && mLastPlaySeq != -1) {
                        // A gap after the last played sequence yields an empty entry; its null
                        // frame ends the loop until a following or type-1 frame arrives.
                        shouldput.frame = null;
                        shouldput.wait = toSyncFrameWait < 0 ? 100 : toSyncFrameWait;
                        Log.d("yy-jitter","[poll] not continued frame, stop it wait = " + shouldput.wait);
                    } else {
                        //正常delta帧，移出队列，准备播放
                        shouldput.frame = mFrameList.poll(true);
                        mLastPlaySeq = firstFrame.frameSeq;
                        shouldput.wait = 0;
                        shouldput.play = true;
                        // Reaching the last due frame ends the batch and sets its wait to the next
                        // frame's due time, or 100 ms.
                        if (firstFrame.frameSeq == shouldPlayFrame.frameSeq) {
                            shouldput.wait = toSyncFrameWait < 0 ? 100 : toSyncFrameWait;
                            needPlayMore = true;
                        }
                        Log.d("yy-jitter","[poll] got frame, put to cache data wait = " + shouldput.wait + ",frame type = " + shouldput.frame.frameType + ",frame seq = " + shouldput.frame.frameSeq + ",timestamp = " + shouldput.frame.timestamp);
                    }
                } else {
                    shouldput.frame = mFrameList.poll(true);
                    mLastPlaySeq = firstFrame.frameSeq;
                    shouldput.wait = 0;
                    shouldput.play = true;
                    if (firstFrame.frameSeq == shouldPlayFrame.frameSeq) {
                        shouldput.wait = toSyncFrameWait < 0 ? 100 : toSyncFrameWait;
                        needPlayMore = true;
                    }
                    Log.d("yy-jitter","[poll] got frame, put to cache data wait = " + shouldput.wait + ",frame type = " + shouldput.frame.frameType + ",frame seq = " + shouldput.frame.frameSeq + ",timestamp = " + shouldput.frame.timestamp);
                }
            }
            pollDatas.add(shouldput);
        } while(shouldput.frame != null && !needPlayMore);
        
        return;
    }

    /**
     * Same RTO sum as used for buffering elsewhere: local only with P2P packets, otherwise remote
     * plus local, or local doubled when the remote value is not positive.
     */
    private int totalRTO() {
        int remoteRTO = Env.videoControl().getRemoteRto();
        int localRTO = Env.videoClient().getVideoSender().rto();
        int totalRTO;
        if (Env.videoClient().isEnableP2pPacket()) {
            totalRTO = localRTO;
        } else {
            if (remoteRTO <= 0) {
                totalRTO = localRTO * 2;
            } else {
                totalRTO = remoteRTO + localRTO;
            }
        }
        return totalRTO;
    }
    
    /**
     * Target buffer in ms: rtoCount times RTO, truncated and clamped to 500..5000; rtoCount 1 with
     * RTO 300 gives 500.
     */
    private int getBufDelay(int RTO) {
        int buffer = (int)(rtoCount*RTO);
        if (buffer < MIN_BUFFER_MS) {
            buffer = MIN_BUFFER_MS;
        } else if (buffer > MAX_BUFFER_MS){
            buffer = MAX_BUFFER_MS;
        }
        return buffer;
    }

    /**
     * Discards and reports entries from the front (peekToIFrame, then poll(true)) until the given
     * frame is on top; it relies on that frame being in the list.
     */
    private void removeUntilIFrame(VideoFrame frame) {
        while (true) {
            VideoFrame top = mFrameList.peekToIFrame();
            if (top.frameSeq == frame.frameSeq) {
                return;
            }
            mFrameList.poll(true);
            if (mFrameDropListener != null) mFrameDropListener.onDrop(top);
        }
    }
    
    @Override
    public void resetSeq() {
        mLastPlaySeq = -1;
    }

    @Override
    public int lastPlaySeq() {
        return mLastPlaySeq;
    }
    
    @Override
    public synchronized int size() {
        return mFrameList.getEffSize();
    }
    
    @Override
    public VideoJitterBuffer.Data poll() {
        return null;
    }

    @Override
    public int jitterLen() {
        return 0;
    }

    @Override
    public int getAvgStuckTime() {
        return 0;
    }

    @Override
    public int getDiscardCount() {
        return 0;
    }
}
