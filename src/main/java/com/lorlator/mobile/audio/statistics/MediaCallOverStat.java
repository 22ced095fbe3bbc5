/*
 * Collects end-of-call metrics for a single call. Event methods record uptimeMillis timestamps and
 * turn them into durations, and onPlayerStop copies playback counters from static AudioPlayer
 * fields. Read and write rates are set from outside. marshall writes twelve key/value pairs, each
 * a short key from MSStatKeys followed by an int, which adds up to the 72 bytes size() reports.
 * unmarshall reads nothing, so the object only travels outward.
 */
package com.lorlator.mobile.audio.statistics;

import android.os.SystemClock;

import com.lorlator.mobile.mediasdk.AudioPlayer;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.protocol.Marshallable;
import com.lorlator.mobile.video.stat.MSStatKeys;

import java.nio.ByteBuffer;

public class MediaCallOverStat implements Marshallable {

    /**
     * 12 pairs of 2 + 4 bytes. This must change if marshall gains or loses a field.
     */
    private final static int SIZE = 72;

    private int mIsCaller;
    private int mIsGroupChat;
    /**
     * -1 means the event has not been recorded since construction or reset.
     */
    private long mCallStartTime = -1;
    private long mCallStopTime = -1;
    private long mStartConnectTime = -1;
    private long mConnectAckTime = -1;
    private long mAudioP2pStartTime = -1;
    private int mSpanTime;
    private int mConnectTime;
    private int mReadKbps;
    private int mWriteKbps;
    private int mPlayingTime = 0;
    private int mNotPlayCount = 0;
    private int mAvgPlayTime;
    private int mPlayMinBufferSize;
    private int mAudioP2pSpanTime;
    private int mAudioP2pSwitchTimes;

    public MediaCallOverStat(boolean caller, boolean isGroupChat) {
        this.mSpanTime = 0;
        // Stays -1 until onConnectTheOther runs, and is marshalled as -1 if it never does.
        this.mConnectTime = -1;
        this.mIsCaller = 0;
        this.mIsGroupChat = 0;
        this.mAvgPlayTime = 0;
        this.mAudioP2pSpanTime = 0;
        this.mAudioP2pSwitchTimes = 0;
        this.mPlayMinBufferSize = 0;
        this.mIsCaller = caller ? 1 : 0;
        this.mIsGroupChat = isGroupChat ? 1 : 0;
    }

    /**
     * Clears only the timestamps and the play counters. Span, connect time, rates, average play
     * time, buffer size and the P2P totals all keep their values.
     */
    public void reset() {
        this.mCallStartTime = -1;
        this.mCallStopTime = -1;
        this.mStartConnectTime = -1;
        this.mConnectAckTime = -1;
        this.mPlayingTime = 0;
        this.mNotPlayCount = 0;
    }

    public void onCallStart() {
        this.mCallStartTime = SystemClock.uptimeMillis();
    }

    public void onCallStop() {
        this.mCallStopTime = SystemClock.uptimeMillis();
        // Equal or reversed timestamps give a span of 0 rather than a negative value.
        if (this.mCallStopTime > this.mCallStartTime) {
            this.mSpanTime = (int) (this.mCallStopTime - this.mCallStartTime);
        } else {
            this.mSpanTime = 0;
        }
    }

    public void onP2pConnected() {
        // Each connect starts a new interval and counts one switch. A second connect without a
        // disconnect restarts the interval, and the time already open is never added.
        this.mAudioP2pStartTime = SystemClock.uptimeMillis();
        this.mAudioP2pSwitchTimes++;
    }

    public void onP2pDisconnected() {
        // Adds up time over every connect/disconnect pair. Resetting the start to -1 makes a
        // repeated disconnect do nothing.
        if (this.mAudioP2pStartTime > 0) {
            this.mAudioP2pSpanTime += (int) (SystemClock.uptimeMillis() - this.mAudioP2pStartTime);
            this.mAudioP2pStartTime = -1;
        }
    }

    public void onPlayerStop() {
        // Reads static AudioPlayer fields, so the values come from the player rather than from
        // this call object.
        if (AudioPlayer.playStartTime > 0) {
            this.mPlayingTime = (int) (SystemClock.uptimeMillis() - AudioPlayer.playStartTime);
            if (this.mPlayingTime < 0) {
                this.mPlayingTime = 0;
            }
        } else {
            this.mPlayingTime = 0;
        }
        this.mNotPlayCount = AudioPlayer.notPlayCount;
        if (this.mNotPlayCount != 0) {
            // Example: 60000 ms of playing with notPlayCount 3 gives an average of 20000. A count
            // of 0 reports the whole playing time and avoids dividing by zero.
            this.mAvgPlayTime = this.mPlayingTime / this.mNotPlayCount;
        } else {
            this.mAvgPlayTime = this.mPlayingTime;
        }
        this.mPlayMinBufferSize = AudioPlayer.playMinBufferSize;
    }

    public void onStartConnect() {
        this.mStartConnectTime = SystemClock.uptimeMillis();
    }

    public void onConnectTheOther() {
        this.mConnectAckTime = SystemClock.uptimeMillis();
        // Same guard as onCallStop: an ack no later than the start gives 0.
        if (this.mConnectAckTime > this.mStartConnectTime) {
            this.mConnectTime = (int) (this.mConnectAckTime - this.mStartConnectTime);
        } else {
            this.mConnectTime = 0;
        }
        Log.i("yy-statistics", "connect called success now,use=" + this.mConnectTime + " ms");
    }

    public int getConnectTime() {
        return this.mConnectTime;
    }

    public int getSpanTime() {
        return this.mSpanTime;
    }

    public int getPlayingTime() {
        return this.mPlayingTime;
    }

    public int getNotPlayingCount() {
        return this.mNotPlayCount;
    }

    public int getAvgPlayTime() {
        return this.mAvgPlayTime;
    }

    public void setReadCodeRate(int codeRate) {
        this.mReadKbps = codeRate;
    }

    public void setWriteCodeRate(int codeRate) {
        this.mWriteKbps = codeRate;
    }

    public int size() {
        return SIZE;
    }

    /**
     * Writes in a fixed order using the buffer's own byte order. The buffer needs at least size()
     * bytes left, or ByteBuffer throws BufferOverflowException.
     */
    public ByteBuffer marshall(ByteBuffer bb) {
        bb.putShort(MSStatKeys.MEDIA_CALL_ISCALLER);
        bb.putInt(this.mIsCaller);
        bb.putShort(MSStatKeys.MEDIA_CALL_ISGROUPCHAT);
        bb.putInt(this.mIsGroupChat);
        bb.putShort(MSStatKeys.TOTAL_CALL_TIME);
        bb.putInt(this.mSpanTime);
        bb.putShort(MSStatKeys.CALL_ESTABLISH_TIME);
        bb.putInt(this.mConnectTime);
        bb.putShort(MSStatKeys.MEDIA_CALL_READ_KBPS);
        bb.putInt(this.mReadKbps);
        bb.putShort(MSStatKeys.MEDIA_CALL_WRITE_KBPS);
        bb.putInt(this.mWriteKbps);
        bb.putShort(MSStatKeys.AUDIO_CALL_TIME);
        bb.putInt(this.mPlayingTime);
        bb.putShort(MSStatKeys.STOPPED_PLAY_COUNT);
        bb.putInt(this.mNotPlayCount);
        bb.putShort(MSStatKeys.MEDIA_CALL_AVGPLAY_TIME);
        bb.putInt(this.mAvgPlayTime);
        bb.putShort(MSStatKeys.P2P_TIME);
        bb.putInt(this.mAudioP2pSpanTime);
        bb.putShort(MSStatKeys.PLAY_MIN_BUFFER_SIZE);
        bb.putInt(this.mPlayMinBufferSize);
        bb.putShort(MSStatKeys.P2P_SWITCH_TIMES);
        bb.putInt(this.mAudioP2pSwitchTimes);
        return bb;
    }

    /**
     * Does nothing, so a buffer cannot restore an instance.
     */
    public void unmarshall(ByteBuffer in) {
    }

    /**
     * Shows only the marshalled values; the raw timestamps are left out.
     */
    public String toString() {
        return "[MediaCallOverStat] mIsCaller=" + this.mIsCaller + ", mIsGroupChat=" + this.mIsGroupChat
                + ", mSpanTime=" + this.mSpanTime + ", mConnectTime=" + this.mConnectTime + ", mReadKbps="
                + this.mReadKbps + ", mWriteKbps=" + this.mWriteKbps + ", mPlayingTime=" + this.mPlayingTime
                + ", mNotPlayCount=" + this.mNotPlayCount + ", mAvgPlayTime=" + this.mAvgPlayTime
                + ", mP2pSpanTime=" + this.mAudioP2pSpanTime + ", mPlayMinBufferSize=" + this.mPlayMinBufferSize
                + ", mAudioP2pSwitchTimes=" + this.mAudioP2pSwitchTimes;
    }
}
