/*
 * Reorders incoming voice frames by sequence index in a fixed ring of slots and hands them to the
 * player one at a time, while it keeps loss statistics and asks for gaps to be resent. putFrame
 * stores frames through FrameList.put_at and moves the buffer from empty to prefetching to
 * processing once enough frames are queued. getFrame returns filler types until then, and
 * afterwards pops the head slot. The prefetch target comes from the measured link jitter and is
 * recomputed when buffering starts and at each silence boundary; it grows at once and shrinks by
 * one only after a run of calls with surplus frames. Slot reads and writes in putFrame and
 * getFrame lock on framelist, the resend map and list use their own lock, and every getFrame path
 * ends with a resend scan.
 */
package com.lorlator.mobile.mediasdk;

import android.os.SystemClock;
import android.util.SparseArray;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class DummyJitterBuffer implements IJitterBuffer {
    private static final String TAG = "yy-mediaJB";

    public static final int LOSS_ARRAY_SIZE = 7;
    /**
     * Milliseconds after the very first putFrame call during which frames are ignored, as long as
     * nothing has been fetched yet.
     */
    private static final int WAIT_TO_START_PLAY = 50;

    /**
     * jbStatus goes from EMPTY to PREFETCHING on the next stored frame, then to PROCESSING once
     * the effective count reaches prefetchCount; getFrame sends it back to PREFETCHING at a
     * silence boundary with a shortfall, or to EMPTY when the ring runs dry.
     */
    private static int JB_STATUS_PROCESSING = 1;
    private static int JB_STATUS_PREFETCHING = 2;
    private static int JB_STATUS_EMPTY = 3;

    /**
     * adj_count must exceed this value, so 51 consecutive getFrame calls with a backlog above the
     * target are needed before prefetchCount drops by one.
     */
    private static int JB_ADJ_TICK_COUNT = 50;
    private static int JB_MIN_PREFETCH_COUNT = 3;    // 允许的最小预取包个数

    private static int MAX_CAL_WINDOW_SIZE = 10;
    private static int MAX_LINK_DELAY_WINDOW = 5 * 1000;

    private FrameList framelist;

    private IMissingPacket missingPacketHandler = null;
    AudioIntefaces.IConnectionStatusRender mConnectionStatusRender;

    /**
     * Stays true until the first fetch in the processing state. While it is true, putFrame applies
     * the start-up window and getFrame trims the backlog once.
     */
    private boolean firstFetch = true;

    private int maxCount;
    private int jbStatus;

    private int minDelay = 0;
    private int maxDelay = 0;

    private long firstPutFrameTime = -1;

    /**
     * Starts true, so the first voiced frame at the head is treated as leaving silence and
     * triggers a recompute of the target.
     */
    private boolean inSilentPlay = true;
    /**
     * The same instance is returned by every getFrame call, so the next call overwrites its
     * contents.
     */
    private Data data = new Data();        // holds the type and value from framelist.get
    private CalcuMediaLinkLoss linkLossCalculator = null;

    /**
     * Filled by CalcuLossDistr from gaps in the played sequence numbers. getPlayLossArray returns
     * this array itself.
     */
    public int[] playLossArray = new int[LOSS_ARRAY_SIZE];

    /**
     * Next sequence number expected at playback. Sequence numbers step by 2, which matches the
     * walk over missing slots in put_at.
     */
    private int expectPlaySeq;
    private boolean initPlaySeq = false;

    private int playNormalCount = 0;
    private int playSilenceDiscard = 0;

    /**
     * adj_count counts consecutive getFrame calls with surplus frames; discard, empty and lost
     * tally dropped frames, filler results and missing slots that were played.
     */
    private int adj_count;
    private int discard;
    private int empty;
    private int lost;

    private int mPacketPeriod = 0;
    /**
     * prefetchCount is the effective frame count needed to leave prefetching.
     * descreaseToPrefetchCount is the jitter-based target it may shrink back to.
     */
    private int prefetchCount = 0;
    private int descreaseToPrefetchCount = 0;

    public DummyJitterBuffer(int maxCapacity, int initDelay, int packetPeriod) {
        mPacketPeriod = packetPeriod;

        // Example: maxCapacity 1000 and packetPeriod 20 give 51 slots, and initDelay 100 gives a
        // prefetch count of 6.
        maxCount = maxCapacity / packetPeriod + 1;
        prefetchCount = initDelay / packetPeriod + 1;

        framelist = new FrameList(maxCount);
        linkLossCalculator = new CalcuMediaLinkLoss(MAX_LINK_DELAY_WINDOW, packetPeriod);

        SdkConfig intf = SdkConfig.instance();
        minDelay = intf.getJBMinDelay();
        maxDelay = intf.getJBMaxDelay();
        // A configured maxDelay above maxCapacity or below minDelay falls back to maxCapacity, so
        // the jitter clamp in calculatePrefetchCount stays within the ring's capacity.
        if (maxDelay > maxCapacity || maxDelay < minDelay) {
            Log.e(TAG, "MAX Jitter Prefetch config is too large or too small: maxCapacity=" + maxCapacity +
                    ",minDelay=" + minDelay + ",maxDelay=" + maxDelay);
            maxDelay = maxCapacity;
        }

        reset();

        Log.d(TAG, "[jitter]init buffer: maxCapacity=" + maxCapacity + ",initDelay=" + initDelay + ",minDelay=" + minDelay
                + ",packetPeriod=" + packetPeriod
                + ",maxDelay=" + maxDelay + ",maxCount=" + maxCount + ",prefetchCount=" + prefetchCount);
    }

    @Override
    public void setMissingPacketHandler(IMissingPacket handler) {
        missingPacketHandler = handler;
    }

    @Override
    public void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender render) {
        mConnectionStatusRender = render;
    }

    /**
     * Clears only the status, adj_count and the slot state. prefetchCount, firstFetch, the
     * statistics and the resend tracking are kept.
     */
    @Override
    public void reset() {
        jbStatus = JB_STATUS_EMPTY;
        adj_count = 0;
        framelist.reset();
    }

    /**
     * Returns how many frames this call dropped: head slots trimmed to make room, plus the frame
     * itself if it was rejected as late. A duplicate, or a frame ignored in the start-up window,
     * counts as 0.
     */
    @Override
    public int putFrame(VoiceFrame frame) {
        int ret;
        int fl_ret;
        int seq;
        int index;
        boolean is_last_frame;

        long t = SystemClock.uptimeMillis();
        // The clock starts with the first frame ever offered. Frames ignored in the start-up
        // window never reach the loss calculator.
        if (firstPutFrameTime == -1) {
            firstPutFrameTime = t;
        }
        if (firstFetch && firstPutFrameTime + WAIT_TO_START_PLAY > t) {    // wait 50 ms before accepting frames
            return 0;
        }

        ret = 0;
        // linkIn sees every frame outside the start-up window, duplicates and late frames
        // included, while addFrame below sees only stored frames.
        linkLossCalculator.linkIn(frame);

        seq = frame.seq;
        index = AudioProfile.getIndex(seq);

        synchronized (framelist) {
            fl_ret = framelist.put_at(index, frame, PJMEDIA_JB_NORMAL_FRAME);
            while (fl_ret == PJ_ETOOMANY) {
                // Trims just enough head slots for index to become the last slot of the window.
                // Example: origin 100, maxCount 51 and index 160 give 10, so origin becomes 110
                // and 160 sits at relative position 50. If trimming empties the ring, the retry
                // rebases origin on index, which ends the loop.
                int discardCount = index - framelist.getOrigin() - this.maxCount + 1;
                assert (discardCount > 0);
                discardCount = framelist.removeHead(discardCount);
                ret += discardCount;
                discard += discardCount;

                fl_ret = framelist.put_at(index, frame, PJMEDIA_JB_NORMAL_FRAME);
            }
            // Read under the lock so that size still reflects the insertion just made.
            is_last_frame = framelist.isLastElem(index);
        }

        int count = framelist.getEffSize();
        if (fl_ret == PJ_SUCCESS) {
            linkLossCalculator.addFrame(frame, is_last_frame);

            // A frame that arrives while the buffer is empty first recomputes the prefetch target
            // from the current jitter.
            if (jbStatus == JB_STATUS_EMPTY) {
                calSilencePacket();

                jbStatus = JB_STATUS_PREFETCHING;
                ++AudioPlayer.notPlayCount;
            }
            if (jbStatus == JB_STATUS_PREFETCHING) {
                if (count >= prefetchCount) {
                    jbStatus = JB_STATUS_PROCESSING;
                }
            }
        } else if (fl_ret != PJ_EEXISTS) {
            ret++;
            discard++;
        }

        return ret;
    }

    /**
     * Runs on the first fetch in the processing state. It pops head slots of any type until the
     * count taken at the start has fallen to prefetchCount, so playback starts with the target
     * backlog rather than with everything gathered while waiting.
     */
    private void skipFramesForFirstFetch() {
        int jitCnt = framelist.getEffSize();
        while (jitCnt > prefetchCount) {
            Data newData = new Data();
            synchronized (framelist) {
                framelist.get(newData, true);
                jitCnt--;
            }
        }
        firstFetch = false;
    }

    /**
     * While the buffer is prefetching or empty, this returns a prefetch filler. Otherwise it peeks
     * at the head, may go back to prefetching at a silence boundary, then pops the head and
     * updates the play statistics.
     */
    @Override
    public Data getFrame(int leftBytesToPlay) {
        int playseq;
        // The defaults are reset first because data is reused on every call.
        data.setType(IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME);
        data.setValue(null);

        boolean get_ret;
        if (jbStatus == JB_STATUS_PREFETCHING || jbStatus == JB_STATUS_EMPTY) {
            data.setType(IJitterBuffer.PJMEDIA_JB_ZERO_PREFETCH_FRAME);
            ++empty;

            framelist.checkResendList();
            return data;
        } else {
            if (firstFetch) {
                skipFramesForFirstFetch();
            }

            synchronized (framelist) {
                // Peeks without removing, so a silence-boundary decision can leave the head in
                // place.
                get_ret = framelist.get(data, false);    // return type and value
            }

            if (get_ret) {
                if (!inSilentPlay) {
                    // On entering silence the target is recomputed. A shortfall pauses output so
                    // the buffer can refill. A surplus is shed by marking up to that many leading
                    // silent frames as discarded, which lowers the effective count without moving
                    // any slots. Example: prefetchCount 5 with 8 effective frames gives -3, so up
                    // to 3 silent frames are marked.
                    if (data.type == IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME && data.value.silence) {
                        inSilentPlay = true;
                        int jitCount = calSilencePacket();
                        if (jitCount > 0) {
                            jbStatus = JB_STATUS_PREFETCHING;
                            data.setType(IJitterBuffer.PJMEDIA_JB_ZERO_PREFETCH_FRAME);

                            framelist.checkResendList();
                            return data;
                        } else if (jitCount < 0) {
                            synchronized (framelist) {
                                framelist.removeSilentPacket(Math.abs(jitCount));
                            }
                        }
                    }
                }
                // On leaving silence, only a shortfall matters. It sends the buffer back to
                // prefetching with the voiced frame still at the head.
                if (inSilentPlay) {
                    if (data.type == IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME && !data.value.silence) {
                        inSilentPlay = false;
                        int jitCount = calSilencePacket();
                        if (jitCount > 0) {
                            jbStatus = JB_STATUS_PREFETCHING;
                            data.setType(IJitterBuffer.PJMEDIA_JB_ZERO_PREFETCH_FRAME);

                            framelist.checkResendList();
                            return data;
                        }
                    }
                }

                synchronized (framelist) {
                    // Removes the head slot peeked above. Its type may be missing, normal or
                    // discarded.
                    framelist.get(data, true); // return type and value
                }

                if (data.type == IJitterBuffer.PJMEDIA_JB_MISSING_FRAME) {
                    ++lost;
                }
                if ((data.type == PJMEDIA_JB_NORMAL_FRAME) || (data.type == PJMEDIA_JB_DISCARDED_FRAME)) {
                    playseq = data.value.seq;

                    if (data.type == PJMEDIA_JB_NORMAL_FRAME) {
                        ++playNormalCount;
                    } else {
                        ++playSilenceDiscard;
                    }

                    // A gap shows when playseq is above the expected value. Example: after seq 10
                    // the expected value is 12, so receiving 16 passes 16 and 12 to
                    // CalcuLossDistr.
                    if (initPlaySeq) {
                        if (playseq > expectPlaySeq) {
                            CalcuLossDistr.calcuLossDistr(playseq, expectPlaySeq, playLossArray);
                        }
                        expectPlaySeq = playseq + 2;
                    } else {
                        initPlaySeq = true;
                        expectPlaySeq = playseq + 2;
                    }
                }

                // Slow shrink: prefetchCount drops by one only after more than JB_ADJ_TICK_COUNT
                // consecutive calls with a backlog above the jitter target, and only while it is
                // still above that target.
                int jitCount = framelist.getEffSize();
                if (jitCount > descreaseToPrefetchCount) {
                    ++adj_count;
                    if (adj_count > JB_ADJ_TICK_COUNT) {
                        adj_count = 0;
                        if (prefetchCount > descreaseToPrefetchCount) {
                            --prefetchCount;
                            Log.e(TAG, "decrease prefetchCount by 1 prefetch=" + prefetchCount);
                        }
                    }
                } else {
                    adj_count = 0;
                }
            } else {
                if (prefetchCount == 0) {
                }

                // The ring is empty, so the status falls back to empty and the next stored frame
                // recomputes the target and starts prefetching again.
                jbStatus = JB_STATUS_EMPTY;
                adj_count = 0;
                data.setType(IJitterBuffer.PJMEDIA_JB_ZERO_EMPTY_FRAME);
                ++empty;
            }

            framelist.checkResendList();

            return data;
        }
    }

    /**
     * Makes the next played frame restart the expected sequence without recording a gap. FrameList
     * calls this when it rebases origin.
     */
    public void resetPlayLossStat() {
        initPlaySeq = false;
    }

    @Override
    public int[] getLinkLossArray() {
        return linkLossCalculator.getLinkLossArray();
    }

    @Override
    public int[] getPlayLossArray() {
        return playLossArray;
    }

    @Override
    public int getPlayCount() {
        return playNormalCount;
    }

    @Override
    public int getPlaySilenceDiscard() {
        return playSilenceDiscard;
    }

    @Override
    public int size() {
        return framelist.getEffSize();
    }

    private int calculateJitter() {
        int jitter = 0;
        int newJitter = linkLossCalculator.calculateJitter();
        jitter = newJitter;
        return jitter;
    }

    /**
     * Clamps jitter to the range minDelay to maxDelay, converts it to packets with a +1, and
     * enforces at least JB_MIN_PREFETCH_COUNT. Example: with a period of 20, a jitter of 130
     * inside the bounds gives 130/20+1 = 7, and a jitter of 30 with minDelay 40 gives 3.
     */
    private int calculatePrefetchCount(int jitter) {
        if (jitter > maxDelay) {
            jitter = maxDelay;
        } else if (jitter < minDelay) {
            jitter = minDelay;
        }
        int expectJitterCount = Math.max(jitter / mPacketPeriod + 1, JB_MIN_PREFETCH_COUNT);
        return expectJitterCount;
    }

    /**
     * Sets the shrink target to the jitter-based count and raises prefetchCount to it if lower,
     * never lowering it. Returns how many frames are still needed to reach prefetchCount; a
     * negative value means a surplus.
     */
    private int calSilencePacket() {
        int jitter = calculateJitter();
        int expectJitterCount = calculatePrefetchCount(jitter);
        int curJitterCount = framelist.getEffSize();

        descreaseToPrefetchCount = expectJitterCount;
        prefetchCount = Math.max(expectJitterCount, prefetchCount);
        int needPacketCount = prefetchCount - curJitterCount;
        return needPacketCount;
    }

    @Override
    public int getLinkRecvAll() {
        return linkLossCalculator.getLinkInCount();
    }

    @Override
    public int getLinkRecvNormal() {
        return linkLossCalculator.getLinkNormalCount();
    }

    @Override
    public int getLinkRecvDup() {
        return linkLossCalculator.getLinkDupCount();
    }

    /**
     * A ring of maxCount slots covering sequence indexes origin to origin+size-1, with index i
     * kept at (head + i - origin) % maxCount. size reaches up to the highest stored index, so gaps
     * count as missing slots. getEffSize subtracts discardedNum, the number of silent frames
     * marked as dropped. It also tracks the missing sequence numbers that put_at requests and
     * checkResendList requests again.
     */
    private class FrameList {
        /**
         * Allows at most 3 requests per sequence number: the first from put_at and up to two from
         * checkResendList.
         */
        private static final int MAX_RESEND_TIMES = 3;
        private static final int MIN_TIME_OUT_INTERVAL = 20;
        private static final int CHECK_RESEND_LIST_INTERVAL = MIN_TIME_OUT_INTERVAL;
        private static final int WAIT_TO_SEND_TIME = 10;

        private int maxCount = 0;
        private VoiceFrame[] contents = null;
        private int[] frameType = null;
        private int head;
        private int size; // jitter buffer current frame count
        /**
         * For a non-negative index, the first put_at sees a relative index above 3000 and so
         * rebases origin on that frame.
         */
        private int origin = INVALID_OFFSET;
        private int discardedNum = 0;

        /**
         * Counts consecutive frames that arrive 200 or more indexes behind origin. At 20 the
         * stream is treated as restarted.
         */
        int recvSmallSeqTimes = 0;
        private static final int minRecvSmallSeqTimes = 20;
        private static final int minRollBackSeqGap = 200;
        /**
         * A separate lock for the resend map and list, because checkResendList is called outside
         * the framelist lock.
         */
        private Object syncResendObject = new Object();
        private LinkedList<ResendVoiceInfo> resendPacketList = new LinkedList<ResendVoiceInfo>();
        private SparseArray<ResendVoiceInfo> resendPacketMap = new SparseArray<ResendVoiceInfo>();
        private long lastCheckTime = -1;

        private class ResendVoiceInfo {
            int seq;
            long lastResendTime;
            int resendTimes;
            /**
             * Set when the frame arrives. put_at removes the entry from the map at once, and
             * checkResendList drops it from the list later.
             */
            boolean removed;

            ResendVoiceInfo() {
                seq = -1;
                lastResendTime = -1;
                resendTimes = 0;
                removed = false;
            }
        }


        public FrameList(int maxCount) {
            this.maxCount = maxCount;
            contents = new VoiceFrame[maxCount];
            frameType = new int[maxCount];
            reset();
        }

        /**
         * Returns every slot type to missing, but keeps the contents references and the resend
         * tracking.
         */
        public void reset() {
            head = 0;
            origin = INVALID_OFFSET;
            size = 0;
            discardedNum = 0;

            for (int i = 0; i < maxCount; ++i) {
                frameType[i] = PJMEDIA_JB_MISSING_FRAME;
            }
        }

        public int getEffSize() {
            return size - discardedNum;
        }

        public int getOrigin() {
            return origin;
        }

        /**
         * True when index is the highest index in the window, that is, when the frame just
         * extended the end.
         */
        public boolean isLastElem(int index) {
            return (index - origin + 1) == size;
        }

        /**
         * Copies the head slot's type and frame into data. With remove set, the slot goes back to
         * missing and the window slides by one. Returns false only when the window is empty.
         */
        public boolean get(Data data, boolean remove) {
            if ((size == 0) || (size == 0)) {
                return false;
            }

            if (frameType[head] != PJMEDIA_JB_MISSING_FRAME) {
                int curSeq = contents[head].seq;
            }

            data.setType(frameType[head]);
            data.setValue(contents[head]);

            if (remove) {
                if (data.type == IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME) {
                    assert (discardedNum > 0);
                    discardedNum--;
                }

                frameType[head] = PJMEDIA_JB_MISSING_FRAME;

                // remove it
                origin++;
                head = (head + 1) % maxCount;
                size--;
            }

            return true;
        }

        /**
         * Drops up to removeCount head slots, capped at size, and splits the clearing into two
         * loops when the range wraps. Example: with maxCount 51, head 45 and a count of 10, slots
         * 45 to 50 and 0 to 3 are cleared and head ends at 4.
         */
        public int removeHead(int removeCount) {
            int firstRemove;
            int secondRemove;

            if (removeCount > size) {
                removeCount = size;
            }

            if (removeCount == 0) {
                return removeCount;
            }

            if ((head + removeCount) > maxCount)    // need to remove two section
            {
                firstRemove = maxCount - head;
                secondRemove = removeCount - firstRemove;
            } else {
                firstRemove = removeCount;
                secondRemove = 0;
            }

            for (int j = head; j < head + firstRemove; ++j) {
                if (frameType[j] == PJMEDIA_JB_DISCARDED_FRAME) {
                    assert (discardedNum > 0);
                    discardedNum--;
                }

                frameType[j] = PJMEDIA_JB_MISSING_FRAME;
            }

            if (secondRemove != 0) {
                for (int j = 0; j < secondRemove; ++j) {
                    if (frameType[j] == PJMEDIA_JB_DISCARDED_FRAME) {
                        assert (discardedNum > 0);
                        discardedNum--;
                    }

                    frameType[j] = PJMEDIA_JB_MISSING_FRAME;
                }
            }

            origin += removeCount;
            head = (head + removeCount) % maxCount;
            size -= removeCount;

            return removeCount;
        }

        /**
         * Walks from the head and marks normal silent frames as discarded until removeCount are
         * marked or the first voiced frame is reached; missing and already discarded slots are
         * passed over. The slots stay in place, so size is unchanged and only the effective size
         * drops.
         */
        public int removeSilentPacket(int removeCount) {
            int curRemove = 0;

            for (int i = 0; i < size; i++) {
                int pos = (head + i) % maxCount;
                if ((curRemove >= removeCount)
                        || ((frameType[pos] == PJMEDIA_JB_NORMAL_FRAME) && !contents[pos].silence)) {
                    break;
                } else if ((frameType[pos] == PJMEDIA_JB_NORMAL_FRAME) && contents[pos].silence) {
                    frameType[pos] = PJMEDIA_JB_DISCARDED_FRAME;
                    discardedNum++;
                    curRemove++;
                }
            }

            return curRemove;
        }

        /**
         * Returns true only when seq was not already tracked. Once more than minRecvSmallSeqTimes
         * (20) entries are tracked, the map and the list are both emptied, the new entry included.
         */
        private boolean putToResendList(int seq) {
            int exist = PJ_EIGNORED;

            synchronized (syncResendObject) {
                if (resendPacketMap.indexOfKey(seq) < 0) {
                    ResendVoiceInfo resendVoice = new ResendVoiceInfo();
                    resendVoice.lastResendTime = SystemClock.uptimeMillis();
                    resendVoice.seq = seq;
                    resendVoice.resendTimes = 1;

                    resendPacketMap.put(seq, resendVoice);
                    resendPacketList.add(resendVoice);

                    exist = PJ_SUCCESS;

                    if (resendPacketMap.size() > minRecvSmallSeqTimes) {
                        resendPacketMap.clear();
                        resendPacketList.clear();
                    }
                }
                return (exist == PJ_SUCCESS);
            }
        }

        /**
         * Returns true when the frame should be dropped as late. A frame fewer than 200 indexes
         * behind origin is dropped and resets the counter. One 200 or more behind is also dropped,
         * unless it is the 20th in a row; then the window is reset, rebased on index, and the
         * frame is kept.
         */
        public boolean checkRecvPacketDisorder(int index, VoiceFrame frame) {
            boolean isRollBack = true;
            int relativeIndex = index - origin;
            if (relativeIndex < 0) {
                if ((-relativeIndex) >= minRollBackSeqGap) {
                    recvSmallSeqTimes++;
                    if (recvSmallSeqTimes == minRecvSmallSeqTimes) {
                        isRollBack = false; //实际回退了，要将帧保留
                        recvSmallSeqTimes = 0;

                        reset();
                        origin = index;
                        resetPlayLossStat();
                    }
                } else {
                    recvSmallSeqTimes = 0;
                }
            } else {
                isRollBack = false; //如果是有一部分帧不符合，也不能认为是回退联道
                recvSmallSeqTimes = 0;
            }
            return isRollBack;
        }

        /**
         * Returns PJ_SUCCESS for a stored normal frame, PJ_EEXISTS for a slot already filled,
         * PJ_ETOOMANY when index is past the window while frames are still held, and the discarded
         * type for a late frame or a non-normal frametype.
         */
        public int put_at(int index, VoiceFrame frame, int frametype) {
            if (checkRecvPacketDisorder(index, frame)) //判断是否有回退，回退不能退太多
            {
                return PJMEDIA_JB_DISCARDED_FRAME;
            }

            // An arriving frame clears its pending resend entry, so checkResendList stops asking
            // for it.
            synchronized (syncResendObject) {
                if (resendPacketMap.indexOfKey(frame.seq) >= 0) {
                    resendPacketMap.get(frame.seq).removed = true;
                    resendPacketMap.remove(frame.seq);
                }
            }

            int relativeIndex = index - origin;
            // Past the window: a jump of more than 3000 indexes resets everything, an empty ring
            // simply rebases origin on index, and otherwise the caller must trim the head and try
            // again.
            if (relativeIndex >= maxCount) {
                if (relativeIndex > 3000) {
                    reset();
                    origin = index;
                    relativeIndex = 0;

                    resetPlayLossStat();
                } else if (size != 0) {
                    return PJ_ETOOMANY;
                } else {
                    assert (discardedNum == 0);

                    origin = index;
                    relativeIndex = 0;
                }
            }

            int pos = (head + relativeIndex) % maxCount;

            // Any type other than missing counts as present, including a silent frame marked as
            // discarded.
            if (this.frameType[pos] != IJitterBuffer.PJMEDIA_JB_MISSING_FRAME) {
                return PJ_EEXISTS;    // cur frame exist
            }

            this.frameType[pos] = frametype;
            this.contents[pos] = frame;

            int headMissingFrame = -1;
            // Only a frame at or beyond the current end makes size grow; a frame that fills an
            // earlier gap skips the gap scan. The scan starts at the old last slot, or at head if
            // the ring was empty.
            if ((origin + size) <= index) {
                if (size <= 0) {
                    headMissingFrame = head;
                } else {
                    headMissingFrame = (head + size - 1) % maxCount;
                }

                this.size = relativeIndex + 1;
            }

            if (frametype == PJMEDIA_JB_NORMAL_FRAME && headMissingFrame != -1) {
                int missingPos = headMissingFrame;
                // The seq to start from comes from origin when the walk begins at head, and
                // otherwise from the frame that last extended the window. Example: old end seq 20
                // in slot 7 and a new frame seq 28 in slot 11 make slots 8, 9 and 10 report 22, 24
                // and 26.
                int missingSeq = (missingPos == head) ? AudioProfile.getSeq(origin) : contents[missingPos].seq;
                while (missingPos != pos) {
                    if (frameType[missingPos] == PJMEDIA_JB_MISSING_FRAME) {
                        // With a handler set, every missing slot is tracked; the immediate request
                        // also needs the slot to be newly tracked and audio RS to be off.
                        if ((missingPacketHandler != null)
                                && putToResendList(missingSeq) && !SdkConfig.instance().isAudioRSEnable()) {
                            missingPacketHandler.missingPacket(missingSeq);
                        }
                    }

                    missingPos = (missingPos + 1) % maxCount;
                    missingSeq += 2;
                }
            }

            if (frametype == PJMEDIA_JB_NORMAL_FRAME) {
                if (this.frameType[head] != IJitterBuffer.PJMEDIA_JB_MISSING_FRAME) {
                    int curSeq = this.contents[head].seq;
                }

                return PJ_SUCCESS;
            } else {
                return PJMEDIA_JB_DISCARDED_FRAME;        // it's ok
            }
        }

        /**
         * Runs at most once per CHECK_RESEND_LIST_INTERVAL. lastPlaySeq is the seq of the last
         * slot removed from the head. An entry is dropped once it has been received, played past,
         * or requested MAX_RESEND_TIMES times; otherwise it is requested again after its timeout.
         */
        public void checkResendList() {
            long t = SystemClock.uptimeMillis();
            boolean interval = (lastCheckTime <= 0) || ((lastCheckTime + CHECK_RESEND_LIST_INTERVAL) <= t);
            if (!interval) {
                return;
            }
            lastCheckTime = t;

            int lastPlaySeq = AudioProfile.getSeq(origin - 1);
            // The timeout is the max RTT from the status render, at least 20, plus 10. Example: an
            // RTT of 150 gives 160, and with no render the timeout is 30.
            int resendInterval = MIN_TIME_OUT_INTERVAL;
            if (mConnectionStatusRender != null) {
                resendInterval = mConnectionStatusRender.getMediaMaxRtt();
            }
            if (resendInterval < MIN_TIME_OUT_INTERVAL) {
                resendInterval = MIN_TIME_OUT_INTERVAL;
            }
            resendInterval += WAIT_TO_SEND_TIME;

            synchronized (syncResendObject) {
                Iterator<ResendVoiceInfo> iterator = resendPacketList.iterator();
                while (iterator.hasNext()) {
                    ResendVoiceInfo resendVoice = iterator.next();
                    int seq = resendVoice.seq;
                    if (resendVoice.removed) {
                        iterator.remove();
                    } else if (seq <= lastPlaySeq) {
                        iterator.remove();
                        resendPacketMap.remove(seq);
                    } else if (resendVoice.resendTimes >= MAX_RESEND_TIMES) {
                        iterator.remove();
                        resendPacketMap.remove(seq);
                    } else if ((resendVoice.lastResendTime + resendInterval) < t) {
                        missingPacketHandler.missingPacket(seq);
                        resendVoice.lastResendTime = t;
                        resendVoice.resendTimes++;
                    }
                }
            }
        }
    }
}
