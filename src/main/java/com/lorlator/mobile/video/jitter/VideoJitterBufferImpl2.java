/*
 * Buffers incoming video frames in a VideoFrameArray and paces their release to a consumer through
 * a two-state machine. While EMPTY, push stores frames and switches to PLAY once buffered play
 * time reaches half the target buffer. On that switch it skips to a playable head and signals the
 * data-available listener. poll, called repeatedly, returns the current frame with a wait scaled
 * by how remaining play time compares to the target; it drops or jumps frames when playback falls
 * behind and returns to EMPTY on underrun. The target buffer is rtoCount times totalRTO: underruns
 * raise rtoCount and long uninterrupted play lowers it.
 */
package com.lorlator.mobile.video.jitter;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.codec.VideoFrame;
import com.lorlator.mobile.video.env.Env;

import java.util.LinkedList;

public class VideoJitterBufferImpl2 implements IVideoJitterBuffer {
    public static final int STATE_EMPTY = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_PLAY = 2;
    
    /**
     * Clamp range for getBufDelay: with rtoCount 1 and a total RTO of 200, the raw 200 ms becomes
     * 300; rtoCount 4 with RTO 1000 gives 4000, which is clamped to 3000.
     */
    private static final int MIN_BUFFER_MS = 300;
    private static final int MAX_BUFFER_MS = 3000;
    
    /**
     * Bounds, in tenths, of the pacing factor from calculateDiff; poll multiplies frameInterval by
     * diff/10, so 20 doubles the frame interval and 5 halves it.
     */
    public static final int HIGH_LIMIT_BUFF_DELAY = 20;
    public static final int LOW_LIMIT_BUFF_DELAY = 5;
    
    /**
     * Cap in ms on the wait that poll hands back along with a frame.
     */
    private static final int MAX_WAIT_TIME = 30;
    private static final int RTO_COUNT_INIT = 1;
    private static final int RTO_COUNT_MAX = 4;
    private static final int RTO_COUNT_MIN = 0;
    /**
     * rtoCount rises by 0.5 on each underrun, capped at RTO_COUNT_MAX, and falls by 0.25 after
     * each JITTER_ADJ_TIME of uninterrupted play, floored at 0.
     */
    private static final double RTO_DELTA_INCREASE = 0.5;
    private static final double RTO_DELTA_DECREASE = 0.25;
    private static final long JITTER_ADJ_TIME = 10 * 1000;

    /**
     * Start of the current uninterrupted play window; it is reset on entering PLAY, on underrun
     * and after each rtoCount decrease.
     */
    private long continiusPickTs;
    private VideoJitterBuffer.OnFrameDropListener mFrameDropListener;
    private VideoJitterBuffer.OnDataAvailable mDataAvailListener;
    /**
     * Uptime when poll last dropped playback to EMPTY; -1 means no stall is being timed.
     */
    private long mLostStartTs = -1;
    /**
     * Remaining play time scaled by the pacing factor at the last poll, read through jitterLen.
     */
    private int jitterlen = 0;
    private int mStuckTimes = 0;   //最后一次调用getAvgStuckTime期间卡的次数
    private int mStuckTime = 0;    //最后一次调用getAvgStuckTime期间卡的时长
    private int mAvgStuckTime = 0; //最后一次调用getAvgStuckTime期间所有卡的平均时长
    private int mLastPlaySeq = -1;

    private VideoFrameArray mFrameList = new VideoFrameArray(100);
    private int mState = STATE_EMPTY;
    
    /**
     * Multiplier applied to totalRTO by getBufDelay; poll keeps it between 0 and RTO_COUNT_MAX.
     */
    private double rtoCount = RTO_COUNT_INIT;

    /**
     * Frames removed by skipNotPlayFrames; getDiscardCount adds these to the array's own discard
     * count.
     */
    private int mDiscardCount = 0;

    public VideoJitterBufferImpl2() {
    }
    
    @Override
    public void setOnFrameDropListener(VideoJitterBuffer.OnFrameDropListener l) {
        mFrameDropListener = l;
        // Also handed to the array, so frames it discards internally reach the same listener.
        mFrameList.setOnFrameDropListener(l);
    }

    @Override
    public void setOnDataAvailableListener(VideoJitterBuffer.OnDataAvailable l) {
        mDataAvailListener = l;
    }
    
    @Override
    public synchronized boolean push(VideoFrame frame) {
            boolean ret = mFrameList.put(frame);
            if (!ret) {
                if (mFrameDropListener != null) mFrameDropListener.onDrop(frame);
            } else {
                // Only the EMPTY state checks for startup; in PLAY a pushed frame is simply stored
                // and picked up by later polls.
                if(mState == STATE_EMPTY) {
                    int leftPlayTime = mFrameList.queryLeftPlayTime();
                    int totalRTO = totalRTO();
                    int buffer = getBufDelay(totalRTO);
                    if (isDataEnoughForPlay(leftPlayTime, buffer)) {
                        mState = STATE_PLAY;
                        // The head is advanced to a playable entry before the first poll, and the
                        // play window starts now.
                        skipNotPlayFrames();
                        continiusPickTs = SystemClock.uptimeMillis();
                        if (mDataAvailListener != null) mDataAvailListener.dataArrived();                        
                    }
                }
            }
        return false;
    }

    /**
     * Discards head entries until one can be played. Status 1 stops at once; status 2 stops unless
     * a status-3 entry was already discarded in this pass; anything else is discarded, and status
     * 3 also sets that flag. Each discard is counted in mDiscardCount, and an empty array ends the
     * loop with an error log.
     */
    private void skipNotPlayFrames() {
        boolean lastPlayFrame = false;
        while(true) {
            VideoFrameArray.VideoPollData disData = mFrameList.queryCurFrame();
            if (disData != null) {
                if (disData.status == 1) {
                    return;
                } else if (disData.status == 2) {
                    if (!lastPlayFrame) {
                        return;
                    }
                } else if (disData.status == 3) {
                    lastPlayFrame = true;
                }
                mFrameList.poll(true);
                //关键点丢帧，要上报，用于画质反馈
                mDiscardCount ++;
            } else {
                Log.e("yy-newjitter", "skipNotPlayFrames error!!! frame array is empty!!");
                return;
            }
        }
    }
    
    /**
     * Returns the integer mean stall length since the previous call and clears both accumulators,
     * so each call covers a fresh interval; 3 stalls totalling 900 ms give 300, and no stalls give
     * 0.
     */
    @Override
    public int getAvgStuckTime() {
        if (mStuckTimes == 0) {
            mAvgStuckTime = 0;
        } else {
            mAvgStuckTime = mStuckTime / mStuckTimes;
        }
        mStuckTime = 0;
        mStuckTimes = 0;
        return mAvgStuckTime;
    }

    /**
     * Pacing factor in tenths: buffer*10/leftTime clamped to 5..20. With buffer 600, 300 ms left
     * gives 20, so frames are shown at twice their interval and the buffer refills; 1200 ms left
     * gives 5, half the interval, which drains it. 0 ms left takes the upper bound, which also
     * avoids dividing by zero.
     */
    private int calculateDiff(int buffer, int leftTime) {
        int ret;
        if (leftTime == 0) {
            ret = HIGH_LIMIT_BUFF_DELAY;
        } else {
            ret = buffer*10/leftTime;
            if (ret > HIGH_LIMIT_BUFF_DELAY) {
                ret = HIGH_LIMIT_BUFF_DELAY;
            } else if (ret < LOW_LIMIT_BUFF_DELAY) {
                ret = LOW_LIMIT_BUFF_DELAY;
            }            
        }
        return ret;
    }
    
    /**
     * Enough data means remaining play time is at least half the target buffer in integer math:
     * buffer 300 needs 150 ms.
     */
    private boolean isDataEnoughForPlay(int leftPlayTime, int buffer) {
        if (leftPlayTime >= buffer*5/10) {
            return true;
        }
        return false;
    }
    
    /**
     * pollStartTime records the call time. In PLAY it reads the current entry with poll(false) and
     * computes the pacing factor. It may then jump or discard and re-read, before either falling
     * to EMPTY or returning the entry's frame with a wait until it is due.
     */
    @Override
    public synchronized VideoJitterBuffer.Data poll() {
        VideoJitterBuffer.Data data = new VideoJitterBuffer.Data();
        int diff;

        long current = SystemClock.uptimeMillis();
        data.pollStartTime = current;

        int totalRTO = totalRTO();
        int buffer = getBufDelay(totalRTO);
        
            // No frame is returned while EMPTY; the caller waits 1000 ms, and only push moves the
            // state back to PLAY.
            if (mState == STATE_EMPTY) {
                data.state = STATE_EMPTY;
                data.wait = 1000;
            } else if (mState == STATE_PLAY) {
                VideoFrameArray.VideoPollData pollData = mFrameList.poll(false);
                int leftPlayTime = mFrameList.queryLeftPlayTime();
                diff = calculateDiff(buffer, leftPlayTime);
                boolean jumpedToNextGOP = false;
            
                // A factor at its lower bound means remaining play time exceeds twice the target
                // buffer, so the array is asked to skip ahead given that buffer.
                if (diff == LOW_LIMIT_BUFF_DELAY) {
                    if (mFrameList.jumpToNextGOP(buffer, leftPlayTime)) {
                        jumpedToNextGOP = true;
                    }
                }

                // The entry is overdue once the time since its playTime reaches its paced
                // interval; for example, interval 40 ms with diff 10 becomes overdue after 40 ms.
                // A status-1 entry carrying a frame is kept; anything else is discarded.
                if (!jumpedToNextGOP && pollData != null
                        && (int)(current - pollData.playTime) >= pollData.frameInterval *diff /10 ) {
                    boolean cantDrop = false;
                    if (pollData.mVideoFrame != null) {
                        //如果当前帧完整可播，则不丢
                        if (pollData.status == 1) {
                            cantDrop = true;
                        }
                    }
                    if (!cantDrop) {
                        mFrameList.poll(true);
                        jumpedToNextGOP = true;
                    }                   
                }
                
                // After a jump or discard the head has changed, so the entry, remaining time and
                // factor are read again.
                if (jumpedToNextGOP) {
                    pollData = mFrameList.poll(false);
                    leftPlayTime = mFrameList.queryLeftPlayTime();
                    diff = calculateDiff(buffer, leftPlayTime);
                }
                
                boolean goto_state_empty = false;
                
                if( pollData == null) {
                    goto_state_empty = true;
                } else {
                    // A status-3 head needs enough buffered data to resume; if there is enough,
                    // skipNotPlayFrames moves to a playable entry, which can also leave the array
                    // empty.
                    if (pollData.status == 3) {                       
                        if (!isDataEnoughForPlay(leftPlayTime, buffer)) {
                            goto_state_empty = true;
                        } else {
                            skipNotPlayFrames();
                            pollData = mFrameList.poll(false);
                            goto_state_empty = pollData == null;
                            leftPlayTime = mFrameList.queryLeftPlayTime();
                            diff = calculateDiff(buffer, leftPlayTime);                        
                        }
                    }
                }

                // Underrun: enlarges the target buffer for the next startup, starts stall timing
                // and resets the play window.
                if (goto_state_empty) {
                    {
                        rtoCount += RTO_DELTA_INCREASE;
                        if (rtoCount > RTO_COUNT_MAX)
                            rtoCount = RTO_COUNT_MAX;

                        data.frame = null;
                        data.wait = 1000;

                        mState = STATE_EMPTY;
                        mLostStartTs = SystemClock.uptimeMillis();
                        continiusPickTs = mLostStartTs;
                        jitterlen = leftPlayTime*diff/10;             
                    }
                } else {
                    // The first frame after an underrun closes the stall; its length, from
                    // mLostStartTs to this call, feeds getAvgStuckTime.
                    if (mLostStartTs != -1) {
                        long stuckTime = current - mLostStartTs;
                        mStuckTime += stuckTime;
                        mStuckTimes ++;
                        mLostStartTs = -1;
                    }
                    
                    mLastPlaySeq = pollData.frameSeq;
                    // Wait is the paced interval minus the time already elapsed, capped at
                    // MAX_WAIT_TIME, and it can be zero or negative when late. Interval 40, diff
                    // 10 and 15 ms elapsed give 25; interval 66 with diff 20 gives 117, cut to 30.
                    int wait = (int) (current - pollData.playTime);
                    wait = pollData.frameInterval*diff/10 - wait;
                    if (wait > MAX_WAIT_TIME) {
                        wait = MAX_WAIT_TIME;
                    }
                    
                    data.wait = wait;
                    data.frame = pollData.mVideoFrame;
                    data.play = false;
                    // Only status-1 entries are marked for display.
                    if (pollData.status == 1) {
                        data.play = true;
                    }
                    // After each 10 s of play without underrun, the target buffer shrinks by a
                    // quarter RTO step.
                    if (current - continiusPickTs > JITTER_ADJ_TIME) {
                        rtoCount -= RTO_DELTA_DECREASE;
                        if (rtoCount < 0.0) {
                            rtoCount = 0.0;
                        }
                        continiusPickTs = current;
                    }
                    
                    jitterlen = leftPlayTime*diff/10;
                }
            } else {
                throw new IllegalStateException();
            }

        return data;
    }

    /**
     * Sums round-trip timeouts for the path. With P2P packets only the local value counts;
     * otherwise it is remote plus local, or local doubled when the remote value is not positive.
     * Local 100 and remote 150 give 250.
     */
    private int totalRTO() {
        int remoteRTO = Env.videoControl().getRemoteRto(); // video发送端和视频接收端的 rto.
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
     * Target buffer in ms: rtoCount times the total RTO, truncated and clamped to
     * MIN_BUFFER_MS..MAX_BUFFER_MS.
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

    @Override
    public synchronized int size() {
        return mFrameList.getEffSize();
    }
    
    @Override
    public void poll(LinkedList<VideoJitterBuffer.Data> pollDatas) {
        VideoJitterBuffer.Data data = poll();
        pollDatas.add(data);
        return;
    }

    @Override
    public int jitterLen() {
        return jitterlen;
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
    public int getDiscardCount() {
        // Discards made by the array itself plus those made by skipNotPlayFrames.
        return mFrameList.getDiscardFrameCount() + mDiscardCount;
    }
}
